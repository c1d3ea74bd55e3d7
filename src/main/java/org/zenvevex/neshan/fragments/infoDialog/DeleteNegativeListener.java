package org.zenvevex.neshan.fragments.infoDialog;

import android.content.DialogInterface;

/**
 * "No" of the delete question: closes the question and keeps the point.
 */
public class DeleteNegativeListener implements DialogInterface.OnClickListener {

    /**
     * The fragment is not kept; the constructor takes it to match DeletePositiveListener.
     */
    public DeleteNegativeListener(InfoDialogFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
