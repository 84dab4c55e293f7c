/*
 * Loads a league point table from the server and shows it as a numbered single-column list, with a
 * share action in the menu. The base address and share text come from the starting intent.
 * onCreate shows a progress dialog, fixes the match type to "1" and starts the first load after a
 * short delay, and later loads come from swipe-to-refresh. A successful response is parsed into
 * nine parallel per-team lists that replace the fields only after every team parses, and then a
 * new TeamAdapter is attached to read them. The requestQueue field is non-null only while a
 * request is in flight, which keeps loads from overlapping.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointTableActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    RecyclerView recyclerView;

    /**
     * The nine lists from here on are parallel: index i in each describes the same team, in the
     * order the server returned them.
     */
    List<String> teamIds;

    List<String> teamNames;

    List<String> wins;

    List<String> losses;

    List<String> ties;

    List<String> noResults;

    List<String> points;

    List<String> matches;

    List<String> netRunRates;

    ProgressDialog progressDialog;

    TeamAdapter adapter;

    /**
     * Sent as the match_type form field. onCreate sets it to "1", and nothing in this class
     * changes it afterward.
     */
    String matchType;

    /**
     * Taken from the "au" extra. The endpoint path is appended with no separator, so this value
     * must end with its own.
     */
    String baseUrl;

    /**
     * Taken from the "s_desc" extra and placed directly in front of the store link when sharing.
     */
    String shareText;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Non-null only while a load is in flight. loadPointTable sends nothing while it is set, and
     * every callback stops and clears it.
     */
    private RequestQueue requestQueue;

    @Override
    public void onRefresh() {
        // The spinner is cleared by the callback of whichever request is running, whether it is
        // the new one or one already out.
        refreshLayout.setRefreshing(true);
        loadPointTable();
    }

    public void loadPointTable(){

        // Example: an "au" value ending in "/" followed by "line_api/point_table.php" gives the
        // full endpoint.
        String url=baseUrl+"line_api/point_table.php";

        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {

                    // Every team object needs all nine keys. A missing one throws here or in the
                    // loop and jumps to the catch block before any field is replaced.
                    JSONArray jsonArray = new JSONObject(response).getJSONArray("point_table_teams");
                    // These locals hide the fields of the same names until every team has parsed,
                    // so a response that fails part way leaves the attached adapter on the earlier,
                    // complete lists.
                    List<String> teamIds, teamNames, matches, wins, losses, ties, noResults, points, netRunRates;
                    teamIds=new ArrayList<>();
                    teamNames=new ArrayList<>();
                    matches=new ArrayList<>();
                    wins=new ArrayList<>();
                    losses=new ArrayList<>();
                    ties=new ArrayList<>();
                    noResults=new ArrayList<>();
                    points=new ArrayList<>();
                    netRunRates=new ArrayList<>();

                    for(int i=0;i<jsonArray.length();i++){

                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        teamIds.add(jsonObject.getString("TeamId"));
                        teamNames.add(jsonObject.getString("Team"));
                        matches.add(jsonObject.getString("M"));
                        wins.add(jsonObject.getString("W"));
                        losses.add(jsonObject.getString("L"));
                        ties.add(jsonObject.getString("T"));
                        noResults.add(jsonObject.getString("NR"));
                        points.add(jsonObject.getString("Pts"));
                        netRunRates.add(jsonObject.getString("NRR"));


                    }
                    // The fields are replaced only after the loop finishes, so the adapter never
                    // sees lists of different lengths.
                    PointTableActivity.this.teamIds=teamIds;
                    PointTableActivity.this.teamNames=teamNames;
                    PointTableActivity.this.matches=matches;
                    PointTableActivity.this.wins=wins;
                    PointTableActivity.this.losses=losses;
                    PointTableActivity.this.ties=ties;
                    PointTableActivity.this.noResults=noResults;
                    PointTableActivity.this.points=points;
                    PointTableActivity.this.netRunRates=netRunRates;

                    // A new adapter is attached per load. A GridLayoutManager with one span gives
                    // a single column.
                    adapter=new TeamAdapter();
                    GridLayoutManager glm=new GridLayoutManager(PointTableActivity.this,1);
                    recyclerView.setLayoutManager(glm);
                    recyclerView.setAdapter(adapter);
                    if(progressDialog!=null){
                        progressDialog.hide();
                    }

                    if(refreshLayout!=null){
                        refreshLayout.setRefreshing(false);
                    }

                    // Clearing the queue is what allows the next refresh to send a request at all.
                    if(requestQueue!=null){
                        requestQueue.stop();
                        requestQueue=null;
                    }
                } catch (JSONException e) {
                    // Same cleanup as the success path, so a malformed body leaves the earlier
                    // table on screen and the dialog, spinner and busy flag released.
                    requestQueue.stop();
                    requestQueue=null;
                    progressDialog.hide();
                    refreshLayout.setRefreshing(false);

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and the timeout land here, and the previous table stays shown.
                requestQueue.stop();
                requestQueue=null;
                progressDialog.hide();
                refreshLayout.setRefreshing(false);

            }
        }){

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form-encoded body, so matchType is read at
                // send time.
                Map<String,String> params=new HashMap<>();
                params.put("type","post_comments");
                params.put("match_type",matchType);
                return params;
            }
        };

        // Only one request runs at a time; the queue is cleared when it finishes.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            stringRequest.setShouldCache(false);
            // One attempt with a 20000 ms timeout and no retries. The 1.0 multiplier only matters
            // between retries.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(stringRequest);

        }
    }


    public void shareTable(){

        String packageName=getApplicationContext().getPackageName();
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        // The message is shareText followed directly by the store page link built from this app's
        // package name, with no space added.
        i.putExtra(Intent.EXTRA_TEXT,shareText+"http://play.google.com/store/apps/details?id="+packageName);
        i.setType("text/plain");
        startActivity(i);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_point_table);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The intent must carry extras. "au" and "s_desc" are read without null checks.
        Bundle bundle=getIntent().getExtras();
        baseUrl=bundle.getString("au");
        shareText=bundle.getString("s_desc");
        matchType="1";

        recyclerView=(RecyclerView)findViewById(R.id.recycler_view);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        // Runs loadPointTable once after 300 ms on the timer's thread. The timer then cancels
        // itself.
        Timer t=new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                loadPointTable();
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

            // The share item comes from R.menu.main, inflated in onCreateOptionsMenu.
            case R.id.action_share:
                shareTable();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }


    }

    class TeamAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            // teamIds sets the row count. The other lists have the same length because they are
            // filled and swapped together.
            return teamIds.size();
        }

        public TeamViewHolder inflateViewHolder( ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View myView = layoutInflater.inflate(R.layout.point_table_team_list_view, parent, false);
            return new TeamViewHolder(myView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTeamView((TeamViewHolder) holder,  position);
        }

        public void bindTeamView(final TeamViewHolder holder, final int position){

            holder.teamView.setText(teamNames.get(position));

            holder.matchesView.setText(matches.get(position));

            holder.winsView.setText(wins.get(position));

            holder.lossesView.setText(losses.get(position));

            holder.tiedView.setText(ties.get(position));

            holder.noResultView.setText(noResults.get(position));

            holder.pointsView.setText(points.get(position));

            holder.nrrView.setText(netRunRates.get(position));

            // The rank is the row index plus one, so the first row shows "1". The order is the
            // server's and is not sorted here.
            holder.positionView.setText((position+1)+"");

            // Only the first row shows the column header.
            if(position!=0){
                // Rows after the first lose the header and get a 1-pixel top margin, which leaves
                // a small gap above each of them.
                holder.headerLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)holder.bodyLayout.getLayoutParams();
                params.setMargins(0,1,0,0);
                holder.bodyLayout.setLayoutParams(params);
            }

        }


        @Override
        public int getItemViewType(int position) {
            // With one view type per position, the first row's holder, which keeps its header, is
            // never reused for another row. A holder whose header was hidden is never rebound at
            // position 0.
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        class TeamViewHolder extends RecyclerView.ViewHolder{

            TextView teamView;

            TextView matchesView;

            TextView winsView;

            TextView lossesView;

            TextView tiedView;

            TextView noResultView;

            TextView pointsView;

            TextView nrrView;

            TextView positionView;

            LinearLayout headerLayout;

            LinearLayout bodyLayout;



            /**
             * Looks up all eleven views once per holder, so binding only sets text and visibility.
             */
            TeamViewHolder( View itemView) {
                super(itemView);

                teamView=(TextView)itemView.findViewById(R.id.textViewPTTeam);

                matchesView=(TextView)itemView.findViewById(R.id.textViewPTMatch);

                winsView=(TextView)itemView.findViewById(R.id.textViewPTWon);

                lossesView=(TextView)itemView.findViewById(R.id.textViewPTLost);

                tiedView=(TextView)itemView.findViewById(R.id.textViewPTTied);

                noResultView=(TextView)itemView.findViewById(R.id.textViewPTNR);

                pointsView=(TextView)itemView.findViewById(R.id.textViewPTPts);

                nrrView=(TextView)itemView.findViewById(R.id.textViewPTNRR);

                positionView=(TextView)itemView.findViewById(R.id.textViewPos);

                headerLayout=(LinearLayout)itemView.findViewById(R.id.layoutHeader);

                bodyLayout=(LinearLayout)itemView.findViewById(R.id.layoutBody);


            }

        }
    }

}
