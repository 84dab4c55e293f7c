package com.renmerix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.NetworkDispatcher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    /** Pulls the screen's list to refresh and waits until its reply, good or bad, has been taken. */
    static void refreshAndWait(Activity screen) {
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
    }

    /** Volley dispatcher threads still running: those of every request queue not stopped. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /** A base URL whose server takes every request and never answers it. */
    static String silentServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            List<Socket> open = new ArrayList<>();
            try {
                while (true) {
                    open.add(server.accept());
                }
            } catch (IOException e) {
                open.clear();
            }
        });
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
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

    /** An intent for a screen with the extras that the home screen hands on, and the given ones. */
    static Intent intent(Class<?> screen, String... keysAndValues) throws Exception {
        JSONObject app = data().getJSONObject("app");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("au", System.getProperty("server.url"))
                .putExtra("s_desc", app.getString("s_desc")).putExtra("n_desc", app.getString("n_desc"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        return intent;
    }

    /** The match list of a kind, as the home screen opens it, once loaded. */
    static UpcomingMatchesActivity matchList(String matchType) throws Exception {
        UpcomingMatchesActivity list = Robolectric.buildActivity(UpcomingMatchesActivity.class,
                intent(UpcomingMatchesActivity.class, "title", "Matches", "match_type", matchType)).setup().get();
        waitFor(() -> list.adapter != null && list.recyclerView.getChildCount() == list.adapter.getItemCount());
        return list;
    }

    static View row(RecyclerView list, int position) {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The match screen of a match, opened by a tap on its row in the match list of its kind. */
    static LiveLineActivity openMatch(String matchType, String matchId) throws Exception {
        UpcomingMatchesActivity list = matchList(matchType);
        row(list.recyclerView, list.matchIds.indexOf(matchId)).findViewById(R.id.layoutMain).performClick();
        return next(list, LiveLineActivity.class);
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
