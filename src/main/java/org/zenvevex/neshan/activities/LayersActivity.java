/*
 * Shows a searchable list of map layers grouped by category and lets the user switch each layer on
 * or off. initData starts a LayerLoadTask that reads every active layer from the database off the
 * main thread. Typing in the search box, after a 500 ms pause, or speech input starts a filtered
 * load instead. Each load clears and refills the shared categoryNames list and layersByCategory
 * map, then buildCategoryViews redraws one collapsible row per category. toggleCategory builds a
 * category's layer rows the first time it runs for it, and flipping a switch hands the layer and
 * its new state to LayerController through LayerToggleTask.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.client.common.actions.CategoryClickListener;
import app.base.BaseActivity;
import app.core.AppUtils;
import app.data.ServiceFactory;
import app.map.TypefaceHelper;
import app.map.ViewUtils;
import app.map.layer.LayerController;
import map.place.GeoLayerRequest;

import org.zenvevex.neshan.map.tools.GeoType;
import org.zenvevex.neshan.traffic.tehran.R;

public class LayersActivity extends BaseActivity {
    
    public EditText searchWordInput;
    public ProgressBar searchProgress;
    /**
     * Category names in the order they are first met in the query results, which follows category
     * order; the HashMap keys alone would lose that order.
     */
    public List<String> categoryNames;
    /**
     * Layers per category name, filled by LayerLoadTask on a background thread and read on the
     * main thread in onPostExecute; each load clears it first.
     */
    public HashMap<String, List<GeoLayerRequest>> layersByCategory;
    public LinearLayout categoryContainer;
    public ImageButton closeButton, doneButton, clearSearchButton, speechButton;
    
    /**
     * While backDisabled is true, onBackPressed does nothing. loading is true from a task's
     * onPreExecute to its onPostExecute, and the debounced search skips starting another load
     * while it is set.
     */
    public boolean backDisabled = false, loading = false;
    
    @Override
    public void initViews() {
        // The layout must be set before any findViewById call, or every lookup below returns null.
        setContentView(R.layout.activity_layers);
        categoryContainer = (LinearLayout) findViewById(R.id.llCategory);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        doneButton = (ImageButton) findViewById(R.id.ibDone);
        clearSearchButton = (ImageButton) findViewById(R.id.ibClearSearchWord);
        speechButton = (ImageButton) findViewById(R.id.ibSpeechToText);
        RelativeLayout searchBox = (RelativeLayout) findViewById(R.id.rlSearch);
        searchWordInput = (EditText) findViewById(R.id.etSearchWord);
        searchProgress = (ProgressBar) findViewById(R.id.pbSearch);
        // Created empty here; later loads clear and reuse these same instances rather than
        // replacing them.
        categoryNames = new ArrayList<String>();
        layersByCategory = new HashMap<String, List<GeoLayerRequest>>();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recognizer or missing data leaves the search text unchanged.
        if (resultCode == RESULT_OK && data != null) {
            // Accepts request codes 2500 to 2502, and the speech button uses 2500. The first
            // result is the recognizer's best match, and setting it as text fires the debounced
            // search just as typing would.
            if (requestCode >= 2500 && requestCode < 2503) {
                ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                searchWordInput.setText(texts.get(0));
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // While backDisabled is true, both the back key and the close button, which calls this
        // method, are ignored.
        if (backDisabled)
            return;
        
        // Back first clears a non-empty search, which reloads all layers through the text watcher;
        // only a back press with an empty box closes the screen.
        if (searchWordInput.getText().length() > 0) {
            searchWordInput.setText("");
        } else {
            finish();
        }
    }
    
    @Override
    public void initListeners() {
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        
        searchWordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                
            }
            
            // One timer per watcher; it is replaced on each edit because a cancelled Timer cannot
            // schedule new tasks.
            private Timer timer=new Timer();
            @Override
            public void afterTextChanged(final Editable editable) {
                // Debounce: each edit cancels the pending search and schedules a new one 500 ms
                // out, so typing "bus" quickly runs one search for "bus" rather than three.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the timer's own thread, so the task is started
                                // on the main thread, where an AsyncTask must be executed and
                                // where its callbacks touch views.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // If a load is still running, this search is dropped
                                        // rather than queued. The text is read again here so the
                                        // latest trimmed text is used.
                                        if (!loading)
                                            new LayerLoadTask(
                                                    searchWordInput.getText().toString().trim()).execute();
                                    }
                                });
                            }
                        },
                        500);
                
            }
        });
        
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the watcher, which reloads the full list after the 500
                // ms delay.
                if (searchWordInput.getText().length() > 0)
                    searchWordInput.setText("");
                clearSearchButton.setVisibility(View.GONE);
            }
        });
        
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2500 falls in the range onActivityResult accepts, so the spoken
                // text ends up in the search box.
                AppUtils.startVoiceRecognition(LayersActivity.this, "صحبت کنید", 2500);
            }
        });
        
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    
    @Override
    public void initData() {
        // An empty query loads every layer. The thread pool executor lets this first load run
        // alongside other AsyncTasks, unlike the plain execute used by the search path.
        new LayerLoadTask("").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    public void initToolbar() {
        Drawable background= doneButton.getBackground();
        // mutate gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background resource.
        background.mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }
    
    /**
     * Loads the layers for one query in the background, then rebuilds the category list; an empty
     * query means all layers.
     */
    public class LayerLoadTask extends AsyncTask<Void, Void, Void> {
        
        public String query;
        
        public LayerLoadTask(String query) {
            this.query = query;
        }
        
        @Override
        public Void doInBackground(Void... voids) {
            try {
                // The query arrives trimmed from the watcher, so whitespace-only input counts as
                // empty and loads everything.
                if (query.length() > 0)
                    searchLayers(query);
                else
                    loadAllLayers();
            } catch (SQLException e) {
                // On a database error the collections stay as they were left, empty or partly
                // filled, and onPostExecute still redraws from them.
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Start loading anim
            loading = true;
            searchProgress.setVisibility(View.VISIBLE);
            clearSearchButton.setVisibility(View.GONE);
            
            // Clear data
            categoryNames.clear();
            // Clearing runs on the main thread before doInBackground starts refilling these shared
            // collections, so results from an earlier load are not mixed in.
            layersByCategory.clear();
        }
        
        /**
         * Lists every layer whose category link is active now and whose category is not a main
         * one, ordered by category order and then by link order.
         */
        public final void loadAllLayers() throws SQLException {
            Connection dbConnection = ServiceFactory.getConnection(LayersActivity.this);
            // has_data is true when the layer has at least one point with is_trap = 0. A null
            // start_date or end_date leaves that side of the date window open.
            ResultSet resultSet = dbConnection.createStatement().executeQuery("SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                    "FROM layers " +
                    "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                    "     JOIN category ON (category.id = cl.category_id) " +
                    "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL) AND category.is_main = false AND layers.flag = -1 " +
                    "ORDER BY category.`order`, cl.`order`");
            while (resultSet.next()) {
                // Keeps a row only when it has data and is either not a point layer or has an id
                // of 10000 or more. With has_data true, a point layer with id 42 is skipped, while
                // a line layer with id 42 or a point layer with id 10001 is kept.
                if (resultSet.getBoolean("has_data") && (resultSet.getInt("id") >= 10000 || ! "point".equals(resultSet.getString("type")))) {// Don't show empty search layers
                    GeoType type;
                    try {
                        // Type matching ignores case, and any unlisted value becomes Custom. A SQL
                        // NULL type makes getString return null, toLowerCase then throws, and the
                        // catch falls back to Point.
                        switch (resultSet.getString("type").toLowerCase()) {
                            case "point":
                                type = GeoType.Point;
                                break;
                            case "line":
                                type = GeoType.Line;
                                break;
                            case "polygon":
                                type = GeoType.Polygon;
                                break;
                            case "online":
                                type = GeoType.Online;
                                break;
                            default:
                                type = GeoType.Custom;
                                break;
                        }
                    } catch (NullPointerException e) {
                        type = GeoType.Point;
                    }
                    
                    // A layer linked to several categories yields one row per link, so it can
                    // appear under more than one category.
                    if (!layersByCategory.containsKey(resultSet.getString("cat"))) {
                        layersByCategory.put(resultSet.getString("cat"), new ArrayList<GeoLayerRequest>());
                        categoryNames.add(resultSet.getString("cat"));
                    }
                    
                    // The arguments are table, geometry type, display name, id, and a flag
                    // computed from the same conditions as the filter above.
                    layersByCategory.get(resultSet.getString("cat")).add(new GeoLayerRequest(resultSet.getString("table"), type, resultSet.getString("name"), resultSet.getInt("id"), (resultSet.getBoolean("has_data") || resultSet.getInt("id") > 9999 || !"point".equals(resultSet.getString("type")))));
                }
            }
            
            resultSet.close();
            dbConnection.close();
        }
        
        /**
         * Runs the same query and row handling as loadAllLayers, narrowed to rows where the
         * category name, alternate layer name or layer name contains the search text.
         */
        public final void searchLayers(String searchQuery) throws SQLException {
            Connection dbConnection = ServiceFactory.getConnection(LayersActivity.this);
            // The numbered parameter ?1 appears three times, so the single value bound below is
            // matched against all three columns.
            PreparedStatement preparedStatement = dbConnection.prepareStatement("SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT * FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
                    "FROM layers " +
                    "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                    "     JOIN category ON (category.id = cl.category_id) " +
                    "WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL) AND category.is_main = false AND layers.flag = -1 " +
                    "AND (category.name LIKE ?1 OR layers.alter_name LIKE ?1 OR layers.name LIKE ?1) " +
                    "ORDER BY category.`order`, cl.`order`");
            if (searchQuery.length() > 0)
                preparedStatement.setString(1, "%" + searchQuery + "%");
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                if (resultSet.getBoolean("has_data") && (resultSet.getInt("id") >= 10000 || ! "point".equals(resultSet.getString("type")))) {// Don't show empty search layers
                    GeoType type;
                    try {
                        switch (resultSet.getString("type").toLowerCase()) {
                            case "point":
                                type = GeoType.Point;
                                break;
                            case "line":
                                type = GeoType.Line;
                                break;
                            case "polygon":
                                type = GeoType.Polygon;
                                break;
                            case "online":
                                type = GeoType.Online;
                                break;
                            default:
                                type = GeoType.Custom;
                                break;
                        }
                    } catch (NullPointerException e) {
                        type = GeoType.Point;
                    }
                    
                    if (! layersByCategory.containsKey(resultSet.getString("cat"))) {
                        layersByCategory.put(resultSet.getString("cat"), new ArrayList<GeoLayerRequest>());
                        categoryNames.add(resultSet.getString("cat"));
                    }
                    
                    layersByCategory.get(resultSet.getString("cat")).add(new GeoLayerRequest(resultSet.getString("table"), type, resultSet.getString("name"), resultSet.getInt("id"), (resultSet.getBoolean("has_data") || resultSet.getInt("id") > 9999 || ! "point".equals(resultSet.getString("type")))));
                }
            }
            
            resultSet.close();
            preparedStatement.close();
            dbConnection.close();
        }
        
        @Override
        public void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground has returned, so reading the
            // collections here comes after all the writes to them.
            loading = false;
            searchProgress.setVisibility(View.GONE);
            // Search results are built with categories opened and the clear button shown; the full
            // list is built collapsed.
            if (query.length() > 0) {
                buildCategoryViews(categoryNames, layersByCategory, true);
                clearSearchButton.setVisibility(View.VISIBLE);
            }
            else
                buildCategoryViews(categoryNames, layersByCategory, false);
        }
    }
    
    /**
     * Replaces the whole list with one inflated row per category, in list order, with 1 dp
     * separator lines between rows.
     */
    public final void buildCategoryViews(List<String> categories, HashMap<String, List<GeoLayerRequest>> layers, boolean searched) {
        categoryContainer.removeAllViews();
        
        // The separator is full width and 1 dp high, inset 8 dp on the left and 24 dp on the
        // right.
        LinearLayout.LayoutParams paramsSep = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getBaseContext(), 1.0F));
        paramsSep.setMargins(ViewUtils.dpToPx(getBaseContext(), 8.0F), 0, ViewUtils.dpToPx(getBaseContext(), 24.0F), 0);

        int sepColor = getResources().getColor(R.color.separator);
        
        for (int i = 0; i < categories.size(); i++) {

            String category = categories.get(i);
            
            final View sepClone;
            final LinearLayout layerWrapper;
            final RelativeLayout layerWrapperMain;
            final TextView categoryTitle;

            // Fill category title
            final View currentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_category, null);
            categoryTitle = (TextView) currentView.findViewById(R.id.tvTitle);
            layerWrapper = (LinearLayout) currentView.findViewById(R.id.llDetail);
            layerWrapperMain = (RelativeLayout) currentView.findViewById(R.id.rlDetail);
            // The tag holds whether the detail area is expanded; it starts false and
            // toggleCategory flips it.
            layerWrapperMain.setTag(false);
            
            categoryTitle.setTypeface(TypefaceHelper.getInstance(getBaseContext()).getRegularTypeface());
            
            categoryTitle.setText(category);
            
            Drawable arrowUpDrawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp);
            Drawable arrowDownDrawable = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp);
            
            // Add arrow to category title
    
            categoryTitle.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
            
            // The drawable is read back from the view and mutated, so the light gray tint applies
            // to this title alone and not to every user of the arrow resource.
            Drawable arrow = categoryTitle.getCompoundDrawables()[0];
            arrow.mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
            
            categoryTitle.setOnClickListener(new CategoryClickListener(this,layerWrapper, layers, category, layerWrapperMain, categoryTitle, arrowUpDrawable, arrowDownDrawable));

            // For search results, the title's click listener fires right away, as if tapped,
            // before the row is added to the container.
            if (searched)
                categoryTitle.performClick();
            
            // Add to views
            categoryContainer.addView(currentView);
            
            // A separator goes only between rows: three categories give two separators, and one
            // category gives none.
            if (i < categories.size() - 1) {
                sepClone = new View(getBaseContext());
                sepClone.setBackgroundColor(sepColor);
                categoryContainer.addView(sepClone, paramsSep);
            }
        }
    }
    
    /**
     * Builds the layer rows of a category the first time they are needed, then flips the section
     * between expanded and collapsed.
     */
    public void toggleCategory(final LinearLayout layerWrapper, HashMap<String, List<GeoLayerRequest>> layers, String category, final RelativeLayout layerWrapperMain, TextView categoryTitle, Drawable arrowUpDrawable, Drawable arrowDownDrawable, final View currentView) {
        // Rows are inflated only while the wrapper is empty, so later calls reuse them. A category
        // with no entry or an empty list builds nothing but still toggles.
        if (layerWrapper.getChildCount() == 0 && layers.get(category)!=null && layers.get(category).size()>0)
            // Create new layer sub-item views
            for (final GeoLayerRequest data : layers.get(category)) {
                final View subItem = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_sub, null);
                
                // Fill subItem info
                TextView title = (TextView) subItem.findViewById(R.id.tvTitle);
                final SwitchCompat statusToggle = (SwitchCompat) subItem.findViewById(R.id.swcStatus);
                
                title.setTypeface(TypefaceHelper.getInstance(getBaseContext()).getRegularTypeface());
                
                title.setText(data.getTitle());
                // The initial switch state comes from the layer manager by layer name. It is set
                // before the change listener is attached, so it does not start a LayerToggleTask.
                statusToggle.setChecked(LayerController.getInstance((MainActivity2) null).getLayerManager().isLayerVisible(data.getName()));
                
                // Handle clicks
                subItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping anywhere on the row flips the switch, which goes through the
                        // same change listener as touching the switch itself.
                        statusToggle.setChecked(! statusToggle.isChecked());
                    }
                });
                statusToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Every change, on or off, starts a separate background task with the
                        // layer and its new state.
                        new LayerToggleTask(data, isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                
                // Add views
                layerWrapper.addView(subItem);
            }
        
        // The tag is read as a boolean, so buildCategoryViews must have set it before the first
        // call.
        if (! (boolean) layerWrapperMain.getTag()) {
            // Show layer items
            layerWrapperMain.setTag(true);

            ViewUtils.expand(layerWrapperMain, 300);
            categoryTitle.setCompoundDrawablesWithIntrinsicBounds(arrowUpDrawable, null, null, null);
        } else {
            // Hide layers
            layerWrapperMain.setTag(false);
            ViewUtils.collapse(layerWrapperMain, 300);
            categoryTitle.setCompoundDrawablesWithIntrinsicBounds(arrowDownDrawable, null, null, null);
        }
        
        
        // Setting new compound drawables replaces the tinted arrow, so the new one is tinted again
        // here.
        Drawable arrow = categoryTitle.getCompoundDrawables()[0];
        arrow.mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
    }
    
    /**
     * Applies one layer's visibility change through LayerController off the main thread.
     */
    public class LayerToggleTask extends AsyncTask<Void, Void, Void> {
        public GeoLayerRequest layer;
        public boolean visible;
        
        public LayerToggleTask(GeoLayerRequest layer, boolean visible) {
            this.layer = layer;
            this.visible = visible;
        }
        
        @Override
        public Void doInBackground(Void... voids) {
            // Nothing is posted back to the UI when this finishes, since the switch already shows
            // the new state.
            LayerController.getInstance((MainActivity2) null).updateLayer(layer, visible);
            return null;
        }
    }
}
