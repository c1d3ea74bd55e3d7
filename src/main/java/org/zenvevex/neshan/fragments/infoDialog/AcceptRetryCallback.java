package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Context;

import app.jobs.JobQueue;

/**
 * Runs once the user has logged in from the login prompt: casts the accept vote (or, for RejectRetryCallback,
 * the reject vote) on the dialog's point that was asked for before the login, then closes the dialog if it is
 * still shown.
 */
public class AcceptRetryCallback implements Runnable {
    private final InfoDialogFragment fragment;
    private final Context context;
    private final int pointId;
    private final boolean accept;

    public AcceptRetryCallback(InfoDialogFragment fragment) {
        this(fragment, true);
    }

    protected AcceptRetryCallback(InfoDialogFragment fragment, boolean accept) {
        this.fragment = fragment;
        this.accept = accept;
        // Context and point id are taken when the prompt is built, because the fragment may be
        // detached by the time the login finishes. selectedPoi must already be set, or this
        // throws.
        this.context = fragment.getActivity();
        this.pointId = fragment.selectedPoi.getPointId();
    }

    @Override
    public void run() {
        new JobQueue(context).enqueueValidate(pointId, accept);
        // The vote is queued even if the dialog is gone; only the dismiss needs it to be added.
        if (fragment.isAdded()) {
            fragment.dismiss();
        }
    }
}
