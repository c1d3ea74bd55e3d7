// Plain stand-in for the OneSignal SDK (com.onesignal.OneSignal); the app only uses the class name, which names the SDK's preferences file (keys GT_APP_ID, GT_PLAYER_ID).
package com.onesignal;

public class OneSignal {
}
