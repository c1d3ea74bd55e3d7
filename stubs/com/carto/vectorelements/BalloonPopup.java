// Stand-in for the Carto mobile SDK (not served here): keeps state, draws nothing.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.styles.BalloonPopupStyle;

public class BalloonPopup extends Billboard {
    private final BalloonPopupStyle style;
    private final String title, description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        super(pos);
        this.style = style;
        this.title = title;
        this.description = description;
    }

}
