/*
 * Third page of a paged add-point flow: it shows the host activity's current points in a vertical
 * list and offers two buttons that move the pager one page down or up. The list is a private copy
 * held in points, which the adapter reads directly, so a refresh clears and refills that same list
 * and then notifies the adapter. The copy is filled once when the view is built and refilled each
 * time the page becomes visible. The list is hidden while the page is off screen, and the hardware
 * back key is routed to the back button except on the pager's last page.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.adapters.addpoint.AddPointAdapter;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Every cast to AddPointActivity in this class assumes that activity hosts the fragment; only the
 * title update checks the type first.
 */
public class AddPointStep3Fragment extends AddPointBaseFragment {

    private RecyclerView recyclerView;
    private LinearLayout backLayout;
    private AddPointAdapter adapter;
    /**
     * Backing list handed to the adapter in createLayout; it is refilled in place and never
     * reassigned, so the adapter always reads the current contents.
     */
    private ArrayList<POINode> points;
    /**
     * Set in onCreateView before the layout is built, because createLayout applies it to the hint,
     * error, next, back and title text views.
     */
    private Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before createLayout, which reads typeface; the font path comes from a string
        // resource rather than a fixed asset name.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

        View rootView = createLayout(inflater);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // A visibility hint can arrive while the fragment is detached and getActivity() is
            // null, so every part of the chain is checked before the title is set.
            if (getActivity() != null && isAdded()
                    && getActivity() instanceof AddPointActivity &&
                    ((AddPointActivity) getActivity()).getSupportActionBar() != null)
                ((AddPointActivity) getActivity()).getSupportActionBar().setTitle(getTitle());

            // Unlike the title step above, these lines assume the activity is an AddPointActivity;
            // they run only once the view is built, since a hint before onCreateView leaves
            // recyclerView null.
            if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
            // Clearing and refilling keeps the adapter's list object; assigning a new list to
            // points would leave the adapter showing the old one.
            points.clear();
            points.addAll(((AddPointActivity) getActivity()).getPoints());
            // The list changed outside the adapter, so the adapter must be told before the rows
            // are redrawn.
            adapter.notifyDataSetChanged();
            }


        } else {

            // Only hides the list; the points stay and are replaced on the next visible hint.
            if (recyclerView != null) recyclerView.setVisibility(View.INVISIBLE);
        }

    }

    public String getTitle() {
        return getString(R.string.add_step_3_title);
    }

    private View createLayout(LayoutInflater localInflater) {
        // Inflated with no parent, so the root's layout params are not resolved against any
        // container.
        View layout = localInflater.inflate(R.layout.fragment_add_point_step_3, null);

        TextView nextTextView = (TextView) layout.findViewById(R.id.nextTextView);
        TextView backTextView = (TextView) layout.findViewById(R.id.backTextView);
        ImageView nextImageView = (ImageView) layout.findViewById(R.id.nextImageView);
        ImageView backImageView = (ImageView) layout.findViewById(R.id.backImageView);
        TextView hintTextView = (TextView) layout.findViewById(R.id.hintTextView);
        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);

        LinearLayout nextLayout = (LinearLayout) layout.findViewById(R.id.nextLinearLayout);
        backLayout = (LinearLayout) layout.findViewById(R.id.backLinearLayout);

        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);

        ImageView errorImageView = (ImageView) layout.findViewById(R.id.errorImageView);
        TextView errorTextView = (TextView) layout.findViewById(R.id.errorTextView);

        hintTextView.setTypeface(typeface);
        errorTextView.setTypeface(typeface);
        nextTextView.setTypeface(typeface);
        backTextView.setTypeface(typeface);
        titleTextView.setTypeface(typeface);

        // SRC_ATOP keeps each icon's shape and paints it in the theme colour.
        nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        errorImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);


        // Next moves the pager to the previous index, for example from page 2 to page 1, and Back
        // moves to the following index; ViewPager clamps a target outside the page range.
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
            }
        });


        // First fill of the shared list, taken when the view is built and before any visible hint.
        points = new ArrayList<>();
        points.addAll(((AddPointActivity) getActivity()).getPoints());
        adapter = new AddPointAdapter(getActivity(), points);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The root must be focusable and focused, or the key listener below never receives the
        // back key.
        layout.setFocusableInTouchMode(true);
        layout.requestFocus();
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release is handled, so one press, which sends both a down and an up
                // event, moves the pager once.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    // With three pages, back on index 0 or 1 clicks backLayout, moving to index 1
                    // or 2, and consumes the key; on index 2 it returns false so the activity
                    // handles back.
                    if (!(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() ==
                            ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1)) {
                        backLayout.performClick();
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });


        return layout;
    }

}
