/*
 * Drives the news list screen and the single-item screen against the score server replacement that
 * AppTest starts, and checks rows and item fields against the "news" array of the default data
 * file. Tests that change replies write an edited copy through useData, and AppTest's @After hook
 * reloads the default file, so each test starts from the same three items. Both screens take the
 * item to show from the "LNId" extra: the list is opened with "0", and an item screen with a
 * news_id.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class LatestNewsActivityTest extends AppTest {

    /**
     * The adapter is only assigned once the server's reply has been taken, so waiting for it is
     * waiting for the first load.
     */
    private static LatestNewsActivity list() throws Exception {
        LatestNewsActivity list = Robolectric.buildActivity(LatestNewsActivity.class, intent(LatestNewsActivity.class,
                "LNId", "0", "title", "Latest News", "match_type", "0")).setup().get();
        waitFor(() -> list.newsAdapter != null);
        return list;
    }

    /**
     * Opens the item screen directly rather than through a list row; callers wait for its own
     * reply themselves.
     */
    private static LatestNewsViewActivity item(String newsId) throws Exception {
        return Robolectric.buildActivity(LatestNewsViewActivity.class, intent(LatestNewsViewActivity.class,
                "LNId", newsId, "title", "Latest News", "match_type", "0")).setup().get();
    }

    /**
     * Casts the found view to TextView, so an id naming another kind of view fails with
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAllNewsAndARowOpensTheItem() throws Exception {
        // Index 1 is the second item; its news_id is what the tapped row should carry into the
        // item screen.
        JSONObject news = data().getJSONArray("news").getJSONObject(1);
        LatestNewsActivity list = list();
        assertEquals(3, list.newsAdapter.getItemCount());
        View row = row(list.newsList, 1);
        assertEquals(news.getString("news_title"), text(row, R.id.textViewNewsTitle));

        row.findViewById(R.id.layoutMain).performClick();
        LatestNewsViewActivity item = next(list, LatestNewsViewActivity.class);
        assertEquals(news.getString("news_id"), item.newsId);
        View layout = item.findViewById(R.id.layoutLatestNews);
        // The item layout turns visible only once the item's reply is bound, so its fields are
        // read after this wait.
        waitFor(() -> layout.getVisibility() == View.VISIBLE);
        assertEquals(news.getString("news_title"), text(layout, R.id.textViewNewsTitle));
        assertEquals(news.getString("news_time"), text(layout, R.id.textViewNewsTime));
        assertEquals(news.getString("news_desc"), text(layout, R.id.textViewNewsDescription));
    }

    @Test
    public void refreshLoadsAgainKeepsTheListOnAnIncompleteItemAndShareSendsTheText() throws Exception {
        // Counted before the list builds its request queue, so the later wait can show that the
        // screen's dispatcher threads have ended.
        long running = volleyThreads();
        LatestNewsActivity list = list();
        JSONObject data = data();
        // Without news_title one item is incomplete; the count staying at 3 shows the refresh kept
        // the rows shown before.
        data.getJSONArray("news").getJSONObject(1).remove("news_title");
        useData(data);
        refreshAndWait(list);
        assertEquals(3, list.newsAdapter.getItemCount());

        data = data();
        // Removing the first item leaves two. This refresh calls onRefresh directly and waits on
        // the count instead of the spinner.
        data.getJSONArray("news").remove(0);
        useData(data);
        list.onRefresh();
        waitFor(() -> list.newsAdapter.getItemCount() == 2);
        waitFor(() -> volleyThreads() <= running);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = nextIntent(list);
        // The store link is appended straight after shareText, with no separator added here.
        assertEquals(list.shareText + "http://play.google.com/store/apps/details?id=com.renmerix.app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnknownItemIsNotAvailableAndABadOneIsAnError() throws Exception {
        // No item in the data file has id "99".
        LatestNewsViewActivity unknown = item("99");
        // The dialog closes once the reply has been handled, so the toast and layout are checked
        // after that.
        waitFor(() -> !unknown.progressDialog.isShowing());
        assertEquals("News Not Available.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, unknown.findViewById(R.id.layoutLatestNews).getVisibility());

        JSONObject data = data();
        data.getJSONArray("news").getJSONObject(1).remove("news_title");
        useData(data);
        // Id "2" is expected to name the item whose news_title was just removed; after the error
        // toast its title view stays empty.
        LatestNewsViewActivity bad = item("2");
        waitFor(() -> "Error in load data.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(bad.findViewById(R.id.layoutLatestNews), R.id.textViewNewsTitle));
    }
}
