/*
 * Describes one side-menu entry as read from JSON: its display data, map position and zoom, target
 * maps and styles, flags, and nested child entries of the same type. Gson fills the fields by name
 * from a JSON array, and equality between entries is decided by key alone.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.map.tools.GeoType;

public class RightMenuItem {
    public String key;
    public String name;
    public String icon;
    public RightMenuItemType type;
    public String tag;
    public String date;
    public List<String> mapTarget;
    public List<String> style;
    public String url;

    public float zoom;
    public double x;
    public double y;

    public int id;
    public int minSdk;
    public int position;
    public boolean active;
    public boolean online;
    public boolean sticky;
    public boolean reactionOnMapChange;
    public boolean ignoreSave;
    /**
     * Children use this same class, so Gson parses nested menus recursively to any depth.
     */
    public List<RightMenuItem> child;

    public String selectType;
    public List<String> validateLayer;
    public GeoType geometry_type;



    /**
     * On success, list is replaced by a fixed-size view of the parsed array. On any failure,
     * including null input, the empty ArrayList is returned instead.
     */
    public static List<RightMenuItem> parsJsonArray(String Json){
        List<RightMenuItem> list=new ArrayList<>();
        try {
            GsonBuilder gson=new GsonBuilder();
            RightMenuItem[] array=gson.create().fromJson(Json,RightMenuItem[].class);
            list= Arrays.asList(array);
        }catch (Exception e){

        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof RightMenuItem) {
            if (((RightMenuItem) obj).key.equals(this.key)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "MenuBase{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", type='" + type + '\'' +
                ", tag='" + tag + '\'' +
                ", date='" + date + '\'' +
                ", url='" + url + '\'' +
                ", zoom=" + zoom +
                ", x=" + x +
                ", y=" + y +
                ", id=" + id +
                ", minSdk=" + minSdk +
                ", position=" + position +
                ", validateLayer=" + validateLayer +
                ", mapTarget=" + mapTarget +
                ", style=" + style +
                ", active=" + active +
                ", online=" + online +
                ", sticky=" + sticky +
                ", reactionOnMapChange=" + reactionOnMapChange +
                ", ignoreSave=" + ignoreSave +
                ", child=" + child +
                '}';
    }
}
