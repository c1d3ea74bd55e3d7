/*
 * A step page of AddPointActivity's ViewPager that lists the activity's points in a RecyclerView
 * through PlaceAdapter. createView copies getPoints() into a list that the fragment owns and hands
 * that list to the adapter. setUserVisibleHint then refills the same list, and sets the toolbar
 * title, each time the page becomes visible. The next and back rows, and the hardware back key,
 * move the pager one page at a time. The hosting activity must be an AddPointActivity, because the
 * code casts getActivity() to it.
 */
package app.addpoint.metadata;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.search.PlaceAdapter;

import transit.overlay.GamePoint;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class AddPointStep3Fragment extends AddPointBaseFragment {
    /**
     * Loaded in onCreateView just before createView, which applies it to the text views. It stays
     * null if createView is called any other way.
     */
    public Typeface typeface;
    public PlaceAdapter adapter;

    /**
     * The adapter holds this exact list instance, so updates must change it in place rather than
     * replace it.
     */
    public ArrayList<GamePoint> places;
    public RecyclerView placesRecycler;
    public LinearLayout backLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The font path comes from a string resource, and the font is loaded again from assets
        // each time a view is created.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));
        View view = createView(inflater);
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean menuVisible) {
        super.setUserVisibleHint(menuVisible);
        if (menuVisible) {
            // The page can receive a visibility hint before it is attached; getActivity() is then
            // null, and the title update is skipped.
            if (getActivity() != null && isAdded() && getActivity() instanceof AddPointActivity) {
                if (((AddPointActivity) getActivity()).getToolbar() != null)
                    ((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
            }
            // This branch uses placesRecycler, places and adapter, so it runs only once createView
            // has already run for this instance.
            if (placesRecycler != null) {
                placesRecycler.setVisibility(View.VISIBLE);
                // Clearing and refilling keeps the list instance the adapter already holds.
                // Assigning a new list would leave the adapter showing the old points.
                places.clear();
                places.addAll(((AddPointActivity) getActivity()).getPoints());
                adapter.notifyDataSetChanged();
            }
        } else {
            if (placesRecycler != null) {
                // INVISIBLE keeps the recycler's layout space while it is hidden.
                placesRecycler.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * getString needs an attached fragment, so this is only safe after attachment.
     */
    public String getTitle() {
        return getString(R.string.add_step_3_title);
    }


    public final View createView(LayoutInflater inflater) {
        // Inflating with a null root means the layout's root parameters are not resolved against a
        // parent.
        View view = inflater.inflate(R.layout.fragment_add_point_step_3, null);
        TextView nextText = (TextView) view.findViewById(R.id.nextTextView);
        TextView backText = (TextView) view.findViewById(R.id.backTextView);

        ImageView next = (ImageView) view.findViewById(R.id.nextImageView);
        ImageView back = (ImageView) view.findViewById(R.id.backImageView);
        TextView hint = (TextView) view.findViewById(R.id.hintTextView);
        TextView title = (TextView) view.findViewById(R.id.titleTextView);

        LinearLayout nextLayout = (LinearLayout) view.findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) view.findViewById(R.id.backLinearLayout);

        placesRecycler = (RecyclerView) view.findViewById(R.id.recyclerView);

        ImageView errorImage = (ImageView) view.findViewById(R.id.errorImageView);
        TextView errorText = (TextView) view.findViewById(R.id.errorTextView);

        hint.setTypeface(typeface);
        errorText.setTypeface(typeface);
        nextText.setTypeface(typeface);
        backText.setTypeface(typeface);
        title.setTypeface(typeface);

        // SRC_ATOP paints the theme color only over the icon's opaque pixels.
        next.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        back.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        errorImage.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // The next row moves the pager to the previous index, current minus one, with smooth
        // scrolling.
        nextLayout.setOnClickListener(v -> ((AddPointActivity) getActivity()).getViewPager().setCurrentItem
                (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true));
        // The back row moves the pager to the following index, current plus one. The key listener
        // below reuses this click.
        backLayout.setOnClickListener(v -> ((AddPointActivity) getActivity()).getViewPager().setCurrentItem
                (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true));

        // A fresh list is created on each view creation and seeded with the activity's current
        // points.
        places = new ArrayList<>();
        places.addAll(((AddPointActivity) getActivity()).getPoints());
        adapter = new PlaceAdapter(getActivity(), places);
        placesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        placesRecycler.setAdapter(adapter);

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // would never receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Back key pages back through the pager unless it is already on the last page
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-up event is handled, so one press acts once. Key-down events fall
            // through and return false.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // With 3 pages, at item 2 this returns false and leaves the back key to
                        // the activity. At item 1 it clicks the back row, which moves the pager to
                        // item 2, and the event is consumed.
                        if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1) {
                            return false;
                        }
                        backLayout.performClick();
                        return true;
                }
            }
            return false;
        });
        return view;
    }


}
