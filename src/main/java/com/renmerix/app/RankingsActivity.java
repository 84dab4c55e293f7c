/*
 * Hosts four ranking tabs in a ViewPager: one team ranking page and three player ranking pages for
 * batting, bowling and all-rounders. onCreate reads the title, base address and share text from
 * the intent. It hands the base address, and for player pages a type, to each page through its
 * arguments, then links the pager to the tab strip. Selecting a tab calls showTestRanking on that
 * tab's fragment, and the menu offers going back or sharing the app.
 */
package com.renmerix.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class RankingsActivity extends AppCompatActivity {

    ViewPager viewPager;

    String baseUrl;

    String newsDesc="";

    /**
     * Taken from the "s_desc" extra and placed directly in front of the store link in shareApp.
     */
    String shortDesc;

    public void shareApp(){

        String packageName=getApplicationContext().getPackageName();
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT,shortDesc+"http://play.google.com/store/apps/details?id="+packageName);
        i.setType("text/plain");
        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rankings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The intent must carry extras, since the bundle is read without a null check.
        Bundle bundle=getIntent().getExtras();
        String title=bundle.getString("title");
        baseUrl=bundle.getString("au");
        shortDesc=bundle.getString("s_desc");
        newsDesc=bundle.getString("n_desc");
        setTitle(title);

        viewPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        Fragment teamRankings=new TeamRankingFragment();
        // The same PlayerRankingFragment class serves three tabs. They differ only in the "ptype"
        // argument set below.
        Fragment battingRankings=new PlayerRankingFragment();
        Fragment bowlingRankings=new PlayerRankingFragment();
        Fragment allRankings=new PlayerRankingFragment();
        Bundle bundle1=new Bundle();
        Bundle bundle2=new Bundle();
        Bundle bundle3=new Bundle();
        Bundle bundle4=new Bundle();
        bundle1.putString("au",baseUrl);

        bundle2.putString("au",baseUrl);
        bundle2.putString("ptype","batting");

        bundle3.putString("au",baseUrl);
        bundle3.putString("ptype","bowling");

        bundle4.putString("au",baseUrl);
        bundle4.putString("ptype","allrounder");

        teamRankings.setArguments(bundle1);
        battingRankings.setArguments(bundle2);
        bowlingRankings.setArguments(bundle3);
        allRankings.setArguments(bundle4);

        // The order of these calls fixes tab positions 0 to 3, and onPageSelected relies on it
        // when casting each page.
        adapter.addFragment(teamRankings, "Teams");
        adapter.addFragment(battingRankings, "Batsman");
        adapter.addFragment(bowlingRankings, "Bowler");
        adapter.addFragment(allRankings,"All-Rounder");
        viewPager.setAdapter(adapter);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }


            @Override
            public void onPageSelected(int currentItem) {
                // Uses getCurrentItem rather than the parameter. After a selection, both give the
                // new index.
                int position=viewPager.getCurrentItem();
                if(position==0) {

                    // On a FragmentPagerAdapter, instantiateItem returns the fragment already
                    // attached for that position when there is one, so this reaches the page the
                    // pager shows. The cast needs position 0 to hold a TeamRankingFragment.
                    final TeamRankingFragment teamFragment=(TeamRankingFragment)(viewPager.getAdapter().instantiateItem(viewPager,0));
                    teamFragment.showTestRanking();
                }

                if(position==1) {

                    final PlayerRankingFragment battingFragment=(PlayerRankingFragment)(viewPager.getAdapter().instantiateItem(viewPager,1));
                    battingFragment.showTestRanking();
                }


                if(position==2) {

                    final PlayerRankingFragment bowlingFragment=(PlayerRankingFragment)(viewPager.getAdapter().instantiateItem(viewPager,2));
                    bowlingFragment.showTestRanking();
                }


                if(position==3) {

                    final PlayerRankingFragment allRounderFragment=(PlayerRankingFragment)(viewPager.getAdapter().instantiateItem(viewPager,3));
                    allRounderFragment.showTestRanking();
                }


            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // The tab labels come from getPageTitle, which returns the titles passed to addFragment,
        // in the same order.
        tabLayout.setupWithViewPager(viewPager);
        FragmentManager fm=getSupportFragmentManager();
        Fragment fragment=new LiveLineFragment();
        fm.beginTransaction().replace(R.id.fragment_live_line1, fragment, "RKKKK");
        fm.executePendingTransactions();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_share:
                shareApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }


    }

    class PagerAdapter extends FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists. addFragment is their only writer, so they stay
         * the same length, and getPageTitle(position) returns the title added with that fragment.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance added at this position. FragmentPagerAdapter calls this only
            // when it holds no fragment for the position yet.
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
