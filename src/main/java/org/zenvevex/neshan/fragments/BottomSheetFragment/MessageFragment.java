/*
 * Shows a bottom sheet holding a single text message from the "message" argument, after applying
 * the font and asking MainActivity2 to hide its menu. setMessage replaces the text later.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.FontHelper;

public class MessageFragment extends BaseBottomSheetFragment {

    private TextView tvMessage;

    public static float peekOffset = 51;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.message_detail, container, false);

        // Views are bound first because readArguments writes into tvMessage.
        bindViews(view);
        applyFontAndHideMenu(view);
        readArguments();
        setupListeners();

        if (getActivity() != null && getActivity() instanceof MainActivity2) {

            ((MainActivity2) getActivity()).isMainState = false;

        }

        return view;

    }

    private void setupListeners() {

    }

    private void readArguments() {

        // A missing key yields null, which TextView shows as empty text.
        this.tvMessage.setText(getArguments().getString("message"));

    }

    private void applyFontAndHideMenu(View view) {

        FontHelper.applyFont(getActivity(), (ViewGroup) view);
        ((MainActivity2) getActivity()).handleAction(new Intent("HIDE_MENU"));

    }

    private void bindViews(View view) {

        this.tvMessage = (TextView) view.findViewById(R.id.tvMessage);

    }

    /**
     * Works only after onCreateView has bound tvMessage; before that the call throws
     * NullPointerException.
     */
    public void setMessage(String message) {

        this.tvMessage.setText(message);

    }

}
