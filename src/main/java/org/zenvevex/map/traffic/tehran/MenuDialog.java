package org.zenvevex.map.traffic.tehran;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * The long-press menu of the map: route from here, route to here, focus here and nearby places;
 * a choice is handed to the listener with the chosen view.
 */
public class MenuDialog extends Dialog {
    private final View.OnClickListener listener;

    public MenuDialog(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView; Android rejects window features requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu_dialog);
        // All four items share one listener, which tells them apart by the clicked view's id.
        for (int id : new int[]{R.id.RoutFromHere, R.id.RoutToHere, R.id.FocusOnHere, R.id.NearBy})
            findViewById(id).setOnClickListener(listener);
        super.onCreate(savedInstanceState);
    }
}
