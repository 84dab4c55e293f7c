/*
 * Home screen that waits two seconds, then POSTs to the home endpoint under apiBase with Volley
 * and turns the JSON reply into parallel string lists. It uses those lists to build three things:
 * a swipeable match pager with dot indicators, a horizontal latest-news strip, and a next-match
 * card with a live countdown. The two inner adapters read the activity's lists directly, so the
 * lists must be filled before an adapter is attached. requestQueue is non-null only while a fetch
 * is pending, which keeps fetches from overlapping. Drawer items and view click handlers open
 * other screens and forward apiBase, shortDesc and newsDesc under the extras keys "au", "s_desc"
 * and "n_desc".
 */
package com.renmerix.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own navigation drawer listener; onCreate registers it with the NavigationView.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Text values received in the launching Intent (apiBase, shortDesc, newsDesc, disclaimer,
     * rDesc), plus the next-match overs and rate strings that loadHomeMatches fills in.
     */
    String rDesc, shortDesc, apiBase, disclaimer, newsDesc, nextOvers, nextMRate1, nextMRate2, nextSRate1, nextSRate2;

    /**
     * Parallel lists rebuilt by each successful response. Index i of every match list describes
     * the i-th entry of the "matches" array, because each loop pass appends exactly once to each
     * list. The news lists line up the same way with "latestnews".
     */
    List<String> matchIds, matchDescs, teamAShort, teamBShort, teamAName, teamBName, teamAImages, teamBImages, matchTimes, matchStatuses, favourites, rateTeam1Values, rateTeam2Values, scoreTeam1, scoreTeam2, matchStates, matchNumbers, matchTypes, venues, tosses, seriesNames, newsIds, newsTitles, newsDescs, newsImages, newsTimes;

    /**
     * Parallel lists for the "nextmatches" array, indexed the same way. Only index 0 is shown on
     * the next-match card.
     */
    List<String> nextMatchIds, nextTeamAShort, nextTeamBShort, nextTimeString1, nextTimeString2, nextRemainingSeconds, nextMatchTitles, nextTeamAImages, nextTeamBImages;

    /**
     * Created only when the response has at least one news item; it reads the news lists at bind
     * time rather than copying them.
     */
    NewsAdapter newsAdapter;

    /**
     * Created just before a request is queued, then stopped and set to null in every response and
     * error path. While it is non-null, loadHomeMatches sends nothing.
     */
    private RequestQueue requestQueue;

    ViewPager viewPager;

    /**
     * Number of match pages, equal to matchIds.size() when the pager adapter was set.
     */
    private int pageCount;

    /**
     * One indicator image per match page; the entry at the selected position shows the active
     * drawable.
     */
    private ImageView[] dots;

    TextView newsTextView;

    /**
     * Built anew each time the disclaimer drawer item is chosen.
     */
    AlertDialog.Builder dialogBuilder;

    ProgressBar progressBar;

    RecyclerView recyclerView;

    /**
     * Only touched after a null check, so the load callbacks work whether or not it has been set.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * sliderDots receives the page indicator images; latestNewsLayout stays hidden until news
     * arrives.
     */
    LinearLayout sliderDots, latestNewsLayout;

    /**
     * These empty strings hold until onCreate replaces them from the Intent extras; the other
     * String fields start as null.
     */
    public MainActivity() {
        this.rDesc = "";
        this.shortDesc = "";
        this.apiBase = "";
        this.newsDesc = "";
        this.nextSRate2 = "";
    }

    /**
     * Starts a countdown on the next-match card that updates four two-digit fields once per
     * second. The argument must be a decimal integer string, and it becomes the timer's total
     * duration in milliseconds. Each call creates and starts a new timer.
     */
    public void startCountdown(String time) {

        // Long.parseLong throws NumberFormatException for text that is not an integer.
        long millis = Long.parseLong(time);

        final TextView daysTextView = (TextView) findViewById(R.id.days);
        final TextView hoursTextView = (TextView) findViewById(R.id.hours);
        final TextView minutesTextView = (TextView) findViewById(R.id.minutes);
        final TextView secondsTextView = (TextView) findViewById(R.id.seconds);

        // Tick interval of 1000 ms, so the display steps one second at a time.
        new CountDownTimer(millis, 1000) {
            @Override
            public void onFinish() {
                // When time runs out, every field is reset to "00", whatever the last tick showed.
                daysTextView.setText("00");
                hoursTextView.setText("00");
                minutesTextView.setText("00");
                secondsTextView.setText("00");
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each unit is the total, truncated, minus what the larger unit already covers.
                // Example: 93,784,000 ms is 26 total hours, so 1 day and 26 - 24 = 2 hours. It is
                // also 1563 total minutes, so 1563 - 26*60 = 3 minutes, and 93784 total seconds,
                // so 93784 - 1563*60 = 4 seconds.
                long days = TimeUnit.HOURS.toDays(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished));
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                // %02d pads to at least two digits, so 3 shows as "03". Day counts above 99 print
                // with more digits.
                daysTextView.setText(String.format("%02d", days));
                hoursTextView.setText(String.format("%02d", hours));
                minutesTextView.setText(String.format("%02d", minutes));
                secondsTextView.setText(String.format("%02d", seconds));
            }
        }.start();
    }

    // Handles selections in the navigation drawer.
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Each branch starts a screen or shows a message; every path then closes the drawer below.
        int id = item.getItemId();

        // Home is the current screen, so this branch does nothing beyond closing the drawer.
        if (id == R.id.nav_home) {

        } else if (id == R.id.nav_live_line) {

            // The live-line entry opens the same list screen as the live-matches entry, with
            // match_type "1", and differs only in its title.
            Intent matches = new Intent(this, UpcomingMatchesActivity.class);
            Bundle extras = new Bundle();
            extras.putString("title", "Choose Match");
            extras.putString("match_type", "1");
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);

        } else if (id == R.id.nav_upcoming_matches) {

            // Upcoming matches use match_type "0"; recent results below use "2".
            Intent matches = new Intent(this, UpcomingMatchesActivity.class);
            Bundle extras = new Bundle();
            extras.putString("title", "Upcoming Matches");
            extras.putString("match_type", "0");
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);

        } else if (id == R.id.nav_live_matches) {

            Intent matches = new Intent(this, UpcomingMatchesActivity.class);
            Bundle extras = new Bundle();
            extras.putString("title", "Live Matches");
            extras.putString("match_type", "1");
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);

        } else if (id == R.id.nav_recent_results) {

            Intent matches = new Intent(this, UpcomingMatchesActivity.class);
            Bundle extras = new Bundle();
            extras.putString("title", "Recent Results");
            extras.putString("match_type", "2");
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);

        } else if (id == R.id.nav_point_table) {

            // The point table screen gets only the shared values, with no title or match_type.
            Intent matches = new Intent(this, PointTableActivity.class);
            Bundle extras = new Bundle();
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);

        } else if (id == R.id.nav_polls) {
            Toast.makeText(getApplicationContext(), "Coming Soon...", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_us) {
            rateApp();
        } else if (id == R.id.nav_desc) {
            // The dialog cannot be dismissed by back or an outside tap, only by "Ok". A null click
            // listener means the button simply closes it. The message shows null if the launching
            // Intent had no "desc" extra.
            dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle("Disclaimer");
            dialogBuilder.setMessage(disclaimer);
            dialogBuilder.setPositiveButton("Ok", null);
            dialogBuilder.show();
        }
        // Runs for every item, including Home and the toast-only ones.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        // Returning false tells NavigationView not to mark the tapped item as selected, so the
        // highlight stays where it was.
        return false;
    }

    /**
     * Sends the home request, unless one is already pending. On a successful parse, it rebuilds
     * all list fields, fills the next-match card, shows the news strip if there is news, and sets
     * up the match pager and its dots. Every path through the callbacks releases requestQueue and
     * hides the progress bar, so the method can be called again afterwards.
     */
    public void loadHomeMatches() {
        // The path is appended to apiBase with no separator inserted between them.
        String URL = apiBase + "line_api/home_matches.php";
        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The spinner is hidden and the pager shown before parsing starts. If
                            // parsing fails, the pager therefore stays visible but without an
                            // adapter.
                            viewPager = (ViewPager) findViewById(R.id.viewPager);
                            progressBar.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);
                            // A missing key or a value of the wrong type throws JSONException and
                            // jumps straight to the catch block. Lists may be left part-filled,
                            // and the adapters are not set.
                            JSONObject homeJson = new JSONObject(response);
                            JSONArray matches = homeJson.getJSONArray("matches");
                            JSONArray latestNews = homeJson.getJSONArray("latestnews");
                            JSONArray nextMatches = homeJson.getJSONArray("nextmatches");
                            // Fresh lists replace those from any earlier response, so the adapters
                            // built below see only this reply.
                            matchIds = new ArrayList<String>();
                            matchDescs = new ArrayList<String>();
                            teamAShort = new ArrayList<String>();
                            teamBShort = new ArrayList<String>();
                            teamAName = new ArrayList<String>();
                            teamBName = new ArrayList<String>();
                            teamAImages = new ArrayList<String>();
                            teamBImages = new ArrayList<String>();
                            matchTimes = new ArrayList<String>();
                            matchStatuses = new ArrayList<String>();
                            favourites = new ArrayList<String>();
                            rateTeam1Values = new ArrayList<String>();
                            rateTeam2Values = new ArrayList<String>();
                            scoreTeam1 = new ArrayList<String>();
                            scoreTeam2 = new ArrayList<String>();
                            matchStates = new ArrayList<String>();
                            matchNumbers = new ArrayList<String>();
                            matchTypes = new ArrayList<String>();
                            venues = new ArrayList<String>();
                            tosses = new ArrayList<String>();
                            seriesNames = new ArrayList<String>();
                            newsIds = new ArrayList<String>();
                            newsTitles = new ArrayList<String>();
                            newsDescs = new ArrayList<String>();
                            newsImages = new ArrayList<String>();
                            newsTimes = new ArrayList<String>();
                            nextMatchIds = new ArrayList<String>();
                            nextTeamAShort = new ArrayList<String>();
                            nextTeamBShort = new ArrayList<String>();
                            nextTimeString1 = new ArrayList<String>();
                            nextTimeString2 = new ArrayList<String>();
                            nextRemainingSeconds = new ArrayList<String>();
                            nextMatchTitles = new ArrayList<String>();
                            nextTeamAImages = new ArrayList<String>();
                            nextTeamBImages = new ArrayList<String>();

                            // Appends one entry per next match to each next-match list.
                            for (int k = 0; k < nextMatches.length(); k++) {
                                JSONObject nextM = nextMatches.getJSONObject(k);
                                nextMatchIds.add(nextM.getString("MatchId"));
                                nextTeamAShort.add(nextM.getString("MatchTeamA"));
                                nextTeamBShort.add(nextM.getString("MatchTeamB"));
                                nextTimeString1.add(nextM.getString("TimeString1"));
                                nextTimeString2.add(nextM.getString("TimeString2"));
                                nextRemainingSeconds.add(nextM.getString("RemaingSeconds"));
                                nextMatchTitles.add(nextM.getString("MatchTitle"));
                                nextTeamAImages.add(nextM.getString("MatchTeamAImage"));
                                nextTeamBImages.add(nextM.getString("MatchTeamBImage"));
                                // These single fields are overwritten on every pass, so after the
                                // loop they hold the values from the last entry of "nextmatches".
                                nextOvers = nextM.getString("MatchOvers");
                                nextMRate1 = nextM.getString("mrate1");
                                nextMRate2 = nextM.getString("mrate2");
                                nextSRate1 = nextM.getString("srate1");
                                nextSRate2 = nextM.getString("srate2");
                            }

                            // The card and countdown are filled only when there is a next match;
                            // the get(0) calls below need at least one entry.
                            if(nextMatches.length() != 0) {

                                // The "RemaingSeconds" value is handed to startCountdown, which
                                // parses it and runs the timer for that many milliseconds.
                                startCountdown(nextRemainingSeconds.get(0));

                                TextView nmT1 = (TextView) findViewById(R.id.textViewNMT1);
                                TextView nmT2 = (TextView) findViewById(R.id.textViewNMT2);
                                TextView nmT1Name = (TextView) findViewById(R.id.textViewNMT1Name);
                                TextView nmT2Name = (TextView) findViewById(R.id.textViewNMT2Name);
                                TextView nmS1 = (TextView) findViewById(R.id.textViewNMS1);
                                TextView nmS2 = (TextView) findViewById(R.id.textViewNMS2);
                                TextView nmTitle = (TextView) findViewById(R.id.textViewNMTitle);

                                TextView nmT1Over = (TextView) findViewById(R.id.textViewNMT1Over);
                                TextView nmT2Over = (TextView) findViewById(R.id.textViewNMT2Over);
                                TextView nmT1Rate1 = (TextView) findViewById(R.id.textViewNMT1RateValue1);
                                TextView nmT2Rate1 = (TextView) findViewById(R.id.textViewNMT2RateValue1);
                                TextView nmT1Rate2 = (TextView) findViewById(R.id.textViewNMT1RateValue2);
                                TextView nmT2Rate2 = (TextView) findViewById(R.id.textViewNMT2RateValue2);

                                CircleImageView imageViewTeamA = (CircleImageView) findViewById(R.id.imageViewTeamA);
                                CircleImageView imageViewTeamB = (CircleImageView) findViewById(R.id.imageViewTeamB);

                                CircleImageView imageViewTeamA1 = (CircleImageView) findViewById(R.id.imageViewTeamAImage);
                                CircleImageView imageViewTeamB1 = (CircleImageView) findViewById(R.id.imageViewTeamBImage);

                                // The short team code fills both the code fields and the name
                                // fields on the card.
                                nmT1.setText(nextTeamAShort.get(0));
                                nmT2.setText(nextTeamBShort.get(0));
                                nmT1Name.setText(nextTeamAShort.get(0));
                                nmT2Name.setText(nextTeamBShort.get(0));
                                nmS1.setText(nextTimeString1.get(0));
                                nmS2.setText(nextTimeString2.get(0));
                                nmTitle.setText(nextMatchTitles.get(0));

                                // The same overs value is shown for both teams.
                                nmT1Over.setText(nextOvers);
                                nmT2Over.setText(nextOvers);
                                nmT1Rate1.setText(nextMRate1);
                                nmT2Rate1.setText(nextMRate2);
                                nmT1Rate2.setText(nextSRate1);
                                nmT2Rate2.setText(nextSRate2);

                                // With an empty URL, the image views keep whatever the layout
                                // gives them. Otherwise Picasso loads into both team-A views,
                                // showing the team drawable while loading and on failure.
                                if (!nextTeamAImages.get(0).equals("")) {
                                    Picasso.with(getApplicationContext()).load(nextTeamAImages.get(0)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamA);
                                    Picasso.with(getApplicationContext()).load(nextTeamAImages.get(0)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamA1);
                                }

                                if (!nextTeamBImages.get(0).equals("")) {
                                    Picasso.with(getApplicationContext()).load(nextTeamBImages.get(0)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamB);
                                    Picasso.with(getApplicationContext()).load(nextTeamBImages.get(0)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamB1);
                                }

                            }

                            // Fills the parallel news lists in reply order.
                            for (int j = 0; j < latestNews.length(); j++) {
                                JSONObject newsItem = latestNews.getJSONObject(j);
                                newsIds.add(newsItem.getString("news_id"));
                                newsTitles.add(newsItem.getString("news_title"));
                                newsDescs.add(newsItem.getString("news_desc"));
                                newsImages.add(newsItem.getString("news_image"));
                                newsTimes.add(newsItem.getString("news_time"));
                            }
                            // Fills the parallel match lists in reply order; pager position i
                            // later reads index i from each list.
                            for (int i = 0; i < matches.length(); i++) {
                                JSONObject match = matches.getJSONObject(i);
                                matchIds.add(match.getString("MatchId"));
                                matchDescs.add(match.getString("MatchDesc"));
                                teamAShort.add(match.getString("MatchTeamA"));
                                teamBShort.add(match.getString("MatchTeamB"));
                                teamAName.add(match.getString("MatchTeamAName"));
                                teamBName.add(match.getString("MatchTeamBName"));
                                teamAImages.add(match.getString("MatchTeamAImage"));
                                teamBImages.add(match.getString("MatchTeamBImage"));
                                matchTimes.add(match.getString("MatchTime"));
                                matchStatuses.add(match.getString("MatchStatus"));
                                favourites.add(match.getString("MatchFavourite"));
                                rateTeam1Values.add(match.getString("MatchRateTeam1"));
                                rateTeam2Values.add(match.getString("MatchRateTeam2"));
                                scoreTeam1.add(match.getString("MatchScoreTeam1"));
                                scoreTeam2.add(match.getString("MatchScoreTeam2"));
                                matchNumbers.add(match.getString("MatchNumber"));
                                matchTypes.add(match.getString("MatchType"));
                                venues.add(match.getString("MatchVenue"));
                                tosses.add(match.getString("MatchToss"));
                                seriesNames.add(match.getString("MatchSeries"));
                                matchStates.add(match.getString("MatchState"));
                            }

                            // The news strip stays hidden when there are no news items, and no
                            // news adapter is created.
                            if (latestNews.length() != 0) {
                                latestNewsLayout.setVisibility(View.VISIBLE);
                                newsAdapter = new NewsAdapter();
                                // A horizontal, non-reversed layout turns the RecyclerView into a
                                // sideways-scrolling strip.
                                recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                                recyclerView.setAdapter(newsAdapter);
                            }

                            sliderDots = (LinearLayout) findViewById(R.id.SliderDots);
                            // The adapter is set only after every match list is complete, because
                            // getCount and instantiateItem read them directly.
                            MatchPagerAdapter matchPagerAdapter = new MatchPagerAdapter(MainActivity.this);
                            viewPager.setAdapter(matchPagerAdapter);

                            // Equal to matchIds.size(). With zero matches the dots array is empty
                            // and no dot is added.
                            pageCount = matchPagerAdapter.getCount();
                            dots = new ImageView[pageCount];

                            for (int i = 0; i < pageCount; i++) {
                                dots[i] = new ImageView(MainActivity.this);
                                dots[i].setImageDrawable(ContextCompat
                                        .getDrawable(getApplicationContext(), R.drawable.non_active_dot));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                // setMargins takes pixels, so dots are 8 px apart on each side
                                // whatever the screen density.
                                params.setMargins(8, 0, 8, 0);
                                sliderDots.addView(dots[i], params);
                            }
                            // The first page is the one shown initially, so its dot starts active;
                            // the check avoids indexing an empty array.
                            if (pageCount > 0) {
                                dots[0]
                                        .setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                            }
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Every dot is reset to inactive before the selected one is
                                    // set, so exactly one stays active.
                                    for (int i = 0; i < pageCount; i++) {
                                        dots[i]
                                                .setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
                                    }
                                    dots[position]
                                            .setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            });

                            // Ends any pull-to-refresh spinner once the data is shown.
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                            // Stopping and dropping the queue clears the pending-request guard
                            // checked at the bottom of loadHomeMatches.
                            if (requestQueue != null) {
                                requestQueue.stop();
                                requestQueue = null;
                            }
                            // An empty match list still gets an empty pager; the toast tells the
                            // user why nothing is shown.
                            if (matches.length() == 0) {
                                Toast.makeText(getApplicationContext(), "No Matches", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Parse failure: releases the queue and clears both spinners, but
                            // leaves the screen as it is.
                            requestQueue.stop();
                            requestQueue = null;
                            progressBar.setVisibility(View.GONE);
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or timeout failure: same cleanup as a parse failure, with no
                        // message to the user.
                        requestQueue.stop();
                        requestQueue = null;
                        progressBar.setVisibility(View.GONE);
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        ) {
            // Form parameters sent with the request
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these as the form-encoded body of the POST.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "post_comments");
                params.put("match_type", "0");
                return params;
            }
        };
        // A new queue is made only when none exists, so a second call while a request is pending
        // sends nothing.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            // Caching is off, so each load asks the server again.
            stringRequest.setShouldCache(false);
            // A 20 s timeout with 0 retries and backoff multiplier 1.0: one attempt, then
            // onErrorResponse.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    0,
                    1.0f));
            requestQueue.add(stringRequest);
        }
    }

    /**
     * Opens this app's store listing through the market: scheme. If no app handles that scheme, it
     * falls back to the web listing.
     */
    public void rateApp() {
        String appPackageName = this.getApplicationContext().getPackageName();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store out of the back stack, and MULTIPLE_TASK lets it open as its
        // own task. NEW_DOCUMENT is added only on Lollipop (API 21) and later, where that flag
        // exists.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(flags);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // Reached only when no activity accepts the market: URI.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The View parameter is the form Android requires for handlers named in a layout's
     * android:onClick attribute. The same holds for the other View-taking methods below.
     */
    public void latestnews(View view) {
        Intent matches = new Intent(this, LatestNewsActivity.class);
            Bundle extras = new Bundle();
            // "0" is sent as the news id when opening the full news list, whereas a tapped news
            // item sends its real id.
            extras.putString("LNId", "0");
            extras.putString("title", "Latest News");
            extras.putString("match_type", "0");
            extras.putString("au", apiBase);
            extras.putString("s_desc", shortDesc);
            extras.putString("n_desc", newsDesc);
            matches.putExtras(extras);
            startActivity(matches);
    }

    /**
     * Same extras as the live-matches screen, apart from the title.
     */
    public void liveLine(View view) {
        Intent matches = new Intent(this, UpcomingMatchesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", "Choose Match");
        extras.putString("match_type", "1");
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    public void liveMatches(View view) {
        Intent matches = new Intent(this, UpcomingMatchesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", "Live Matches");
        extras.putString("match_type", "1");
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    /**
     * Shares plain text through whatever app the system picks for ACTION_SEND.
     */
    public void shareApp() {
        String appPackageName = this.getApplicationContext().getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // shortDesc and the store link are joined directly, with no separator added between them.
        sendIntent.putExtra(Intent.EXTRA_TEXT, shortDesc + "http://play.google.com/store/apps/details?id=" + appPackageName);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does it leave the
        // activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The launching Intent carries all the shared text values; "au" becomes apiBase, which
        // every request and every forwarded screen uses.
        Bundle extras = getIntent().getExtras();
        rDesc = extras.getString("r_desc");
        shortDesc = extras.getString("s_desc");
        newsDesc = extras.getString("n_desc");
        disclaimer = extras.getString("desc");
        apiBase = extras.getString("au");
        newsTextView = (TextView) findViewById(R.id.textViewNews);
        newsTextView.setText(newsDesc);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        latestNewsLayout = (LinearLayout) findViewById(R.id.layoutLatestNews);
        // Stays hidden until a response with at least one news item arrives.
        latestNewsLayout.setVisibility(View.GONE);

        // Waits 2000 ms before the first load.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling the one-shot timer releases its thread; the task that is running
                // still finishes.
                timer.cancel();
                // Called on the Timer's background thread. Volley delivers the response and error
                // callbacks on the main thread, where the view updates happen.
                loadHomeMatches();

            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies the share action handled below.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share is consumed here; other items go to the default handling.
        if (id == R.id.action_share) {
            shareApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void pointTable(View view) {
        Intent matches = new Intent(this, PointTableActivity.class);
        Bundle extras = new Bundle();
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    /**
     * Placeholder handler that shows only a toast.
     */
    public void polls(View view) {
        Toast.makeText(getApplicationContext(), "Coming Soon...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only shows a toast; rankingsView below opens the rankings screen.
     */
    public void rankings(View view) {
        Toast.makeText(getApplicationContext(), "Coming Soon...", Toast.LENGTH_SHORT).show();
    }

    public void rankingsView(View view) {
        // Passes the title and shared values, but no match_type.
        Intent matches = new Intent(this, RankingsActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", "Rankings");
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    public void rateUs(View view) {
        rateApp();
    }

    /**
     * match_type "2" selects recent results on the shared match-list screen.
     */
    public void recentResults(View view) {
        Intent matches = new Intent(this, UpcomingMatchesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", "Recent Results");
        extras.putString("match_type", "2");
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    public void share(View view) {
        shareApp();
    }

    /**
     * Placeholder handler that shows only a toast.
     */
    public void sportQuiz(View view) {
        Toast.makeText(getApplicationContext(), "Coming Soon...", Toast.LENGTH_SHORT).show();
    }

    public void upcomingMatches(View view) {
        // match_type "0" selects upcoming matches on the shared match-list screen.
        Intent matches = new Intent(this, UpcomingMatchesActivity.class);
        Bundle extras = new Bundle();
        extras.putString("title", "Upcoming Matches");
        extras.putString("match_type", "0");
        extras.putString("au", apiBase);
        extras.putString("s_desc", shortDesc);
        extras.putString("n_desc", newsDesc);
        matches.putExtras(extras);
        startActivity(matches);
    }

    /**
     * Binds each news item to a row of title, time and image. Its size and contents come straight
     * from the activity's news lists, so those lists must not shrink while the adapter is
     * attached.
     */
    class NewsAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return newsIds.size();
        }

        /**
         * The row type is ignored; every row uses the same layout.
         */
        NewsAdapter.NewsViewHolder createNewsHolder(ViewGroup parent, int rowType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.home_news_list_view, parent, false);
            return new NewsAdapter.NewsViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder returns only NewsViewHolder.
            NewsViewHolder newsHolder = (NewsViewHolder) holder;
            bindNewsHolder(newsHolder, position);
        }

        void bindNewsHolder(NewsAdapter.NewsViewHolder holder, int position) {
            holder.titleView.setText(newsTitles.get(position));
            holder.timeView.setText(newsTimes.get(position));

            // Rows with an empty image URL keep the layout's image. Otherwise Picasso shows the
            // news icon while loading and on failure.
            if (!newsImages.get(position).equals("")) {
                Picasso.with(getApplicationContext()).load(newsImages.get(position)).placeholder(R.drawable.news_icon).error(R.drawable.news_icon).into(holder.imageView);
            }

            // A tap opens the single-article screen for the item at this position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent matches = new Intent(MainActivity.this, LatestNewsViewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("LNId", newsIds.get(position));
                    extras.putString("title", "Latest News");
                    extras.putString("match_type", "0");
                    extras.putString("au", apiBase);
                    extras.putString("s_desc", shortDesc);
                    extras.putString("n_desc", newsDesc);
                    matches.putExtras(extras);
                    startActivity(matches);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Every position is its own view type. RecyclerView reuses holders only within a type,
            // so a holder is bound only at the position it was made for.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createNewsHolder(parent, viewType);
        }

        /**
         * Caches the row's child views, found once when the holder is created.
         */
        class NewsViewHolder extends RecyclerView.ViewHolder {

            TextView titleView, timeView;

            ImageView imageView;

            LinearLayout container;

            NewsViewHolder(View root) {
                super(root);
                titleView = (TextView) root.findViewById(R.id.textViewNewsTitle);
                timeView = (TextView) root.findViewById(R.id.textViewNewsTime);
                imageView = (ImageView) root.findViewById(R.id.imageViewNews);
                // The row's root container receives the tap that opens the article.
                container = (LinearLayout) root.findViewById(R.id.layoutMain);
            }
        }
    }

    /**
     * Builds one page per entry in the match lists, each showing teams, scores, rates, state,
     * series and venue. Tapping a page opens that match's live line screen with all of its fields.
     */
    public class MatchPagerAdapter extends PagerAdapter {

        private Context context;
        private LayoutInflater inflater;

        public MatchPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // Read from matchIds; the other match lists have the same size because they were
            // filled in the same loop.
            return matchIds.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The inflater is looked up again for every page.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, then added to the container at the end of this method.
            View v = inflater.inflate(R.layout.home_match_list_view, null);

            TextView matchSeriesTextView = (TextView) v.findViewById(R.id.textViewMatchSeries);
            TextView matchVenueTextView = (TextView) v.findViewById(R.id.textViewMatchVenue);
            TextView matchTitleTextView = (TextView) v.findViewById(R.id.textViewMatchTitle);
            TextView matchTeamATextView = (TextView) v.findViewById(R.id.textViewMatchTeamA);
            TextView matchTeamBTextView = (TextView) v.findViewById(R.id.textViewMatchTeamB);
            TextView matchTimeTextView = (TextView) v.findViewById(R.id.textViewMatchTime);
            TextView matchStatusTextView = (TextView) v.findViewById(R.id.textViewMatchStatus);

            TextView favouriteTextView = (TextView) v.findViewById(R.id.textViewFavourite);
            TextView rateT1TextView = (TextView) v.findViewById(R.id.textViewRateTeam1);
            TextView rateT2TextView = (TextView) v.findViewById(R.id.textViewRateTeam2);
            TextView scoreT1TextView = (TextView) v.findViewById(R.id.textViewMatchScoreTeamA);
            TextView scoreT2TextView = (TextView) v.findViewById(R.id.textViewMatchScoreTeamB);
            TextView matchStateTextView = (TextView) v.findViewById(R.id.textViewMatchState);

            CircleImageView imageViewTeamA = (CircleImageView) v.findViewById(R.id.imageViewTeamA);
            CircleImageView imageViewTeamB = (CircleImageView) v.findViewById(R.id.imageViewTeamB);
            LinearLayout container1 = (LinearLayout) v.findViewById(R.id.layoutMain);

            matchStateTextView.setText(matchStates.get(position));
            matchTitleTextView.setText(matchDescs.get(position));
            matchTeamATextView.setText(teamAShort.get(position));
            matchTeamBTextView.setText(teamBShort.get(position));
            matchTimeTextView.setText(matchTimes.get(position));
            matchStatusTextView.setText(matchStatuses.get(position));
            // The favourite value is shown with a "Fav: " prefix.
            favouriteTextView.setText("Fav: " + favourites.get(position));
            rateT1TextView.setText(rateTeam1Values.get(position));
            rateT2TextView.setText(rateTeam2Values.get(position));
            scoreT1TextView.setText(scoreTeam1.get(position));
            scoreT2TextView.setText(scoreTeam2.get(position));
            matchSeriesTextView.setText(seriesNames.get(position));
            matchVenueTextView.setText(venues.get(position));

            // Empty image URLs leave the layout's image. Otherwise Picasso shows the team drawable
            // while loading and on failure.
            if (!teamAImages.get(position).equals("")) {
                Picasso.with(getApplicationContext()).load(teamAImages.get(position)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamA);
            }
            if (!teamBImages.get(position).equals("")) {
                Picasso.with(getApplicationContext()).load(teamBImages.get(position)).placeholder(R.drawable.team).error(R.drawable.team).into(imageViewTeamB);
            }

            // The listener captures position, so a tap sends that match's values from the parallel
            // lists.
            container1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent matches = new Intent(MainActivity.this, LiveLineActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("au", apiBase);
                    extras.putString("s_desc", shortDesc);
                    extras.putString("n_desc", newsDesc);
                    // Title for the next screen, e.g. "IND Vs AUS" from the two short team codes.
                    extras.putString("title", teamAShort.get(position) + " Vs " + teamBShort.get(position));
                    extras.putString("MatchId", matchIds.get(position));
                    extras.putString("MatchTime", matchTimes.get(position));
                    extras.putString("MatchNumber", matchNumbers.get(position));
                    extras.putString("MatchType", matchTypes.get(position));
                    extras.putString("MatchVenue", venues.get(position));
                    extras.putString("MatchToss", tosses.get(position));
                    extras.putString("MatchSeries", seriesNames.get(position));
                    extras.putString("MatchTeamA", teamAShort.get(position));
                    extras.putString("MatchTeamB", teamBShort.get(position));
                    extras.putString("MatchTeamAName", teamAName.get(position));
                    extras.putString("MatchTeamBName", teamBName.get(position));
                    extras.putString("MatchTeamAImage", teamAImages.get(position));
                    extras.putString("MatchTeamBImage", teamBImages.get(position));
                    extras.putString("MatchTeamAScore", scoreTeam1.get(position));
                    extras.putString("MatchTeamBScore", scoreTeam2.get(position));
                    extras.putString("MatchState", matchStates.get(position));
                    matches.putExtras(extras);
                    startActivity(matches);
                }
            });

            // The page must be added to the container here; ViewPager then uses the returned view
            // as the page key.
            container.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem created for this page.
            container.removeView((View) object);
        }
    }
}
