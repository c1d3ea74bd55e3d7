// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.styles;

public abstract class BillboardStyle extends Style {
    private final boolean hideIfOverlapped, causesOverlap;
    private final int placementPriority;

    BillboardStyle(BillboardStyleBuilder b) {
        super(b);
        hideIfOverlapped = b.hideIfOverlapped;
        causesOverlap = b.causesOverlap;
        placementPriority = b.placementPriority;
    }
}
