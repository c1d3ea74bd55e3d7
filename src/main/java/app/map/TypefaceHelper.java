/*
 * Swaps the typeface of every TextView in a view tree for one of two fonts bundled as assets. Bold
 * text gets the bold font and italic-only text keeps its typeface. The singleton keeps a Context
 * in a static field, set only by the first getInstance call.
 */
package app.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TypefaceHelper {


    public static TypefaceHelper instance;

    public static Context context;

    public static TypefaceHelper getInstance(Context context) {

        if (instance == null) {
            instance = new TypefaceHelper();
            // Later calls keep this first context and ignore their own argument.
            TypefaceHelper.context = context;
        }

        return instance;
    }


    public Typeface getRegularTypeface() {

        // Each call loads a new Typeface from the asset file.
        return Typeface.createFromAsset(context.getAssets(), "fonts/IRANSMLFN.ttf");
    }

    public Typeface getBoldTypeface() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/IRANSMBFN.ttf");
    }


    public static void applyFontsToActivity(Activity activity) {


        ViewGroup layout = (ViewGroup) activity.findViewById(android.R.id.content);
        // The first child of the content frame is the activity's inflated root layout; the cast
        // requires it to be a ViewGroup.
        ViewGroup vv = (ViewGroup) layout.getChildAt(0);
        applyFontsToViews(activity, vv);
    }


    public static void applyFontsToViews(Context context, ViewGroup viewGroup) {


        if(context == null || viewGroup == null)
            return;

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View v = viewGroup.getChildAt(i);

            // Nested groups are walked recursively. TextView subclasses such as Button and
            // EditText take the second branch as well.
            if (v != null && v instanceof ViewGroup) {
                applyFontsToViews(context, (ViewGroup) v);
            } else if (v != null && v instanceof TextView) {
                TextView tv = (TextView) v;
                if(tv.getTypeface() != null) {
                    if (tv.getTypeface().isBold()) {
                        tv.setTypeface(getInstance(context).getBoldTypeface());
                    } else if (!tv.getTypeface().isItalic()) {
                        tv.setTypeface(getInstance(context).getRegularTypeface());
                    }
                } else {
                    // A view with no typeface set gets the regular font.
                    tv.setTypeface(getInstance(context).getRegularTypeface());
                }
            }
        }
    }



}
