/*
 * Holds the app-wide map layer catalogue and side-menu model and starts the app's services at
 * launch. initData parses the bundled layer and menu resources, then starts a background thread
 * that fetches dynamic layers from the server, or reads the cached copy when offline.
 * applyDynamicLayers turns that JSON into menu entries through addMenuItem. Those entries replace
 * any entries with the same key in the shared rightMenuItems list. The find methods look up parsed
 * layers by key and fall back to the first entry when nothing matches.
 */
package org.zenvevex.neshan.core;


import com.carto.ui.MapView;
import com.carto.utils.Log;

import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.GsonBuilder;

import okhttp3.ResponseBody;
import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppUtils;
import app.base.common.core.AppLifecycleCallbacks;
import app.location.CacheScope;
import app.data.ServiceFactory;
import app.network.HttpClient;
import app.map.MapLayers;
import app.map.PrefsStore;
import app.map.StringUtils;
import app.map2.DynamicLayer;
import app.base.common.model.layer.DynamicSubLayer;
import app.base.common.model.layer.LayersResponse;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.zenvevex.map.traffic.tehran.TehranApplication;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.traffic.tehran.R;

@ReportsCrashes(
        formUri = "http://bugs.example/report.php",
        mode = ReportingInteractionMode.DIALOG,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resToastText = R.string.crash_toast_text)

public class NeshanApplication extends TehranApplication {

    static {
        // The native Carto library is loaded in the static initializer, so it is in place before
        // any map class is used.
        System.loadLibrary("carto_mobile_sdk");
    }

    public List<LayerItem> layerItems;

    public List<RightMenuItem> rightMenuItems;

    public static final Object lock = new Object();

    /**
     * Builds one menu entry per dynamic layer. A merged layer becomes a single manual toggle whose
     * tag gets "_merged". Any other layer becomes an expander whose children are its sub-layers.
     * An expander with no sub-layers is dropped, not added.
     */
    public final void addMenuItem(DynamicLayer dynamicLayer){
        RightMenuItem parent = new RightMenuItem();
        parent.key = dynamicLayer.getKey();
        parent.name = dynamicLayer.getTitle();
        parent.icon = dynamicLayer.getIcon();
        parent.position = dynamicLayer.getOrder();
        if (dynamicLayer.isMerged()){
            parent.type = RightMenuItemType.manual;
            parent.tag = dynamicLayer.getTag() + "_merged";
            parent.id = dynamicLayer.getCategoryId();
            parent.active = dynamicLayer.isActive();
        } else {
            parent.type = RightMenuItemType.expander;
            parent.child = new ArrayList<>();
            if(dynamicLayer.getLayers() == null || dynamicLayer.getLayers().size() == 0)
                return;
            int i = 1;
            for (DynamicSubLayer subLayer : dynamicLayer.getLayers()) {
                RightMenuItem item = new RightMenuItem();
                // Child keys combine the parent key and the sub-layer id, for example "poi" and 7
                // give "poi_7". Positions count from 1 in server order.
                item.key = dynamicLayer.getKey() + "_" + subLayer.getId();
                item.name = subLayer.getTitle();
                item.icon = subLayer.getIcon() == null ? "" : subLayer.getIcon();
                item.type = RightMenuItemType.manual;
                item.tag = dynamicLayer.getTag();
                item.id = subLayer.getId();
                item.position = i++;
                item.geometry_type = subLayer.getType();
                item.active = dynamicLayer.isActive();
                parent.child.add(item);
            }
        }
        rightMenuItems.add(parent);
    }

    public List<RightMenuItem> getRightMenuItems() {
        return rightMenuItems;
    }

    /**
     * The response is cached only after it parses into a non-null layer list. A null input makes
     * Gson return null, and the getData call then throws inside the catch, so nothing is cached or
     * changed.
     */
    public final void applyDynamicLayers(String dynamicLayerResponse){
        List<DynamicLayer> dynamicLayers = null;
        try {
            dynamicLayers = new GsonBuilder().create().fromJson(dynamicLayerResponse, LayersResponse.class).getData().getDynamic_layers();
        } catch (Exception e){
            e.printStackTrace();
        }

        if (dynamicLayers == null)
            return;

        PrefsStore.getInstance(getApplicationContext()).putString2(
                CacheScope.General, "MENU_DYNAMIC_LAYERS", dynamicLayerResponse
        );

        // rightMenuItems is a CopyOnWriteArrayList, so its iterator walks a snapshot. Removing
        // from the list inside the loop therefore cannot throw ConcurrentModificationException.
        for (DynamicLayer dynamicLayer : dynamicLayers) {
            // Replace existing menu entries that share the dynamic layer's key
            Iterator<RightMenuItem> iterator = rightMenuItems.iterator();
            while (iterator.hasNext()) {
                RightMenuItem item = iterator.next();
                if (item.key.equals(dynamicLayer.getKey()))
                    rightMenuItems.remove(item);
            }
            addMenuItem(dynamicLayer);
        }
    }

    /**
     * rightMenuItems must be assigned before the fetch thread starts, because applyDynamicLayers
     * writes into it. It is a copy-on-write list because that thread changes it while the UI may
     * be reading it.
     */
    public synchronized void initData() {
        registerActivityLifecycleCallbacks(
                new AppLifecycleCallbacks()
        );
        layerItems = LayerItem.parsJsonArray(
                StringUtils.readRawResource(this, R.raw.layer)
        );
        rightMenuItems = new CopyOnWriteArrayList<>(
                RightMenuItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.menu))
        );
        // The fetch blocks on network I/O, so it runs off the calling thread.
        new Thread(this::fetchDynamicLayers).start();
        MapLayers.preloadStyles(this.layerItems);
    }

    /**
     * Offline, the last cached response is replayed; a missing cache value gives null, which
     * applyDynamicLayers ignores. Online, the call is synchronous through execute(). An
     * IOException is only logged.
     */
    public void fetchDynamicLayers(){
        if (!AppUtils.isNetworkConnected(getApplicationContext())) {
            // Offline: fall back to the last cached response
            applyDynamicLayers(
                    PrefsStore.getInstance(getApplicationContext()).getString(
                            CacheScope.General, "MENU_DYNAMIC_LAYERS", (String) null
                    )
            );
        } else {
            try {
                Response<ResponseBody> response = ServiceFactory.getNeshanSecureService().getDynamicLayers().execute();
                if(response.body() != null)
                    applyDynamicLayers(response.body().string());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {

        // MultiDex has to be installed before super.onCreate, so classes in secondary dex files
        // can load during startup.
        MultiDex.install(this);

        super.onCreate();

        // The login token is set on the HTTP client before services and background jobs start
        // making requests.
        HttpClient.uuid = AppUtils.getLoginToken(this);

        MapView.registerLicense("XUmFqbWFuIGluZm9ybCE4uQ0aCFH1cvNtaMKttyA1A7BsXIZiby7igw6upyw+OS8eq3eeNUSoRfHadZXnID7ZdSgjNY9yXSIaaV8fIDNlvHllIJMQjZ6gE1ypCFvteNtmttKmrUQmJHEindEvb59tNl0qOQIEIlA3tBjkQXVhknTlIfUxSPMvDOEoNyG9DM2FNOHrbA21NDBdyM75GcY6FBRnEn8MPS70kdSnAZA8o8MtKFayYC1wd1DiUq8YGGPujsZbT2B5QDeeQxF9MYq5QRRRKfBdwXW4pvWosHCzAu1hs2pbhv0clZERGkUstrirdeK4spTntSFpXp4NYPJkqxmbtX6dCbu4BqTtGfP=" ,this);

        // Every Carto SDK log level is switched off.
        Log.setTag("ris");
        Log.setShowDebug(false);
        Log.setShowInfo(false);
        Log.setShowError(false);
        Log.setShowWarn(false);

        ACRA.init(this);

        AppUtils.scheduleBackgroundJobs(this, false);

        ODLocationService.startLocationService(this);

        AppUtils.initServices(this);

        Tracker gAnalyticsTracker = getTracker();
        if (gAnalyticsTracker != null) {
            gAnalyticsTracker.enableAutoActivityTracking(true);
            gAnalyticsTracker.setClientId(AppUtils.getAndroidId(this));
            gAnalyticsTracker.enableAdvertisingIdCollection(true);
        }
    }

    /**
     * Searches every map of every layer for the key. With no match it returns the first map of the
     * first layer, so layerItems must be set and non-empty.
     */
    public LayerMapItem findMapItem(String key) {
        for (LayerItem layer: layerItems) {
            for (LayerMapItem mapItem: layer.maps) {
                if(mapItem.key.equals(key))
                    return mapItem;
            }
        }
        return layerItems.get(0).maps.get(0);
    }

    /**
     * Each call builds a new tracker rather than reusing one.
     */
    public synchronized Tracker getTracker() {
        if(StringUtils.isNotEmpty("UA-XXXXXXXX-X")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            return analytics.newTracker("UA-XXXXXXXX-X");
        }
        return null;
    }

    public List<LayerItem> getLayerItems() {
        return layerItems;
    }

    /**
     * A null or empty key, or a key with no match, gives the first layer.
     */
    public LayerItem findLayerItem(String key) {
        if(StringUtils.isNotEmpty(key)) {
            for (LayerItem layer : layerItems) {
                if (layer.key.equals(key)) {
                    return layer;
                }
            }
        }
        return layerItems.get(0);
    }
}
