/*
 * Receives decoded map elements: points of interest, the water background, and ways with labels
 * and tags.
 */
package org.zenvevex.map.reader;

import java.util.List;

import org.zenvevex.core.Tag;

public interface MapDatabaseCallback {

	void renderPointOfInterest(byte layer, int latitude, int longitude, List<org.zenvevex.core.Tag> tags);

	void renderWaterBackground();

	void renderWay(byte layer, float[] label, List<Tag> tags, float[][] way);

}
