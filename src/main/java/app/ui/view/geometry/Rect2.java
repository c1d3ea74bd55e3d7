/*
 * Mutable integer rectangle stored as four edges, with copying, setting and value equality over
 * all edges.
 */
package app.ui.view.geometry;

public class Rect2
{
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Rect2()
    {
        this(0, 0, 0, 0);
    }

    /**
     * Edges are stored as given, and nothing checks their order, so Rect2(10, 0, 5, 0) keeps left
     * greater than right.
     */
    public Rect2(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Rect2(Rect2 other)
    {
        this(other.left, other.top, other.right, other.bottom);
    }

    /**
     * Overwrites all four edges from other and returns this for chaining; other must be non-null.
     */
    public Rect2 set(Rect2 other)
    {
        this.left = other.left;
        this.top = other.top;
        this.right = other.right;
        this.bottom = other.bottom;
        return this;
    }

    public Rect2 clone()
    {
        return new Rect2(this.left, this.top, this.right, this.bottom);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;

        if ((o != null) && (o instanceof Rect2))
        {
            if (this == o)
            {
                equal = true;
            }
            else
            {
                Rect2 r_o = (Rect2)o;
                // Equal only when each of the four edges matches, so two same-sized rectangles at
                // different positions differ.
                equal = ((this.left == r_o.left) && (this.top == r_o.top) &&
                         (this.right == r_o.right) && (this.bottom == r_o.bottom));
            }
        }

        return equal;
    }

    public static Rect2 copyOf(Rect2 other)
    {
        return new Rect2(other);
    }

    public static Rect2 of(int left, int top, int right, int bottom)
    {
        return new Rect2(left, top, right, bottom);
    }
}
