package com.renmerix.app;

import static org.junit.Assert.assertTrue;

import android.view.View;

import host.AppHost;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A server that takes each request and never answers: every screen gives up after one timeout. */
public class SlowServerTest extends AppTest {

    @Test
    public void loadsEndAfterOneTimeoutInsteadOfRetrying() throws Exception {
        String silent = silentServer();
        UpcomingMatchesActivity list = Robolectric.buildActivity(UpcomingMatchesActivity.class,
                intent(UpcomingMatchesActivity.class, "title", "Matches", "match_type", "1", "au", silent)).setup().get();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, intent(MainActivity.class, "au", silent)).setup().get();
        RankingsActivity rankings = Robolectric.buildActivity(RankingsActivity.class,
                intent(RankingsActivity.class, "title", "Rankings", "au", silent)).setup().get();
        View loading = ((PlayerRankingFragment) rankings.getSupportFragmentManager().getFragments().get(1)).headerLayout;

        // Volley's timeout is 20 s; one retry would wait 40 s more.
        assertTrue(AppHost.runUntil(() -> !list.progressDialog.isShowing() && home.progressBar.getVisibility() == View.GONE
                && loading.getVisibility() == View.GONE, 32000));
    }
}
