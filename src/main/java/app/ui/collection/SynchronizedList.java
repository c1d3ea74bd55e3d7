/*
 * Wraps an ArrayList, locking on it while adding, removing or clearing, and reporting each outcome
 * as a boolean.
 */
package app.ui.collection;

import app.ui.BaseObject;

import java.util.ArrayList;
import java.util.List;

public class SynchronizedList<T> extends BaseObject implements ClearableList<T>
{
    public List<T> items;

    @Override
    public void initialize()
    {
        // Until this runs, items is null, and length, add, remove and clear would throw.
        this.items = new ArrayList<>(3);
    }

    @Override
    public void finalize() throws Throwable
    {
        this.items.clear();
        this.items = null;

        super.finalize();
    }

    @Override
    public int length()
    {
        return this.items.size();
    }

    public List<T> getItems()
    {
        return this.items;
    }

    /**
     * Null is refused with false; any other item, duplicates included, is appended and gives true.
     */
    public boolean add(T i)
    {
        if (i != null)
        {
            synchronized (this.items)
            {
                this.items.add(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Gives false for null or for an item not in the list; otherwise drops the first equal item
     * and gives true.
     */
    public boolean remove(T i)
    {
        if ((i != null) && this.items.contains(i))
        {
            synchronized (this.items)
            {
                this.items.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * An empty list gives false, so true means something was actually removed.
     */
    public boolean clear()
    {
        if (this.items.size() > 0)
        {
            synchronized (this.items)
            {
                this.items.clear();
                return true;
            }
        }

        return false;
    }
}
