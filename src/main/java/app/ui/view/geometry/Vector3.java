/*
 * Mutable 3D float vector that can be zeroed, copied, compared, or filled from a negated array.
 */
package app.ui.view.geometry;

public class Vector3
{
    public float x;
    public float y;
    public float z;

    public Vector3()
    {
        this.x = 0.0f;
        this.y = 0.0f;
        this.z = 0.0f;
    }

    public Vector3(Vector3 other)
    {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    /**
     * Reads only v[0] to v[2]; a shorter array throws ArrayIndexOutOfBoundsException, and {1, -2,
     * 0} gives (-1, 2, -0.0).
     */
    public Vector3 setNegated(float[] v)
    {
        this.x = -(v[0]);
        this.y = -(v[1]);
        this.z = -(v[2]);

        return this;
    }

    public Vector3 clone()
    {
        return new Vector3(this);
    }

    @Override
    public boolean equals(Object o)
    {
        boolean equal = false;

        if ((o != null) && (o instanceof Vector3))
        {
            if (this == o)
            {
                equal = true;
            }
            else
            {
                Vector3 v_o = (Vector3)o;
                // Float == treats -0.0 and 0.0 as equal, so a negated zero still matches a fresh
                // vector.
                equal = ((this.x == v_o.x) && (this.y == v_o.y)&& (this.z == v_o.z));
            }
        }

        return equal;
    }
}
