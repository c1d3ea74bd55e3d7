/*
 * Renders score-history entries, each with a description, a time, and either a badge image or a
 * signed score in a colored circle. getView takes the badge branch when the entry's badge URL is
 * non-empty and loads the image through the disk-cached Picasso instance from ImageCache.
 * Otherwise it shows the score, adding a plus sign and choosing positive or negative styling from
 * the score's first character. The custom font is applied once per inflated row.
 */
package app.history.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.network.ImageCache;

import org.zenvevex.neshan.traffic.tehran.R;

public class HistoryLogAdapter extends ArrayAdapter<HistoryLogAdapter.LogItem>
{
    public final Typeface typeface;

    /**
     * An immutable history entry. The score is kept as text, and its sign is read from the first
     * character rather than parsed as a number.
     */
    public static class LogItem
    {
        public final String badgeUrl;
        public final String description;
        public final String score;
        public final String time;

        public LogItem(String badgeUrl, String description, String score, String time)
        {
            this.badgeUrl = badgeUrl;
            this.description = description;
            this.score = score;
            this.time = time;
        }

        public String getBadgeUrl()
        {
            return badgeUrl;
        }

        public String getDescription()
        {
            return description;
        }

        public String getScore()
        {
            return score;
        }

        public String getTime()
        {
            return time;
        }
    }

    public HistoryLogAdapter(Context context)
    {
        super(context, 0);
        // The typeface is built once per adapter and shared by all rows.
        typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getResources()
                .getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The row is inflated without a parent. Fonts are set only on first inflation because a
        // reused row keeps them.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_log, null);
            TextView scoreTv = (TextView) convertView.findViewById(R.id.scoreTextView);
            TextView descTv = (TextView) convertView.findViewById(R.id.descriptionTextView);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView2);
            scoreTv.setTypeface(typeface);
            descTv.setTypeface(typeface);
            timeTextView.setTypeface(typeface);
        }
        ImageView circleImg = (ImageView) convertView.findViewById(R.id.circleImageView);
        ImageView badgeImg = (ImageView) convertView.findViewById(R.id.badgeImageView);
        TextView scoreTv = (TextView) convertView.findViewById(R.id.scoreTextView);
        TextView descTv = (TextView) convertView.findViewById(R.id.descriptionTextView);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView2);
        RelativeLayout badgeLayout = (RelativeLayout) convertView.findViewById(R.id.badgeLayout);
        RelativeLayout scoreLayout = (RelativeLayout) convertView.findViewById(R.id.scoreLayout);

        // Only one of the badge and score layouts is visible per row. Both visibilities are set on
        // every call because the row may be reused from the other kind of entry.
        if (getItem(position).getBadgeUrl().length() > 0)
        {
            scoreLayout.setVisibility(View.INVISIBLE);
            badgeLayout.setVisibility(View.VISIBLE);
            com.squareup.picasso.Picasso diskCache = ImageCache.getDiskCache(getContext());
            // The request is bound to this row's badgeImg, and Picasso replaces any earlier
            // request bound to the same view when the row is reused.
            diskCache.load(getItem(position).getBadgeUrl())
                    .into(badgeImg);
        }
        else
        {
            badgeLayout.setVisibility(View.INVISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);
            String score = getItem(position).getScore();
            // A null or empty score is written as is, and the circle image and text color are left
            // unchanged.
            if (score != null && !score.equals(""))
            {
                char sign = score.charAt(0);
                // Anything not starting with '-' counts as positive. "5" becomes "+5" with
                // positive styling, "0" becomes "+0", and "-3" stays "-3" with negative styling.
                if (sign != '-')
                {
                    score = "+" + score;
                    circleImg.setImageResource(R.drawable.history_log_positive);
                    scoreTv.setTextColor(getContext().getResources().getColor(R.color.positive_color));
                }
                else
                {
                    circleImg.setImageResource(R.drawable.history_log_negative);
                    scoreTv.setTextColor(getContext().getResources().getColor(R.color.negative_color));
                }
            }
            scoreTv.setText(score);
        }

        descTv.setText(getItem(position).getDescription());
        timeTextView.setText(getItem(position).getTime());

        return convertView;
    }

}
