/*
 * Tests the home screen MainActivity: the extras it takes, the match pager and its dot indicator,
 * the next-match countdown, the news strip, and the drawer and tile grid that start other screens.
 * Most tests go through openHome, which starts at WelcomeActivity and waits for the pager adapter,
 * so home is loaded from the server replacement with the default data. Started screens are never
 * opened here; each check reads the intent Robolectric records as the next started activity, and
 * toasts and dialogs are read from their shadows.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads back which drawable resource the dot at index i was made from, so active and inactive
     * dots can be told apart by resource id.
     */
    private static int dot(LinearLayout dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithWelcomeExtrasAndShowsNewsAndDrawer() {
        // Built by hand with the extras the welcome screen hands on; the base URL is not the
        // server replacement's, so only views filled from extras are checked.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("r_desc", "rate").putExtra("s_desc", "share ").putExtra("n_desc", "Breaking news")
                .putExtra("desc", "disclaimer").putExtra("au", "http://127.0.0.1:1/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Breaking news", text(activity, R.id.textViewNews));
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // The drawer menu is expected to hold ten items.
        assertEquals(10, nav.getMenu().size());
    }

    @Test
    public void homeShowsMatchPagesDotsNextMatchAndNews() throws Exception {
        MainActivity home = openHome();

        ViewPager pager = home.findViewById(R.id.viewPager);
        LinearLayout dots = home.findViewById(R.id.SliderDots);
        // The default data gives three match pages and one dot per page; moving to page 1 swaps
        // which dot uses the active drawable.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.active_dot, dot(dots, 0));
        assertEquals(R.drawable.non_active_dot, dot(dots, 1));
        pager.setCurrentItem(1);
        assertEquals(R.drawable.non_active_dot, dot(dots, 0));
        assertEquals(R.drawable.active_dot, dot(dots, 1));

        // The next match is the one that starts first: 103, on 20 Jan 2027 at 14:00 GMT.
        assertEquals("3rd T20I, Pakistan v South Africa", text(home, R.id.textViewNMTitle));
        assertEquals("PAK", text(home, R.id.textViewNMT1));
        assertEquals("20 Jan 2027", text(home, R.id.textViewNMS1));
        // The expected days are the gap from now to 14:00 GMT on that date, clamped at 0 so a past
        // start gives "00", cut to whole days and zero-padded to two digits; a gap of 3.5 days
        // gives "03".
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("GMT"));
        long left = Math.max(0, iso.parse("2027-01-20T14:00").getTime() - System.currentTimeMillis());
        assertEquals(String.format("%02d", TimeUnit.MILLISECONDS.toDays(left)), text(home, R.id.days));

        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutLatestNews).getVisibility());
        // Three news items in the default data.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void emptyListsSayNoMatchesAndHideTheNewsStrip() throws Exception {
        JSONObject data = data();
        // With empty match and news arrays, home is expected to toast "No Matches", build a pager
        // with no pages and hide the news strip.
        data.put("matches", new JSONArray()).put("news", new JSONArray());
        useData(data);
        MainActivity home = openHome();

        assertEquals("No Matches", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.layoutLatestNews).getVisibility());
    }

    @Test
    public void tappingAMatchPageOrANewsItemOpensItsScreen() {
        MainActivity home = openHome();

        ViewPager pager = home.findViewById(R.id.viewPager);
        // The pager's last child view is tapped; its title extra is compared with that view's own
        // team names, so the check holds whichever page the view shows.
        View page = pager.getChildAt(pager.getChildCount() - 1);
        page.findViewById(R.id.layoutMain).performClick();
        Intent match = nextIntent(home);
        assertEquals(LiveLineActivity.class.getName(), match.getComponent().getClassName());
        assertEquals(((TextView) page.findViewById(R.id.textViewMatchTeamA)).getText() + " Vs "
                + ((TextView) page.findViewById(R.id.textViewMatchTeamB)).getText(), match.getStringExtra("title"));
        // The URL given to the run as the "server.url" system property is expected to be handed on
        // unchanged as "au".
        assertEquals(System.getProperty("server.url"), match.getStringExtra("au"));

        RecyclerView news = home.findViewById(R.id.recycler_view);
        // The second news row is expected to open item "2".
        news.getChildAt(1).performClick();
        Intent item = nextIntent(home);
        assertEquals(LatestNewsViewActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("2", item.getStringExtra("LNId"));
    }

    @Test
    public void drawerItemsAndTilesOpenTheirScreensOrSayComingSoon() {
        MainActivity home = openHome();
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Each entry holds a drawer item id, the expected title extra, which is also that item's
        // menu title, and the match_type; all four open the same match list screen and differ only
        // in these extras.
        Object[][] screens = {
                {R.id.nav_live_line, "Choose Match", "1"}, {R.id.nav_upcoming_matches, "Upcoming Matches", "0"},
                {R.id.nav_live_matches, "Live Matches", "1"}, {R.id.nav_recent_results, "Recent Results", "2"}};
        for (Object[] s : screens) {
            home.onNavigationItemSelected(menu.findItem((Integer) s[0]));
            Intent intent = nextIntent(home);
            assertEquals(UpcomingMatchesActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(s[1], intent.getStringExtra("title"));
            assertEquals(s[2], intent.getStringExtra("match_type"));
            assertEquals(s[1], menu.findItem((Integer) s[0]).getTitle().toString());
        }
        home.onNavigationItemSelected(menu.findItem(R.id.nav_point_table));
        assertEquals(PointTableActivity.class.getName(), nextIntent(home).getComponent().getClassName());
        home.onNavigationItemSelected(menu.findItem(R.id.nav_share));
        // The share text is shortDesc followed directly by the store link, ending in the package
        // id.
        assertTrue(nextIntent(home).getStringExtra(Intent.EXTRA_TEXT).startsWith(home.shortDesc + "http://play.google.com/store/apps/details?id="));
        home.onNavigationItemSelected(menu.findItem(R.id.nav_rate_us));
        assertEquals("market://details?id=com.renmerix.app", nextIntent(home).getDataString());
        ShadowToast.reset();
        home.onNavigationItemSelected(menu.findItem(R.id.nav_polls));
        assertEquals("Coming Soon...", ShadowToast.getTextOfLatestToast());
        home.onNavigationItemSelected(menu.findItem(R.id.nav_desc));
        // The disclaimer is expected as the message of the latest dialog.
        assertEquals(home.disclaimer, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Each tile is found by its label and must start its screen with home's apiBase as "au".
        Object[][] tiles = {
                {"Choose Match", UpcomingMatchesActivity.class}, {"Live Matches", UpcomingMatchesActivity.class},
                {"Upcoming Matches", UpcomingMatchesActivity.class}, {"Recent Results", UpcomingMatchesActivity.class},
                {"Point Table", PointTableActivity.class}, {"Rankings", RankingsActivity.class},
                {"Latest News", LatestNewsActivity.class}};
        // The tile grid is taken as the last child of the news view's parent, so this depends on
        // the layout keeping the grid last there.
        ViewGroup grid = (ViewGroup) home.findViewById(R.id.textViewNews).getParent();
        grid = (ViewGroup) grid.getChildAt(grid.getChildCount() - 1);
        for (Object[] t : tiles) {
            tile(grid, (String) t[0]).performClick();
            Intent intent = nextIntent(home);
            assertEquals(((Class<?>) t[1]).getName(), intent.getComponent().getClassName());
            assertEquals(home.apiBase, intent.getStringExtra("au"));
        }
        // These tiles start no screen and only toast.
        for (String soon : new String[]{"Polls", "Player Rankings", "Sport Quiz"}) {
            ShadowToast.reset();
            tile(grid, soon).performClick();
            assertEquals("Coming Soon...", ShadowToast.getTextOfLatestToast());
        }
        tile(grid, "Share").performClick();
        assertEquals(Intent.ACTION_SEND, nextIntent(home).getAction());
        tile(grid, "Rate Us").performClick();
        assertEquals(Intent.ACTION_VIEW, nextIntent(home).getAction());
    }

    /**
     * Searches the grid's direct children by label; each child is cast to Button, so any other
     * kind of child fails with ClassCastException.
     */
    private static Button tile(ViewGroup grid, String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((Button) grid.getChildAt(i)).getText().toString().equals(label)) {
                return (Button) grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + label);
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        MainActivity home = openHome();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is already fully open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);

        home.onBackPressed();
        // Polls until the drawer reports closed; the first back press must close it and leave the
        // activity running.
        waitFor(() -> {
            drawer.computeScroll(); // the host's drawing pass, which moves the drawer
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(home.isFinishing());
        // With the drawer closed, back finishes home and starts no other screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertNull(nextIntent(home));
    }
}
