/*
 * Shows a ranking list of teams for the TEST, ODI or T20 format, fetched from a server and drawn
 * in a one-column RecyclerView. onCreateView reads the base URL from the fragment arguments, finds
 * the views, styles the TEST tab as selected and starts the first load. Each tab press restyles
 * the three tabs and calls loadRanking with its format. loadRanking drops any waiting timer or
 * pending request, waits one second, then posts the format, and the reply fills parallel string
 * lists that the inner RankingAdapter reads by index. requestQueue and pendingTimer carry the load
 * state between loadRanking, the Volley callbacks and onDestroy.
 */
package com.renmerix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamRankingFragment extends Fragment {
    RecyclerView recyclerView;
    /**
     * teamIds and the lists below hold one entry per ranking row at the same index; teamIds
     * decides the row count in the adapter, and the others are read at that index.
     */
    List<String> teamIds;
    List<String> teamNames;
    List<String> matches;
    List<String> points;
    /**
     * Each rating list receives the row's "rating" value in the response loop.
     */
    List<String> rating;
    List<String> rating2;
    List<String> rating3;
    List<String> ranks;
    List<String> rating4;
    /**
     * A new adapter is built for every successful response; it holds no copy of the data and reads
     * the fragment's list fields directly.
     */
    TeamRankingFragment.RankingAdapter adapter;
    String selectedTabId;
    LinearLayout headerLayout, bodyLayout;
    String baseUrl;
    TextView testTab;
    TextView odiTab;
    TextView t20Tab;

    /**
     * Non-null while a request is pending. Every response path stops it and sets it back to null,
     * and loadRanking() cancels a pending one before it sends.
     */
    private RequestQueue requestQueue;
    /**
     * The Timer of the most recent loadRanking call; cancelling it stops a delayed load that has
     * not started yet.
     */
    private Timer pendingTimer;
    /**
     * The inflated layout returned to the framework; all view fields are looked up in it.
     */
    private View rootView;

    /**
     * Builds the screen and starts the TEST load right away, so a request is already scheduled
     * when the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle saveInstanceState) {
        // Without arguments baseUrl stays null and the request URL starts with "null".
        Bundle args = getArguments();
        if(args != null){
            this.baseUrl  = args.getString("au");
        }
        // Inflate the layout for this fragment
        rootView = layoutInflater.inflate(R.layout.fragment_ranking_team, viewGroup, false);
        this.selectedTabId = "1";
        // These views must be found before the first loadRanking() call below, which changes the
        // visibility of the header and body layouts.
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        headerLayout  = (LinearLayout) rootView.findViewById(R.id.layoutHeader);
        bodyLayout = (LinearLayout) rootView.findViewById(R.id.layoutBody);

        testTab  = (TextView) rootView.findViewById(R.id.textViewTest);
        odiTab = (TextView) rootView.findViewById(R.id.textViewODI);
        t20Tab = (TextView) rootView.findViewById(R.id.textViewT20);

        // Tab styling: the selected tab gets a #013464 background with white text, and the others
        // get the inverse. The same six calls repeat in each listener and in showTestRanking(), so a colour
        // change must be made in every copy.
        testTab.setTextColor(Color.parseColor("#ffffff"));
        odiTab.setTextColor(Color.parseColor("#013464"));
        t20Tab.setTextColor(Color.parseColor("#013464"));

        testTab.setBackgroundColor(Color.parseColor("#013464"));
        odiTab.setBackgroundColor(Color.parseColor("#ffffff"));
        t20Tab.setBackgroundColor(Color.parseColor("#ffffff"));

        // Starts the first load with the TEST tab already styled as selected.
        loadRanking("TEST");

        // The three listeners differ only in which tab gets the selected colours and in the format
        // string passed to loadRanking.
        testTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testTab.setTextColor(Color.parseColor("#ffffff"));
                odiTab.setTextColor(Color.parseColor("#013464"));
                t20Tab.setTextColor(Color.parseColor("#013464"));

                testTab.setBackgroundColor(Color.parseColor("#013464"));
                odiTab.setBackgroundColor(Color.parseColor("#ffffff"));
                t20Tab.setBackgroundColor(Color.parseColor("#ffffff"));
                loadRanking("TEST");
            }
        });

        odiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testTab.setTextColor(Color.parseColor("#013464"));
                odiTab.setTextColor(Color.parseColor("#ffffff"));
                t20Tab.setTextColor(Color.parseColor("#013464"));

                testTab.setBackgroundColor(Color.parseColor("#ffffff"));
                odiTab.setBackgroundColor(Color.parseColor("#013464"));
                t20Tab.setBackgroundColor(Color.parseColor("#ffffff"));
                loadRanking("ODI");
            }
        });

        t20Tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testTab.setTextColor(Color.parseColor("#013464"));
                odiTab.setTextColor(Color.parseColor("#013464"));
                t20Tab.setTextColor(Color.parseColor("#ffffff"));

                testTab.setBackgroundColor(Color.parseColor("#ffffff"));
                odiTab.setBackgroundColor(Color.parseColor("#ffffff"));
                t20Tab.setBackgroundColor(Color.parseColor("#013464"));
                loadRanking("T20");
            }
        });
        return rootView;

    }

    /**
     * Returns the fragment to the TEST tab; it uses the tab and layout fields, so it may only be
     * called after onCreateView has set them.
     */
    public void showTestRanking()
    {
        testTab.setTextColor(Color.parseColor("#ffffff"));
        odiTab.setTextColor(Color.parseColor("#013464"));
        t20Tab.setTextColor(Color.parseColor("#013464"));

        testTab.setBackgroundColor(Color.parseColor("#013464"));
        odiTab.setBackgroundColor(Color.parseColor("#ffffff"));
        t20Tab.setBackgroundColor(Color.parseColor("#ffffff"));
        loadRanking("TEST");
    }

    /**
     * The header layout stays visible and the body hidden until the reply arrives, and an error
     * hides both; type is posted as the "type" field and is one of "TEST", "ODI" or "T20" when
     * called from the tabs.
     */
    public void loadRanking(final String type)
    {
        bodyLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);

        // A press made while an earlier load waits or is pending replaces that load, so the type
        // pressed last is the one sent and shown.
        if (pendingTimer != null) {
            pendingTimer.cancel();
        }
        if (requestQueue != null) {
            // Works only because each request is tagged with this fragment object before it is
            // queued.
            requestQueue.cancelAll(this);
            requestQueue.stop();
            requestQueue = null;
        }
        // A cancelled java.util.Timer cannot schedule again, so every call makes a fresh one.
        Timer timer = new Timer();
        pendingTimer = timer;
        // The task runs one second later on the Timer's background thread, not on the main thread.
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               // Ends the Timer's thread once this single run is over.
                               timer.cancel();
                               // The fragment may have left its activity during the delay.
                               if (getActivity() == null) {
                                   return;
                               }
                               String URL = baseUrl + "line_api/rank_teams.php";
                               // Volley delivers both listeners on the main thread, so the view
                               // and Toast calls inside them are allowed although the request is
                               // built on the Timer thread.
                               StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, URL,
                                       new Response.Listener<String>() {
                                           @Override
                                           public void onResponse(String response) {
                                               try{
                                                   // Throws JSONException, handled below, if the body
                                                   // is not a JSON object or has no "ranks" array.
                                                   JSONObject jObject = new JSONObject(response);
                                                   JSONArray rows = jObject.getJSONArray("ranks");

                                                   // Fresh lists replace the old ones, so rows from an
                                                   // earlier format never mix with the new ones.
                                                   teamIds = new ArrayList<String>();
                                                   teamNames = new ArrayList<String>();
                                                   ranks = new ArrayList<String>();
                                                   matches = new ArrayList<String>();
                                                   points = new ArrayList<String>();
                                                   rating = new ArrayList<String>();
                                                   rating2 = new ArrayList<String>();
                                                   rating3 = new ArrayList<String>();
                                                   rating4 = new ArrayList<String>();

                                                   // Each row appends exactly one value to each list,
                                                   // keeping them index-aligned; an empty "ranks" array
                                                   // gives zero rows and an empty but visible body.
                                                   for (int i=0;i<rows.length();i++){
                                                       JSONObject row_obj = rows.getJSONObject(i);

                                                       // getString throws JSONException when a row lacks
                                                       // one of these keys, which sends control to the
                                                       // catch block.
                                                       teamIds.add(row_obj.getString("id"));
                                                       teamNames.add(row_obj.getString("name"));
                                                       ranks.add(row_obj.getString("rank"));
                                                       matches.add(row_obj.getString("matches"));
                                                       points.add(row_obj.getString("points"));
                                                       rating.add(row_obj.getString("rating"));
                                                       rating2.add(row_obj.getString("rating"));
                                                       rating3.add(row_obj.getString("rating"));
                                                       rating4.add(row_obj.getString("rating"));
                                                   }

                                                   adapter = new TeamRankingFragment.RankingAdapter();

                                                   // A span count of 1 lays the rows out as a single
                                                   // vertical column.
                                                   GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
                                                   recyclerView.setLayoutManager(mLayoutManager);
                                                   recyclerView.setAdapter(adapter);

                                                   // The request is finished, so its queue is stopped
                                                   // and dropped; the next loadRanking builds a new
                                                   // one.
                                                   if(requestQueue != null) {
                                                       requestQueue.stop();
                                                       requestQueue = null;
                                                   }

                                                   // Swaps the header for the filled list only after
                                                   // the adapter is attached.
                                                   bodyLayout.setVisibility(View.VISIBLE);
                                                   headerLayout.setVisibility(View.GONE);
                                               }
                                               catch (JSONException e){
                                                   // Reached when the body is not the expected JSON;
                                                   // the user sees a short Toast and neither layout.
                                                   requestQueue.stop();
                                                   requestQueue = null;
                                                   headerLayout.setVisibility(View.GONE);
                                                   bodyLayout.setVisibility(View.GONE);
                                                   Toast.makeText(getActivity(), "Error load data!", Toast.LENGTH_SHORT).show();
                                               }
                                           }
                                       }, new Response.ErrorListener() {
                                   @Override
                                   public void onErrorResponse(VolleyError error) {
                                       // Called on a network failure, a non-success status or the
                                       // 20-second timeout, since no retries are allowed.
                                       requestQueue.stop();
                                       requestQueue = null;
                                       headerLayout.setVisibility(View.GONE);
                                       bodyLayout.setVisibility(View.GONE);
                                       Toast.makeText(getActivity(), "Error load data!", Toast.LENGTH_SHORT).show();
                                   }
                               }){
                                   @Override
                                   protected Map<String, String> getParams() {
                                       Map<String, String> postData = new HashMap<String, String>();
                                       postData.put("type", type);
                                       return postData;
                                   }
                               };

                               // loadRanking() has cancelled any earlier request, so the field is
                               // null here and this request goes out.
                               if (requestQueue == null) {

                                   requestQueue = Volley.newRequestQueue(getActivity());
                                   // Inside the TimerTask a bare "this" would be the task, so the
                                   // fragment is named explicitly to match the cancelAll(this)
                                   // calls.
                                   stringRequest.setTag(TeamRankingFragment.this);
                                   // Caching is off, so every tab press goes to the server.
                                   stringRequest.setShouldCache(false);
                                   // 20000 ms timeout, 0 retries and a backoff multiplier of 1.0,
                                   // so a request either answers within 20 seconds or fails once.
                                   stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                           20000,
                                           0,
                                           1.0F));
                                   requestQueue.add(stringRequest);

                               }
                           }
                       },
                1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A load still waiting on pendingTimer is not cancelled here; the getActivity() check in the
     * task covers that case.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reply still pending would reach a fragment that has left its activity.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    /**
     * Binds the fragment's parallel lists to rows of rank_team_list_view.
     */
    class RankingAdapter extends RecyclerView.Adapter<TeamRankingFragment.RankingAdapter.RankingRowHolder> {

        @Override
        public int getItemCount() {
            // Only called after a successful response has set the lists, because the adapter is
            // attached there.
            return teamIds.size();
        }

        @Override
        public void onBindViewHolder(TeamRankingFragment.RankingAdapter.RankingRowHolder holder, int position) {
            holder.nameView.setText(teamNames.get(position));
            holder.rankView.setText(ranks.get(position));
            holder.matchesView.setText(matches.get(position));
            holder.pointsView.setText(points.get(position));
            holder.ratingView.setText(rating.get(position));
            holder.rating2View.setText(rating2.get(position));
            holder.rating3View.setText(rating3.get(position));
            holder.rating4View.setText(rating4.get(position));

            // The position text is the list index plus one, e.g. index 0 shows "1", separate from
            // the server's "rank" value.
            holder.positionView.setText((position+1)+"");
            // Only the first row shows its built-in header; later rows hide it and get a 1-pixel
            // top margin that shows as a thin gap between rows.
            if(position != 0)
            {
                holder.headerLayout.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.bodyLayout.getLayoutParams();
                params.setMargins(0,1,0,0);
                holder.bodyLayout.setLayoutParams(params);
            }
        }

        @Override
        public TeamRankingFragment.RankingAdapter.RankingRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * Returning the position gives every row its own view type, so a holder built for position
         * p is only rebound to position p, and the hidden header never needs to be shown again.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * itemType is ignored: every row inflates the same layout.
         */
        public RankingRowHolder inflateViewHolder(final ViewGroup parent, int itemType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rank_team_list_view, parent, false);
            TeamRankingFragment.RankingAdapter.RankingRowHolder rvrHolder = new TeamRankingFragment.RankingAdapter.RankingRowHolder(convertView);
            return rvrHolder;
        }

        class RankingRowHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView rankView;
            TextView matchesView;
            TextView pointsView;
            TextView ratingView;
            TextView rating2View;
            TextView rating3View;
            TextView rating4View;
            TextView positionView;
            LinearLayout headerLayout;
            LinearLayout bodyLayout;

            /**
             * The layout ids do not follow the field names: name goes to textViewPTTeam, rank to
             * textViewPTMatch, matches to textViewPTWon, points to textViewPTLost, and the four
             * ratings fill textViewPTTied through textViewPTNRR.
             */
            RankingRowHolder(View convertView) {
                super(convertView);

                nameView = (TextView) convertView.findViewById(R.id.textViewPTTeam);
                rankView = (TextView) convertView.findViewById(R.id.textViewPTMatch);
                matchesView = (TextView) convertView.findViewById(R.id.textViewPTWon);
                pointsView = (TextView) convertView.findViewById(R.id.textViewPTLost);
                ratingView = (TextView) convertView.findViewById(R.id.textViewPTTied);
                rating2View = (TextView) convertView.findViewById(R.id.textViewPTNR);
                rating3View = (TextView) convertView.findViewById(R.id.textViewPTPts);
                rating4View = (TextView) convertView.findViewById(R.id.textViewPTNRR);

                positionView = (TextView) convertView.findViewById(R.id.textViewPos);
                headerLayout  = (LinearLayout) convertView.findViewById(R.id.layoutHeader);
                bodyLayout  = (LinearLayout) convertView.findViewById(R.id.layoutBody);
            }

        }
    }

}
