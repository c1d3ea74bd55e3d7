/*
 * Plain holder for a map point of interest in a bottom sheet: icon, optional number, address and
 * layer type, plus details as a list and as key-value pairs.
 */
package org.zenvevex.neshan.model.BottomSheetLayout;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import transit.overlay.GamePoint;

public class BottomSheetLayoutPoiItem {
    public GamePoint poi;
    public String icon;
    public String iconColor;
    public String number=null;
    public String address=null;
    public String layerType=null;
    public List<String> detail=new ArrayList<>();
    public Map<String,String> detailMap=new ArrayMap<>();
}
