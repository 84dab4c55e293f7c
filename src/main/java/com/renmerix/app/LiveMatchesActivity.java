/*
 * Shows a single-column list of matches fetched by a POST request and opens a live line screen
 * when a row is tapped. onCreate shows a progress dialog and starts the first load after a short
 * delay, and each later swipe on the refresh layout starts another through onRefresh. Each
 * successful load parses the "matches" array into eight parallel list fields, one entry per match
 * at the same index, then attaches a new MatchAdapter that reads those fields. The requestQueue
 * field works as a busy flag: it is non-null only while a request is in flight, and every callback
 * path clears it.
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

public class LiveMatchesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    RecyclerView recyclerView;

    /**
     * The eight lists from here on are parallel: index i in each holds the same match, filled in
     * array order by loadMatches.
     */
    List<String> matchIds;

    List<String> matchDescs;

    List<String> teamANames;

    List<String> teamBNames;

    List<String> teamAImages;

    List<String> teamBImages;

    List<String> matchTimes;

    List<String> matchStatuses;

    ProgressDialog progressDialog;

    MatchAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only while a load is in flight. loadMatches sends nothing while it is set, and each
     * callback stops and clears it.
     */
    private RequestQueue requestQueue;

    @Override
    public void onRefresh() {
        // The spinner is cleared by whichever callback ends the running request, even when
        // loadMatches sends nothing because a request is already out.
        refreshLayout.setRefreshing(true);
        loadMatches();
    }

    public void loadMatches(){

        // The request is built on every call but only queued below when no other request is
        // running; otherwise it is dropped.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // getJSONArray and each getString below throw JSONException when a key is
                    // missing, which sends control to the catch block.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("matches");
                    // Fresh lists replace the old ones on each response that gets this far, so
                    // rows never pile up across refreshes.
                    matchIds=new ArrayList<String>();

                    matchDescs=new ArrayList<String>();

                    teamANames=new ArrayList<String>();

                    teamBNames=new ArrayList<String>();

                    teamAImages=new ArrayList<String>();

                    teamBImages=new ArrayList<String>();

                    matchTimes=new ArrayList<String>();

                    matchStatuses=new ArrayList<String>();
                    for(int i=0;i<jsonArray.length();i++){

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        matchIds.add(jsonObject.getString("MatchId"));
                        matchDescs.add(jsonObject.getString("MatchDesc"));
                        teamANames.add(jsonObject.getString("MatchTeamA"));
                        teamBNames.add(jsonObject.getString("MatchTeamB"));
                        teamAImages.add(jsonObject.getString("MatchTeamAImage"));
                        teamBImages.add(jsonObject.getString("MatchTeamBImage"));
                        matchTimes.add(jsonObject.getString("MatchTime"));
                        matchStatuses.add(jsonObject.getString("MatchStatus"));


                    }

                    // A new adapter is made per load, and a GridLayoutManager with one span lays
                    // the rows out as a single column.
                    adapter=new MatchAdapter();
                    GridLayoutManager glm=new GridLayoutManager(LiveMatchesActivity.this,1);
                    recyclerView.setLayoutManager(glm);
                    recyclerView.setAdapter(adapter);
                    if(progressDialog!=null){
                        progressDialog.hide();
                    }
                    if(refreshLayout!=null){
                        refreshLayout.setRefreshing(false);
                    }
                    // Stopping and clearing the queue is what lets the next refresh send again;
                    // while the field stays set, loadMatches never queues a request.
                    if(requestQueue!=null){
                        requestQueue.stop();
                        requestQueue=null;
                    }
                } catch (JSONException e) {
                    // Same cleanup as the success path, so a malformed body does not leave the
                    // dialog, the spinner or the busy flag stuck.
                    requestQueue.stop();
                    requestQueue=null;
                    progressDialog.hide();
                    refreshLayout.setRefreshing(false);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and the 20-second timeout arrive here. Clearing the queue lets a
                // later swipe try again.
                requestQueue.stop();
                requestQueue=null;
                progressDialog.hide();
                refreshLayout.setRefreshing(false);

            }
        }){

            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params=new HashMap<String, String>();
                params.put("type","post_comments");
                return params;
            }
        };

        // Only one request runs at a time; the queue is cleared when it finishes.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            // Responses are neither stored in nor served from Volley's cache, so each refresh goes
            // to the network.
            stringRequest.setShouldCache(false);
            // 20000 ms timeout, 0 retries and a 1.0 multiplier: one attempt that fails after 20
            // seconds without a reply.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(stringRequest);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_matches);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // getExtras() is used without a check, so the starting intent must carry a bundle. Its
        // "title" value becomes the toolbar title.
        String title=getIntent().getExtras().getString("title");
        setTitle(title);

        recyclerView=(RecyclerView)findViewById(R.id.recycler_view);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        // Runs loadMatches once, 300 ms later, on the timer's own thread. Cancelling from inside
        // the task makes this the timer's last run.
        Timer t=new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                loadMatches();
            }
        },300);

        refreshLayout=(SwipeRefreshLayout)findViewById(R.id.refresh);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }


    }

    /**
     * Reads the outer parallel lists directly, so the row count is matchIds.size() and each row's
     * text comes from the same index in the other lists.
     */
    class MatchAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            return matchIds.size();
        }

        public MatchViewHolder inflateViewHolder( ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View myView = layoutInflater.inflate(R.layout.upcoming_match_list_view, parent, false);
            return new MatchViewHolder(myView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMatchView((MatchViewHolder) holder,  position);
        }

        public void bindMatchView(final MatchViewHolder holder, final int position){

            holder.titleView.setText(matchDescs.get(position));

            holder.teamAView.setText(teamANames.get(position));

            holder.teamBView.setText(teamBNames.get(position));

            holder.timeView.setText(matchTimes.get(position));

            holder.statusView.setText(matchStatuses.get(position));

            // The team drawable is shown while each image loads and stays if the load fails.
            Picasso.with(getApplicationContext()).load(teamAImages.get(position)).placeholder(R.drawable.team).error(R.drawable.team).into(holder.teamAImage);
            Picasso.with(getApplicationContext()).load(teamBImages.get(position)).placeholder(R.drawable.team).error(R.drawable.team).into(holder.teamBImage);

            // Binding again replaces the previous listener on the row.
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every row opens LiveLineActivity with the same "Live Matches" title extra,
                    // and no match index is put in the bundle.
                    Intent intent=new Intent(LiveMatchesActivity.this,LiveLineActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("title","Live Matches");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

        }


        @Override
        public int getItemViewType(int position) {
            // Returning the position gives each row its own view type, so a holder is only reused
            // for the row it was made for.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class MatchViewHolder extends RecyclerView.ViewHolder{

            TextView titleView;

            TextView teamAView;

            TextView teamBView;

            TextView timeView;

            TextView statusView;

            CircleImageView teamAImage;

            CircleImageView teamBImage;

            LinearLayout mainLayout;



            /**
             * Looks up the row's views once, so binding does not search the layout each time.
             */
            MatchViewHolder( View itemView) {
                super(itemView);

                titleView=(TextView)itemView.findViewById(R.id.textViewMatchTitle);

                teamAView=(TextView)itemView.findViewById(R.id.textViewMatchTeamA);

                teamBView=(TextView)itemView.findViewById(R.id.textViewMatchTeamB);

                timeView=(TextView)itemView.findViewById(R.id.textViewMatchTime);

                statusView=(TextView)itemView.findViewById(R.id.textViewMatchStatus);

                teamAImage=(CircleImageView)itemView.findViewById(R.id.imageViewTeamA);

                teamBImage=(CircleImageView)itemView.findViewById(R.id.imageViewTeamB);

                mainLayout=(LinearLayout)itemView.findViewById(R.id.layoutMain);


            }

        }
    }

}
