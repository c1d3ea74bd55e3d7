/*
 * Shows timing items as a row of tabs above a list of times. newInstance stores the items as a
 * parcelable array, and initData reads them back and has addStationTabs build one tab per item,
 * then selects the first item. A tab click highlights that tab, sorts the item's times and passes
 * them to showTimings. showTimings lists each time with how long until or since it, then scrolls
 * to the next upcoming one.
 */
package app.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.base.BaseFragment;
import app.base.ListAdapter;
import app.map.StringUtils;
import app.map.TypefaceHelper;
import app.map.ViewUtils;

import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TimingItem;
import org.zenvevex.neshan.traffic.tehran.R;

public class MetroStationTimingFragment extends BaseFragment {
    public ListView timingList;
    public LinearLayout headerLayout;

    public static MetroStationTimingFragment newInstance(List<TimingItem> timings){
        MetroStationTimingFragment fragment = new MetroStationTimingFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArray("list", timings.toArray(new TimingItem[timings.size()]));
        fragment.setArguments(bundle);
        return fragment;
    }

    public final void addStationTabs(List<TimingItem> timings){
        // All tabs share one LayoutParams with zero width and weight 1, so they split the header
        // width equally.
        LinearLayout.LayoutParams itemLp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        itemLp.setMargins(ViewUtils.dpToPx(getContext(), 4.0f),
                ViewUtils.dpToPx(getContext(), 8.0f),
                ViewUtils.dpToPx(getContext(), 4.0f),
                ViewUtils.dpToPx(getContext(), 8.0f));

        for(TimingItem item : timings){
            TextView tvPlat = new TextView(getContext());
            tvPlat.setText(item.title);
            tvPlat.setTag(item);
            tvPlat.setTextColor(getResources().getColor(R.color.gray));
            tvPlat.setGravity(Gravity.CENTER);
            tvPlat.setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
            tvPlat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            // Resets every header child to a transparent background and gray text, then highlights
            // only the clicked tab. Each child is cast to TextView, so the header must hold only
            // these tabs.
            tvPlat.setOnClickListener((v)-> {
                for(int i = 0; i < headerLayout.getChildCount(); i++){
                    headerLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparent));
                    ((TextView) headerLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray));
                }

                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
                ((TextView) v).setTextColor(getResources().getColor(R.color.theme_color_2));

                List<Long> l = ((TimingItem) v.getTag()).timing;
                // Negating b.compareTo(a) equals a.compareTo(b), so times sort ascending. The
                // item's own list is reordered in place.
                Collections.sort(l, (a, b) -> b.compareTo(a) * -1);

                showTimings(l);
            });

            // Inserting at index 0 reverses the order, so the first item ends up as the last
            // child.
            headerLayout.addView(tvPlat, 0, itemLp);
        }

        if(headerLayout.getChildCount() > 0){
            // Clicking the last child selects the first item. With no items, no tabs or times
            // appear.
            headerLayout.getChildAt(headerLayout.getChildCount() - 1).performClick();
        }
    }

    @Override
    public void initData() {
        try {
            Parcelable[] list = getArguments().getParcelableArray("list");
            // Arrays.copyOf with TimingItem[].class converts back to the typed array. A missing
            // argument or a wrong element type throws, and the catch shows a short toast instead.
            addStationTabs(Arrays.asList(Arrays.copyOf(list, list.length, TimingItem[].class)));
        } catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(), "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
        }
    }

    public final void showTimings(List<Long> list){
        // Now, truncated to the whole minute, is kept as a fixed reference. The Calendar is then
        // reused to hold each train's hour and minute on today's date.
        Calendar currenTime = Calendar.getInstance();
        currenTime.set(Calendar.SECOND, 0);
        currenTime.set(Calendar.MILLISECOND, 0);
        final long currentTimeMillis = currenTime.getTimeInMillis();

        ListAdapter adapter = new ListAdapter(list) {
            // Shared by all rows of this adapter. The first row rendered with a non-negative
            // difference gets the short prefix, and every later such row gets the remaining-time
            // label.
            public boolean isExpected = false;
            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    convertView = LayoutInflater.from(MetroStationTimingFragment.this.getContext()).inflate(R.layout.metro_station_timing_row, parent, false);
                    TypefaceHelper.applyFontsToViews(MetroStationTimingFragment.this.getContext(), (ViewGroup) convertView);
                }

                long trainTime = (Long) getItems().get(i);

                TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                TextView tvRemainingTime = (TextView) convertView.findViewById(R.id.tvRemainingTime);

                Calendar trainTimeCal = Calendar.getInstance();
                // Train times are seconds since the epoch, and only their local hour and minute
                // are used.
                trainTimeCal.setTimeInMillis(trainTime * 1000);

                currenTime.set(Calendar.HOUR_OF_DAY, trainTimeCal.get(Calendar.HOUR_OF_DAY));
                currenTime.set(Calendar.MINUTE, trainTimeCal.get(Calendar.MINUTE));
                NumberFormat nf = new DecimalFormat("00");
                tvTime.setText(nf.format(currenTime.get(Calendar.HOUR_OF_DAY)) + ":" + nf.format(currenTime.get(Calendar.MINUTE)));

                // At 08:10, a train at 08:25 gives 900000 ms and is formatted from 900 seconds. A
                // train at 08:05 gives -300000 ms and shows 300 seconds as past.
                long diff = currenTime.getTimeInMillis() - currentTimeMillis;

                if(diff >= 0){

                    if(!isExpected){
                        isExpected = true;
                        tvRemainingTime.setText("حدود " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    } else {
                        tvRemainingTime.setText("زمان باقی\u200cمانده: " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    }

                    tvTime.setTextColor(MetroStationTimingFragment.this.getResources().getColor(R.color.deep_gray));
                    tvRemainingTime.setTextColor(MetroStationTimingFragment.this.getResources().getColor(R.color.deep_gray));
                } else {
                    tvRemainingTime.setText(StringUtils.formatDuration(Math.abs(diff) / 1000) + " گذشته");

                    tvTime.setTextColor(MetroStationTimingFragment.this.getResources().getColor(R.color.dark_gray));
                    tvRemainingTime.setTextColor(MetroStationTimingFragment.this.getResources().getColor(R.color.dark_gray));
                }

                return convertView;
            }
        };
        timingList.setAdapter(adapter);

        // Finds the smallest non-negative difference, which is the next train today, and keeps 0
        // if all times have passed. For 07:50, 08:15 and 08:30 at 08:10, it picks index 1.
        int clostestIndex = 0;
        long closestDiff = -1;
        for(int i = 0; i < list.size(); i++) {
            Calendar trainTimeCal = Calendar.getInstance();
            trainTimeCal.setTimeInMillis(list.get(i) * 1000);

            currenTime.set(Calendar.HOUR_OF_DAY, trainTimeCal.get(Calendar.HOUR_OF_DAY));
            currenTime.set(Calendar.MINUTE, trainTimeCal.get(Calendar.MINUTE));

            long diff = currenTime.getTimeInMillis() - currentTimeMillis;

            if(diff >= 0 && (closestDiff == -1 || diff < closestDiff)){
                clostestIndex = i;
                closestDiff = diff;
            }
        }

        // Copied to a final variable for the lambda. Posting delays the scroll until the list has
        // taken the new adapter.
        final int clostestIndexFinal = clostestIndex;

        // scroll to that index
        timingList.post(() -> {
            timingList.smoothScrollToPositionFromTop(clostestIndexFinal, 0);
        });
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initListeners() {

    }

    @Override
    public View inflateView(LayoutInflater inflater) {
        // Inflated with no parent. Both fields must be set here before initData builds tabs or
        // shows times.
        View ll = inflater.inflate(R.layout.metro_station_timing_group, null);
        headerLayout = (LinearLayout) ll.findViewById(R.id.llHeader);
        timingList = (ListView) ll.findViewById(R.id.lvMain);
        return ll;
    }
}
