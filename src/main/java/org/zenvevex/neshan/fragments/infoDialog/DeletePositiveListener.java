package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Context;
import android.content.DialogInterface;

import app.jobs.JobQueue;
import app.points.db.SqlPointStore;

/**
 * "Yes" of the delete question: queues the deletion of the dialog's point for the server and
 * removes it from the local store. The point and context are taken when the question is asked,
 * because the info dialog closes at once.
 */
public class DeletePositiveListener implements DialogInterface.OnClickListener {
    private final Context context;
    private final int pointId;

    public DeletePositiveListener(InfoDialogFragment fragment) {
        // selectedPoi must be set when the question is built, or this throws.
        this.context = fragment.getActivity();
        this.pointId = fragment.selectedPoi.getPointId();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The deletion is queued for the server before the local row is removed. An exception
            // from either is only printed, and the question closes anyway.
            new JobQueue(context).enqueueDeletePoint(pointId);
            new SqlPointStore(context).deletePoint(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.cancel();
    }
}
