package app.mobile.client.model.layers;

import app.map2.LayerPoints;

/**
 * Reply of MapApi.getLayerPoints: {data: {layer: {title}, points: [...]}}.
 */
public class LayerPointsResponse {
    /**
     * Null until the reply's data object is parsed into it.
     */
    public LayerPoints data;

    public LayerPoints getData() {
        return data;
    }
}
