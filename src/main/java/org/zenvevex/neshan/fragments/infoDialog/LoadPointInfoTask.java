package org.zenvevex.neshan.fragments.infoDialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.carto.core.MapPos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.core.FavoriteManager;
import app.data.ServiceFactory;
import app.map.StringUtils;
import app.maptiles.LayerHelper;
import app.profile.UserProfile;
import transit.overlay.GamePoint;

/**
 * Loads the info dialog's point off the UI thread and fills the dialog with it. The arguments
 * hold either "point_id" (a stored point, read like the detail sheets read it) or "x" and "y" (a
 * bare map position, which becomes a point with id 0 and no title). Until this finishes,
 * selectedPoi stays null and the dialog ignores clicks.
 */
public class LoadPointInfoTask extends AsyncTask<Bundle, Void, GamePoint> {
    private final InfoDialogFragment fragment;
    private final Context context;
    private Drawable icon;
    private String ticketUrl;

    public LoadPointInfoTask(InfoDialogFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getActivity();
    }

    @Override
    protected void onPreExecute() {
        fragment.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected GamePoint doInBackground(Bundle... args) {
        Bundle arguments = args[0];
        if (!arguments.containsKey("point_id")) {
            // A bare position gets id 0, which onPostExecute reads as "not stored" and uses to
            // hide the stored-point parts.
            return new GamePoint(0, new MapPos(arguments.getDouble("x"), arguments.getDouble("y")), null, null, null, null);
        }
        GamePoint point = LayerHelper.getPointById(context, arguments.getInt("point_id"));
        // A point no longer in the store gives null, and the dialog then closes.
        if (point == null) {
            return null;
        }
        // Read here, off the UI thread. onPostExecute sets it only when it is not null.
        icon = LayerHelper.getLayerDrawable(context, point.getType());
        try {
            // An optional cinema ticket link from the point's metadata. Only the first matching
            // row is used, and an SQL error just leaves the link unset.
            PreparedStatement statement = ServiceFactory.getConnection(context).prepareStatement(
                    "SELECT METADATA.VALUE FROM METADATA JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID" +
                            " WHERE METADATA.POINT_ID = ? AND METADATA_DIC.FIELDNAME = 'cinematicket'");
            statement.setInt(1, point.getPointId());
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                ticketUrl = rs.getString(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return point;
    }

    @Override
    protected void onPostExecute(GamePoint point) {
        // The dialog may have been closed while the point loaded.
        if (!fragment.isAdded()) {
            return;
        }
        fragment.progressBar.setVisibility(View.GONE);
        if (point == null) {
            fragment.dismiss();
            return;
        }
        // Id 0 is only the bare map position built in doInBackground.
        boolean stored = point.getPointId() != 0;
        int playerId = UserProfile.getInstance(context).getPlayerId();
        // A point is the user's own when its layer is 20000 or its kind equals the player id. Own
        // points can be deleted and are never offered for validation.
        boolean own = point.getLayerId() == 20000 || point.getKind() == playerId;

        fragment.titleHolder.setVisibility(stored ? View.VISIBLE : View.GONE);
        fragment.detailHolder.setVisibility(stored ? View.VISIBLE : View.GONE);
        fragment.titleView.setText(point.getDisplayName());
        fragment.layerNameView.setText(point.getLayerName());
        fragment.descriptionView.setText(point.getAddress());
        fragment.descriptionView.setVisibility(StringUtils.isNotEmpty(point.getAddress()) ? View.VISIBLE : View.GONE);
        if (icon != null) {
            fragment.iconView.setImageDrawable(icon);
        }
        fragment.favoriteView.setVisibility(stored && FavoriteManager.isFavorite(context, point.getPointId()) ? View.VISIBLE : View.GONE);
        fragment.editInfoButton.setVisibility(stored ? View.VISIBLE : View.GONE);
        fragment.deleteInfoButton.setVisibility(stored && own ? View.VISIBLE : View.GONE);
        fragment.reviewView.setVisibility(stored ? View.VISIBLE : View.GONE);

        // Who added and who last edited the point, each shown when known.
        fragment.submitHolder.setVisibility(point.getKind() != 0 ? View.VISIBLE : View.GONE);
        fragment.submitView.setText(point.getSubtitle());
        fragment.editorHolder.setVisibility(point.getLevel() != 0 ? View.VISIBLE : View.GONE);
        fragment.editView.setText(point.getIconPath());

        // Others' points that are not validated yet ask the user whether they are right.
        fragment.validationHolder.setVisibility(stored && !point.isActive() && !own ? View.VISIBLE : View.GONE);

        if (StringUtils.isNotEmpty(ticketUrl)) {
            fragment.cinemaTicketView.setVisibility(View.VISIBLE);
            fragment.cinemaTicketView.setOnClickListener(new UrlClickListener(fragment, ticketUrl));
        } else {
            fragment.cinemaTicketView.setVisibility(View.GONE);
        }

        // Set last, once the views are filled, so clicks are ignored until then. It stays null if
        // the dialog closed or the point was missing.
        fragment.selectedPoi = point;
    }
}
