/*
 * Extends the point-of-interest sheet to show remaining capacity. Once the base openMetroPrice
 * succeeds, it sets the title header. It then reads the "empty_num" attribute and picks a message
 * and a colour band. That colour tints both the second header and the marker icon, and the peek
 * grows by 8.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import org.zenvevex.neshan.utils.BitmapHelper;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.map.IconLoader;
import org.zenvevex.neshan.traffic.tehran.R;

public class OnlinePointDetailFragment extends PoiBottomSheetFragment {
    @Override
    protected boolean openMetroPrice() {

        if(!super.openMetroPrice()) return false;

        setHeader1(data.point.getTitle() , R.color.theme_color , R.color.white);
        // -1 marks "no data" and is kept when empty_num is missing or empty; Integer.parseInt
        // throws NumberFormatException on non-numeric text.
        int capacity = -1;
        int capacityColor = R.color.capacity_color_01;
        if(StringUtils.isNotEmpty(data.attributes.get("empty_num")))
            capacity = Integer.parseInt(data.attributes.get("empty_num"));
        // Example bands: 60 gives colour 02, 30 gives 03, and 0 to 20 give 04; -1 keeps 01. The
        // message shows the count above 0, a "full" text at 0 and a no-data text below 0.
        if(capacity > 50)
            capacityColor = R.color.capacity_color_02;
        else if(capacity > 20)
            capacityColor = R.color.capacity_color_03;
        else if(capacity >= 0)
            capacityColor = R.color.capacity_color_04;
        String capacityMessage = "ظرفیت تکمیل";
        if(capacity > 0)
            capacityMessage = "ظرفیت خالی: " + capacity;
        else if(capacity < 0)
            capacityMessage = "اطلاعاتی در دسترس نیست.";
        setHeader2(capacityMessage, capacityColor , R.color.white);

        getIconView().setImageBitmap(BitmapHelper.createMarkerBitmap(i(),
                IconLoader.loadIcon(j(), data.point.getIconName() ), R.color.black , capacityColor));
        // Adds room for the taller content before the peek size is recomputed.
        increasePeekHeight(8);
        reloadPeekSize();
        return true;
    }
}
