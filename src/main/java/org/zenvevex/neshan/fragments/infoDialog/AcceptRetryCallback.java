package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Context;

import app.jobs.JobQueue;

/**
 * Runs once the user has logged in from the login prompt: casts the accept vote on the dialog's
 * point that was asked for before the login, then closes the dialog if it is still shown.
 */
public class AcceptRetryCallback implements Runnable {
    private final InfoDialogFragment fragment;
    private final Context context;
    private final int pointId;

    public AcceptRetryCallback(InfoDialogFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.pointId = fragment.selectedPoi.getPointId();
    }

    @Override
    public void run() {
        new JobQueue(context).enqueueValidate(pointId, true);
        if (fragment.isAdded()) {
            fragment.dismiss();
        }
    }
}
