/*
 * Defines a route instruction built on CarInstruction that also reads an optional color and
 * geometry from its JSON. fromJson runs the parent parsing first, then reads the "cl" and "g"
 * keys. The decoded color drives getColor2, which in turn replaces whatever color createRouteStyle
 * receives. The presence of a polyline decides whether the parent icon or the walking icon is
 * shown.
 */
package app.routing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.carto.styles.LineStyle;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.tehran.R;

import org.zenvevex.map.utils.DrawableConverter;

public class WalkLeg extends CarInstruction {
    public String polyline;
    public String color;

    public WalkLeg(Context context, JSONObject instructionJson) throws JSONException {
        super(context, instructionJson);
    }

    @Override
    public void fromJson(JSONObject jsonObject) throws JSONException {
        super.fromJson(jsonObject);
        if (jsonObject.has("cl")) {
            // "cl" holds Base64 text that decodes to a color string; getColor2 parses that string
            // later.
            color = new String(Base64.decode(jsonObject.getString("cl"), Base64.DEFAULT));
        }
        // An empty or missing "g" leaves polyline null, so getIcon shows the walking icon.
        if (jsonObject.has("g") && !jsonObject.getString("g").equals("")) {
            polyline = jsonObject.getString("g");
            decodePolyline(jsonObject.getString("g"));
        }
    }

    @Override
    public LineStyle createRouteStyle(int color) {
        // The incoming color argument is ignored in favour of this leg's own color.
        return super.createRouteStyle(getColor2());
    }

    @Override
    public int getIcon() {
        return polyline == null || polyline.equals("") ? R.drawable.ic_directions_walk_white_24dp : super.getIcon();
    }

    @Override
    public int getColor2() {
        int color;

        try {
            if (this.color == null){
                color = context.getResources().getColor(R.color.theme_color);
            } else {
                // keep the RGB part and apply a fixed translucent alpha
                color = Color.parseColor(this.color);
                // Same alpha rule as the transit leg: for example, "#FF0000" becomes 0xA0FF0000.
                color &= 0xFFFFFF;
                color |= 0xA0000000;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }

        return color;
    }

    @Override
    public Bitmap getFlagBitmap(int resId) {
        // 8 and 9 mark the start and end of a bike leg
        switch (resId){
            case 8:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_start));
            case 9:
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_end));
            default:
                // Any other resource id gets the plain flag icon.
                return DrawableConverter.toBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
    }
}
