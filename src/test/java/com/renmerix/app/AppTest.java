package com.renmerix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import server.ScoreServer;

/** Runs the app against the server replacement, as the host (host.AppHost) does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ScoreServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.server();
    }

    @After
    public void restoreData() throws Exception {
        server.load(ScoreServer.defaultData());
    }

    static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(ScoreServer.defaultData())), StandardCharsets.UTF_8));
    }

    void useData(JSONObject data) throws Exception {
        File file = File.createTempFile("cricket-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server.load(file.getPath());
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", AppHost.runUntil(condition, 20000));
    }

    /** The activity that the given one starts next, opened the way Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Activity[] next = new Activity[1];
        waitFor(() -> (next[0] = AppHost.startNext(from)) != null);
        return type.cast(next[0]);
    }

    static Intent nextIntent(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Home, opened from WelcomeActivity and loaded from the server replacement. */
    static MainActivity openHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        MainActivity home = next(welcome, MainActivity.class);
        ViewPager pager = home.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        return home;
    }
}
