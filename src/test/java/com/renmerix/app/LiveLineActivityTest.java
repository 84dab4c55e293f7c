/*
 * Drives the match screen LiveLineActivity, opened from a match list through openMatch, and checks
 * each of its five tabs against the "lines", "teams", "scores" and point table parts of the data
 * file. A tab is chosen by index through select, and its fragment is found by type among the
 * activity's fragments. Many tests load changed data with useData while a screen stays open, so a
 * later poll, tap or reload is what picks the change up. pause runs the host for a fixed time when
 * a test must show that nothing changes.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LiveLineActivityTest extends AppTest {

    /**
     * Returns the first attached fragment of the requested type and fails the test when none is
     * attached yet.
     */
    static <T extends Fragment> T fragment(LiveLineActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Indexes follow the tab titles checked in the first test: 0 live, 1 info, 2 scorecard, 3
     * polls, 4 point table.
     */
    static void select(LiveLineActivity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).select();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Each call starts again from the default file, so only the latest setLine change is in force
     * and any earlier one is dropped.
     */
    private void setLine(String matchId, String key, String value) throws Exception {
        JSONObject data = data();
        data.getJSONObject("lines").getJSONObject(matchId).put(key, value);
        useData(data);
    }

    /**
     * The condition never holds, so runUntil runs the host for the full 1200 ms; its result is
     * ignored.
     */
    private static void pause() {
        AppHost.runUntil(() -> false, 1200);
    }

    @Test
    public void matchScreenHasItsTabsNewsShareRateUpAndBack() throws Exception {
        // openMatch goes through the match list of type "1" and taps the row of match 101.
        LiveLineActivity match = openMatch("1", "101");
        TabLayout tabs = match.findViewById(R.id.tabs);
        String[] titles = {"Live Match", "Info", "Scorecard", "Polls", "Point Table"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // The screen title is expected to be the two team names joined by " Vs ".
        assertEquals("IND Vs AUS", match.getTitle().toString());
        assertEquals(data().getJSONObject("app").getString("n_desc"), text(match.findViewById(R.id.textViewNews)));

        match.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(Intent.ACTION_SEND, nextIntent(match).getAction());
        match.onOptionsItemSelected(new RoboMenuItem(R.id.action_rate));
        assertEquals("market://details?id=com.renmerix.app", nextIntent(match).getDataString());

        // Kept before leaving so its autoRefresh flag can still be read after the activity
        // finishes.
        LiveLineFragment live = fragment(match, LiveLineFragment.class);
        // Both the up button here and the back key below are expected to finish the screen and
        // switch off the live fragment's autoRefresh.
        match.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(match.isFinishing());
        assertFalse(live.autoRefresh);

        LiveLineActivity other = openMatch("1", "102");
        LiveLineFragment otherLive = fragment(other, LiveLineFragment.class);
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertFalse(otherLive.autoRefresh);
    }

    @Test
    public void liveTabFillsEveryViewAndKeepsPollingUntilStopped() throws Exception {
        JSONObject line = data().getJSONObject("lines").getJSONObject("101");
        LiveLineActivity match = openMatch("1", "101");
        LiveLineFragment live = fragment(match, LiveLineFragment.class);
        // The test takes the appearance of last-ball views as the point where the first reply has
        // been bound, and reads every other field after it.
        waitFor(() -> live.lastBallLayout.getChildCount() > 0);

        assertEquals(line.getString("TeamFavourite"), text(live.favouriteView));
        assertEquals("Bowler: " + line.getString("Bowler"), text(live.bowlerView));
        assertEquals("Last Wicket: " + line.getString("LastWicket"), text(live.lastWicketView));
        assertEquals(line.getString("Batsman1Runs"), text(live.batsman1RunsView));
        assertEquals(line.getString("ScoreTeamB"), text(live.scoreTeamBView));
        assertEquals(line.getString("Comment"), text(live.matchStatusView));
        assertEquals(line.getString("t"), text(live.target2View));
        assertEquals(line.getString("remain_run"), text(live.remainRunView));
        assertEquals(View.VISIBLE, live.remainBallRunLayout.getVisibility());
        // "lb" is a comma-separated list with one child view per ball; with "6,6" below, the
        // layout holds two children.
        String[] balls = line.getString("lb").split(",");
        assertEquals(balls.length, live.lastBallLayout.getChildCount());
        assertEquals(balls[2], text(live.lastBallLayout.getChildAt(2)));

        // Holding the first ball view shows that a reply changing only TeamFavourite leaves the
        // existing ball views in place.
        View firstBall = live.lastBallLayout.getChildAt(0);
        setLine("101", "TeamFavourite", "IND");
        waitFor(() -> text(live.favouriteView).equals("IND"));
        assertSame(firstBall, live.lastBallLayout.getChildAt(0));
        // Because setLine restarts from the default file, this also puts TeamFavourite back to its
        // file value while lb becomes two balls.
        setLine("101", "lb", "6,6");
        waitFor(() -> live.lastBallLayout.getChildCount() == 2);

        // After stopping, the BAN change must never appear; the view still holds the file's value,
        // which the previous reply restored.
        live.stopAutoRefresh();
        pause();
        setLine("101", "TeamFavourite", "BAN");
        pause();
        assertEquals(line.getString("TeamFavourite"), text(live.favouriteView));
    }

    @Test
    public void liveTabHidesRemainingRowAtNoBallsLeftAndStopsForAResult() throws Exception {
        // The test name ties match 102's hidden remaining row to having no balls left in its line
        // data.
        LiveLineFragment firstInnings = fragment(openMatch("1", "102"), LiveLineFragment.class);
        waitFor(() -> text(firstInnings.favouriteView).length() > 0);
        assertEquals(View.GONE, firstInnings.remainBallRunLayout.getVisibility());
        // Stopped so its polling does not run on alongside the next match screen.
        firstInnings.stopAutoRefresh();

        // Changed before match 104 opens, yet the screen is expected to show "301 & 120/3" for
        // team A.
        setLine("104", "ScoreTeamA", "999/9");
        LiveLineFragment result = fragment(openMatch("2", "104"), LiveLineFragment.class);
        waitFor(() -> text(result.favouriteView).equals("SL"));
        assertEquals("301 & 120/3", text(result.scoreTeamAView));
        // Match 104 has a result, so after the pause the view is expected to keep SL.
        setLine("104", "TeamFavourite", "BAN");
        pause();
        assertEquals("SL", text(result.favouriteView));
    }

    @Test
    public void infoTabShowsTheMatchThenItsTeamsOrAnError() throws Exception {
        JSONObject teams = data().getJSONObject("teams").getJSONObject("101");
        LiveLineActivity match = openMatch("1", "101");
        select(match, 1);
        MatchInfoFragment info = fragment(match, MatchInfoFragment.class);
        assertEquals("Match 1", text(info.matchNumberView));
        assertEquals("Wankhede Stadium, Mumbai", text(info.matchVenueView));
        // Match number and venue are asserted without waiting, while the team lists come with a
        // later reply and are waited for.
        waitFor(() -> text(info.teamAPlayersView).equals(teams.optString("TeamA")));
        assertEquals(teams.getString("TeamB"), text(info.teamBPlayersView));
        assertEquals(teams.getString("mom"), text(info.momView));
        assertEquals(teams.getString("toss"), text(info.matchTossView));

        JSONObject data = data();
        // Without a teams entry for 102 its info request fails. The info tab is not selected
        // there, so the error toast is expected as soon as the screen opens; resetting ShadowToast
        // first keeps an older toast from ending the wait.
        data.getJSONObject("teams").remove("102");
        useData(data);
        ShadowToast.reset();
        openMatch("1", "102");
        waitFor(() -> "Error in fetching data.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scorecardTabLoadsBothScoresHeaderTapsOpenOneBodyAndABadRowKeepsTheRows() throws Exception {
        LiveLineActivity match = openMatch("1", "101");
        select(match, 2);
        ScoreFragment score = fragment(match, ScoreFragment.class);
        waitFor(() -> text(score.teamAScoreView).equals("187/5 (20.0)"));
        // Counted after the first load, so the final wait shows that threads started by the header
        // taps have ended.
        long running = volleyThreads();
        assertEquals("146/3 (16.2)", text(score.teamBScoreView));
        for (RecyclerView list : Arrays.asList(score.batsmanOneList, score.batsmanTwoList, score.bowlerOneList, score.bowlerTwoList)) {
            assertEquals(2, list.getAdapter().getItemCount());
        }

        // A new team 1 score is served before the header tap, so the tap's reload can be seen in
        // the score view.
        JSONObject data = data();
        data.getJSONObject("scores").getJSONObject("101").put("score_team1", "190/5 (20.0)");
        useData(data);
        // A header tap toggles its own body and closes the other: the first tap opens A, the
        // second closes it, and a tap on B opens B while A stays closed.
        score.teamAHeaderLayout.performClick();
        assertEquals(View.VISIBLE, score.teamABodyLayout.getVisibility());
        assertEquals(View.GONE, score.teamBBodyLayout.getVisibility());
        waitFor(() -> text(score.teamAScoreView).equals("190/5 (20.0)"));
        score.teamAHeaderLayout.performClick();
        assertEquals(View.GONE, score.teamABodyLayout.getVisibility());
        score.teamBHeaderLayout.performClick();
        assertEquals(View.GONE, score.teamABodyLayout.getVisibility());
        assertEquals(View.VISIBLE, score.teamBBodyLayout.getVisibility());
        waitFor(() -> volleyThreads() <= running);

        // A reply with an incomplete row keeps the rows shown before.
        data.getJSONObject("scores").getJSONObject("101").getJSONArray("score_batsmen2").getJSONObject(0).remove("W");
        useData(data);
        ShadowToast.reset();
        score.teamBHeaderLayout.performClick();
        // The same toast text is expected here for an incomplete row and below for a missing score
        // entry.
        waitFor(() -> "Error load data!1".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, score.batsmanTwoList.getAdapter().getItemCount());

        // This edits the same copy, so the incomplete row stays and match 102 loses its score
        // entry as well.
        data.getJSONObject("scores").remove("102");
        useData(data);
        LiveLineActivity other = openMatch("1", "102");
        ShadowToast.reset();
        select(other, 2);
        waitFor(() -> "Error load data!1".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pollsTabHidesCountsUntilAVoteThenShowsThemAndBlocksASecondVote() throws Exception {
        LiveLineActivity match = openMatch("1", "101");
        select(match, 3);
        PollsFragment polls = fragment(match, PollsFragment.class);
        // Before any vote, percentages and counts are INVISIBLE rather than GONE, so they keep
        // their space in the layout.
        waitFor(() -> polls.pollsLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, polls.teamAPercent.getVisibility());
        assertEquals(View.INVISIBLE, polls.teamBVotes.getVisibility());

        // Voting records "team_a" for match 101 in the local vote store and reveals the counts:
        // with one vote in all, team A shows 100% and 1.
        polls.teamALayout.performClick();
        waitFor(() -> polls.teamACheck.getVisibility() == View.VISIBLE && polls.teamAVotes.getVisibility() == View.VISIBLE);
        assertEquals(Collections.singletonList("team_a"), polls.voteStore.getTeams("101"));
        assertEquals("100%", text(polls.teamAPercent));
        assertEquals("1", text(polls.teamAVotes));

        // The second vote is expected to be refused; the reload shows team B still at 0 with no
        // check mark, and the store still holds one entry.
        polls.teamBLayout.performClick();
        pause();
        polls.loadPoll();
        waitFor(() -> polls.pollsLayout.getVisibility() == View.VISIBLE);
        assertEquals("0", text(polls.teamBVotes));
        assertEquals(View.INVISIBLE, polls.teamBCheck.getVisibility());
        assertEquals(1, polls.voteStore.getTeams("101").size());
    }

    @Test
    public void pollsTabShowsCountsOfACompleteMatchAndNeedsAConnection() throws Exception {
        // Match 104 is complete, so its counts are shown without a vote.
        LiveLineActivity result = openMatch("2", "104");
        select(result, 3);
        PollsFragment polls = fragment(result, PollsFragment.class);
        waitFor(() -> polls.pollsLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, polls.teamAPercent.getVisibility());
        assertEquals("0%", text(polls.teamBPercent));

        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the toast and the hidden layout are asserted right after
        // loadPoll returns, with no wait for a reply.
        shadowOf(network).setActiveNetworkInfo(null);
        polls.loadPoll();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, polls.pollsLayout.getVisibility());
    }

    @Test
    public void pollStoreReturnsOnlyTheTeamsSavedForThatMatch() {
        // Uses the vote store without any screen: each match id returns only its own saved team,
        // and an id with no vote, or a null id, returns an empty list.
        PollDatabaseHelper store = new PollDatabaseHelper(RuntimeEnvironment.getApplication());
        store.savePoll("101", "team_a");
        store.savePoll("102", "team_b");
        assertEquals(Collections.singletonList("team_a"), store.getTeams("101"));
        assertEquals(Collections.singletonList("team_b"), store.getTeams("102"));
        assertTrue(store.getTeams("103").isEmpty());
        assertTrue(store.getTeams(null).isEmpty());
    }

    @Test
    public void pointTableTabListsTheTableInOrderWithRanks() throws Exception {
        LiveLineActivity match = openMatch("1", "101");
        // Counted before the tab opens, so the final wait shows that threads started for the point
        // table have ended.
        long running = volleyThreads();
        select(match, 4);
        PointTableFragment table = fragment(match, PointTableFragment.class);
        waitFor(() -> table.bodyLayout.getVisibility() == View.VISIBLE);
        // Inside the match screen the table's header layout is hidden while the body shows; the
        // rows are checked with the same helper as the standalone screen.
        assertEquals(View.GONE, table.headerLayout.getVisibility());
        PointTableActivityTest.assertTable(table.recyclerView);
        waitFor(() -> volleyThreads() <= running);
    }
}
