/*
 * Mutable float 2D point with chainable setters, copy helpers and value equality on x and y.
 */
package app.ui.view.geometry;

public class PointF2
{
    public float x;
    public float y;

    public PointF2()
    {
        this(0.0f, 0.0f);
    }

    public PointF2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the two coordinates, so later changes to other do not affect this point.
     */
    public PointF2(PointF2 other)
    {
        this(other.x, other.y);
    }

    public PointF2 set(PointF2 other)
    {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    public PointF2 set(float x, float y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public PointF2 clone()
    {
        return new PointF2(this.x, this.y);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;

        if ((o != null) && (o instanceof PointF2))
        {
            if (this == o)
            {
                equal = true;
            }
            else
            {
                PointF2 p_o = (PointF2)o;
                // Uses float ==, so a NaN coordinate never matches another instance, while 0.0f
                // and -0.0f count as equal.
                equal = ((this.x == p_o.x) && (this.y == p_o.y));
            }
        }

        return equal;
    }

    public static PointF2 copyOf(PointF2 other)
    {
        return new PointF2(other);
    }

    /**
     * Unlike Point2.of, keeps the floats as given without truncation.
     */
    public static PointF2 of(float x, float y)
    {
        return new PointF2(x, y);
    }
}
