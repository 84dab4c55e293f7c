/*
 * Covers how WelcomeActivity handles the reply. A good reply opens MainActivity with the app
 * values. A maintenance flag or a newer version shows an AlertDialog whose buttons finish the
 * screen. A bad status or a missing key shows a toast and leaves the screen open, and it asks
 * again once the data is restored. Each case edits a data() copy of the app object and installs it
 * with useData before the screen starts.
 */
package com.renmerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import host.AppHost;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends AppTest {

    private WelcomeActivity welcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private AlertDialog dialog() {
        // The dialog appears only after the reply is handled, so this waits for one before
        // casting.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void opensHomeWithTheReplysValues() throws Exception {
        JSONObject app = data().getJSONObject("app");
        MainActivity home = next(welcome(), MainActivity.class);

        Bundle extras = home.getIntent().getExtras();
        for (String key : new String[]{"r_desc", "s_desc", "n_desc", "desc"}) {
            assertEquals(app.getString(key), extras.getString(key));
        }
        // au comes from the reply, where the server sets it from the request's Host header, so it
        // should equal the build's server.url.
        assertEquals(System.getProperty("server.url"), extras.getString("au"));
    }

    @Test
    public void maintenanceMessageShowsAndOkCloses() throws Exception {
        JSONObject data = data();
        // With av also set high, the expected text is still m_desc, not the update message.
        data.getJSONObject("app").put("im", "1").put("av", "9.0");
        useData(data);
        WelcomeActivity welcome = welcome();

        AlertDialog dialog = dialog();
        assertEquals(data.getJSONObject("app").getString("m_desc"), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(welcome::isFinishing);
    }

    @Test
    public void newerVersionOffersUpdateAndBothButtonsClose() throws Exception {
        JSONObject data = data();
        data.getJSONObject("app").put("av", "1.5");
        useData(data);

        WelcomeActivity welcome = welcome();
        AlertDialog dialog = dialog();
        assertEquals(data.getJSONObject("app").getString("u_desc"), message(dialog));
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(welcome::isFinishing);
        Intent store = nextIntent(welcome);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.renmerix.app", store.getDataString());

        // Clears the first dialog so that dialog() waits for the second screen's own.
        ShadowDialog.reset();
        WelcomeActivity declined = welcome();
        AlertDialog second = dialog();
        assertEquals("No", second.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(declined::isFinishing);
        // Declining starts nothing, unlike Update Now.
        assertEquals(null, nextIntent(declined));
    }

    @Test
    public void badStatusOrMissingKeyToastsAndAsksAgain() throws Exception {
        JSONObject badStatus = data();
        // A changed s and a missing r_desc must both count as a bad reply.
        badStatus.getJSONObject("app").put("s", "0");
        JSONObject missingKey = data();
        missingKey.getJSONObject("app").remove("r_desc");
        for (JSONObject bad : new JSONObject[]{badStatus, missingKey}) {
            useData(bad);
            ShadowToast.reset();
            // A new baseline for each pass, since each pass opens a new screen.
            long running = volleyThreads();
            WelcomeActivity welcome = welcome();
            waitFor(() -> "Error load data!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(welcome.isFinishing());
            // Every try goes through one request queue: its four dispatcher threads.
            AppHost.runUntil(() -> false, 500);
            waitFor(() -> volleyThreads() <= running + 4);

            // Once the data is good again, the same screen must go on to MainActivity, which shows
            // that it asked again after the toast.
            restoreData();
            next(welcome, MainActivity.class);
        }
    }
}
