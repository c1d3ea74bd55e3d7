/*
 * A ScrollView whose scrolling can be switched off through the public scrollable field, and which
 * reports when the view reaches the bottom of its content. While scrollable is false it neither
 * intercepts touches nor accepts a touch-down, so the child views get the gestures. On each scroll
 * change it compares the last child's bottom with the visible bottom edge and calls
 * OnBottomReachedListener on an exact match.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {
    public boolean scrollable = true;
    public OnBottomReachedListener onBottomReachedListener;

    public boolean isScrollable() {
        return scrollable;
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return onBottomReachedListener;
    }


    public InteractiveScrollView(Context context) {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScrollable()) {
            // Not intercepting leaves the whole gesture with the touched child.
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Assumes at least one child and takes the last child as the scrolled content.
        View view = getChildAt(getChildCount() - 1);
        int diff = view.getBottom() - (getHeight() + getScrollY());
        // Matches only on exact equality, e.g. a content bottom of 1500 with a height of 600 at
        // scrollY 900.
        if (diff == 0) {
            if (onBottomReachedListener != null)
                onBottomReachedListener.onBottomReached();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!isScrollable()) {
                    // Returning false on the down event means this view does not take the gesture,
                    // so it receives none of the move or up events that follow.
                    return isScrollable();
                } else {
                    return super.onTouchEvent(ev);
                }
        }
        return super.onTouchEvent(ev);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public interface OnBottomReachedListener {
        void onBottomReached();
    }
}
