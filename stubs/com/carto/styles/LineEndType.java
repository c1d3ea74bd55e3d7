// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

public enum LineEndType { LINE_END_TYPE_NONE, LINE_END_TYPE_SQUARE, LINE_END_TYPE_ROUND }
