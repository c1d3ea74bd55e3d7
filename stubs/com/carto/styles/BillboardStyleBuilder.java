// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

public abstract class BillboardStyleBuilder extends StyleBuilder {
    boolean hideIfOverlapped = true, causesOverlap = true;
    int placementPriority;

    public void setHideIfOverlapped(boolean hide) { hideIfOverlapped = hide; }
    public void setCausesOverlap(boolean causes) { causesOverlap = causes; }
    public void setPlacementPriority(int priority) { placementPriority = priority; }
}
