/*
 * Shows a single-column list of matches fetched from a server. onCreate shows a progress dialog
 * and calls loadMatches after a short timer delay, and a swipe on the refresh layout calls it
 * again. loadMatches posts a form request through a new Volley queue. Its success callback parses
 * the "matches" array into eight parallel string lists held in fields, then attaches a new
 * RecentMatchesAdapter that reads those lists by position. The requestQueue field also marks a
 * request in flight: it is non-null only while a request is pending, and each callback stops and
 * clears it so the next load can start.
 */
package com.renmerix.app;

import android.app.ProgressDialog;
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
import android.widget.TextView;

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

public class RecentResultsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    RecentMatchesAdapter adapter;
    RecyclerView recyclerView;

    ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only between a request being queued and one of its callbacks running; loadMatches
     * checks it to keep requests from overlapping.
     */
    private RequestQueue requestQueue;

    /**
     * Parallel lists, one per JSON field: index i of every list describes the same match, so all
     * eight must keep the same length and order.
     */
    List<String> matchIds;
    List<String> matchDescs;
    List<String> teamACodes;
    List<String> teamBCodes;
    List<String> teamAImages;
    List<String> teamBImages;
    List<String> matchTimes;
    List<String> matchStatuses;

    @Override
    public void onRefresh() {
        // The spinner stays on until a callback clears it. If a request is already pending,
        // loadMatches sends nothing and that pending request's callback turns the spinner off.
        refreshLayout.setRefreshing(true);
        loadMatches();
    }

    public void loadMatches() {
        // Volley delivers both callbacks on the main thread, so they may touch the views even
        // though the first call comes from a timer thread.
        StringRequest request = new StringRequest(StringRequest.Method.POST, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String res) {
                try {
                    // Throws JSONException if the body is not a JSON object or has no "matches"
                    // array; the catch below then ends the loading state.
                    JSONArray jsonArray = new JSONObject(res).getJSONArray("matches");

                    // Fresh lists on every response, so a refresh replaces the earlier matches
                    // instead of appending to them.
                    matchIds = new ArrayList<>();
                    matchDescs = new ArrayList<>();
                    teamACodes = new ArrayList<>();
                    teamBCodes = new ArrayList<>();
                    teamAImages = new ArrayList<>();
                    teamBImages = new ArrayList<>();
                    matchTimes = new ArrayList<>();
                    matchStatuses = new ArrayList<>();
                    // Each match adds exactly one entry to every list, in the same order. A
                    // missing key makes getString throw, which abandons the remaining matches.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        matchIds.add(jsonObject.getString("MatchId"));
                        matchDescs.add(jsonObject.getString("MatchDesc"));
                        teamACodes.add(jsonObject.getString("MatchTeamA"));
                        teamBCodes.add(jsonObject.getString("MatchTeamB"));
                        teamAImages.add(jsonObject.getString("MatchTeamAImage"));
                        teamBImages.add(jsonObject.getString("MatchTeamBImage"));
                        matchTimes.add(jsonObject.getString("MatchTime"));
                        matchStatuses.add(jsonObject.getString("MatchStatus"));
                    }
                    // A new adapter is attached instead of notifying the old one; it takes its
                    // item count from the new matchIds list.
                    adapter = new RecentMatchesAdapter();
                    // A span count of 1 gives a single full-width column.
                    GridLayoutManager mLayoutManager = new GridLayoutManager(RecentResultsActivity.this, 1);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(adapter);
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // Stopping and clearing the queue lets the null check in loadMatches accept
                    // the next refresh.
                    if (requestQueue != null) {
                        requestQueue.stop();
                        requestQueue = null;
                    }

                } catch (JSONException e) {
                    // On a parse failure the loading state is ended the same way as on success, so
                    // the user can swipe to try again.
                    requestQueue.stop();
                    requestQueue = null;
                    progressDialog.hide();
                    refreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and the timeout set below arrive here; the cleanup matches the
                // success path.
                requestQueue.stop();
                requestQueue = null;
                progressDialog.hide();
                refreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as the form body of the POST; this screen sends only this one fixed pair.
                Map<String, String> params = new HashMap<>();
                params.put("type", "post_comments");
                return params;
            }

        };
        // When a queue already exists, a request is still pending. The request built above is then
        // dropped and this call does nothing.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            // With caching off, every refresh goes to the server instead of reusing an earlier
            // response.
            request.setShouldCache(false);
            // 20000 ms timeout with zero retries, so one slow request fails after 20 seconds into
            // the error listener. The 1.0 backoff multiplier has no effect without retries.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_results);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Stays on screen until the first response or error hides it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // The task runs once, after 300 ms, on the Timer's own thread. Cancelling the Timer inside
        // run ends that thread once this task finishes.
        Timer updateInfo = new Timer();
        updateInfo.schedule(new TimerTask() {
            @Override
            public void run() {
                updateInfo.cancel();
                loadMatches();
            }
        }, 300);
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
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the activity's parallel lists to rows by position. It reads the fields directly, so it
     * is only created after they are filled.
     */
    class RecentMatchesAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            // Giving every position its own view type means a recycled holder is only reused for
            // the same position.
            return position;
        }

        @Override
        public int getItemCount() {
            // matchIds stands for all eight lists, since they share one length.
            return matchIds.size();
        }

        public RecentMatchesAdapter.RecentMatchViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upcoming_match_list_view, parent, false);
            return new RecentMatchesAdapter.RecentMatchViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RecentMatchesAdapter.RecentMatchViewHolder mHolder = (RecentMatchesAdapter.RecentMatchViewHolder) holder;
            bindMatch(mHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecentMatchesAdapter.RecentMatchViewHolder holder;
            holder = inflateViewHolder(parent, viewType);
            return holder;
        }

        /**
         * Fills the text fields from the lists at this position. Picasso shows the team drawable
         * while each image loads and if it fails.
         */
        public void bindMatch(RecentMatchViewHolder holder, int position) {
            holder.titleView.setText(matchDescs.get(position));
            holder.teamAView.setText(teamACodes.get(position));
            holder.teamBView.setText(teamBCodes.get(position));
            holder.timeView.setText(matchTimes.get(position));
            holder.statusView.setText(matchStatuses.get(position));
            Picasso.with(getApplicationContext())
                    .load(teamAImages.get(position))
                    .placeholder(R.drawable.team)
                    .error(R.drawable.team)
                    .into(holder.teamAImageView);
            Picasso.with(getApplicationContext())
                    .load(teamBImages.get(position))
                    .placeholder(R.drawable.team)
                    .error(R.drawable.team)
                    .into(holder.teamBImageView);
        }

        class RecentMatchViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView teamAView;
            TextView teamBView;
            TextView timeView;
            TextView statusView;

            CircleImageView teamAImageView;
            CircleImageView teamBImageView;

            /**
             * Looks the child views up once per holder, so binding does not search the view tree
             * again.
             */
            RecentMatchViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.textViewMatchTitle);
                teamAView = (TextView) itemView.findViewById(R.id.textViewMatchTeamA);
                teamBView = (TextView) itemView.findViewById(R.id.textViewMatchTeamB);
                timeView = (TextView) itemView.findViewById(R.id.textViewMatchTime);
                statusView = (TextView) itemView.findViewById(R.id.textViewMatchStatus);
                teamAImageView = (CircleImageView) itemView.findViewById(R.id.imageViewTeamA);
                teamBImageView = (CircleImageView) itemView.findViewById(R.id.imageViewTeamB);
            }
        }
    }
}
