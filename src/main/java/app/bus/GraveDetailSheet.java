package app.bus;

import android.content.Intent;

import app.maptiles.LayerHelper;
import app.map.ui.PoiBottomSheetBase;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Bottom sheet for a grave point, with the name and burial date filled into string resources.
 */
public class GraveDetailSheet extends PoiBottomSheetBase {
    @Override
    public void setupSheet() {
        super.setupSheet();
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean buildActionItems() {
        // Nothing is added when the base class declines to build the sheet.
        if (!super.buildActionItems())
            return false;

        if (showIcon) {
            poiItem.poi.bindMarker(g(), ((MainActivity2) g()).getLayerController().getMarkerLayer());
            ((MainActivity2) n()).getMapView().moveTo(poiItem.poi.getPosition(), 16, .5f);
        }

        setHeaderTextWithColor(
                n().getResources().getString(R.string.grave_of, poiItem.poi.getName()),
                R.color.theme_color, R.color.white);

        setH2TextWithColor(
                n().getResources().getString(R.string.dafn_date_info, poiItem.poi.getDate()),
                R.color.deep_gray, R.color.white);

        setIconTinted(
                LayerHelper.getLayerDrawable(g(), poiItem.poi.getType()),
                null,
                poiItem.poi.isDisabled() ? 0.5f : 1f
        );

        addDivider(true);

        addPeekHeight(8);
        reloadPeekSize();

        return true;
    }
}
