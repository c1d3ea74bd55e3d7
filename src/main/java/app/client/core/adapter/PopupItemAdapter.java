package app.client.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.map.TypefaceHelper;

import org.zenvevex.neshan.model.ActionPopupItem;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Rows of a detail sheet's popup menu. The item id of a row is the ActionPopupItem id, which the
 * sheet's click handler uses to pick the action.
 */
public class PopupItemAdapter extends ArrayAdapter<ActionPopupItem> {

    public PopupItemAdapter(Context context) {
        // Resource 0, because getView inflates row_popup_item itself and ArrayAdapter's default
        // row is never used.
        super(context, 0);
    }

    @Override
    public long getItemId(int position) {
        // The click handler receives this id rather than the position, so the chosen action does
        // not depend on row order.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The typeface is set only when a row is inflated. Recycled rows keep it, and only
            // their text is reset for each position.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_popup_item, parent, false);
            ((TextView) convertView.findViewById(R.id.tvTitle)).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
        }
        ((TextView) convertView.findViewById(R.id.tvTitle)).setText(getItem(position).title);
        return convertView;
    }
}
