/*
 * Three static metadata key strings, on a ClusterElementBuilder subclass.
 */
package app.map.overlay;

import com.carto.layers.ClusterElementBuilder;

/**
 * 点聚合元数据键
 *
 */
public class ClusterFields extends ClusterElementBuilder{
    public static String isClusteredKey = "is_clustered";
    public static String minKey = "min";
    public static String maxKey = "max";
}
