/*
 * Drives RankingsActivity under Robolectric and checks what its four tabs show. Team and player
 * fragments are found through the activity's fragment manager. Each check waits until row 0 of a
 * RecyclerView reads the expected text, because replies are applied only when the main looper
 * runs. Tests that load data first note volleyThreads() and end by waiting for it to fall back to
 * that count, so loads begun here are over before the next test.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.AppHost;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class RankingsActivityTest extends AppTest {

    /**
     * Blue of the format labels: the text colour of an unselected label and the background of the
     * selected one.
     */
    private static final int SELECTED = Color.parseColor("#013464");

    /**
     * setup() runs create, start and resume, so the tabs and their fragments exist when this
     * returns.
     */
    private RankingsActivity open() throws Exception {
        return Robolectric.buildActivity(RankingsActivity.class,
                intent(RankingsActivity.class, "title", "Rankings")).setup().get();
    }

    /**
     * Text of the view with the given id in adapter row 0; it fails if that row is not bound yet,
     * which is why waitForFirst checks the view holder before calling it.
     */
    private static String first(RecyclerView list, int id) {
        return ((TextView) row(list, 0).findViewById(id)).getText().toString();
    }

    /**
     * Waits for an adapter, a bound row 0 and a textViewPTTeam that reads name; player rows keep
     * the player's name under the same id, so this serves both kinds of list.
     */
    private static void waitForFirst(RecyclerView list, String name) {
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null
                && name.equals(first(list, R.id.textViewPTTeam)));
    }

    /** The selected format label is white on blue, the other two blue on white. */
    private static void assertSelected(TextView selected, TextView... others) {
        assertEquals(Color.WHITE, selected.getCurrentTextColor());
        assertEquals(SELECTED, ((ColorDrawable) selected.getBackground()).getColor());
        for (TextView other : others) {
            assertEquals(SELECTED, other.getCurrentTextColor());
            assertEquals(Color.WHITE, ((ColorDrawable) other.getBackground()).getColor());
        }
    }

    /**
     * Matches on the ptype argument (batting, bowling or allrounder); only fragments the manager
     * already holds are seen, and the test fails otherwise.
     */
    private static PlayerRankingFragment players(RankingsActivity screen, String ptype) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof PlayerRankingFragment && ptype.equals(f.getArguments().getString("ptype"))) {
                return (PlayerRankingFragment) f;
            }
        }
        throw new AssertionError("no " + ptype + " tab");
    }

    @Test
    public void teamsTabLoadsTestFirstAndTheFormatsSwitch() throws Exception {
        long running = volleyThreads();
        RankingsActivity screen = open();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        String[] titles = {"Teams", "Batsman", "Bowler", "All-Rounder"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        TeamRankingFragment teams = (TeamRankingFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // TEST ratings are points per match: Australia 3486/28 = 125 ranks above India 3540/30 = 118.
        waitForFirst(teams.recyclerView, "Australia");
        assertEquals("1", first(teams.recyclerView, R.id.textViewPTMatch));
        assertEquals("125", first(teams.recyclerView, R.id.textViewPTTied));
        assertSelected(teams.testTab, teams.odiTab, teams.t20Tab);

        // The highlight moves as soon as the label is clicked, before the new rows arrive, so it
        // is asserted before waiting.
        teams.odiTab.performClick();
        assertSelected(teams.odiTab, teams.testTab, teams.t20Tab);
        waitForFirst(teams.recyclerView, "India");
        assertEquals("121", first(teams.recyclerView, R.id.textViewPTTied));
        teams.t20Tab.performClick();
        assertSelected(teams.t20Tab, teams.testTab, teams.odiTab);
        waitFor(() -> "268".equals(first(teams.recyclerView, R.id.textViewPTTied)));
        // The batting tab was never selected, yet its fragment exists and its TEST list has
        // loaded.
        waitForFirst(players(screen, "batting").recyclerView, "J Root");
        waitFor(() -> volleyThreads() <= running);
    }

    @Test
    public void playerTabsLoadTheirTypeAndSelectingATabReloadsTest() throws Exception {
        long running = volleyThreads();
        RankingsActivity screen = open();
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        PlayerRankingFragment batting = players(screen, "batting");
        waitForFirst(batting.recyclerView, "J Root");
        assertEquals("England", first(batting.recyclerView, R.id.textViewPTWon));

        batting.odiTab.performClick();
        waitForFirst(batting.recyclerView, "B Azam");
        // Leaving for Bowler and coming back must reset Batsman to TEST, both the highlight and
        // the rows, even though ODI was picked before.
        tabs.getTabAt(2).select();
        waitForFirst(players(screen, "bowling").recyclerView, "J Bumrah");
        tabs.getTabAt(1).select();
        assertSelected(batting.testTab, batting.odiTab, batting.t20Tab);
        waitForFirst(batting.recyclerView, "J Root");

        tabs.getTabAt(3).select();
        waitForFirst(players(screen, "allrounder").recyclerView, "R Jadeja");
        waitFor(() -> volleyThreads() <= running);
    }

    @Test
    public void aFormatPressedWhileAnotherIsPendingIsTheOneLoaded() throws Exception {
        RankingsActivity screen = open();
        TeamRankingFragment teams = (TeamRankingFragment) screen.getSupportFragmentManager().getFragments().get(0);
        PlayerRankingFragment batting = players(screen, "batting");
        waitForFirst(teams.recyclerView, "Australia");
        waitForFirst(batting.recyclerView, "J Root");

        // TEST goes out after its delay; its reply waits on the main looper while ODI is pressed
        // and sent.
        teams.testTab.performClick();
        batting.testTab.performClick();
        // Plain sleeps leave the main looper idle, which keeps the TEST replies queued while the
        // ODI presses happen.
        Thread.sleep(1500);
        teams.odiTab.performClick();
        batting.odiTab.performClick();
        Thread.sleep(1500);
        // The later ODI press must win: the TEST reply, handled first, must not leave its rows in
        // place.
        waitForFirst(teams.recyclerView, "India");
        waitForFirst(batting.recyclerView, "B Azam");
    }

    @Test
    public void leavingBeforeTheDelayedLoadOrItsReplyDoesNotCrash() throws Exception {
        // Copy-on-write because the handler can add from any thread that dies.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from background threads are collected instead of ending the run, so
        // the test can assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Destroyed straight after setup, before its delayed load has fired.
            Robolectric.buildActivity(RankingsActivity.class, intent(RankingsActivity.class, "title", "Rankings"))
                    .setup().pause().stop().destroy();
            // Given a base URL that this test treats as unreachable, this screen's load ends in an
            // error.
            ActivityController<RankingsActivity> unreachable = Robolectric.buildActivity(RankingsActivity.class,
                    intent(RankingsActivity.class, "title", "Rankings", "au", "http://127.0.0.1:1/")).setup();
            // Real time for the delayed load to go out and fail before the screen is torn down.
            Thread.sleep(1500);
            unreachable.pause().stop().destroy();
            // Runs the main looper for 500 ms so that callbacks queued for the destroyed screens
            // are delivered while the collecting handler is still installed.
            AppHost.runUntil(() -> false, 500);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void shareAndUp() throws Exception {
        RankingsActivity screen = open();
        // nextIntent reads the intent the activity started; its text is shortDesc with the store
        // link appended.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(screen.shortDesc + "http://play.google.com/store/apps/details?id=com.renmerix.app",
                nextIntent(screen).getStringExtra(android.content.Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
