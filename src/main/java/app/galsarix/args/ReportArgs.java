package app.galsarix.args;

import android.os.Bundle;

public class ReportArgs {
    /**
     * The keys match the ones GalsaRixSheet reads; the position values are stored as doubles,
     * speed as an int and degree as a float.
     */
    public static Bundle reportBundle(double snappedX, double snappedY, double gpsX, double gpsY, int speed, float degree) {
        Bundle bundle = new Bundle();
        bundle.putDouble("SNAPPED_MAP_POS_X", snappedX);
        bundle.putDouble("SNAPPED_MAP_POS_Y", snappedY);
        bundle.putDouble("GPS_MAP_POS_X", gpsX);
        bundle.putDouble("GPS_MAP_POS_Y", gpsY);
        bundle.putInt("SPEED", speed);
        bundle.putFloat("DEGREE", degree);
        return bundle;
    }
}
