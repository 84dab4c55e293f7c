/*
 * Checks UpcomingMatchesActivity for each match_type: which rows it lists, what a row click sends
 * on to LiveLineActivity, how refresh behaves when the data changes, and its share and up menu
 * items. useData installs edited data that later loads return, so one open screen can be refreshed
 * against different replies.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

public class UpcomingMatchesActivityTest extends AppTest {

    private static String title(UpcomingMatchesActivity list, int position) {
        return ((TextView) row(list.recyclerView, position).findViewById(R.id.textViewMatchTitle)).getText().toString();
    }

    @Test
    public void listsTheMatchesOfItsKindAndARowOpensTheMatch() throws Exception {
        // Each entry is a match_type followed by the titles expected in order; for example, type 1
        // expects two rows, 1st T20I then 2nd ODI, so kind.length - 1 is the row count.
        String[][] kinds = {{"0", "3rd T20I"}, {"1", "1st T20I", "2nd ODI"}, {"2", "1st Test"}};
        for (String[] kind : kinds) {
            UpcomingMatchesActivity list = matchList(kind[0]);
            assertEquals(kind.length - 1, list.adapter.getItemCount());
            for (int i = 1; i < kind.length; i++) {
                assertEquals(kind[i], title(list, i - 1));
            }
        }

        UpcomingMatchesActivity live = matchList("1");
        // Row 1 of the type-1 list is the live ENG Vs NZL match; its extras carry the match id,
        // score, state and this screen's base URL on to the next screen.
        row(live.recyclerView, 1).findViewById(R.id.layoutMain).performClick();
        Intent match = nextIntent(live);
        assertEquals(LiveLineActivity.class.getName(), match.getComponent().getClassName());
        assertEquals("ENG Vs NZL", match.getStringExtra("title"));
        assertEquals("102", match.getStringExtra("MatchId"));
        assertEquals("212/4 (38.3)", match.getStringExtra("MatchTeamAScore"));
        assertEquals("LIVE", match.getStringExtra("MatchState"));
        assertEquals(live.baseUrl, match.getStringExtra("au"));
    }

    @Test
    public void refreshLoadsAgainKeepsTheRowsOnAnIncompleteMatchAndAnEmptyListSaysNoMatches() throws Exception {
        long running = volleyThreads();
        UpcomingMatchesActivity list = matchList("0");
        JSONObject data = data();
        // The third match loses its venue; after refresh the first row must still read 3rd T20I,
        // so an incomplete match does not wipe the list.
        data.getJSONArray("matches").getJSONObject(2).remove("MatchVenue");
        useData(data);
        refreshAndWait(list);
        list.adapter.notifyDataSetChanged();
        assertEquals("3rd T20I", title(list, 0));

        data.put("matches", new JSONArray());
        useData(data);

        // Reset so that the toast read below can only come from this refresh.
        ShadowToast.reset();
        list.onRefresh();
        waitFor(() -> list.adapter.getItemCount() == 0);
        assertEquals("No Matches", ShadowToast.getTextOfLatestToast());
        waitFor(() -> volleyThreads() <= running);
    }

    @Test
    public void shareAndUp() throws Exception {
        UpcomingMatchesActivity list = matchList("2");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = nextIntent(list);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(list.shareText + "http://play.google.com/store/apps/details?id=com.renmerix.app", share.getStringExtra(Intent.EXTRA_TEXT));

        list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(list.isFinishing());
    }
}
