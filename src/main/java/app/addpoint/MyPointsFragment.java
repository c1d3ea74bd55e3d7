/*
 * Lists the points the current player created or edited, read from the local database each time
 * the fragment resumes. onResume shows the spinner and starts PointsLoadTask, passing the adapter
 * and views through a LoadParams holder so the static task needs no fragment reference. The task
 * runs the query in doInBackground and collects the rows into its own points list. onPostExecute
 * then hands that list to the adapter, attaches the adapter on the first run, and shows or hides
 * an error panel in the host activity depending on whether any point was found.
 */
package app.addpoint;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import app.data.ServiceFactory;
import app.history.ui.MyPointAdapter;
import app.profile.UserProfile;

import org.zenvevex.neshan.traffic.tehran.R;

public class MyPointsFragment extends Fragment {

    public MyPointAdapter pointAdapter;
    public ProgressBar progressBar;
    public RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_my_action_point, null);
        recyclerView = (RecyclerView) root.findViewById(R.id.rvMain);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // The adapter is created here but only set on the RecyclerView after the first load
        // finishes.
        pointAdapter = new MyPointAdapter(getActivity());

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is reloaded each time the fragment comes back into
        // view.
        progressBar.setVisibility(ProgressBar.VISIBLE);
        new PointsLoadTask().execute(new LoadParams(getActivity(), pointAdapter, progressBar, recyclerView));
    }

    /**
     * Looks up the error panel in the activity's content view rather than in this fragment's
     * layout, so the context must be the host Activity. Any lookup failure is printed and ignored.
     */
    public static void showErrorState(Context context) {
        try {
            View view = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout errorFrameLayoutLayout = view.findViewById(R.id.errorFrameLayout);
            ImageView errorImageView = view.findViewById(R.id.errorImageView);
            TextView errorTextView = view.findViewById(R.id.errorTextView);
            errorTextView.setText(context.getResources().getString(R.string.point_not_found));
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
            errorTextView.setTypeface(typeface);
            errorImageView.setColorFilter(0xff888888, PorterDuff.Mode.SRC_ATOP);
            errorFrameLayoutLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the same activity-level error panel that showErrorState reveals.
     */
    private static void hideErrorState(Context context) {
        try {
            View view = ((Activity)context).getWindow().getDecorView().findViewById(android.R.id.content);
            view.findViewById(R.id.errorFrameLayout).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the context and views from onResume into the task and back to onPostExecute, which
     * receives this holder as doInBackground's return value.
     */
    public static class LoadParams {
        public Context context;
        public MyPointAdapter adapter;
        public ProgressBar progressBar;
        public RecyclerView recyclerView;

        public LoadParams(Context context, MyPointAdapter adapter, ProgressBar progressBar, RecyclerView recyclerView) {
            this.context = context;
            this.adapter = adapter;
            this.progressBar = progressBar;
            this.recyclerView = recyclerView;
        }
    }

    public static class PointsLoadTask extends AsyncTask<LoadParams, Void, LoadParams> {

        /**
         * Filled on the background thread and read in onPostExecute. Each load creates a fresh
         * task, so rows do not pile up across resumes.
         */
        public final List<MyPointAdapter.Point2> points = new ArrayList<>();

        @Override
        public LoadParams doInBackground(LoadParams... loadParams) {
            Context context = loadParams[0].context;
            try {
                // Points the player created or edited, excluding layer 20000
                String sql = "SELECT  titles.value as name ,\n" +
                        "st_x(GEOMETRY) as x,st_y(GEOMETRY) as y,\n" +
                        "address.value as description,points.*,layers.`table` as type,\n" +
                        "layers.id as layer_id\n" +
                        "from points\n" +
                        "join layers ON(layers.id=points.layer_id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')\n" +
                        ") as address\n" +
                        "on(address.point_id=points.id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')\n" +
                        ") as titles\n" +
                        "on(titles.point_id=points.id) WHERE layers.id!=20000 " +
                        " and points.player_id=?1 " +
                        " union " +
                        "SELECT  titles.value as name ,\n" +
                        "st_x(GEOMETRY) as x,st_y(GEOMETRY) as y,\n" +
                        "address.value as description,points.*,layers.`table` as type,\n" +
                        "layers.id as layer_id\n" +
                        "from points\n" +
                        "join layers ON(layers.id=points.layer_id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')\n" +
                        ") as address\n" +
                        "on(address.point_id=points.id)\n" +
                        "left join (select point_id,value\n" +
                        "from metadata as mtv\n" +
                        "join metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')\n" +
                        ") as titles\n" +
                        "on(titles.point_id=points.id) WHERE layers.id!=20000 " +
                        " and points.editor_id=?1 " +
                        "  ORDER BY id desc";
                // The query is a UNION of the same select twice, once matching player_id and once
                // matching editor_id. UNION drops identical rows, so a point the player both
                // created and edited appears once, newest id first.
                Connection conn = ServiceFactory.getConnection(context);
                try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
                // Both ?1 placeholders share index 1, so this one setInt binds the player id to
                // both halves.
                preparedStatement.setInt(1, UserProfile.getInstance(context).getPlayerId());

                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    // Each row becomes one Point2, with the layer's table name passed as its type.
                    points.add(new MyPointAdapter.Point2(resultSet.getInt("id"), resultSet.getInt("version"),resultSet.getInt("server_id"),resultSet.getString("name"), resultSet.getString("description"), resultSet.getString("type"), resultSet.getInt("x"), resultSet.getInt("y"), resultSet.getBoolean("is_transparent")));
                }
                }
                }
            } catch (Exception e) {
                // On a database error the task carries on with whatever rows were read; if there
                // are none, the error panel is shown.
                e.printStackTrace();
            }
            // Returns the holder it received so onPostExecute can reach the views.
            return loadParams[0];
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(LoadParams params) {
            super.onPostExecute(params);
            params.progressBar.setVisibility(ProgressBar.GONE);
            params.adapter.setPoints(points);
            if(params.recyclerView.getAdapter()==null)
                params.recyclerView.setAdapter(params.adapter);
            else
                params.adapter.notifyDataSetChanged();
            if(points.size() ==0){
                showErrorState(params.context);
            } else {
                hideErrorState(params.context);
            }
        }
    }

}
