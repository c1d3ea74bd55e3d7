/*
 * Two-level holder for the dynamic layers reply: data wraps the dynamic_layers list of
 * DynamicLayer groups, each reached through its getter, and any field never set stays null.
 */
package app.base.common.model.layer;

import java.util.List;

import app.map2.DynamicLayer;

/**
 * Reply of MapApi.getDynamicLayers: {data: {dynamic_layers: [...]}}.
 */
public class LayersResponse {
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public List<DynamicLayer> dynamic_layers;

        public List<DynamicLayer> getDynamic_layers() {
            return dynamic_layers;
        }
    }
}
