package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Opens the given web address (a cinema's ticket page) in the browser.
 */
public class UrlClickListener implements View.OnClickListener {
    private final Fragment fragment;
    private final String url;

    /**
     * The fragment must be attached when the click arrives, because startActivity goes through its
     * host activity.
     */
    public UrlClickListener(Fragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // Uri.parse does not check the address; it is handed unchanged to whatever app handles
        // ACTION_VIEW.
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
