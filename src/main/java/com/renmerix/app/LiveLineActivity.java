/*
 * Hosts one match as five swipeable tabs, built from fragments that all receive one Bundle of
 * match details copied from the launching Intent. onCreate fills the pager in a fixed order, and a
 * page listener asks the scorecard, polls and point-table fragments to load their data when their
 * tab is selected. The live tab's auto-refresh is stopped when the user leaves by Back or Up. The
 * menu offers rating the app in the store and sharing a store link.
 */
package com.renmerix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LiveLineActivity extends AppCompatActivity {
    String baseUrl;
    ViewPager viewPager;
    String shareText;
    /**
     * Shown in newsView; onCreate replaces this empty default with the n_desc extra.
     */
    String newsDesc = "";
    TextView newsView;
    /**
     * Match details read from the extras in onCreate and passed unchanged to every tab.
     */
    String matchId, matchNumber, matchTime, matchType, matchSeries, matchVenue, matchToss, teamA, teamB, teamAName, teamBName, teamAScore, teamBScore, matchState, teamAImage, teamBImage;

    public void rateApp() {
        String appPackageName = getApplicationContext().getPackageName();
        // The market: URI opens the store app directly; the catch below handles devices where no
        // app accepts it.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store screen from the back stack once it is left;
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop (API 21), so older devices get just
        // the other two flags.
        goToMarket.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // startActivity throws ActivityNotFoundException when nothing handles market:, and the
            // web store page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void shareApp() {
        String appPackageName = getApplicationContext().getPackageName();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // shareText is joined directly to the store link, so any separator must already be in
        // shareText.
        String shareBody = shareText + "http://play.google.com/store/apps/details?id=" + appPackageName;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, instantiateItem returns the fragment the pager already
        // holds for position 0 (creating it through getItem only if none exists), and its
        // auto-refresh is stopped.
        super.onBackPressed();
        LiveLineFragment liveFragment = (LiveLineFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
        liveFragment.stopAutoRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_line);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The launching Intent must carry extras, or getExtras returns null and the reads below
        // throw.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        baseUrl = extras.getString("au");
        shareText = extras.getString("s_desc");
        newsDesc = extras.getString("n_desc");
        setTitle(title);
        newsView = (TextView) findViewById(R.id.textViewNews);
        // Shows the n_desc text passed in by the launching screen.
        newsView.setText(newsDesc);
        teamAImage = extras.getString("MatchTeamAImage");
        teamBImage = extras.getString("MatchTeamBImage");
        matchId = extras.getString("MatchId");
        matchTime = extras.getString("MatchTime");
        matchNumber = extras.getString("MatchNumber");
        matchType = extras.getString("MatchType");
        matchVenue = extras.getString("MatchVenue");
        matchToss = extras.getString("MatchToss");
        matchSeries = extras.getString("MatchSeries");
        teamA = extras.getString("MatchTeamA");
        teamB = extras.getString("MatchTeamB");
        teamAName = extras.getString("MatchTeamAName");
        teamBName = extras.getString("MatchTeamBName");
        teamAScore = extras.getString("MatchTeamAScore");
        teamBScore = extras.getString("MatchTeamBScore");
        matchState = extras.getString("MatchState");
        viewPager = (ViewPager) findViewById(R.id.pager);
        LiveLinePagerAdapter adapter = new LiveLinePagerAdapter(getSupportFragmentManager());
        android.support.v4.app.Fragment liveLineFrag = new LiveLineFragment();
        android.support.v4.app.Fragment matchInfoFrag = new MatchInfoFragment();
        android.support.v4.app.Fragment pollsFrag = new PollsFragment();
        android.support.v4.app.Fragment scoreFrag = new ScoreFragment();
        android.support.v4.app.Fragment pointTableFrag = new PointTableFragment();
        // The same Bundle object is set as the arguments of all five fragments below.
        Bundle args = new Bundle();
        args.putString("au", baseUrl);
        args.putString("MatchTeamAImage", teamAImage);
        args.putString("MatchTeamBImage", teamBImage);
        args.putString("MatchId", matchId);
        args.putString("MatchTime", matchTime);
        args.putString("MatchNumber", matchNumber);
        args.putString("MatchType", matchType);
        args.putString("MatchVenue", matchVenue);
        args.putString("MatchToss", matchToss);
        args.putString("MatchSeries", matchSeries);
        args.putString("MatchTeamA", teamA);
        args.putString("MatchTeamB", teamB);
        args.putString("MatchTeamAName", teamAName);
        args.putString("MatchTeamBName", teamBName);
        args.putString("MatchTeamAScore", teamAScore);
        args.putString("MatchTeamBScore", teamBScore);
        args.putString("MatchState", matchState);
        liveLineFrag.setArguments(args);
        matchInfoFrag.setArguments(args);
        pollsFrag.setArguments(args);
        scoreFrag.setArguments(args);
        pointTableFrag.setArguments(args);
        // The order of these calls fixes the tab positions: 0 live, 1 info, 2 scorecard, 3 polls,
        // 4 point table.
        // The casts in the page listener and at back/Up depend on it.
        adapter.addFragment(liveLineFrag, "Live Match");
        adapter.addFragment(matchInfoFrag, "Info");
        adapter.addFragment(scoreFrag, "Scorecard");
        adapter.addFragment(pollsFrag, "Polls");
        adapter.addFragment(pointTableFrag, "Point Table");
        // All five fragments are added before setAdapter, so getCount is already 5 when the pager
        // first reads it.
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Loads the data of the tab that is currently shown
            @Override
            public void onPageSelected(int position) {
                // getCurrentItem equals position once a page is selected; tabs 0 and 1 start no
                // load here.
                int currentItem = viewPager.getCurrentItem();
                if (currentItem == 2) {
                    // instantiateItem returns the fragment the pager already holds for this
                    // position, so the load runs on the instance being shown.
                    ScoreFragment scoreFragment = (ScoreFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
                    scoreFragment.fetchFullScore();
                }
                if (currentItem == 3) {
                    PollsFragment pollsFragment = (PollsFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
                    // The poll is fetched each time this tab is selected, including when the user
                    // swipes back to it.
                    pollsFragment.loadPoll();
                }
                if (currentItem == 4) {
                    PointTableFragment pointTableFragment = (PointTableFragment) viewPager.getAdapter().instantiateItem(viewPager, 4);
                    pointTableFragment.loadPointTable();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Creates one tab per pager page, titled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_live_line1, new LiveLineFragment(), "RKKKK");
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_live_line, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up stops the live tab's auto-refresh before closing, just as Back does.
                LiveLineFragment liveFragment = (LiveLineFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
                liveFragment.stopAutoRefresh();
                finish();
                return true;
            case R.id.action_rate:
                // Opens the store page for this app, falling back to the web page.
                rateApp();
                return true;
            case R.id.action_share:
                shareApp();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by tab position.
     */
    class LiveLinePagerAdapter extends FragmentPagerAdapter {
        private final List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public LiveLinePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Hands out the stored instance instead of creating a new fragment.
            return fragments.get(position);
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            // Both lists grow together, so each title keeps the same index as its fragment.
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            // The page count is the number of fragments added, five after onCreate.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
