package org.zenvevex.neshan.fragments.infoDialog;

/** Runs once the user has logged in from the login prompt: casts the reject vote (see AcceptRetryCallback). */
public class RejectRetryCallback extends AcceptRetryCallback {

    public RejectRetryCallback(InfoDialogFragment fragment) {
        // false selects the reject vote in the shared accept/reject callback.
        super(fragment, false);
    }
}
