package app.map2;

import java.util.List;

/**
 * The points of one realtime layer and the layer they belong to.
 */
public class LayerPoints {
    public Layer layer;
    public List<MapPoint> points;

    public Layer getLayer() {
        return layer;
    }

    public List<MapPoint> getPoints() {
        return points;
    }

    /**
     * Only the layer's title is read from the reply.
     */
    public static class Layer {
        public String title;

        public String getTitle() {
            return title;
        }
    }
}
