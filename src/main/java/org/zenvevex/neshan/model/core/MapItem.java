package org.zenvevex.neshan.model.core;

import e.c.d.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapItem {

    public String name;
    public int version;
    public boolean checkByte;


    /**
     * Any parse failure yields an empty list. A successful parse returns a fixed-size list.
     */
    public static List<MapItem> parsJsonArray(String Json){
        List<MapItem> list=new ArrayList<>();
        try {
            g_2 gson=new g_2();
            MapItem[] array=gson.a().a(Json,MapItem[].class);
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
