/*
 * Opens the two screens directly and checks that each shows its progress dialog, then hides it
 * without ever setting an adapter once its load fails.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** LiveMatchesActivity and RecentResultsActivity: declared, nothing starts them, their URL is "". */
public class UnstartedScreensTest extends AppTest {

    @Test
    public void liveMatchesOpensAndTakesTheErrorPath() {
        long running = volleyThreads();
        // Only the live screen gets an intent with a title; the results screen is built without
        // one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveMatchesActivity.class).putExtra("title", "Live Matches");
        LiveMatchesActivity screen = Robolectric.buildActivity(LiveMatchesActivity.class, intent).setup().get();
        assertEquals("Live Matches", screen.getTitle().toString());
        assertTrue(screen.progressDialog.isShowing());
        waitFor(() -> !screen.progressDialog.isShowing());
        // A null adapter shows that the error path ran, not the data path.
        assertEquals(null, screen.adapter);
        // Waits until the request threads this screen started are gone.
        waitFor(() -> volleyThreads() <= running);
    }

    @Test
    public void recentResultsOpensAndTakesTheErrorPath() {
        RecentResultsActivity screen = Robolectric.buildActivity(RecentResultsActivity.class).setup().get();
        assertTrue(screen.progressDialog.isShowing());
        waitFor(() -> !screen.progressDialog.isShowing());
        assertEquals(null, screen.adapter);
    }
}
