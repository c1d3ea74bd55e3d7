/*
 * Holds a list of any element type for a BaseAdapter, answering count and item lookups straight
 * from it.
 */
package app.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ListAdapter extends BaseAdapter {
    public List<?> items ;

    public ListAdapter(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Swaps the reference without notifying observers; callers needing a redraw call
     * notifyDataSetChanged. A null list makes getCount throw.
     */
    public void setItems(List<?> items) {
        this.items = items;
    }
}
