/*
 * Draws a row of dots, one for each page of the attached ViewPager, centered in the view. The
 * selected page's dot is filled and the others are outlined, all in white. A page change redraws
 * the row. Until setViewPager is called, or while the pager has no adapter, nothing is drawn.
 */
package org.zenvevex.neshan.widget.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, centered in a row; the current page's dot is filled.
 */
public class CirclePageIndicator extends View {
    private ViewPager viewPager;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is one density-independent pixel wide, converted to this screen's pixels.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null)
            return;
        int count = viewPager.getAdapter().getCount();
        // Dots are 4dp in radius and 16dp apart, center to center, and x is the first dot's
        // center. For example, a 200px width at density 1 with 3 pages gives x = (200 - 32) / 2 =
        // 84, so the dots sit at 84, 100 and 116.
        float radius = 4 * getResources().getDisplayMetrics().density;
        float step = radius * 4;
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++)
            canvas.drawCircle(x + step * i, y, radius, i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
    }
}
