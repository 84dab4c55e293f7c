/*
 * Stand-in for the Android host, used with the server replacement that stands in for the app's
 * server (server.ScoreServer). Run by `mvn -B -q test -Pstart`: it starts the server replacement,
 * then the app under Robolectric from its launcher activity, starts each activity that the app
 * starts, runs the main looper, and prints the texts that the home screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static ScoreServer server;

    /** The server replacement at the base URL of the build setting server.url, started once. */
    public static synchronized ScoreServer server() throws IOException {
        if (server == null) {
            server = ScoreServer.start(System.getProperty("server.url", "http://127.0.0.1:18089/"));
        }
        return server;
    }

    /** Runs the main looper, as the host does, until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Starts the activity that the given one asked for, if any, the way Android would. */
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity current = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        final Activity[] screen = {current};
        runUntil(() -> {
            Activity next = startNext(screen[0]);
            if (next != null) {
                screen[0] = next;
            }
            ViewPager pager = screen[0].findViewById(screen[0].getResources().getIdentifier("viewPager", "id", screen[0].getPackageName()));
            return pager != null && pager.getAdapter() != null;
        }, 30000);
        runUntil(() -> false, 1500);
        System.out.println("== " + screen[0].getClass().getSimpleName() + ": " + screen[0].getTitle());
        print(screen[0].getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
