// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.ui;

public enum ClickType { CLICK_TYPE_SINGLE, CLICK_TYPE_LONG, CLICK_TYPE_DOUBLE, CLICK_TYPE_DUAL }
