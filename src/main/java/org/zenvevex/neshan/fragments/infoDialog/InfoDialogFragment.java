/*
 * Shows a dialog with details and actions for one map point. The point comes either from a map
 * position or from a point id stored in the arguments. onCreateView binds the layout views, tints
 * their icons and starts LoadPointInfoTask with those arguments, then routes every action view to
 * onClick. onClick ignores taps until selectedPoi is set. After that, each action (edit, delete,
 * route, share, validate, report) reads the point and the host MainActivity2's map, and then
 * usually closes the dialog.
 */
package org.zenvevex.neshan.fragments.infoDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ActivityNavigator;
import app.core.SessionHelper;
import app.jobs.JobQueue;
import app.location.LoginRequiredDialog;
import app.map.TypefaceHelper;
import app.profile.UserProfile;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.tools.Analytics;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import com.carto.core.MapPos;
import transit.overlay.GamePoint;

/**
 * One listener, this fragment, serves all 16 clickable views, and onClick tells them apart by view
 * id.
 */
public class InfoDialogFragment extends DialogFragment implements OnClickListener {
    private TextView focusView;
    private TextView shareView;
    private TextView addPointView;
    private TextView addEventView;
    private TextView nearView;
    private TextView destinationToView;
    private TextView destinationFromView;
    /**
     * These views have package visibility rather than private, so other classes in this package
     * that hold the fragment can fill or show them.
     */
    TextView titleView;
    TextView layerNameView;
    TextView descriptionView;
    TextView submitView;
    private TextView submitTitleView;
    TextView editView;
    private TextView editTitleView;
    private TextView acceptView;
    private TextView rejectView;
    TextView reviewView;
    private TextView roadTitleView;
    TextView cinemaTicketView;
    RelativeLayout titleHolder;
    LinearLayout detailHolder;
    LinearLayout validationHolder;
    LinearLayout submitHolder;
    LinearLayout editorHolder;
    private LinearLayout roadErrorReportHolder;
    ImageView iconView;
    ImageView favoriteView;
    ImageButton editInfoButton;
    ImageButton deleteInfoButton;
    private TextView pointErrorReportView;
    private TextView roadErrorReportButton;
    ProgressBar progressBar;
    /**
     * The point the actions work on. It starts as null, and onClick does nothing while it stays
     * null, so every button is inert until it is set.
     */
    GamePoint selectedPoi = null;

    /**
     * The position is split into two doubles under the keys "x" and "y". The loading task receives
     * this Bundle unchanged.
     */
    public static InfoDialogFragment createForPosition(MapPos mapPos) {
        Bundle b = new Bundle();
        b.putDouble("x", mapPos.getX());
        b.putDouble("y", mapPos.getY());
        InfoDialogFragment f = new InfoDialogFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * The other argument form, which holds only "point_id". A fragment made here has no "x" or "y"
     * keys.
     */
    public static InfoDialogFragment createForPointId(int pointId) {
        Bundle b = new Bundle();
        b.putInt("point_id", pointId);
        InfoDialogFragment f = new InfoDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must run before the window gets content, so it happens here, before
        // onCreateView's view is attached. Feature id 1 is the platform's Window.FEATURE_NO_TITLE,
        // so the dialog has no title bar.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(1);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() is already set when onCreate runs, so the "Open" event is logged once per
        // fragment creation.
        Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Open");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: applyIconTints, loadPointInfo and bindClickListeners all use
        // fields that only bindViews assigns.
        View v = inflater.inflate(R.layout.dialog_info, container, false);
        bindViews(v);
        applyIconTints(v);
        loadPointInfo();
        bindClickListeners();
        // If the fragment has lost its host by now, the dialog is dismissed, but the inflated view
        // is still returned to the framework.
        if (v == null || !isAdded() || getActivity() == null) {
            dismiss();
        }
        return v;
    }

    /**
     * Every view handled in onClick is registered here. A view added to onClick must also be
     * registered, or its case never runs.
     */
    private void bindClickListeners() {
        editInfoButton.setOnClickListener(this);
        deleteInfoButton.setOnClickListener(this);
        acceptView.setOnClickListener(this);
        rejectView.setOnClickListener(this);
        reviewView.setOnClickListener(this);
        pointErrorReportView.setOnClickListener(this);
        roadErrorReportButton.setOnClickListener(this);
        focusView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        addPointView.setOnClickListener(this);
        addEventView.setOnClickListener(this);
        nearView.setOnClickListener(this);
        destinationToView.setOnClickListener(this);
        destinationFromView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        editView.setOnClickListener(this);
    }

    private void loadPointInfo() {
        // These two actions start hidden. Whatever code later decides to show them must make them
        // visible again.
        addPointView.setVisibility(View.GONE);
        addEventView.setVisibility(View.GONE);
        // The arguments hold either the position form or the point_id form, depending on the
        // factory used.
        Bundle args = getArguments();
        try {
            // If starting the task throws, the trace is printed and the dialog stays open with
            // empty content and both add actions hidden.
            new LoadPointInfoTask(this).execute(new Bundle[]{args});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getCompoundDrawables returns the start, top, end and bottom drawables, so index 1 is the
     * icon above a label and index 2 is the one beside it. Each indexed drawable must exist in the
     * layout, or the call on it throws a NullPointerException.
     */
    private void applyIconTints(View v) {
        // Only views inside the R.id.content subtree get the app fonts. Views outside it keep
        // their default typeface.
        TypefaceHelper.applyFontsToViews(getActivity(), (ViewGroup) v.findViewById(R.id.content));
        // The theme color is read once and reused for every tint below.
        int themeColor = getResources().getColor(R.color.theme_color);
        focusView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        shareView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        addPointView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        addEventView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        nearView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        destinationToView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        destinationFromView.getCompoundDrawables()[1].setColorFilter(themeColor, Mode.SRC_ATOP);
        submitTitleView.getCompoundDrawables()[2].setColorFilter(themeColor, Mode.SRC_ATOP);
        editTitleView.getCompoundDrawables()[2].setColorFilter(themeColor, Mode.SRC_ATOP);
        // mutate() gives these two drawables their own state, so the dark gray filter stays on
        // this view and does not reach other places that use the same drawable resource.
        pointErrorReportView.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), Mode.SRC_ATOP);
        roadErrorReportButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), Mode.SRC_ATOP);
        descriptionView.getCompoundDrawables()[2].setColorFilter(themeColor, Mode.SRC_ATOP);
        // These are ImageButtons, so the filter tints the button image directly rather than a
        // compound drawable.
        deleteInfoButton.setColorFilter(themeColor, Mode.SRC_ATOP);
        editInfoButton.setColorFilter(themeColor, Mode.SRC_ATOP);
    }

    /**
     * The casts must match the view types in R.layout.dialog_info. An id missing from the layout
     * leaves its field null, and applyIconTints or bindClickListeners then fails on it.
     */
    private void bindViews(View v) {
        focusView = (TextView) v.findViewById(R.id.tvFocus);
        shareView = (TextView) v.findViewById(R.id.tvShare);
        addPointView = (TextView) v.findViewById(R.id.tvAddPoint);
        addEventView = (TextView) v.findViewById(R.id.tvAddEvent);
        nearView = (TextView) v.findViewById(R.id.tvNear);
        destinationToView = (TextView) v.findViewById(R.id.tvDestinationTo);
        destinationFromView = (TextView) v.findViewById(R.id.tvDestinationFrom);
        titleView = (TextView) v.findViewById(R.id.tvTitle);
        layerNameView = (TextView) v.findViewById(R.id.tvLayerName);
        descriptionView = (TextView) v.findViewById(R.id.tvDescription);
        submitTitleView = (TextView) v.findViewById(R.id.tvSubmitTitle);
        submitView = (TextView) v.findViewById(R.id.tvSubmit);
        editTitleView = (TextView) v.findViewById(R.id.tvEditTitle);
        editView = (TextView) v.findViewById(R.id.tvEdit);
        acceptView = (TextView) v.findViewById(R.id.tvAccept);
        rejectView = (TextView) v.findViewById(R.id.tvReject);
        reviewView = (TextView) v.findViewById(R.id.tvReview);
        pointErrorReportView = (TextView) v.findViewById(R.id.tvPointErrorReport);
        roadTitleView = (TextView) v.findViewById(R.id.tvRoadTitle);
        roadErrorReportButton = (TextView) v.findViewById(R.id.tvRoadErrorReport);
        cinemaTicketView = (TextView) v.findViewById(R.id.tvCinemaTicket);
        titleHolder = (RelativeLayout) v.findViewById(R.id.rlTitleHolder);
        detailHolder = (LinearLayout) v.findViewById(R.id.llDetailHolder);
        validationHolder = (LinearLayout) v.findViewById(R.id.llValidation);
        submitHolder = (LinearLayout) v.findViewById(R.id.llSubmit);
        editorHolder = (LinearLayout) v.findViewById(R.id.llEditor);
        roadErrorReportHolder = (LinearLayout) v.findViewById(R.id.llRoadErrorReport);
        iconView = (ImageView) v.findViewById(R.id.ivIcon);
        favoriteView = (ImageView) v.findViewById(R.id.ivFavorite);
        deleteInfoButton = (ImageButton) v.findViewById(R.id.ibDeleteInfo);
        editInfoButton = (ImageButton) v.findViewById(R.id.ibEditInfo);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    }

    /**
     * The dismiss flag decides whether the dialog closes after an action. Only Accept and Reject
     * without a stored key set it to false, which keeps the dialog open behind the login prompt.
     */
    @Override
    public void onClick(View view) {
        if (selectedPoi != null) {
            // The host must be MainActivity2, or these casts throw.
            MapView mapView = ((MainActivity2) getActivity()).getMapView();
            FloatMapFragment mapFragment = ((MainActivity2) getActivity()).getFloatMapFragment();
            boolean dismiss;
            switch (view.getId()) {
                case R.id.ibEditInfo: {
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "EditPoint");
                    UserProfile session = UserProfile.getInstance(getContext());
                    // Points of other users are opened by the current user's access level
                    if (selectedPoi.getLayerId() != 20000 && selectedPoi.getKind() != session.getPlayerId()) {
                        if (session.getUserLevel() == 2) {
                            // The arguments to startAddPoint are a mode, the point x and y, the
                            // point id, -1, and then the current zoom, rotation and focus x and y,
                            // so the editor can open with the same camera.
                            ActivityNavigator.startAddPoint(getContext(), 2, selectedPoi.getPosition().getX(), selectedPoi.getPosition().getY(),
                                    selectedPoi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            dismiss = true;
                            break;
                        }
                        if (session.getUserLevel() >= 3) {
                            ActivityNavigator.startAddPoint(getContext(), 3, selectedPoi.getPosition().getX(), selectedPoi.getPosition().getY(),
                                    selectedPoi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                                    mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                            dismiss = true;
                            break;
                        }
                        // Users below level 2 get only this toast, and the dialog still closes.
                        Toast.makeText(getContext(), "Access denied...", Toast.LENGTH_SHORT).show();
                        dismiss = true;
                        break;
                    }
                    ActivityNavigator.startAddPoint(getContext(), 8, selectedPoi.getPosition().getX(), selectedPoi.getPosition().getY(),
                            selectedPoi.getPointId(), -1, mapView.getZoom(), mapView.getMapRotation(),
                            mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    dismiss = true;
                    break;
                }
                case R.id.ibDeleteInfo: {
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "DeletePersonal");
                    UserProfile session = UserProfile.getInstance(getContext());
                    // The same ownership test as editing. For another user's point outside layer
                    // 20000, delete only closes the dialog.
                    if (selectedPoi.getLayerId() != 20000 && selectedPoi.getKind() != session.getPlayerId()) {
                        dismiss = true;
                        break;
                    }
                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.areYouSure));
                    builder.setTitle(getResources().getString(R.string.delete));
                    builder.setPositiveButton(getResources().getString(R.string.yes), new DeletePositiveListener(this));
                    builder.setNegativeButton(getResources().getString(R.string.no), new DeleteNegativeListener(this));
                    // The buttons exist only after show(), so the typeface is applied after it.
                    // Ids -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                    AlertDialog alert = builder.show();
                    alert.getButton(-1).setTypeface(typeface);
                    alert.getButton(-2).setTypeface(typeface);
                    // This info dialog closes while the confirmation stays on screen. Both
                    // listeners keep a reference to this fragment, which is dismissed by the time
                    // they run.
                    dismiss = true;
                    break;
                }
                case R.id.tvSubmit:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "OpenAdderProfile");
                    // Opens the profile of the adder, whose id is taken from getKind(), the same
                    // value the ownership test compares with the player id.
                    SessionHelper.downloadProfile(getActivity(), selectedPoi.getKind());
                    dismiss = true;
                    break;
                case R.id.tvEdit:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "OpenEditorProfile");
                    // The editor's profile uses getLevel() as the id passed to downloadProfile.
                    SessionHelper.downloadProfile(getActivity(), selectedPoi.getLevel());
                    dismiss = true;
                    break;
                case R.id.tvDestinationFrom:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "RouteFrom");
                    ((MainActivity2) getActivity()).showRouting(selectedPoi.getPosition(), null, null, null, false, false, false);
                    dismiss = true;
                    break;
                case R.id.tvDestinationTo:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "RouteTo");
                    ((MainActivity2) getActivity()).showRouting(null, null, selectedPoi.getPosition(), null, false, false, false);
                    dismiss = true;
                    break;
                case R.id.tvNear:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "NearBy");
                    ((MainActivity2) getActivity()).showNearBy(selectedPoi.getPosition(), false, false);
                    dismiss = true;
                    break;
                case R.id.tvAddEvent:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "AddEvent");
                    // This action and Add Point both pass point id -1 with the tapped position.
                    // They differ only in the mode argument, 12 here and 1 below.
                    ActivityNavigator.startAddPoint(getContext(), 12, selectedPoi.getPosition().getX(), selectedPoi.getPosition().getY(), -1, -1,
                            mapView.getZoom(), mapView.getMapRotation(),
                            mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    dismiss = true;
                    break;
                case R.id.tvAddPoint:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "AddPoint");
                    ActivityNavigator.startAddPoint(getContext(), 1, selectedPoi.getPosition().getX(), selectedPoi.getPosition().getY(), -1, -1,
                            mapView.getZoom(), mapView.getMapRotation(),
                            mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    dismiss = true;
                    break;
                case R.id.tvShare: {
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Share");
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    // The share text is built line by line: display name, address, then a map
                    // link. A null name or address is simply left out.
                    StringBuilder text = new StringBuilder();
                    if (selectedPoi != null) {
                        if (selectedPoi.getDisplayName() != null) {
                            text.append(selectedPoi.getDisplayName()).append('\n');
                        }
                        if (selectedPoi.getAddress() != null) {
                            text.append(selectedPoi.getAddress()).append('\n');
                        }
                    }
                    if (selectedPoi == null) {
                        dismiss = true;
                        break;
                    }
                    // The point is stored in the map projection, so it is converted to WGS84
                    // first. Y then gives the latitude and X the longitude, in the order the q
                    // parameter expects.
                    MapPos wgs84 = MapView.PROJECTION.toWgs84(selectedPoi.getPosition());
                    text.append("http://maps.google.com/maps?");
                    if (selectedPoi != null && selectedPoi.getPointId() != 0) {
                        text.append("i=").append(selectedPoi.getPriority()).append('&');
                    }
                    text.append("q=").append(wgs84.getY()).append(",").append(wgs84.getX());
                    intent.putExtra("android.intent.extra.TEXT", text.toString());
                    // A chooser lets the user pick the receiving app, and the text is sent as
                    // EXTRA_TEXT.
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
                    dismiss = true;
                    break;
                }
                case R.id.tvFocus:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Focus");
                    // Centers the host's floating map on the point.
                    mapFragment.focusOn(selectedPoi.getPosition());
                    dismiss = true;
                    break;
                case R.id.tvReject:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Reject");
                    // With a stored key, the rejection is queued as a background job for this
                    // point id, and the dialog closes at once.
                    if (SessionHelper.hasStoredKey(getContext())) {
                        new JobQueue(getContext()).enqueueValidate(selectedPoi.getPointId(), false);
                        dismiss = true;
                        break;
                    }
                    // Without a key, the login prompt gets a callback that holds this fragment.
                    // The dialog stays open, so the callback can retry the action after login.
                    new LoginRequiredDialog(getActivity(), new RejectRetryCallback(this)).show();
                    dismiss = false;
                    break;
                case R.id.tvAccept:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Accept");
                    if (SessionHelper.hasStoredKey(getContext())) {
                        // This mirrors Reject, but the job is queued with true, so it records an
                        // acceptance.
                        new JobQueue(getContext()).enqueueValidate(selectedPoi.getPointId(), true);
                        dismiss = true;
                        break;
                    }
                    new LoginRequiredDialog(getActivity(), new AcceptRetryCallback(this)).show();
                    dismiss = false;
                    break;
                case R.id.tvReview:
                    Analytics.getInstance(getActivity()).sendEvent("InfoDialog", "Review");
                    // The host activity is cast to AppCompatActivity to start the submission
                    // screen for a result, so the result goes to that activity, not to this
                    // fragment.
                    ActivityNavigator.startPointSubmissionForResult((AppCompatActivity) getActivity(), selectedPoi.getPointId());
                    dismiss = true;
                    break;
                case R.id.tvPointErrorReport:
                    // The report title has the form "<name> - <layer>". A null name or layer name
                    // appears as the text "null".
                    ActivityNavigator.startErrorPointReport(getActivity(), selectedPoi.getPointId(),
                            selectedPoi.getDisplayName() + " - " + selectedPoi.getLayerName());
                    dismiss = true;
                    break;
                case R.id.tvRoadErrorReport:
                    // The road button's tag must already hold a RoadEntity or null. Any other tag
                    // type makes this cast throw.
                    ActivityNavigator.startErrorRoadReport(getActivity(), (RoadEntity) view.getTag(), selectedPoi.getPosition());
                    dismiss = true;
                    break;
                default:
                    // This case is reached only by a view that is not one of the 16 handled ids.
                    // It returns without dismissing.
                    return;
            }
            // Closing happens after the action has started its activity, dialog or job, so the
            // dialog closes only once the action is under way.
            if (dismiss) {
                dismiss();
            }
        }
    }
}
