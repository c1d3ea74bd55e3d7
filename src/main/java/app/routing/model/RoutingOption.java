/*
 * Holds the resource ids and mode for one routing choice, as built by
 * RoutingHelper.createRoutingOptions. It carries small and large icons, a colour, a label, option
 * text and default arrays, a boolean resource for the selection mode and a showOptions flag.
 * Fields are public and also exposed through getters.
 */
package app.routing.model;

import app.routing.model.RoutingHelper.RoutingMode;

public class RoutingOption {
    public int selectionModeRes;
    public int colorRes;
    public int iconSmallRes;
    public int iconLargeRes;
    public int labelRes;
    public int optionTextsRes;
    public int optionDefaultsRes;
    public RoutingMode mode;
    public boolean showOptions;

    /**
     * Seven of the nine arguments are plain ints, so swapping two resource ids still compiles. The
     * call sites in RoutingHelper pass them in this exact order.
     */
    public RoutingOption(int iconSmallRes, int iconLargeRes, int colorRes, int labelRes, int optionTextsRes, int optionDefaultsRes, RoutingMode mode, int selectionModeRes, boolean showOptions) {
        this.iconSmallRes = iconSmallRes;
        this.iconLargeRes = iconLargeRes;
        this.colorRes = colorRes;
        this.labelRes = labelRes;
        this.optionTextsRes = optionTextsRes;
        this.optionDefaultsRes = optionDefaultsRes;
        this.mode = mode;
        this.selectionModeRes = selectionModeRes;
        this.showOptions = showOptions;
    }

    public int getSelectionModeRes() {
        return selectionModeRes;
    }

    public int getColorRes() {
        return colorRes;
    }

    public int getIconLargeRes() {
        return iconLargeRes;
    }

    public RoutingMode getMode() {
        return mode;
    }

    public int getOptionTextsRes() {
        return optionTextsRes;
    }

    public int getOptionDefaultsRes() {
        return optionDefaultsRes;
    }

    public int getIconSmallRes() {
        return iconSmallRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public boolean isShowOptions() {
        return showOptions;
    }
}
