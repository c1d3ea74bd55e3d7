/*
 * Kinds of side-menu entries, from map and style toggles to actions, separators and expanders.
 */
package org.zenvevex.neshan.model.core;

public enum  RightMenuItemType {
    manual,map,polygon,style,point,expander,online,action,manualStyle,actionStyle,actionMap,mapStyle,metro,imageOverlay,separator,baseMap
}
