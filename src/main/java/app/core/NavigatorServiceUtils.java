/*
 * Static helpers around one navigator service class: a running check delegated to AppUtils and a
 * stop request, both resolved through getServiceClass, so changing its returned class retargets
 * both.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.services.navigator.TehranNavigatorService3;

public class NavigatorServiceUtils {

    public static boolean isServiceRunning(Context context) {
        return AppUtils.isServiceRunning(context, getServiceClass());
    }

    public static void stopNavigator(Context context) {
        Intent stopIntent = new Intent(context, getServiceClass());
        context.stopService(stopIntent);
    }

    public static Class<?> getServiceClass() {
        return TehranNavigatorService3.class;
    }
}
