package org.zenvevex.neshan.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;

/** Job 5: a tap on a push of the older (OneSignal) set-up. */
public class OneSignalTest extends BackgroundTest {

    @Test
    public void aTapOpensWhatThePushLinksTo() {
        // the ids the OneSignal SDK keeps once it has registered the device
        app().getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit()
                .putString("GT_APP_ID", "5eb5a37e-b458-11e3-ac11-000c2940e62c").putString("GT_PLAYER_ID", "1dd608f2-c6a1-11e3-851d-000c2940e62c").commit();
        // Run directly with the extras a tap carries; action "web" must open the uri as a VIEW
        // intent.
        runService(new Intent(app(), OneSignalNotificationClickService.class)
                .putExtra("action", "web").putExtra("uri", "http://news.example/tehran").putExtra("notification_id", "b7e1c2"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://news.example/tehran"), opened.getData());
    }
}
