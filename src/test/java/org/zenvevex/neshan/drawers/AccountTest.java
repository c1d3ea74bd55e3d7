/*
 * Tests the player's own drawer pages against accounts added to StandInServer, each test opening
 * the app and logging in first. It covers the user's own profile and another player's, which it
 * reports, and leaderboard ranks with the user's own row. It also opens a point from the
 * contributions history, and runs a where-is request, accept and stop between two accounts on one
 * device. Screens are reached by tapping drawer entries and following the started activity. The
 * test waits on background replies before reading adapters or StandInServer's received requests.
 * The helpers at the end find a page fragment, a leaderboard row or a where-is list.
 */
package org.zenvevex.neshan.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.traffic.tehran.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.addpoint.ActionHistoryFragment;
import app.addpoint.LeaderBoardFragment;
import app.addpoint.MyPointsFragment;
import app.addpoint.WhereIsFragment;
import app.history.ui.MyPointAdapter;
import app.leaderboard.LeaderboardAdapter;
import standin.StandInServer;

/** The player's own pages: login and profiles, contributions, the leaderboard, where-is. */
public class AccountTest extends Screens {

    @Test
    public void logsInAndShowsItsOwnProfileAndReportsAnother() {
        StandInServer.addAccount("sample", "pw-7", "کاربر نمونه");
        MainActivity2 main = openApp();
        ProfileActivity own = logIn(main, "sample", "pw-7");
        returnTo(own);
        assertEquals("کاربر نمونه", text(own.findViewById(R.id.fullNameTextView)));
        // The user's points show as 10, and the profile's list holds one row.
        assertEquals("10", text(own.findViewById(R.id.pointTextView)));
        assertEquals(1, ((RecyclerView) own.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // On the user's own profile the report button is hidden; on another player's, the edit
        // button is, as checked below.
        assertEquals(View.GONE, own.findViewById(R.id.reportFloatingActionButton).getVisibility());
        tap(own.findViewById(R.id.profileImageView));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        LeaderBoardFragment week = openLeaderBoard(main);
        // The click uses the adapter position of that player's row, so its place in the list does
        // not matter.
        week.listView.performItemClick(null, week.adapter.getPosition(row(week, "ویرایشگر نمونه")), 0);
        ProfileActivity other = follow(ProfileActivity.class);
        assertEquals("ویرایشگر نمونه", text(other.findViewById(R.id.fullNameTextView)));
        assertEquals(View.GONE, other.findViewById(R.id.editFloatingActionButton).getVisibility());
        tap(other.findViewById(R.id.reportFloatingActionButton));
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.reportDescriptionEditText)).setText("نام نادرست");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report goes out in the background, so the test waits until a Report request is
        // recorded.
        waitFor("the report", () -> !StandInServer.received("v4.gateway.example", "/ZurichMobileV10/Report").isEmpty());
        Map<String, String> sent = StandInServer.received("v4.gateway.example", "/ZurichMobileV10/Report").get(0).params;
        // The report names the player profile by type "player" and id "8", with the typed text as
        // message.
        assertEquals("player", sent.get("type"));
        assertEquals("8", sent.get("id"));
        assertEquals("نام نادرست", sent.get("message"));
    }

    @Test
    public void theLeaderboardRanksThePlayersAndShowsTheUsersOwnPlace() {
        StandInServer.addAccount("sample", "pw-7", "کاربر نمونه");
        MainActivity2 main = openApp();
        logIn(main, "sample", "pw-7");
        returnTo(main);
        LeaderBoardFragment week = openLeaderBoard(main);
        LeaderboardAdapter.LeaderboardEntry me = row(week, "کاربر نمونه"), editor = row(week, "ویرایشگر نمونه");
        assertEquals("10", me.number);
        assertEquals("5", editor.number);
        // A lower index ranks higher on the board: 10 points place the user above the editor's 5.
        assertTrue(Integer.parseInt(me.index) < Integer.parseInt(editor.index));
        assertEquals(View.VISIBLE, week.myPositionLayout.getVisibility());
        // The own-position bar repeats the user's row: the same index and points.
        assertEquals(me.index, week.myIndexText.getText().toString());
        assertEquals("10", week.myNumberText.getText().toString());
    }

    @Test
    public void myContributionsListTheHistoryAndMyPointsAndOpenOne() {
        StandInServer.addAccount("sample", "pw-7", "کاربر نمونه");
        MainActivity2 main = openApp();
        logIn(main, "sample", "pw-7");
        returnTo(main);
        openLeftDrawer(main);
        tap(main.findViewById(R.id.tvHistory));
        MyActionActivity mine = follow(MyActionActivity.class);
        ActionHistoryFragment history = page(mine, ActionHistoryFragment.class);
        MyPointsFragment points = page(mine, MyPointsFragment.class);

        // The history loads in the background; the third entry records a place the user added.
        waitFor("the history", () -> history.adapter.getCount() == 3);
        assertEquals("نقطه «داروخانه نمونه» را افزودید", history.adapter.getItem(2).description);
        waitFor("my points", () -> points.recyclerView.getAdapter() != null);
        MyPointAdapter list = points.pointAdapter;
        assertEquals(2, list.getItemCount());
        assertEquals("داروخانه تازه", list.points.get(0).getTitle());

        // A row at position 0 is created and bound directly from the adapter, so its click can be
        // driven.
        RecyclerView.ViewHolder row = list.createViewHolder(points.recyclerView, 0);
        list.bindViewHolder((MyPointAdapter.PointViewHolder) row, 0);
        row.itemView.performClick();
        assertTrue(mine.isFinishing());
        // The row finishes MyActionActivity with a result, which is handed back to the main
        // screen's pending request so it can show the point.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(mine).getResultIntent());
        returnTo(main);
        // Runs the main looper for a second so posted work reaches the point sheet.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("the point's sheet", () -> main.getSupportFragmentManager().findFragmentByTag("showPointDetail") != null);
    }

    @Test
    public void whereIsAsksToFollowAFriendWhoAcceptsThenStopsSharing() {
        // addAccount returns each account's player id; the where-is lists hold these ids.
        int arash = StandInServer.addAccount("arash", "pw-a", "آرش");
        int bahar = StandInServer.addAccount("bahar", "pw-b", "بهار");
        MainActivity2 main = openApp();
        logIn(main, "arash", "pw-a");
        WhereIsFragment following = openWhereIs(main, true);
        following.addButton.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.etInput)).setText(String.valueOf(bahar));
        ask.findViewById(R.id.tvRight).performClick();
        waitFor("the request at the friend", () -> ((List<?>) StandInServer.whereIs(bahar).get("pending")).contains(arash));

        // Bahar, on this device, accepts from the request's notification.
        logIn(main, "bahar", "pw-b");
        // The service reads the requester's player id from "playerId" in the "more" bundle of the
        // acceptWhereIS intent.
        Bundle from = new Bundle();
        from.putInt("playerId", arash);
        Robolectric.buildIntentService(NeshanNotificationService.class, new Intent(main, NeshanNotificationService.class)
                .setAction("acceptWhereIS").putExtra("more", from)).create().handleIntent();
        waitFor("the follow", () -> ((List<?>) StandInServer.whereIs(arash).get("following")).contains(bahar));

        WhereIsFragment followers = openWhereIs(main, false);
        ListAdapter list = followers.playerList.getAdapter();
        // getView with no recycled view builds a fresh row for position 0 on each call.
        assertEquals("آرش", ((TextView) list.getView(0, null, followers.playerList).findViewById(R.id.tvTitle)).getText().toString());
        list.getView(0, null, followers.playerList).findViewById(R.id.ibDelete).performClick();
        // The delete asks for confirmation; tvRight confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvRight).performClick();
        waitFor("the share to stop", () -> ((List<?>) StandInServer.whereIs(arash).get("following")).isEmpty());
    }

    /** Where-is from the drawer (its entry is hidden there; a tap on it opens the screen), on one of its two lists. */
    static WhereIsFragment openWhereIs(MainActivity2 main, boolean followings) {
        // Opens the where-is screen from the left drawer and returns its following list or its
        // followers list.
        openLeftDrawer(main);
        main.findViewById(R.id.tvWhereIs).performClick();
        WhereIsActivity screen = follow(WhereIsActivity.class);
        waitFor("the where-is lists", () -> screen.viewPager.getAdapter() != null);
        ShadowLooper.idleMainLooper();
        // Each fragment is cast to WhereIsFragment, so the screen must hold only those; the first
        // whose isFollowings matches the flag is returned.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (((WhereIsFragment) f).isFollowings == followings)
                return (WhereIsFragment) f;
        throw new AssertionError("no list");
    }

    /**
     * The first fragment of the given class on the screen, so a tab's page can be read without
     * going through the pager.
     */
    static <T extends Fragment> T page(FragmentActivity screen, Class<T> kind) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (kind.isInstance(f))
                return kind.cast(f);
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /**
     * Finds a row by exact player name, failing the test if it is absent.
     */
    static LeaderboardAdapter.LeaderboardEntry row(LeaderBoardFragment board, String name) {
        for (int i = 0; i < board.adapter.getCount(); i++)
            if (board.adapter.getItem(i).name.equals(name))
                return board.adapter.getItem(i);
        throw new AssertionError(name + " is not on the board");
    }

    /** The leaderboard from the drawer, on its first tab (this week), once its rows came. */
    static LeaderBoardFragment openLeaderBoard(MainActivity2 main) {
        openLeftDrawer(main);
        tap(main.findViewById(R.id.tvLeaderBoard));
        LeaderBoardActivity board = follow(LeaderBoardActivity.class);
        // leaderBoardType 1 marks this week's page; if several match, the last one is kept.
        LeaderBoardFragment week = null;
        for (Fragment f : board.getSupportFragmentManager().getFragments())
            if (((LeaderBoardFragment) f).leaderBoardType == 1)
                week = (LeaderBoardFragment) f;
        // A final copy for the wait's lambda; if no page matched, the wait fails on null.
        LeaderBoardFragment shown = week;
        waitFor("the leaderboard's rows", () -> shown.adapter.getCount() > 0);
        return week;
    }
}
