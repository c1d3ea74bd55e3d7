/*
 * Builds, restores and saves the metadata form step of an add-point flow that runs inside
 * AddPointActivity. loadMetadata reads the current layer's field definitions from the metadata_dic
 * table. Each row goes to one add method, which appends a widget to containerTable and registers
 * it in a per-kind list, pre-filled from savedValues. collectValues walks those lists to build a
 * map from field id to string; savePoint writes that map through SqlPointStore, and saveAndFinish
 * queues a JobQueue job and returns a result Intent. The activity type picks between loading
 * stored values, updating the existing point and inserting a new one. The form is rebuilt each
 * time the step becomes visible.
 */
package app.addpoint.metadata;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.MessageDialog;
import app.core.SessionHelper;
import app.location.LoginRequiredDialog;
import app.data.ServiceFactory;
import app.maptiles.LayerHelper;
import app.map.ImageUtils;
import app.map.ViewUtils;
import app.points.db.SqlPointStore;
import app.jobs.JobQueue;
import app.profile.UserProfile;
import app.ui.adapters.MenuItemAdapter;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.model.MenuItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetadataStepFragment extends AddPointBaseFragment {
    /**
     * Receives every generated field row. It is emptied and refilled on each rebuild, and
     * findViewWithTag searches it for the "icon" and "image" containers.
     */
    public TableLayout containerTable;
    /**
     * Text and big-text inputs. Each view id is set to its metadata_dic row id, and collectValues
     * uses that id as the map key.
     */
    public List<EditText> editTexts;
    public List<CheckBox> checkBoxes;
    public List<RadioGroup> radioGroups;
    public List<Spinner> spinners;
    /**
     * One list per checkbox-list field. Every box in a group carries the same field id, which
     * collectValues reads from the first box.
     */
    public List<List<CheckBox>> checkBoxGroups;
    /**
     * The tag of each color button holds the chosen color string, which is stored unchanged.
     */
    public List<ImageButton> colorButtons;
    /**
     * Icon group containers. Their Button children are tagged "1_name" for the selected icon and
     * "0_name" for the others.
     */
    public List<LinearLayout> iconGroups;
    public List<ImageView> imageViews;
    public Typeface tf;
    /**
     * Tint for the selected icon. -1 means no color is set yet, and the icon code then falls back
     * to the validatation_red resource. It is set by addColorPicker from the field default, from a
     * saved value or from a swatch tap.
     */
    public int selectedColor = -1;
    /**
     * Maps field id to stored string and is used to pre-fill widgets during a build. Some activity
     * types load it from SqlPointStore, refreshSavedValues replaces it before going back, and
     * loadMetadata empties it after a successful build.
     */
    public Map<Integer, String> savedValues = new HashMap<>();
    /**
     * Kept as a field so the back key handler can reproduce its click.
     */
    public LinearLayout backLayout;
    /**
     * Points to the layout of the most recently built image field, so only the last one is kept
     * when there are several. It stays null until an image field exists; thumbnails are appended
     * to it, and saveAndFinish reads their path tags.
     */
    public LinearLayout imageContainer;

    /**
     * Toolbar title for this step, applied by setUserVisibleHint when the page becomes visible.
     */
    public String getTitleText() {
        return getString(R.string.add_step_4_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loaded once per view creation and applied to every label, input and adapter row built
        // afterwards.
        tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

        // For activity types 3, 6, 7, 11 and 8, the metadata stored for getPointId is loaded so
        // the form opens pre-filled. On any failure the stack trace is printed and savedValues
        // keeps its previous contents.
        if (((AddPointActivity) getActivity()).getActivityType() == 3 ||
                ((AddPointActivity) getActivity()).getActivityType() == 6 ||
                ((AddPointActivity) getActivity()).getActivityType() == 7 ||
                ((AddPointActivity) getActivity()).getActivityType() == 11 ||
                ((AddPointActivity) getActivity()).getActivityType() == 8) {
            try {
                SqlPointStore sqlPointStore = new SqlPointStore(getActivity());
                savedValues = sqlPointStore.loadMetadata(((AddPointActivity) getActivity()).getPointId());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // createView builds the form directly only for type 11; otherwise setUserVisibleHint
        // builds it when the page is shown.
        return createView(inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_add_point_step_4, null);
        containerTable = view.findViewById(R.id.containerLinearLayout);

        TextView tv = view.findViewById(R.id.nextTextView);
        TextView backTv = view.findViewById(R.id.backTextView);
        ImageView img = view.findViewById(R.id.nextImageView);
        ImageView backImg = view.findViewById(R.id.backImageView);
        TextView hint = view.findViewById(R.id.hintTextView);
        LinearLayout nextButton = view.findViewById(R.id.nextLinearLayout);
        backLayout = view.findViewById(R.id.backLinearLayout);


        // Fresh lists per created view, so widgets from an earlier view are no longer collected.
        checkBoxes = new ArrayList<>();
        editTexts = new ArrayList<>();
        radioGroups = new ArrayList<>();
        spinners = new ArrayList<>();
        checkBoxGroups = new ArrayList<>();
        iconGroups = new ArrayList<>();
        imageViews = new ArrayList<>();
        colorButtons = new ArrayList<>();

        hint.setTypeface(tf);
        tv.setTypeface(tf);
        backTv.setTypeface(tf);
        img.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImg.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Current input is captured first so it survives the rebuild that happens when the page is
        // shown again. The pager then moves to a higher index: by two pages when the activity's
        // selection list is empty and by one otherwise. For example, from item 0 it goes to item 2
        // when the selection is empty.
        backLayout.setOnClickListener((View view1) -> {
            refreshSavedValues();
            if (((AddPointActivity) getActivity()).getSelectionList().size() == 0)
                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem((((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 2), true);
            else
                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem((((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1), true);

        });
        // Saving needs a stored session key, except for type 12. Without a key a login dialog
        // opens, and saveAndFinish runs from its callback only if a key exists by then; otherwise
        // the form stays open.
        nextButton.setOnClickListener(v -> {
            if (SessionHelper.hasStoredKey(getActivity()) || ((AddPointActivity) getActivity()).getActivityType() == 12) {
                saveAndFinish();
            } else {
                new LoginRequiredDialog(getActivity(), () -> {
                    if (SessionHelper.hasStoredKey(getActivity())) saveAndFinish();
                }).show();
            }
        });
        // The root view takes focus so that its key listener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
            // Only back key release is handled. On the pager's last page false is returned so the
            // default back handling applies; elsewhere the back button click is reproduced and the
            // event consumed.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1)
                    return false;
                backLayout.performClick();
                return true;
            } else {
                return false;
            }
        });
        // Type 11 has no back step, so the button is hidden and the form is built immediately.
        if (((AddPointActivity) getActivity()).getActivityType() == 11) {
            backLayout.setVisibility(View.GONE);
            loadMetadata();
        }

        return view;
    }

    /**
     * Rebuilds the widget lists from metadata_dic rows of the activity's layer. The caller must
     * clear containerTable's views first, as setUserVisibleHint does, otherwise the rows are
     * appended twice.
     */
    public final void loadMetadata() {
        editTexts.clear();
        checkBoxes.clear();
        checkBoxGroups.clear();
        spinners.clear();
        radioGroups.clear();
        iconGroups.clear();
        imageViews.clear();
        colorButtons.clear();

        try {
            // Ordering by id makes the on-screen field order follow the row ids.
            String sql = "select * from metadata_dic where layer_id = ? order by id";
            PreparedStatement preparedStatement;
            Connection connection = ServiceFactory.getConnection(getActivity());
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, ((AddPointActivity) getActivity()).getLayerId());
            ResultSet resultSet = preparedStatement.executeQuery();
            String fieldViewName, fieldname, type, data;
            int id;
            while (resultSet.next()) {
                type = resultSet.getString("type");
                fieldViewName = resultSet.getString("fieldviewName");
                fieldname = resultSet.getString("fieldname");
                data = resultSet.getString("data");
                id = resultSet.getInt("id");

                // A type with no matching case is skipped, so that row gets no widget and
                // contributes no value.
                switch (type) {
                    case "text":
                        // Text and big-text fields receive the fieldname so a "title" field can be
                        // pre-filled; every other kind receives the data column holding its
                        // options or default.
                        addTextBox(fieldViewName, id, fieldname);
                        break;
                    case "dropdown":
                        addSpinner(fieldViewName, id, data);
                        break;
                    case "radiobutton":
                        addRadioGroup(fieldViewName, id, data);
                        break;
                    case "checkbox":
                        addCheckBox(fieldViewName, id, data);
                        break;
                    case "checkboxlist":
                        addCheckBoxGroup(fieldViewName, id, data);
                        break;
                    case "image":
                        addImageBox(fieldViewName, id, data);
                        break;
                    case "icon":
                        addIconGroup(fieldViewName, id, data);
                        break;
                    case "color":
                        addColorPicker(fieldViewName, id, data);
                        break;
                    case "bigtext":
                        addBigTextBox(fieldViewName, id, fieldname);
                        break;
                }
            }

            // All add methods have already read savedValues at this point. Clearing it means a
            // later rebuild, without refreshSavedValues in between, starts from defaults.
            savedValues.clear();
            if (((AddPointActivity) getActivity()).getActivityType() != 1) {
                ((AddPointActivity) getActivity()).getActivityType();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Persists the form and closes the activity. An id of 0 or less means savePoint failed, and
     * then nothing is queued and the activity stays open.
     */
    public final void saveAndFinish() {
        int id = savePoint();

        if (id > 0) {
            // Image paths come from the String tags of ImageView children of imageContainer. This
            // covers the thumbnails, which are ImageButtons, and the field's own image when it has
            // a path tag. The list is used only by the add-with-tags job.
            List<String> images = new ArrayList<>();
            if (imageContainer != null)
                for (int i = 0; i < imageContainer.getChildCount(); i++) {
                    View child = imageContainer.getChildAt(i);
                    if (child instanceof ImageView && child.getTag() != null & child.getTag() instanceof String) {
                        String authority = child.getTag().toString();
                        images.add(authority);
                    }
                }
            // Types 3, 7 and 11 queue an edit linking the saved id to the original point id. Type
            // 8 queues an add for the new row, then queues a delete and removes the original point
            // locally; errors there are only printed. Type 12 queues nothing, and every other type
            // queues an add with the image list.
            if (((AddPointActivity) getActivity()).getActivityType() == 3 || ((AddPointActivity) getActivity()).getActivityType() == 7
                    || ((AddPointActivity) getActivity()).getActivityType() == 11)
                new JobQueue(getActivity()).enqueueEditPoint(id, ((AddPointActivity) getActivity()).getPointId());
            else if (((AddPointActivity) getActivity()).getActivityType() == 8) {
                new JobQueue(getActivity()).enqueueAddPoint(id);
                try {
                    new JobQueue(getActivity()).enqueueDeletePoint(((AddPointActivity) getActivity()).getPointId());
                    new SqlPointStore(getActivity()).deletePoint(((AddPointActivity) getActivity()).getPointId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!(((AddPointActivity) getActivity()).getActivityType() == 12))
                new JobQueue(getActivity()).enqueueAddPointWithTags(id, images);



            // The result carries the layer id, the point id and the coordinates. The point id is
            // -1 for type 8 because the original point was deleted above.
            Intent intent = new Intent();
            intent.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
            if (((AddPointActivity) getActivity()).getActivityType() == 8)
                intent.putExtra("point_id", -1);
            else
                intent.putExtra("point_id", ((AddPointActivity) getActivity()).getPointId());
            intent.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
            intent.putExtra("y", ((AddPointActivity) getActivity()).getPointY());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            // finish() only schedules closing, so getActivity() still returns the activity for
            // this toast.
            if (((AddPointActivity) getActivity()).getActivityType() == 12)
                Toast.makeText(getActivity(), R.string.event_successfully_added, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A text field whose view id is the row id. A "title" fieldname pre-fills the layer title, or
     * "-" when the title is null or contains "null" in any letter case. For example, "Null Street"
     * becomes "-". A saved value then overrides that pre-fill.
     */
    public final void addTextBox(String text, int id, String dataType) {
        View textboxView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_textbox, null);

        TextView label = textboxView.findViewById(R.id.metatext_NameLable);
        label.setText(text);
        label.setTypeface(tf);
        EditText textbox = textboxView.findViewById(R.id.metatext_Name);
        textbox.setTypeface(tf);
        textbox.setId(id);

        if ("title".equals(dataType)) {
            String layerTitle = LayerHelper.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
            if (layerTitle != null && !layerTitle.toLowerCase(Locale.US).contains("null"))
                textbox.setText(layerTitle);
            else
                textbox.setText("-");
        }
        if (savedValues.containsKey(id)) {
            textbox.setText(savedValues.get(id));
        }

        editTexts.add(textbox);
        containerTable.addView(textboxView);
    }

    /**
     * The data column becomes the tag, and collectValues stores that tag instead of the label when
     * the box is checked. Any saved entry for the id checks the box, whatever its value.
     */
    public final void addCheckBox(String text, int id, String tag) {
        View checkboxView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox, null);

        CheckBox checkbox = checkboxView.findViewById(R.id.metadata_Checkbox);
        checkbox.setText(text);
        checkbox.setId(id);
        checkbox.setTypeface(tf);
        checkbox.setTag(tag);

            if (savedValues.containsKey(id))
                checkbox.setChecked(true);

        checkBoxes.add(checkbox);
        containerTable.addView(checkboxView);
    }

    /**
     * Options come from the comma-separated data, and every box gets the same field id. A box is
     * checked when the saved string contains its label anywhere. For example, saved "red,blue,"
     * checks both "red" and "blue".
     */
    public final void addCheckBoxGroup(String title, int id, String values) {
        View checkboxContainer = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox_container, null);
        TextView label = checkboxContainer.findViewById(R.id.metacheck_container_NameLable);
        label.setText(title);
        label.setTypeface(tf);

        List<String> valuesList = splitToList(values);

        // This local shadows the field, which is why the group is added through
        // this.containerTable at the end.
        LinearLayout containerTable = checkboxContainer.findViewById(R.id.metadata_checkbox_container);

        List<CheckBox> checkBoxList = new ArrayList<>();
        for (String item : valuesList) {
            View checkboxView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_checkbox, null);

            CheckBox checkbox = checkboxView.findViewById(R.id.metadata_Checkbox);
            checkbox.setText(item);
            checkbox.setId(id);
            checkbox.setTypeface(tf);

            if (savedValues.containsKey(id) && (savedValues.get(id)).contains(item))
                checkbox.setChecked(true);
            checkBoxList.add(checkbox);
            containerTable.addView(checkboxView);
        }

        checkBoxGroups.add(checkBoxList);
        this.containerTable.addView(checkboxContainer);
    }

    /**
     * Fills a CategoryAdapter with the comma-separated options. A saved value selects its exact
     * match; otherwise the spinner stays on its first item, which collectValues will then store.
     */
    public final void addSpinner(String text, int id, String tag) {
        View spinnerView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_spinner, null);

        Spinner spinner = spinnerView.findViewById(R.id.metaspinner_spinner);
        TextView label = spinnerView.findViewById(R.id.metaspinner_NameLable);
        label.setTypeface(tf);
        label.setText(text);
        List<String> valuesList = splitToList(tag);

        ArrayAdapter<String> adapter = new CategoryAdapter(getActivity());
        adapter.addAll(valuesList);
        spinner.setAdapter(adapter);
        spinner.setId(id);
        if (savedValues.containsKey(id)) {
            int selection = valuesList.indexOf(savedValues.get(id));
            if (selection != -1)
                spinner.setSelection(selection);
        }
        spinners.add(spinner);
        containerTable.addView(spinnerView);
    }

    public final void addRadioGroup(String title, int id, String values) {
        View radiogroupView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiogroup_container, null);
        TextView label = radiogroupView.findViewById(R.id.metaradiogroup_container_NameLable);
        label.setTypeface(tf);
        label.setText(title);
        List<String> valuesList = splitToList(values);

        // No button is checked at start unless a saved value matches an option. collectValues
        // reads the checked button and skips a group with nothing checked.
        RadioGroup radioGroup = radiogroupView.findViewById(R.id.metadata_radiogroup_container);
        // The group, not its buttons, carries the field id. setChecked comes after addView so the
        // group registers the check and getCheckedRadioButtonId reports it.
        radioGroup.setId(id);
        for (String item : valuesList) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiobutton, null);
            radioButton.setText(item);

            radioGroup.addView(radioButton);
            if (item.equals(savedValues.get(id)))
                radioButton.setChecked(true);
        }

        radioGroups.add(radioGroup);
        containerTable.addView(radiogroupView);
    }

    /**
     * The layout root is tagged "image" and becomes imageContainer, which is where setImageFromUri
     * and addImageThumbnail put images. A saved value is restored only as the ImageView's path
     * tag, so it is saved again without being displayed.
     */
    public final void addImageBox(String text, int id, String tag) {
        View imageboxView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_imagebox, null);
        imageboxView.setTag("image");
        imageContainer = (LinearLayout) imageboxView;
        TextView label = imageboxView.findViewById(R.id.metatext_NameLable);
        label.setText(text);
        label.setTypeface(tf);

        ImageView imageView = imageboxView.findViewById(R.id.metaimage_Name);
        imageView.setId(id);
        if (savedValues.containsKey(id))
            imageView.setTag(savedValues.get(id));

        imageView.setOnClickListener((View view) -> {
            String[] permissions;
            // On API 23 and above, storage write permission is requested with code 1 when missing.
            // The picker still opens immediately, without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    requestPermissions(permissions, 1);
                }
            }

            // 6001 and 6002 are the request codes used for the camera and the gallery results.
            showImagePicker(imageView, 6001, 6002);

        });

        imageViews.add(imageView);
        containerTable.addView(imageboxView);
    }

    /**
     * The container gets the field id and the tag "icon" so the color picker code can find it with
     * findViewWithTag. That search returns only the first icon group.
     */
    public final void addIconGroup(String title, int id, String values) {
        View icongroupView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup_container, null);
        TextView label = icongroupView.findViewById(R.id.tvTitle);
        LinearLayout llIconGroup = icongroupView.findViewById(R.id.llBase);
        llIconGroup.setId(id);
        llIconGroup.setTag("icon");
        label.setTypeface(tf);
        label.setText(title);
        // each entry is "drawable:text"
        List<String> valuesList = Arrays.asList(values.split(","));

        List<String> texts = new ArrayList<>();
        List<String> drawablesList = new ArrayList<>();
        // An entry such as "pin:Shop" gives the text "Shop" and the drawable name "pin". An entry
        // without ":" throws ArrayIndexOutOfBoundsException here.
        for (String item : valuesList) {
            texts.add(item.split(":")[1]);
            drawablesList.add(item.split(":")[0]);
        }

        int gray = getResources().getColor(R.color.gray);

        for (int i = 0; i < valuesList.size(); i++) {
            Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup, null);
            button.setTypeface(tf);
            button.setText(texts.get(i));

            // The drawable is looked up by name through LayerHelper, cast to BitmapDrawable and
            // scaled to 32dp square. It is placed as the right compound drawable, which is index 2
            // of getCompoundDrawables.
            BitmapDrawable bitmapdraw = (BitmapDrawable) LayerHelper.getLayerDrawable(getActivity(), drawablesList.get(i));
            Bitmap b = bitmapdraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, ViewUtils.dpToPx(getContext(), 32), ViewUtils.dpToPx(getContext(), 32), false);

            BitmapDrawable d = new BitmapDrawable(getResources(), smallMarker);

            // The first button starts selected, in selectedColor if a color field was built
            // earlier, else red.
            int color = selectedColor != -1 ? selectedColor : getResources().getColor(R.color.validatation_red);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            // tag prefix "1" marks the selected icon, "0" the others
            if (i == 0) {
                button.getCompoundDrawables()[2]
                        .setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                // For example, the tag is "1_pin" here and "0_pin" for the later buttons.
                button.setTag("1_" + drawablesList.get(i));
            } else {
                button.getCompoundDrawables()[2]
                        .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                button.setTag("0_" + drawablesList.get(i));
            }

            // On tap, selectedColor defaults to red if unset. Every button is grayed and reset to
            // prefix "0", and then the tapped one is tinted and marked "1". substring(1) keeps the
            // underscore, so "1_pin" becomes "0_pin".
            button.setOnClickListener(v -> {
                if (selectedColor == -1)
                    selectedColor = getResources().getColor(R.color.validatation_red);
                for (int k = 0; k < llIconGroup.getChildCount(); k++) {
                    View view = llIconGroup.getChildAt(k);
                    if (view instanceof Button) {
                        ((Button) view).getCompoundDrawables()[2]
                                .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                        view.setTag("0" + (((String) view.getTag()).substring(1)));
                    }

                    ((Button) v).getCompoundDrawables()[2]
                            .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                }
                v.setTag("1" + (((String) v.getTag()).substring(1)));
            });

            llIconGroup.addView(button);
        }

        // The saved value is the bare drawable name, because collectValues strips "1_". All
        // buttons are grayed first, dropping the default selection. Then every button whose tag
        // ends with that name is re-selected.
        if (savedValues.containsKey(id)) {

            for (int k = 0; k < llIconGroup.getChildCount(); k++) {
                View view = llIconGroup.getChildAt(k);
                if (view instanceof Button) {
                    ((Button) view).getCompoundDrawables()[2]
                            .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                    view.setTag("0" + (((String) view.getTag()).substring(1)));
                }
            }
            for (int j = 0; j < llIconGroup.getChildCount(); j++) {
                View v = llIconGroup.getChildAt(j);
                if (v instanceof Button && ((String) v.getTag()).endsWith(savedValues.get(id))) {
                    ((Button) v).getCompoundDrawables()[2]
                            .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    v.setTag("1" + (((String) v.getTag()).substring(1)));
                }
            }
        }

        iconGroups.add(llIconGroup);
        containerTable.addView(icongroupView);
    }

    /**
     * The data column is the default color string for Color.parseColor, for example "#FF0000". An
     * unparseable value throws IllegalArgumentException, which loadMetadata's SQLException catch
     * does not handle. The tag keeps the string so it is saved unchanged.
     */
    public final void addColorPicker(String title, int id, String values) {
        View colorContainer = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_colorgroup_container, null);

        TextView label = colorContainer.findViewById(R.id.tvTitle);
        ImageButton btn = colorContainer.findViewById(R.id.ibSetColor);
        btn.setId(id);
        label.setTypeface(tf);
        label.setText(title);
        selectedColor = Color.parseColor(values);
        btn.setBackgroundColor(selectedColor);
        btn.setTag(values);


        // An icon group built before this field is recolored now: its "1"-tagged button takes the
        // new color and the others go gray. Groups built later read selectedColor themselves.
        View base = containerTable.findViewWithTag("icon");
        if (base != null) {
            int gray = getResources().getColor(R.color.gray);
            for (int k = 0; k < ((ViewGroup) base).getChildCount(); k++) {

                View view = ((ViewGroup) base).getChildAt(k);
                if (view instanceof Button && view.getTag() != null) {

                    if (((String) view.getTag()).startsWith("1"))
                        ((Button) view).getCompoundDrawables()[2]
                                .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    else
                        ((Button) view).getCompoundDrawables()[2]
                                .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // Opens a swatch dialog. The handlers attach to the first child of each RelativeLayout
        // inside llBase's LinearLayout rows, and each swatch's tag must be a parseable color
        // string.
        btn.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(getActivity());
            final Window window = dialog.getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);
            // Color 0 is fully transparent, so only the dialog layout's own background shows.
            window.setBackgroundDrawable(new ColorDrawable(0));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_color);

            LinearLayout llBase = (LinearLayout) dialog.findViewById(R.id.llBase);
            for (int i = 0; i < llBase.getChildCount(); i++) {
                if (!(llBase.getChildAt(i) instanceof LinearLayout))
                    continue;

                for (int j = 0; j < ((LinearLayout) llBase.getChildAt(i)).getChildCount(); j++) {
                    View view = ((LinearLayout) llBase.getChildAt(i)).getChildAt(j);
                    if (view instanceof RelativeLayout)
                        ((RelativeLayout) view).getChildAt(0).setOnClickListener(view1 -> {

                            // A swatch also recolors the selected icon when an icon group exists
                            // in the form.
                            selectedColor = Color.parseColor((String) view1.getTag());
                            View view2 = containerTable.findViewWithTag("icon");
                            if (view2 != null) {
                                int gray = getResources().getColor(R.color.gray);
                                for (int k = 0; k < ((ViewGroup) view2).getChildCount(); k++) {
                                    View view3 = ((ViewGroup) view2).getChildAt(k);
                                    if (view3 instanceof Button && view3.getTag() != null) {

                                        if (((String) view3.getTag()).startsWith("1"))
                                            ((Button) view3).getCompoundDrawables()[2]
                                                    .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                                        else
                                            ((Button) view3).getCompoundDrawables()[2]
                                                    .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                                    }
                                }
                            }
                            // The button shows the chosen color and keeps its string as the tag
                            // for collectValues; the dialog then closes.
                            btn.setBackgroundColor(selectedColor);
                            btn.setTag(view1.getTag());
                            dialog.cancel();
                        });

                }
            }

            dialog.show();
        });
        // A saved color overrides the default, both on the button and on an icon group already in
        // the form.
        if (savedValues.containsKey(id)) {
            selectedColor = Color.parseColor(savedValues.get(id));
            btn.setBackgroundColor(selectedColor);
            btn.setTag(savedValues.get(id));
            int gray = getResources().getColor(R.color.gray);

            View view2 = containerTable.findViewWithTag("icon");
            if (view2 != null) {
                for (int k = 0; k < ((ViewGroup) view2).getChildCount(); k++) {
                    View view3 = ((ViewGroup) view2).getChildAt(k);
                    if (view3 instanceof Button && view3.getTag() != null) {

                        if (((String) view3.getTag()).startsWith("1"))
                            ((Button) view3).getCompoundDrawables()[2]
                                    .setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                        else
                            ((Button) view3).getCompoundDrawables()[2]
                                    .setColorFilter(gray, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
        colorButtons.add(btn);
        this.containerTable.addView(colorContainer);
    }

    /**
     * Same as addTextBox, except a "title" field is pre-filled with the layer title plus a space
     * and the cursor moves to the end. A saved value still wins.
     */
    public final void addBigTextBox(String text, int id, String dataType) {
        View textboxView = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_bigtextbox, null);

        TextView label = textboxView.findViewById(R.id.metatext_NameLable);
        label.setText(text);
        label.setTypeface(tf);
        EditText textbox = textboxView.findViewById(R.id.metatext_Name);
        textbox.setTypeface(tf);
        textbox.setId(id);

        if ("title".equals(dataType)) {
            textbox.setText(LayerHelper.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId()) + " ");
            textbox.setSelection(textbox.length());

        }

        if (savedValues.containsKey(id))
            textbox.setText(savedValues.get(id));

        editTexts.add(textbox);
        containerTable.addView(textboxView);

    }

    /**
     * Returns the fieldName of the metadata_dic row with this id, or "" when no row matches or the
     * query fails. collectValues calls it once per text field, so each collection runs one query
     * per text field.
     */
    public final String getFieldName(int fieldId) {
        String fieldName = "";
        try {
            String sql = "select fieldName from metadata_dic where id = ?";
            PreparedStatement preparedStatement;
            Connection connection = ServiceFactory.getConnection(getActivity());
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, fieldId);
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                fieldName = resultSet.getString(1);
                break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return fieldName;
    }

    /**
     * Decodes the bitmap at the URI. It then sets the bitmap and the URI tag on every ImageView
     * child of the first "image"-tagged view, thumbnails included, since they are ImageButtons in
     * the same layout.
     */
    public void setImageFromUri(String uri) {
        Uri authority = Uri.parse(uri);

        Bitmap b = ImageUtils.loadBitmapFromUri(getContext(), authority);
        View imageView = containerTable.findViewWithTag("image");
        if (imageView != null && imageView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) imageView).getChildCount(); i++) {
                if (((ViewGroup) imageView).getChildAt(i) instanceof ImageView) {
                    ImageView image = (ImageView) ((ViewGroup) imageView).getChildAt(i);
                    image.setImageBitmap(b);
                    image.setTag(uri);
                }
            }
        }
    }

    /**
     * Appends an 84dp square thumbnail with an 8dp left margin, tagged with its path so
     * saveAndFinish collects it. It does nothing when no image field exists or the fragment has no
     * context. A tap opens a two-button dialog: the red button runs RemoveViewTask on this
     * thumbnail, and the other runs DismissDialogTask.
     */
    public void addImageThumbnail(Bitmap b, String path) {
        if (imageContainer == null || getContext() == null)
            return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.dpToPx(getContext(), 84), ViewUtils.dpToPx(getContext(), 84));
        params.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, 0, 0);
        ImageView imageView = new ImageButton(getContext());
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageBitmap(b);
        imageView.setBackgroundResource(R.drawable.box_routing_location_detail);
        imageView.setTag(path);
        imageView.setOnClickListener((View view) -> {
            new MessageDialog(getActivity(), null,
                    "\u0622\u06cc\u0627 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u062f \u0627\u06cc\u0646 \u062a\u0635\u0648\u06cc\u0631 \u0631\u0627 \u062d\u0630\u0641 \u06a9\u0646\u06cc\u062f\u061f",
                    null, null,
                    new MessageDialog.DialogButton("\u062d\u0630\u0641", R.color.red, new RemoveViewTask(this, view)),
                    new MessageDialog.DialogButton("\u0644\u063a\u0648", R.color.theme_color, new DismissDialogTask(this)), null);
        });
        imageContainer.addView(imageView);
    }

    /**
     * Types 3, 11 and 7 refresh the existing point with the new position and values. Every other
     * type inserts a new row under the activity's layer, with the profile's player id and full
     * name and fixed remaining arguments. The returned id is marked validated, as is the original
     * id for the refresh types. Any exception yields 0.
     */
    public final int savePoint() {
        try {
            Map<Integer, String> values = collectValues();

            int id;
            double x = ((AddPointActivity) getActivity()).getPointX();
            double y = ((AddPointActivity) getActivity()).getPointY();

            MapPos loc = new MapPos(x, y);
            SqlPointStore sqlPointStore = new SqlPointStore(getActivity());
            UserProfile profile = UserProfile.getInstance(getActivity());
            if (((AddPointActivity) getActivity()).getActivityType() == 3 ||
                    ((AddPointActivity) getActivity()).getActivityType() == 11 ||
                    ((AddPointActivity) getActivity()).getActivityType() == 7) {
                id = sqlPointStore.refreshPoint(((AddPointActivity) getActivity()).getPointId(), loc, values);
                sqlPointStore.setPointValidated(((AddPointActivity) getActivity()).getPointId(), 1);
            } else
                id = sqlPointStore.savePoint(loc, ((AddPointActivity) getActivity()).getLayerId(), true,
                        profile.getPlayerId(), profile.getFullName(), 0, 0, 0, null, 0, values, false);
            sqlPointStore.setPointValidated(id, 1);
            return id;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Snapshot taken before leaving the page so the next rebuild restores the user's input.
     */
    public final void refreshSavedValues() {
        savedValues = collectValues();
    }

    /**
     * Builds the field-id-to-string map in a fixed order: colors, icons, images, text, checkbox
     * lists, checkboxes, spinners, radio groups. A later kind overwrites an earlier one that
     * shares an id. Blank text, unchecked groups and empty selections are left out.
     */
    public final Map<Integer, String> collectValues() {
        Map<Integer, String> values = new HashMap<>();
        String s;
        // A button with a null tag would store the text "null".
        for (ImageButton colorButton : colorButtons) {
            values.put(colorButton.getId(), String.valueOf(colorButton.getTag()));
        }
        for (LinearLayout iconGroup : iconGroups) {
            int id = iconGroup.getId();
            for (int i = 0; i < iconGroup.getChildCount(); i++) {
                View view = iconGroup.getChildAt(i);
                if (view instanceof Button && view.getTag() != null && ((String) view.getTag()).startsWith("1")) {
                    // substring(2) removes the selection prefix, so "1_pin" is stored as "pin".
                    values.put(id, ((String) view.getTag()).substring(2));
                }
            }
        }
        for (ImageView imageView : imageViews) {
            int id = imageView.getId();

            // An image field gets a String tag only from a saved value or from setImageFromUri, so
            // an untouched field is skipped.
            if (imageView.getTag() != null && imageView.getTag() instanceof String) {
                try {

                    values.put(id, String.valueOf(imageView.getTag()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        for (EditText editText : editTexts) {
            int id = editText.getId();
            // An empty "title" field falls back to the layer title. A null or blank result is
            // skipped on the next line.
            if ("title".equals(getFieldName(id)) && editText.getText().length() == 0)
                s = LayerHelper.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
            else
                s = editText.getText().toString();
            if (s == null || s.trim().equals("")) continue;
            values.put(id, s);
        }

        {
            // Checked labels are joined with a trailing comma, for example "red,blue,". get(0)
            // works because splitToList never returns an empty list for a non-null string.
            for (List<CheckBox> checkBoxList : checkBoxGroups) {
                int id = checkBoxList.get(0).getId();
                s = "";
                for (CheckBox checkBox : checkBoxList) {
                    if (checkBox.isChecked())
                        s += checkBox.getText() + ",";
                }
                if (s.trim().equals("")) continue;
                values.put(id, s);
            }

            for (CheckBox checkBox : checkBoxes) {
                int id = checkBox.getId();
                if (checkBox.isChecked()) {
                    String value = checkBox.getText().toString();
                    if (value.trim().equals("")) continue;
                    // The tag, which is the data column, is preferred over the label; the label is
                    // used only when there is no String tag.
                    if (checkBox.getTag() != null && checkBox.getTag() instanceof String) {
                        values.put(id, (String) checkBox.getTag());
                    } else
                        values.put(id, value);
                }
            }


            for (Spinner spinner : spinners) {
                int id = spinner.getId();
                // Reads the adapter item at the current position, which is the first option unless
                // one was chosen or restored.
                String value = spinner.getAdapter().getItem(spinner.getSelectedItemPosition()).toString();
                if (value == null || value.trim().equals("")) continue;
                values.put(id, value);
            }

            for (RadioGroup radioGroup : radioGroups) {
                int id = radioGroup.getId();
                // -1 means no button in the group is checked.
                if (radioGroup.getCheckedRadioButtonId() == -1) continue;
                String value = ((RadioButton) radioGroup
                        .findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString();

                if (value.trim().equals("")) continue;
                values.put(id, value);
            }
        }
        return values;
    }

    /**
     * Opens a modal popup anchored to the tapped view. Position 0 starts the camera and stores the
     * returned path in the activity's cameraImagePath; position 1 opens the gallery with the
     * picker request code.
     */
    public final void showImagePicker(View dropDown, final int cameraRequestCode, final int pickerRequestCode) {
        ListPopupWindow popupWindow = new ListPopupWindow(getActivity());

        ArrayAdapter<MenuItem> adapter = new MenuItemAdapter(getActivity());
        adapter.add(new MenuItem(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
        adapter.add(new MenuItem(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));

        popupWindow.setAdapter(adapter);
        popupWindow.setAnchorView(dropDown);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long l) -> {
            switch (position) {
                case 0:
                    ((AddPointActivity) getActivity()).cameraImagePath = ImageUtils.startCameraWithPermission(getActivity(), getActivity(), cameraRequestCode);
                    break;
                case 1:
                    ImageUtils.pickImageWithPermission(getActivity(), getActivity(), pickerRequestCode);
            }
        });
        popupWindow.show();
    }

    /**
     * Splits on commas into a mutable list. String.split drops trailing empty strings, so "a,b,"
     * gives [a, b], while "" gives [""] with one element. Null input throws NullPointerException.
     */
    public final ArrayList<String> splitToList(String input) {
        ArrayList<String> groups = new ArrayList<>();
        List<String> valuesList = Arrays.asList(input.split(","));
        groups.addAll(valuesList);
        return groups;
    }

    /**
     * Called by the pager when visibility changes. On becoming visible it sets the toolbar title
     * and, once the view exists, clears and rebuilds the form from the current savedValues.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getActivity() != null && isAdded()) {
                if (getActivity() instanceof AddPointActivity) {
                    if (((AddPointActivity) getActivity()).getToolbar() != null)
                        ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitleText());
                }
            }
            // rebuild the form each time the step becomes visible
            if (containerTable != null) {
                containerTable.removeAllViews();
                loadMetadata();
            }
        }
    }

    /**
     * Resource id 0 is passed because getView inflates row_add_point_category itself. The typeface
     * is set only when a row is inflated, and recycled rows keep it. Dropdown rows reuse the same
     * layout.
     */
    public class CategoryAdapter extends ArrayAdapter<String> {

        public CategoryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getActivity());
                convertView = li.inflate(R.layout.row_add_point_category, null);

                TextView tv = convertView.findViewById(R.id.simple_list_item_text);
                tv.setTypeface(tf);
            }

            TextView tv = convertView.findViewById(R.id.simple_list_item_text);
            tv.setText(getItem(position));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }


}
