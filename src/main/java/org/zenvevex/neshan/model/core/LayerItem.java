/*
 * Describes a map layer with its zoom bounds and its list of maps, parsed from a JSON array with
 * Gson.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerItem {

    public String key;
    public String tag;
    public boolean online;

    /**
     * Gson builds objects through the default constructor, so a JSON entry without startZoom keeps
     * 13 and one without overZoom keeps 0.
     */
    public int startZoom=13;
    public int minZoom;
    public int maxZoom;
    public int overZoom=0;
    public List<LayerMapItem> maps;

    /**
     * Returns a fixed-size list backed by the parsed array. Malformed JSON, or a null array from
     * empty input, ends in the catch and yields an empty list.
     */
    public static List<LayerItem> parsJsonArray(String Json){
        List<LayerItem> list=new ArrayList<>();
        try {
            GsonBuilder gson=new GsonBuilder();
            LayerItem[] array=gson.create().fromJson(Json,LayerItem[].class);
            return Arrays.asList(array);
        }catch (Exception e){

        }
        return list;
    }

    @Override
    public String toString() {
        return "LayerBase{" +
                "key='" + key + '\'' +
                ", tag='" + tag + '\'' +
                ", online=" + online +
                ", startZoom=" + startZoom +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", maps=" + maps +
                '}';
    }


}
