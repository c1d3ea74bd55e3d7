/*
 * Describes one release entry, with its version number, its name and its sub-items, and parses a
 * JSON array of such entries with Gson.
 */
package org.zenvevex.neshan.model.gson;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhatsNewItem{
    public int versionNumber;
    public String versionName;
    public List<WhatsNewSubItem> items;

    /**
     * A malformed body gives an empty ArrayList, while a successful parse gives a fixed-size list
     * over the array.
     */
    public static List<WhatsNewItem> parsJsonArray(String responseBody){
        List<WhatsNewItem> result = null;
        try {
            WhatsNewItem[] array = new GsonBuilder().create().fromJson(responseBody, WhatsNewItem[].class);
            result = Arrays.asList(array);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
        return result;
    }
}
