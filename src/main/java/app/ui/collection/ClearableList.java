/*
 * Minimal list contract: report length, add an item, clear all items.
 */
package app.ui.collection;

public interface ClearableList<T>
{
    public int length();
    public boolean add(T i);
    public boolean clear();
}
