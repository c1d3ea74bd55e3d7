/*
 * Fixed map defaults read elsewhere: a starting envelope given by two corner positions, a default
 * center, the internal service scope, and null title and subtitle.
 */
package app.constants;

import com.carto.core.MapBounds;
import com.carto.core.MapEnvelope;
import com.carto.core.MapPos;

import app.location.ServiceScope;

public final class MapConfig {
	public static final byte[] keyBytes = new byte[22];

	public static final MapEnvelope defaultBounds = new MapEnvelope(new MapBounds(
			new MapPos(4887077.8404, 2807990.6711), new MapPos(7073788.3456, 4867509.9612)));

	public static final MapPos defaultCenter = new MapPos(5719569.83347551, 4259041.63441921);

	public static final ServiceScope projectionMode = ServiceScope.internal;

	public static final String defaultTitle = null;

	public static final String defaultSubtitle = null;

}
