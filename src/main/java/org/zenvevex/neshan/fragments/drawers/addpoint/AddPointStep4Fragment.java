/*
 * Builds a point-entry form from the metadata_dic rows of the current layer, one widget per row
 * chosen by its type column, and on finish writes the entered values through MetadataDao and
 * PoiStore. Each widget is stamped with its row id and kept in a per-kind list, so collectValues
 * can rebuild an id-to-string map by walking those lists. savedValues carries such a map into the
 * next build and seeds each widget as it is created. The form is rebuilt whenever the tab becomes
 * visible, and also once when the view is created in mode 11. The back control stores the current
 * values before the pager moves; the next control saves, then finishes the activity with the
 * layer, point id and position as its result.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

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
import android.graphics.drawable.Drawable;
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

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.adapters.options.OptionAdapter;
import org.zenvevex.neshan.handler.ActivityHandler;
import org.zenvevex.neshan.handler.LoginHandler;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.model.OptionItem;
import org.zenvevex.neshan.tools.LoginDialog;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.BitmapHelper;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.zurich.dao.MetadataDao;
import org.zenvevex.neshan.zurich.store.PoiStore;
import org.zenvevex.neshan.zurich.user.UserProfile;
import com.carto.core.MapPos;

/**
 * Fragment for the fourth add-point step. Its widget lists and savedValues are shared state that
 * only makes sense once createView has run and loadMetadata has filled the table.
 */
public class AddPointStep4Fragment extends AddPointBaseFragment {

    private TableLayout containerTable;
    private List<CheckBox> checkBoxes;
    private List<EditText> textFields;
    private List<Spinner> spinners;
    private List<RadioGroup> radioGroups;
    private List<List<CheckBox>> checkBoxGroups;
    private Typeface typeface;
    /**
     * Maps a metadata_dic row id to the stored string for that field. Filled from MetadataDao in
     * the edit modes, replaced by refreshValues when leaving through the back control, read by
     * every add*Field method, and emptied once loadMetadata has read all rows.
     */
    private Map<Integer, String> savedValues;
    private List<LinearLayout> iconGroups;
    private List<ImageView> imageViews;
    /**
     * -1 means no colour has been chosen yet, and icon fields then tint with validatation_red. Set
     * from a colour field's default, a saved value or a dialog pick, and shared by every icon
     * group on the form.
     */
    private int selectedColor = -1;
    private List<ImageButton> colorButtons;
    private LinearLayout backLayout;

    /**
     * Spinner adapter that inflates row_add_point_category for both the closed spinner and its
     * drop-down list, so both show the same row layout and typeface.
     */
    private class CategoryAdapter extends ArrayAdapter<String> {

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse getView, so list entries look the same as the selected item.
            return getView(position, convertView, parent);
        }

        public CategoryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The typeface is applied only when a row is first inflated. A recycled convertView
            // already carries it, so only its text is replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(j()).inflate(R.layout.row_add_point_category, null);
                TextView textView = (TextView) convertView.findViewById(R.id.simple_list_item_text);
                textView.setTypeface(typeface);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.simple_list_item_text);
            textView.setText(getItem(position));
            return convertView;
        }
    }

    public AddPointStep4Fragment() {
        // Starts empty so the add*Field methods can query savedValues even when no existing
        // metadata is loaded.
        savedValues = new HashMap<>();
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The font is loaded before createView because every label and field created later,
        // including adapter rows, applies this typeface.
        typeface = Typeface.createFromAsset(j().getAssets(), j().getResources().getString(R.string.font_path));

        // In modes 3, 6, 7, 11 and 8 the point's existing metadata seeds the first build. A failed
        // read is printed and leaves savedValues empty.
        if (((AddPointActivity) j()).getMode() == 3 || ((AddPointActivity) j()).getMode() == 6 || ((AddPointActivity) j()).getMode() == 7 || ((AddPointActivity) j()).getMode() == 11 || ((AddPointActivity) j()).getMode() == 8) {
            try {
                savedValues = new MetadataDao(j()).getMetadata(((AddPointActivity) j()).getPointId());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return createView(inflater);
    }

    // used for methods that should be invoked as soon as the tab shows
    @Override
    public void e(boolean isVisibleToUser) {
        super.e(isVisibleToUser);

        // Runs on each visibility change. The toolbar title is set only when the host is an
        // AddPointActivity whose toolbar exists.
        if (isVisibleToUser) {

            if((j() != null) && (n()) && (j() instanceof AddPointActivity)){
                if (((AddPointActivity) j()).getToolbar() != null)
                    ((AddPointActivity) j()).getToolbar().setTitle(getTitle());
            }

            // containerTable is null until createView has run, so no rebuild happens before that.
            // Views are removed first because the add*Field methods append to the table; without
            // the removal each visit would show the form twice.
            if (containerTable != null) {

                //empty containerTable
                containerTable.removeAllViews();

                //load again
                loadMetadata();
            }
        }
    }

    public String getTitle() {
        return a(R.string.add_step_4_title);
    }

    /**
     * Inflates the step layout, creates the widget lists, tints the navigation arrows, and wires
     * the back control, the next control and the hardware back key. The form itself is filled
     * later by loadMetadata.
     */
    private View createView(LayoutInflater inflater) {

        /*
         * inflating the layout
         */
        View view = inflater.inflate(R.layout.fragment_add_point_step_4, null);

        /*
         * initializing views from the layout
         */
        containerTable = (TableLayout) view.findViewById(R.id.containerLinearLayout);
        TextView nextTextView = (TextView) view.findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) view.findViewById(R.id.backTextView);
        ImageView nextImageView = (ImageView) view.findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) view.findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        LinearLayout nextLayout = (LinearLayout) view.findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) view.findViewById(R.id.backLinearLayout);

        /*
         *
         * initializing the lists
         */
        checkBoxes = new ArrayList<>();
        textFields = new ArrayList<>();
        radioGroups = new ArrayList<>();
        spinners = new ArrayList<>();
        checkBoxGroups = new ArrayList<>();
        iconGroups = new ArrayList<>();
        imageViews = new ArrayList<>();
        colorButtons = new ArrayList<>();

        /*
         * setting typeface on the views
         */
        hintTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);


        // Both arrows use theme_color, and SRC_ATOP keeps the icon's shape while replacing its
        // colour.
        nextImageView.setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);


        /*
         *
         * handling the back button click
         */
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshValues runs before the pager moves, so values typed here seed the rebuild
                // that happens when this tab is shown again. The pager target is the current item
                // plus 2 when getComments() is empty and plus 1 otherwise; at item 3 with no
                // comments, 5 is passed.
                refreshValues();
                int commentsEnabled = ((AddPointActivity) j()).getComments().size();
                if (commentsEnabled == 0) {
                    ((AddPointActivity) j()).getViewPager().a(((AddPointActivity) j()).getViewPager().getCurrentItem() + 2, true);
                } else ((AddPointActivity) j()).getViewPager().a(((AddPointActivity) j()).getViewPager().getCurrentItem() + 1, true);

            }
        });


        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves at once when logged in or in mode 12. Otherwise a LoginDialog is shown,
                // and its callback saves only if the login has taken effect, so closing the dialog
                // without logging in saves nothing.
                if (LoginHandler.isLoggedIn(j())|| ((AddPointActivity) j()).getMode() == 12) {
                    saveAndFinish();
                } else
                    new LoginDialog(j(), new Runnable() {
                        @Override
                        public void run() {
                            if (LoginHandler.isLoggedIn(j())) {
                                saveAndFinish();
                            }
                        }
                    }).show();
            }
        });

        /*
         *
         * using hardware back button
         */
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-up of BACK is handled. When the current item differs from
                // getAdapter().b() - 1, the back control's click runs, including refreshValues,
                // and the event is consumed. Otherwise false is returned so the activity handles
                // the key.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (((AddPointActivity) j()).getViewPager().getCurrentItem() != ((AddPointActivity) j()).getViewPager().getAdapter().b() - 1) {
                        backLayout.performClick();
                        return true;

                    } else {
                        return false;
                    }

                } else return false;
            }
        });

        // In mode 11 the back control is hidden and the form is built at once, not only when the
        // tab becomes visible.
        if (((AddPointActivity) j()).getMode() == 11) {
            backLayout.setVisibility(View.GONE);
            loadMetadata();
        }
        return view;
    }

    private void refreshValues() {
        // Snapshots the current widget values into savedValues so the next loadMetadata can
        // restore them.
        savedValues = collectValues();
    }

    /**
     * Reads every metadata_dic row of the current layer in id order and adds one widget per row
     * through the add method matching its type. A type matching no case adds nothing. The lists
     * are cleared first because collectValues walks them, and widgets from a previous build would
     * otherwise be saved as well.
     */
    private void loadMetadata() {

        /*
         *
         * clearing the lists
         */
        textFields.clear();
        checkBoxes.clear();
        checkBoxGroups.clear();
        spinners.clear();
        radioGroups.clear();
        iconGroups.clear();
        imageViews.clear();
        colorButtons.clear();

        try {
            /*
             * reading metadata from the database
             */
            String query = "select * from metadata_dic where layer_id = ? order by id";
            PreparedStatement preparedStatement = DatabaseHelper.getConnection(j()).prepareStatement(query);
            preparedStatement.setInt(1, ((AddPointActivity) j()).getLayerId());

            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {

                String type = resultSet.getString("type");
                String name = resultSet.getString("fieldviewName");
                String fieldName = resultSet.getString("fieldname");
                String source = resultSet.getString("data");
                int id = resultSet.getInt("id");

                // Row order decides layout order. It also decides whether a colour row can retint
                // an icon group, since a colour row only finds icon groups already added.
                switch (type) {
                    case "text":
                        addTextField(name, id, fieldName);
                        break;
                    case "bigtext":
                        addBigTextField(name, id, fieldName);
                        break;
                    case "checkbox":
                        addCheckboxField(name, id, source);
                        break;
                    case "checkboxlist":
                        addCheckboxListField(name, id, source);
                        break;
                    case "dropdown":
                        addDropdownField(name, id, source);
                        break;
                    case "radiobutton":
                        addRadioField(name, id, source);
                        break;
                    case "color":
                        addColorField(name, id, source);
                        break;
                    case "icon":
                        addIconField(name, id, source);
                        break;
                    case "image":
                        addImageField(name, id, source);
                        break;
                }
            }
            // Clearing here means savedValues seeds a single build. Edits survive later rebuilds
            // only through refreshValues. On SQLException this line is skipped, the error is
            // printed and the form keeps whatever rows were added before the failure.
            savedValues.clear();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a colour swatch button. Its id is the row id, and its tag holds the colour string that
     * collectValues saves. The default comes from the row's data column, a saved value overrides
     * it, and a pick in dialog_color replaces both. Each change retints any icon group already on
     * the form: the button whose tag starts with 1 gets the colour, the others gray.
     */
    private void addColorField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_colorgroup_container, null);
        TextView title = (TextView) view.findViewById(R.id.tvTitle);
        final ImageButton imageButton = (ImageButton) view.findViewById(R.id.ibSetColor);
        imageButton.setId(id);
        title.setTypeface(typeface);
        title.setText(name);

        // Color.parseColor throws IllegalArgumentException for a value it cannot parse.
        // loadMetadata catches only SQLException, so such a value is not caught there.
        selectedColor = Color.parseColor(source);
        imageButton.setBackgroundColor(selectedColor);
        imageButton.setTag(source);

        // findViewWithTag returns the first view tagged "icon", so only an icon group added
        // earlier, with a lower row id, is retinted here. A later icon group reads selectedColor
        // itself when it is built.
        ViewGroup viewGroup = (ViewGroup) containerTable.findViewWithTag("icon");
        if (viewGroup != null) {
            int grayColor = k().getColor(R.color.gray);
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof Button && child.getTag() != null) {
                    if (((String) child.getTag()).startsWith("1")) {
                        ((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        ((Button) child).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestFeature must come before setContentView, which is why the window is set
                // up first. The transparent background lets the dialog_color layout supply its own
                // shape.
                final Dialog dialog = new Dialog(j());
                Window window = dialog.getWindow();
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.dialog_color);

                //color table initialization
                LinearLayout colorTable = (LinearLayout) dialog.findViewById(R.id.llBase);
                // Walks two levels of dialog_color, each LinearLayout row and each RelativeLayout
                // cell in it, and hooks the cell's first child. That child's tag must hold a
                // colour string that parseColor accepts.
                for (int i = 0; i < colorTable.getChildCount(); i++) {
                    if (colorTable.getChildAt(i) instanceof LinearLayout) {
                        for (int j = 0; j < ((LinearLayout) colorTable.getChildAt(i)).getChildCount(); j++) {
                            View view1 = ((LinearLayout) colorTable.getChildAt(i)).getChildAt(j);
                            if (view1 instanceof RelativeLayout) {
                                ((RelativeLayout) view1).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A pick in the color dialog always updates the button and
                                        // closes the dialog. Icons are retinted only while an icon
                                        // group exists.
                                        ViewGroup viewGroup = (ViewGroup) containerTable.findViewWithTag("icon");
                                        selectedColor = Color.parseColor((String) v.getTag());
                                        if (viewGroup != null) {
                                            int grayColor = k().getColor(R.color.gray);
                                            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                                View child = viewGroup.getChildAt(i);
                                                if (child instanceof Button && child.getTag() != null) {
                                                    if (((String) child.getTag()).startsWith("1")) {
                                                        ((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                                                    } else {
                                                        ((Button) child).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                                                    }
                                                }
                                            }
                                        }
                                        imageButton.setBackgroundColor(selectedColor);
                                        // The tag is updated along with the background because
                                        // collectValues saves the tag, not the drawn colour.
                                        imageButton.setTag(v.getTag());
                                        dialog.cancel();
                                    }
                                });
                            }
                        }
                    }
                }
                dialog.show();
            }
        });

        // A saved value overrides the default from the data column, both for the swatch and for
        // the tint of any earlier icon group.
        if (savedValues.containsKey(id)) {
            int color = Color.parseColor(savedValues.get(id));
            selectedColor = color;
            imageButton.setBackgroundColor(selectedColor);
            imageButton.setTag(savedValues.get(id));

            int grayColor = k().getColor(R.color.gray);
            ViewGroup viewGroupIcon = (ViewGroup) containerTable.findViewWithTag("icon");
            // As in the default-color path above, the loop is skipped when no icon group has
            // been added yet.
            if (viewGroupIcon != null) for (int i = 0; i < viewGroupIcon.getChildCount(); i++) {
                View child = viewGroupIcon.getChildAt(i);
                if (child instanceof Button && child.getTag() != null) {
                    if (((String) child.getTag()).startsWith("1")) {
                        ((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        ((Button) child).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
        colorButtons.add(imageButton);
        containerTable.addView(view);
    }

    /**
     * Adds a row of buttons, one per comma-separated data entry in the form resource:label. Each
     * button shows the label and the icon named by the resource, scaled to 32 dp. A button's tag
     * is a selection flag, 1 or 0, then an underscore and the resource name. For the entry
     * cafe:Cafe the chosen button's tag is "1_cafe", and collectValues stores "cafe".
     */
    private void addIconField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_icongroup_container, null);
        TextView title = (TextView) view.findViewById(R.id.tvTitle);
        final LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.llBase);
        linearLayout.setId(id);
        // The "icon" tag is how the colour field code finds this group to retint it.
        linearLayout.setTag("icon");
        title.setTypeface(typeface);
        title.setText(name);

        // Every entry needs a colon, or split(":")[1] throws ArrayIndexOutOfBoundsException. For
        // "a:A,b:B", resourceNames becomes [a, b] and labels becomes [A, B].
        List<String> list = Arrays.asList(source.split(","));
        final List<String> resourceNames = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        for (String s : list) {
            labels.add(s.split(":")[1]);
            resourceNames.add(s.split(":")[0]);
        }

        final int grayColor = k().getColor(R.color.gray);
        for (int i = 0; i < list.size(); i++) {
            final Button button = (Button) LayoutInflater.from(j()).inflate(R.layout.metadata_icongroup, null);
            button.setTypeface(typeface);
            button.setText(labels.get(i));

            Drawable d = IconLoader.getIcon(j(), resourceNames.get(i));

            // The cast expects IconLoader to return a BitmapDrawable. The bitmap is scaled without
            // filtering to a square whose side is 32 dp in pixels.
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            int requiredSize = DimensionUtils.dpToPx(i(), 32);
            bitmap = Bitmap.createScaledBitmap(bitmap, requiredSize, requiredSize, false);

            Drawable drawable = new BitmapDrawable(k(), bitmap);
            // Before any colour field has set selectedColor, the first icon is tinted
            // validatation_red.
            int iconColor = selectedColor == -1 ? k().getColor(R.color.validatation_red) : selectedColor;
            // The icon goes in the end slot, index 2 of getCompoundDrawables (left, top, right,
            // bottom), which is the index every later tint uses.
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            // The first button starts selected, so a group always has a flagged entry unless a
            // saved value matches none of its entries.
            if (i == 0) {
                button.getCompoundDrawables()[2].setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                button.setTag("1" + "_" + resourceNames.get(i));
            } else {
                button.getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                button.setTag("0" + "_" + resourceNames.get(i));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // If no colour has been chosen, the first click fixes selectedColor to
                    // validatation_red. Later icon tints and the colour of later icon groups then
                    // use it as well.
                    if (selectedColor == -1) {
                        selectedColor = k().getColor(R.color.validatation_red);
                    }
                    // Grays and unflags every button in the group, then flags and tints the
                    // clicked one, so exactly one button per group carries the 1 flag.
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View view = linearLayout.getChildAt(i);
                        if (view instanceof Button) {
                            ((Button) view).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                            // substring(1) keeps the "_name" part, so "1_a" becomes "0_a".
                            view.setTag("0" + ((String) view.getTag()).substring(1));
                        }
                        ((Button) v).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    v.setTag("1" + ((String) v.getTag()).substring(1));
                }
            });

            linearLayout.addView(button);
        }

        // The default first-button selection is cleared before the saved one is applied. If no tag
        // ends with the saved name, no button stays flagged and collectValues stores nothing for
        // this id.
        if (savedValues.containsKey(id)) {
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View view1 = linearLayout.getChildAt(i);
                if (view1 instanceof Button) {
                    ((Button) view1).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
                    view1.setTag("0" + ((String) view1.getTag()).substring(1));
                }
            }

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View view1 = linearLayout.getChildAt(i);
                if (view1 instanceof Button) {
                    if (((String) view1.getTag()).endsWith(savedValues.get(id))) {
                        ((Button) view1).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                        view1.setTag("1" + ((String) view1.getTag()).substring(1));
                    }
                }
            }
        }
        iconGroups.add(linearLayout);
        containerTable.addView(view);
    }

    /**
     * Adds a radio group with one button per comma-separated option. The group carries the row id,
     * so collectValues keys the checked text by it. A saved value checks the option whose text
     * equals it exactly.
     */
    private void addRadioField(String name, int id, String source) {

        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_radiogroup_container, null);

        TextView textView = (TextView) view.findViewById(R.id.metaradiogroup_container_NameLable);
        textView.setTypeface(typeface);
        textView.setText(name);
        List<String> stringList = splitOptions(source);

        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.metadata_radiogroup_container);
        radioGroup.setId(id);
        for (String n : stringList) {

            View radioButton = LayoutInflater.from(j()).inflate(R.layout.metadata_radiobutton, null);
            ((RadioButton) radioButton).setText(n);
            radioGroup.addView(radioButton);
            // check runs after addView, so the button is already a child of the group when it is
            // checked.
            if (savedValues.containsKey(id) && n.equals(savedValues.get(id))) {
                radioGroup.check(radioButton.getId());
            }
        }

        radioGroups.add(radioGroup);

        containerTable.addView(view);
    }

    /**
     * Adds a spinner over the comma-separated options. A saved value selects its exact match.
     * Otherwise the spinner stays at position 0, and collectValues saves that first option even if
     * the user never touched the spinner.
     */
    private void addDropdownField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_spinner, null);
        final Spinner spinner = (Spinner) view.findViewById(R.id.metaspinner_spinner);
        TextView textView = (TextView) view.findViewById(R.id.metaspinner_NameLable);
        textView.setTypeface(typeface);
        textView.setText(name);

        ArrayList<String> stringList = splitOptions(source);
        CategoryAdapter CategoryAdapter = new CategoryAdapter(j());
        CategoryAdapter.addAll(stringList);
        spinner.setAdapter(CategoryAdapter);
        spinner.setId(id);
        if (savedValues.containsKey(id)) {
            int index = stringList.indexOf(savedValues.get(id));
            if (index != -1) {
                spinner.setSelection(index);
            }
        }
        spinners.add(spinner);
        containerTable.addView(view);
    }

    /**
     * Adds a labelled group with one checkbox per option. Every checkbox in the group gets the
     * same row id, and collectValues reads that id from the first one.
     */
    private void addCheckboxListField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_checkbox_container, null);
        TextView textView = (TextView) view.findViewById(R.id.metacheck_container_NameLable);
        textView.setText(name);
        textView.setTypeface(typeface);
        List<String> stringList = splitOptions(source);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.metadata_checkbox_container);
        List<CheckBox> checkBoxList = new ArrayList<>();
        for (String n : stringList) {

            View checkbox = LayoutInflater.from(j()).inflate(R.layout.metadata_checkbox, null);
            CheckBox checkBox = (CheckBox) checkbox.findViewById(R.id.metadata_Checkbox);
            checkBox.setText(n);
            checkBox.setId(id);
            checkBox.setTypeface(typeface);
            // The saved value is the checked labels joined with commas. A box is checked when that
            // string contains its label anywhere, so with the saved value "Red,Green," the boxes
            // Red and Green are checked.
            if (savedValues.containsKey(id)) {
                if (savedValues.get(id).contains(n)) {
                    checkBox.setChecked(true);
                }

            }
            checkBoxList.add(checkBox);
            linearLayout.addView(checkbox);
        }
        checkBoxGroups.add(checkBoxList);
        containerTable.addView(view);
    }

    /**
     * Adds a single checkbox labelled by name, with the data column kept in its tag. When checked,
     * collectValues stores that tag. Any saved entry for the id checks the box, whatever the entry
     * holds.
     */
    private void addCheckboxField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_checkbox, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.metadata_Checkbox);
        checkBox.setText(name);
        checkBox.setId(id);
        checkBox.setTypeface(typeface);
        checkBox.setTag(source);
        if (savedValues.containsKey(id)) {
            checkBox.setChecked(true);
        }
        checkBoxes.add(checkBox);
        containerTable.addView(view);
    }

    private void addTextField(String name, int id, String fieldName) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_textbox, null);
        TextView textView = (TextView) view.findViewById(R.id.metatext_NameLable);
        textView.setText(name);
        textView.setTypeface(typeface);
        EditText editText = (EditText) view.findViewById(R.id.metatext_Name);
        editText.setTypeface(typeface);
        editText.setId(id);
        // For the title field the text defaults to the layer's title, or to "-" when the title is
        // null or contains "null" in any letter case.
        if ("title".equals(fieldName)) {
            // skip missing layer titles
            String iconName = IconLoader.getLayerTitle(j(), ((AddPointActivity) j()).getLayerId());
            if (iconName == null || iconName.toLowerCase(Locale.US).contains("null")) {
                iconName = "-";
            }
            editText.setText(iconName);
        }
        // A saved value replaces the title default, so edits made before leaving the page are
        // kept.
        if (savedValues.containsKey(id)) {
            editText.setText(savedValues.get(id));
        }
        textFields.add(editText);
        containerTable.addView(view);
    }

    /**
     * Works like addTextField, but the title default is the layer title plus a trailing space,
     * with the cursor placed after it. A null title yields the text "null " here.
     */
    private void addBigTextField(String name, int id, String fieldName) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_bigtextbox, null);
        TextView textView = (TextView) view.findViewById(R.id.metatext_NameLable);
        textView.setText(name);
        textView.setTypeface(typeface);
        EditText editText = (EditText) view.findViewById(R.id.metatext_Name);
        editText.setTypeface(typeface);
        editText.setId(id);
        if ("title".equals(fieldName)) {
            editText.setText(IconLoader.getLayerTitle(j(), ((AddPointActivity) j()).getLayerId()) + " ");
            editText.setSelection(editText.length());
        }
        if (savedValues.containsKey(id)) {
            editText.setText(savedValues.get(id));
        }
        textFields.add(editText);
        containerTable.addView(view);
    }

    /**
     * The wrapper is tagged "image" so setImageFromUri can find it. The ImageView gets the row id,
     * and its tag holds the image URI string that collectValues saves. A click requests
     * WRITE_EXTERNAL_STORAGE with request code 1 on API 23 and above when it is not granted. The
     * picker is shown in either case; the camera entry checks isWritePermissionGranted itself.
     */
    private void addImageField(String name, int id, String source) {
        View view = LayoutInflater.from(j()).inflate(R.layout.metadata_imagebox, null);
        view.setTag("image");
        TextView textView = (TextView) view.findViewById(R.id.metatext_NameLable);
        textView.setText(name);
        textView.setTypeface(typeface);
        final ImageView imageView = (ImageView) view.findViewById(R.id.metaimage_Name);
        imageView.setId(id);
        if (savedValues.containsKey(id)) {
            imageView.setTag(savedValues.get(id));
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (j().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        a(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x01);
                    }

                }
                showImagePicker(imageView);
            }
        });
        imageViews.add(imageView);
        containerTable.addView(view);
    }

    /**
     * Loads the bitmap from the URI and sets it on every direct ImageView child of the first view
     * tagged "image". The URI string is stored in the tag so collectValues saves it. With no image
     * field on the form, nothing is changed after loading.
     */
    public void setImageFromUri(String uri) {
        Uri imageUri = Uri.parse(uri);
        Bitmap bitmap = BitmapHelper.loadBitmap(i(), imageUri);
        View viewWithTag = containerTable.findViewWithTag("image");
        if (viewWithTag != null && viewWithTag instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) viewWithTag;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof ImageView) {
                    ((ImageView) viewGroup.getChildAt(i)).setImageBitmap(bitmap);
                    viewGroup.getChildAt(i).setTag(uri);
                }
            }

        }
    }

    /**
     * Opens a modal popup anchored to the image. Position 0 is the camera entry and position 1 the
     * gallery entry, matching the order they are added.
     */
    private void showImagePicker(View anchor) {
        ListPopupWindow listPopupWindow = new ListPopupWindow(j());
        OptionAdapter optionAdapter = new OptionAdapter(j());
        optionAdapter.add(new OptionItem(a(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
        optionAdapter.add(new OptionItem(a(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
        listPopupWindow.setAdapter(optionAdapter);
        listPopupWindow.setAnchorView(anchor);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        if (((AddPointActivity) j()).isWritePermissionGranted())
                            openCamera();
                        else
                            Toast.makeText(j(), R.string.write_sd_permission_not_granted, Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        openGallery();
                        break;
                    default:
                        break;
                }
            }
        });
        listPopupWindow.show();
    }

    private void openCamera() {
        ActivityHandler.pickImage(j(), 0, false, false, 1000);
    }

    private void openGallery() {
        ActivityHandler.pickImage(j(), 1, false, false, 1000);
    }

    /**
     * Splits on commas without trimming, so "A, B" gives "A" and " B". String.split drops trailing
     * empty strings, so "A,B," gives two options. The result is a mutable ArrayList.
     */
    private ArrayList<String> splitOptions(String source) {
        ArrayList<String> stringList = new ArrayList<>();
        stringList.addAll(Arrays.asList(source.split(",")));
        return stringList;
    }

    /**
     * Continues only when saveToDatabase returns a positive id; on 0 the activity stays open and
     * no message is shown. The mode decides what PoiStore records: modes 3, 7 and 11 mark the
     * point edited under the new id and the old point id. Mode 8 marks the new id added, marks the
     * old point deleted and removes it through MetadataDao. Mode 12 records nothing. Any other
     * mode marks the new id added.
     */
    private void saveAndFinish() {

        int newId = saveToDatabase();

        if (newId > 0) {

            switch (((AddPointActivity) j()).getMode()) {
                case 3:
                case 7:
                case 11:

                    /**
                     * update added point status
                     */
                    PoiStore.getInstance(j()).markEdited(newId, ((AddPointActivity) j()).getPointId());

                    break;

                case 8:

                    /**
                     * update added point status
                     */
                    PoiStore.getInstance(j()).markAdded(newId);

                    // A failure in the mode-8 delete is printed and does not stop the result from
                    // being returned.
                    try {
                        /*
                         * update deleted point status
                         */
                        PoiStore.getInstance(j()).markDeleted(((AddPointActivity) j()).getPointId());
                        MetadataDao metadataDao = new MetadataDao(j());

                        /*
                         * deleting the point from metadata
                         */
                        metadataDao.deletePoint(((AddPointActivity) j()).getPointId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 12:

                    break;

                default:
                    /**
                     * update added point status
                     */
                    PoiStore.getInstance(j()).markAdded(newId);
            }

            /**
             * sending back the layer, id and position of the point to the calling activity
             */
            Intent data = new Intent();
            data.putExtra("layer_id", ((AddPointActivity) j()).getLayerId());
            // point_id is -1 in mode 8 because the old point has been deleted. x and y are the
            // same position that was saved.
            if (((AddPointActivity) j()).getMode() == 8)
                data.putExtra("point_id", -1);
            else
                data.putExtra("point_id", ((AddPointActivity) j()).getPointId());
            data.putExtra("x", ((AddPointActivity) j()).getPosX());
            data.putExtra("y", ((AddPointActivity) j()).getPosY());
            // setResult runs before finish so the caller receives this intent.
            j().setResult(Activity.RESULT_OK, data);
            j().finish();

            if (((AddPointActivity) j()).getMode() == 12)
                Toast.makeText(j(), R.string.event_successfully_added, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(j(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Modes 3, 11 and 7 update the existing point with the current position and values. Every
     * other mode, including 6 and 8, inserts a new point for the layer under the current user's id
     * and name. Status 1 is then set on the returned id. Any exception is printed and yields 0,
     * which stops saveAndFinish.
     */
    private int saveToDatabase() {
        int id = 0;
        try {

            /*
             * collecting values
             */
            Map<Integer, String> tempMetadata = collectValues();
            MapPos mapPos = new MapPos(((AddPointActivity) j()).getPosX(), ((AddPointActivity) j()).getPosY());
            MetadataDao metadataDao = new MetadataDao(j());
            UserProfile userProfile = UserProfile.getInstance(j());

            if (((AddPointActivity) j()).getMode() == 3 || ((AddPointActivity) j()).getMode() == 11 || ((AddPointActivity) j()).getMode() == 7) {
                id = metadataDao.updatePoint(((AddPointActivity) j()).getPointId(), mapPos, tempMetadata);

                // In the update modes status 1 is set on the existing point id here, and again on
                // the returned id below.
                metadataDao.setStatus(((AddPointActivity) j()).getPointId(), 1);
            } else {

                /*
                 * inserting received values to the database
                 */
                id = metadataDao.insertPoint(mapPos, ((AddPointActivity) j()).getLayerId(), true, userProfile.getUserId(), userProfile.getUserName(), 0, 0, 0, null, 0, tempMetadata, false);
            }

            metadataDao.setStatus(id, 1);

        } catch (Exception e) {
            e.printStackTrace();
            id = 0;
        }
        return id;
    }

    /**
     * Builds the id-to-string map from the widget lists. Fields with nothing selected, or with
     * only blank text, get no entry. Kinds are read in a fixed order: colours, icons, images,
     * text, checkbox groups, checkboxes, spinners, radio groups. If two widgets share an id, the
     * later kind overwrites the earlier one.
     */
    private Map<Integer, String> collectValues() {
        Map<Integer, String> tempMetadata = new HashMap<>();

        /*
         * collecting selected colors
         */
        for (ImageButton imageButton : colorButtons) {
            tempMetadata.put(imageButton.getId(), String.valueOf(imageButton.getTag()));
        }

        /*
         * collecting selected icons
         */
        for (LinearLayout linearLayout : iconGroups) {
            int id = linearLayout.getId();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                if (linearLayout.getChildAt(i) instanceof Button && linearLayout.getChildAt(i).getTag() != null) {
                    // substring(2) drops the flag and the underscore, so "1_a" stores "a". A group
                    // with no flagged button adds no entry.
                    if (((String) linearLayout.getChildAt(i).getTag()).startsWith("1")) {
                        tempMetadata.put(id, ((String) linearLayout.getChildAt(i).getTag()).substring(2));
                    }
                }
            }
        }

        /*
         * collecting selected images
         */
        for (ImageView imageView : imageViews) {
            int id = imageView.getId();
            // Only a String tag is saved, so an image field the user never filled adds no entry.
            if (imageView.getTag() != null && imageView.getTag() instanceof String) try {
                tempMetadata.put(id, (String) imageView.getTag());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * collecting text from text fields
         */
        for (EditText editText : textFields) {
            int id = editText.getId();
            String tag;
            /*
             * using the layer's title as the default value if the title is empty
             */
            if ("title".equals(getFieldName(id)) && editText.getText().length() == 0) {
                tag = IconLoader.getLayerTitle(j(), ((AddPointActivity) j()).getLayerId());
            } else {
                tag = editText.getText().toString();
            }
            if (tag != null) {
                if (!tag.trim().equals("")) {
                    tempMetadata.put(id, tag);
                }
            }
        }

        /*
         * collecting checked items from checkBox lists
         */
        for (List<CheckBox> checkBoxList :
                checkBoxGroups) {
            int id = checkBoxList.get(0).getId();
            String tag = "";
            for (CheckBox checkBox :
                    checkBoxList) {
                if (checkBox.isChecked()) {
                    // The stored string keeps a trailing comma, for example "Red,Green,", which
                    // addCheckboxListField later matches with contains.
                    tag += checkBox.getText() + ",";
                }
            }
            if (!tag.trim().equals("")) {
                tempMetadata.put(id, tag);
            }
        }

        /*
         * collecting checked items from checkBoxes
         */
        for (CheckBox checkBox :
                checkBoxes) {
            int id = checkBox.getId();
            if (checkBox.isChecked()) {
                String tag = checkBox.getText().toString();
                if (!tag.trim().equals("")) {
                    // The data column kept in the tag is stored in preference to the label text.
                    // The label is only used to require a non-blank checkbox.
                    if (checkBox.getTag() != null && checkBox.getTag() instanceof String) {
                        tempMetadata.put(id, (String) checkBox.getTag());
                    } else tempMetadata.put(id, tag);
                }
            }
        }

        /*
         * collecting selected items from spinners
         */
        for (Spinner spinner :
                spinners) {
            int id = spinner.getId();
            // Reads the adapter item at the selected position, which is 0 unless the user or a
            // saved value changed it.
            String tag = spinner.getAdapter().getItem(spinner.getSelectedItemPosition()).toString();
            if (tag != null) {
                if (!tag.trim().equals("")) {
                    tempMetadata.put(id, tag);
                }
            }
        }

        /*
         * collecting selected items from radio groups
         */
        for (RadioGroup radioGroup :
                radioGroups) {
            int id = radioGroup.getId();
            // A group with no checked button returns -1 from getCheckedRadioButtonId, so
            // findViewById gives null and the field is skipped. Saved radio values are
            // re-checked when the form is built.
            RadioButton selectedRadioButton = (RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (selectedRadioButton == null) {
                continue;
            }
            String tag = selectedRadioButton.getText().toString();
            if (!tag.trim().equals("")) {
                tempMetadata.put(id, tag);
            }
        }

        return tempMetadata;
    }

    /**
     * Looks up the fieldName column for a row id. It returns "" when no row matches or on
     * SQLException, and "" never equals "title", so the title fallback is skipped in both cases.
     */
    private String getFieldName(int id) {
        try {
            String query = "select fieldName from metadata_dic where id = ?";
            PreparedStatement preparedStatement = DatabaseHelper.getConnection(j()).prepareStatement(query);
            preparedStatement.setInt(1, id);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getString(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

}
