/*
 * Feeds named, numbered categories into a spinner or list. Each row shows the category's name in a
 * font loaded from the asset path given by the font_path string, and the dropdown rows are drawn
 * the same way as the closed view.
 */
package app.addpoint.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.traffic.tehran.R;

public class CategoryAdapter extends ArrayAdapter<CategoryAdapter.Category> {

    public final Typeface typeface;

    /**
     * A category entry. The adapter shows only its name, while the id and the children list, which
     * starts empty, are carried for callers.
     */
    public static class Category {
        public final String name;
        public final int id;
        public final List<Category> children = new ArrayList<>();

        public Category(String name, int id) {
            this.name = name;
            this.id = id;
        }
    }

    public CategoryAdapter(Context context) {
        super(context, 0);

        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    /**
     * Reuses getView so dropdown rows share the same layout and font.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The typeface is set only when a row is first inflated, because a recycled row keeps it;
        // the name text is reset on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_add_point_category, parent, false);

            TextView txtName = (TextView) convertView.findViewById(R.id.simple_list_item_text);
            txtName.setTypeface(typeface);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.simple_list_item_text);
        txtName.setText(getItem(position).name);

        return convertView;
    }
}
