/*
 * Shows a single text message in the bottom sheet, taken from the "message" fragment argument when
 * the view is created. It also hides the menu through the activity and clears the activity's
 * detailOpening flag. setMessage replaces the text later, but only once the view exists.
 */
package app.bus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.map.ui.MainActivityMapBase;
import app.map.TypefaceHelper;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class MessageDetailFragment extends MainActivityMapBase {
    public static float peekHeight = 51;

    public TextView messageView;

    /**
     * Reads the "message" argument, so messageView must already be bound.
     */
    public final void showMessage() {
        messageView.setText(getArguments().getString("message"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_detail, container, false);

        // bindViews must run before showMessage, which writes into messageView.
        bindViews(view);
        setupViews(view);
        showMessage();
        onReady();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {
            ((MainActivity2) getActivity()).detailOpening = false;
        }

        return view;
    }

    public final void bindViews(View view) {
        messageView = view.findViewById(R.id.tvMessage);
    }

    public final void setupViews(View view) {
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).dispatchIntentToTop(new Intent("HIDE_MENU"));
    }

    /**
     * Works only after onCreateView, because messageView is assigned in bindViews.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public final void onReady() {

    }
}
