/*
 * Lists matches for a match type passed in the launching intent and opens a detail screen for a
 * tapped match. onCreate reads the base address, match type and share texts from the intent
 * extras, shows a progress dialog and calls loadMatches after a short timer delay; swipe refresh
 * calls it again. loadMatches posts to a path under the base address and parses each match into
 * twenty-one parallel lists, copying them into the fields only after all matches have parsed. The
 * adapter reads those fields by position. A non-null requestQueue marks a request in flight, and
 * each callback clears it.
 */
package com.renmerix.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingMatchesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * From the "au" extra. It prefixes the request path and is passed on to the detail screen.
     */
    String baseUrl;
    /**
     * From the "match_type" extra and sent to the server as the match_type form parameter.
     */
    String matchType;
    UpcomingMatchesAdapter adapter;
    RecyclerView recyclerView;

    ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only while a request is pending; loadMatches refuses to start another until a
     * callback clears it.
     */
    private RequestQueue requestQueue;

    /**
     * Parallel lists: index i of every list describes the same match. They are replaced together
     * after a full parse and must keep equal lengths for the adapter's get(position) calls.
     */
    List<String> matchIds;
    List<String> matchDescs;
    List<String> teamACodes;
    List<String> teamBCodes;
    List<String> teamANames;
    List<String> teamBNames;
    List<String> teamAImages;
    List<String> teamBImages;
    List<String> matchTimes;
    List<String> matchStatuses;
    List<String> favourites;
    List<String> rateTeam1;
    List<String> rateTeam2;

    List<String> teamAScores;
    List<String> teamBScores;
    List<String> matchNumbers;
    List<String> matchTypes;
    List<String> venues;
    List<String> tosses;
    List<String> series;
    List<String> matchStates;

    /**
     * Leading text of the shared message; it is also forwarded, together with newsDesc, to the
     * detail screen.
     */
    String shareText;
    String newsDesc;

    @Override
    public void onRefresh() {
        // If a request is already pending, loadMatches sends nothing and that request's callback
        // switches the spinner off.
        refreshLayout.setRefreshing(true);
        loadMatches();
    }

    public void loadMatches() {
        // The base is joined directly to the relative path, so it must carry its own trailing
        // separator.
        String url = baseUrl + "line_api/live_matches.php";
        StringRequest request = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                try {
                    // A body that is not an object or has no "matches" array throws into the catch
                    // below, leaving the fields untouched.
                    JSONArray jsonArray = new JSONObject(res).getJSONArray("matches");
                    // These locals hide the fields of the same names until every match has parsed,
                    // so a response that fails part way leaves the attached adapter on the earlier,
                    // complete lists.
                    List<String> matchIds, matchDescs, teamACodes, teamBCodes, teamANames, teamBNames, teamAImages, teamBImages,
                            matchTimes, matchStatuses, favourites, rateTeam1, rateTeam2, teamAScores, teamBScores, matchNumbers,
                            matchTypes, venues, tosses, series, matchStates;
                    // Each response starts from empty lists, so matches from earlier loads never
                    // accumulate.
                    matchIds = new ArrayList<>();
                    matchDescs = new ArrayList<>();
                    teamACodes = new ArrayList<>();
                    teamBCodes = new ArrayList<>();
                    teamANames = new ArrayList<>();
                    teamBNames = new ArrayList<>();
                    teamAImages = new ArrayList<>();
                    teamBImages = new ArrayList<>();
                    matchTimes = new ArrayList<>();
                    matchStatuses = new ArrayList<>();
                    favourites = new ArrayList<>();
                    rateTeam1 = new ArrayList<>();
                    rateTeam2 = new ArrayList<>();

                    teamAScores = new ArrayList<>();
                    teamBScores = new ArrayList<>();
                    matchNumbers = new ArrayList<>();
                    matchTypes = new ArrayList<>();
                    venues = new ArrayList<>();
                    tosses = new ArrayList<>();
                    series = new ArrayList<>();
                    matchStates = new ArrayList<>();
                    // Every match adds one entry to each of the twenty-one lists in the same
                    // order. Any missing key throws, and the partly filled locals are then
                    // discarded.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        matchIds.add(jsonObject.getString("MatchId"));
                        matchDescs.add(jsonObject.getString("MatchDesc"));
                        teamACodes.add(jsonObject.getString("MatchTeamA"));
                        teamBCodes.add(jsonObject.getString("MatchTeamB"));
                        teamANames.add(jsonObject.getString("MatchTeamAName"));
                        teamBNames.add(jsonObject.getString("MatchTeamBName"));
                        teamAImages.add(jsonObject.getString("MatchTeamAImage"));
                        teamBImages.add(jsonObject.getString("MatchTeamBImage"));
                        matchTimes.add(jsonObject.getString("MatchTime"));
                        matchStatuses.add(jsonObject.getString("MatchStatus"));
                        favourites.add(jsonObject.getString("MatchFavourite"));
                        rateTeam1.add(jsonObject.getString("MatchRateTeam1"));
                        rateTeam2.add(jsonObject.getString("MatchRateTeam2"));

                        teamAScores.add(jsonObject.getString("MatchScoreTeam1"));
                        teamBScores.add(jsonObject.getString("MatchScoreTeam2"));
                        matchNumbers.add(jsonObject.getString("MatchNumber"));
                        matchTypes.add(jsonObject.getString("MatchType"));
                        venues.add(jsonObject.getString("MatchVenue"));
                        tosses.add(jsonObject.getString("MatchToss"));
                        series.add(jsonObject.getString("MatchSeries"));
                        matchStates.add(jsonObject.getString("MatchState"));
                    }
                    // All lists are published together, only after the loop has finished, so the
                    // fields never hold lists of different lengths.
                    UpcomingMatchesActivity.this.matchIds = matchIds;
                    UpcomingMatchesActivity.this.matchDescs = matchDescs;
                    UpcomingMatchesActivity.this.teamACodes = teamACodes;
                    UpcomingMatchesActivity.this.teamBCodes = teamBCodes;
                    UpcomingMatchesActivity.this.teamANames = teamANames;
                    UpcomingMatchesActivity.this.teamBNames = teamBNames;
                    UpcomingMatchesActivity.this.teamAImages = teamAImages;
                    UpcomingMatchesActivity.this.teamBImages = teamBImages;
                    UpcomingMatchesActivity.this.matchTimes = matchTimes;
                    UpcomingMatchesActivity.this.matchStatuses = matchStatuses;
                    UpcomingMatchesActivity.this.favourites = favourites;
                    UpcomingMatchesActivity.this.rateTeam1 = rateTeam1;
                    UpcomingMatchesActivity.this.rateTeam2 = rateTeam2;
                    UpcomingMatchesActivity.this.teamAScores = teamAScores;
                    UpcomingMatchesActivity.this.teamBScores = teamBScores;
                    UpcomingMatchesActivity.this.matchNumbers = matchNumbers;
                    UpcomingMatchesActivity.this.matchTypes = matchTypes;
                    UpcomingMatchesActivity.this.venues = venues;
                    UpcomingMatchesActivity.this.tosses = tosses;
                    UpcomingMatchesActivity.this.series = series;
                    UpcomingMatchesActivity.this.matchStates = matchStates;
                    // A new adapter is attached for every successful load; it reads the fields
                    // just assigned.
                    adapter = new UpcomingMatchesAdapter();
                    GridLayoutManager mLayoutManager = new GridLayoutManager(UpcomingMatchesActivity.this, 1);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(adapter);
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    if (requestQueue != null) {
                        requestQueue.stop();
                        requestQueue = null;
                    }

                    // An empty array still attaches an empty adapter; the toast tells the user
                    // there is nothing to show.
                    if (jsonArray.length() == 0) {
                        Toast.makeText(getApplicationContext(), "No Matches", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // On a parse failure the loading state ends and the queue is cleared, so a
                    // later swipe can try again.
                    requestQueue.stop();
                    requestQueue = null;
                    progressDialog.hide();
                    refreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end the loading state the same way; the shown list
                // is left as it was.
                requestQueue.stop();
                requestQueue = null;
                progressDialog.hide();
                refreshLayout.setRefreshing(false);
            }
        }) {

        @Override
        protected Map<String, String> getParams() {
            // Sent as the POST form body: a fixed type plus the match type taken from the intent.
            Map<String, String> params = new HashMap<>();
            params.put("type", "post_comments");
            params.put("match_type", matchType);
            return params;
        }

    };
        // While a request is pending, the queue exists and this new request is dropped.
        if (requestQueue == null) {
        requestQueue = Volley.newRequestQueue(this);
        // Caching is off so every refresh fetches current data.
        request.setShouldCache(false);
        // One attempt with a 20000 ms timeout and zero retries; the backoff multiplier does
        // nothing without retries.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
        requestQueue.add(request);
    }
}

    /**
     * Sends shareText followed by the store details address for this app's package name as a
     * plain-text ACTION_SEND intent, letting the system offer apps that accept it.
     */
    public void shareMatch() {
        final String appPackageName = getApplicationContext().getPackageName();

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareText + "http://play.google.com/store/apps/details?id=" + appPackageName);
        share.setType("text/plain");
        startActivity(share);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming_matches);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //receive parameters
        Bundle bundle = getIntent().getExtras();
        // Extras supplied by the launching screen; every later request and the detail screen
        // depend on them.
        final String title = bundle.getString("title");
        matchType = bundle.getString("match_type");
        baseUrl = bundle.getString("au");
        shareText = bundle.getString("s_desc");
        newsDesc = bundle.getString("n_desc");
        //end parameters
        setTitle(title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // Runs loadMatches once, after 100 ms, on the Timer's thread, then cancels the Timer so
        // its thread ends.
        Timer updateInfo = new Timer();
        updateInfo.schedule(new TimerTask() {
            @Override
            public void run() {
                updateInfo.cancel();
                loadMatches();
            }
        }, 100);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        // Pull-to-refresh calls onRefresh on this activity.
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void onDestroy() {
        // The callbacks only hide the dialog, so it is closed here with its window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow closes this screen.
            finish();
            return true;
        }
        else if (id == R.id.action_share) {
            // The share menu item sends the share text and the store address for this app.
            shareMatch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the activity's parallel lists to rows and opens LiveLineActivity for a tapped row.
     */
    class UpcomingMatchesAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // A distinct view type per position means a holder is only recycled for the position
            // it was made for.
            return position;
        }

        @Override
        public int getItemCount() {
            // matchIds stands for every list, since all share one length.
            return matchIds.size();
        }

        public UpcomingMatchesAdapter.UpcomingMatchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_match_list_view, parent, false);
            return new UpcomingMatchesAdapter.UpcomingMatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UpcomingMatchesAdapter.UpcomingMatchViewHolder mHolder = (UpcomingMatchesAdapter.UpcomingMatchViewHolder) holder;
            bindMatch(mHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            UpcomingMatchesAdapter.UpcomingMatchViewHolder holder;
            holder = inflateViewHolder(parent, viewType);
            return holder;
        }

        /**
         * Fills every text field from the lists at this position, loads team images and wires the
         * row click.
         */
        public void bindMatch(final UpcomingMatchViewHolder holder, final int position) {
            holder.titleView.setText(matchDescs.get(position));
            holder.teamAView.setText(teamACodes.get(position));
            holder.teamBView.setText(teamBCodes.get(position));
            holder.timeView.setText(matchTimes.get(position));
            holder.statusView.setText(matchStatuses.get(position));

            // The value is shown after a fixed label: a favourite of "X" is displayed as "Fav: X".
            holder.favouriteView.setText("Fav: " + favourites.get(position));
            holder.rateTeam1View.setText(rateTeam1.get(position));
            holder.rateTeam2View.setText(rateTeam2.get(position));

            holder.scoreAView.setText(teamAScores.get(position));
            holder.scoreBView.setText(teamBScores.get(position));
            holder.seriesView.setText(series.get(position));
            holder.venueView.setText(venues.get(position));
            holder.stateView.setText(matchStates.get(position));

            // An empty image string skips Picasso entirely, leaving the image view as it is.
            // Otherwise the team drawable shows while loading and on failure.
            if (!teamAImages.get(position).equals("")) {
                Picasso.with(getApplicationContext())
                        .load(teamAImages.get(position))
                        .placeholder(R.drawable.team)
                        .error(R.drawable.team)
                        .into(holder.teamAImageView);
            }
            if (!teamBImages.get(position).equals("")) {
                Picasso.with(getApplicationContext())
                        .load(teamBImages.get(position))
                        .placeholder(R.drawable.team)
                        .error(R.drawable.team)
                        .into(holder.teamBImageView);
            }
            // The listener is set on every bind, replacing any earlier one. It captures this
            // position, so the click reads the lists as they stand when tapped.
            holder.layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UpcomingMatchesActivity.this, LiveLineActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("au", baseUrl);
                    bundle.putString("s_desc", shareText);
                    bundle.putString("n_desc", newsDesc);
                    // The title joins the two team codes: codes "AAA" and "BBB" give "AAA Vs BBB".
                    bundle.putString("title", teamACodes.get(position) + " Vs " + teamBCodes.get(position));

                    // Keys mostly copy the JSON field names, except the scores: MatchScoreTeam1
                    // and MatchScoreTeam2 are sent as MatchTeamAScore and MatchTeamBScore.
                    bundle.putString("MatchId", matchIds.get(position));
                    bundle.putString("MatchTime", matchTimes.get(position));
                    bundle.putString("MatchNumber", matchNumbers.get(position));
                    bundle.putString("MatchType", matchTypes.get(position));
                    bundle.putString("MatchVenue", venues.get(position));
                    bundle.putString("MatchToss", tosses.get(position));
                    bundle.putString("MatchSeries", series.get(position));
                    bundle.putString("MatchTeamA", teamACodes.get(position));
                    bundle.putString("MatchTeamB", teamBCodes.get(position));
                    bundle.putString("MatchTeamAName", teamANames.get(position));
                    bundle.putString("MatchTeamBName", teamBNames.get(position));
                    bundle.putString("MatchTeamAImage", teamAImages.get(position));
                    bundle.putString("MatchTeamBImage", teamBImages.get(position));
                    bundle.putString("MatchTeamAScore", teamAScores.get(position));
                    bundle.putString("MatchTeamBScore", teamBScores.get(position));
                    bundle.putString("MatchState", matchStates.get(position));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        /**
         * Holds the row's child views, looked up once when the holder is created.
         */
        class UpcomingMatchViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView teamAView;
            TextView teamBView;
            TextView timeView;
            TextView statusView;

            TextView stateView;
            TextView seriesView;
            TextView venueView;
            TextView favouriteView;
            TextView rateTeam1View;
            TextView rateTeam2View;
            TextView scoreAView;
            TextView scoreBView;

            CircleImageView teamAImageView;
            CircleImageView teamBImageView;

            LinearLayout layoutMain;

            UpcomingMatchViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.textViewMatchTitle);
                teamAView = (TextView) itemView.findViewById(R.id.textViewMatchTeamA);
                teamBView = (TextView) itemView.findViewById(R.id.textViewMatchTeamB);
                timeView = (TextView) itemView.findViewById(R.id.textViewMatchTime);
                statusView = (TextView) itemView.findViewById(R.id.textViewMatchStatus);
                stateView = (TextView) itemView.findViewById(R.id.textViewMatchState);
                seriesView = (TextView) itemView.findViewById(R.id.textViewMatchSeries);
                venueView = (TextView) itemView.findViewById(R.id.textViewMatchVenue);
                favouriteView = (TextView) itemView.findViewById(R.id.textViewFavourite);
                rateTeam1View = (TextView) itemView.findViewById(R.id.textViewRateTeam1);
                rateTeam2View = (TextView) itemView.findViewById(R.id.textViewRateTeam2);
                scoreAView = (TextView) itemView.findViewById(R.id.textViewMatchScoreTeamA);
                scoreBView = (TextView) itemView.findViewById(R.id.textViewMatchScoreTeamB);

                teamAImageView = (CircleImageView) itemView.findViewById(R.id.imageViewTeamA);
                teamBImageView = (CircleImageView) itemView.findViewById(R.id.imageViewTeamB);
                // The row's main layout is the click target that opens the detail screen.
                layoutMain = (LinearLayout) itemView.findViewById(R.id.layoutMain);
            }
        }
    }
}
