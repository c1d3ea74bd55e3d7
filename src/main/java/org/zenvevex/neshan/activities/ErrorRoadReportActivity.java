/*
 * Shows a form for reporting errors on one road and queues the report for sending. onCreate finds
 * the views, wires listeners and then fills the labels from the road passed in the intent; the
 * labels need the views to exist first. onCheckedChanged makes options exclude each other, opens
 * the matching sub-panels and uses the changingChecks flag so its own setChecked calls do not
 * re-enter it. submitReport checks that at least one item was chosen and that a session key is
 * stored. It then turns the checkboxes and radio buttons into a RoadEntity, hands it to JobQueue
 * and closes the screen.
 */
package org.zenvevex.neshan.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import app.core.RoadNameHelper;
import app.core.SessionHelper;
import app.location.LoginRequiredDialog;
import app.map.TypefaceHelper;
import app.jobs.JobQueue;
import org.zenvevex.neshan.zurich.request.RoadEntity;

import org.zenvevex.neshan.traffic.tehran.R;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ErrorRoadReportActivity extends AppCompatActivity implements CheckBox.OnCheckedChangeListener {

    /**
     * Set once by loadRoad from the "road" parcelable extra and read later by submitReport,
     * setNameEditing and onCheckedChanged.
     */
    public org.zenvevex.neshan.zurich.request.RoadEntity road;
    // Guards against re-entering onCheckedChanged while checks are changed programmatically
    public boolean changingChecks = false;

    public TextView sendText;
    public HtmlTextView nameText;
    public EditText descriptionEdit;
    public EditText nameEdit;
    public TextView shapeText;
    public CheckBox shapeCheck;
    public CheckBox directionCheck;
    public TextView directionText;
    public CheckBox publicCheck;
    public TextView publicText;
    public CheckBox closeCheck;
    public CheckBox limitCheck;
    public TextView closeText;
    public TextView limitText;
    public CheckBox nameCheck;
    public TextView subtitleText;
    public RadioButton twoWayRadio;
    public RadioButton oneWayRadio;
    public RadioButton underConstructionRadio;
    public RadioButton asphaltRadio;
    public RadioButton excavationRadio;
    public RadioButton etcRadio;
    public View directionOptionsView;
    public View limitOptionsView;
    /**
     * The point comes from the "X" and "Y" extras, with 0 when an extra is absent, and is copied
     * unchanged into the report.
     */
    public double pointX;
    public double pointY;
    public ImageButton closeButton;
    public View uturnOptionsView;
    public CheckBox uturnCheck;

    public final void initViews() {
        sendText = findViewById(R.id.tvSend);
        nameEdit = findViewById(R.id.etName);
        nameText = findViewById(R.id.tvName);
        shapeText = findViewById(R.id.tvShape);
        publicText = findViewById(R.id.tvPublic);
        closeText = findViewById(R.id.tvClose);
        limitText = findViewById(R.id.tvLimit);
        directionText = findViewById(R.id.tvDirection);
        subtitleText = findViewById(R.id.tvSubtitle);
        descriptionEdit = findViewById(R.id.etDescription);
        oneWayRadio = findViewById(R.id.rbOneWay);
        twoWayRadio = findViewById(R.id.rbTwoWay);
        shapeCheck = findViewById(R.id.chkShape);
        directionCheck = findViewById(R.id.chkDirection);
        publicCheck = findViewById(R.id.chkPublic);
        closeCheck = findViewById(R.id.chkClose);
        limitCheck = findViewById(R.id.chkLimit);
        uturnCheck = findViewById(R.id.chkUturn);
        nameCheck = findViewById(R.id.chkName);
        directionOptionsView = findViewById(R.id.llDirectionOptions);
        limitOptionsView = findViewById(R.id.llLimitOptions);
        uturnOptionsView = findViewById(R.id.llUturn);
        View closeOptionsView = findViewById(R.id.llClose);
        // The name editor and option panels start hidden; onCheckedChanged shows them only while
        // their checkbox is ticked.
        nameEdit.setVisibility(View.GONE);
        directionOptionsView.setVisibility(View.GONE);
        limitOptionsView.setVisibility(View.GONE);
        underConstructionRadio = findViewById(R.id.rbUnderConstruction);
        asphaltRadio = findViewById(R.id.rbAsphalt);
        excavationRadio = findViewById(R.id.rbExcavation);
        etcRadio = findViewById(R.id.rbEtc);
        closeButton = findViewById(R.id.ibClose);

        TypefaceHelper.applyFontsToActivity(this);

        // This is the same tvClose view already held in closeText; here it only gets a grey text
        // colour.
        final TextView groupCheckbox = this.findViewById(R.id.tvClose);
        groupCheckbox.setTextColor(Color.parseColor("#939393"));

        // Index 0 of getCompoundDrawables is the left drawable, so the layout must give tvSend
        // one. mutate gives this view its own copy, so the tint does not spread to other users of
        // the same drawable.
        Drawable sendDrawable = sendText.getCompoundDrawables()[0].mutate();
        sendDrawable.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // Listeners are attached only after every view above has been found, because setListeners
        // dereferences them.
        setListeners();

        closeOptionsView.setVisibility(View.GONE);

        // Moving focus from the description field to nameCheck and hiding the soft input keeps the
        // keyboard closed when the screen opens.
        descriptionEdit.clearFocus();
        nameCheck.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
 }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_road_report);
        // initViews must run before loadRoad, which writes road data into the views it finds.
        initViews();
        loadRoad();
    }

    /**
     * Each checkbox and radio button below sends its changes to onCheckedChanged. shapeCheck is
     * not registered, so ticking it only changes what submitReport reads.
     */
    public final void setListeners() {
        sendText.setOnClickListener(v -> submitReport());

        closeButton.setOnClickListener(v -> finish());

        nameCheck.setOnCheckedChangeListener(this);
        directionCheck.setOnCheckedChangeListener(this);
        limitCheck.setOnCheckedChangeListener(this);
        closeCheck.setOnCheckedChangeListener(this);
        publicCheck.setOnCheckedChangeListener(this);

        oneWayRadio.setOnCheckedChangeListener(this);
        twoWayRadio.setOnCheckedChangeListener(this);

        underConstructionRadio.setOnCheckedChangeListener(this);
        asphaltRadio.setOnCheckedChangeListener(this);
        excavationRadio.setOnCheckedChangeListener(this);
        etcRadio.setOnCheckedChangeListener(this);

        uturnCheck.setOnCheckedChangeListener(this);
    }

    public final void loadRoad() {
        // getExtras() must be non-null here. If "road" is missing, road stays null and every label
        // keeps its layout text.
        road = getIntent().getExtras().getParcelable("road");
        pointX = getIntent().getDoubleExtra("X", 0);
        pointY = getIntent().getDoubleExtra("Y", 0);

        if (road != null) {
            // name holds the label for the road's highway type, not the road's own name, and is
            // inserted into each option text below.
            String name = RoadNameHelper.getRoadTypeLabel(road.highway);
            subtitleText.setText(road.name);

            if(road.hasName(this)){
                // Masking with 0xFFFFFF drops the alpha byte before hex formatting; for example, a
                // colour int 0xFF123456 becomes "#123456" for the HTML string.
                String color = String.format(Locale.ENGLISH, "#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color)));
                String html = getString(R.string.report_road_error_invalid_name, color, road.name);
                nameText.setHtml(html);
            }
            else{
                nameText.setText(R.string.report_road_error_no_name);
            }

            publicText.setText(getString(R.string.report_road_error_not_public, name));
            closeText.setText(getString(R.string.report_road_error_close, name));
            limitText.setText(getString(R.string.report_road_error_limit, name));
            shapeText.setText(getString(R.string.report_road_error_shape, name));

            // The U-turn option is shown only when RoadNameHelper classes the highway as
            // residential.
            boolean isEnabled = RoadNameHelper.isResidential(road.highway);
            uturnOptionsView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

            // Only a oneway value of 0 swaps the direction label for the oneway-worded string;
            // null or any other value keeps the layout text.
            if (road.oneway != null && road.oneway == 0) {
                directionText.setText(getString(R.string.report_road_error_direction_oneway, name));
            }
        }
    }


    public final void submitReport() {
        if (!validateForm()) return;

        // Without a stored key, nothing is built; a login dialog opens and gets this method as its
        // callback.
        if(SessionHelper.hasStoredKey(getBaseContext())) {
            RoadEntity report = new RoadEntity();
            report.roadId = road.id;
            report.invalidName = nameCheck.isChecked();
            report.shapeError = shapeCheck.isChecked();
            report.closed = closeCheck.isChecked();
            report.roadPublic = publicCheck.isChecked();
            report.uturn = uturnCheck.isChecked();
            report.description = descriptionEdit.getText().toString();
            report.x = pointX;
            report.y = pointY;

            // newName is set only when the name box is ticked; otherwise the field keeps whatever
            // RoadEntity starts with.
            if (nameCheck.isChecked()) {
                report.newName = nameEdit.getText().toString();
            }

            // Ticking direction always reports at least Oneway. When road.oneway is 1, the radios
            // refine it: oneWayRadio gives WrongOneway, and otherwise Twoway is reported.
            if (directionCheck.isChecked()) {
                report.directionError = RoadEntity.DirectionError.Oneway;

                if (road.oneway != null && road.oneway == 1) {
                    if (oneWayRadio.isChecked()) {
                        report.directionError = RoadEntity.DirectionError.WrongOneway;
                    } else {
                        report.directionError = RoadEntity.DirectionError.Twoway;
                    }
                }
            }

            // With limit ticked, one radio is normally set, because ticking chkLimit selects
            // asphalt. If none were checked, the value would stay None.
            report.limitAccessError = RoadEntity.LimitAccessError.None;
            if (limitCheck.isChecked()) {
                if (underConstructionRadio.isChecked()) {
                    report.limitAccessError = RoadEntity.LimitAccessError.UnderConstruction;
                } else if (excavationRadio.isChecked()) {
                    report.limitAccessError = RoadEntity.LimitAccessError.Excavation;
                } else if (asphaltRadio.isChecked()) {
                    report.limitAccessError = RoadEntity.LimitAccessError.Asphalt;
                } else if (etcRadio.isChecked()) {
                    report.limitAccessError = RoadEntity.LimitAccessError.Etc;
                }
            }

            // The report is only queued here; the toast names the road type and the screen closes
            // right away.
            JobQueue jobQueue = new JobQueue(getBaseContext());
            jobQueue.enqueueRoadErrorReport(report);

            String message = getString(R.string.report_road_error_sent, RoadNameHelper.getRoadTypeLabel(road.highway));
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog(this, this::submitReport);
            loginRequiredDialog.show();
        }
    }

    /**
     * Passes when any of the seven checkboxes is ticked or the description holds any text,
     * including only spaces. Otherwise it shows a toast and returns false.
     */
    public final boolean validateForm() {
        if (nameCheck.isChecked() || directionCheck.isChecked() || publicCheck.isChecked() || closeCheck.isChecked() || limitCheck.isChecked() || shapeCheck.isChecked() || uturnCheck.isChecked() || !descriptionEdit.getText().toString().isEmpty()) {
            return true;
        }

        Toast.makeText(this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Shows or hides the new-name field and rebuilds the HTML label for the current name: struck
     * through in red while editing, and back to the theme colour when not.
     */
    public final void setNameEditing(boolean isEditable) {
        nameEdit.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        // The current label text is kept as-is when the road has no name, because the branches
        // below only replace it for named roads.
        String htmlText = nameText.getText().toString();

        if (isEditable) {
            if(road.hasName(this)) {
                nameEdit.setText(road.name);
                htmlText = getString(R.string.report_road_error_invalid_name, "red", road.name);
                // The string's <b> tags are swapped for <strike>, so the old name appears crossed
                // out while a new one is typed.
                htmlText = htmlText.replace("<b>", "<strike>").replace("</b>", "</strike>");
            }
            else{
                nameEdit.setText("");
            }

            // The keyboard is asked for only if nameEdit actually took focus.
            if (nameEdit.requestFocus()) {
                imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            nameEdit.setText("");
            // toggleSoftInput flips the keyboard's current state instead of hiding it outright.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            String color = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color)));

            if(road.hasName(this)) {
                htmlText = getString(R.string.report_road_error_invalid_name, color, road.name);
            }
        }

        nameText.setHtml(htmlText);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (changingChecks) return;

        // The flag is raised before the switch, so every setChecked call below re-enters this
        // method and returns at once; it is lowered only after the switch ends.
        changingChecks = true;
        int id = buttonView.getId();
        switch (id) {
            case R.id.chkName:
                setNameEditing(isChecked);
                break;

            // Limit and close exclude each other. Ticking limit clears close and selects asphalt
            // as the default reason.
            case R.id.chkLimit:
                if (isChecked) {
                    closeCheck.setChecked(false);
                    asphaltRadio.setChecked(true);
                    underConstructionRadio.setChecked(false);
                    excavationRadio.setChecked(false);
                    etcRadio.setChecked(false);
                }

                limitOptionsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;

            // The direction sub-panel exists only for roads whose oneway is 1. Opening it selects
            // oneWayRadio as the default.
            case R.id.chkDirection:
                if (road.oneway != null && road.oneway == 1) {
                    directionOptionsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) {
                        oneWayRadio.setChecked(true);
                        twoWayRadio.setChecked(false);
                    }
                }
                break;
            // The changed button takes the new state, the others in its group the opposite
            case R.id.rbAsphalt:
            case R.id.rbEtc:
            case R.id.rbExcavation:
            case R.id.rbUnderConstruction:
                // Example: asphalt changes to checked (isChecked true). The asphalt line gives
                // true==true, so it is checked, and each other line gives false==true, so it is
                // unchecked.
                underConstructionRadio.setChecked((id == R.id.rbUnderConstruction) == isChecked);
                asphaltRadio.setChecked((id == R.id.rbAsphalt) == isChecked);
                excavationRadio.setChecked((id == R.id.rbExcavation) == isChecked);
                etcRadio.setChecked((id == R.id.rbEtc) == isChecked);
                break;

            case R.id.rbOneWay:
            case R.id.rbTwoWay:
                oneWayRadio.setChecked((id == R.id.rbOneWay) == isChecked);
                twoWayRadio.setChecked((id == R.id.rbTwoWay) == isChecked);
                break;
            // Ticking close unticks limit and hides its panel. The changingChecks flag blocks the
            // chkLimit case, so the panel is hidden here directly.
            case R.id.chkClose:
                if (isChecked) {
                    limitCheck.setChecked(false);
                    limitOptionsView.setVisibility(View.GONE);
                }
                break;
            case R.id.chkUturn:
                // isChecked2 is the inverse of the U-turn box. Ticking U-turn clears and disables
                // the six other checkboxes, and unticking re-enables them. In both cases both
                // sub-panels are hidden.
                boolean isChecked2 = !uturnCheck.isChecked();

                if(!isChecked2) {
                    nameCheck.setChecked(false);
                    shapeCheck.setChecked(false);
                    directionCheck.setChecked(false);
                    publicCheck.setChecked(false);
                    closeCheck.setChecked(false);
                    limitCheck.setChecked(false);
                }

                nameCheck.setEnabled(isChecked2);
                shapeCheck.setEnabled(isChecked2);
                directionCheck.setEnabled(isChecked2);
                publicCheck.setEnabled(isChecked2);
                closeCheck.setEnabled(isChecked2);
                limitCheck.setEnabled(isChecked2);

                limitOptionsView.setVisibility(View.GONE);
                directionOptionsView.setVisibility(View.GONE);

                // Unticking nameCheck above does not reach its own case because of the flag, so
                // name editing is switched off here explicitly.
                setNameEditing(false);
        }

        changingChecks = false;
    }
}
