/*
 * Dialog that shows an event's title, description and icon from its arguments and closes from a
 * cancel button. bindViews loads the typeface and binds the four views. It fills them from the
 * "title", "description" and "icon" keys and wires the button to dismiss the dialog.
 * onCreateDialog removes the title bar.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class EventFragment extends DialogFragment {
    private TextView titleView;
    private TextView descriptionView;
    private ImageView iconView;
    private ImageButton cancelButton;
    private Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_events_info,container,false);
       bindViews(view);

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is set, so it is done here rather
        // than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void bindViews(View view){
         typeface = Typeface.createFromAsset(getActivity().getAssets(),getResources().getString(R.string.font_path));
       this.iconView = (ImageView) view.findViewById(R.id.event_icon);
       this.titleView = (TextView) view.findViewById(R.id.event_title);
       this.descriptionView = (TextView)view.findViewById(R.id.event_desc);
       this.cancelButton = (ImageButton) view.findViewById(R.id.image_button_event_cancel);

        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        // "icon" is used as a drawable resource id; Bundle.getInt returns 0 when the key is
        // absent.
        int icon = getArguments().getInt( "icon");
        titleView.setText(title);
        descriptionView.setText(description);
        iconView.setImageResource(icon);
        titleView.setTypeface(typeface);
        descriptionView.setTypeface(typeface);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the host dialog that this fragment owns.
                getDialog().dismiss();
            }
        });
    }
}
