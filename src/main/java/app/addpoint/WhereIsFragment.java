/*
 * Lists players in one of two modes that come from the fragment arguments: people the user
 * follows, or people the user shares location with. PlayerAdapter binds each row from the players
 * list and from WhereIsCache, which supplies the last known position or send time. Row buttons ask
 * for a player's location, return a chosen player to WhereIsActivity as a result, or remove a
 * player after confirmation. Removal goes through the where-is service with Retrofit callbacks,
 * and those callbacks make the activity reload the list. The add button opens an input dialog
 * whose confirm action is WhereIsSubmitTask.
 */
package app.addpoint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.base.BaseFragment;
import app.core.MessageDialog;
import app.core.MessageDialog.DialogAction;
import app.core.MessageDialog.DialogButton;
import app.core.WhereIsCache;
import app.data.ServiceFactory;
import app.map.AvatarHelper;
import app.map.TypefaceHelper;
import app.persiancalendar.PersianDateHelper;
import app.map2.Player;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.traffic.tehran.R;

public class WhereIsFragment extends BaseFragment {
	public ArrayList<Player> players;
	/**
	 * True shows followed players: it enables the find button, reads cached positions and allows
	 * adding. False shows players the user shares with.
	 */
	public boolean isFollowings;
	public ListView playerList;
	public ImageButton addButton;

	@Override
	public View inflateView(LayoutInflater mInflater) {
		View view = mInflater.inflate(R.layout.where_is_fragment, null);
		playerList = (ListView) view.findViewById(R.id.lvMain);
		addButton = (ImageButton) view.findViewById(R.id.ibAdd);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list comes as a parcelable array under "list" and is used directly as the adapter's
		// data.
		players = getArguments().getParcelableArrayList("list");
		isFollowings = getArguments().getBoolean("followings");
	}

	@Override
	public void initViews() {
		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds an input dialog with a hint field. Cancel runs DismissRunnable, and
				// confirm runs WhereIsSubmitTask, both holding this fragment.
				new MessageDialog(getActivity(), "دنبال\u200cشونده جدید", "شناسه موقت کاربر مورد نظر را وارد کنید.", "شناسه موقت", null, new DialogButton("بیخیال", new DismissRunnable(WhereIsFragment.this)), new DialogButton("تایید", new WhereIsSubmitTask(WhereIsFragment.this)), null);
			}
		});
	}

	/**
	 * The adapter shares its players list with the fragment and needs a WhereIsActivity, whose
	 * region id, user token and city name go with every service call.
	 */
	public class PlayerAdapter extends BaseAdapter {
		public ArrayList<Player> players;
		public WhereIsActivity activity;
		public boolean followingMode;
		/**
		 * This is the cached time of the last send-to-all. It is read once when the adapter is
		 * built and shown for players marked always in sharing mode.
		 */
		public long lastUpdate;

		public PlayerAdapter(WhereIsActivity activity, ArrayList<Player> players, boolean followingMode) {
			this.activity = activity;
			this.players = players;
			this.followingMode = followingMode;
			lastUpdate = WhereIsCache.getInstance(activity).getSendAllTime();
		}

		/**
		 * Each instance is bound to one row position. It confirms first, then sends a removal for
		 * the player at that position.
		 */
		public class DeleteClickListener implements View.OnClickListener {
			public final PlayerAdapter adapter;
			public final int position;

			public DeleteClickListener(PlayerAdapter adapter, int position) {
				this.adapter = adapter;
				this.position = position;
			}

			public void deletePlayer() {
				adapter.activity.showLoading();
				// Following mode calls addWhere and sharing mode calls cancelWhereConfirm. Both
				// get the player id at this listener's position, and the loading indicator stays
				// up until a callback runs.
				if(followingMode) {
					ServiceFactory.getWhereIsService().addWhere(activity.regionId, activity.userToken, adapter.activity.cityName, players.get(position).player_id).enqueue(
							new ShareCallback(this)
					);
				} else {
					ServiceFactory.getWhereIsService().cancelWhereConfirm(activity.regionId, activity.userToken, adapter.activity.cityName, players.get(position).player_id).enqueue(
							new UnshareCallback(this)
					);
				}
			}

			/**
			 * Hides the loading indicator and asks the activity to reload the list: 1 for
			 * following mode, 0 for sharing mode.
			 */
			public void refreshPlayerState() {
				adapter.activity.hideLoading();
				adapter.activity.loadData(followingMode ? 1 : 0);
			}

			public class DeleteConfirmAction extends DialogAction {
				public final DeleteClickListener listener;

				public DeleteConfirmAction(DeleteClickListener listener) {
					this.listener = listener;
				}

				@Override
				public void run() {
					// The removal is started before the dialog is closed. The dialog comes from
					// DialogAction's getDialog.
					listener.deletePlayer();
					getDialog().dismiss();
				}
			}

			/**
			 * This callback and UnshareCallback do the same thing: success and failure both
			 * refresh, so the list is reloaded even when the call failed. A failure is also
			 * logged.
			 */
			public class ShareCallback implements Callback<Void> {
				public final DeleteClickListener listener;

				public ShareCallback(DeleteClickListener listener) {
					this.listener = listener;
				}

				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					listener.refreshPlayerState();
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					t.printStackTrace();
					listener.refreshPlayerState();
				}
			}

			public class UnshareCallback implements Callback<Void> {
				public final DeleteClickListener listener;

				public UnshareCallback(DeleteClickListener listener) {
					this.listener = listener;
				}

				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					listener.refreshPlayerState();
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					t.printStackTrace();
					listener.refreshPlayerState();
				}
			}

			/**
			 * Shows a confirmation dialog titled with the player's name. Cancel only closes it,
			 * and confirm runs DeleteConfirmAction.
			 */
			@Override
			public void onClick(View view) {
				new MessageDialog(getActivity(), "حذف " + adapter.players.get(position).name, getResources().getString(R.string.areYouSure), null, null, new DialogButton("انصراف", new DialogAction() {
					@Override
					public void run() {
						getDialog().dismiss();
					}
				}), new DialogButton("تایید", new DeleteConfirmAction(this)), null);
			}
		}

		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The player id doubles as the row id.
			return players.get(position).player_id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no view to reuse. Fonts and button tints
			// are set then, and in sharing mode the find button is hidden for the life of that
			// view.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(activity);
				convertView = inflater.inflate(R.layout.where_is_fragment_row, null);

				((TextView) convertView.findViewById(R.id.tvTitle)).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());
				((TextView) convertView.findViewById(R.id.tvDetail)).setTypeface(TypefaceHelper.getInstance(getContext()).getRegularTypeface());

				ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.ibDelete);
				deleteButton.setColorFilter(getResources().getColor(R.color.deny_button), PorterDuff.Mode.SRC_ATOP);
				ImageButton findButton = (ImageButton) convertView.findViewById(R.id.ibFind);
				findButton.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
				if(followingMode == false) {
					findButton.setVisibility(View.GONE);
				}
				final ImageButton locateButton = (ImageButton) convertView.findViewById(R.id.ibLocation);
				locateButton.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
			}

			// Child views are looked up again on every bind, because a reused view may have shown
			// another player.
			TextView name = (TextView) convertView.findViewById(R.id.tvTitle);
			TextView detail = (TextView) convertView.findViewById(R.id.tvDetail);
			ImageView avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			final ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.ibDelete);
			ImageButton findButton = (ImageButton) convertView.findViewById(R.id.ibFind);
			final ImageButton locateButton = (ImageButton) convertView.findViewById(R.id.ibLocation);

			// The tag marks whether a locate request may still be sent
			findButton.setTag(true);

			name.setText(players.get(position).name);
			// In following mode the detail line and the locate button both depend on the player's
			// cached where-is entry. A missing entry, or a JSON error from a missing key, hides
			// both.
			if(followingMode) {
				try {
					JSONObject whereIs = WhereIsCache.getInstance(activity).getWhereIs(players.get(position).player_id);
					if(whereIs != null) {
						long time = whereIs.getLong("time");
						// A time of 0 or less hides the detail line. It does not affect whether
						// the locate button is shown.
						if(time > 0) {
							detail.setVisibility(View.VISIBLE);
							detail.setText(getString(R.string.last_location) + " " + new PersianDateHelper(time).formatDateTime());
						} else {
							detail.setVisibility(View.GONE);
						}

						double lng = whereIs.getDouble("lng");
						double lat = whereIs.getDouble("lat");

						// The locate button is shown only when both coordinates are positive. For
						// example, lng 51.4 with lat 35.7 shows it, while lng 0 with lat 35.7
						// hides it.
						if(lng > 0 && lat > 0) {
							locateButton.setVisibility(View.VISIBLE);
						} else {
							locateButton.setVisibility(View.GONE);
						}
					} else {
						detail.setVisibility(View.GONE);
						locateButton.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					detail.setVisibility(View.GONE);
					locateButton.setVisibility(View.GONE);
					e.printStackTrace();
				}
			} else {
				// In sharing mode, players marked always show the shared send-to-all time. The
				// others show their own cached send time, and the line is hidden when that time is
				// 0 or less.
				if(players.get(position).always) {
					detail.setVisibility(View.VISIBLE);
					detail.setText(getString(R.string.last_location) + " " + new PersianDateHelper(lastUpdate).formatDateTime());
				} else {
					long updateTime = WhereIsCache.getInstance(activity).getSendTime(players.get(position).player_id);
					if(updateTime > 0) {
						detail.setVisibility(View.VISIBLE);
						detail.setText(getString(R.string.last_location) + " " + new PersianDateHelper(updateTime).formatDateTime());
					} else {
						detail.setVisibility(View.GONE);
					}
				}
			}

			AvatarHelper.loadAvatar(getActivity(), avatar, players.get(position).player_id, R.drawable.ic_avatar);

			// Players marked always get a check icon at the end of the name. mutate() gives this
			// row its own drawable before the tint is applied, so other uses of the icon keep
			// their colour.
			if (players.get(position).always) {
				name.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_done_white_24dp), null);
				name.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
			} else {
				name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}

			findButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Only the first tap sends a request. The tag is cleared and the icon is
					// switched to a grey timer, and later taps do nothing until the row is bound
					// again.
					if ((Boolean) view.getTag()) {
						view.setTag(false);
						Toast.makeText(getActivity(), "درخواست مشاهده موقعیت ارسال شد", Toast.LENGTH_SHORT).show();
						((ImageButton) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse_white_24dp));
						((ImageButton) view).setColorFilter(getResources().getColor(R.color.gray));
						// The reply to the locate request only goes to LogErrorCallback. Nothing
						// in this row changes when it arrives.
						ServiceFactory.getWhereIsService().locate(activity.regionId, activity.userToken, activity.cityName, players.get(position).player_id).enqueue(new LogErrorCallback(PlayerAdapter.this));
					}
				}
			});

			// Picking a located player ends WhereIsActivity with RESULT_OK, passing the player's
			// name as "title" and id as "playerId".
			locateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("title", players.get(position).name);
					returnIntent.putExtra("playerId", players.get(position).player_id);
					activity.setResult(Activity.RESULT_OK, returnIntent);
					activity.finish();
				}
			});

			// A new listener is made on every bind, so a reused view always removes the player it
			// shows now.
			deleteButton.setOnClickListener(new DeleteClickListener(this, position));

			// The row view's tag holds its Player.
			convertView.setTag(players.get(position));

			return convertView;
		}
	}


	@Override
	public void initListeners() {
		PlayerAdapter playerAdapter = new PlayerAdapter((WhereIsActivity)getActivity(), players, isFollowings);
		playerList.setAdapter(playerAdapter);

		// Adding is offered only in following mode and only while fewer than three players are
		// listed: 2 shows the button, 3 hides it.
		if(isFollowings && players.size() < 3) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		// mutate() gives this button its own background drawable before it is tinted, so other
		// views using the same drawable keep their colour.
		addButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
	}
}
