/*
 * Renders leaderboard rows from LeaderboardEntry items in an ArrayAdapter. getView inflates a row
 * only when none is recycled, styling its text views with one typeface loaded at construction,
 * then on every call fills the row: medal or theme color by list position, avatar loaded through
 * the shared image cache, name, number, optional detail and index.
 */
package app.leaderboard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;

import app.network.ImageCache;

import org.zenvevex.neshan.traffic.tehran.R;

public class LeaderboardAdapter extends ArrayAdapter<LeaderboardAdapter.LeaderboardEntry> {

  public final Typeface typeface;

  public static class LeaderboardEntry {
    
    public final int rank;
    public final String number;
    public final String name;
    public final String detail;
    public final String index;
    public final String avatarUrl;

    /**
     * Takes index before detail, unlike the field order, so callers must pass arguments in this
     * order.
     */
    public LeaderboardEntry(int rank, String number, String name, String index, String detail, String avatarUrl) {
      this.rank = rank;
      this.number = number;
      this.name = name;
      this.index = index;
      this.detail = detail;
      this.avatarUrl = avatarUrl;
    }
  }

  public LeaderboardAdapter(Context context) {
    // Resource 0 is passed because getView inflates rows itself instead of using the adapter's
    // layout.
    super(context, 0);
    typeface = Typeface.createFromAsset(context.getAssets(),
        context.getResources().getString(R.string.font_path));
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Typefaces are set only on fresh rows; a recycled row keeps the ones set when it was
    // inflated.
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_leaderboard, null);

      TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
      TextView numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
      TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
      TextView indexTextView = (TextView) convertView.findViewById(R.id.indexTextView);
      ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);

      nameTextView.setTypeface(typeface);
      numberTextView.setTypeface(typeface);
      detailTextView.setTypeface(typeface);
      indexTextView.setTypeface(typeface);
    }

    // Looked up on every call, since the views are not kept in a holder.
    FrameLayout indexLayout = (FrameLayout) convertView.findViewById(R.id.colorFrameLayout);
    TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
    TextView numberTextView = (TextView) convertView.findViewById(R.id.numberTextView);
    TextView detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
    TextView indexTextView = (TextView) convertView.findViewById(R.id.indexTextView);
    ImageView profileImageView = (ImageView) convertView.findViewById(R.id.profileImageView);

    // The first three places get medal colors
    switch (position) {
      // Colors follow list position, not the entry's rank field: position 0 is gold, 1 silver, 2
      // bronze, and position 5 falls to the theme color.
      case 0:
        indexLayout.setBackgroundResource(R.color.gold_color);
        break;
      case 1:
        indexLayout.setBackgroundResource(R.color.silver_color);
        break;
      case 2:
        indexLayout.setBackgroundResource(R.color.bronze_color);
        break;
      default:
        indexLayout.setBackgroundResource(R.color.theme_color);
    }

    RequestCreator request = ImageCache.getLruCache(getContext())
        .load(getItem(position).avatarUrl);
    // The avatar drawable stands in while loading and when loading fails.
    request.error(R.drawable.ic_avatar);
    request.placeholder(R.drawable.ic_avatar);
    request.into(profileImageView);

    nameTextView.setText(getItem(position).name);
    numberTextView.setText(getItem(position).number);
    String detail = getItem(position).detail;
    // A null, empty or all-whitespace detail, such as three spaces, hides the line; any other
    // value shows it, which also undoes a GONE left on a recycled row.
    if (detail != null && !detail.trim().equals("")) {
      detailTextView.setText(detail);
      detailTextView.setVisibility(View.VISIBLE);
    } else {
      detailTextView.setVisibility(View.GONE);
    }
    indexTextView.setText(getItem(position).index);

    return convertView;
  }

}
