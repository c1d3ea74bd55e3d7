// Plain stand-in for the mapsforge-style map API of the older traffic screens (not served here): the map screen's base.
package org.zenvevex.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}
