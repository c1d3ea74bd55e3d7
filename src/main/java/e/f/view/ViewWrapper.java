/*
 * Holds a View with a float offset and a positive level, defaulting to offset (0, 0) and level 1.
 */
package e.f.view;

import android.view.View;

import app.ui.Releasable;
import app.ui.view.geometry.PointF2;

public class ViewWrapper implements Releasable
{
    public View view;
    public PointF2 offset;
    public int level;

    public ViewWrapper(View view)
    {
        this(view, PointF2.of(0, 0), 1);
    }

    public ViewWrapper(View view, PointF2 offset)
    {
        this(view, offset, 1);
    }

    public ViewWrapper(View view, PointF2 offset, int level)
    {
        this.view = view;
        // Copies the offset so the caller's PointF2 is not shared; a null offset would throw here.
        this.offset = PointF2.copyOf(offset);
        this.level = level;
    }

    @Override
    public void finalize() throws Throwable
    {
        this.view = null;
        this.offset = null;

        super.finalize();
    }

    @Override
    public void release()
    {
        // Drops only the view; offset and level stay.
        this.view = null;
    }

    public void setView(View view)
    {
        this.view = view;
    }

    public View getView()
    {
        return this.view;
    }

    public void setLevel(int level)
    {
        // Zero or negative levels are ignored, keeping the previous value.
        if (level > 0)
        {
            this.level = level;
        }
    }

    public int getLevel()
    {
        return this.level;
    }

    public void setOffset(float x, float y)
    {
        this.offset.x = x;
        this.offset.y = y;
    }

    /**
     * Returns the stored instance itself, not a copy, so changes to it alter this wrapper's
     * offset.
     */
    public PointF2 getOffset(View view)
    {
        return this.offset;
    }
}
