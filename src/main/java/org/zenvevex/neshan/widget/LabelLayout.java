/*
 * Lays out one view per tag from a TagAdapter in rows that fill from the right edge leftward and
 * wrap downward when full, and reports taps as item positions. Children are added when the view is
 * attached, using the adapter and the margin read from the XML attributes. Each onMeasure pass
 * measures the children, records them in childViews and, through layoutChildren, computes every
 * child's rectangle into childLayouts while totalling the content size it then uses. onLayout only
 * applies the stored rectangles. The adapter, and any click listener, must be set before
 * attachment, because addChildViews reads both at that point.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.map.TypefaceHelper;

import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TagItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class LabelLayout extends ViewGroup implements View.OnClickListener {
    /**
     * All in pixels: linePadding and margin come from dp attributes, while contentWidth and
     * contentHeight are rebuilt on each measure pass.
     */
    public int linePadding, contentWidth, contentHeight, margin;

    /**
     * Children in the order first seen while measuring; their indexes are the positions passed to
     * OnItemClickListener.
     */
    public List<View> childViews = new ArrayList<>();
    /**
     * The latest rectangle for each child, written by layoutChildren and read by onLayout.
     */
    public Map<View, ChildLayoutMsg> childLayouts = new HashMap<>();

    public TagAdapter adapter;
    public OnItemClickListener onItemClickListener;
    public OnMeasureFinishListener onMeasureFinishListener;

    public LabelLayout(Context context) {
        this(context, null);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    public final void loadAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.LabelLayout);
        // Attribute index 1 is read as the line padding and index 0 as the margin, each an int in
        // dp converted to pixels and defaulting to 0, which is also what a null AttributeSet
        // gives.
        linePadding = dpToPx(attributes.getInt(1, 0));
        margin = dpToPx(attributes.getInt(0, 0));
        attributes.getResourceId(2, R.drawable.rounded_drawable);
        attributes.recycle();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        addChildViews();
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        MarginLayoutParams margins = new MarginLayoutParams(super.generateDefaultLayoutParams());
        // Applies the attribute margin equally on all four sides; addChildViews gives every tag
        // these params.
        margins.setMargins(margin, margin, margin, margin);
        return margins;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores the passed bounds; positions come entirely from the last measure pass, in this
        // view's own coordinates.
        for (View child : childLayouts.keySet()) {
            ChildLayoutMsg msg = childLayouts.get(child);
            child.layout(msg.left, msg.top, msg.right, msg.bottom);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets a provisional size from the specs, which the code below uses as the available
        // width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Reset to the padding on every pass so the totals added by layoutChildren do not build up
        // across passes.
        contentWidth = getPaddingLeft() + getPaddingRight();
        contentHeight = getPaddingTop() + getPaddingBottom();

        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0);

            MarginLayoutParams params = (MarginLayoutParams) childView.getLayoutParams();

            int measuredWidth = getPaddingLeft() + params.leftMargin + childView.getMeasuredWidth() + params.rightMargin + getPaddingRight();

            // A child too wide for the space is measured again with an AT_MOST cap. With width
            // 300, padding 10 on each side and margins of 8, the cap is 300 - 16 - 20 = 264.
            if (measuredWidth > getMeasuredWidth()) {
                childView.measure(
                        MeasureSpec.makeMeasureSpec(getMeasuredWidth() - params.leftMargin - params.rightMargin - getPaddingLeft() - getPaddingRight(),
                                MeasureSpec.AT_MOST),
                        ViewGroup.getChildMeasureSpec(
                                heightMeasureSpec,
                                getPaddingTop() + getPaddingBottom() + params.topMargin + params.bottomMargin,
                                params.height
                        )
                );
            }
            // The contains check keeps repeated measure passes from adding the same child twice.
            if (!childViews.contains(childView))
                childViews.add(childView);
        }
        // Must run after every child is measured, because it uses their measured sizes and the
        // provisional width.
        layoutChildren();

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // When both dimensions are exact, the size from super.onMeasure is kept
        if (modeWidth == MeasureSpec.EXACTLY || modeHeight == MeasureSpec.EXACTLY) {
            // Width not exact: the width comes from the content and the height from the spec.
            if (modeWidth != MeasureSpec.EXACTLY) {
                setMeasuredDimension(contentWidth, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            } else if (modeHeight != MeasureSpec.EXACTLY) {
                // Height not exact: the width comes from the spec and the height from the content.
                setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), contentHeight);
            }
        } else {
            // Neither exact: both dimensions come from the accumulated content size.
            setMeasuredDimension(contentWidth, contentHeight);
        }

        // Called at the end of every measure pass, after the final size is set.
        if (onMeasureFinishListener != null)
            onMeasureFinishListener.onMeasureFinish(this);
    }

    @Override
    public void onClick(View v) {
        // Positions come from childViews, so they follow child order; a view not in that list
        // gives -1.
        if (onItemClickListener != null)
            onItemClickListener.onItemClick(childViews.indexOf(v));
    }

    public final void addChildViews() {
        for (int index = 0; index < adapter.getItemCount(); index++) {
            View childView = adapter.getView(index);
            // Only attached if the listener is set by now; a listener set after attachment leaves
            // these tags without click handling.
            if (onItemClickListener != null)
                childView.setOnClickListener(this);
            addView(childView, generateDefaultLayoutParams());
        }
    }

    // Places children from right to left, wrapping to a new row when the remaining width runs out
    public final void layoutChildren() {
        // startX is the right edge of the current child and startY the top offset of the current
        // row.
        int startX = 0;
        int startY = 0;
        // The width still free in the current row.
        int txMaxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int maxHeightInRow = 0;
        int allowRightPosition = 0;
        boolean rowStart = true;
        int lineWidth = 0;


        for (int index = 0; index < childViews.size(); index++) {
            View view = childViews.get(index);

            MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
            int leftMargin = params.leftMargin;

            // A child's footprint counts the left margin on both sides; with margin 8, a tag 100
            // wide takes 116.
            int childWidth = leftMargin + view.getMeasuredWidth() + leftMargin;

            // Not enough room left, so a new row starts below the tallest child of the current
            // row.
            if (txMaxWidth < childWidth) {
                startX = 0;
                startY += maxHeightInRow;

                maxHeightInRow = 0;

                txMaxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();

                rowStart = true;
            }


            if (rowStart) {
                // The first child of a row is inset from the right edge by the right padding and
                // one margin.
                allowRightPosition = getMeasuredWidth() - getPaddingRight() - leftMargin;
                startX = allowRightPosition;
                // The widest row seen so far widens contentWidth when a new row starts; the last
                // row is counted after the loop.
                if (lineWidth > contentWidth) contentWidth = lineWidth;
                lineWidth = childWidth;
                rowStart = false;

            } else {
                View preView = childViews.get(index - 1);
                // Example with width 300, no padding and margin 8: the first 100-wide tag ends at
                // 292, so an 80-wide second tag gets right edge 292 - 100 - 16 = 176. Then 300 -
                // 116 - 96 = 88 remains, so a third 80-wide tag, with footprint 96, wraps.
                allowRightPosition = allowRightPosition - preView.getMeasuredWidth() - leftMargin - leftMargin;
                startX = allowRightPosition;
                lineWidth += childWidth;
            }

            int l = startX - view.getMeasuredWidth();
            // The top is the row offset plus the top padding, the line padding and the child's top
            // margin.
            int t = startY + getPaddingTop() + linePadding + params.topMargin;
            int r = startX;
            int b = startY + getPaddingTop() + linePadding + params.topMargin + view.getMeasuredHeight();
            // The row height counts line padding above and below plus both vertical margins; the
            // tallest child in a row sets how far the next row moves down.
            int viewHeight = linePadding + params.topMargin + view.getMeasuredHeight() + params.bottomMargin + linePadding;

            maxHeightInRow = (maxHeightInRow > viewHeight ? maxHeightInRow : viewHeight);

            txMaxWidth -= childWidth;

            if (childLayouts.containsKey(view))
                childLayouts.remove(view);

            // Replaces any rectangle stored for this child by an earlier pass.
            childLayouts.put(view, new ChildLayoutMsg(l, t, r, b));
        }
        // Counts the last row. contentWidth ends as the larger of the horizontal padding and the
        // widest row's summed footprints, not as their sum.
        if (lineWidth > contentWidth) contentWidth = lineWidth;
        // Adds the height of all rows to the vertical padding already held in contentHeight.
        contentHeight += (startY + maxHeightInRow);
    }

    public final int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5
        // + 0.5 = 8.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnMeasureFinishListener {
        void onMeasureFinish(LabelLayout labelLayout);
    }

    /**
     * Turns each TagItem into a tag view; its constructor builds grayscaleMatrix with zero
     * saturation.
     */
    public static class TagAdapter {
        public Context context;
        public List<TagItem> tagItems;
        public ColorMatrix grayscaleMatrix;

        public TagAdapter(Context context, List<TagItem> tagItems) {
            this.tagItems = tagItems;
            this.context = context;
            grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
        }

        public int getItemCount() {
            return tagItems.size();
        }

        public View getView(final int position) {

            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflated without a parent, so the item layout's own params are not applied and
            // LabelLayout supplies its own in addView.
            View view = inflater.inflate(R.layout.bsl_tag_item, null);

            TextView tvTitle = view.findViewById(R.id.tvTitle);

            tvTitle.setTypeface(TypefaceHelper.getInstance(context).getRegularTypeface());

            tvTitle.setText(tagItems.get(position).title);
            return view;
        }
    }

    /**
     * The rectangle for one child in LabelLayout coordinates, as passed to View.layout.
     */
    public static final class ChildLayoutMsg {
        public int left, top, right, bottom;

        public ChildLayoutMsg(int l, int t, int r, int b) {
            left = l;
            top = t;
            right = r;
            bottom = b;
        }

        @Override
        public String toString() {
            return "ChildLayoutMsg{" +
                    "left=" + left +
                    ", right=" + right +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    '}';
        }
    }

    public void setAdapter(TagAdapter adapter) {
        this.adapter = adapter;
    }

    public void setLinePadding(int linePadding) {
        // Takes dp and stores pixels. The new value is used on the next measure pass, as nothing
        // here requests a new layout.
        this.linePadding = dpToPx(linePadding);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnMeasureFinishListener(OnMeasureFinishListener onMeasureFinishListener) {
        this.onMeasureFinishListener = onMeasureFinishListener;
    }
}
