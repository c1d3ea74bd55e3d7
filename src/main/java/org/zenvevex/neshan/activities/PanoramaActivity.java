/*
 * Shows a spherical panorama for the coordinates passed in the launching intent, lets the user
 * step to neighbouring panoramas, and can swap in a higher-resolution image. The layout wraps the
 * panorama view, and the hotspots and camera limits are set up. Then the intent's lng/lat and a
 * fixed list of layer ids are posted as JSON. The reply supplies the feature list, the tile
 * provider base and the current feature's codes. Tiles are downloaded on the io scheduler,
 * stitched into one bitmap and shown on the main thread. currentCode, loadedCode and bitmapCache
 * tie the reply, navigation and high-quality paths together, and onDestroy disposes every
 * subscription added to disposables.
 */
package org.zenvevex.neshan.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.collection.LruCache;

import com.panoramagl.PLImage;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.actions.PanoramaImageCallback;
import app.location.PanoramaMarker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.model.PanoramaFeatureModel;
import org.zenvevex.neshan.model.PanoramaServerResultModel;
import org.zenvevex.neshan.traffic.tehran.R;

public class PanoramaActivity extends PLView {

    /**
     * Appended to the provider base from the server reply, then followed by a CD and tile
     * parameters, e.g. base + this + CD + "&x=1&y=0&z=1" for the second level-1 tile.
     */
    private static final String PANO_PROVIDER = "PanoSphereProvider.ashx?cd=";
    /**
     * navigateLayer moves to currentCode + 1 for this type and to currentCode - 1 for the next
     * one; these values equal the ids given to the two hotspot markers in bindViews.
     */
    private static final long PANORAMA_FORWARD_MOVEMENT = 1L;
    private static final long PANORAMA_BACKWARD_MOVEMENT = 2L;

    public boolean autoRotate = false;
    /**
     * When true, each server reply also loads the eight z=2 tiles, and the HQ button tints white
     * instead of dark gray.
     */
    public boolean hqEnabled = false;

    /**
     * With the default entry size this holds at most 20 bitmaps; keys are provider + PANO_PROVIDER
     * + CD + "&z=1" and values are stitched level-1 images, filled by the prefetch in
     * requestPanoramaData.
     */
    public LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);
    /**
     * Keyed by the JSON request body; fetchPanoData skips the network when it finds a non-empty
     * entry here.
     */
    public Map<String, String> urlCache = new ArrayMap<>();
    /**
     * Replaced on every server reply; navigateLayer searches it by Code.
     */
    public List<PanoramaFeatureModel> features;
    public String panoProvider;
    /**
     * -1 until the first reply; after that, only showPanorama changes it, and only images whose
     * feature code matches it are displayed.
     */
    public int currentCode = -1;
    /**
     * Code for which the HQ button last started a download, so toggling HQ off and on for the same
     * panorama does not download again.
     */
    public int loadedCode = -1;

    public ImageButton autoRotateButton;
    public ImageButton hqButton;
    public ProgressBar progressBar;
    public PLSpherical2Panorama overlay;
    public int[] layerIds;
    public CompositeDisposable disposables = new CompositeDisposable(); // Rx: releasing resources

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPanoramaLayers();
        dimHqButton();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        autoRotateButton.setOnClickListener(v -> {
            // XOR with true flips the flag; the icon then shows the action a further tap would
            // take.
            autoRotate = autoRotate ^ true;
            if (autoRotate) {
                startSensorialRotation();
                autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_off_white_36dp);
            } else {
                stopSensorialRotation();
                autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_on_white_36dp);
            }

        });
        hqButton.setOnClickListener(v -> {
            // The tint tracks the state: white when on, dark gray when off, and gray from
            // dimHqButton before the first tap.
            hqEnabled = hqEnabled ^ true;
            if (hqEnabled) {
                hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                // Example: currentCode 5 and loadedCode -1 starts a download and sets loadedCode
                // to 5; a later toggle while still on 5 starts none. The tile CD comes from the
                // button tag set in onNext, and the eight URLs follow the x = column 0..3, y = row
                // 0..1 order that stitchEightTiles expects.
                if (loadedCode == -1 || loadedCode != currentCode) {
                    loadedCode = currentCode;
                    // a single emission carrying all eight high quality tile urls
                    Observable.just((Object) new String[]{
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 0, 0, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 0, 1, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 1, 0, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 1, 1, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 2, 0, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 2, 1, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 3, 0, 2),
                            String.format("%s%s&x=%d&y=%d&z=%d", panoProvider + PANO_PROVIDER, hqButton.getTag(), 3, 1, 2)
                    }).subscribeOn(Schedulers.io()).flatMap((Function) ((Function<String[], ObservableSource>) urls -> Observable.just(stitchEightTiles(
                            downloadBitmap(urls[0]), downloadBitmap(urls[1]),
                            downloadBitmap(urls[2]), downloadBitmap(urls[3]),
                            downloadBitmap(urls[4]), downloadBitmap(urls[5]),
                            downloadBitmap(urls[6]), downloadBitmap(urls[7])
                    )))).filter((Predicate<Bitmap>) bitmap -> bitmap != null)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(new PanoramaImageCallback(this));
                }
            } else {
                hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            }
        });

    }

    public final void loadPanoramaLayers() {
        // The overlay built in bindViews becomes the view's panorama before any image arrives, so
        // later setImage calls update what is shown.
        setPanorama(overlay);
        // Missing extras fall back to 0 for both coordinates.
        final double lng = getIntent().getExtras().getDouble("lng", 0);
        final double lat = getIntent().getExtras().getDouble("lat", 0);
        sendResult(lng, lat, layerIds);
    }

    public final void dimHqButton() {
        // Initial tint, distinct from the white and dark gray used by the toggle.
        hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public View onContentViewCreated(View v) {
        LayoutInflater inflater = getLayoutInflater();
        // The activity layout becomes the root, and the panorama view is inserted at index 0 so it
        // is drawn beneath the buttons and progress bar.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.activity_panorama, null);
        viewGroup.addView(v, 0);
        // Fields are bound before the base class receives the root, so they are ready for the
        // later calls in onCreate.
        bindViews(viewGroup);
        super.onContentViewCreated(viewGroup);
        return viewGroup;
    }

    @Override
    public void onDestroy() {
        // Pending downloads are disposed at destroy, not at stop: a disposed composite cancels
        // every later subscription, and the activity may come back after a stop.
        if (disposables != null && !disposables.isDisposed()) disposables.dispose(); //disposing from observables
        super.onDestroy();
    }

    public final void bindViews(ViewGroup root) {
        this.autoRotateButton = (ImageButton) root.findViewById(R.id.ibAutoRotate);
        this.hqButton = (ImageButton) root.findViewById(R.id.ibHQ);
        final ImageButton moreButton = (ImageButton) root.findViewById(R.id.ibMore);
        this.progressBar = (ProgressBar) root.findViewById(R.id.pbLoad);

        // A new panorama object with two hotspots, ids 1 and 2, using the same image and differing
        // only in the fourth constructor argument, 0 and 180.
        this.overlay = new PLSpherical2Panorama();

        PanoramaMarker arrowCaptainNorth = new PanoramaMarker(this, 1,
                new PLImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)),
                -20, 0, 0.05f, 0.05f);
        PanoramaMarker arrowCaptainSouth = new PanoramaMarker(this, 2,
                new PLImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)),
                -20, 180, 0.05f, 0.05f);
        overlay.addHotspot(arrowCaptainNorth);
        overlay.addHotspot(arrowCaptainSouth);
        // Starting field of view is 55, and zooming is limited to between 40 and 110.
        overlay.getCamera().setFov(55f);
        overlay.getCamera().setFovRange(40f, 110f);
        // These 25 ids, 201 to 225, are sent as "layers" with every request.
        layerIds = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 209,
                210, 211, 212, 213, 214, 215, 216, 217, 218,
                219, 220, 221, 222, 223, 224, 225}; //ids for shown layers
    }


    /**
     * Builds {"lng":…, "lat":…, "layers":[…]} for the server and records RESULT_OK with lng, lat
     * and tag "PANORAMA". The caller therefore receives the last requested position even if the
     * activity finishes on an error. JSONObject.put rejects NaN or infinite doubles; the
     * JSONException is only logged and no request is sent.
     */
    public final void sendResult(double lng, double lat, int[] layers) {
        try {
            JSONArray layersArray = new JSONArray();
            for (int layer : layers) {
                layersArray.put(layer);
            }
            JSONObject data = new JSONObject();
            data.put("lng", lng);
            data.put("lat", lat);
            data.put("layers", layersArray);

            Intent intent = new Intent();
            intent.putExtra("lng", lng);
            intent.putExtra("lat", lat);
            intent.putExtra("tag", "PANORAMA");
            setResult(Activity.RESULT_OK, intent);
            requestPanoramaData(data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void requestPanoramaData(JSONObject request) {
        // defer postpones the blocking fetch until subscription, so it runs on the io thread; the
        // reply is parsed there too, and only the callbacks run on the main thread.
        Observable.defer(() -> fetchPanoData(request.toString()))
                .subscribeOn(Schedulers.io()).map(PanoramaServerResultModel::pars)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PanoramaServerResultModel>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Each subscription is collected so that onDestroy can dispose all of them together.
                disposables.add(d);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onNext(final PanoramaServerResultModel result) {
                // The HQ button's tag keeps this feature's CD for the button's own download.
                features = result.features;
                panoProvider = result.panoProvider;
                hqButton.setTag(result.feature.CD);
                final String url = result.panoProvider + PANO_PROVIDER;
                // Only the first reply sets the code; later replies from navigation rely on
                // showPanorama having set it.
                if (currentCode == -1)
                    currentCode = result.feature.Code;
                final String include = url + result.feature.CD + "&z=";
                final Bitmap cache = bitmapCache.get(include + "1");
                // A cached level-1 image is shown at once; with HQ off nothing more is needed, so
                // the progress bar is hidden and the tile downloads and prefetch are skipped.
                if (cache != null) {
                    overlay.setImage(new PLImage(cache, false));
                    if (!hqEnabled) {
                        runOnUiThread(() -> progressBar.setVisibility(View.GONE));
                        return;
                    }
                }

                // Three detail levels: z=0 is one tile, z=1 is two tiles side by side (x=0,1), and
                // z=2 is a 4 by 2 grid.
                final String[] low = new String[]{
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 0, 0, 0),
                };
                final String[] mid = new String[]{
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 0, 0, 1),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 1, 0, 1),
                };
                final String[] high = new String[]{
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 0, 0, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 0, 1, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 1, 0, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 1, 1, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 2, 0, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 2, 1, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 3, 0, 2),
                        String.format("%s%s&x=%d&y=%d&z=%d", url, result.feature.CD, 3, 1, 2)
                };
                // Without a cache hit, low then mid are emitted, giving a quick coarse image
                // followed by a sharper one; high is added only when HQ is on. Because each inner
                // observable is a synchronous just, results arrive in emission order, each
                // replacing the previous image. The array length picks the handling: 1 is shown as
                // is, 2 is stitched horizontally and 8 into the grid. A failed download yields
                // null, which the filter drops.
                Observable.create(emitter -> {
                    if (cache == null) {
                        emitter.onNext(low);
                        emitter.onNext(mid);
                    }
                    if (hqEnabled)
                        emitter.onNext(high);
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io()).flatMap((Function) ((Function<String[], ObservableSource>) (urls) -> {
                    if (urls.length == 1)
                        return Observable.just(fetchTileFor(PanoramaActivity.this, urls[0]));
                    else if (urls.length == 2)
                        return Observable.just(stitchTwoTilesFor(PanoramaActivity.this, new Bitmap[]{
                                fetchTileFor(PanoramaActivity.this, urls[0]),
                                fetchTileFor(PanoramaActivity.this, urls[1]),
                        }));
                    else if (urls.length == 8)
                        return Observable.just(stitchEightTilesFor(PanoramaActivity.this, new Bitmap[]{
                                fetchTileFor(PanoramaActivity.this, urls[0]),
                                fetchTileFor(PanoramaActivity.this, urls[1]),
                                fetchTileFor(PanoramaActivity.this, urls[2]),
                                fetchTileFor(PanoramaActivity.this, urls[3]),
                                fetchTileFor(PanoramaActivity.this, urls[4]),
                                fetchTileFor(PanoramaActivity.this, urls[5]),
                                fetchTileFor(PanoramaActivity.this, urls[6]),
                                fetchTileFor(PanoramaActivity.this, urls[7]),
                        }));
                    else
                        return Observable.just((Bitmap) null);
                })).filter((Predicate<Bitmap>) bitmap -> bitmap != null).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Bitmap>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposables.add(d);
                            }

                            @Override
                            public void onNext(Bitmap bitmap) {
                                // Drops images that arrive after the user has moved to another
                                // panorama.
                                if (currentCode == -1 || currentCode == result.feature.Code)
                                    overlay.setImage(new PLImage(bitmap, false));
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                // The progress bar is hidden and the panorama keeps whatever image
                                // it already shows.
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(PanoramaActivity.this, "خطا در دریافت", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onComplete() {
                                // Runs only after every level has been delivered; the prefetch
                                // below then fills the cache that showPanorama reads.
                                progressBar.setVisibility(View.GONE);
                                // prefetch the level 1 image of every feature into the cache
                                Observable.fromArray(result.features.toArray()).subscribeOn(Schedulers.io())
                                        .subscribe(new Observer<Object>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {
                                                disposables.add(d);
                                            }

                                            @Override
                                            public void onNext(Object o) {
                                                // Features are handled one at a time on the io
                                                // thread. Cached ones are skipped; others get their
                                                // two z=1 tiles stitched and stored. A failed stitch
                                                // is not cached, so that feature is fetched again
                                                // after the next reply.
                                                String url = result.panoProvider + PANO_PROVIDER;
                                                PanoramaFeatureModel feature = (PanoramaFeatureModel) o;
                                                final String include = url + feature.CD + "&z=";
                                                final Bitmap cache = bitmapCache.get(include + "1");
                                                if (cache == null) {
                                                    Bitmap cacheBitmap = stitchTwoTilesFor(PanoramaActivity.this, new Bitmap[]{
                                                            fetchTileFor(PanoramaActivity.this, String.format("%s%s&x=%d&y=%d&z=%d", url, feature.CD, 0, 0, 1)),
                                                            fetchTileFor(PanoramaActivity.this, String.format("%s%s&x=%d&y=%d&z=%d", url, feature.CD, 1, 0, 1)),
                                                    });
                                                    if (cacheBitmap != null) {
                                                        bitmapCache.put(include + "1", cacheBitmap);
                                                    }
                                                }

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                // Prefetch failures are only logged and do not
                                                // affect the image shown.
                                                e.printStackTrace();
                                            }

                                            @Override
                                            public void onComplete() {

                                            }
                                        });

                            }
                        });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                // Without panorama data the activity closes; the RESULT_OK set in sendResult is
                // what the caller receives.
                Toast.makeText(PanoramaActivity.this, "خطا در دریافت تصاویر", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Runs on the io thread via defer and blocks on a synchronous call. Each call builds its own
     * client with body logging, a 20 s connect timeout and a 30 s read timeout. A successful reply
     * with a body is emitted as one string; an IOException becomes an error observable.
     */
    public final ObservableSource<? extends String> fetchPanoData(String requestData) {
        try {
            // a cached response for the same request body is returned directly
            String cachedResponse = urlCache.get(requestData);
            if (cachedResponse != null && cachedResponse.length() != 0)
                return Observable.just(cachedResponse);
            final Request request;
            final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            final OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(interceptor).build();
            request = new Request.Builder()
                    .url("http://panorama.example/GisProxy_/PanoService/GetPanoDataInLayers?prefetch=true&fillxml=false")
                    .post(RequestBody.create(JSON, requestData))
                    .build();
            final Response rawResponse = client.newCall(request).execute();
            if (rawResponse != null && rawResponse.isSuccessful() && rawResponse.body() != null)
                return Observable.just(rawResponse.body().string());
            return null;
        } catch (IOException e) {
            return Observable.error(e);
        }

    }

    /**
     * Static accessors expose the activity's fields to code holding an instance; each setter
     * returns the value it assigned.
     */
    public static List setFeatures(PanoramaActivity activity, List list) {
        return activity.features = list;
    }

    public static Bitmap fetchTileFor(PanoramaActivity activity, String url) {
        return activity.downloadBitmap(url);
    }

    /**
     * Blocks while reading, so it is called only from io-thread pipelines. An IOException is
     * logged and gives null, and BitmapFactory also returns null for data it cannot decode;
     * callers treat null as a missing tile.
     */
    public final Bitmap downloadBitmap(String url) {
        Bitmap img = null;
        try {
            img = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static Bitmap stitchTwoTilesFor(PanoramaActivity activity, Bitmap[] tiles) {
        return activity.stitchTwoTiles(tiles);
    }

    /**
     * Needs exactly two non-null tiles, otherwise it returns null. The output is twice the first
     * tile's width at its height. For example, two 512x512 tiles give 1024x512 with the second
     * drawn at x = 512. Inputs are recycled after drawing, so callers must not use them again.
     */
    public final Bitmap stitchTwoTiles(final Bitmap... tiles) {
        if (tiles == null || tiles.length != 2) return null;
        else if (tiles[0] == null) return null;
        else if (tiles[1] == null) return null;
        final Bitmap result = Bitmap.createBitmap(tiles[0].getWidth() * 2, tiles[0].getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        canvas.drawBitmap(tiles[0], 0, 0, paint);
        canvas.drawBitmap(tiles[1], result.getWidth() / 2, 0, paint);
        for (Bitmap bitmap : tiles)
            if (bitmap != null)
                bitmap.recycle();
        return result;
    }

    public static Bitmap stitchEightTilesFor(PanoramaActivity activity, Bitmap[] tiles) {
        return activity.stitchEightTiles(tiles);
    }

    /**
     * Needs eight non-null tiles laid out four columns by two rows: even indexes fill the top row,
     * odd ones the bottom, and index / 2 is the column. For example, 512x512 tiles give 2048x1024
     * with tiles[5] at (1024, 512). Inputs are recycled afterwards.
     */
    public final Bitmap stitchEightTiles(final Bitmap... tiles) {
        if (tiles == null || tiles.length != 8) return null;
        else if (tiles[0] == null) return null;
        else if (tiles[1] == null) return null;
        else if (tiles[2] == null) return null;
        else if (tiles[3] == null) return null;
        else if (tiles[4] == null) return null;
        else if (tiles[5] == null) return null;
        else if (tiles[6] == null) return null;
        else if (tiles[7] == null) return null;
        final Bitmap result = Bitmap.createBitmap(tiles[0].getWidth() * 4, tiles[0].getHeight() * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        canvas.drawBitmap(tiles[0], 0, 0, paint);
        canvas.drawBitmap(tiles[1], 0, result.getHeight() / 2, paint);
        canvas.drawBitmap(tiles[2], result.getWidth() / 4, 0, paint);
        canvas.drawBitmap(tiles[3], result.getWidth() / 4, result.getHeight() / 2, paint);
        canvas.drawBitmap(tiles[4], result.getWidth() / 2, 0, paint);
        canvas.drawBitmap(tiles[5], result.getWidth() / 2, result.getHeight() / 2, paint);
        canvas.drawBitmap(tiles[6], 3 * result.getWidth() / 4, 0, paint);
        canvas.drawBitmap(tiles[7], 3 * result.getWidth() / 4, result.getHeight() / 2, paint);
        for (Bitmap bitmap : tiles)
            if (bitmap != null)
                bitmap.recycle();
        return result;
    }

    public static String setPanoProvider(PanoramaActivity activity, String panoProvider) {
        return activity.panoProvider = panoProvider;
    }

    /**
     * Runs on the UI thread. A type other than the two movement constants searches for code 0.
     * Every feature with the matching code is shown from cache if possible and triggers a new
     * request at its centre, with CenterX as lng and CenterY as lat.
     */
    public void navigateLayer(long type) {
        runOnUiThread(() -> {
            int code = 0;
            if (type == PANORAMA_FORWARD_MOVEMENT)
                code = currentCode + 1;
            else if (type == PANORAMA_BACKWARD_MOVEMENT)
                code = currentCode - 1;
            if (features != null) {
                for (PanoramaFeatureModel feature : features) {
                    if (feature.Code == code) {
                        showPanorama(feature.CD, feature.Code);
                        sendResult(feature.CenterX, feature.CenterY, layerIds);
                    }
                }
            }
        });
    }

    /**
     * Changes currentCode and the image only when the level-1 image is cached; otherwise both stay
     * as they are until a later reply.
     */
    public final void showPanorama(String CD, int Code) {
        String url = panoProvider + PANO_PROVIDER + CD + "&z=";
        Bitmap cacheLevel1 = bitmapCache.get(url + "1");
        if (cacheLevel1 != null) {
            currentCode = Code;
            overlay.setImage(new PLImage(cacheLevel1, false));
        }
    }

    public static int setCurrentCode(PanoramaActivity activity, int currentCode) {
        return activity.currentCode = currentCode;
    }

    public static boolean setHqEnabled(PanoramaActivity activity, boolean hqEnabled) {
        return activity.hqEnabled = hqEnabled;
    }

    public static CompositeDisposable getDisposables(PanoramaActivity activity) {
        return activity.disposables;
    }

    public static ProgressBar getProgressBar(PanoramaActivity activity) {
        return activity.progressBar;
    }

    public static int getLoadedCode(PanoramaActivity activity) {
        return activity.loadedCode;
    }

    public static ImageButton getHqButton(PanoramaActivity activity) {
        return activity.hqButton;
    }

    public static LruCache getBitmapCache(PanoramaActivity activity) {
        return activity.bitmapCache;
    }

    public static int getCurrentCode(PanoramaActivity activity) {
        return activity.currentCode;
    }

    public static PLSpherical2Panorama getOverlay(PanoramaActivity activity) {
        return activity.overlay;
    }

    public static boolean isHqEnabled(PanoramaActivity activity) {
        return activity.hqEnabled;
    }
}
