package com.renmerix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithWelcomeExtrasAndShowsNewsAndDrawer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("r_desc", "rate").putExtra("s_desc", "share ").putExtra("n_desc", "Breaking news")
                .putExtra("desc", "disclaimer").putExtra("au", "http://127.0.0.1:1/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals("Breaking news", ((TextView) activity.findViewById(R.id.textViewNews)).getText().toString());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(10, nav.getMenu().size());
    }
}
