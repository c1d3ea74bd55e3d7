/*
 * Mutable integer 2D point with chainable setters, copy helpers and value equality on x and y.
 */
package app.ui.view.geometry;

public class Point2
{
    public int x;
    public int y;

    public Point2()
    {
        this(0, 0);
    }

    public Point2(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Point2(Point2 other)
    {
        this(other.x, other.y);
    }

    /**
     * Both setters mutate this instance and return it, so calls can be chained.
     */
    public Point2 set(Point2 other)
    {
        this.x = other.x;
        this.y = other.y;
        return this;
    }

    public Point2 set(int x, int y)
    {
        this.x = x;
        this.y = y;
        return this;
    }

    public Point2 clone()
    {
        return new Point2(this.x, this.y);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;

        // Null and non-Point2 arguments fall through with equal left false.
        if ((o != null) && (o instanceof Point2))
        {
            if (this == o)
            {
                equal = true;
            }
            else
            {
                Point2 p_o = (Point2)o;
                equal = ((this.x == p_o.x) && (this.y == p_o.y));
            }
        }

        return equal;
    }

    /**
     * Needs a non-null argument; the result is a new instance.
     */
    public static Point2 copyOf(Point2 other)
    {
        return new Point2(other);
    }

    /**
     * Casting truncates toward zero, so of(2.7f, -1.9f) yields (2, -1).
     */
    public static Point2 of(float x, float y)
    {
        return new Point2((int)(x), (int)(y));
    }
}
