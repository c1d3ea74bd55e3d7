/*
 * Turns one JSON route step into a driving instruction that can be shown on the map and in the
 * route list. The constructor passes the object to fromJson. It Base64-decodes the text fields,
 * reads the numeric codes, parses speed cameras with Jackson, decodes the step geometry into six
 * styled map lines and adds a flag marker at the step location. Three text builders and getIcon
 * index localized resource arrays by the step type, filling in the name, modifier, bearing, exit
 * or distance. The navigation builders overwrite modifierString, which buildCaption also reads, so
 * a caption depends on which builder ran last.
 */
package app.routing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Base64;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineEndType;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.map.StringUtils;
import app.routing.model.FareInfo;
import org.zenvevex.map.utils.DrawableConverter;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.model.SpeedCameraDetails;
import org.zenvevex.neshan.traffic.tehran.R;

public class CarInstruction implements RouteStep
{
    /**
     * Map markers for this step. addMarker appends one per call, and fromJson calls it once with
     * the "l" location.
     */
    public final List<Marker>       points          = new ArrayList<Marker>();
    /**
     * Bearing code from "b". Type 2 captions look it up in the map built from the bearings array,
     * and an unknown code gives null, which String.format prints as "null".
     */
    public String                   bearing;
    /**
     * Step type from "t". It indexes the caption and navigation string arrays directly and selects
     * the branches in getIcon and in each text builder.
     */
    public int                      type;
    /**
     * Modifier code from "m", left at 0 when the key is absent. It is used as an index into the
     * modifier label arrays and, for most types, as the icon index.
     */
    public int                      modifier;
    /**
     * Label for the modifier. fromJson fills it from the modifires array, and each navigation
     * builder replaces it with the navigator_modifiers entry.
     */
    public String                   modifierString;
    /**
     * Roundabout exit number from "e", 0 when absent. Values under 9 select an exit label, and 1
     * to 4 pick their own icons.
     */
    public int                      exit;
    /**
     * Base64-decoded distance text from "ds", used as the first format argument for type 14.
     */
    public String                   distance;
    public String                   name;
    public String                   rotaryName;
    /**
     * The six Line fields stay null until decodePolyline runs, which fromJson does only for a
     * non-empty "g". After that they share one vertex vector and differ only in style.
     */
    public Line                     routingLine     = null;
    public Line                     alterRoutingLine= null;
    public Line                     navigatorNightLine= null;
    public Line                     navigatorNightLineBack= null;
    public Line                     navigatorDayLine= null;
    public Line                     navigatorDayLineBack= null;
    public String                   message;

    /**
     * Base64-decoded text from "y", set only when the key is present and non-empty.
     */
    public String                   wayType;
    /**
     * Whole-number distance decoded from "rd", 0 when the key is absent.
     */
    public int                      realDistance;
    /**
     * Whole-number duration decoded from "du", 0 when absent, and returned by getDuration2.
     */
    public int                      duration;
    /**
     * Filled only by setTotalDuration and setTotalDistance, not by fromJson.
     */
    public String                   totalDuration;
    public String                   totalDistance;
    @Override
    public double getWeight()
    {
        return 0;
    }

    @Override
    public List<FareInfo> getNotes() {
        return null;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    /**
     * Speed cameras from "sp". The list is empty when the key is absent or Jackson throws, and
     * stays null only if the parser returns null.
     */
    public List<SpeedCameraDetails>    speedCameraList;
    /**
     * Must be set before parsing, because fromJson already reads string arrays while the
     * constructor is still running.
     */
    public final Context context;

    /**
     * Parsing happens inside the constructor, so a JSONException from a missing required key ("b",
     * "ds", "n", "t" or "l") escapes and no instance is created.
     */
    public CarInstruction(Context context, JSONObject jsonObject) throws JSONException
    {
        this.context = context;
        this.fromJson(jsonObject);
    }

    @Override
    public String getInstruction()
    {
        // Rebuilds the caption on every call from the current fields, including whatever
        // modifierString the last builder left.
        return this.buildCaption();
    }

    @Override
    public List<Marker> getMarkers()
    {
        // Returns the live list, so callers that change it change this step's markers.
        return this.points;
    }

    /**
     * Parses a bracketed pair such as "[51.4,35.7]" into MapPos(51.4, 35.7), with the first number
     * as x. It projects that point from WGS84 into the map view's projection and appends a size-12
     * flag marker. Input with fewer than two comma-separated numbers throws.
     */
    public final void addMarker(String markerPoint){
        String lll = markerPoint.replace("[", "").replace("]", "");
        String[] latlngArray = lll.split(",");
        MapPos neshanPos = MapView.PROJECTION.fromWgs84(new MapPos(Double.parseDouble(latlngArray[0]), Double.parseDouble(latlngArray[1])));
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(12);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getFlagBitmap(modifier)));
        // Keeps the flag drawn even when it overlaps other map items.
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
        points.add(new Marker(neshanPos, markerStyle));
    }

    /**
     * Decodes only a non-empty value. Null or empty input keeps the previous text, which starts as
     * null.
     */
    public void setTotalDistance(String totalDistanceBase64) {
        if (StringUtils.isNotEmpty(totalDistanceBase64)) {
            this.totalDistance = new String(Base64.decode(totalDistanceBase64.getBytes(), Base64.DEFAULT));
        }
    }

    /**
     * Same rule as setTotalDistance: null or empty input keeps the previous value.
     */
    public void setTotalDuration(String totalDurationBase64) {
        if (StringUtils.isNotEmpty(totalDurationBase64)) {
            this.totalDuration = new String(Base64.decode(totalDurationBase64.getBytes(), Base64.DEFAULT));
        }
    }

    @Override
    public Line getAltLine() {
        // The day navigator line at width 2, or null when the step had no geometry.
        return navigatorDayLine;
    }


    // Picks the direction icon from the step type, modifier and roundabout exit
    @Override
    public int getIcon()
    {
        int iconIndex = 0;
        switch (this.type)
        {
            case 0:
                iconIndex = this.modifier;
                break;
            case 1:
                iconIndex = this.modifier;
                break;
            case 2:
                // Types 2 and 3 use fixed icon slots 8 and 9, whatever the modifier is.
                iconIndex = 8;
                break;
            case 3:
                iconIndex = 9;
                break;
            case 4:
                iconIndex = this.modifier;

                break;
            case 5:
                iconIndex = this.modifier;
                break;
            case 6:
                iconIndex = this.modifier;

                break;
            case 7:
                iconIndex = this.modifier;
                break;
            case 8:
                iconIndex = this.modifier;
                break;
            case 9:
                iconIndex = this.modifier;
                break;
            case 10:
            case 11:
                // Types 10 and 11 choose the icon by exit. For example, exit 3 gives index 13,
                // while exit 0 or 5 and above falls to slot 10.
                switch (this.exit)
                {
                    case 1:
                        iconIndex = 11;
                        break;
                    case 2:
                        iconIndex = 12;
                        break;
                    case 3:
                        iconIndex = 13;
                        break;
                    case 4:
                        iconIndex = 14;
                        break;
                    default:
                        iconIndex = 10;
                        break;

                }
                break;
            case 12:
                iconIndex = this.modifier;
                break;
            case 13:
                iconIndex = this.modifier;
                break;
            case 14:
                iconIndex = this.modifier;
                break;

                case 15:
                default:
                iconIndex = this.modifier;
                break;
        }

        // The icon array is read at iconIndex, and an entry with no resource yields ic_straight.
        // recycle releases the TypedArray after use, as the framework requires.
        TypedArray ar = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        int resId = ar.getResourceId(iconIndex, R.drawable.ic_straight);
        ar.recycle();
        return resId;
    }


    @Override
    public Line getLine() {
        // Route preview line styled by createRouteStyle, or null when the step had no geometry.
        return routingLine;
    }

    @Override
    public Line getHighlightLine() {
        // Night navigator line at the wider width of 5.
        return navigatorNightLineBack;
    }

    @Override
    public Line getDashedLine() {
        // Night navigator line at width 2.
        return navigatorNightLine;
    }


    @Override
    public int getColor2() {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * Builds the route-list caption from two string arrays indexed by type, so type must be a
     * valid index in both: the lookups run before the switch. An empty name selects the
     * without-name template. Types 12, 13 and any type without a case return an empty string.
     */
    public final String buildCaption() {
        Map<String, String> jhtMap = new HashMap<String, String>();

        String caption = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_caption_without_name)[this.type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[this.type];

        String[] codes = context.getResources().getStringArray(R.array.bearings);
        String exitNameStr = "";
        // The exit label is looked up only for exits under 9; otherwise exitNameStr stays empty.
        if (this.exit < 9)
        {
            exitNameStr = context.getResources().getStringArray(R.array.roundabout_exit)[this.exit];
        }
        // Each bearings entry has the form "code|label". For example "X|label" maps X to label,
        // and an entry without a pipe throws ArrayIndexOutOfBoundsException.
        for (String code:codes)
        {
            String[] splitted = code.split("\\|");
            jhtMap.put(splitted[0], splitted[1]);
        }

        switch (this.type)
        {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                // Modifier 4 swaps in the type 1 templates. With an empty name the caption keeps
                // the plain type 1 text assigned here.
                if (this.modifier == 4)
                {
                    caption = context.getResources().getStringArray(R.array.instruction_caption_without_name)[1];
                    captionWithName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[1];

                    if (!"".equals(this.name))
                    {
                        caption = String.format(captionWithName, this.name);
                    }

                }
                else
                {
                    if ("".equals(this.name) )
                    {
                        // These types take the modifier label. With a name, the name comes first
                        // and the label second, for example "A" then "left".
                        caption = String.format(captionWithoutName, (this.modifierString));
                    }
                    else
                    {
                        caption = String.format(captionWithName, this.name, this.modifierString);
                    }

                }
                break;
            case 1:
                if (!"".equals(this.name) )
                {
                    caption = String.format(captionWithName, this.name);
                }
                else
                {
                    caption = captionWithoutName;
                }
                break;

            case 2:
                if ("".equals(this.name) )
                {
                    // Type 2 inserts the bearing label, and the name, when present, follows it.
                    caption = String.format(captionWithoutName, jhtMap.get(this.bearing));
                }
                else
                {
                    caption = String.format(captionWithName, jhtMap.get(this.bearing), this.name);
                }

                break;
            case 3:
                // Types 3 and 15 use the with-name template as it stands, without formatting.
                caption = captionWithName;
                break;

            case 10:
                if ("".equals(this.name) )
                {
                    caption = String.format(captionWithoutName, exitNameStr);
                }
                else
                {
                    caption = String.format(captionWithName, this.name, exitNameStr);
                }
                break;
            case 11:
                // Type 11 has four templates. With a rotary name but no street name it uses slot
                // 16 of the with-name array, and with neither it uses slot 16 of the without-name
                // array. String.format ignores any extra arguments.
                if(!"".equals(this.rotaryName))
                {
                    if ("".equals(this.name) )
                    {
                        caption = String.format(context.getResources().getStringArray(R.array.instruction_caption_with_name)[16], this.modifierString, this.rotaryName, exitNameStr);
                    }
                    else
                    {
                        caption = String.format(captionWithName, this.modifierString, this.rotaryName, exitNameStr, this.name);
                    }
                }
                else
                {
                    if ("".equals(this.name) )
                    {
                        caption = String.format(context.getResources().getStringArray(R.array.instruction_caption_without_name)[16], this.modifierString, exitNameStr);
                    }
                    else
                    {
                        caption = String.format(captionWithoutName, this.modifierString, exitNameStr, this.name);
                    }

                }
                break;

            case 12:
                break;
            case 13:
                break;

            case 14:

                // Type 14 passes distance then name to either template; modifier 8 selects the
                // without-name one.
                if (this.modifier == 8)
                {
                    caption = String.format(captionWithoutName, this.distance, this.name);
                }
                else
                {
                    caption = String.format(captionWithName, this.distance, this.name);
                }
                break;
            case 15:
                caption = captionWithName;
                break;
            default:
                break;
        }
        return caption;
    }


    /**
     * Builds the navigation sentence from the navigation arrays with the same type cases as
     * buildCaption, but different arguments for type 11. It first overwrites modifierString with
     * the navigator_modifiers entry, which later buildCaption calls also see.
     */
    public final String buildNavigationText(){
        Map<String, String> nameMap = new HashMap<String, String>();
        String caption = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[this.type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[this.type];
        // modifier must be a valid index into navigator_modifiers, and this value stays on the
        // instance.
        this.modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];

        String[] codes = context.getResources().getStringArray(R.array.bearings);
        String exitNameStr = "";
        if (this.exit < 9)
        {
            exitNameStr = context.getResources().getStringArray(R.array.roundabout_exit)[this.exit];
        }
        for (String code:codes)
        {
            String[] splitted = code.split("\\|");
            nameMap.put(splitted[0], splitted[1]);
        }

        switch (this.type)
        {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                // Modifier 4 uses the type 1 navigation templates, and an empty name gives the
                // unformatted without-name text.
                if (this.modifier == 4)
                {
                    captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    captionWithName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[1];

                    if (!"".equals(this.name))
                    {
                        caption = String.format(captionWithName, this.name);
                    }
                    else
                    {
                        caption = captionWithoutName;
                    }
                }
                else
                {
                    if ("".equals(this.name) )
                    {
                        caption = String.format(captionWithoutName, (this.modifierString));
                    }
                    else
                    {
                        caption = String.format(captionWithName, this.name, this.modifierString);
                    }

                }
                break;
            case 1:
                if (!"".equals(this.name) )
                {
                    caption = String.format(captionWithName, this.name);
                }
                else
                {
                    caption = captionWithoutName;
                }
                break;

            case 2:
                if ("".equals(this.name) )
                {
                    caption = String.format(captionWithoutName, nameMap.get(this.bearing));
                }
                else
                {
                    caption = String.format(captionWithName, nameMap.get(this.bearing), this.name);
                }

                break;
            case 3:
                caption = captionWithName;
                break;

            case 10:
                if ("".equals(this.name) )
                {
                    caption = String.format(captionWithoutName, exitNameStr);
                }
                else
                {
                    caption = String.format(captionWithName, this.name, exitNameStr);
                }
                break;
            case 11:
                // For exits above 0 the array templates are used. Otherwise fixed sentences take
                // over, and one of them is formatted with the street name.
                if (this.exit > 0){
                    if(!"".equals(this.rotaryName))
                    {
                        if ("".equals(this.name) )
                        {
                            // With a rotary name, only the rotary name and exit label fill the
                            // template; the street name is passed in neither branch.
                            caption = String.format(context.getResources().getStringArray(R.array.instruction_navigation_with_name)[16], this.rotaryName, exitNameStr);
                        }
                        else
                        {
                            caption = String.format(captionWithName, this.rotaryName, exitNameStr);
                        }
                    }
                    else
                    {
                        if ("".equals(this.name) )
                        {
                            caption = String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitNameStr);
                        }
                        else
                        {
                            // Without a rotary name, the street name follows the exit label.
                            caption = String.format(captionWithoutName, exitNameStr, this.name);
                        }

                    }

                }else{
                    if ("".equals(this.name) )
                    {
                        caption = "وارد میدان، شوید.";
                    }
                    else
                    {
                        caption =  String.format(" واردِ %s شوید.", this.name);
                    }
                }



                break;

            case 12:
                break;
            case 13:
                break;

            case 14:

                if (this.modifier == 8)
                {
                    caption = String.format(captionWithoutName, this.distance, this.name);
                }
                else
                {
                    caption = String.format(captionWithName, this.distance, this.name);
                }
                break;
            case 15:
                caption = captionWithName;
                break;
            default:
                break;
        }

    return caption;
    }

    /**
     * Short form that reads only the without-name navigation array. The street name is used only
     * in types 11 and 14, and rotaryName is never read. Like buildNavigationText, it overwrites
     * modifierString first.
     */
    public final String buildShortNavigationText(){
        Map<String, String> nameMap = new HashMap<String, String>();
        String caption = "";
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[this.type];
        this.modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];

        String[] codes = context.getResources().getStringArray(R.array.bearings);
        String exitNameStr = "";
        if (this.exit < 9)
        {
            exitNameStr = context.getResources().getStringArray(R.array.roundabout_exit)[this.exit];
        }
        for (String code:codes)
        {
            String[] splitted = code.split("\\|");
            nameMap.put(splitted[0], splitted[1]);
        }

        switch (this.type)
        {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

                // Modifier 4 uses slot 1 unformatted, so the text has no modifier label.
                if (this.modifier == 4)
                {
                    captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    caption = captionWithoutName;
                }
                else
                {
                    caption = String.format(captionWithoutName, (this.modifierString));
                }
                break;
            case 1:
                caption = captionWithoutName;
                break;

            case 2:
                caption = String.format(captionWithoutName, nameMap.get(this.bearing));
                break;
            case 3:
                caption = captionWithoutName;
                break;

            case 10:
                caption = String.format(captionWithoutName, exitNameStr);
                break;
            case 11:
                // For an exit above 0, an empty name selects slot 16; otherwise the type template
                // gets the exit label, then the name.
                if (this.exit > 0){
                    if ("".equals(this.name) )
                    {
                        caption = String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitNameStr);
                    }
                    else
                    {
                        caption = String.format(captionWithoutName, exitNameStr, this.name);
                    }

                }else{
                    if ("".equals(this.name) )
                    {
                        caption = "وارد میدان، شوید.";
                    }
                    else
                    {
                        caption =  String.format(" واردِ %s شوید.", this.name);
                    }
                }
                break;

            case 12:
                break;
            case 13:
                break;

            case 14:
                // Type 14 always uses the without-name template here, whatever the modifier is.
                caption = String.format(captionWithoutName, this.distance, this.name);
                break;
            case 15:
                caption = captionWithoutName;
                break;
            default:
                break;
        }

        return caption;
    }

    public Line getAlterRoutingLine() {
        return alterRoutingLine;
    }

    /**
     * Returns the duration parsed from "du".
     */
    public int getDuration2() {
        return duration;
    }

    /**
     * Recomputes the text on each call and, as a side effect, resets modifierString.
     */
    public String getNavigationText() {
        return buildNavigationText();
    }

    public int getModifier() {
        return modifier;
    }

    public String getName() {
        return name;
    }

    public int getRealDistance() {
        return realDistance;
    }

    /**
     * Recomputes the short text on each call and also resets modifierString.
     */
    public String getShortNavigationText() {
        return buildShortNavigationText();
    }

    public List<SpeedCameraDetails> getSpeedCameras() {
        return speedCameraList;
    }

    public String getTotalDistanceText() {
        return totalDistance;
    }

    public String getTotalDurationText() {
        return totalDuration;
    }

    public int getType() {
        return type;
    }

    public String getWayType() {
        return wayType;
    }

    @Override
    public String toString() {
        return "CarInstruction{" +
                "context=" + context +
                ", bearing='" + bearing + '\'' +
                ", type=" + type +
                ", modifier=" + modifier +
                ", modifierString='" + modifierString + '\'' +
                ", exit=" + exit +
                ", distance='" + distance + '\'' +
                ", name='" + name + '\'' +
                ", rotaryName='" + rotaryName + '\'' +
                ", points=" + points +
                ", routingLine=" + routingLine +
                ", alterRoutingLine=" + alterRoutingLine +
                ", navigatorNightLine=" + navigatorNightLine +
                ", navigatorNightLineBack=" + navigatorNightLineBack +
                ", navigatorDayLine=" + navigatorDayLine +
                ", navigatorDayLineBack=" + navigatorDayLineBack +
                ", message='" + message + '\'' +
                ", wayType='" + wayType + '\'' +
                ", realDistance=" + realDistance +
                ", duration=" + duration +
                ", totalDuration='" + totalDuration + '\'' +
                ", totalDistance='" + totalDistance + '\'' +
                ", speedCameraList=" + speedCameraList +
                '}';
    }

    /**
     * Keys "b", "ds", "n", "t" and "l" are required; the rest are optional. Text values arrive
     * Base64-encoded and become Strings through the platform default charset.
     */
    public void fromJson(JSONObject jObj) throws JSONException
    {

        this.bearing = jObj.getString("b");
        this.distance = new String(Base64.decode(jObj.getString("ds"), Base64.DEFAULT));
        // An absent "m" leaves modifier at 0 and modifierString null. The modifires lookup needs
        // context already set.
        if (jObj.has("m"))
        {
            this.modifier = jObj.getInt("m");
            this.modifierString = context.getResources().getStringArray(R.array.modifires)[modifier];
        }
        this.name = new String(Base64.decode(jObj.getString("n"), Base64.DEFAULT));
        this.type = jObj.getInt("t");
        if (jObj.has("e"))
        {
            this.exit = jObj.getInt("e");
        }
        if (jObj.has("rn"))
        {
            this.rotaryName = new String(Base64.decode(jObj.getString("rn"), Base64.DEFAULT));
        }
        // Geometry is decoded only for a non-empty "g", so steps without it keep null lines.
        if(jObj.has("g")){
            if(!jObj.getString("g").equals("")){
                decodePolyline(jObj.getString("g"));
            }
        }
        if(jObj.has("y")){
            if(!jObj.getString("y").equals("")){
                this.wayType = new String(Base64.decode(jObj.getString("y"), Base64.DEFAULT));
            }
        }
        // "rd" and "du" must decode to a base-10 integer; otherwise NumberFormatException
        // propagates out of fromJson.
        if(jObj.has("rd")){
            this.realDistance = Integer.parseInt(new String(Base64.decode(jObj.getString("rd"), Base64.DEFAULT)));
        }
        if(jObj.has("du")){
            this.duration = Integer.parseInt(new String(Base64.decode(jObj.getString("du"), Base64.DEFAULT)));
        }

        // "sp" holds a JSON array string that Jackson maps to SpeedCameraDetails. On IOException
        // the stack trace is printed, and the empty default array becomes an empty list.
        if(jObj.has("sp")){
            ObjectMapper om = new ObjectMapper();
            // Makes the parser close its input source when it finishes.
            om.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            SpeedCameraDetails[] st = new SpeedCameraDetails[0];
            try {
                st = om.readValue(jObj.getString("sp"), SpeedCameraDetails[].class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // readValue returns null for a JSON null, in which case speedCameraList stays null.
            if (st != null){
                speedCameraList = new ArrayList<>(Arrays.asList(st));
            }
        }else {
            speedCameraList = new ArrayList<>();
        }
        // Runs last, so the marker is built after modifier has been read; "l" must be a bracketed
        // coordinate pair.
        this.addMarker(jObj.getString("l"));

    }


    // Decodes the obfuscated polyline (precision 1e5) and builds all route lines from it
    public void decodePolyline(String encodedString) {
        // The input is first unwrapped by decodeEncodedString. The rest follows the
        // encoded-polyline format, where each coordinate is a zigzag varint delta from the
        // previous point.
        String decoded = decodeEncodedString(encodedString);


        String poly = decoded;
        int len = poly.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        double factor = Math.pow(10, 5);
        MapPosVector polyline = new MapPosVector();
        // A string that ends partway through a pair throws StringIndexOutOfBoundsException from
        // charAt.
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            // Each character minus 63 gives six bits: the low five are data, placed at rising
            // shifts, and 0x20 means another group follows. For example, 'A' gives 2, a final
            // group with result 2.
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Odd results are negative: result 2 gives +1 and result 3 gives ~1, which is -2. So
            // "A?" moves lat by +1, which is 0.00001 degrees, and leaves lng at 0.
            int deltaLat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += deltaLat;
            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int deltaLon = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += deltaLon;
            // Dividing by 1e5 gives degrees, with longitude as x and latitude as y before
            // projecting into map coordinates.
            polyline.add(MapView.PROJECTION.fromWgs84(new MapPos(lng / factor, lat / factor)));
        }

        LineStyle lineStyle;

        // All six lines reuse this one vector and differ only in style.
        lineStyle = createRouteStyle(0xA0068CF3);
        routingLine = new Line(polyline, lineStyle);
        lineStyle = createRouteStyle(0xC0B8C0C6);
        alterRoutingLine = new Line(polyline, lineStyle);
        lineStyle = createNavigatorStyle(true, false);
        navigatorNightLine = new Line(polyline, lineStyle);
        lineStyle = createNavigatorStyle(true, true);
        navigatorNightLineBack = new Line(polyline, lineStyle);
        lineStyle = createNavigatorStyle(false, false);
        navigatorDayLine = new Line(polyline, lineStyle);
        lineStyle = createNavigatorStyle(false, true);
        navigatorDayLineBack = new Line(polyline, lineStyle);
    }

    @Override
    public Line getDetourLine() {
        return navigatorDayLineBack;
    }

    /**
     * Route preview style at width 5 with the given ARGB color.
     */
    public LineStyle createRouteStyle(int color) {
        return buildLineStyle(color, 5.0f);
    }

    /**
     * Converts the ic_flag drawable into the Bitmap that addMarker places on the map.
     */
    public Bitmap getFlagBitmap(int emozi) {
        Bitmap bitmap = DrawableConverter.toBitmap(context.getResources().getDrawable((R.drawable.ic_flag)));
        return bitmap;
    }


    /**
     * night and gray choose one of four ARGB colors, and gray also sets width 5 instead of 2. For
     * example, night=true with gray=true gives 0XFF008ACC at width 5.
     */
    public LineStyle createNavigatorStyle(boolean night, boolean gray) {
        int color;
        float width;
        if (night) {
            if (gray) {
                color = 0XFF008ACC;
            } else {
                color = 0XFF00AAF7;
            }
        } else {
            if (gray) {
                color = 0XFF0662DD;
            } else {
                color = 0XFF217CF1;
            }
        }

        if (gray) {
            width = 5.0f;
        } else {
            width = 2.0f;
        }
        return buildLineStyle(color, width);
    }

    /**
     * Every route and navigator line gets zero stretch and round ends and joins.
     */
    public final LineStyle buildLineStyle(int color, float width) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(width);
        lineStyleBuilder.setStretchFactor(0.0f);
        lineStyleBuilder.setLineEndType(LineEndType.LINE_END_TYPE_ROUND);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        return lineStyleBuilder.buildStyle();
    }

    // Swaps the first and last characters, Base64-decodes, then swaps them again
    public final String decodeEncodedString(String encodedString){
        // For "abcd" this gives "dbca". Input shorter than two characters makes substring throw.
        encodedString =   encodedString.substring(encodedString.length() - 1)+encodedString.substring(1,encodedString.length() - 1)+encodedString.substring(0,1);
        encodedString = new String(Base64.decode(encodedString, Base64.DEFAULT));
        // The decoded text gets the same end swap, and the result is the polyline text that
        // decodePolyline reads.
        encodedString =   encodedString.substring(encodedString.length() - 1)+encodedString.substring(1,encodedString.length() - 1)+encodedString.substring(0,1);
        return encodedString;
    }

}
