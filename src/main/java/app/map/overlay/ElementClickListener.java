package app.map.overlay;

import com.carto.vectorelements.VectorElement;

/**
 * A vector data source that handles clicks on its own elements. The map view hands a clicked
 * element to the data source of the layer it was clicked on.
 */
public interface ElementClickListener {
    /**
     * Returns true when the click was consumed.
     */
    boolean onElementClick(VectorElement element);
}
