/*
 * Fills a point-of-interest bottom sheet in one of two modes, chosen by whether a "health_effect"
 * detail is present. With it, the sheet shows a status text and tints the icon with the item's own
 * color. Without it, the sheet parses an "empty_num" count into a colored capacity line and a
 * matching icon tint. The sheet returns false early when the parent sheet declines to show the
 * item.
 */
package app.bus;

import android.graphics.Color;

import app.map.ImageUtils;
import app.map.StringUtils;
import app.map.ui.PoiBottomSheet;
import app.maptiles.LayerHelper;

import org.zenvevex.neshan.traffic.tehran.R;

public class CapacityInfoSheet extends PoiBottomSheet {

    @Override
    public boolean showPoi() {
        if (!super.showPoi()) return false;

        setHeaderTextWithColor(poiItem.poi.getDisplayName(), R.color.theme_color, R.color.white);

        if (StringUtils.isNotEmpty(poiItem.detailMap.get("health_effect"))) {
            String s = "اطلاعاتی در دسترس نیست.";
            s = poiItem.detailMap.get("status");
            // A status of "-" means no data, so the fallback message is shown instead.
            if ("-".equals(s)) {
                s = "اطلاعاتی در دسترس نیست.";
            }

            final int color = Color.parseColor(poiItem.iconColor);

            getIconView().setImageBitmap(ImageUtils.replaceColorPair(getContext(), LayerHelper.getLayerDrawable(getActivity(), poiItem.poi.getType()), R.color.black, color));
            setSubtitle3(s);

        } else {
            int emptyNum = -1;
            if (StringUtils.isNotEmpty(poiItem.detailMap.get("empty_num"))) {
                // A value that is not numeric makes parseInt throw, and the sheet is not finished.
                emptyNum = Integer.parseInt(poiItem.detailMap.get("empty_num"));
            }

            // Capacity bands: a missing count (-1) keeps color_01, above 50 gives color_02, 21 to
            // 50 gives color_03, and 0 to 20 gives color_04. For example, 35 gives color_03.
            int capacityColor = R.color.capacity_color_01;
            if (emptyNum > 50) {
                capacityColor = R.color.capacity_color_02;
            } else if (emptyNum > 20) {
                capacityColor = R.color.capacity_color_03;
            } else if (emptyNum >= 0) {
                capacityColor = R.color.capacity_color_04;
            }

            String text = "اطلاعاتی در دسترس نیست.";
            // A positive count shows the number of empty places, 0 shows the full label, and -1
            // keeps the no-data text.
            if (emptyNum > 0) {
                text = "ظرفیت خالی: " + emptyNum;
            } else if (emptyNum >= 0) {
                text = "ظرفیت تکمیل";
            }

            getIconView().setImageBitmap(ImageUtils.replaceColor(getContext(), LayerHelper.getLayerDrawable(getActivity(), poiItem.poi.getType()), R.color.black, capacityColor));
            setH2TextWithColor(text, capacityColor, R.color.white);
        }

        // The extra 8 only takes effect once reloadPeekSize recomputes the sheet height.
        addPeekHeight(8);
        reloadPeekSize();

        return true;
    }

}
