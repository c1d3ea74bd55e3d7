/*
 * Loads map tiles over HTTP with OkHttp for the Carto tile layer, sending the api key in a
 * "secret" header. loadTile skips work when the network is down, using a check it repeats every 20
 * calls, and skips tiles already in flight. It then downloads on a separate thread and waits at
 * most one second. downloadTile builds the URL with the base class's buildTileURL and returns null
 * for any status other than 200.
 */
package app.maptiles;

import android.content.Context;

import com.carto.core.BinaryData;
import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import app.core.AppUtils;

public class HttpTileDataSource extends com.carto.datasources.HTTPTileDataSource {
    /**
     * Ids of tiles being downloaded; loadTile adds an id before the download starts and removes it
     * in its finally block.
     */
    public HashSet<Long> pendingTiles = new HashSet<Long>();

    public final OkHttpClient httpClient;

    public String baseUrl;
    public Context context;
    public boolean trafficEnabled;

    /**
     * Calls left before the network check runs again.
     */
    public int refreshCountdown = 0;
    public final String apiKey;

    public HttpTileDataSource(Context context, int minZoom, int maxZoom, String baseUrl) {
        // Uses a default timeout of 8 seconds and an empty api key.
        this(context, minZoom, maxZoom, baseUrl, 8);
    }

    public HttpTileDataSource(Context context, int minZoom, int maxZoom, String baseUrl, int timeOut) {
        this(context, minZoom, maxZoom, baseUrl, timeOut, "");
    }

    public HttpTileDataSource(Context context, int minZoom, int maxZoom, String baseUrl, int timeOut, String apiKey) {
        super(minZoom, maxZoom, baseUrl);

        this.context = context;
        this.baseUrl = baseUrl;

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        // The same timeout, in seconds, applies to both reading and connecting.
        builder.readTimeout(timeOut, TimeUnit.SECONDS);
        builder.connectTimeout(timeOut, TimeUnit.SECONDS);
        this.httpClient = builder.build();
        this.apiKey = apiKey;
    }

    @Override
    public TileData loadTile(MapTile tile) {
        try {
            // Re-check network availability every 20 tile requests
            if (refreshCountdown <= 0) {
                trafficEnabled = AppUtils.isNetworkConnected(context);
                refreshCountdown = 20;
            }
            // The counter starts at 0, so the first call runs the check, sets 20 and drops to 19.
            // The next 19 calls reuse that result, and the 21st call checks again.
            refreshCountdown--;

            if (!trafficEnabled) {
                return null;
            }


            // add returns false when the id is already pending, so a second request for the same
            // tile returns null instead of downloading it twice.
            if (!pendingTiles.add(tile.getTileId())) {
                return null;
            }

            final Object lock = new Object();

            // The caller holds the lock from before start() until wait() releases it. The worker's
            // notifyAll therefore cannot run before the caller is waiting.
            synchronized (lock) {

                final TileData[] result = new TileData[1];
                Thread thread = new Thread(
                        () -> {
                            try {
                                result[0] = downloadTile(tile);
                                synchronized (lock) {
                                    lock.notifyAll();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                );
                thread.start();

                try {
                    // Returns whatever the worker stored by the time of the wake-up or the 1000 ms
                    // timeout. That is null if the download is still running or has failed, and a
                    // result that arrives later is discarded.
                    lock.wait(1000); //1 second of waiting
                    return result[0];

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return result[0];
                } finally {
                    // The id is cleared whether or not a tile arrived, so a later call can try
                    // that tile again.
                    pendingTiles.remove(tile.getTileId());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final TileData downloadTile(MapTile tile) throws IOException {
        String uri = buildTileURL(baseUrl, tile);
        final Request.Builder reqBuilder = new Request.Builder();
        reqBuilder.get();
        reqBuilder.url(uri);
        reqBuilder.header("secret", apiKey);

        Response resp = httpClient.newCall(reqBuilder.build()).execute();
        // Any status other than 200 closes the response and yields no tile.
        if (resp.code() != 200) {
            resp.close();
            return null;
        }

        byte[] bytes;
        if (resp.body() != null) {
            bytes = resp.body().bytes();
        } else {
            // A missing body gives empty tile data rather than null.
            bytes = new byte[0];
        }
        BinaryData binaryData = new BinaryData(bytes);
        return new TileData(binaryData);
    }
}
