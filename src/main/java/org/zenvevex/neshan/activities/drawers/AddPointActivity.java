package org.zenvevex.neshan.activities.drawers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.carto.core.MapPos;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.addpoint.metadata.MetadataStepFragment;
import app.addpoint.ui.TabPagerAdapter;
import app.data.ServiceFactory;
import app.map.ImageUtils;
import app.maptiles.LayerHelper;
import transit.overlay.GamePoint;

import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Host of the add / edit / move point wizard (started by ActivityNavigator.startAddPoint, request
 * code 2). The pages come from TabPagerAdapter for the given type and run in reverse: the wizard
 * starts on the last page and "next" is the lower index. The pages keep their state here (chosen
 * layer and position, nearby places) and finish the activity with the result themselves.
 */
public class AddPointActivity extends AppCompatActivity {

    /**
     * Places of the same layer within this many map units (EPSG:3857, about metres) of the chosen
     * position are offered as possible duplicates.
     */
    public static final int NEARBY_RADIUS = 100;
    /**
     * An existing point may be moved at most this far (map units) from where it was; the same
     * radius the game uses for "near" points (PointQuery).
     */
    public static final int MAX_MOVE_DISTANCE = 750;

    public Toolbar toolbar;
    public ViewPager viewPager;

    public int type;
    public int pointId;
    public int layerId;
    public double pointX, pointY;
    /**
     * Where the edited point was when the wizard started (-1 when it is a new point).
     */
    public double startX, startY;
    public float mapZoom, mapRotate;
    public MapPos mapCenter;
    public final ArrayList<GamePoint> nearbyPoints = new ArrayList<>();

    /**
     * Set by MetadataStepFragment when it starts the camera; read when the photo comes back.
     */
    public String cameraImagePath;
    public String pickedImagePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 0);
        // Missing x or y gives -1, which validateDistance takes as no start position.
        pointX = startX = intent.getDoubleExtra("x", -1);
        pointY = startY = intent.getDoubleExtra("y", -1);
        pointId = intent.getIntExtra("point_id", -1);
        layerId = intent.getIntExtra("layer_id", -1);
        mapZoom = intent.getFloatExtra("map_zoom", 15.5f);
        mapRotate = intent.getFloatExtra("map_rotate", 0f);
        // Without a given map centre, the map opens on the point itself.
        mapCenter = new MapPos(intent.getDoubleExtra("map_center_x", pointX), intent.getDoubleExtra("map_center_y", pointY));

        // Edits of an existing point skip the layer step, so the layer comes from the point.
        if (layerId < 0 && pointId > 0) {
            // A point not found leaves layerId at -1.
            GamePoint point = LayerHelper.getPointById(this, pointId);
            if (point != null)
                layerId = point.getLayerId();
        }

        setContentView(R.layout.activity_add_point);
        toolbar = findViewById(R.id.toolbar);
        viewPager = findViewById(R.id.viewPager);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), type);
        viewPager.setAdapter(adapter);
        // Every step page is kept alive: a jump of two pages back would otherwise mark a page
        // visible before its view exists, and its form would stay empty.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        // Pages change only through the steps' own buttons, which run their checks first.
        viewPager.setOnTouchListener((v, event) -> true);
        viewPager.setCurrentItem(adapter.getCount() - 1, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or crop leaves pickedImagePath as it was.
        if (resultCode != RESULT_OK)
            return;
        // The metadata page's image box: 6001 camera, 6002 gallery, both cropped into 6003.
        if (requestCode == 6002 && data != null) {
            // Cropping starts another activity; its result comes back as 6003.
            pickedImagePath = ImageUtils.cropPickedImage(this, this, data, 6003);
        } else if (requestCode == 6001) {
            // The camera wrote to cameraImagePath, so the intent data is not needed here.
            pickedImagePath = ImageUtils.cropImageFromPath(this, this, cameraImagePath, 6003);
        } else if (requestCode == 6003 && pickedImagePath != null) {
            // Every metadata page that exists gets the cropped image.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MetadataStepFragment)
                    ((MetadataStepFragment) fragment).setImageFromUri(Uri.fromFile(new File(pickedImagePath)).toString());
            }
            // The camera's original is deleted once its crop is in use; a gallery image is never
            // deleted.
            if (cameraImagePath != null)
                new File(cameraImagePath).delete();
        }
    }

    /**
     * Fills nearbyPoints with the places of the chosen layer around the chosen position (nearest
     * first, the edited point left out); Step 3 lists them.
     */
    public void loadNearbyPoints() {
        nearbyPoints.clear();
        try {
            Connection connection = ServiceFactory.getConnection(this);
            // && compares bounding boxes only, so a square of side 2 × radius is fetched; the
            // exact circle is cut below.
            PreparedStatement statement = connection.prepareStatement("SELECT ID, ST_X(GEOMETRY) as X, ST_Y(GEOMETRY) as Y, TYPE, NAME, TITLE, DESCRIPTION,"
                    + " PLAYER_ID, PLAYER_NAME, EDITOR_ID, EDITOR_NAME, IS_TRANSPARENT, SERVER_ID, `GROUP`, is_validate, layer_id"
                    + " FROM VIEW_POINTS_DATA WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?, 3857), ?) AND (? < 0 OR layer_id = ?) AND id <> ?");
            // Locale.US keeps the decimal point a dot; %f rounds to 6 decimals, e.g.
            // 5712345.1234567 becomes 5712345.123457.
            statement.setString(1, String.format(Locale.US, "POINT (%f %f)", pointX, pointY));
            statement.setInt(2, NEARBY_RADIUS);
            // Bound twice for "? < 0 OR layer_id = ?": with no layer chosen (-1) every layer
            // matches.
            statement.setInt(3, layerId);
            statement.setInt(4, layerId);
            // Leaves out the edited point itself.
            statement.setInt(5, pointId);
            ResultSet resultSet = statement.executeQuery();
            GamePoint point;
            while ((point = LayerHelper.readPoint(resultSet)) != null) {
                // Straight-line distance in map units, e.g. offsets 60 and 80 give 100, still
                // inside the radius.
                double distance = Math.hypot(point.getPosition().getX() - pointX, point.getPosition().getY() - pointY);
                if (distance > NEARBY_RADIUS)
                    continue;
                // The weight holds the distance so the list can be sorted by it.
                point.setWeight(distance);
                nearbyPoints.add(point);
            }
            resultSet.close();
            statement.close();
            nearbyPoints.sort((a, b) -> Double.compare(a.getWeight(), b.getWeight()));
        } catch (SQLException e) {
            // On a database error the list keeps what was read so far, unsorted, and no message is
            // shown.
            e.printStackTrace();
        }
    }

    /**
     * An existing point may not be moved farther than MAX_MOVE_DISTANCE from where it was; a new
     * point may go anywhere.
     */
    public boolean validateDistance() {
        // Only points with an id and a start position are limited; both coordinates must be -1 to
        // count as no start.
        if (pointId <= 0 || (startX == -1 && startY == -1))
            return true;
        // The limit is inclusive, e.g. a move of 450 by 600 is exactly 750 and passes.
        if (Math.hypot(pointX - startX, pointY - startY) <= MAX_MOVE_DISTANCE)
            return true;
        Toast.makeText(this, R.string.screens_point_too_far, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * This getter, getPoints and getSelectionList return the same live list; the next
     * loadNearbyPoints clears it under all three.
     */
    public List<GamePoint> getNearbyPoints() {
        return nearbyPoints;
    }

    /**
     * The nearby places again, under the names Step 3 and the metadata page use.
     */
    public ArrayList<GamePoint> getPoints() {
        return nearbyPoints;
    }

    public List<GamePoint> getSelectionList() {
        return nearbyPoints;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public int getType() {
        return type;
    }

    /**
     * Same value as getType().
     */
    public int getActivityType() {
        return type;
    }

    public int getPointId() {
        return pointId;
    }

    public int getLayerId() {
        return layerId;
    }

    /**
     * Changing the layer does not reload the nearby places; call loadNearbyPoints.
     */
    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public double getPointX() {
        return pointX;
    }

    /**
     * Moves only the chosen position; the nearby list stays until loadNearbyPoints runs.
     */
    public void setPointX(double pointX) {
        this.pointX = pointX;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(double pointY) {
        this.pointY = pointY;
    }

    public MapPos getMapCenter() {
        return mapCenter;
    }

    public float getMapZoom() {
        return mapZoom;
    }

    public float getMapRotate() {
        return mapRotate;
    }
}
