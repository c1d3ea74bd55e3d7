/*
 * Application class built on multidex whose annotation declares ACRA crash-reporting settings:
 * dialog mode, the string and icon resources for the toast and dialog, and the form URI that
 * reports are sent to.
 */
package org.zenvevex.map.traffic.tehran;

import androidx.multidex.MultiDexApplication;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.zenvevex.neshan.traffic.tehran.R;

@ReportsCrashes(
		formUri = "http://bugs.crashreports.example/report.php", mode = ReportingInteractionMode.DIALOG, resToastText = R.string.crash_toast_text, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, resDialogOkToast = R.string.crash_dialog_ok_toast
		)
public class TehranApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
