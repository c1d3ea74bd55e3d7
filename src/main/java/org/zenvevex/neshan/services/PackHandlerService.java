/*
 * Starts a SyncManager sync on a separate thread when the network is connected, and does nothing
 * when it is not.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.core.AppUtils;
import app.sync.jobs.SyncManager;

public class PackHandlerService extends IntentService {
    public PackHandlerService() {
        super("PackHandlerService");
    }

    public final void startPackHandler() {
        if (AppUtils.isNetworkConnected(this)) {
            new Thread(() -> {
                // Any Throwable from the sync is printed, so it cannot end the thread with an
                // uncaught error.
                try {
                    SyncManager.getInstance(this).sync();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        startPackHandler();
    }
}
