/*
 * Tests the standalone point table screen and supplies assertTable, which the match screen's point
 * table tab also uses. Rows are compared with the "point_table" array of the default data file,
 * and refreshes run after edited data is loaded through useData.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class PointTableActivityTest extends AppTest {

    /** Rows of the data file's point table in its order, ranked 1..n, the header on the first only. */
    static void assertTable(RecyclerView list) throws Exception {
        // Ranks come from row position, not from the data: the third row must read "3".
        JSONArray teams = data().getJSONArray("point_table");
        assertEquals(teams.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < teams.length(); i++) {
            View row = row(list, i);
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.textViewPos)).getText().toString());
            assertEquals(teams.getJSONObject(i).getString("Team"), ((TextView) row.findViewById(R.id.textViewPTTeam)).getText().toString());
            assertEquals(teams.getJSONObject(i).getString("Pts"), ((TextView) row.findViewById(R.id.textViewPTPts)).getText().toString());
            // Only the first row shows the header layout.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.layoutHeader).getVisibility());
        }
    }

    @Test
    public void listsTheTableKeepsItOnAnIncompleteRefreshRefreshesSharesAndGoesUp() throws Exception {
        // Opened with only the extras home hands on, without the title and match_type the list
        // screens take.
        PointTableActivity screen = Robolectric.buildActivity(PointTableActivity.class, intent(PointTableActivity.class)).setup().get();
        waitFor(() -> screen.adapter != null);
        assertTable(screen.recyclerView);

        JSONObject data = data();
        // Without W the third row is incomplete; after the refresh the table must still match the
        // file, so the rows shown before are kept. notifyDataSetChanged then rebinds them, so
        // assertTable reads freshly bound views.
        data.getJSONArray("point_table").getJSONObject(2).remove("W");
        useData(data);
        refreshAndWait(screen);
        screen.adapter.notifyDataSetChanged();
        assertTable(screen.recyclerView);

        data = data();
        // Dropping the fourth row leaves three, which the next refresh must show.
        data.getJSONArray("point_table").remove(3);
        useData(data);
        screen.onRefresh();
        waitFor(() -> screen.adapter.getItemCount() == 3);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = nextIntent(screen);
        // The store link is appended straight after shareText; the up button is then expected to
        // finish the screen.
        assertEquals(screen.shareText + "http://play.google.com/store/apps/details?id=com.renmerix.app", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
