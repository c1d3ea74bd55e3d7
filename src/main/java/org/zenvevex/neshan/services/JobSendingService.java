/*
 * When the device is online, processes queued jobs, fetches commands and runs a sync, in that
 * order, on one background thread.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import app.core.AppUtils;
import app.points.command.CommandHandler;
import app.jobs.JobQueue;
import app.sync.jobs.SyncManager;

public class JobSendingService extends IntentService {
    public JobSendingService() {
        super("JobSendingService");
    }

    public final void startJobs() {
        if (AppUtils.isNetworkConnected(this)) {
            // The thread lets onHandleIntent return before the work finishes. When offline,
            // nothing runs and nothing is retried here.
            new Thread(() -> {
                new JobQueue(this).processJobs();
                CommandHandler.getInstance(this).fetchCommands();

                SyncManager.getInstance(this).sync();
            }).start();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        startJobs();
    }
}
