/*
 * Shows a table of metro prices from one station to each destination, built from intent extras.
 * initData appends a "title" extra to the back label and parses the "list" extra, a JSON array
 * string, into PriceItem entries. It also reads optional "x"/"y" coordinates of the user. Each row
 * shows a destination and its two prices, plus the haversine distance from the user when a
 * position was passed. Malformed JSON shows a toast and closes the screen.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.carto.core.MapPos;

import java.util.List;

import app.base.BaseActivity;
import app.base.ListAdapter;
import app.map.GeoUtils;
import app.map.StringUtils;
import app.map.TypefaceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.PriceItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroStationPriceActivity extends BaseActivity {

    public TextView titleView;
    public MapPos userPosition;
    public ListView listView;

    @Override
    public void initListeners() {
        // The back label also serves as the close control.
        titleView.setOnClickListener(view -> finish());
    }

    @Override
    public void initToolbar() {

    }

    @Override
    public void initViews() {
        setContentView(R.layout.metro_station_price_activity);

        listView = (ListView) findViewById(R.id.lvMain);
        titleView = (TextView) findViewById(R.id.tvBack);
    }

    @Override
    public void initData() {
        try {
            // The title is appended to the label text from the layout, so running this twice would
            // append it twice.
            titleView.setText(titleView.getText().toString() + getIntent().getExtras().getString("title"));

            List<PriceItem> priceItemList = PriceItem.parseJson(new JSONArray(getIntent().getExtras().getString("list")));

            // Both coordinates are needed. With only one, no position is kept and every row hides
            // its distance.
            if (getIntent().hasExtra("x") && getIntent().hasExtra("y")) {
                userPosition = new MapPos(getIntent().getExtras().getDouble("x"), getIntent().getExtras().getDouble("y"));
            }

            listView.setAdapter(new ListAdapter(priceItemList) {
                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    // Fonts are applied only when a row is inflated, and recycled rows keep them.
                    if (view == null) {
                        view = LayoutInflater.from(MetroStationPriceActivity.this).inflate(R.layout.metro_station_price_row, parent, false);

                        TypefaceHelper.applyFontsToViews(MetroStationPriceActivity.this, (ViewGroup) view);
                    }

                    TextView tvDestination = (TextView) view.findViewById(R.id.tvDestination);
                    TextView tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                    TextView tvPrice1 = (TextView) view.findViewById(R.id.tvPrice1);
                    TextView tvPrice2 = (TextView) view.findViewById(R.id.tvPrice2);
                    List<?> items = getItems();

                    tvDestination.setText(((PriceItem) items.get(position)).title);

                    // Visibility is set in both branches because a recycled row may still carry
                    // the state of another row.
                    if (userPosition != null) {
                        tvDistance.setVisibility(View.VISIBLE);
                        tvDistance.setText(StringUtils.formatDistance(GeoUtils.haversineDistance(((PriceItem) items.get(position)).pos, userPosition)));
                    } else
                        tvDistance.setVisibility(View.GONE);

                    // Prices are shown as their raw numeric value through String.valueOf, with no
                    // currency formatting.
                    tvPrice1.setText(String.valueOf(((PriceItem) items.get(position)).price1));
                    tvPrice2.setText(String.valueOf(((PriceItem) items.get(position)).price2));

                    return view;
                }
            });
        } catch (JSONException e) {
            // Only JSON parsing errors are caught here. For example, an empty "list" string fails
            // in the JSONArray constructor and ends up here.
            e.printStackTrace();

            Toast.makeText(this, "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
