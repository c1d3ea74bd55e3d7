/*
 * RecyclerView adapter listing submitted game points for review inside PointSubmissionActivity,
 * which the context must be. Each row shows name, layer, address and a one-based number. The
 * accept button sends an answer through the activity, and tapping a row centers on that point.
 * clear and addSubmissions change the list without notifying, so callers must call a notify method
 * afterwards.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.core.SessionHelper;
import transit.overlay.GamePoint;
import app.jobs.JobQueue;

import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class PointSubmissionAdapter extends RecyclerView.Adapter<PointSubmissionAdapter.PointSubmissionViewHolder> {

	public class PointSubmissionViewHolder extends RecyclerView.ViewHolder {

		public final TextView titleView, typeView, addressView, numberView;

		public final Button acceptButton;

		public PointSubmissionViewHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.titleTextView);
			typeView = (TextView) v.findViewById(R.id.typeTextView);
			addressView = (TextView) v.findViewById(R.id.addressTextView);
			numberView = (TextView) v.findViewById(R.id.numberTextView);
			acceptButton = (Button) v.findViewById(R.id.acceptButton);

			titleView.setTypeface(getTypeface(PointSubmissionAdapter.this));
			typeView.setTypeface(getTypeface(PointSubmissionAdapter.this));
			addressView.setTypeface(getTypeface(PointSubmissionAdapter.this));
			numberView.setTypeface(getTypeface(PointSubmissionAdapter.this));
			acceptButton.setTypeface(getTypeface(PointSubmissionAdapter.this));
		}

	}

	public final Context context;

	public final List<GamePoint> submissions;

	public final Typeface typeface;

	public PointSubmissionAdapter(Context context, List<GamePoint> submissions) {
		this.context = context;
		// The incoming items are copied into a new ArrayList, so later changes to the caller's
		// list do not reach the adapter.
		this.submissions = new ArrayList<GamePoint>();
		addSubmissions(submissions);
		typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
	}

	public void clear() {
		submissions.clear();
	}

	public void addSubmissions(List<GamePoint> submissions) {
		this.submissions.addAll(submissions);
	}

	@Override
	public void onBindViewHolder(final PointSubmissionViewHolder viewHolder, int position) {

		// Null display name, layer name or address are replaced with empty strings before being
		// set.
		viewHolder.titleView.setText(
				submissions.get(position).getDisplayName() == null ? "" : submissions.get(position).getDisplayName());
		viewHolder.typeView.setText(
				submissions.get(position).getLayerName() == null ? "" : submissions.get(position).getLayerName());
		viewHolder.addressView
				.setText(submissions.get(position).getAddress() == null ? "" : submissions.get(position).getAddress());
		// Rows are numbered from one: position 0 shows 1, position 4 shows 5.
		viewHolder.numberView.setText((position + 1) + "");

		viewHolder.acceptButton.setOnClickListener(v -> {
			PointSubmissionActivity activity = (PointSubmissionActivity) context;
			boolean hasAnswered;
			try {
				// Sends answer code 1 with the point id at the row's current position; a false
				// result leaves the question index and the list unchanged.
				hasAnswered = activity.submitAnswer(1, submissions.get(viewHolder.getAdapterPosition()).getPointId());
				if (hasAnswered) {
					activity.setQuestionIndex(activity.getQuestionIndex() + 1);
					activity.loadNextPoints();

					// Under rapid tapping the activity shows a wait dialog. A violation is queued
					// only when the tap count is above one and a stored key exists: a count of 2
					// with a key queues it, a count of 1 does not.
					if (activity.isRapidTapping()) {
						activity.showWaitDialog();
						if (activity.getRapidTapCount() > 1
								&& SessionHelper.hasStoredKey(context))
							(new JobQueue(activity)).enqueueViolation(1);
					}
				}
			} catch (Exception e) {
				// Any failure while submitting or advancing is only printed, so the tap has no
				// visible effect.
				e.printStackTrace();
			}

		});

		viewHolder.itemView.setOnClickListener(v -> {
			((PointSubmissionActivity) context).centerOnPoint(submissions.get(viewHolder.getAdapterPosition()));
			// Rebinds every row after centering.
			notifyDataSetChanged();
		});

	}

	@Override
	public PointSubmissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.row_point_submission, parent, false);
		return new PointSubmissionViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return submissions.size();
	}

	public static Typeface getTypeface(PointSubmissionAdapter adapter) {
		return adapter.typeface;
	}

}
