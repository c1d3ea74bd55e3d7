/*
 * Runs a screen where a player answers questions about groups of map points, one group at a time.
 * The intent extras pick a mode, and the mode decides which group ids go into an ordered set. Each
 * load reads that set through a shared iterator and queries a JDBC connection for the points of
 * the next group. It then numbers the points on marker icons, draws them on the map and lists them
 * in a RecyclerView. Each answer is queued as a job for every point in the group. After a random 6
 * to 8 accepted answers, one row flagged is_trap with is_validate null is shown instead of a
 * group, and the count starts again.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.graphics.Color;
import com.carto.layers.VectorLayer;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.utils.BitmapUtils;
import com.carto.vectorelements.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import app.ui.adapters.PointSubmissionAdapter;
import app.core.ActivityNavigator;
import app.core.NotificationHelper;
import app.core.SessionHelper;
import app.maptiles.LayerHelper;
import app.travel.TravelStateStore;
import app.location.LoginRequiredDialog;
import app.data.PointDao;
import app.data.ServiceFactory;
import app.jobs.JobQueue;
import app.profile.UserProfile;
import transit.overlay.GamePoint;
import app.map.overlay.PointMarkerSource;
import org.zenvevex.map.utils.DrawableConverter;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.traffic.tehran.R;

/**
 * Setup order matters: onCreate sets mode before initViews, because loadPointIds reads mode and
 * must run before any load, since both load tasks read idIterator.
 */
public class PointSubmissionActivity extends AppCompatActivity {

    private MapView mapView;
    private PointSubmissionAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Typeface typeface;
    private FloatingActionButton editFab;
    /**
     * Incremented only after a button answer that submitAnswer accepts; exposed through the getter
     * and setter.
     */
    private int questionIndex;

    /**
     * A LinkedHashSet keeps the intent's order and drops duplicate group ids, so the iterator
     * visits each group once.
     */
    private final Set<Integer> selectedIds = new LinkedHashSet<>();
    /**
     * Counts accepted submitAnswer calls; once it reaches answerThreshold, the next load shows an
     * is_trap point instead of a group.
     */
    private int answeredCount = 0;
    private int answerThreshold = 0;
    /**
     * Shared by both load tasks and advanced only by queryNextPoints; stays null until
     * loadPointIds runs.
     */
    private Iterator<Integer> idIterator = null;

    private PointMarkerSource markerSource = null;
    /**
     * Is -1 while a load is running, then the id of the first listed point; the buttons submit
     * answers for this id.
     */
    private int currentPointId = -1;
    private SubmissionMode mode;
    private PreparedStatement groupStatement;
    private PreparedStatement pointsInGroupStatement;
    /**
     * Holds a sliding window of the last five tap times for isRapidTapping.
     */
    private ArrayList<Long> recentTapTimes;
    private int rapidTapCount;

    private PreparedStatement trapStatement;

    public int getQuestionIndex() {
        return questionIndex;
    }

    public void setQuestionIndex(int questionIndex) {
        this.questionIndex = questionIndex;
    }

    public int getRapidTapCount() {
        return rapidTapCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks run in priority order: a nonzero point_id wins, then a true is_near_by, then the
        // isStopDetectApprovePoint flag. For example, point_id 0 with is_near_by true gives
        // NearBy.
        if (getIntent().hasExtra("point_id") && getIntent().getExtras().getInt("point_id") != 0)
            mode = SubmissionMode.SinglePoint;
        else if (getIntent().hasExtra("is_near_by") && getIntent().getExtras().getBoolean("is_near_by"))
            mode = SubmissionMode.NearBy;
        else if (!getIntent().getBooleanExtra("isStopDetectApprovePoint", false))
            mode = SubmissionMode.Normal;
        else
            mode = SubmissionMode.StopDetectApprovePoint;

        recentTapTimes = new ArrayList<>();
        initViews();
    }

    /**
     * Each call records a time and keeps only the newest five. It returns true when five calls
     * fall within 3000 ms. For example, taps at 0, 500, 1000, 1500 and 2000 ms give 2000 - 0 <
     * 3000, so the call returns true and rapidTapCount goes up. The first four calls always return
     * false.
     */
    public boolean isRapidTapping() {
        if (recentTapTimes.size() == 5)
            recentTapTimes.remove(0);
        recentTapTimes.add(System.currentTimeMillis());
        if (recentTapTimes.size() == 5) {
            Long time1 = recentTapTimes.get(4);
            Long time2 = recentTapTimes.get(0);
            if (time1 - time2 < 3000) {
                rapidTapCount += 1;
                return true;

            }
        }
        return false;

    }

    private void initViews() {
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_point_submission);
        Random r = new Random();
        // nextInt(3) yields 0 to 2, so the threshold is 6, 7 or 8.
        answerThreshold = 6 + r.nextInt(3);

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        editFab = findViewById(R.id.fabEdit);
        Button noButton = findViewById(R.id.noButton);
        Button dontKnowButton = findViewById(R.id.dontKnowButton);
        noButton.setTypeface(typeface);
        dontKnowButton.setTypeface(typeface);

        mapView = findViewById(R.id.map);

        // On down, the parent is told not to intercept, so scrolling containers do not steal map
        // gestures; on up, this is released. Every event is forwarded to the map and consumed.
        mapView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            view.onTouchEvent(motionEvent);
            return true;
        });

        loadPointIds();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // If preparing the statements throws, nothing loads at start and the statement fields stay
        // null.
        try {
            prepareStatements();
            loadNextPoints();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Code 2 means no and code 3 means don't know. The question only advances when
        // submitAnswer returns true, so it does not advance while the login dialog is shown.
        noButton.setOnClickListener(view -> {
            if (submitAnswer(2, currentPointId)) {
                questionIndex++;
                loadNextPoints();
            }
        });

        dontKnowButton.setOnClickListener(view -> {

            if (submitAnswer(3, currentPointId)){
                questionIndex++;
                loadNextPoints();
            }
        });
        editFab.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
    }

    /**
     * NearBy and Normal take group ids from entity_list; a null list leaves the set empty, so the
     * first load finds nothing. StopDetectApprovePoint also pushes the approval dismissal 60 hours
     * ahead and cancels notification 50. SinglePoint takes the groups of the given point from
     * PointDao.
     */
    private void loadPointIds() {
        selectedIds.clear();
        if (mode == SubmissionMode.NearBy || mode == SubmissionMode.Normal) {
            ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("entity_list");
            if (list != null)
                selectedIds.addAll(list);
        } else if (mode == SubmissionMode.StopDetectApprovePoint) {

            TravelStateStore.getInstance(this).setDismissApproveTime(setApproveDismissTime().getTimeInMillis());
            NotificationHelper.cancelNotification(this, 50);

            ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("entity_list");
            selectedIds.addAll(list);
        } else {
            int pointId = getIntent().getExtras().getInt("point_id");
            selectedIds.addAll(PointDao.getPointGroups(this, pointId));
        }

        idIterator = selectedIds.iterator();
    }

    /**
     * Returns the current time plus 60 hours.
     */
    private Calendar setApproveDismissTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, 60);
        return calendar;
    }

    private void prepareStatements() throws SQLException {
        Connection connection = ServiceFactory.getConnection(this);
        // SQLite numbered parameters let ?2 appear twice, so one setInt binds both player_id and
        // editor_id.
        groupStatement = connection.prepareStatement("select id from points where `group`=?1 and (player_id=?2 or editor_id=?2) and is_trap=0");
        pointsInGroupStatement = connection.prepareStatement("select id from points where `group`=? and is_trap=0");
        // The limit means the trap query returns at most one row.
        trapStatement = connection.prepareStatement("select id,server_id from points where is_trap=1 and is_validate is null limit 1");
    }

    // In normal mode, groups the player already added or edited are skipped.
    private List<GamePoint> queryNextPoints() throws SQLException {
        List<GamePoint> result = new ArrayList<>();
        if (idIterator != null && idIterator.hasNext()) {
            int playerId = UserProfile.getInstance(PointSubmissionActivity.this).getPlayerId();
            int next = idIterator.next();
            groupStatement.setInt(1, next);
            groupStatement.setInt(2, playerId);
            ResultSet rs = groupStatement.executeQuery();
            if (rs.next()) {
                // Only Normal mode skips groups the player touched; other modes still show them.
                if (mode == SubmissionMode.Normal) {
                    rs.close();
                    return queryNextPoints();
                }
            }

            pointsInGroupStatement.setInt(1, next);
            rs = pointsInGroupStatement.executeQuery();
            while (rs.next()) {
                GamePoint point = LayerHelper.getPointById(this, rs.getInt(1));
                if (point == null)
                    continue;
                // Numbers follow the list size, so a point that LayerHelper cannot find uses no
                // number. With three ids and a missing second point, the icons read 1 and 2.
                point.setIcon(drawNumberOnIcon(result.size() + 1));
                result.add(point);

            }
            rs.close();

            if (result.size() > 0) {
                showMarkers(result);
            } else {
                return queryNextPoints();
            }
        }
        return result;
    }

    /**
     * Because submitAnswer increments answeredCount before this runs, a threshold of 7 sends the
     * load after the seventh accepted answer to GroupPointsLoadTask.
     */
    public void loadNextPoints() {

        if (answeredCount < answerThreshold)
            new PointsLoadTask().execute();
        else {
            new GroupPointsLoadTask().execute();


        }
    }

    /**
     * Shows a dialog that cannot be cancelled; a Timer thread dismisses it after 2000 ms.
     */
    public void showWaitDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setMessage("Please wait.");
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2000);
    }

    public class PointsLoadTask extends AsyncTask<Void, Void, List<GamePoint>> {

        @Override
        protected List<GamePoint> doInBackground(Void... voids) {
            // Clears the current id so that answers given during the query use -1.
            currentPointId = -1;
            try {
                return queryNextPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<GamePoint> list) {
            // A null result from an SQLException is treated like an empty one.
            if (list == null || list.size() == 0) {
                // Only Normal mode closes the screen when nothing is left; other modes keep the
                // previous list on screen.
                finishIfNormalMode();
                return;
            }
            currentPointId = list.get(0).getPointId();
            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, list);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addSubmissions(list);
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            // The edit button opens the add-point screen with mode 2 for level 2 and mode 3 for
            // level 3 or above, so lower levels get no action. It passes the point's position and
            // id and the current camera zoom, rotation and focus.
            if (list.get(0).isGamificationAvailable(PointSubmissionActivity.this)) {
                editFab.show();
                editFab.setOnClickListener(view -> {
                    UserProfile userProfile = UserProfile.getInstance(PointSubmissionActivity.this);
                    if (userProfile.getUserLevel() == 2) {
                        ActivityNavigator.startAddPoint(PointSubmissionActivity.this,
                                2,
                                list.get(0).getPosition().getX(),
                                list.get(0).getPosition().getY(),
                                list.get(0).getPointId(),
                                -1,
                                mapView.getZoom(),
                                mapView.getMapRotation(),
                                mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                    } else if (userProfile.getUserLevel() >= 3) {
                        ActivityNavigator.startAddPoint(PointSubmissionActivity.this,
                                3,
                                list.get(0).getPosition().getX(),
                                list.get(0).getPosition().getY(),
                                list.get(0).getPointId(),
                                -1,
                                mapView.getZoom(),
                                mapView.getMapRotation(),
                                mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                    }
                });
            } else {
                editFab.hide();
            }
        }
    }

    private void finishIfNormalMode() {
        if (mode == SubmissionMode.Normal) {
            finish();
            Toast.makeText(this, R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The bitmap is copied as mutable ARGB_8888 because Canvas draws only into a mutable bitmap.
     * Text is white, bold and 140 px, with the baseline 10 px above the middle. A one-digit number
     * starts at 40% of the width, and longer ones start at 30% to fit the wider text. On a 100 px
     * icon, "7" starts at x=40 and "12" starts at x=30.
     */
    private Bitmap drawNumberOnIcon(int number) {
        Bitmap bm = DrawableConverter.toBitmap(getResources().getDrawable(R.drawable.ic_point_edit)).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bm);
        Paint p = new Paint();
        p.setTypeface(typeface);
        p.setFakeBoldText(true);
        p.setTextSize(140);
        p.setColor(android.graphics.Color.WHITE);
        float rate = (number < 10) ? 0.4f : 0.3f;
        canvas.drawText(String.valueOf(number), (bm.getWidth() * rate), (bm.getHeight() / 2) - 10, p);
        return bm;
    }

    /**
     * Returns 0 when no point has this id.
     */
    private int getGroupOfPoint(int pointId) throws SQLException {
        PreparedStatement statement = ServiceFactory.getConnection(this).prepareStatement("SELECT `group` from points WHERE id=?");
        statement.setInt(1, pointId);
        ResultSet rs = statement.executeQuery();
        if (!rs.next())
            return 0;
        return rs.getInt(1);
    }

    /**
     * Queues a validate job for each point in the group, true only for the point whose id equals
     * pointId. saveChoice passes 0 for a "no" answer, which marks every point false unless a point
     * has id 0.
     */
    private void markGroupAnswers(int group, int pointId) throws SQLException {
        PreparedStatement statement = ServiceFactory.getConnection(this).prepareStatement("SELECT id from points WHERE `group`=?");
        statement.setInt(1, group);
        ResultSet rs = statement.executeQuery();
        while (rs.next()) {
            int answerId = rs.getInt(1);
            new JobQueue(this).enqueueValidate(rs.getInt(1), answerId == pointId);
        }
    }

    /**
     * Queues a don't-know job for every point in the point's group. With id -1, getGroupOfPoint
     * returns 0, so group 0 is queried. SinglePoint mode then closes the screen.
     */
    private void deleteGroupPoints(int pointId) {
        try {
            PreparedStatement statement = ServiceFactory.getConnection(this).prepareStatement("SELECT id from points WHERE `group`=?");
            statement.setInt(1, getGroupOfPoint(pointId));
            ResultSet rs = statement.executeQuery();
            while (rs.next())
                new JobQueue(this).enqueueDontKnow(rs.getInt(1));
            rs.close();
            statement.close();
            if (mode == SubmissionMode.SinglePoint)
                finish();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean submitAnswer(int result, int pointId) {

        // SinglePoint skips this login check; saveChoice checks again. The dialog callback drops
        // the retry's return value, so only a direct true return lets the caller advance.
        if (!SessionHelper.hasStoredKey(getBaseContext()) && mode != SubmissionMode.SinglePoint) {
            new LoginRequiredDialog(this, () -> submitAnswer(result, pointId)).show();
            return false;
        }else {
            // Any accepted call counts toward the threshold, including codes with no case below.
            answeredCount++;

            switch (result) {
                case 1:
                    setResult(RESULT_OK);
                    saveChoice(pointId, true);
                    break;

                case 2:
                    setResult(RESULT_CANCELED);
                    saveChoice(pointId, false);
                    break;

                case 3:
                    setResult(RESULT_CANCELED);
                    deleteGroupPoints(pointId);
                    break;

                default:
                    break;
            }
            return true;

        }

    }

    public void centerOnPoint(GamePoint point) {
        // Zooms to level 17 over 0.5 seconds.
        mapView.focusAndZoom(point.getPosition(), 17, 0.5f);
    }

    /**
     * The marker source and its layer are created once and reused. Old markers are removed before
     * new ones are added, and the camera then moves to the first point.
     */
    private void showMarkers(List<GamePoint> points) {

        if (markerSource == null) {
            markerSource = new PointMarkerSource(MapView.PROJECTION);
            mapView.getHelper().addLayer(new VectorLayer(markerSource));
        }

        markerSource.removeAll(markerSource.getAll());

        for (GamePoint point : points) {
            Marker marker = new Marker(point.getPosition(), createMarkerStyle(point.getIcon()));
            markerSource.add(marker);
        }

        // For a single point, the map zooms to 16 only when the zoom is below 15; otherwise it
        // just pans. At zoom 12 it goes to 16, and at 15.5 it only pans.
        if (points.size() > 1)
            mapView.focusAndZoom(points.get(0).getPosition(), 14f, 0.5f);
        else {
            if (mapView.getZoom() < 15.0f)
                mapView.focusAndZoom(points.get(0).getPosition(), 16f, 0.5f);
            else
                mapView.setFocusPos(points.get(0).getPosition(), 0.5f);
        }

        markerSource.refresh();
    }

    private void saveChoice(int selectedId, boolean yes) {
        // In SinglePoint mode this is the only login check, and the dialog retries the save once a
        // key is stored.
        if (!SessionHelper.hasStoredKey(this)) {
            new LoginRequiredDialog(this, () -> saveChoice(selectedId, yes)).show();
        } else {
            int group;
            try {
                group = getGroupOfPoint(selectedId);
                markGroupAnswers(group, yes ? selectedId : 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (mode == SubmissionMode.SinglePoint) {
                if (yes)
                    Toast.makeText(PointSubmissionActivity.this, R.string.validation_nopoint_tanks, Toast.LENGTH_LONG).show();
                finish();
            }
        }


    }

    private MarkerStyle createMarkerStyle(Bitmap drawable) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        // Markers are 30 units in size, stay visible when they overlap, have a white tint at alpha
        // 200 and use placement priority 2.
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(drawable));
        markerStyleBuilder.setSize(30);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        markerStyleBuilder.setPlacementPriority(2);
        return markerStyleBuilder.buildStyle();
    }

    private enum SubmissionMode {Normal, SinglePoint, NearBy,StopDetectApprovePoint}

    // Loads an unvalidated trap point instead of the next group.
    private class GroupPointsLoadTask extends AsyncTask<Void, Void, List<GamePoint>> {

        @Override
        protected List<GamePoint> doInBackground(Void... voids) {
            // Clears the current id so that answers given during the query use -1.
            currentPointId = -1;
            try {
                return queryGroupPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<GamePoint> list) {
            // Each completion, even an empty one, resets the count and draws a new 6 to 8
            // threshold, so the is_trap lookup runs once per cycle. An empty result falls back to
            // the next regular group.
            answeredCount = 0;
            Random r = new Random();
            answerThreshold = 6 + r.nextInt(3);
            if (list == null || list.size() == 0) {
                new PointsLoadTask().execute();
                return;
            }
            currentPointId = list.get(0).getPointId();
            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, list);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addSubmissions(list);
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (list.get(0).isGamificationAvailable(PointSubmissionActivity.this)) {
                editFab.show();
                editFab.setOnClickListener(view -> {
                    UserProfile userProfile = UserProfile.getInstance(PointSubmissionActivity.this);
                    if (userProfile.getUserLevel() == 2) {
                        ActivityNavigator.startAddPoint(PointSubmissionActivity.this,
                                2,
                                list.get(0).getPosition().getX(),
                                list.get(0).getPosition().getY(),
                                list.get(0).getPointId(),
                                -1,
                                mapView.getZoom(),
                                mapView.getMapRotation(),
                                mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                    } else if (userProfile.getUserLevel() >= 3) {
                        ActivityNavigator.startAddPoint(PointSubmissionActivity.this,
                                3,
                                list.get(0).getPosition().getX(),
                                list.get(0).getPosition().getY(),
                                list.get(0).getPointId(),
                                -1,
                                mapView.getZoom(),
                                mapView.getMapRotation(),
                                mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                    }
                });
            } else {
                editFab.hide();
            }
        }

        /**
         * Looks up is_trap rows only while group ids remain and does not advance the iterator. The
         * limit yields at most one point, labelled 1.
         */
        private List<GamePoint> queryGroupPoints() throws SQLException {
            List<GamePoint> result = new ArrayList<>();
            if (idIterator != null && idIterator.hasNext()) {
                ResultSet rs = trapStatement.executeQuery();
                while (rs.next()) {
                    GamePoint point = LayerHelper.getPointById(PointSubmissionActivity.this, rs.getInt(1));
                    if (point == null)
                        continue;
                    point.setIcon(drawNumberOnIcon(result.size() + 1));
                    result.add(point);
                }
                rs.close();
                if (result.size() > 0)
                    showMarkers(result);
            }

            return result;
        }
    }
}
