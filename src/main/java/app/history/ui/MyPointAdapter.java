/*
 * Lists the user's saved points in a RecyclerView inside MyActionActivity and drives the actions
 * on each row. onBindViewHolder derives a status label and the visibility of the edit and delete
 * buttons from the point's server id and sync status. Edit opens the add-point flow in a mode
 * chosen from that state or from the user's level. Delete asks for confirmation and removes the
 * point only if its pending add job can be dropped from JobQueue. Tapping a row returns the point
 * id to the caller and closes the activity.
 */
package app.history.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;

import java.util.List;

import app.core.ActivityNavigator;
import app.jobs.JobQueue;
import app.map.AnimationHelper;
import app.maptiles.LayerHelper;
import app.points.db.SqlPointStore;
import app.profile.UserProfile;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class MyPointAdapter extends RecyclerView.Adapter<MyPointAdapter.PointViewHolder> {

    /**
     * The constructor casts the context, so the adapter can only be created from a
     * MyActionActivity.
     */
    public final MyActionActivity activity;
    public final Typeface font;
    /**
     * Held by reference, as setPoints assigns it directly, and the delete action removes entries
     * from this same list.
     */
    public List<Point2> points;

    public MyPointAdapter(Context context) {
        this.activity = (MyActionActivity) context;
        font = Typeface.createFromAsset(this.activity.getAssets(), context.getResources().getString(R.string.font_path));
    }

    public void setPoints(List<Point2> points) {
        this.points = points;
    }

    @Override
    public void onBindViewHolder(final PointViewHolder holder, final int position) {
        // Every bound value is read from points at the bound position; a null title shows as empty
        // text.
        holder.titleView.setText(points.get(position).getTitle() == null ? "" : points.get(position).getTitle());
        // A description that is null or only whitespace hides the view. It is still assigned
        // below, so a recycled row never keeps an old description.
        if (points.get(position).getDescription() == null || points.get(position).getDescription().trim().length() == 0) {
            holder.descriptionView.setVisibility(View.GONE);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
        }

        holder.descriptionView.setText(points.get(position).getDescription());
        holder.iconView.setImageDrawable(LayerHelper.getLayerDrawable(activity, points.get(position).getIcon()));
        UserProfile userProfile = UserProfile.getInstance(activity);

        // The status comes from two fields. serverId 0 gives the local label. A positive serverId
        // with syncStatus 0 gives the server label. A positive serverId with positive syncStatus
        // gives the launch label, or the transparent variant when transparent is set. Example:
        // serverId 12, syncStatus 3 and transparent false give the plain launch label. Any other
        // combination, such as a negative serverId, hides the tag.
        if (points.get(position).getServerId() == 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLocal));
        } else if (points.get(position).getServerId() > 0 && points.get(position).getSyncStatus() == 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusServer));
        } else if (points.get(position).getServerId() > 0 && points.get(position).getSyncStatus() > 0 && points.get(position).isTransparent()) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLunchTransparent));
        } else if (points.get(position).getServerId() > 0 && points.get(position).getSyncStatus() > 0) {
            holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusLunch));
        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        // Editing is offered only in the first two states: serverId 0, or a positive serverId with
        // syncStatus 0.
        if (points.get(position).getServerId() == 0 || (points.get(position).getServerId() > 0 && points.get(position).getSyncStatus() == 0)) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }

        holder.editButton.setOnClickListener((view) -> {
            // The id is reset first, so the level-based branches below leave the activity's point
            // id at -1, while the local and unsynced branches set it to this point's id.
            activity.setPointId(-1);

            // For a local point, the result of removeAddPoints decides the mode: 6 when it returns
            // true and 7 otherwise. If an exception is thrown, it is printed and no screen opens.
            if (points.get(position).getServerId() == 0) {
                try {
                    JobQueue jobQueue = new JobQueue(activity);
                    if (jobQueue.removeAddPoints(points.get(position).getId())) {
                        activity.setPointId(points.get(position).getId());
                        ActivityNavigator.startAddPoint(activity,
                                6,
                                points.get(position).getLat(), points.get(position).getLng(),
                                points.get(position).getId(),
                                -1,
                                15.5F, 0F,
                                points.get(position).getLat(), points.get(position).getLng());
                    } else {
                        activity.setPointId(points.get(position).getId());
                        ActivityNavigator.startAddPoint(activity,
                                7,
                                points.get(position).getLat(), points.get(position).getLng(),
                                points.get(position).getId(),
                                -1,
                                15.5F, 0F,
                                points.get(position).getLat(), points.get(position).getLng());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (points.get(position).getServerId() > 0 && Point2.syncStatusOf(points.get(position)) == 0) {
                // A positive serverId with syncStatus 0, read here through the static
                // syncStatusOf, opens mode 7 just as a local point does when its job is not
                // removed.
                activity.setPointId(points.get(position).getId());
                ActivityNavigator.startAddPoint(activity,
                        7,
                        points.get(position).getLat(), points.get(position).getLng(),
                        points.get(position).getId(),
                        -1,
                        15.5F, 0F,
                        points.get(position).getLat(), points.get(position).getLng());
            } else if (userProfile.getUserLevel() == 2) {
                // The remaining cases choose by the user level, which was read when the row was
                // bound: mode 2 for level 2, mode 3 above it, and nothing for lower levels.
                ActivityNavigator.startAddPoint(activity,
                        2,
                        points.get(position).getLat(), points.get(position).getLng(),
                        points.get(position).getId(),
                        -1,
                        15.5F, 0F,
                        points.get(position).getLat(), points.get(position).getLng());
            } else if (userProfile.getUserLevel() > 2) {
                ActivityNavigator.startAddPoint(activity,
                        3,
                        points.get(position).getLat(), points.get(position).getLng(),
                        points.get(position).getId(),
                        -1,
                        15.5F, 0F,
                        points.get(position).getLat(), points.get(position).getLng());
            }
        });

        // Only points with serverId 0 show a delete button.
        if (points.get(position).getServerId() == 0) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        holder.deleteButton.setOnClickListener(view -> {
            Typeface f = Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.font_path));
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(activity.getResources().getString(R.string.areYouSure));
            alert.setTitle(activity.getResources().getString(R.string.delete));
            alert.setPositiveButton(activity.getResources().getString(R.string.yes), (dialog, which) -> {
                try {
                    // The database row is deleted only when the queued add job was removed; the
                    // entry at the bound position is then taken out of the list and the whole list
                    // is redrawn. If the job was not removed, nothing is deleted; instead the
                    // delete button is hidden and the tag is relabelled as on the server.
                    if (new JobQueue(activity).removeAddPoints(points.get(position).getId())) {
                        new SqlPointStore(activity).deletePoint(points.get(position).getId());
                        points.remove(position);
                        dialog.cancel();
                        notifyDataSetChanged();
                    } else {
                        view.setVisibility(View.GONE);
                        holder.tagView.setText(activity.getResources().getString(R.string.myPointStatusServer));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            alert.setNegativeButton(activity.getResources().getString(R.string.no), (dialog, which) -> dialog.dismiss());
            // The custom font is applied after show(), because the dialog's buttons can be fetched
            // only once the dialog exists.
            AlertDialog alert1 = alert.show();
            Button posButton = alert1.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negButton = alert1.getButton(DialogInterface.BUTTON_NEGATIVE);
            posButton.setTypeface(f);
            negButton.setTypeface(f);
        });

        // The share button is hidden on every bind, so its listener below runs only if that
        // visibility is changed.
        holder.shareButton.setVisibility(View.GONE);

        holder.shareButton.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is the title and the description, each on its own line when not
            // null, followed by a map query built from the server id and the converted position.
            StringBuilder text = new StringBuilder();
            if (points.get(position).getTitle() != null) {
                text.append(points.get(position).getTitle()).append('\n');
            }

            if (points.get(position).getDescription() != null) {
                text.append(points.get(position).getDescription()).append('\n');
            }

            // lat and lng are passed as x and y to the map projection's toWgs84, and the result's
            // Y is written before its X in the query.
            MapPos mapPos = MapView.PROJECTION.toWgs84(new MapPos(points.get(position).getLat(), points.get(position).getLng()));

            text.append("http://maps.google.com/maps?")
                    .append("i=").append(points.get(position).getServerId())
                    .append('&').append("q=").append(mapPos.getY()).append(",").append(mapPos.getX());

            sendIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.share)));
        });

        // Tapping the row puts the point's local id in the pointId extra, sets RESULT_OK and
        // finishes the activity.
        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("pointId", points.get(position).getId());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });

        // The animation runs on every bind, including rows that are rebound while scrolling.
        AnimationHelper.animate(holder.itemView, 2, 200, new OvershootInterpolator());

    }

    @Override
    public PointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout is inflated without a parent view.
        View rowItem = LayoutInflater.from(activity).inflate(R.layout.row_my_point_adapter, null);
        return new PointViewHolder(rowItem);
    }

    @Override
    public int getItemCount() {
        // setPoints has to be called before the list asks for its size, because points has no
        // initial value.
        return points.size();
    }

    /**
     * Looks up the row's views once, then applies the shared font to the three text views and
     * tints the three buttons with the theme color using SRC_ATOP, so binding only has to set
     * content, visibility and listeners.
     */
    public class PointViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView tagView;
        public final ImageView iconView;
        public final ImageButton editButton;
        public final ImageButton deleteButton;
        public final ImageButton shareButton;

        public PointViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
            tagView = (TextView) itemView.findViewById(R.id.tvTag);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            editButton = (ImageButton) itemView.findViewById(R.id.btnEdit);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btnDelete);
            shareButton = (ImageButton) itemView.findViewById(R.id.btnShare);

            titleView.setTypeface(getFont(MyPointAdapter.this));
            descriptionView.setTypeface(getFont(MyPointAdapter.this));
            tagView.setTypeface(getFont(MyPointAdapter.this));

            editButton.setColorFilter(getActivity(MyPointAdapter.this).getResources().getColor(R.color.theme_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            deleteButton.setColorFilter(getActivity(MyPointAdapter.this).getResources().getColor(R.color.theme_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
            shareButton.setColorFilter(getActivity(MyPointAdapter.this).getResources().getColor(R.color.theme_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * An immutable snapshot of a saved point. id is the local id used for the job queue, the
     * database and the returned result, while serverId and syncStatus select the row's status and
     * actions as described in onBindViewHolder.
     */
    public static class Point2 {
        public final int id, syncStatus, serverId;
        public final String title, description, icon;
        public final int lat, lng;
        public final boolean transparent;

        public Point2(int id, int syncStatus, int serverId,
                      String title, String description,
                      String icon,
                      int lat, int lng,
                      boolean transparent) {
            this.id = id;
            this.syncStatus = syncStatus;
            this.serverId = serverId;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.lat = lat;
            this.lng = lng;
            this.transparent = transparent;
        }

        /**
         * Static equivalent of getSyncStatus, used by the edit action.
         */
        public static int syncStatusOf(Point2 point2) {
            return point2.syncStatus;
        }

        public int getId() {
            return id;
        }

        public int getServerId() {
            return serverId;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public int getSyncStatus() {
            return syncStatus;
        }

        public int getLat() {
            return lat;
        }

        public int getLng() {
            return lng;
        }

        public boolean isTransparent() {
            return transparent;
        }

        public String getDescription() {
            return description;
        }

    }

    /**
     * Static accessors through which the inner view holder reads the adapter's font and activity.
     */
    public static Typeface getFont(MyPointAdapter adapter) {
        return adapter.font;
    }

    public static MyActionActivity getActivity(MyPointAdapter adapter) {
        return adapter.activity;
    }

}
