/*
 * Names a map with a version number and a checkByte flag, and parses a list of them from a JSON
 * array with Gson.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapItem {

    public String name;
    public int version;
    public boolean checkByte;


    /**
     * Follows the same pattern as the layer parser: on success the list is backed by the Gson
     * array and cannot grow, and any parse failure returns a new empty list.
     */
    public static List<MapItem> parsJsonArray(String Json){
        List<MapItem> list=new ArrayList<>();
        try {
            GsonBuilder gson=new GsonBuilder();
            MapItem[] array=gson.create().fromJson(Json,MapItem[].class);
            return Arrays.asList(array);
        }catch (Exception e){

        }
        return list;
    }

    @Override
    public String toString() {
        return "MapBase{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", checkByte=" + checkByte +
                '}';
    }
}
