/*
 * Runs the map screen. onCreate registers fonts and sets up the shared singletons, inflates the
 * drawer layout, binds the toolbar and search views, builds the layer panel, and creates a
 * LayerManager that holds every overlay under a string key: search results, traffic, the location
 * marker and the tables toggled in the panel. A long press on the map opens a context menu; the
 * pressed point reaches that menu through the map view's tag, and the menu can start routing, zoom
 * in or run a nearby search. GPS fixes centre the map and place a marker, and each reconnect sends
 * a server info request whose message appears in a dialog. Back, volume, menu and search keys go
 * to a list of registered handlers before the default handling.
 */
package org.zenvevex.map.traffic.tehran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.android.maps.MapActivity;
import org.zenvevex.android.maps.overlay.Overlay;
import org.zenvevex.android.maps.rendertheme.renderinstruction.FontFamily;
import org.zenvevex.core.GeoPoint;
import org.zenvevex.map.JSONParser;
import org.zenvevex.map.OnMapViewLongPressListener;
import org.zenvevex.map.OnMapViewTapListener;
import org.zenvevex.map.RISMapView;
import org.zenvevex.map.overlay.DatabaseWayOverlay;
import org.zenvevex.map.utils.DeviceInformation;
import org.zenvevex.map.utils.DeviceUuidFactory;
import org.zenvevex.map.utils.WKBParser;
import org.zenvevex.neshan.ApplicationStorage;
import org.zenvevex.neshan.ConnectivityChecker;
import org.zenvevex.neshan.Factory;
import org.zenvevex.neshan.GPSManager;
import org.zenvevex.neshan.IPhysicalKeyHandler;
import org.zenvevex.neshan.LayerManager;
import org.zenvevex.neshan.NeshanMapView;
import org.zenvevex.neshan.OnGPSFixed;
import org.zenvevex.neshan.OnPhysicalKeyPressed;
import org.zenvevex.neshan.PhysicalKeyHaldler;
import org.zenvevex.neshan.Routing;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Acts as the IPhysicalKeyHandler by keeping the handlers in physicalKeyHandler and offering them
 * key presses from onKeyDown.
 */
public class MainActivity extends MapActivity implements IPhysicalKeyHandler {

    protected static final String TAG = "xx";
    /**
     * Static, and set by both the connectivity callback and isDataConnected; the connectivity
     * toast, updateUIConnection and updatePref read it.
     */
    private static boolean isConnected = false;
    /**
     * Name of the preferences file read into pref, which gpsFixed ("trackme"), onCreate
     * ("refresh_preiod") and isSetStartPointWithGPS ("startroutng") use.
     */
    public static String PREF_NAME = "tehran_pref";
    private ViewFlipper mainFlipper;
    private EditText search_EditText;
    private InputMethodManager showKeyboard;
    private NeshanMapView map;
    private SharedPreferences pref;
    private LayerManager layerManager;
    protected Toast loationToast;
    private MenuDialog menuDialog;
    private AQuery aq;
    private MessageDialog msgDialog;
    private ImageButton show_navigation;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private Layers layer;
    /**
     * Server message stored by sendRequest; it stays empty until the server sends one, and
     * updatePref does nothing while it is empty.
     */
    private String msg = "";
    private ConnectivityChecker connection;
    private NearbyOverlay resultOverlay;
    protected boolean centerMe;
    /**
     * Created lazily by routingFunction on first use and reused for every later routing session.
     */
    private Routing routing = null;
    boolean[] check_box_status = new boolean[10];
    /**
     * Order on each change: store the flag, redraw the connectivity icon, fetch server info only
     * when connected, then show any stored message.
     */
    private ConnectivityChecker.OnConnectionStatucChange contivityListener = new ConnectivityChecker.OnConnectionStatucChange() {
        @Override
        public boolean onChange(boolean connect) {
            isConnected = connect;
            updateUIConnection();
            if (connect)
                sendRequest();
            updatePref();
            return false;
        }
    };

    /**
     * The raw text from the search field, stored by doSearchFunction before it is validated.
     */
    protected String searchPhrase;

    View mainview;

    /**
     * Handles the long-press menu. It reads the point that the long-press listener put on the
     * map's tag and clears the tag so a stale point can't be reused. A missing or non-GeoPoint tag
     * ends the handler after the dialog is dismissed.
     */
    private View.OnClickListener contextMenuSelected = new View.OnClickListener() {
        @Override
        public void onClick(View item) {
            Object tmp = map.getTag();
            map.setTag(null);

            menuDialog.dismiss();
            if (tmp == null || !(tmp instanceof GeoPoint))
                return;
            GeoPoint pt = (GeoPoint) tmp;
            switch (item.getId()) {
                case R.id.RoutFromHere:
                    // routingFunction returns false while a session is already running, so this
                    // point only becomes the start of a new session.
                    if (routingFunction() && routing != null) {
                        routing.setStart(pt);
                    }
                    break;
                case R.id.RoutToHere:
                    if (routingFunction() && routing != null) {
                        routing.setEnd(pt);
                    }
                    break;
                case R.id.FocusOnHere:
                    // Zooms three levels past the current one, centred on the pressed point; for
                    // example, at zoom 12 the map moves to zoom 15 there.
                    map.setZoomCentre(pt, (byte) (map.getMapPosition().getZoomLevel() + 3));
                    break;

                case R.id.NearBy:
                    // Registers the back handler first so Back can leave the result view that the
                    // nearby search opens.
                    PhysicalKeyHaldler.getInstance().setOnPhysicalKeyPressed(backHandlerMain);
                    doSearch(null, pt, true);
                    break;
            }
        }
    };
    /**
     * One listener serves every toolbar control and tells them apart by view id.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.btnConnectivity:
                    // Reports the last stored connectivity flag in a short toast; it does not
                    // probe the network.
                    if (isConnected)
                        Toast.makeText(MainActivity.this, "اتصال با سرور برقرار است", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(MainActivity.this, "دسترسی به سرور ممکن نیست", Toast.LENGTH_SHORT).show();
                    break;

                case R.id.map_show_navigation_btn:
                    mDrawer.openDrawer(Gravity.END);
                    break;

                case R.id.btnGPS:
                    // Makes the next GPS fix recentre the map even when the "trackme" preference
                    // is off.
                    centerMe = true;
                    GPSManager.getInstance(MainActivity.this.getBaseContext()).relocate();
                    Toast.makeText(MainActivity.this, R.string.finding_loction, Toast.LENGTH_LONG).show();

                    break;
                case R.id.setting_header_layout:
                    Intent ourIntent = new Intent(MainActivity.this, Setting.class);

                    startActivity(ourIntent);
                    break;
                case R.id.search_bar_nearby_ico:
                    // A nearby search needs a current fix; without one, alertNotFindGPS explains
                    // whether the position is out of range or simply not found.
                    GeoPoint p = GPSManager.getInstance(MainActivity.this).getPoint();

                    if (p == null) {
                        alertNotFindGPS();
                        break;
                    } else {
                        PhysicalKeyHaldler.getInstance().setOnPhysicalKeyPressed(backHandlerMain);
                        // Passes neither a phrase nor a point, unlike the context-menu NearBy
                        // entry, which passes the pressed point.
                        doSearch(null, null, true);
                    }
                    break;

                case R.id.search_bar_navigation_ico:
                    routingFunction();
                    break;
            }
        }
    };

    /**
     * Back-key handler used while search results are shown; it unregisters itself so later Back
     * presses reach the default handling again, and it returns false for other keys so they fall
     * through.
     */
    private OnPhysicalKeyPressed backHandlerMain = new OnPhysicalKeyPressed() {

        @Override
        public boolean onPresserd(int keyID) {
            switch (keyID) {
                case KeyEvent.KEYCODE_BACK:
                    restoreMainView();
                    mainFlipper.setDisplayedChild(0);
                    PhysicalKeyHaldler.getInstance().removeOnPhysicalKeyPressed(this);
                    return true;
            }
            return false;
        }
    };

    /**
     * Each result row carries its NearbyPOI as the view tag. A click narrows resultOverlay to that
     * POI's id and type, redraws, and zooms to level 18 on it.
     */
    private View.OnClickListener searchResultClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (o instanceof NearbyPOI) {
                PhysicalKeyHaldler.getInstance().removeOnPhysicalKeyPressed(backHandlerMain);
                restoreMainView();
                NearbyPOI p = (NearbyPOI) o;
                ((ViewFlipper) MainActivity.this.findViewById(R.id.toolbarHolder)).setDisplayedChild(0);
                resultOverlay.setFilter(p.getId(), p.getType());
                map.invalidate();
                map.setZoomCentre(((NearbyPOI) o).getPoint(), (byte) 18);
            }
        }
    };

    OnLayerActiveChange layerChanged;

    /**
     * Builds or removes the overlay for a table toggled in the layer panel; it returns true on
     * success and false if anything throws.
     */
    private OnLayerActiveChange activeLayerChanged = new OnLayerActiveChange() {
        private DatabaseWayOverlay over;

        @Override
        public boolean onStateChange(LayerInfo info, boolean status) {
            Log.i("place", "");
            try {
                // Locks on this listener object so that two toggles cannot build or destroy layers
                // at the same time.
                synchronized (this) {

                    Log.d(TAG, "status:" + String.valueOf(status) + " " + info.getTableName());
                    if (status) {
                        // A table already in the manager is re-added with a null overlay; building
                        // a new overlay happens only for unknown keys.
                        if (!layerManager.hasLayer(info.getTableName())) {
                            Log.d(TAG, "layers:" + info.getTableName());
                            // Point tables are drawn as POI markers filtered to that table; other
                            // geometry gets a filled shape overlay.
                            if (info.getType() == WKBParser.GeoType.Point) {
                                NearbyOverlay over = new NearbyOverlay(MainActivity.this, map);
                                over.setFilter(info.getTableName());
                                layerManager.addLayer(over, info.getTableName(), false);
                            } else {
                                // p1 is the translucent fill (alpha 55 of 255), and p2 copies it
                                // and becomes a 2-pixel outline at alpha 150.
                                Paint p1 = new Paint();

                                p1.setColor(Color.BLUE);
                                p1.setAlpha(55);

                                Paint p2 = new Paint(p1);
                                p2.setStyle(Paint.Style.STROKE);
                                p2.setAlpha(150);

                                p2.setStrokeWidth(2);
                                // compareTo(...) == 0 on the lower-cased name is an exact match
                                // that ignores case, so "Manategh" and "MANATEGH" both select
                                // ManateghOverlay.
                                if (info.getTableName().toLowerCase().compareTo("manategh") == 0)
                                    over = new ManateghOverlay(MainActivity.this, info.getTableName(), p2, p1);
                                else {
                                    // The "odd_even" table keeps the same alphas and stroke but
                                    // changes both paints from blue to red.
                                    if (info.getTableName().toLowerCase().compareTo("odd_even") == 0) {
                                        p1.setColor(Color.RED);
                                        p1.setAlpha(55);

                                        p2.setColor(Color.RED);
                                        p2.setStyle(Paint.Style.STROKE);
                                        p2.setAlpha(150);

                                        p2.setStrokeWidth(2);
                                    }
                                    over = new DatabaseWayOverlay(MainActivity.this, info.getTableName(), p2, p1);

                                }
                                layerManager.addLayer(over, info.getTableName(), false);
                            }
                        } else
                            layerManager.addLayer(null, info.getTableName(), false);
                    } else {
                        // Turning a layer off destroys its overlay instead of hiding it, so
                        // turning it on again rebuilds it.
                        layerManager.destroyLayer(info.getTableName(), false);
                    }
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };


    /**
     * Called by LayerManager when a layer can't be shown for lack of memory; it returns true right
     * away and does the UI work later on the UI thread.
     */
    private LayerManager.LowMemeoryHandler outOfMemeoryHandler = new LayerManager.LowMemeoryHandler() {

        @Override
        public boolean onLowMemory(final String key, Overlay over) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Finds the panel row whose table matches the key, to get its id and
                        // display name.
                        Cursor rec = Factory.getInstance(null).getDataBase(getBaseContext()).query("SELECT id,name from layers WHERE `table`='" + key + "'");

                        // Assumes at least one row matches; the first row supplies the id in
                        // column 0 and the name in column 1.
                        rec.moveToFirst();

                        // Clicks that entry in the layer panel, then the toast names the layer and
                        // asks the user to turn some others off.
                        layer.clickLayer(rec.getInt(0));
                        Toast.makeText(MainActivity.this.getBaseContext(), "در حال حاضر امکان نمایش لایه\u200cی " + rec.getString(1) + " وجود ندارد با غیر فعال کردن چند لایه دوباره امتحان کنید", Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
    };
    /**
     * Receives GPS fixes: pt holds the latest point, first makes the first fix centre the map, and
     * setIcon places the marker after a short delay.
     */
    private OnGPSFixed gpsFixed = new OnGPSFixed() {
        private GeoPoint pt;
        private boolean first = true;
        // Lasts 100 ms with a 500 ms tick interval, so onFinish runs about 100 ms after start;
        // starting it on each fix restarts the countdown.
        private CountDownTimer setIcon = new CountDownTimer(100, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Stores the marker overlay under the "__mylocation" key, so each fix goes to the
                // same layer key.
                layerManager.addLayer(map.setMyLocation(pt), "__mylocation", false);
            }
        };

        @Override
        public boolean onLocationChanged(Location loc, GeoPoint p) {

            if (loationToast != null)
                loationToast.cancel();
            // Fixes are ignored unless tracking is on (the default is true) or the user has just
            // pressed the GPS button.
            if (pref.getBoolean("trackme", true) || centerMe) {
                pt = p;


                // Only the first fix or an explicit request moves the map; later tracked fixes
                // only move the marker.
                if (first || centerMe) {
                    Toast.makeText(getBaseContext(), R.string.location_found, Toast.LENGTH_SHORT).show();
                    first = false;
                    map.setCenter(p);
                }
                setIcon.start();
                // Cleared after use, so one button press recentres on exactly one fix.
                centerMe = false;
            }
            return false;
        }
    };
    /**
     * Handlers in registration order; onKeyDown offers each key press to them in turn.
     */
    private ArrayList<OnPhysicalKeyPressed> physicalKeyHandler = new ArrayList<OnPhysicalKeyPressed>();

    @Override
    protected void onDestroy() {
        // Shuts down the singleton services, then ends the process, so static state such as
        // isConnected is reset on the next launch.
        ConnectivityChecker.shutdown();
        GPSManager.shutdown();
        PhysicalKeyHaldler.shutdown();
        System.exit(0);
        super.onDestroy();
    }


    /**
     * Writes the version under "key" in the default shared preferences, not the PREF_NAME file;
     * commit writes synchronously before the same object is returned.
     */
    private SharedPreferences storeState(int version) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sharedPrefs.edit();

        edit.putInt("key", version);

        edit.commit();

        return sharedPrefs;
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fonts are registered and Factory gets its Config here, before any view is inflated;
        // later Factory calls pass null.
        super.onCreate(savedInstanceState);
        DeviceUuidFactory.getInstance(this);
        registerFonts();
        DeviceUuidFactory.getInstance(this);
        Factory.getInstance(Config.getInstance(this));
        PhysicalKeyHaldler.initPhysicalKeyHalndler(this);
        // Registers the change callback, then isDataConnected seeds the flag from the current
        // network state.
        connection = ConnectivityChecker.getInstance(this);
        connection.setOnConnectionStatucChange(contivityListener);
        isDataConnected();

        msgDialog = new MessageDialog(this);
        try {

            // If inflation fails, the error message is shown, the activity finishes, and return
            // skips all view lookups.
            setContentView(R.layout.navigation_drawer_layout);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // pref must be loaded before centerGPS registers gpsFixed, which reads it on every fix.
        pref = getSharedPreferences(PREF_NAME, 0);
        getResources().getStringArray(R.array.items);

        try {
            // Must run before init_Setting_panel, which needs aq, and before LayerManager, which
            // needs map.
            findViewsAndSetEvents();
        } catch (NullPointerException ex) {
            Log.d("WTF", "!!!!!");
            ex.printStackTrace();
            finish();
        }
        init_Setting_panel();

        // The low-memory handler is attached before any overlay is added, so every layer is
        // covered.
        layerManager = new LayerManager(map);
        layerManager.setLowMemeoryHandler(outOfMemeoryHandler);
        resultOverlay = new NearbyOverlay(this, map);

        // The search-result overlay is stored under the key "kish"; searchResultClick filters it.
        layerManager.addLayer(resultOverlay, "kish", false);

        centerGPS();

        // The refresh period is kept as a string preference; the default "600000" gives 600000 ms,
        // which is ten minutes.
        TrafficOverlayLocal traffic = TrafficOverlayLocal.buildTrafficOverLay(this, Integer.valueOf(pref.getString("refresh_preiod", "600000")));

        try {
            layerManager.addLayer(traffic, "__traffic", true);
            traffic.startTrafficLoading();
            // Clicks panel entry 1, the same way the low-memory handler clicks an entry by id.
            layer.clickLayer(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Seeds the shared "checkedList" entry in ApplicationStorage with the single value 5.
        ArrayList<Object> activeList = new ArrayList<Object>();
        activeList.add(5);

        ApplicationStorage.getInstance().set("checkedList", activeList);

        map.setOnLongPressListener(new OnMapViewLongPressListener() {

            @Override
            public boolean onLongPress(final GeoPoint pt, final RISMapView view) {
                // Long presses are ignored during an active route; returning false leaves the
                // event unhandled.
                if (routing != null && routing.isStarted())
                    return false;
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The menu dialog is built once and reused; the pressed point travels to
                        // contextMenuSelected through the view tag.
                        if (menuDialog == null)
                            menuDialog = new MenuDialog(MainActivity.this, contextMenuSelected);
                        view.setTag(pt);
                        menuDialog.show();
                    }
                });

                return true;
            }
        });

        map.setOnTapListener(new OnMapViewTapListener() {

            @Override
            public boolean onTap(GeoPoint pt, RISMapView view) {
                // A tap on the map clears and unfocuses the search field and hides the keyboard;
                // returning false lets the map handle the tap as usual.
                if (search_EditText.hasFocus()) {
                    search_EditText.clearFocus();
                    search_EditText.setText("");
                }
                if (showKeyboard.isActive()) {

                    showKeyboard.hideSoftInputFromWindow(search_EditText.getWindowToken(), 0);

                }
                return false;
            }
        });



    }


    /**
     * Layers finds its views through aq, so findViewsAndSetEvents must already have run.
     */
    private void init_Setting_panel() {
        layer = new Layers(aq, activeLayerChanged);
        layer.initLayersPanel();

    }

    /**
     * Any exception, such as getActiveNetworkInfo returning null when no network is active, counts
     * as disconnected.
     */
    private void isDataConnected() {

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


            // test for connection
            isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {

            isConnected = false;
        }
    }

    /**
     * Asks the server for app info, sending the device uuid, model, app version and Android
     * release. It reads res.data, saves an optional "message" into msg, and returns "mid". The
     * result is 0 when there is no response or the JSON can't be parsed; msg is kept even if "mid"
     * is missing.
     */
    private int sendRequest() {

        JSONParser req = new JSONParser();

        JSONObject json;
        int mid = 0;
        DeviceInformation info = new DeviceInformation(this);

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("module", "Native"));
        params.add(new BasicNameValuePair("method", "getInfo"));
        params.add(new BasicNameValuePair("resName", "res"));
        params.add(new BasicNameValuePair("uuid", DeviceUuidFactory.getInstance(this).getDeviceUuid().toString()));
        params.add(new BasicNameValuePair("model", info.getModel()));
        params.add(new BasicNameValuePair("version", info.getAppVersion()));
        params.add(new BasicNameValuePair("android", String.valueOf(Build.VERSION.RELEASE)));

        json = req.getJSONFromUrl(Config.getInstance(null).getBusRequestURl(), params);

        if (json != null)
            try {
                JSONObject layers = json.getJSONObject("res").getJSONObject("data");
                if (layers.has("message"))
                    msg = layers.getString("message");

                mid = layers.getInt("mid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return mid;
    }

    /**
     * The dialog opens only while connected, but its text is always updated, and this does nothing
     * while msg is empty.
     */
    private void updatePref() {
        if (!msg.isEmpty())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isConnected)
                        msgDialog.show();
                    msgDialog.setData(msg, "توجه");
                }
            });
    }


    /**
     * Looks up the views, sets up the drawer toggle and attaches toolbarClickListener to six
     * controls; onCreate runs it just after inflation.
     */
    private void findViewsAndSetEvents() {

        aq = new AQuery(this);
        search_EditText = (EditText) findViewById(R.id.search_bar_editText);
        showKeyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        FontFamily.valueOf("yekan").toTypeface();

        mainFlipper = (ViewFlipper) findViewById(R.id.toolbarHolder);
        mainview = findViewById(R.id.mainview);

        map = (NeshanMapView) findViewById(R.id.map);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        mDrawer.setDrawerListener(mDrawerToggle);

        aq.find(R.id.setting_header_layout).clicked(toolbarClickListener);
        aq.find(R.id.search_bar_nearby_ico).clicked(toolbarClickListener);
        aq.find(R.id.search_bar_navigation_ico).clicked(toolbarClickListener);

        aq.find(R.id.btnGPS).clicked(toolbarClickListener);
        aq.find(R.id.btnConnectivity).clicked(toolbarClickListener);

        show_navigation = (ImageButton) findViewById(R.id.map_show_navigation_btn);

        show_navigation.setOnClickListener(toolbarClickListener);

        // listener
        ((EditText) findViewById(R.id.search_bar_editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; the field is cleared
                // afterwards, and other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearchFunction();

                    search_EditText.setText("");

                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Registers two asset fonts by name and makes "iransansz" the default; onCreate calls it
     * before setContentView.
     */
    private void registerFonts() {

        FontFamily.registerFont("iransansz", Typeface.createFromAsset(this.getAssets(), "iransansz-webfont.ttf"));
        FontFamily.registerFont("yekan", Typeface.createFromAsset(this.getAssets(), "BYekan.ttf"));
        FontFamily.setDefaultFont("iransansz");

    }

    /**
     * Starts a routing session and returns true, or returns false if one is already running. It
     * saves the layer state and hides the layers, which showLayers later restores. When
     * "startroutng" is on and a fix exists, that fix becomes the start point.
     */
    private boolean routingFunction() {
        if (routing != null && routing.isStarted())
            return false;
        layerManager.saveState();
        layerManager.hideLayer(true);

        if (routing == null) {
            routing = new Routing(MainActivity.this, map, new UIElement(
                    MainActivity.this));
            Log.i("place", "new routing");
        } else if (routing.isStarted()) {
            return false;
        }
        Log.i("place", "done");
        routing.start();
        if (isSetStartPointWithGPS()) {
            GeoPoint p = GPSManager.getInstance(this).getPoint();
            if (p != null)
                routing.setStart(p);

        }
        return true;
    }

    private void alertNotFindGPS() {
        String msg = "";

        if (GPSManager.getInstance(this).isOutOfRange()) {
            msg = "موقعیت شما خارج از محدوده تعریف شده است";

        } else {
            msg = "موقعیت جاری یافت نشد";
        }
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("هشدار")
                .setMessage(msg)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Restores the layer visibility that routingFunction saved before hiding the layers.
     */
    public void showLayers() {

        layerManager.restoreState();
    }

    private void doSearchFunction() {
        EditText et = (EditText) findViewById(R.id.search_bar_editText);
        searchPhrase = et.getText().toString();

        String s = et.getText().toString();
        // The phrase needs at least two characters: "a" only produces the toast, while "ab" is
        // searched.
        if (s.isEmpty() || s == null || s == "" || s.length() < 2)

            Toast.makeText(this, "لطفا عبارتی را جهت جستجو وارد کنید ",
                    Toast.LENGTH_SHORT).show();

        else {
            doSearch(s, null, false);

        }

    }

    /**
     * A new SearchUtil is made for each search; nearBy picks the mode and searchResultClick
     * handles clicks on result rows.
     */
    private void doSearch(String str, GeoPoint pt, boolean nearBy) {
        SearchUtil searchUtil = new SearchUtil(this, nearBy, searchResultClick);
        searchUtil.doSearch(str, pt);
    }

    private void centerGPS() {
        // From here on gpsFixed receives every fix, so centring and the marker depend on it.
        GPSManager.getInstance(this).setOnGpsFixed(gpsFixed);
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("trackme", true);
    }

    /**
     * Read from the PREF_NAME file; it defaults to false, so by default routing does not start
     * from the GPS fix.
     */
    private boolean isSetStartPointWithGPS() {
        return pref.getBoolean("startroutng", false);
    }

    /**
     * Same path as the context menu's NearBy entry: register the back handler, then search around
     * pt.
     */
    public void NearByInDialog(GeoPoint pt) {
        PhysicalKeyHaldler.getInstance().setOnPhysicalKeyPressed(backHandlerMain);
        doSearch(null, pt, true);
    }

    /**
     * Sets the destination only when routingFunction has just started a new session.
     */
    public void routeTo(GeoPoint pt) {
        if (routingFunction() && routing != null)
            routing.setEnd(pt);
    }

    public void routeFrom(GeoPoint pt) {
        if (routingFunction() && routing != null)
            routing.setStart(pt);
    }

    /**
     * Posted to the UI thread so it can be called from the connectivity callback as well as from
     * UI code.
     */
    protected void updateUIConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected)
                    findViewById(R.id.btnConnectivity).setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connectivity_online));
                else
                    findViewById(R.id.btnConnectivity).setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connectivity_offline));
            }
        });
    }

    public void restoreMainView() {
    }



    /**
     * Only back, volume, menu and search keys go to the handlers; the first one that returns true
     * consumes the key, otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        for (OnPhysicalKeyPressed handler : physicalKeyHandler)
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH)
                if (handler.onPresserd(keyCode))
                    return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
    // Asks for confirmation; "yes" finishes the activity, which leads to onDestroy ending the
    // process, and "no" just closes the dialog.
    new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("هشدار")
            .setMessage("آیامایل هستیدازبرنامه خارج شوید؟")
            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setNegativeButton("خیر", null)
            .show();
}

    /**
     * ArrayList allows duplicates, so registering the same handler twice leaves two entries.
     */
    @Override
    public void setOnPhysicalKeyPressed(OnPhysicalKeyPressed handle) {
        physicalKeyHandler.add(handle);

    }

    /**
     * Removes one matching entry and reports whether one was found.
     */
    @Override
    public boolean removeOnPhysicalKeyPressed(OnPhysicalKeyPressed handle) {

        return physicalKeyHandler.remove(handle);
    }

    /**
     * Installs an inflater factory that restyles the legacy icon-menu item views. Views of any
     * other name return null, so the default inflation handles them.
     */
    protected void setMenuBackground() {

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {

                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try {
                        LayoutInflater f = getLayoutInflater();

                        final View view = f.createView(name, null, attrs);


                        // Posted so the background and text styling run after the inflater has
                        // finished applying attributes to the new view.
                        new Handler().post(new Runnable() {
                            public void run() {
                                view.setBackgroundColor(getResources().getColor(R.color.blueColor));

                                ((TextView) view).setTextColor(Color.BLACK);
                                ((TextView) view).setTextSize(18);
                            }
                        });
                        // If creating the view fails with an inflate or class-not-found error, the
                        // catch blocks drop the error and null is returned, leaving default
                        // inflation.
                        return view;
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                }

                return null;
            }
        });
    }


}
