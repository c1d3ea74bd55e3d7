/*
 * Shows a dialog of release notes for versions newer than a given one, read from a raw JSON
 * resource. getNewItems keeps the parsed entries above lastVersion, and showWhatsNew flattens each
 * one into a header row followed by its sub-items for the list adapter. If onDismiss is given, it
 * is posted to a Handler either after the dialog closes or at once when there is nothing to show.
 * Either way the caller gets its callback.
 */
package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapters.WhatsNewAdapter;
import app.map.StringUtils;

import org.zenvevex.neshan.model.gson.WhatsNewItem;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;
import org.zenvevex.neshan.traffic.tehran.R;

public class WhatsNewDialog {

    public static void showWhatsNew(Activity context, int lastVersion, Runnable onDismiss) {
        // The font path comes from a string resource; the title and the close button both use this
        // typeface.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
        Dialog dialog = new Dialog(context);
        Window window = dialog.getWindow();
        // requestFeature has to run before setContentView, otherwise Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_whats_new);

        TextView tsLabelMain = (TextView) dialog.findViewById(R.id.tvTitle);
        tsLabelMain.setTypeface(tf);

        List<WhatsNewItem> items = getNewItems(context, lastVersion);
        // An empty or null list skips the dialog entirely and goes straight to the callback.
        if (items != null && items.size() > 0) {
            ArrayList<WhatsNewSubItem> whatsNewSubItems = new ArrayList<>();
            for (WhatsNewItem whatsNewItem : items) {
                // Each version adds one header row of type Main and then its notes; two versions
                // with three notes each give eight rows.
                whatsNewSubItems.add(new WhatsNewSubItem(WhatsNewType.Main, whatsNewItem.versionName));
                whatsNewSubItems.addAll(whatsNewItem.items);
            }

            ListView listView = (ListView) dialog.findViewById(R.id.lvWhatsNew);
            listView.setAdapter(new WhatsNewAdapter(context, whatsNewSubItems));

            TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTypeface(tf);
            cancelTextView.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
            // The listener fires on every kind of dismissal: the close button, the back key or a
            // touch outside.
            dialog.setOnDismissListener(dialog1 -> {
                if (onDismiss != null) {
                    //Add delay between close dialog and call onDismiss
                    new Handler().post(onDismiss);
                }
            });
        } else {
            if (onDismiss != null) {
                //Add delay between close dialog and call onDismiss
                new Handler().post(onDismiss);
            }
        }
    }

    public static List<WhatsNewItem> getNewItems(Context context, int lastVersion) {
        String str = StringUtils.readRawResource(context, R.raw.whats_new);
        List<WhatsNewItem> items = WhatsNewItem.parsJsonArray(str);
        List<WhatsNewItem> itemNews = new ArrayList<>();
        for (WhatsNewItem item : items) {
            // The comparison is strict, so for lastVersion 40 the versions 41 and 42 are kept and
            // 40 is not.
            if (item.versionNumber > lastVersion) {
                itemNews.add(item);
            }
        }
        return itemNews;
    }

}
