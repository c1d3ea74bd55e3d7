/*
 * Builds and drives the app's left navigation drawer: a profile header, a list of menu entries,
 * and version and unread-message indicators. Views are bound in inflateView, and listeners,
 * visibility and tints are set in initListeners, initViews and initData. onResume refreshes the
 * profile-dependent state each time the fragment returns. The review entries gate access by login
 * and user level, then load nearby data either on a background AsyncTask or through asynchronous
 * Retrofit calls. Those loads share one progress dialog pattern and the `cancelled` flag, which
 * lets a user abandon a load before any screen opens.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;
import com.carto.ui.MapView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.core.ActivityNavigator;
import app.core.AppUtils;
import app.core.SessionHelper;
import app.core.WhatsNewDialog;
import app.message.MessageStore;
import app.location.LocationTracker;
import app.location.LoginRequiredDialog;
import app.data.ServiceFactory;
import app.map.AvatarHelper;
import app.map.PointQuery;
import app.map.TypefaceHelper;
import app.map.StringUtils;
import app.points.db.SqlPointStore;
import app.jobs.JobQueue;
import app.profile.UserProfile;
import app.profile.ProfileFetcher;
import org.zenvevex.neshan.zurich.request.RoadEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.tools.guide.Guide;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

/**
 * The DefaultLocale suppression covers String.format in initViews, which formats without an
 * explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class LeftDrawerFragment extends BaseFragment implements View.OnClickListener {

    public FrameLayout headerFrame;
    public ImageView profileImage, medalImage;
    public TextView nameText, levelText;
    public ImageButton logoutButton;
    /**
     * Most of these entries route to onClick through the shared listener, which switches on the
     * view id.
     */
    public TextView historyText, pointReviewText, pointErrorReviewText, roadErrorReviewText, leaderBoardText, addPointText, shareText, feedbackText,
    notificationText, notificationCounterText, infoText, whatsNowText, pluginText, settingText, whereIsText, versionText, guideText;
    public LinearLayout feedbackButtonLayout;
    /**
     * Shared by every load started through showProgressDialog. It is reset to false when a dialog
     * opens and set to true when that dialog is cancelled. Network callbacks and LoadPointIdsTask
     * check it before showing results, so only the most recent load's cancel state is tracked.
     */
    public boolean cancelled;

    @Override
    public View inflateView(LayoutInflater inflater) {

        // Inflated with a null parent, so layout params from the drawer container are not applied
        // here. The fields below must be bound before initListeners, initViews and initData touch
        // them.
        final View layout = inflater.inflate(R.layout.fragment_left_drawer, null);

        headerFrame = layout.findViewById(R.id.flHeader);
        final LinearLayout loginHolder = layout.findViewById(R.id.flHeaderLoginHolder);
        profileImage = layout.findViewById(R.id.profileImageView);
        medalImage = layout.findViewById(R.id.medalImageView);
        nameText = layout.findViewById(R.id.nameTextView);
        levelText = layout.findViewById(R.id.levelTextView);
        logoutButton = layout.findViewById(R.id.ibLogout);
        historyText = layout.findViewById(R.id.tvHistory);
        pointReviewText = layout.findViewById(R.id.tvPointReview);
        pointErrorReviewText = layout.findViewById(R.id.tvPointErrorReview);
        roadErrorReviewText = layout.findViewById(R.id.tvRoadErrorReview);
        leaderBoardText = layout.findViewById(R.id.tvLeaderBoard);
        addPointText = layout.findViewById(R.id.tvAddPoint);
        shareText = layout.findViewById(R.id.tvShare);
        feedbackText = layout.findViewById(R.id.tvFeedback);
        notificationText = layout.findViewById(R.id.tvNotification);
        notificationCounterText = layout.findViewById(R.id.tvNotificationCounter);
        infoText = layout.findViewById(R.id.tvInfo);
        whatsNowText = layout.findViewById(R.id.tvWhatsNow);
        pluginText = layout.findViewById(R.id.tvPlugin);
        settingText = layout.findViewById(R.id.tvSetting);
        whereIsText = layout.findViewById(R.id.tvWhereIs);
        guideText = layout.findViewById(R.id.tvGuide);
        versionText = layout.findViewById(R.id.tvVersion);
        final View sep1 = layout.findViewById(R.id.vSep1), sep2 = layout.findViewById(R.id.vSep2);
        feedbackButtonLayout = layout.findViewById(R.id.left_drawer_header_feedback_btn);

        return layout;
    }

    @Override
    public void initListeners() {

        logoutButton.setOnClickListener(v -> {
            // Connectivity is checked once before the confirmation dialog is shown, then again on
            // confirm, because the network may drop while the dialog is open.
            if (!AppUtils.isNetworkConnected(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
                return;
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.logout);
            alertDialogBuilder.setMessage(R.string.logout_msg);
            alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> {
                if (!AppUtils.isNetworkConnected(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The logout runs on the thread pool executor, so it does not queue behind other
                // AsyncTasks on the default serial executor.
                new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                dialog.dismiss();
            });
            alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
            final AlertDialog dlg = alertDialogBuilder.show();

            // The dialog buttons exist only after show(), so the typeface is applied to the
            // returned dialog, not the builder.
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        });

        // Tapping the name does nothing unless the profile carries a warning. In that case it
        // offers to go to login to set a password.
        nameText.setOnClickListener(v -> {
            if (UserProfile.getInstance(getActivity()).isHasWarning()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(R.string.select_password_title);
                alertDialogBuilder.setMessage(R.string.select_password_message);
                alertDialogBuilder.setPositiveButton(R.string.select_password, (dialog, which) -> {
                    ActivityNavigator.startLogin(getActivity());
                    dialog.dismiss();
                });
                alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
                final AlertDialog dlg = alertDialogBuilder.show();

                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            }
        });

        // A stored key counts as logged in, and the header tap opens the profile screen. Without a
        // key it opens login.
        headerFrame.setOnClickListener(v -> {
            if (SessionHelper.hasStoredKey(getActivity())) {
                ActivityNavigator.startProfileWithoutData(getActivity());
            } else {
                ActivityNavigator.startLogin(getActivity());
            }
        });

        historyText.setOnClickListener(this);
        leaderBoardText.setOnClickListener(this);
        addPointText.setOnClickListener(this);
        pointReviewText.setOnClickListener(this);
        pointErrorReviewText.setOnClickListener(this);
        roadErrorReviewText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        pluginText.setOnClickListener(this);
        whatsNowText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        whereIsText.setOnClickListener(this);
        feedbackButtonLayout.setOnClickListener(this);
        guideText.setOnClickListener(this);
    }

    @Override
    public void initViews() {

        // The avatar loads on a plain background thread. It uses -1 as the id argument and
        // ic_avatar as the fallback drawable.
        new Thread(() -> AvatarHelper.loadAvatar(getActivity(), profileImage, -1, R.drawable.ic_avatar)).start();

        whereIsText.setVisibility(View.GONE);
        // The what's-new entry is hidden when the bundled whats_new text is shorter than 10
        // characters, so a short or empty file leaves no dead menu entry.
        if (StringUtils.readRawResource(getContext(), R.raw.whats_new).length() < 10) {
            whatsNowText.setVisibility(View.GONE);
        }
        if ("none".toLowerCase().equals("none")) {
            shareText.setVisibility(View.GONE);
        }
        guideText.setVisibility(View.GONE);

        // This renders as "VC: 12009 - VN: 7.0.2" in the footer text.
        versionText.setText(String.format("VC: %d - VN: %s", 12009, "7.0.2"));
    }

    @Override
    public void initData() {
        // Index 2 of getCompoundDrawables() is the right-hand drawable, so each of these views
        // needs a right drawable in the layout. mutate() gives each view its own drawable state,
        // so tinting one view leaves other users of the same resource untouched. These three
        // primary entries get the theme colour.
        historyText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        leaderBoardText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        addPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // The remaining entries get dark gray, and whereIs gets the fave colour. updateMenuItems
        // later re-tints the three review entries according to the user's access.
        pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        shareText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        feedbackText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        notificationText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        infoText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whatsNowText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pluginText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        settingText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whereIsText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        guideText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

        // A long press opens settings with the true flag only when
        // RightDrawerFragment4.titleClicked is set and the map zoom is below 12.5. Otherwise it
        // returns false, so the long press is not consumed.
        settingText.setOnLongClickListener(view -> {
            if (RightDrawerFragment4.titleClicked & ((MainActivity2) getActivity()).getMapView().getZoom() < 12.5) {
                ActivityNavigator.startSettings(getActivity(), true);
                return true;
            }
            return false;
        });
    }

    @Override
    public void onClick(View v) {
        // Every branch except tvGuide's early returns closes the drawer through MainActivity2, so
        // getContext() must be that activity.
        switch (v.getId()) {
            case R.id.left_drawer_header_feedback_btn:
                ActivityNavigator.startFeedback(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvHistory:
                ActivityNavigator.startMyActionsForResult(getContext(), 5100);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointReview:
                // A player id of -1 means no account is signed in. The branch shows a long toast
                // and leaves the drawer open.
                if (UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                }

                // Point review also needs stored items from SessionHelper. This is the same check
                // updateMenuItems uses to grey the entry out.
                if (!SessionHelper.hasStoredItems(getActivity())) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    return;
                }

                // The nearby-id search starts only when isPointPackReady allows it. The last GPS
                // position is passed in, and LoadPointIdsTask falls back to the map focus when
                // that position is null.
                if (isPointPackReady())
                    new LoadPointIdsTask(((MainActivity2) getContext()), LocationTracker.getInstance(getContext(), org.zenvevex.carto.map.android.view.MapView.PROJECTION).getLastPosition()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();

                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointErrorReview:
                if (UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                }

                // The two error reviews need user level 2 or higher. Levels 0 and 1 get a toast,
                // matching the gray tint applied in updateMenuItems.
                if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    return;
                }

                // The drawer closes immediately while the request continues in the background
                // behind its own progress dialog.
                loadPointErrors(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvRoadErrorReview:
                if (UserProfile.getInstance(getActivity()).getPlayerId() == -1) {
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    return;
                }

                if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    return;
                }

                loadRoadErrors(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvLeaderBoard:
                ActivityNavigator.startLeaderBoard(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvAddPoint:
                // Add-point receives the current camera state (zoom, rotation and focus x/y) so
                // the new screen can open at the same view. It passes 5 and -1 placeholders for
                // its other arguments.
                final MapView map = ((MainActivity2) getContext()).getMapView();
                ActivityNavigator.startAddPoint(getContext(), 5, -1.0, -1.0, -1, -1,
                        map.getZoom(), map.getMapRotation(), map.getFocusPos().getX(), map.getFocusPos().getY());

                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvShare:
                AppUtils.shareApp(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvFeedback:
                ActivityNavigator.startFeedback(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvNotification:
                ActivityNavigator.startNotifications(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvInfo:
                ActivityNavigator.startAbout(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvWhatsNow:
                WhatsNewDialog.showWhatsNew(getActivity(), 0, null);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPlugin:
                ActivityNavigator.startPluginManager(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvSetting:
                ActivityNavigator.startSettings(getActivity(), false);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            // The drawer closes before startWhereIs, so any dialog that method shows appears over
            // the map rather than the drawer.
            case R.id.tvWhereIs:
                ((MainActivity2) getContext()).closeLeftDrawer();
                startWhereIs();
                break;
            case R.id.tvGuide:
                ((MainActivity2) getContext()).closeLeftDrawer();
                final ScrollView view = getActivity().findViewById(R.id.leftDrawerScroll);
                // The scroll to top is posted so it runs on a later pass of the view's message
                // queue rather than inside the click handler.
                view.post(() -> view.fullScroll(ScrollView.FOCUS_UP));
                // The guide state is reset first, so checkForHandlingGuide treats the guide as not
                // yet seen and starts it again.
                Guide.resetGuide(getContext());
                Guide.getInstance().checkForHandlingGuide(getActivity());
                break;
        }
    }

    /**
     * Fetches road error reports around the user and opens the road review screen with them. It
     * uses the last tracked position, or the map focus when there is no fix yet.
     */
    public final void loadRoadErrors(final Context context) {
        // start() is called on every load. getLastPosition can still return null right after
        // starting, which the fallback below covers.
        final LocationTracker tracker = LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.PROJECTION);
        tracker.start();
        MapPos pos = tracker.getLastPosition();
        if (pos == null)
            pos = ((MainActivity2) context).getMapView().getFocusPos();

        final double lat = pos.getX();
        final double lng = pos.getY();

        // Opening the dialog also resets `cancelled` to false for this request.
        final ProgressDialog progressDialog = showProgressDialog(context);

        // Retrofit's enqueue runs the call asynchronously. The result arrives in onResponse or
        // onFailure.
        ServiceFactory.getNeshanService().getRoadEntities(
                AppUtils.getLoginToken(context), 0, lat, lng).enqueue(new Callback<List<RoadEntity>>() {
            @Override
            public void onResponse(final Call<List<RoadEntity>> call, Response<List<RoadEntity>> response) {
                // A cancelled dialog is already gone, so a late response is dropped without any
                // toast.
                if (cancelled)
                    return;
                // A null or empty body counts as no reports. The dialog is closed and a short
                // toast is shown instead of opening an empty review.
                if (response.body() == null || response.body().size() <= 0) {
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Inserting each item at index 0 reverses the server order. For example, a
                // response of [a, b, c] becomes [c, b, a].
                final ArrayList<RoadEntity> entities = new ArrayList<>();
                for (RoadEntity entity : response.body())
                    entities.add(0, entity);
                if (entities.size() > 0) {
                    ((MainActivity2) context).runOnUiThread(() -> {
                        if (cancelled)
                            return;
                        progressDialog.cancel();
                        // `cancelled` is checked again inside the UI runnable, because the user
                        // may cancel between the response and this runnable running.
                        ActivityNavigator.startRoadErrorReview(context, entities, lat, lng);
                    });
                } else {
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<RoadEntity>> call, Throwable t) {
                // On failure the dialog is closed and an error toast shown only when the user has
                // not cancelled. The stack trace is printed in both cases.
                if (!cancelled) {
                    progressDialog.cancel();

                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }

                t.printStackTrace();
            }
        });
    }

    /**
     * Works like loadRoadErrors, but for point error reports. It keeps only reports whose point is
     * also in the local point database.
     */
    public final void loadPointErrors(final Context context) {
        final LocationTracker tracker = LocationTracker.getInstance(context, org.zenvevex.carto.map.android.view.MapView.PROJECTION);
        tracker.start();
        MapPos pos = tracker.getLastPosition();
        if (pos == null)
            pos = ((MainActivity2) context).getMapView().getFocusPos();

        final double lat = pos.getX();
        final double lng = pos.getY();

        final ProgressDialog progressDialog = showProgressDialog(context);
        ServiceFactory.getNeshanService().getPointErrors(AppUtils.getLoginToken(context), 0, lat, lng).enqueue(new Callback<List<PointErrorsEntity>>() {
            @Override
            public void onResponse(final Call<List<PointErrorsEntity>> call, Response<List<PointErrorsEntity>> response) {
                // A late response after the user cancels is ignored, as in loadRoadErrors.
                if (cancelled)
                    return;
                // A null response, null body or empty list all lead to the same no-more-reports
                // toast.
                if (response == null || response.body() == null || response.body().size() <= 0) {
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The try block covers the local database lookups. An exception there is printed
                // and the method returns.
                try {
                    SqlPointStore db = new SqlPointStore(context);
                    final ArrayList<PointErrorsEntity> pointErrors = new ArrayList<>();
                    // findIdByServerId must return a positive local id for a report to be kept.
                    // Kept reports are inserted at index 0, which reverses the server order. For
                    // example, [p1, p2, p3] with p2 missing locally gives [p3, p1].
                    for (PointErrorsEntity pointError : response.body())
                        if (db.findIdByServerId(pointError.pointId) > 0)
                            pointErrors.add(0, pointError);
                    if (pointErrors.size() > 0) {
                        ((MainActivity2) context).runOnUiThread(() -> {
                            if (cancelled)
                                return;
                            progressDialog.cancel();
                            ActivityNavigator.startPointErrorReview(context, pointErrors, lat, lng);
                        });
                    } else if (!cancelled) {
                        progressDialog.cancel();
                        Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<List<PointErrorsEntity>> call, Throwable t) {
                if (!cancelled) {
                    progressDialog.cancel();

                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }

                t.printStackTrace();
            }
        });
    }

    /**
     * Creates and shows the indeterminate progress dialog used by the review loads, and ties its
     * cancellation to the shared `cancelled` flag. The dialog ignores outside touches, so only the
     * cancel button or the back key can set `cancelled`.
     */
    public final ProgressDialog showProgressDialog(final Context context) {
        // The flag is reset before showing, so a cancel from an earlier load cannot suppress this
        // one.
        cancelled = false;
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(R.string.please_wait));
        progress.setIndeterminate(true);
        progress.setCanceledOnTouchOutside(false);
        // The negative button sets the flag before cancelling the dialog. The cancel listener
        // below also covers back-key cancellation.
        progress.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> {
            cancelled = true;
            dialog.cancel();
        });
        progress.setOnCancelListener(dialog -> cancelled = true);
        progress.show();

        return progress;
    }

    // Ready when the pack has finished, or the last finish was more than 15 minutes ago
    public final boolean isPointPackReady() {
        // When the pack-finished flag is set, lastFinish is stamped with now on every check, which
        // keeps the timestamp fresh while the flag holds.
        if (getContext().getSharedPreferences("NESHAN", 0).getBoolean("pack_finished", false)) {
            getContext().getSharedPreferences("NESHAN", 0).edit().putLong("lastFinish", System.currentTimeMillis()).apply();
            return true;
        }

        // Without the flag, the readiness window is 1000 * 60 * 15 = 900000 ms. A missing
        // lastFinish defaults to the current time, so the difference is about 0 and the result is
        // false.
        return System.currentTimeMillis() - getContext().getSharedPreferences("NESHAN", 0).getLong("lastFinish", System.currentTimeMillis()) > 1000 * 60 * 15;
    }

    @Override
    public void onResume() {
        // The header and menu state is rebuilt on each resume, because login, level, warnings and
        // unread messages can change while other screens are open.
        super.onResume();
        // set name and level text
        try {
            // Any exception while refreshing is caught and printed, which leaves the views as they
            // were.
            UserProfile profile = UserProfile.getInstance(getActivity());

            String name = profile.getFullName();
            String level = profile.getUserLevelName();

            // Appending "" turns a null name into the text "null" rather than passing null to
            // setText.
            nameText.setText(name + "");

            new Thread(() -> AvatarHelper.loadAvatar(getActivity(), profileImage, -1, R.drawable.ic_avatar)).start();

            // Levels 1 to 3 show their matching medal. Level 0 and any other value hide the medal.
            switch (profile.getUserLevel()) {
                default:
                    medalImage.setVisibility(View.GONE);
                    break;
                case 0:
                    medalImage.setVisibility(View.GONE);
                    break;
                case 1:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_1);
                    break;
                case 2:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_2);
                    break;
                case 3:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_3);
                    break;
            }

            // Without a stored key the level text shows the guest string instead of the profile's
            // level name.
            if (SessionHelper.hasStoredKey(getActivity())) {
                levelText.setText(level);
            } else {
                levelText.setText(getString(R.string.guest));
            }

            // The logout button and the warning icon are reset first, then re-added only when the
            // current profile needs them, so state from an earlier resume does not linger.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            if (UserProfile.getInstance(getActivity()).isCanLogout())
                logoutButton.setVisibility(View.VISIBLE);
            if (UserProfile.getInstance(getActivity()).isHasWarning()) {
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning_white_24dp), null, null, null);
                // Index 0 of getCompoundDrawables() is the left drawable just set. It is tinted
                // opaque red through a mutated copy.
                nameText.getCompoundDrawables()[0].mutate().setColorFilter(0xffff0000, PorterDuff.Mode.SRC_ATOP);
            }

            // updateMenuItems runs after the header refresh, so the menu gating follows the same
            // profile state.
            updateMenuItems();

            // The unread badge is shown only for a count above 0. Otherwise its text is cleared
            // and it is removed from layout with GONE.
            int unreadCount = new MessageStore(getActivity()).countUnread();

            if (unreadCount > 0) {
                notificationCounterText.setText(String.valueOf(unreadCount));
                notificationCounterText.setVisibility(View.VISIBLE);
            } else {
                notificationCounterText.setText("");
                notificationCounterText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or dims menu entries according to the current session and level, using the same
     * conditions onClick enforces. Dimmed entries stay clickable and explain the restriction with
     * a toast.
     */
    public final void updateMenuItems() {
        if (!SessionHelper.hasStoredKey(getActivity())) {
            historyText.setVisibility(View.GONE);
        } else {
            historyText.setVisibility(View.VISIBLE);
        }

        // Point review is greyed out when there are no stored items. Both the right drawable and
        // the text colour switch together.
        if (!SessionHelper.hasStoredItems(getActivity())) {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        // The two error-review entries share the level-2 threshold that onClick checks.
        if (UserProfile.getInstance(getActivity()).getUserLevel() < 2) {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }
    }

    /**
     * Opens the where-is screen when packages are stored. Otherwise it either asks for login or
     * refreshes the session in the background.
     */
    public void startWhereIs() {
        if (!AppUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }

        // Where-is opens for result with request code 8035 on the hosting activity, so the result
        // goes to the activity, not to this fragment.
        if (SessionHelper.hasStoredPackages(getActivity())) {
            getActivity().startActivityForResult(new Intent(getActivity(), WhereIsActivity.class), 8035);
        } else {
            if (!SessionHelper.hasStoredKey(getActivity())) {
                // The login dialog receives this method as its follow-up, so the whole check can
                // run again after login.
                new LoginRequiredDialog(getActivity(), this::startWhereIs).show();
            } else {
                // With a key but no packages, pending jobs are processed and the profile is
                // fetched again.
                final JobQueue jobQueue = new JobQueue(getContext());
                jobQueue.processJobs();
                ProfileFetcher.create(getContext()).fetchProfile();

                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.login_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // The non-cancelable wait dialog is closed after 10000 ms by a Handler created on
                // the calling thread, whether or not the fetch has finished.
                new Handler().postDelayed(progressDialog::cancel, 10000);
            }
        }
    }

    /**
     * Finds nearby point ids off the main thread and opens the point submission screen with them.
     * It shares the outer fragment's progress dialog and `cancelled` flag.
     */
    public class LoadPointIdsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {

        /**
         * This may be null when no location fix exists. onPreExecute replaces it with the map
         * focus before doInBackground reads it.
         */
        public MapPos point;
        public ProgressDialog progressDialog;
        public MainActivity2 activity;

        public LoadPointIdsTask(MainActivity2 activity, MapPos point) {
            this.activity = activity;
            this.point = point;
        }

        /**
         * Runs on a worker thread. It reads `point` only after onPreExecute has set it on the main
         * thread.
         */
        @Override
        public ArrayList<Integer> doInBackground(Void... params) {
            return PointQuery.findNearbyPointIds(activity, point);
        }

        /**
         * showProgressDialog resets `cancelled` and shows the dialog before the background work
         * starts.
         */
        @Override
        public void onPreExecute() {
            progressDialog = showProgressDialog(activity);
            if (point == null)
                point = activity.getMapView().getFocusPos();
        }

        /**
         * Runs on the main thread. The dialog is closed first, then results are dropped if the
         * user cancelled.
         */
        @Override
        public void onPostExecute(ArrayList<Integer> ids) {
            progressDialog.cancel();
            if (cancelled)
                return;
            // A null or empty id list falls through to the no-points toast, which is the same one
            // onClick shows when the pack is not ready.
            if (ids != null && ids.size() > 0) {
                ActivityNavigator.startPointSubmission(getContext(), ids);
                return;
            }

            Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs the user out. It queues a logout job, clears local user data, and restarts the app
     * after a fixed delay.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {

        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.exiting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // The restart is scheduled for 7000 ms after the task starts and does not wait for
            // doInBackground to complete.
            new Handler().postDelayed(() -> {
                progressDialog.dismiss();
                AppUtils.restartApp(getActivity());
            }, 7000);
        }

        @Override
        public Void doInBackground(Void... voids) {
            // The logout job is queued before user data is cleared, so it is queued while that
            // data is still stored.
            new JobQueue(getActivity()).enqueueLogout();
            SessionHelper.clearAllUserData(getActivity());

            return null;
        }
    }
}
