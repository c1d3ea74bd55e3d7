/*
 * Reports the installed app's version code and the device model string, using the Context given at
 * construction to reach the package manager.
 */
package org.zenvevex.map.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInformation {
	private Context context;
	public  DeviceInformation(Context ctx) {
		context=ctx;
	}
	
	public String getAppVersion(){
		String version;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException  e) {
			e.printStackTrace();
			// If the package manager cannot find the app's own package, "00" is returned in place
			// of a version code.
			version="00";
		}
		return version;
	}
	
	public String getModel (){
		return Build.MODEL;
	}
}
