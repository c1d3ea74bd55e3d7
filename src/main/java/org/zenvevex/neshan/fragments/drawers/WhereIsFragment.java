/*
 * Shows a list of people passed in through fragment arguments inside a WhereIsActivity, in one of
 * two modes chosen by the "followings" flag, and lets the user add, remove or query them. b reads
 * the list and the flag, createView inflates the layout and keeps the list view and add button,
 * and loadArguments binds a WhereIsAdapter over the list. Server calls go through DatabaseHelper
 * using the activity's authId, authToken and authKey. Each callback hides the activity's loading
 * state and calls reload on it, so the list is rebuilt there rather than edited in place.
 */
package org.zenvevex.neshan.fragments.drawers;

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

import c.b_2;
import c.d;
import c.l;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.handler.AlertDialogHelper;
import org.zenvevex.neshan.handler.PersonLocationStore;
import org.zenvevex.neshan.tools.api.DatabaseHelper;
import org.zenvevex.neshan.traffic.tehran.R;
import org.zenvevex.neshan.utils.AvatarLoader;
import org.zenvevex.neshan.utils.FontHelper;
import org.zenvevex.neshan.utils.StringUtils;
import org.zenvevex.neshan.utils.date.TimeFormatter;
import org.zenvevex.neshan.zurich.request.WhereIsPersonEntity;

public class WhereIsFragment extends NeshanFragment
{
    private ListView        listView;
    private ImageButton     addButton;
    /**
     * Entries read from the "list" argument; the adapter is handed this same list object rather
     * than its own copy.
     */
    private ArrayList<WhereIsPersonEntity> people;
    /**
     * True selects following mode: the add button can appear, rows get a find button and stored
     * location data, and removals call removeFollowing.
     */
    private boolean         followings;

    @Override
    public void b (Bundle savedInstanceState)
    {
        super.b(savedInstanceState);

        // Both values must be set before loadArguments runs, because it passes people to the
        // adapter and reads people.size() directly.
        people = h().getParcelableArrayList("list");
        followings = h().getBoolean("followings");
    }

    @Override
    protected View createView (LayoutInflater inflater)
    {
        View view = inflater.inflate(R.layout.where_is_fragment, null);

        listView = (ListView) view.findViewById(R.id.lvMain);
        addButton = (ImageButton) view.findViewById(R.id.ibAdd);

        return view;
    }


    @Override
    protected void setupViews ()
    {
        // mutate gives this background its own drawable state, so the tint does not spread to
        // other views sharing the same drawable.
        addButton.getBackground().mutate().setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onViewReady ()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v) {

                // The dialog includes an input field with a hint, and its cancel button only
                // dismisses it.
                new AlertDialogHelper(j(), "دنبال‌شونده جدید", "شناسه موقت کاربر مورد نظر را وارد کنید.", "شناسه موقت", null,
                                      new AlertDialogHelper.DialogButton("بیخیال", new AlertDialogHelper.DialogAction() {

                    @Override
                    public void run ()
                    {
                        getDialog().dismiss();
                    }
                }), new AlertDialogHelper.DialogButton("تایید", new AlertDialogHelper.DialogAction() {

                    @Override
                    public void run ()
                    {
                        // Blank input does nothing and leaves the dialog open; only non-empty text
                        // goes on to parsing.
                        if (StringUtils.hasText(getInput()))
                        {
                            final WhereIsActivity activity = (WhereIsActivity) j();

                            int playerId;
                            // Any parse failure falls back to 0, so text such as "abc" is handled
                            // the same as "0" or "-5" and is rejected by the check below.
                            try { playerId = Integer.parseInt(StringUtils.normalize(getInput())); }
                            catch (Exception e) { e.printStackTrace(); playerId = 0; }

                            if (playerId > 0)
                            {
                                // Loading is shown and the dialog dismissed only after the id
                                // passes the check; the rejection path calls no dismiss and only
                                // shows its toast.
                                activity.showLoading();
                                getDialog().dismiss();
                                // The l<Void> overload picks one of three toasts:
                                // DatabaseHelper.isSuccessful first, then rr.a() equal to 404 when
                                // rr is not null, otherwise a generic error.
                                DatabaseHelper.getInstance().requestFollow(activity.authId, activity.authToken, activity.authKey, playerId).a(new d<Void>() {
                                    @Override
                                    public void a (b_2<Void> request, l<Void> rr) {
                                        activity.hideLoading();
                                        // reload(1) runs whatever the outcome, the same value
                                        // requestRemoval passes in following mode.
                                        activity.reload(1);

                                        if (DatabaseHelper.isSuccessful(rr))
                                            Toast.makeText(activity, "بعد از تایید کاربر، نتیجه به شما اطلاع داده می‌شود", 0).show();
                                        else if (rr != null && rr.a() == 404)
                                            Toast.makeText(activity, "کاربر مورد نظر پیدا نشد", 0).show();
                                        else
                                            Toast.makeText(activity, "خطا در دریافت اطلاعات", 0).show();
                                    }

                                    @Override
                                    public void a (b_2<Void> request, Throwable error) {
                                        activity.hideLoading();
                                        // The Throwable overload does the same cleanup as the
                                        // other overload before showing its own toast.
                                        activity.reload(1);

                                        Toast.makeText(activity, "خطا در ارسال درخواست", 0).show();
                                    }
                                });
                            }
                            else
                                Toast.makeText(activity, "شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", 0).show();
                        }
                    }
                }), null);
            }
        });
    }

    @Override
    protected void loadArguments ()
    {
        // The adapter shares the people list and casts the host to WhereIsActivity, so this
        // fragment depends on being hosted by that activity.
        WhereIsAdapter adapter = new WhereIsAdapter((WhereIsActivity) j(), people, followings);
        listView.setAdapter(adapter);

        // The add button shows only in following mode with fewer than three entries: with 2 it is
        // visible, while 3 or more, or the other mode, hides it.
        if (followings && people.size() < 3)
            addButton.setVisibility(View.VISIBLE);
        else
            addButton.setVisibility(View.GONE);
    }




    /**
     * Binds one row per WhereIsPersonEntity; the mode flag decides which buttons appear and where
     * the detail time comes from.
     */
    class WhereIsAdapter extends BaseAdapter
    {
        ArrayList<WhereIsPersonEntity>  people;
        WhereIsActivity                 activity;
        /**
         * Snapshot of PersonLocationStore.getLastUpdateTime taken when the adapter is built; every
         * "always" row outside following mode shows this same value until a new adapter is made.
         */
        private long                    currentTime;
        boolean                         followingMode;

        public WhereIsAdapter (WhereIsActivity activity, ArrayList<WhereIsPersonEntity> people, boolean me)
        {
            this.activity = activity;
            this.people = people;
            followingMode = me;
            currentTime = PersonLocationStore.getInstance(activity).getLastUpdateTime();
        }

        @Override
        public int getCount () {
            return people.size();
        }

        @Override
        public Object getItem (int i) {
            return people.get(i);
        }

        @Override
        public long getItemId (int i) {
            // Item ids are player ids, so they are only as unique as the player_id values in the
            // list.
            return people.get(i).player_id;
        }

        @Override
        public View getView (int i, View view, ViewGroup viewGroup) {

            // Fonts, tints and hiding the find button happen only when inflating. Recycled rows
            // keep them, which stays correct because followingMode never changes for one adapter.
            if (view == null)
            {
                view = LayoutInflater.from(activity).inflate(R.layout.where_is_fragment_row, null);

                ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(FontHelper.getInstance(i()).getTypeface());
                ((TextView) view.findViewById(R.id.tvDetail)).setTypeface(FontHelper.getInstance(i()).getTypeface());
                ((ImageButton) view.findViewById(R.id.ibDelete)).setColorFilter(k().getColor(R.color.deny_button), PorterDuff.Mode.SRC_ATOP);

                ImageButton find = (ImageButton) view.findViewById(R.id.ibFind);
                find.setColorFilter(k().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                if (followingMode == false)
                    find.setVisibility(View.GONE);

                ((ImageButton) view.findViewById(R.id.ibLocation)).setColorFilter(k().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }


            final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            TextView tvDetail = (TextView) view.findViewById(R.id.tvDetail);
            ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
            ImageButton ibDelete = (ImageButton) view.findViewById(R.id.ibDelete);
            final ImageButton ibFind = (ImageButton) view.findViewById(R.id.ibFind);
            ImageButton ibLocation = (ImageButton) view.findViewById(R.id.ibLocation);

            // The tag acts as a one-shot gate for the find click below; each rebinding of a row
            // sets it back to true.
            ibFind.setTag(true);


            tvTitle.setText(people.get(i).name);

            // Following mode reads the stored location JSON for the player. A positive time shows
            // the detail line, and the location button needs both lng and lat above zero: lng 51.4
            // with lat 35.7 shows it, while a zero or negative value for either coordinate hides
            // it.
            if (followingMode)
            {
                try
                {
                    JSONObject obj = PersonLocationStore.getInstance(activity).getLocation(people.get(i).player_id);
                    if (obj != null)
                    {
                        // getLong and getDouble throw JSONException on a missing or non-numeric
                        // key. The catch then hides both views, even if the detail line was
                        // already made visible.
                        long time = obj.getLong("time");
                        if (time > 0)
                        {
                            tvDetail.setVisibility(View.VISIBLE);
                            tvDetail.setText(a(R.string.last_location) + " " + new TimeFormatter(time).format());
                        }
                        else
                            tvDetail.setVisibility(View.GONE);

                        double lng = obj.getDouble("lng");
                        double lat = obj.getDouble("lat");

                        if (lng > 0 && lat > 0)
                            ibLocation.setVisibility(View.VISIBLE);
                        else
                            ibLocation.setVisibility(View.GONE);
                    }
                    else
                    {
                        tvDetail.setVisibility(View.GONE);
                        ibLocation.setVisibility(View.GONE);
                    }
                }
                catch (JSONException e)
                {
                    tvDetail.setVisibility(View.GONE);
                    ibLocation.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
            else
            {
                // Outside following mode, "always" entries use the adapter's snapshot time. Other
                // entries use the stored last seen time, shown only when it is above zero.
                if (people.get(i).always)
                {
                    tvDetail.setVisibility(View.VISIBLE);
                    tvDetail.setText(a(R.string.last_location) + " " + new TimeFormatter(currentTime).format());
                }
                else
                {
                    long remoteTime = PersonLocationStore.getInstance(activity).getLastSeenTime(people.get(i).player_id);
                    if (remoteTime > 0)
                    {
                        tvDetail.setVisibility(View.VISIBLE);
                        tvDetail.setText(a(R.string.last_location) + " " + new TimeFormatter(remoteTime).format());
                    }
                    else
                        tvDetail.setVisibility(View.GONE);
                }
            }

            AvatarLoader.load(j(), ivAvatar, people.get(i).player_id, R.drawable.ic_avatar);

            // The trailing check icon marks "always" entries. It is cleared in the else branch
            // because a recycled row may still carry it.
            if (people.get(i).always)
            {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, k().getDrawable(R.drawable.ic_done_white_24dp), null);
                // Index 2 of getCompoundDrawables is the right-hand drawable set on the line
                // above; mutating it keeps the tint off other uses of the same drawable.
                tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(k().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            }
            else
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            ibFind.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (final View view)
                {
                    // Only the first click after binding sends a request. The tag flips to false
                    // and the icon becomes a grey timelapse, so later clicks do nothing until the
                    // row is rebound.
                    if ((boolean) view.getTag())
                    {
                        // show a toast

                        view.setTag(false);

                        Toast.makeText(j(), "درخواست مشاهده موقعیت ارسال شد", 0).show();

                        ((ImageButton) view).setImageDrawable(k().getDrawable(R.drawable.ic_timelapse_white_24dp));
                        ((ImageButton) view).setColorFilter(k().getColor(R.color.gray));

                        // send an ask request
                        DatabaseHelper.getInstance().requestLocation(activity.authId, activity.authToken, activity.authKey, people.get(i).player_id).a(new d<Void>() {

                            // Neither overload changes the UI, so the icon keeps its pending look
                            // whichever one runs.
                            @Override
                            public void a (b_2<Void> request, l<Void> response)
                            {
                                // nothing
                            }

                            @Override
                            public void a (b_2<Void> request, Throwable error)
                            {
                                error.printStackTrace();
                            }
                        });
                    }
                }
            });

            ibLocation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View v)
                {
                    // Picking a location hands the entry's name and player id back through
                    // setResult under "title" and "playerId", then closes the activity.
                    Intent intent = new Intent();
                    intent.putExtra("title", people.get(i).name);
                    intent.putExtra("playerId", people.get(i).player_id);

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });

            // A named listener holding the position lets the confirm dialog and the removal
            // request share that index.
            ibDelete.setOnClickListener(new DeleteClickListener(i));

            // The row view's own tag holds the entity, separate from the boolean tag kept on
            // ibFind.
            view.setTag(people.get(i));

            return view;
        }


        /**
         * Confirms a delete with a two-button dialog, then sends the removal call that matches the
         * adapter's mode.
         */
        class DeleteClickListener implements View.OnClickListener
        {
            /**
             * Position fixed at bind time; people.get(i) is read again when the dialog opens and
             * when the request runs, so it names whatever entry sits at that index at that moment.
             */
            final int i;

            DeleteClickListener(int i) { this.i = i; }

            @Override
            public void onClick (View v)
            {
                new AlertDialogHelper(j(), "حذف " + people.get(i).name, k().getString(R.string.areYouSure), null, null,
                                      new AlertDialogHelper.DialogButton("انصراف", new AlertDialogHelper.DialogAction() {

                    @Override
                    public void run ()
                    {
                        getDialog().dismiss();
                    }
                }), new AlertDialogHelper.DialogButton("تایید", new AlertDialogHelper.DialogAction() {

                    @Override
                    public void run ()
                    {
                        // The request starts before the dialog is dismissed; the activity shows
                        // its loading state until onRequestFinished runs.
                        requestRemoval();
                        getDialog().dismiss();
                    }
                }), null);
            }

            void requestRemoval ()
            {
                activity.showLoading();

                // Following mode removes through removeFollowing and the other mode through
                // removeFollower. Both callback overloads end in onRequestFinished, so loading is
                // hidden on either outcome.
                if (followingMode)
                    DatabaseHelper.getInstance().removeFollowing(activity.authId, activity.authToken, activity.authKey, people.get(i).player_id).a(new d<Void>() {

                        @Override
                        public void a (b_2<Void> request, l<Void> rr) {
                            onRequestFinished();
                        }

                        @Override
                        public void a (b_2<Void> request, Throwable error) {
                            error.printStackTrace();
                            onRequestFinished();
                        }
                    });
                else
                    DatabaseHelper.getInstance().removeFollower(activity.authId, activity.authToken, activity.authKey, people.get(i).player_id).a(new d<Void>() {

                        @Override
                        public void a (b_2<Void> request, l<Void> rr) {
                            onRequestFinished();
                        }

                        @Override
                        public void a (b_2<Void> request, Throwable error) {
                            error.printStackTrace();
                            onRequestFinished();
                        }
                    });
            }

            void onRequestFinished ()
            {
                activity.hideLoading();
                // The reload argument follows the mode: 1 in following mode, as the add flow also
                // uses, and 0 otherwise.
                activity.reload(followingMode ? 1 : 0);
            }
        }
    }
}
