/*
 * Shows a bottom sheet of crowd-report choices and lays them out as icon-and-text items; the items
 * come from its arguments or are parsed from a bundled raw JSON resource. A REPORT item queues a
 * report job carrying the stored positions, speed and degree, then asks the fragment tagged
 * "navigator" to show its message. A LINK item opens a new sheet of this same class holding its
 * child items. Position data and the next sheet's title pass between sheets through the static
 * fields sendDataArgs and pendingTitle. readPositionArgs needs sendDataArgs to be non-null, either
 * filled from this sheet's arguments or left by an earlier sheet.
 */
package app.galsarix;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carto.core.MapPos;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseBottomSheetDialog;
import app.ixlafen.ui.NavigatorFragment;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.jobs.JobQueue;

import org.zenvevex.neshan.model.gson.GalsaRixObject;
import org.zenvevex.neshan.traffic.tehran.R;

public class GalsaRixSheet extends BaseBottomSheetDialog {

    public LinearLayout itemsContainer;
    public TextView titleView;
    /**
     * Title for the next sheet to be created; createContentView consumes it and resets it to null.
     */
    public static String pendingTitle;

    /**
     * Filled from sendDataArgs by readPositionArgs and sent with each report; a pair missing from
     * the bundle keeps its earlier value, initially 0.
     */
    public double gpsX;
    public double gpsY;
    public double snappedX;
    public double snappedY;

    public int speed;
    public float degree;

    /**
     * The position data of the sheet built last; a link item hands it on to its child sheet's
     * arguments, so a child restored without this static value still finds it.
     */
    public static Bundle sendDataArgs;

    @Override
    public void initDialog(Dialog dialog) {

    }

    @Override
    public void setupContent() {

    }

    /**
     * The row layout built in setupListeners depends on orientation, so the sheet is dismissed and
     * shown again under the tag also used for child sheets, not kept as is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismiss();
        show(getFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
    }

    @Override
    public View createContentView() {
        itemsContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_dialog_fragment_base, null, false);
        titleView = itemsContainer.findViewById(R.id.tvBottomSheetDialogFragmentTitle);
        // a title left by the parent sheet is shown once, then cleared
        if (pendingTitle == null) {
            titleView.setText("ارسال گزارش");
        } else {
            titleView.setText(pendingTitle);
            pendingTitle = null;
        }
        return itemsContainer;
    }

    @Override
    public void setupListeners() {
        Bundle args = getArguments();
        if (args != null && args.get("SEND_DATA_BUNDLE_TAG") != null)
            sendDataArgs = (Bundle) args.get("SEND_DATA_BUNDLE_TAG");

        // sendDataArgs comes from this sheet's arguments, or from the sheet that opened it.
        readPositionArgs();

        // Items handed down by a parent link item win; the root sheet falls back to the list
        // parsed from the raw resource.
        List<GalsaRixObject> galsaRixObjectList;
        if (args != null && args.getParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG") != null)
            galsaRixObjectList = args.getParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG");
        else {
            String serverReport = StringUtils.readRawResource(getContext(), R.raw.navigator_cs_item);
            galsaRixObjectList = GalsaRixObject.parsJsonArray(serverReport);
        }

        // This first row is added before either branch, so every path places its items into at
        // least this row.
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        itemsContainer.addView(row);

        int orientation = getResources().getConfiguration().orientation;

        if (galsaRixObjectList != null && galsaRixObjectList.size() > 3 && orientation == Configuration.ORIENTATION_PORTRAIT) {

            // in portrait, items are split over several horizontal rows
            for (int i = 0; i < galsaRixObjectList.size(); i++) {
                // A new row starts when (i + 1) is a multiple of 3, at i = 2, 5, 8 and so on; with
                // 5 items the rows hold items 0-1 and 2-4, so the first row gets one item fewer
                // than later full rows.
                if ((i + 1) % 3 == 0) {
                    row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    itemsContainer.addView(row);
                }
                GalsaRixObject galsaRixObject = galsaRixObjectList.get(i);
                addItem(galsaRixObject, row);
            }

        } else {
            // Landscape, or three items or fewer: everything goes into the single first row.
            if (galsaRixObjectList != null) {
                for (GalsaRixObject galsaRixObject : galsaRixObjectList) {
                    addItem(galsaRixObject, row);
                }
            }
        }
    }

    /**
     * Items whose type is neither LINK nor REPORT produce no view.
     */
    public final void addItem(GalsaRixObject galsaRixObject, LinearLayout parentView) {
        switch (galsaRixObject.type) {
            case LINK:
                addLinkItem(galsaRixObject, parentView);
                break;
            case REPORT:
                addReportItem(galsaRixObject, parentView);
                break;
            default:
                break;
        }
    }

    public final void addReportItem(GalsaRixObject galsaRixObject, LinearLayout parentView) {
        View view = createItemView(galsaRixObject, parentView);

        // On click the report is queued with the current time and the queue is processed at once;
        // the cast expects the fragment tagged "navigator" in the hosting activity to be a
        // NavigatorFragment.
        view.setOnClickListener(v -> {
            MapPos snappedMapPos = new MapPos(snappedX, snappedY);
            MapPos gpsMapPos = new MapPos(gpsX, gpsY);
            JobQueue jobQueue = new JobQueue(getContext());
            jobQueue.enqueueGalsaRix(galsaRixObject.key, snappedMapPos, gpsMapPos, speed, degree, System.currentTimeMillis());
            jobQueue.processJobs();
            NavigatorFragment navigatorFragment = (NavigatorFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("navigator");
            navigatorFragment.showGalsaRixMessage();
            dismiss();
        });
    }

    public final void addLinkItem(GalsaRixObject galsaRixObject, LinearLayout parentView) {
        View view = createItemView(galsaRixObject, parentView);

        view.setOnClickListener(v -> {
            GalsaRixSheet time = new GalsaRixSheet();
            // A link without children does nothing on click, and this sheet stays open.
            if (galsaRixObject.child != null && galsaRixObject.child.size() > 0) {
                Bundle args = new Bundle();
                args.putParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG", (ArrayList<? extends Parcelable>) galsaRixObject.child);
                // sendDataArgs is forwarded so the child's setupListeners can restore it from its
                // own arguments.
                args.putBundle("SEND_DATA_BUNDLE_TAG", sendDataArgs);
                time.setArguments(args);
                dismiss();

                time.show(getFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
                // Setting the title after show() still reaches the child because show() only
                // commits a fragment transaction, so the child's createContentView runs later and
                // reads it.
                pendingTitle = galsaRixObject.title;
            }
        });
    }

    public final View createItemView(GalsaRixObject galsaRixObject, LinearLayout parentView) {
        // Inflated against parentView for its layout params but not attached, then added
        // explicitly further down.
        LinearLayout itemContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_dialog_fragment_item, parentView, false);
        ImageView icon = itemContainer.findViewById(R.id.bottomSheetItemIcon);
        TextView text = itemContainer.findViewById(R.id.bottomSheetItemText);

        // The icon is looked up by its drawable name in the app package; an unknown name gives 0.
        int iconResId = getResources().getIdentifier(galsaRixObject.icon, "drawable", getActivity().getPackageName());

        icon.setImageResource(iconResId);
        text.setText(galsaRixObject.itemTitle);

        TypefaceHelper.applyFontsToViews(getActivity(), itemContainer);
        parentView.addView(itemContainer);

        return itemContainer;
    }

    public final void readPositionArgs() {
        // Each value is copied only when its key is present; X and Y are taken only as a pair, so
        // one missing coordinate leaves both fields unchanged.
        if (sendDataArgs.get("GPS_MAP_POS_X") != null && sendDataArgs.get("GPS_MAP_POS_Y") != null) {
            gpsX = sendDataArgs.getDouble("GPS_MAP_POS_X");
            gpsY = sendDataArgs.getDouble("GPS_MAP_POS_Y");
        }

        if (sendDataArgs.get("SNAPPED_MAP_POS_X") != null && sendDataArgs.get("SNAPPED_MAP_POS_Y") != null) {
            snappedX = sendDataArgs.getDouble("SNAPPED_MAP_POS_X");
            snappedY = sendDataArgs.getDouble("SNAPPED_MAP_POS_Y");
        }

        if (sendDataArgs.get("SPEED") != null)
            speed = sendDataArgs.getInt("SPEED");

        if (sendDataArgs.get("DEGREE") != null)
            degree = sendDataArgs.getFloat("DEGREE");
    }
}
