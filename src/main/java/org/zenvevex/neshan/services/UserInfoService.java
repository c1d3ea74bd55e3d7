/*
 * Reports device and login details to the server in a getInfo request whose is_active value comes
 * from the intent that started the service.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import app.core.AppUtils;
import app.network.HttpClient;

public class UserInfoService extends IntentService {
	/**
	 * Set in onHandleIntent before the request is built. If the extras are missing, the exception
	 * is printed and the value from an earlier intent, or false at first, is sent.
	 */
	public boolean isActive;

	public UserInfoService() {
		super("UserInfoService");
	}

	public final Map<String, String> buildUserInfoParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("module", "NativeV6");
		params.put("method", "getInfo");
		params.put("resName", "res");
		params.put("uuid", AppUtils.getLoginToken(this));
		params.put("model", Build.MODEL);
		params.put("version", "12009");
		params.put("android", Build.VERSION.RELEASE);
		params.put("screen", this.getResources().getDisplayMetrics().toString());
		params.put("is_active", String.valueOf(isActive));

		return params;
	}

	public final void sendUserInfo() {
		// No success or error handler is passed, so the response is not read here.
		HttpClient.requestV4Json(buildUserInfoParams(), null, null);
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			isActive = intent.getExtras().getBoolean("is_active");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		sendUserInfo();
	}
}
