/*
 * Builds the right-hand drawer menu from the application's list of RightMenuItem entries and keeps
 * each row's look and stored on/off state in step with the map. MenuLoadTask sorts and filters the
 * items off the UI thread and hands each one back to the UI thread, where addMenuItem creates
 * separator, expander or toggleable rows. Tapping a row starts a MenuItemUpdateTask, which asks
 * RightMenuActionHandler to apply the item and, only when that call returns true, recolours the
 * row and saves the new state in PrefsStore. The menuViews list is the state these parts share:
 * clear-all, base-map exclusivity and the selection helpers walk it. Once the menu is built,
 * LayerCountTask counts the available layers in the database and shows that count as a shortcut to
 * LayersActivity.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.base.BaseFragment;
import app.ixlafen.ui.IxlaFenFragment;
import app.ixlafen.ui.NearbyFragment;
import app.navigation.args.NavArgs;
import app.core.RightMenuActionHandler;
import app.core.AppUtils;
import app.maptiles.LayerHelper;
import app.map.layer.LayerController;
import app.location.CacheScope;
import app.map.TypefaceHelper;
import app.map.MapLayers;
import app.map.PrefsStore;
import app.map.StringUtils;
import app.map.ViewUtils;
import app.data.ServiceFactory;

import org.h2gis.utilities.SFSUtilities;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;
import org.zenvevex.neshan.traffic.tehran.R;

public class RightDrawerFragment4 extends BaseFragment {
    public TextView titleView;
    public ImageButton clearMapButton;
    public TextView layerCountView;
    public LinearLayout menuLayout;
    /**
     * Holds only the toggleable rows, not separators or expander headers, and each one carries its
     * RightMenuItem as its tag; the clear button, updateItemColors, setItemSelected and
     * selectItemById all depend on that tag being present.
     */
    public List<View> menuViews;
    /**
     * Does the real work of switching an item on or off; it is called only from
     * MenuItemUpdateTask's background thread.
     */
    public RightMenuActionHandler itemManager;
    public View otherLayerView;

    /**
     * grayscaleMatrix (saturation 0) greys out the image icons of inactive rows, and normalMatrix
     * (saturation 1) gives them back their full colour when the rows become active.
     */
    public ColorMatrix grayscaleMatrix, normalMatrix;
    /**
     * Static, so every instance of this fragment shares it; a tap on the title sets it to true.
     */
    public static boolean titleClicked = false;
    @Override
    public View inflateView(LayoutInflater inflater) {
        // Inflating with a null parent means the layout's root layout_* attributes are not applied
        // here. The activity also gets a reference to this fragment, so it can later call
        // setItemSelected or selectItemById.
        View view = inflater.inflate(R.layout.right_drawer_fragment_2,null);
        ((MainActivity2)getActivity()).setRightDrawerFragment(this);

        clearMapButton = (ImageButton) view.findViewById(R.id.ibClearMap);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        otherLayerView = view.findViewById(R.id.vOtherLayer);
        layerCountView = (TextView) view.findViewById(R.id.tvLayerCount);
        menuLayout = (LinearLayout) view.findViewById(R.id.llMenu);
        // The handler keeps the hosting MainActivity2, so this must run after the fragment is
        // attached to its activity.
        itemManager = new RightMenuActionHandler((MainActivity2)getActivity());
        menuViews = new ArrayList<>();

        // Both matrices are built once here and reused by every row's ColorMatrixColorFilter.
        grayscaleMatrix = new ColorMatrix();
        grayscaleMatrix.setSaturation(0);

        normalMatrix = new ColorMatrix();
        normalMatrix.setSaturation(1);

        return view;
    }

    @Override
    public void initViews() {
        // Turns off every active non-sticky row through the same background path a tap uses,
        // passing persist=true so each stored flag also becomes false if the handler accepts it.
        clearMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (View row : menuViews) {
                    RightMenuItem item = (RightMenuItem) row.getTag();


                    // The active check reads the stored flag under the name-derived key, with
                    // item.active supplied as the default, so a row that has never been saved
                    // falls back to its declared initial state. Sticky rows are never switched off
                    // here.
                    if (!item.sticky && PrefsStore.getInstance(getActivity()).getBoolean(CacheScope.RightMenu5, StringUtils.toKey(item.name), item.active)) {
                        startItemUpdate(row, item, false, true);
                    }
                }

                // After queuing the per-row updates, this also asks the layer manager directly to
                // hide its layers; the row tasks run in parallel and may finish after this call.
                LayerController.getInstance((MainActivity2) getActivity()).getLayerManager().hideLayers(false);

                Toast.makeText(getActivity(), "همه لایه\u200cها غیرفعال شدند", Toast.LENGTH_SHORT).show();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleClicked = true;
            }
        });

        // Opens the full layer list; the layer count label set up in LayerCountTask opens the same
        // activity.
        otherLayerView.setOnClickListener(view -> {
            startActivity(new Intent(getActivity(), LayersActivity.class));
        });
    }

    @Override
    public void initListeners() {
        // Building the menu starts here, on the thread pool, and LayerCountTask is chained off its
        // onPostExecute.
        new MenuLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void initData() {
        // mutate() makes the tint apply only to this button's background and not to other views
        // that share the same drawable state.
        clearMapButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Parses a "yyyy MM dd" string with English digits as local midnight of that day and returns
     * true once the current time has passed that moment. Any parse failure, including a null or
     * empty string, is caught and counted as expired, so "expired" is the answer whenever no
     * usable date exists.
     */
    public final boolean isDateExpired(String date) {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH);
            calendar.setTime(simpleDateFormat.parse(date));
            long now = System.currentTimeMillis();
            return now > calendar.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public final void addMenuItem(RightMenuItem item, LinearLayout parent) {
        // Rows are added from task callbacks that can arrive after the fragment has left its
        // activity; without this guard the resource and inflater calls below would have no
        // context.
        if (getActivity() == null || getContext() == null){
            return;
        }

        RightMenuItemType type = item.type;
        // A separator is a 1dp-high ImageButton filled with the separator colour, inset 8dp on the
        // left and 24dp on the right. It is not tagged and not added to menuViews.
        if (type == RightMenuItemType.separator) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(getActivity(), 1));
            lp.setMargins(ViewUtils.dpToPx(getActivity(), 8), 0, ViewUtils.dpToPx(getActivity(), 24), 0);
            ImageButton sp = new ImageButton(getActivity());
            sp.setBackgroundColor(getResources().getColor(R.color.separator));
            parent.addView(sp, lp);
        } else if (type == RightMenuItemType.expander) {
            // An expander header puts a down arrow on the left of the title and the item's named
            // drawable on the right. Its children go into a collapsed container placed directly
            // below it.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.right_drawer_row_2, null);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            v.findViewById(R.id.tvTitle);
            tvTitle.setTypeface(TypefaceHelper.getInstance(getActivity()).getRegularTypeface());
            tvTitle.setText(item.name);
            int resID = getResources().getIdentifier(item.icon, "drawable", getActivity().getPackageName());
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, getActivity().getResources().getDrawable(resID), null);
            tvTitle.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            tvTitle.setTextColor(getResources().getColor(R.color.theme_color));
            parent.addView(v);
            // The container starts GONE with width MATCH_PARENT (-1) and height 0, and is indented
            // by 12dp on the right. The toggle below shows and hides it.
            LinearLayout expanderContent = new LinearLayout(getActivity());
            expanderContent.setOrientation(LinearLayout.VERTICAL);
            expanderContent.setPadding(0, 0, ViewUtils.dpToPx(getActivity(), 12), 0);
            expanderContent.setVisibility(View.GONE);
            parent.addView(expanderContent, new LinearLayout.LayoutParams(-1, 0));
            // The recursion runs through the same three cases. Plain child rows therefore still
            // join menuViews and restore their saved state, even while the container is hidden,
            // and nested expanders are possible.
            for (RightMenuItem child : item.child) {
                addMenuItem(child, expanderContent);
            }
            // The header's tag is its container, not a RightMenuItem; this is why headers must
            // stay out of menuViews, whose users cast tags to RightMenuItem.
            v.setTag(expanderContent);
            // Toggles the child rows and flips the arrow icon accordingly
            v.setOnClickListener(view -> {
                // The right-hand icon is looked up again on each tap, because
                // setCompoundDrawablesWithIntrinsicBounds replaces both drawables when the arrow
                // changes.
                int arrowSrcRes = getActivity().getResources().getIdentifier(item.icon, "drawable", getActivity().getPackageName());
                TextView title = (TextView) view.findViewById(R.id.tvTitle);
                View content = (View) view.getTag();
                // isShown() is false while the container or any ancestor is hidden, so the first
                // tap expands it (300 ms) and shows the up arrow, and the next tap collapses it
                // and restores the down arrow.
                if (!content.isShown()) {
                    ViewUtils.expand(content, 300);
                    title.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, getActivity().getResources().getDrawable(arrowSrcRes), null);
                    title.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    title.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                } else {
                    ViewUtils.collapse(content, 300);
                    title.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, getActivity().getResources().getDrawable(arrowSrcRes), null);
                    title.getCompoundDrawables()[0].mutate().setColorFilter(getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    title.getCompoundDrawables()[2].mutate().setColorFilter(getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

                }
            });
        } else {
            // A plain row's icon is chosen by item.icon. A value containing "http" in any case is
            // downloaded. Any other value except "assets" is a drawable resource name shown on the
            // title's right. "assets" with a non-empty tag draws the layer's own icon in ivIcon.
            // "assets" without a tag leaves the row without an icon.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.right_drawer_row_2, null);
            ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
            TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvTitle.setTypeface(TypefaceHelper.getInstance(getActivity()).getRegularTypeface());
            tvTitle.setText(item.name);
            if (StringUtils.isNotEmpty(item.icon)) {
                if (item.icon.toLowerCase().contains("http")) {
                    // The download runs on a plain thread because network access is not allowed on
                    // the UI thread; the result is applied through post(). If it fails with an
                    // IOException, the icon stays empty.
                    new Thread(() -> {
                        try {
                            Drawable ic = ViewUtils.loadDrawable(item.icon);
                            // Image icons of non-action rows start greyed out. The 16dp/72dp
                            // padding makes room for ivIcon; it is applied only once an image is
                            // actually set.
                            ivIcon.post(() -> {
                                ivIcon.setImageDrawable(ic);
                                if (item.type != RightMenuItemType.action) {
                                    ivIcon.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
                                }
                                tvTitle.setPadding(ViewUtils.dpToPx(getActivity(), 16), 0, ViewUtils.dpToPx(getActivity(), 72), 0);
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }).start();
                } else if (!item.icon.equals("assets")) {
                    int resID = getResources().getIdentifier(item.icon, "drawable", getActivity().getPackageName());
                    tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(resID), null);
                    if (item.type == RightMenuItemType.action) {
                        tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        tvTitle.setTextColor(getResources().getColor(R.color.theme_color));
                    } else {
                        tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag)) {
                    Drawable ic = LayerHelper.getLayerDrawable(getActivity(), item.tag);
                    ivIcon.setImageDrawable(ic);
                    if (item.type != RightMenuItemType.action) {
                        ivIcon.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
                    }
                    tvTitle.setPadding(ViewUtils.dpToPx(getActivity(), 16), 0, ViewUtils.dpToPx(getActivity(), 72), 0);
                }
            }
            // This tag makes the row usable by menuViews' users and by the click listener, which
            // reads the item back from the view.
            v.setTag(item);
            v.setOnClickListener(view -> {
                RightMenuItem menuItem = (RightMenuItem) view.getTag();
                String action = menuItem.selectType;
                // Only the "gravesSearch" and "nearbyBus" keys open a screen and stop here. The
                // nearby screen is centred on the map's current focus position. Other openFragment
                // items fall through to the toggle logic below.
                if (action != null && action.equals("openFragment")) {
                    if (menuItem.key.equals("gravesSearch")) {
                        ((MainActivity2) getActivity()).navigateTo(new IxlaFenFragment(), new Bundle(), "search");
                        return;
                    } else if (menuItem.key.equals("nearbyBus")) {
                        ((MainActivity2) getActivity()).navigateTo(new NearbyFragment(), NavArgs.pointArgs(((MainActivity2) getActivity()).getMapView().getFocusPos(), null, true), "nearBy");
                        return;
                    }
                }

                // The connectivity check runs on every tap, before the sticky test, although its
                // result is used only when an inactive item that needs the server is being
                // switched on.
                boolean isOnline = AppUtils.isPingOnline(getActivity());
                boolean isActive = PrefsStore.getInstance(getActivity()).getBoolean(CacheScope.RightMenu5, StringUtils.toKey(menuItem.name), menuItem.active);
                // Sticky rows ignore taps completely. For the others, an inactive row is switched
                // on, or refused with a long toast when item.online is set and the ping fails, and
                // an active row is switched off. Both directions persist the new state.
                if (!menuItem.sticky) {
                    if (!isActive) {
                        if (menuItem.online && !isOnline) {
                            Toast.makeText(getActivity(), R.string.server_access_error, Toast.LENGTH_LONG).show();
                        } else {
                            startItemUpdate(view, menuItem, true, true);
                        }
                    } else {
                        startItemUpdate(view, menuItem, false, true);
                    }
                }
            });
            parent.addView(v);

            // Any row that is stored as active, or is sticky, is switched on again as soon as it
            // is added. persist=false, so restoring does not rewrite the stored flag.
            menuViews.add(v);
            if (PrefsStore.getInstance(getActivity()).getBoolean(CacheScope.RightMenu5, StringUtils.toKey(item.name), item.active) || item.sticky) {
                startItemUpdate(v, item, true, false);
            }
        }
    }

    /**
     * Each call starts its own AsyncTask on the parallel thread pool, so several updates for
     * different rows, or even the same row, can run at once and finish in any order.
     */
    public final void startItemUpdate(View view, RightMenuItem item, boolean turnOn, boolean doOnline) {
        new MenuItemUpdateTask(view, item, turnOn, doOnline).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * openFragment rows never change colour. Text turns the theme colour when active and dark grey
     * when not. Downloaded or asset image icons switch between the full-colour and greyscale
     * matrices, resource icons have their right compound drawable tinted, and a tagless "assets"
     * row changes only its text colour.
     */
    public final void updateItemColors(View view, RightMenuItem item, boolean active) {
        String selectType = item.selectType;
        if (selectType != null && selectType.equals("openFragment")) {
            return;
        }
        TextView title = (TextView) view.findViewById(R.id.tvTitle);
        ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
        if (active) {
            title.setTextColor(getResources().getColor(R.color.theme_color));
            if (item.icon.toLowerCase().contains("http") || (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag))) {
                iv.setColorFilter(new ColorMatrixColorFilter(normalMatrix));
            } else if (!item.icon.equals("assets")) {
                if (title.getCompoundDrawables()[2] != null) {
                    title.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                }
            }
            // Only one base map can be active: deactivate the others
            if (item.type == RightMenuItemType.baseMap) {
                for (View child : menuViews) {
                    if (child.getTag() != null && child.getTag() instanceof RightMenuItem) {
                        RightMenuItem childItem = (RightMenuItem) child.getTag();
                        if (childItem.type == RightMenuItemType.baseMap) {
                            // equals is used on the tags, so the row for this same item is
                            // skipped, and every other base-map row is cleared.
                            if (!child.getTag().equals(item)) {
                                TextView titleChild = (TextView) child.findViewById(R.id.tvTitle);
                                titleChild.setTextColor(getResources().getColor(R.color.dark_gray));
                                if (titleChild.getCompoundDrawables()[2] != null) {
                                    titleChild.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                                }
                                PrefsStore.getInstance(getActivity()).putBoolean2(CacheScope.RightMenu5, StringUtils.toKey(childItem.name), false);
                            }
                        }
                    }
                }
            }
        } else {
            title.setTextColor(getResources().getColor(R.color.dark_gray));
            if (item.icon.toLowerCase().contains("http") || (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag))) {
                iv.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
            } else if (!item.icon.equals("assets")) {
                if (title.getCompoundDrawables()[2] != null) {
                    title.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }
    }

    /**
     * Despite its name, this marks the matching row or rows as inactive: dark-grey text and icon.
     * When saveState is set, it also stores false for that item. The handler is not called, so
     * this only brings the menu in line with a change made elsewhere.
     */
    public void setItemSelected(RightMenuItem item, boolean saveState) {
        for (View child : menuViews) {
            if (child.getTag() != null && child.getTag() instanceof RightMenuItem) {
                RightMenuItem childItem = (RightMenuItem) child.getTag();
                if (childItem.equals(item)) {
                    TextView titleChild = (TextView) child.findViewById(R.id.tvTitle);
                    titleChild.setTextColor(getResources().getColor(R.color.dark_gray));
                    if (titleChild.getCompoundDrawables()[2] != null) {
                        titleChild.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    }

                    if (saveState) {
                        PrefsStore.getInstance(getActivity()).putBoolean2(CacheScope.RightMenu5, StringUtils.toKey(childItem.name), false);
                    }
                }
            }
        }
    }

    /**
     * For each row whose item has this id, the row is cleared and saved as off only when its
     * stored flag says active but the layer manager reports the layer named by item.tag as not
     * visible. Rows that already agree with the map are left alone.
     */
    public void selectItemById(int id) {
        for (View child : menuViews) {
            RightMenuItem menuItem = (RightMenuItem) child.getTag();
            if (menuItem.id == id) {
                if (PrefsStore.getInstance(getActivity()).getBoolean(CacheScope.RightMenu5, StringUtils.toKey(menuItem.name), menuItem.active) && !LayerController.getInstance((MainActivity2) getActivity()).getLayerManager().isLayerVisible(menuItem.tag))
                    setItemSelected(menuItem, true);
            }
        }
    }

    /**
     * selected is the target on/off state, and persist controls whether an accepted change is
     * written to PrefsStore. The handler call runs on the pool thread, and the recolouring and map
     * refresh go back to the UI thread.
     */
    public class MenuItemUpdateTask extends AsyncTask<Void, Void, Void> {
        public View view;
        public RightMenuItem item;
        public boolean selected;
        public boolean persist;

        public MenuItemUpdateTask(View view, RightMenuItem item, boolean selected, boolean persist) {
            this.view = view;
            this.item = item;
            this.selected = selected;
            this.persist = persist;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // All follow-up depends on this return value: when it is false, the row keeps its
            // colours and nothing is saved.
            boolean error = itemManager.handleItem(item, selected, persist);

            // publishProgress queues the recolour on the UI thread, and the save below happens
            // right away on this thread. Items marked ignoreSave change colour but their stored
            // flag is never written.
            if (error) {
                publishProgress();

                if (persist && !item.ignoreSave) {
                    PrefsStore.getInstance(getActivity()).putBoolean2(CacheScope.RightMenu5, StringUtils.toKey(item.name), selected);
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            // isReady() guards against updating views after the fragment has gone away, because
            // the task can outlive it.
            if (isReady()) {
                updateItemColors(view, item, selected);
            }
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (isReady()) {
                // A base-map change refreshes the map's vector layer whatever handleItem returned.
                if (item.type == RightMenuItemType.baseMap) {
                    ((MainActivity2) getActivity()).getFloatMapFragment().refreshVectorLayer();
                }
            }
        }
    }

    public class LayerCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // Counts the join of layers to their category links. A link counts only when its
                // start and end dates, where present, enclose the current time, its category is
                // not a main category, and its layer passes the flag and id filters and has at
                // least one point with is_trap = 0. Because COUNT(*) runs over the joined rows, a
                // layer linked to two matching categories counts twice.
                final ResultSet rs = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity())).createStatement().executeQuery("SELECT COUNT(*) as c FROM layers " +
                    "     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
                    "     JOIN category ON (category.id = cl.category_id)" + " WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL) AND category.is_main = 0 AND " +
                    "layers.flag = -1 AND layers.id < 1000 AND (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0))");
                // An empty result gives 0, and any exception in the query is printed and also
                // gives 0, so the label always shows a number.
                return rs.next() ? rs.getInt("c") : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onPostExecute(Integer integer) {
            if (isReady()) {
                // The count is followed by a Persian word, for example 12 gives "12 لایه". The
                // label stays hidden until this first result arrives, and then also opens
                // LayersActivity.
                layerCountView.setText(String.format("%s لایه", String.valueOf(integer)));
                layerCountView.setVisibility(View.VISIBLE);
                layerCountView.setOnClickListener(view -> {
                    startActivity(new Intent(getActivity(), LayersActivity.class));
                });
            }
        }
    }

    public class MenuLoadTask extends AsyncTask<Void, Object, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... strings) {
            // Before any rows are built, the map's layer display is reset through showLayerByName
            // with a null name, and the vector layer is refreshed.
            MapLayers.showLayerByName(getActivity(),((MainActivity2)getActivity()).getMapView(),(String) null);
            ((MainActivity2) getActivity()).getFloatMapFragment().refreshVectorLayer();

            // The list is copied, so sorting it here does not reorder the application's own list.
            List<RightMenuItem> items = new ArrayList<>(((NeshanApplication) getActivity().getApplication()).getRightMenuItems());
            // Sorts a copy of the application's shared menu list, ascending by position, so rows
            // are added top to bottom in that order.
            Collections.sort(items, (o1, o2) -> (o1.position > o2.position) ? 1 : -1);
            // Traced cases: an item with an unexpired date is always shown; an item with an
            // expired date is always skipped; an item with no date, which counts as expired, is
            // skipped only when the fragment is not ready or its non-zero minSdk is above the
            // device's API level.
            for (RightMenuItem item : items) {
                // Skipped only when the item is not plainly eligible and its date has passed
                if ((!isReady() || (item.minSdk != 0 && item.minSdk > Build.VERSION.SDK_INT) || StringUtils.isNotEmpty(item.date)) && isDateExpired(
                    item.date)){
                    continue;
                }

                // Views can only be created on the UI thread, so each item is passed with its
                // target layout to onProgressUpdate, which adds the rows in sorted order.
                publishProgress(item, menuLayout);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // The values arrive in the order publishProgress sent them: the item first, then the
            // parent layout.
            addMenuItem((RightMenuItem) values[0], (LinearLayout) values[1]);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Starting the count only after every item has been published means the label appears
            // once the menu rows have been queued.
            new LayerCountTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
