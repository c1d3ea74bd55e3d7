/*
 * Lets a user report a problem with the map point named by the poiID extra, by picking one of five
 * reasons and adding an optional description. onClick marks the tapped reason as checked, stores
 * its ErrorType ordinal in selectedReason and relabels the submit button. The submit handler opens
 * the add-point screen for Transferred or IncorrectInformation when the user level allows it and
 * the point is found, and queues a report otherwise. Queuing needs a stored session key, and
 * without one a login dialog retries it. A queued report and an OK result from the add-point
 * screen both end with a thanks toast and finish().
 */
package org.zenvevex.neshan.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.ActivityNavigator;
import app.core.SessionHelper;
import app.jobs.JobQueue;
import app.profile.UserProfile;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import app.location.LoginRequiredDialog;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;
import app.map.TypefaceHelper;

import org.zenvevex.neshan.traffic.tehran.R;

public class ErrorPointReportActivity extends AppCompatActivity implements View.OnClickListener {

    public TextView submitButton, subtitleView;
    public ImageButton closeButton;
    public TextView permanentCloseView, doesNotExistView, transferredView, incorrectInfoView, duplicateView;
    public EditText descriptionEdit;

    /**
     * A missing poiID extra also leaves 0, since Bundle.getInt defaults to 0.
     */
    public int poiId = 0;
    /**
     * -1 means no reason picked yet; every other value is an ErrorType ordinal.
     */
    public int selectedReason = -1;

    /**
     * Views are bound before they are tinted and before readIntentExtras hides reasons, and the
     * click listeners are attached last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_point_report);
        bindViews();
        applyIconTints();
        readIntentExtras();
        setListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result counts as a finished report, whatever the request code. Other results keep
        // the screen open so the user can pick again.
        if (resultCode == Activity.RESULT_OK) {
            finishWithThanks();
        }
    }

    @Override
    public void onClick(View view) {
        // Resets all five reasons to the unchecked icon before checking the tapped one, so exactly
        // one appears selected.
        permanentCloseView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        doesNotExistView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        transferredView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        incorrectInfoView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        duplicateView.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp), null);
        // The freshly set drawables carry no color filter, so all five are tinted again, including
        // the newly checked one.
        permanentCloseView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInfoView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Any other view id leaves selectedReason unchanged; onClick is attached only to the five
        // reason views.
        switch (view.getId()) {
            case R.id.tvPermanentClose:
                // Storing ordinals ties the reports to the enum declaration order; reordering
                // ErrorType changes the meaning of values already stored.
                selectedReason = PointErrorsEntity.ErrorType.PermanentClose.ordinal();
                break;
            case R.id.tvDoesNotExist:
                selectedReason = PointErrorsEntity.ErrorType.NotExist.ordinal();
                break;
            case R.id.tvTransferred:
                selectedReason = PointErrorsEntity.ErrorType.Transferred.ordinal();
                break;
            case R.id.tvIncorrectInformation:
                selectedReason = PointErrorsEntity.ErrorType.IncorrectInformation.ordinal();
                break;
            case R.id.tvDuplicate:
                selectedReason = PointErrorsEntity.ErrorType.Duplicate.ordinal();
                break;
        }
        updateSubmitButton();
    }

    /**
     * Requires selectedReason to be a valid ordinal; onClick sets one before calling it, and -1
     * would make the values() lookup throw. The two reasons that can lead to the add-point screen
     * get a next label with a chevron, and the others get submit with a check icon.
     */
    public final void updateSubmitButton() {
        if (PointErrorsEntity.ErrorType.values()[selectedReason] == PointErrorsEntity.ErrorType.Transferred || PointErrorsEntity.ErrorType.values()[selectedReason] == PointErrorsEntity.ErrorType.IncorrectInformation) {
            submitButton.setText(R.string.next);
            submitButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_chevron_left_white_24dp), null, null, null);
        } else {
            submitButton.setText(R.string.submit);
            submitButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_white_24dp), null, null, null);
        }
        // The submit icon sits in the left slot, index 0, and is tinted again after every
        // replacement.
        submitButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    public final void bindViews() {
        submitButton = findViewById(R.id.tvNext);
        subtitleView = findViewById(R.id.tvSubtitle);
        closeButton = findViewById(R.id.ibClose);
        permanentCloseView = findViewById(R.id.tvPermanentClose);
        doesNotExistView = findViewById(R.id.tvDoesNotExist);
        transferredView = findViewById(R.id.tvTransferred);
        incorrectInfoView = findViewById(R.id.tvIncorrectInformation);
        duplicateView = findViewById(R.id.tvDuplicate);
        descriptionEdit = findViewById(R.id.etDescription);
        // Keeps the soft keyboard closed when the screen opens, even though descriptionEdit is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    public final void setListeners() {
        permanentCloseView.setOnClickListener(this);
        doesNotExistView.setOnClickListener(this);
        transferredView.setOnClickListener(this);
        incorrectInfoView.setOnClickListener(this);
        duplicateView.setOnClickListener(this);
        submitButton.setOnClickListener(view -> {
            // With no reason chosen yet, a toast asks the user to pick one and nothing is
            // submitted.
            if (selectedReason > -1) {
                // When the lookup returns null, both special reasons fall back to submitReport.
                GamePoint gamePoint = LayerHelper.getPointById(getBaseContext(), poiId);
                switch (PointErrorsEntity.ErrorType.values()[selectedReason]) {
                    case Transferred:
                        // Transferred needs a level above 1 and IncorrectInformation a level above
                        // 2, matching the visibility rules in readIntentExtras. A lower level
                        // submits the report directly.
                        if (UserProfile.getInstance(this).getUserLevel() > 1 && gamePoint != null) {
                            ActivityNavigator.startAddPoint(this, 10, gamePoint.getPosition().getX(), gamePoint.getPosition().getY(), gamePoint.getPointId(), -1, 15.5f, 0.0f,
                                    gamePoint.getPosition().getX(), gamePoint.getPosition().getY());
                        } else submitReport();
                        break;
                    case IncorrectInformation:
                        if (UserProfile.getInstance(this).getUserLevel() > 2 && gamePoint != null) {
                            ActivityNavigator.startAddPoint(this, 11, gamePoint.getPosition().getX(), gamePoint.getPosition().getY(), gamePoint.getPointId(), -1, 15.5f,
                                    0.0f, gamePoint.getPosition().getX(), gamePoint.getPosition().getY());
                        } else submitReport();
                        break;
                    default:
                        submitReport();
                        break;
                }
            } else {
                Toast.makeText(this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
            }
        });
        closeButton.setOnClickListener(view -> onBackPressed());
    }

    public final void readIntentExtras() {
        // getExtras() must be non-null here, so the activity has to be started with a bundle
        // holding poiID and detail.
        poiId = getIntent().getExtras().getInt("poiID");
        subtitleView.setText(getIntent().getExtras().getString("detail"));
        // Hides reasons the user's level cannot use: below 2 hides Transferred, and below 3 also
        // hides IncorrectInformation. For example, level 2 sees Transferred but not
        // IncorrectInformation.
        if (UserProfile.getInstance(this).getUserLevel() < 2)
            transferredView.setVisibility(View.GONE);
        if (UserProfile.getInstance(this).getUserLevel() < 3)
            incorrectInfoView.setVisibility(View.GONE);
    }

    /**
     * Tints the layout's drawables: the right slot (index 2) of each reason and the left slot
     * (index 0) of submit. Only the submit icon is mutated first, so its tint is not shared with
     * other users of the same drawable.
     */
    public final void applyIconTints() {
        TypefaceHelper.applyFontsToActivity(this);
        permanentCloseView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInfoView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        submitButton.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    public final void finishWithThanks() {
        Toast.makeText(this, getString(R.string.error_report_tnx), Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Queues the report in a JobQueue with the trimmed description, so "  closed  " is stored as
     * "closed". Without a stored key, the login dialog's callback runs submitReport again, and the
     * report is queued only once a key exists.
     */
    public final void submitReport() {
        if (SessionHelper.hasStoredKey(getBaseContext())) {
            JobQueue queue = new JobQueue(getBaseContext());
            queue.enqueuePointErrorReport(poiId, selectedReason, descriptionEdit.getText().toString().trim(), null);
            finishWithThanks();
        } else {
            (new LoginRequiredDialog(this, () -> submitReport())).show();
        }
    }

}
