/*
 * Fills a POI bottom sheet for a grave once the base class has built its action items. It shows
 * the display name in the grave_of string and the address field in the dafn_date_info string, and
 * tints the icon for the POI type. It then adds a divider and 8 to the peek height.
 */
package app.bus;

import android.content.Intent;

import app.maptiles.LayerHelper;
import app.map.ui.PoiBottomSheetBase;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

public class GraveDetailSheet extends PoiBottomSheetBase {
    @Override
    public void initScrollState() {
        super.initScrollState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean buildActionItems() {
        // When the base class returns false, the sheet is left untouched and false is passed on.
        if (!super.buildActionItems())
            return false;

        // With showIcon set, the POI is added to the float map's POI layer and the map zooms to it
        // at level 16.
        if (showIcon) {
            poiItem.poi.addToMap(getActivity(), ((MainActivity2) getActivity()).getFloatMapFragment().getPoiLayer());
            ((MainActivity2) getContext()).getMapView().focusAndZoom(poiItem.poi.getPosition(), 16, .5f);
        }

        setHeaderTextWithColor(
                getContext().getResources().getString(R.string.grave_of, poiItem.poi.getDisplayName()),
                R.color.theme_color, R.color.white);

        setH2TextWithColor(
                getContext().getResources().getString(R.string.dafn_date_info, poiItem.poi.getAddress()),
                R.color.deep_gray, R.color.white);

        // Emphasized POIs pass 0.5 as the icon value instead of 1.
        setIconTinted(
                LayerHelper.getLayerDrawable(getActivity(), poiItem.poi.getType()),
                null,
                poiItem.poi.isEmphasized() ? 0.5f : 1f
        );

        addDivider(true);

        addPeekHeight(8);
        reloadPeekSize();

        return true;
    }
}
