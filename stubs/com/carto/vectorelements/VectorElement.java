// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;

public abstract class VectorElement {
    private final StringVariantMap metaData = new StringVariantMap();
    private boolean visible = true;

    public abstract Geometry getGeometry();

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public StringVariantMap getMetaData() { return metaData; }

    // A missing key gives a null Variant.
    public Variant getMetaDataElement(String key) { return metaData.has_key(key) ? metaData.get(key) : new Variant(); }

    public void setMetaDataElement(String key, Variant value) { metaData.set(key, value); }

    // Older form of the call: the text is kept as a string Variant.
    public void setMetaDataElement(String key, String value) { metaData.set(key, new Variant(value)); }
}
