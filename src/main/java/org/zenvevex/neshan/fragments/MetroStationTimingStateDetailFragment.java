/*
 * Shows metro departure times grouped by TimingItem. newInstance stores the items as a parcelable
 * array. After createView binds the header strip and list, loadArguments restores the items and
 * showTimings adds one header tab per item. Tapping a tab highlights it, sorts that item's times
 * and passes them to showSchedule. showSchedule lists each time with how far it is from now and
 * scrolls to the next upcoming one. The first item's tab is selected automatically.
 */
package org.zenvevex.neshan.fragments;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.model.BottomSheetLayout.MetroStation.TimingItem;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.DimensionUtils;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;

public class MetroStationTimingStateDetailFragment extends NeshanFragment {
    private LinearLayout headerLayout;
    private ListView listView;

    public MetroStationTimingStateDetailFragment() {
    }

    public static MetroStationTimingStateDetailFragment newInstance(List<TimingItem> items) {
        MetroStationTimingStateDetailFragment result = new MetroStationTimingStateDetailFragment();

        Bundle arguments = new Bundle();
        // A Bundle holds a typed Parcelable array here; loadArguments converts it back with
        // Arrays.copyOf.
        arguments.putParcelableArray("list", items.toArray(new TimingItem[items.size()]));
        result.setArguments(arguments);

        return result;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void loadArguments() {
        try {
            Parcelable[] parcelables = getArguments().getParcelableArray("list");
            // Bundle returns a Parcelable[], so copyOf with TimingItem[].class builds a correctly
            // typed array; a missing key or an element of another type throws and lands in the
            // catch below.
            TimingItem[] items = Arrays.copyOf(parcelables, parcelables.length, TimingItem[].class);
            showTimings(Arrays.asList(items));
        } catch (Exception err) {
            err.printStackTrace();
            // Any failure while reading or showing the timings is printed and reported with a
            // short toast instead of crashing.
            Toast.makeText(getActivity(), "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
        }
    }

    private void showTimings(List<TimingItem> items) {
        // Zero width with weight 1 makes all tabs share the header width equally; margins are 4dp
        // horizontal and 8dp vertical.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(DimensionUtils.dpToPx(getContext(), 4), DimensionUtils.dpToPx(getContext(), 8),
                DimensionUtils.dpToPx(getContext(), 4), DimensionUtils.dpToPx(getContext(), 8));

        for (TimingItem item : items) {
            TextView textView = new TextView(getContext());

            textView.setText(item.title);
            // The tag carries the TimingItem so the shared click handler can find which item's
            // times to show.
            textView.setTag(item);
            textView.setTextColor(getResources().getColor(R.color.gray));
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(FontHelper.getInstance(getContext()).getTypeface());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tab is reset to the unselected look before the tapped one is marked.
                    for (int i = 0; i < headerLayout.getChildCount(); i++) {
                        headerLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparent));
                        ((TextView) headerLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray));
                    }

                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
                    ((TextView) v).setTextColor(getResources().getColor(R.color.theme_color_2));

                    List<Long> items = ((TimingItem) v.getTag()).times;
                    // Negating the reversed comparison gives ascending order, for example 300,
                    // 100, 200 becomes 100, 200, 300; the sort changes the item's own times list
                    // in place.
                    Collections.sort(items, new Comparator<Long>() {
                        @Override
                        public int compare(Long aLong, Long t1) {
                            return t1.compareTo(aLong) * -1;
                        }
                    });

                    showSchedule(items);
                }
            });

            // Each tab is inserted at index 0, so the header ends up in reverse item order: items
            // A, B, C give children C, B, A.
            headerLayout.addView(textView, 0, layoutParams);
        }

        if (headerLayout.getChildCount() > 0) {
            // Because of the reversed insertion the last child is the first item, so clicking it
            // selects the first item and fills the list.
            headerLayout.getChildAt(headerLayout.getChildCount() - 1).performClick();
        }
    }

    private void showSchedule(final List<Long> items) {
        // current is truncated to the minute and then reused: getView and the scroll search each
        // overwrite its hour and minute, so every comparison is against today's date.
        final Calendar current = Calendar.getInstance();
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MILLISECOND, 0);

        final long now = current.getTimeInMillis();

        listView.setAdapter(new ItemListAdapter(items) {
            private boolean limitLabelShown = false;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result = convertView;

                if (convertView == null) {
                    result = LayoutInflater.from(getContext()).inflate(R.layout.metro_station_timing_row, parent, false);
                    FontHelper.applyFont(getContext(), (ViewGroup) result);
                }

                Long item = (Long) getItems().get(position);

                TextView timeView = (TextView) result.findViewById(R.id.tvTime);
                TextView remainingTimeView = (TextView) result.findViewById(R.id.tvRemainingTime);

                Calendar calendar = Calendar.getInstance();
                // Times are stored in seconds; only their hour and minute are kept, moved onto
                // today's date in current.
                calendar.setTimeInMillis(item * 1000);

                current.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                current.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

                DecimalFormat fmt = new DecimalFormat("00");
                timeView.setText(fmt.format(current.get(Calendar.HOUR_OF_DAY)) + ":" +
                        fmt.format(current.get(Calendar.MINUTE)));

                // A non-negative difference means the time is still ahead of now; for example
                // 10:10 against 10:05 gives 300000 ms, shown as remaining time. A negative one is
                // shown as elapsed in dark gray.
                long diff = current.getTimeInMillis() - now;
                if (diff >= 0) {
                    // limitLabelShown belongs to the adapter, so only the first getView call that
                    // meets an upcoming time uses the first label wording; later upcoming rows get
                    // the remaining-time wording.
                    if (!limitLabelShown) {
                        limitLabelShown = true;
                        remainingTimeView.setText("حدود " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    } else {
                        remainingTimeView.setText("زمان باقی\u200cمانده: " + StringUtils.formatDuration(Math.abs(diff) / 1000));
                    }
                    timeView.setTextColor(getResources().getColor(R.color.deep_gray));
                    remainingTimeView.setTextColor(getResources().getColor(R.color.deep_gray));
                } else {
                    remainingTimeView.setText(StringUtils.formatDuration(Math.abs(diff) / 1000) + " گذشته");
                    timeView.setTextColor(getResources().getColor(R.color.dark_gray));
                    remainingTimeView.setTextColor(getResources().getColor(R.color.dark_gray));
                }

                return result;
            }
        });


        // Find the nearest upcoming time and scroll to it
        long temp = -1;
        int realPosition = 0;

        // Picks the smallest non-negative difference; for example at 10:05 with 09:50, 10:10 and
        // 10:20 the diffs are -15, +5 and +15 minutes, so position 1. If every time has passed,
        // position stays 0.
        for (int i = 0; i < items.size(); i++) {
            Long item = items.get(i);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(item * 1000);

            current.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            current.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

            long diff = current.getTimeInMillis() - now;
            if (diff >= 0) {
                if (temp == -1) {
                    temp = diff;
                    realPosition = i;
                } else if (diff < temp) {
                    temp = diff;
                    realPosition = i;
                }
            }
        }

        final int position = realPosition;

        // Posting defers the scroll until the list has taken in the new adapter.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(position, 0);
            }
        });
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.metro_station_timing_group, null);

        headerLayout = (LinearLayout) view.findViewById(R.id.llHeader);
        listView = (ListView) view.findViewById(R.id.lvMain);

        return view;
    }
}
