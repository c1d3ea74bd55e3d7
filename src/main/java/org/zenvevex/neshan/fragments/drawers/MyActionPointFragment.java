/*
 * Lists the points the current user created or edited, read from the local database each time the
 * fragment starts. The view is inflated once with an empty RecyclerView. onStart then launches
 * LoadPointsTask, which shows the progress bar, runs the query off the main thread, and collects
 * rows into its own list. When the task finishes, it hands that list to the shared adapter and
 * switches between the list and a "no point found" placeholder. The adapter, RecyclerView and
 * progress bar fields are set during view inflation, so they must exist before any task runs.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.zenvevex.neshan.adapter.drawer.point.PointListAdapter;
import org.zenvevex.neshan.adapter.drawer.point.PointListAdapter.PointItem;
import org.zenvevex.neshan.tools.database.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.zurich.user.UserProfile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MyActionPointFragment extends Fragment {
    /**
     * Created once per view inflation and reused by every load; it is attached to the RecyclerView
     * only after the first load finishes, and later loads just refresh it.
     */
    private PointListAdapter pointAdapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater);
    }

    /**
     * Sets up the list with a vertical LinearLayoutManager and no adapter yet, keeps the progress
     * bar for the task, and creates the adapter that onPostExecute later fills and attaches.
     */
    private View inflateView(LayoutInflater inflater) {
        View rootView = inflater.inflate(R.layout.fragment_my_action_point, null);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvMain);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        pointAdapter = new PointListAdapter(getActivity());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new task is started on every start, so returning to the fragment re-queries the
        // database and refreshes the list; each task collects into its own fresh list.
        new LoadPointsTask().execute();
    }

    // Shows the "no point found" placeholder when the user has no points.
    private void showErrorState() {
        // getView() is null once the fragment's view is gone; the resulting exception is caught
        // and logged, so a late task leaves the screen untouched instead of crashing.
        try {
            FrameLayout errorFrameLayout = (FrameLayout) getView().findViewById(R.id.errorFrameLayout);
            ImageView errorImageView = (ImageView) getView().findViewById(R.id.errorImageView);
            TextView errorTextView = (TextView) getView().findViewById(R.id.errorTextView);

            errorTextView.setText(getResources().getString(R.string.point_not_found));
            // The placeholder text gets the app font loaded from the asset path held in the
            // font_path string resource.
            errorTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path)));
            errorImageView.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            errorFrameLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class LoadPointsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread by doInBackground and read on the main thread by
         * onPostExecute, which AsyncTask runs only after the background work returns.
         */
        private final List<PointItem> points = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                connection = DatabaseHelper.getConnection(getActivity());
                // Points created or edited by the current user, with their title and address metadata
                statement = connection.prepareStatement("SELECT  titles.value as name ,"
                        + "\nst_x(GEOMETRY) as x,st_y(GEOMETRY) as y,"
                        + "\naddress.value as description,points.*,layers.`table` as type,"
                        + "\nlayers.id as layer_id"
                        + "\nfrom points"
                        + "\njoin layers ON(layers.id=points.layer_id)"
                        + "\nleft join (select point_id,value"
                        + "\nfrom metadata as mtv"
                        + "\njoin metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='address')"
                        + "\n) as address"
                        + "\non(address.point_id=points.id)"
                        + "\nleft join (select point_id,value"
                        + "\nfrom metadata as mtv"
                        + "\njoin metadata_dic as mtvd on(mtv.dic_id=mtvd.id and mtvd.fieldName='title')"
                        + "\n) as titles"
                        + "\non(titles.point_id=points.id)"
                        + "WHERE (points.player_id=?1 OR points.editor_id=?1) and layers.id!=20000 ORDER BY points.id desc");

                // Both ?1 placeholders carry index 1, so this single binding applies the user id
                // to both the creator and the editor condition.
                int player_id = UserProfile.getInstance(getActivity()).getId();
                statement.setInt(1, player_id);
                resultSet = statement.executeQuery();
                // Each row becomes one PointItem. The title and address metadata come from the
                // left joins, so they can be null for points without them; the coordinates come
                // from the st_x/st_y aliases and the type from the layer's table column.
                while (resultSet.next()) {
                    points.add(new PointItem(resultSet.getInt("id"),
                            resultSet.getInt("version"),
                            resultSet.getInt("server_id"),
                            resultSet.getString("name"),
                            resultSet.getString("description"),
                            resultSet.getString("type"),
                            resultSet.getInt("x"),
                            resultSet.getInt("y"),
                            resultSet.getBoolean("is_transparent")
                    ));
                }
            } catch (Exception e) {
                // A failure part-way through keeps the rows already added, so onPostExecute shows
                // a partial list, or the placeholder if no rows were read.
                e.printStackTrace();
            } finally {
                // Resources are closed in reverse order of opening, each in its own try, so a
                // failing close does not stop the others from closing.
                try { if (resultSet != null) resultSet.close(); } catch (Exception e) { e.printStackTrace(); }
                try { if (statement != null) statement.close(); } catch (Exception e) { e.printStackTrace(); }
                try { if (connection != null) connection.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            // The result travels through the points field, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            pointAdapter.setPoints(points);
            // The first completed load attaches the adapter; later loads only tell the already
            // attached adapter that its data changed.
            if (recyclerView.getAdapter() != null) {
                pointAdapter.notifyDataSetChanged();
            } else {
                recyclerView.setAdapter(pointAdapter);
            }

            // The placeholder is shown for an empty result and hidden again by a later non-empty
            // load.
            if (points.size() == 0)
                showErrorState();
            else if (getView() != null)
                getView().findViewById(R.id.errorFrameLayout).setVisibility(View.GONE);
        }
    }
}
