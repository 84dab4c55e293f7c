/*
 * Shows a league points table. After loadPointTable is called, a one-second Timer delay passes,
 * then a Volley POST to the server root from the "au" argument asks for the table. The JSON reply
 * is split into nine parallel string lists, one entry per team row, and the inner adapter reads
 * those lists by row index to fill each list item. The fragment switches between a header layout,
 * shown while waiting, and a body layout, shown once rows are bound. The requestQueue field also
 * acts as a busy flag: it is non-null only while a request is out, and the listeners stop it and
 * set it back to null. onCreateView must run before loadPointTable, since that call uses the
 * layouts it finds.
 */
package com.renmerix.app;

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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointTableFragment extends Fragment
{
    /**
     * Views found in onCreateView; they are null until it has run.
     */
    RecyclerView recyclerView; View rootView;
    PointTableAdapter adapter;
    /**
     * Parallel lists, rebuilt on each successful reply; index i in every list belongs to the same
     * team, and the adapter takes its row count from teamIds alone.
     */
    List<String> teamIds, teamNames, matches, wins, losses, ties, noResults, points, netRunRates;
    /**
     * Sent as the "match_type" POST parameter; it is set to "1" in onCreateView and not changed
     * anywhere else in this class.
     */
    String matchType;
    private RequestQueue requestQueue;
    /**
     * Server root read from the "au" argument; the endpoint path is appended to it directly, so it
     * must end with a separator for the joined URL to be valid.
     */
    String baseUrl;
    LinearLayout headerLayout, bodyLayout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A reply still pending would reach a fragment that has left its activity.
        if (requestQueue != null)
        {
            // cancelAll(this) matches the tag set on the request, so only requests from this
            // fragment are dropped before the queue is stopped.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Arguments are optional; without them baseUrl is left unset.
        Bundle receivePointTableData = getArguments();

        if (receivePointTableData != null)
        {
            baseUrl = receivePointTableData.getString("au");
        }

        rootView = inflater.inflate(R.layout.fragment_point_table, container, false);
        // The same match type is used for every request this fragment sends.
        matchType = "1";
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.layoutHeader);
        bodyLayout = (LinearLayout) rootView.findViewById(R.id.layoutBody);
        return rootView;
    }

    /**
     * Calling this again while a request is pending still schedules a timer, but the task then
     * finds requestQueue non-null and sends nothing.
     */
    public void loadPointTable()
    {
        // The header layout stands in as the loading state until a reply arrives.
        bodyLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);

        //delay fetch point table data
        Timer timerPoint = new Timer();
        // The task runs once after 1000 ms on the Timer's own background thread, not on the main
        // thread; Volley delivers both listeners on the main thread, so the view changes inside
        // them happen there.
        timerPoint.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Ends the Timer's thread once this single run is over.
                timerPoint.cancel();
                // The fragment may have left its activity during the delay.
                if (getActivity() == null)
                {
                    return;
                }
                String fetchPointTableURL = baseUrl + "line_api/point_table.php";

                StringRequest stringRequest = new StringRequest(
                        StringRequest.Method.POST,
                        fetchPointTableURL,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                try
                                {
                                    // getJSONArray and each getString throw JSONException when a
                                    // key is missing, so one bad row sends the whole reply to the
                                    // catch block and no partial table is shown.
                                    JSONObject jObject = new JSONObject(response);
                                    JSONArray pointTableProperties = jObject.getJSONArray("point_table_teams");

                                    // New lists replace the old ones instead of being cleared, so
                                    // the adapter built below reads only this reply's rows.
                                    teamIds = new ArrayList<>();
                                    teamNames = new ArrayList<>();
                                    matches = new ArrayList<>();
                                    wins = new ArrayList<>();
                                    losses = new ArrayList<>();
                                    ties = new ArrayList<>();
                                    noResults = new ArrayList<>();
                                    points = new ArrayList<>();
                                    netRunRates = new ArrayList<>();

                                    // Example: a reply with three teams gives each list three
                                    // entries, and table row 1 reads teamNames.get(1), wins.get(1)
                                    // and so on. An empty array leaves every list empty, and the
                                    // body is shown with no rows.
                                    for (int t = 0; t < pointTableProperties.length(); t++)
                                    {
                                        JSONObject receivedData = pointTableProperties.getJSONObject(t);
                                        teamIds.add(receivedData.getString("TeamId"));
                                        teamNames.add(receivedData.getString("Team"));
                                        matches.add(receivedData.getString("M"));
                                        wins.add(receivedData.getString("W"));
                                        losses.add(receivedData.getString("L"));
                                        ties.add(receivedData.getString("T"));
                                        noResults.add(receivedData.getString("NR"));
                                        points.add(receivedData.getString("Pts"));
                                        netRunRates.add(receivedData.getString("NRR"));
                                    }

                                    //load
                                    adapter = new PointTableAdapter();
                                    // A new adapter and layout manager are set on every successful
                                    // load; a one-column grid lays the rows out as a vertical
                                    // list.
                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1);
                                    recyclerView.setLayoutManager(gridLayoutManager);
                                    recyclerView.setAdapter(adapter);

                                    //finished loading, make queue object null
                                    if (requestQueue != null)
                                    {
                                        // Stopping and clearing the queue is what lets the next
                                        // loadPointTable call send again.
                                        requestQueue.stop();
                                        requestQueue = null;
                                    }

                                    bodyLayout.setVisibility(View.VISIBLE);
                                    headerLayout.setVisibility(View.GONE);
                                }
                                catch (JSONException e)
                                {
                                    //if an error occurs, delete the queue
                                    requestQueue.stop();
                                    requestQueue = null;
                                    // Both layouts are hidden, so neither the loading header nor a
                                    // stale table stays on screen after a failure.
                                    headerLayout.setVisibility(View.GONE);
                                    bodyLayout.setVisibility(View.GONE);
                                    Toast.makeText(getActivity(), "Error load data!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                //if an error occurs, delete the queue
                                requestQueue.stop();
                                requestQueue = null;
                                headerLayout.setVisibility(View.GONE);
                                bodyLayout.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "Error load data!", Toast.LENGTH_SHORT).show();
                            }
                        }
                )
                {
                    @Override
                    protected Map<String, String> getParams()
                    {
                        Map<String, String> pointTableParam = new HashMap<>();
                        // Form fields for the POST body; match_type is read from the field when
                        // the request is sent.
                        pointTableParam.put("type", "post_comments");
                        pointTableParam.put("match_type", matchType);
                        return pointTableParam;
                    }
                };

                //only send when no request is already pending
                if (requestQueue == null)
                {
                    // A new queue is made for each send. While the field is non-null, further
                    // calls are blocked until one of the listeners stops and clears it.
                    requestQueue = Volley.newRequestQueue(getActivity());
                    stringRequest.setTag(PointTableFragment.this);
                    // Caching is turned off so each call asks the server for a fresh table.
                    stringRequest.setShouldCache(false);
                    // Allows a 20 s timeout and no retry, so a server that does not answer ends
                    // in the error listener after 20 s and the request is not sent twice.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
                    requestQueue.add(stringRequest);
                }
            }
        }, 1000);
    }

    /**
     * Binds the fragment's parallel lists to rows. It holds no copy of the data and reads whatever
     * lists the fragment fields point to at bind time.
     */
    class PointTableAdapter extends RecyclerView.Adapter<PointTableAdapter.PointTableViewHolder>
    {
        @Override
        public PointTableViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createTeamHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(PointTableViewHolder holder, int position)
        {
            bindRow((PointTableViewHolder) holder, position);
        }

        @Override
        public int getItemCount()
        {
            // The other eight lists have the same length as teamIds because the parse loop adds to
            // all nine together.
            return teamIds.size();
        }

        public PointTableViewHolder createTeamHolder(ViewGroup parent, int viewType)
        {
            View listItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.point_table_team_list_view, parent, false);
            return new PointTableViewHolder(listItemView);
        }

        /**
         * Fills one row; the shown rank is the index plus one, so index 0 displays 1.
         */
        public void bindRow(PointTableViewHolder holder, int Position)
        {
            holder.teamName.setText(teamNames.get(Position));

            holder.matchesView.setText(matches.get(Position));
            holder.winsView.setText(wins.get(Position));

            holder.lossesView.setText(losses.get(Position));
            holder.tiesView.setText(ties.get(Position));

            holder.noResultView.setText(noResults.get(Position));
            holder.pointsView.setText(points.get(Position));

            holder.nrrView.setText(netRunRates.get(Position));
            holder.positionView.setText(String.valueOf(Position + 1));

            // Only the first row keeps its in-row header, giving the table a single set of column
            // titles. Later rows hide it and get a 1 pixel top margin (setMargins takes pixels),
            // which shows as a thin line between rows.
            if (Position != 0)
            {
                holder.headerLayout.setVisibility(View.GONE);
                // The cast requires bodyLayout to sit directly inside a LinearLayout in the row
                // layout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.bodyLayout.getLayoutParams();
                layoutParams.setMargins(0, 1, 0, 0);
                holder.bodyLayout.setLayoutParams(layoutParams);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every position gets its own view type (0 for row 0, otherwise the position itself).
            // RecyclerView reuses holders only within a type, so a row whose header was hidden is
            // never rebound as row 0, and the visibility never needs resetting.
            if (position == 0)
                return 0;
            else
                return position;
        }

        /**
         * Looks up the row's views once, so binding does not search the view tree each time.
         */
        class PointTableViewHolder extends RecyclerView.ViewHolder
        {
            TextView teamName, positionView, nrrView, matchesView, winsView, lossesView, tiesView, noResultView, pointsView;
            LinearLayout headerLayout, bodyLayout;

            PointTableViewHolder(View v)
            {
                super(v);
                teamName = (TextView) v.findViewById(R.id.textViewPTTeam);
                matchesView = (TextView) v.findViewById(R.id.textViewPTMatch);
                winsView = (TextView) v.findViewById(R.id.textViewPTWon);
                lossesView = (TextView) v.findViewById(R.id.textViewPTLost);
                tiesView = (TextView) v.findViewById(R.id.textViewPTTied);
                noResultView = (TextView) v.findViewById(R.id.textViewPTNR);
                pointsView = (TextView) v.findViewById(R.id.textViewPTPts);
                nrrView = (TextView) v.findViewById(R.id.textViewPTNRR);
                positionView = (TextView) v.findViewById(R.id.textViewPos);
                // These ids match the fragment's own layout ids, but here they are looked up in
                // the row view, so they refer to the row's header and body.
                headerLayout = (LinearLayout) v.findViewById(R.id.layoutHeader);
                bodyLayout = (LinearLayout) v.findViewById(R.id.layoutBody);
            }
        }
    }
}
