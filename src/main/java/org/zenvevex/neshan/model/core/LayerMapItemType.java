/*
 * Kinds of map source a layer can use: offline or online, vector or raster.
 */
package org.zenvevex.neshan.model.core;

public enum  LayerMapItemType {
    offlineVector,onlineVector,onlineVector3D,onlineVectorTraffic,offlineRaster,onlineRaster,onlineVectorBaseMap
}
