/*
 * Persists the navigation session in the "NAVIGATOR_DATA" SharedPreferences, so that separate
 * components, each building its own instance, share the same values. Each setter updates its
 * public field and writes the preference. Each getter reads the preference rather than the field,
 * so an instance's fields can lag behind another instance's writes until load() refreshes them.
 * Positions and doubles are stored as raw long bits, because SharedPreferences has no double type.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.carto.core.MapPos;

/**
 * The navigator session state shared between the navigator service and the navigator screen
 * (and the voice settings read by the speech service). Every setter stores its value at once, the
 * getters read the stored value, and load() copies all stored values into the public fields.
 * clean() forgets the session when the navigator stops; the voice settings are kept. Values are
 * written with apply(), so readers in this process see them at once.
 */
public class NavigatorDataSaverHandler {
    private static final String PREFS = "NAVIGATOR_DATA";

    /**
     * Taken from the application context, so holding this handler does not keep an activity alive.
     */
    private final SharedPreferences preferences;

    /**
     * Snapshot fields filled by load(). Assigning them directly persists nothing; only the setters
     * write through to the preferences.
     */
    public MapPos pos, src, dsc;
    public String dscTitle, route, location, nextLocation, speaker;
    public int index, icon, currentLineNumber, speed, maxSpeed, distance;
    public float degree, markerDegree;
    public double remainingDistance;
    public long remainingTime, time;
    public boolean activeSound;

    public NavigatorDataSaverHandler(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Fills the fields at construction, so they hold the stored session straight away.
        load();
    }

    public void load() {
        pos = getPos();
        src = getSrc();
        dsc = getDsc();
        dscTitle = getDscTitle();
        route = getRoute();
        location = getLocation();
        nextLocation = getNextLocation();
        speaker = getSpeaker();
        index = getIndex();
        icon = getIcon();
        currentLineNumber = getCurrentLineNumber();
        speed = getSpeed();
        maxSpeed = getMaxSpeed();
        distance = getDistance();
        degree = getDegree();
        markerDegree = getMarkerDegree();
        remainingDistance = getRemainingDistance();
        remainingTime = getRemainingTime();
        time = getTime();
        activeSound = isActiveSound();
    }

    /** Forgets the navigation session; the voice settings stay. */
    public void clean() {
        // Read before the clear below removes them; otherwise the voice choice and sound switch
        // would fall back to their defaults.
        boolean sound = isActiveSound();
        String voice = getSpeaker();
        // Within one Editor, clear() is applied before the puts of that same edit, so the two
        // voice values survive the wipe.
        preferences.edit().clear().putBoolean("activeSound", sound).putString("speaker", voice).apply();
        // Refreshes the fields to the defaults: positions and strings null, index, icon and line
        // -1, other numbers 0.
        load();
    }

    private MapPos readPos(String key) {
        // Both halves must be present; a position with only X stored reads as null.
        if (!preferences.contains(key + "X") || !preferences.contains(key + "Y"))
            return null;
        // The doubleToLongBits/longBitsToDouble round trip is exact, so a coordinate such as
        // 51.389 comes back bit for bit, which storing it as a float would not give.
        return new MapPos(Double.longBitsToDouble(preferences.getLong(key + "X", 0)), Double.longBitsToDouble(preferences.getLong(key + "Y", 0)));
    }

    private void writePos(String key, MapPos value) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null position removes both keys, so the getter returns null again.
        if (value == null)
            editor.remove(key + "X").remove(key + "Y");
        else
            editor.putLong(key + "X", Double.doubleToLongBits(value.getX())).putLong(key + "Y", Double.doubleToLongBits(value.getY()));
        editor.apply();
    }

    private void writeDouble(String key, double value) {
        preferences.edit().putLong(key, Double.doubleToLongBits(value)).apply();
    }

    private double readDouble(String key) {
        // The default is the bit pattern of 0.0 (0L), so a missing key reads as 0.0.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToLongBits(0)));
    }

    public MapPos getPos() {
        return readPos("pos");
    }

    public void setPos(MapPos pos) {
        // The field is updated first, so this instance sees the value even before the asynchronous
        // apply() reaches disk.
        this.pos = pos;
        writePos("pos", pos);
    }

    public MapPos getSrc() {
        return readPos("src");
    }

    public void setSrc(MapPos src) {
        this.src = src;
        writePos("src", src);
    }

    public MapPos getDsc() {
        return readPos("dsc");
    }

    public void setDsc(MapPos dsc) {
        this.dsc = dsc;
        writePos("dsc", dsc);
    }

    public String getDscTitle() {
        return preferences.getString("dscTitle", null);
    }

    public void setDscTitle(String dscTitle) {
        this.dscTitle = dscTitle;
        preferences.edit().putString("dscTitle", dscTitle).apply();
    }

    public String getRoute() {
        return preferences.getString("route", null);
    }

    public void setRoute(String route) {
        this.route = route;
        preferences.edit().putString("route", route).apply();
    }

    public String getLocation() {
        return preferences.getString("location", null);
    }

    public void setLocation(String location) {
        this.location = location;
        preferences.edit().putString("location", location).apply();
    }

    public String getNextLocation() {
        return preferences.getString("nextLocation", null);
    }

    public void setNextLocation(String nextLocation) {
        this.nextLocation = nextLocation;
        preferences.edit().putString("nextLocation", nextLocation).apply();
    }

    /** The voice of the spoken prompts; "Omid" unless another was chosen. */
    public String getSpeaker() {
        return preferences.getString("speaker", "Omid");
    }

    public void setSpeaker(String speaker) {
        this.speaker = speaker;
        preferences.edit().putString("speaker", speaker).apply();
    }

    /** -1 when no route alternative is stored. */
    public int getIndex() {
        return preferences.getInt("index", -1);
    }

    public void setIndex(int index) {
        this.index = index;
        preferences.edit().putInt("index", index).apply();
    }

    /** -1 when no turn icon is stored. */
    public int getIcon() {
        return preferences.getInt("icon", -1);
    }

    public void setIcon(int icon) {
        this.icon = icon;
        preferences.edit().putInt("icon", icon).apply();
    }

    /** -1 before the first line is reached. */
    public int getCurrentLineNumber() {
        return preferences.getInt("currentLineNumber", -1);
    }

    public void setCurrentLineNumber(int currentLineNumber) {
        this.currentLineNumber = currentLineNumber;
        preferences.edit().putInt("currentLineNumber", currentLineNumber).apply();
    }

    public int getSpeed() {
        // 0 until the navigator stores a speed, including right after clean().
        return preferences.getInt("speed", 0);
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        preferences.edit().putInt("speed", speed).apply();
    }

    public int getMaxSpeed() {
        return preferences.getInt("maxSpeed", 0);
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
        preferences.edit().putInt("maxSpeed", maxSpeed).apply();
    }

    public int getDistance() {
        return preferences.getInt("distance", 0);
    }

    public void setDistance(int distance) {
        this.distance = distance;
        preferences.edit().putInt("distance", distance).apply();
    }

    public float getDegree() {
        // Stored as a float, unlike the remaining distance, which keeps full double precision
        // through readDouble.
        return preferences.getFloat("degree", 0);
    }

    public void setDegree(float degree) {
        this.degree = degree;
        preferences.edit().putFloat("degree", degree).apply();
    }

    public float getMarkerDegree() {
        return preferences.getFloat("markerDegree", 0);
    }

    public void setMarkerDegree(float markerDegree) {
        this.markerDegree = markerDegree;
        preferences.edit().putFloat("markerDegree", markerDegree).apply();
    }

    public double getRemainingDistance() {
        // Goes through readDouble, so it is 0.0 when nothing is stored.
        return readDouble("remainingDistance");
    }

    public void setRemainingDistance(double remainingDistance) {
        this.remainingDistance = remainingDistance;
        writeDouble("remainingDistance", remainingDistance);
    }

    public long getRemainingTime() {
        // 0 when no route time has been stored.
        return preferences.getLong("remainingTime", 0);
    }

    public void setRemainingTime(long remainingTime) {
        this.remainingTime = remainingTime;
        preferences.edit().putLong("remainingTime", remainingTime).apply();
    }

    /** When the stored route was set (epoch ms). */
    public long getTime() {
        return preferences.getLong("time", 0);
    }

    public void setTime(long time) {
        this.time = time;
        preferences.edit().putLong("time", time).apply();
    }

    /** Whether prompts are spoken; on unless turned off. */
    public boolean isActiveSound() {
        // clean() keeps this value, so turning the sound off lasts across sessions.
        return preferences.getBoolean("activeSound", true);
    }

    public void setActiveSound(boolean activeSound) {
        this.activeSound = activeSound;
        preferences.edit().putBoolean("activeSound", activeSound).apply();
    }
}
