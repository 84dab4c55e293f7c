/*
 * Shows a match's two team names and crests, and on each tap of a team header fetches the full
 * score and fills four single-column tables. onCreate copies the match details and the server base
 * URL from the fragment arguments, onCreateView binds the views and the header listeners, and
 * fetchFullScore posts to the server and rebuilds the two score texts and all four tables from the
 * JSON reply. The four inner adapters read the fragment's list fields directly, eight parallel
 * lists each, so a section's list fields must be assigned before its adapter is set. The
 * requestQueue field doubles as an in-flight flag: it is non-null only while one request is
 * pending, and onDestroy cancels that request by its tag.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreFragment extends Fragment {

    private View rootView;

    TextView teamANameView, teamBNameView, teamAScoreView, teamBScoreView;
    CircleImageView teamAImageView, teamBImageView;
    /**
     * Filled from the arguments bundle in onCreate, except matchTypeParam, which onCreate sets
     * itself; a key absent from the bundle leaves its field null.
     */
    String teamAImageUrl, teamBImageUrl, matchId, matchTime, matchNumber, matchType, matchVenue, matchToss, matchSeries, teamAName, teamBName, apiBaseUrl, matchTypeParam;
    /**
     * The header layouts are the tap targets, and the body layouts are the sections those taps
     * show or hide.
     */
    LinearLayout teamAHeaderLayout, teamBHeaderLayout, teamABodyLayout, teamBBodyLayout;
    /**
     * One RecyclerView per table; each gets a fresh adapter and layout manager on every reply that
     * parses.
     */
    RecyclerView batsmanOneList, batsmanTwoList, bowlerOneList, bowlerTwoList;
    /**
     * Created in fetchFullScore and set back to null by whichever listener handles the reply, so
     * while it is non-null no further request can be queued.
     */
    private RequestQueue requestQueue;
    //List
    List<String> batsmanOneTeamIds, batsmanOneTeams, batsmanOneWon, batsmanOneLost, batsmanOneTied, batsmanOneNoResult,
            batsmanOneMatches, batsmanOneNrr;
    /**
     * Replaced by a new instance on every parsed reply instead of being told its data changed.
     */
    BatsmanOneAdapter batsmanOneAdapter;

    /**
     * Same eight parallel columns as the batsman one lists, filled from the score_batsmen2 array
     * of the reply.
     */
    List<String> batsmanTwoTeamIds, batsmanTwoTeams, batsmanTwoWon, batsmanTwoLost, batsmanTwoTied, batsmanTwoNoResult,
            batsmanTwoMatches, batsmanTwoNrr;

    BatsmanTwoAdapter batsmanTwoAdapter;

    /**
     * Filled from the bowler1_array of the reply, with the same eight keys per row as the batsman
     * arrays.
     */
    List<String> bowlerOneTeamIds, bowlerOneTeams, bowlerOneWon, bowlerOneLost, bowlerOneTied, bowlerOneNoResult,
            bowlerOneMatches, bowlerOneNrr;
    BowlerOneAdapter bowlerOneAdapter;

    /**
     * Filled from the bowler2_array of the reply, with the same eight keys per row.
     */
    List<String> bowlerTwoTeamIds, bowlerTwoTeams, bowlerTwoWon, bowlerTwoLost, bowlerTwoTied, bowlerTwoNoResult,
            bowlerTwoMatches, bowlerTwoNrr;
    BowlerTwoAdapter bowlerTwoAdapter;

    /**
     * Shared by both header listeners; after any header tap, true means both body sections are
     * hidden and false means exactly one of them is shown.
     */
    boolean expanded = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_score, container, false);

        teamANameView = (TextView) rootView.findViewById(R.id.textViewMatchTeamA);
        teamBNameView = (TextView) rootView.findViewById(R.id.textViewMatchTeamB);
        teamAImageView = (CircleImageView) rootView.findViewById(R.id.imageViewTeamA);
        teamBImageView = (CircleImageView) rootView.findViewById(R.id.imageViewTeamB);
        teamAHeaderLayout = (LinearLayout) rootView.findViewById(R.id.layoutTeamA);
        teamBHeaderLayout = (LinearLayout) rootView.findViewById(R.id.layoutTeamB);

        batsmanOneList = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        batsmanTwoList = (RecyclerView) rootView.findViewById(R.id.recycler_view2);

        bowlerOneList = (RecyclerView) rootView.findViewById(R.id.recycler_view5);
        bowlerTwoList = (RecyclerView) rootView.findViewById(R.id.recycler_view6);

        teamABodyLayout = (LinearLayout) rootView.findViewById(R.id.layoutBodyTeamA);
        teamBBodyLayout = (LinearLayout) rootView.findViewById(R.id.layoutBodyTeamB);

        teamAScoreView = (TextView) rootView.findViewById(R.id.textViewMatchTeamAScore);
        teamBScoreView = (TextView) rootView.findViewById(R.id.textViewMatchTeamBScore);

        teamAHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace with the flag at true: tap A sets false and shows A's body; tap A again
                // sets true and hides it. Tap A then tap B: the second tap sees false and hides
                // both bodies instead of switching to B.
                if (expanded) {

                    expanded = false;
                    teamABodyLayout.setVisibility(View.VISIBLE);

                } else {
                    expanded = true;
                    teamABodyLayout.setVisibility(View.GONE);

                }

                // Runs on both branches, so a tap on A never leaves B's body showing.
                teamBBodyLayout.setVisibility(View.GONE);
                // Called whether the tap opened or closed a body; a tap made while an earlier
                // request is pending still toggles the views, but fetchFullScore drops its
                // request.
                fetchFullScore();
            }
        });
        // Mirrors header A on the same flag: from true, B's body is shown and A's hidden; from
        // false, both are hidden whichever body was open.
        teamBHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {

                    expanded = false;
                    teamABodyLayout.setVisibility(View.GONE);
                    teamBBodyLayout.setVisibility(View.VISIBLE);

                } else {
                    expanded = true;
                    teamABodyLayout.setVisibility(View.GONE);
                    teamBBodyLayout.setVisibility(View.GONE);


                }


                fetchFullScore();


            }
        });

        // Names come straight from the arguments; no request is made here, so the tables stay
        // empty until a header is tapped.
        teamANameView.setText(teamAName);
        teamBNameView.setText(teamBName);
        // equals is called on each image URL, so both must be non-null when the view is built,
        // which needs both image keys in the arguments; an empty string skips the load.
        if (!teamAImageUrl.equals("")) {
            // The same team drawable serves as placeholder during the load and as the image when
            // the load fails.
            Picasso.with(getActivity()).load(teamAImageUrl)
                    .placeholder(R.drawable.team)
                    .error(R.drawable.team)
                    .into(teamAImageView);

        }
        if (!teamBImageUrl.equals("")) {
            Picasso.with(getActivity()).load(teamBImageUrl)
                    .placeholder(R.drawable.team)
                    .error(R.drawable.team)
                    .into(teamBImageView);


        }

        return rootView;
    }

    /**
     * Builds a POST request for the full score and queues it only if no earlier request is
     * pending; both listeners release the queue, so the next call can queue again.
     */
    public void fetchFullScore() {

        // The path is appended with no separator, so the base URL from the arguments must already
        // end with a slash.
        String url = apiBaseUrl + "line_api/full_score.php";
        StringRequest stringReq;
        // Volley delivers both listeners on the main thread, which lets them set views directly.
        stringReq = new StringRequest(StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);

                            // All four arrays are read before any view changes, so a reply missing
                            // any of these keys goes straight to the catch and leaves scores and
                            // tables as they were.
                            JSONArray batsmenOneArray = obj.getJSONArray("score_batsmen1");
                            JSONArray batsmenTwoArray = obj.getJSONArray("score_batsmen2");

                            JSONArray bowlerOneArray = obj.getJSONArray("bowler1_array");
                            JSONArray bowlerTwoArray = obj.getJSONArray("bowler2_array");


                            // The score texts are set before any table, so they keep the new
                            // values even when a later row fails to parse.
                            String teamAScore = obj.getString("score_team1");
                            String teamBScore = obj.getString("score_team2");
                            teamAScoreView.setText(teamAScore);
                            teamBScoreView.setText(teamBScore);


                            // The eight lists form one table: index i in each list belongs to the
                            // same row. New lists replace the old ones rather than being cleared,
                            // so a reply never adds to rows already shown. These locals hide the
                            // fields of the same names until their section has parsed, so a row
                            // that fails leaves that section's adapter on its earlier lists.
                            List<String> batsmanOneTeamIds, batsmanOneTeams, batsmanOneWon, batsmanOneLost, batsmanOneTied, batsmanOneNoResult,
                                    batsmanOneMatches, batsmanOneNrr, batsmanTwoTeamIds, batsmanTwoTeams, batsmanTwoWon, batsmanTwoLost,
                                    batsmanTwoTied, batsmanTwoNoResult, batsmanTwoMatches, batsmanTwoNrr, bowlerOneTeamIds, bowlerOneTeams,
                                    bowlerOneWon, bowlerOneLost, bowlerOneTied, bowlerOneNoResult, bowlerOneMatches, bowlerOneNrr,
                                    bowlerTwoTeamIds, bowlerTwoTeams, bowlerTwoWon, bowlerTwoLost, bowlerTwoTied, bowlerTwoNoResult,
                                    bowlerTwoMatches, bowlerTwoNrr;
                            batsmanOneTeamIds = new ArrayList<>();
                            batsmanOneTeams = new ArrayList<>();
                            batsmanOneMatches = new ArrayList<>();
                            batsmanOneWon = new ArrayList<>();
                            batsmanOneLost = new ArrayList<>();
                            batsmanOneTied = new ArrayList<>();
                            batsmanOneNoResult = new ArrayList<>();
                            batsmanOneNrr = new ArrayList<>();

                            // Example: a score_batsmen1 array of three rows gives three entries in
                            // each of the eight lists, and the adapter then reports three items.
                            for (int i = 0; i < batsmenOneArray.length(); i++) {
                                JSONObject batsmenOneObject = batsmenOneArray.getJSONObject(i);
                                // getString throws JSONException when a row lacks one of the eight
                                // keys; the catch then stops the queue and shows the error toast.
                                batsmanOneTeamIds.add(batsmenOneObject.getString("TeamId"));
                                batsmanOneTeams.add(batsmenOneObject.getString("Team"));
                                batsmanOneMatches.add(batsmenOneObject.getString("M"));
                                batsmanOneWon.add(batsmenOneObject.getString("W"));
                                batsmanOneLost.add(batsmenOneObject.getString("L"));
                                batsmanOneTied.add(batsmenOneObject.getString("T"));
                                batsmanOneNoResult.add(batsmenOneObject.getString("NR"));
                                batsmanOneNrr.add(batsmenOneObject.getString("NRR"));
                            }
                            // Assigned only after the loop finishes and before the adapter is
                            // created, since the adapter reads these fields on its first layout.
                            ScoreFragment.this.batsmanOneTeamIds = batsmanOneTeamIds;
                            ScoreFragment.this.batsmanOneTeams = batsmanOneTeams;
                            ScoreFragment.this.batsmanOneMatches = batsmanOneMatches;
                            ScoreFragment.this.batsmanOneWon = batsmanOneWon;
                            ScoreFragment.this.batsmanOneLost = batsmanOneLost;
                            ScoreFragment.this.batsmanOneTied = batsmanOneTied;
                            ScoreFragment.this.batsmanOneNoResult = batsmanOneNoResult;
                            ScoreFragment.this.batsmanOneNrr = batsmanOneNrr;

                            // A new adapter on every reply means no change notification is needed;
                            // setAdapter makes the list rebuild its rows.
                            batsmanOneAdapter = new BatsmanOneAdapter();
                            // A span count of one gives a single column, one team per row.
                            GridLayoutManager teamOnesGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                            batsmanOneList.setLayoutManager(teamOnesGridLayoutManager);
                            batsmanOneList.setAdapter(batsmanOneAdapter);
                            batsmanOneList.setNestedScrollingEnabled(false);


                            // Sections are parsed in order, batsman one, batsman two, bowler one,
                            // bowler two; when a row here fails, batsman one is already showing
                            // its new rows while this section and the ones after it keep their
                            // earlier lists.
                            batsmanTwoTeamIds = new ArrayList<>();
                            batsmanTwoTeams = new ArrayList<>();
                            batsmanTwoMatches = new ArrayList<>();
                            batsmanTwoWon = new ArrayList<>();
                            batsmanTwoLost = new ArrayList<>();
                            batsmanTwoTied = new ArrayList<>();
                            batsmanTwoNoResult = new ArrayList<>();
                            batsmanTwoNrr = new ArrayList<>();

                            for (int i = 0; i < batsmenTwoArray.length(); i++) {
                                JSONObject batsmenTwoObject = batsmenTwoArray.getJSONObject(i);
                                batsmanTwoTeamIds.add(batsmenTwoObject.getString("TeamId"));
                                batsmanTwoTeams.add(batsmenTwoObject.getString("Team"));
                                batsmanTwoMatches.add(batsmenTwoObject.getString("M"));
                                batsmanTwoWon.add(batsmenTwoObject.getString("W"));
                                batsmanTwoLost.add(batsmenTwoObject.getString("L"));
                                batsmanTwoTied.add(batsmenTwoObject.getString("T"));
                                batsmanTwoNoResult.add(batsmenTwoObject.getString("NR"));
                                batsmanTwoNrr.add(batsmenTwoObject.getString("NRR"));
                            }
                            ScoreFragment.this.batsmanTwoTeamIds = batsmanTwoTeamIds;
                            ScoreFragment.this.batsmanTwoTeams = batsmanTwoTeams;
                            ScoreFragment.this.batsmanTwoMatches = batsmanTwoMatches;
                            ScoreFragment.this.batsmanTwoWon = batsmanTwoWon;
                            ScoreFragment.this.batsmanTwoLost = batsmanTwoLost;
                            ScoreFragment.this.batsmanTwoTied = batsmanTwoTied;
                            ScoreFragment.this.batsmanTwoNoResult = batsmanTwoNoResult;
                            ScoreFragment.this.batsmanTwoNrr = batsmanTwoNrr;

                            batsmanTwoAdapter = new BatsmanTwoAdapter();
                            GridLayoutManager teamTwoGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                            batsmanTwoList.setLayoutManager(teamTwoGridLayoutManager);
                            batsmanTwoList.setAdapter(batsmanTwoAdapter);
                            batsmanTwoList.setNestedScrollingEnabled(false);


                            ///Bowler One
                            bowlerOneTeamIds = new ArrayList<>();
                            bowlerOneTeams = new ArrayList<>();
                            bowlerOneMatches = new ArrayList<>();
                            bowlerOneWon = new ArrayList<>();
                            bowlerOneLost = new ArrayList<>();
                            bowlerOneTied = new ArrayList<>();
                            bowlerOneNoResult = new ArrayList<>();
                            bowlerOneNrr = new ArrayList<>();

                            // Same row keys as the batsman arrays; both bowler tables are filled
                            // by the same steps as the batsman tables.
                            for (int i = 0; i < bowlerOneArray.length(); i++) {
                                JSONObject bowlerOneObject = bowlerOneArray.getJSONObject(i);
                                bowlerOneTeamIds.add(bowlerOneObject.getString("TeamId"));
                                bowlerOneTeams.add(bowlerOneObject.getString("Team"));
                                bowlerOneMatches.add(bowlerOneObject.getString("M"));
                                bowlerOneWon.add(bowlerOneObject.getString("W"));
                                bowlerOneLost.add(bowlerOneObject.getString("L"));
                                bowlerOneTied.add(bowlerOneObject.getString("T"));
                                bowlerOneNoResult.add(bowlerOneObject.getString("NR"));
                                bowlerOneNrr.add(bowlerOneObject.getString("NRR"));
                            }
                            ScoreFragment.this.bowlerOneTeamIds = bowlerOneTeamIds;
                            ScoreFragment.this.bowlerOneTeams = bowlerOneTeams;
                            ScoreFragment.this.bowlerOneMatches = bowlerOneMatches;
                            ScoreFragment.this.bowlerOneWon = bowlerOneWon;
                            ScoreFragment.this.bowlerOneLost = bowlerOneLost;
                            ScoreFragment.this.bowlerOneTied = bowlerOneTied;
                            ScoreFragment.this.bowlerOneNoResult = bowlerOneNoResult;
                            ScoreFragment.this.bowlerOneNrr = bowlerOneNrr;

                            // From here the bowler one section is live; only bowler two can still
                            // fail and be left on its earlier lists.
                            bowlerOneAdapter = new BowlerOneAdapter();
                            GridLayoutManager bowlerOneGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                            bowlerOneList.setLayoutManager(bowlerOneGridLayoutManager);
                            bowlerOneList.setAdapter(bowlerOneAdapter);
                            bowlerOneList.setNestedScrollingEnabled(false);

                            ///Bowler Two
                            bowlerTwoTeamIds = new ArrayList<>();
                            bowlerTwoTeams = new ArrayList<>();
                            bowlerTwoMatches = new ArrayList<>();
                            bowlerTwoWon = new ArrayList<>();
                            bowlerTwoLost = new ArrayList<>();
                            bowlerTwoTied = new ArrayList<>();
                            bowlerTwoNoResult = new ArrayList<>();
                            bowlerTwoNrr = new ArrayList<>();

                            for (int i = 0; i < bowlerTwoArray.length(); i++) {
                                JSONObject bowlerTwoObject = bowlerTwoArray.getJSONObject(i);
                                bowlerTwoTeamIds.add(bowlerTwoObject.getString("TeamId"));
                                bowlerTwoTeams.add(bowlerTwoObject.getString("Team"));
                                bowlerTwoMatches.add(bowlerTwoObject.getString("M"));
                                bowlerTwoWon.add(bowlerTwoObject.getString("W"));
                                bowlerTwoLost.add(bowlerTwoObject.getString("L"));
                                bowlerTwoTied.add(bowlerTwoObject.getString("T"));
                                bowlerTwoNoResult.add(bowlerTwoObject.getString("NR"));
                                bowlerTwoNrr.add(bowlerTwoObject.getString("NRR"));
                            }
                            ScoreFragment.this.bowlerTwoTeamIds = bowlerTwoTeamIds;
                            ScoreFragment.this.bowlerTwoTeams = bowlerTwoTeams;
                            ScoreFragment.this.bowlerTwoMatches = bowlerTwoMatches;
                            ScoreFragment.this.bowlerTwoWon = bowlerTwoWon;
                            ScoreFragment.this.bowlerTwoLost = bowlerTwoLost;
                            ScoreFragment.this.bowlerTwoTied = bowlerTwoTied;
                            ScoreFragment.this.bowlerTwoNoResult = bowlerTwoNoResult;
                            ScoreFragment.this.bowlerTwoNrr = bowlerTwoNrr;

                            // Last section; reaching the next step means every table now shows
                            // this reply's rows.
                            bowlerTwoAdapter = new BowlerTwoAdapter();
                            GridLayoutManager bowlerTwoGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                            bowlerTwoList.setLayoutManager(bowlerTwoGridLayoutManager);
                            bowlerTwoList.setAdapter(bowlerTwoAdapter);
                            bowlerTwoList.setNestedScrollingEnabled(false);

                            // Stopping and dropping the queue after success lets the next header
                            // tap create a fresh queue and send a new request.
                            if (requestQueue != null) {
                                requestQueue.stop();
                                requestQueue = null;
                            }

                        } catch (JSONException e) {
                            // Parse failure also releases the queue, so a later tap can retry; the
                            // texts and tables already updated stay as they are.
                            requestQueue.stop();
                            requestQueue = null;
                            Toast.makeText(getActivity(), "Error load data!1", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached on a network failure, an HTTP error status, or the single
                        // attempt timing out; the queue is released the same way so a later tap
                        // can retry.
                        requestQueue.stop();
                        requestQueue = null;
                        Toast.makeText(getActivity(), "Error load data!3", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // For a POST, Volley sends this map as the form-encoded request body.
                Map<String, String> params = new HashMap<>();
                params.put("type", "score");
                // Always "1", since onCreate sets matchTypeParam regardless of the arguments.
                params.put("match_type", matchTypeParam);
                params.put("MatchId", matchId);


                return params;
            }
        };
        // When a request is still pending, the request built above is never added and is simply
        // discarded.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
            // Tagged with the fragment so cancelAll in onDestroy matches exactly this request.
            stringReq.setTag(this);
            // Not cached, so every tap fetches a current score from the server.
            stringReq.setShouldCache(false);
            // 20000 ms timeout with zero retries and a backoff multiplier of 1.0 gives exactly one
            // attempt; a silent server reaches the error listener after about twenty seconds.
            stringReq.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    1.0F));
            requestQueue.add(stringReq);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments every match field stays null, and onCreateView then fails on its first
        // image URL check.
        Bundle bundle = getArguments();
        if (bundle != null) {
            teamAImageUrl = bundle.getString("MatchTeamAImage");
            teamBImageUrl = bundle.getString("MatchTeamBImage");
            matchId = bundle.getString("MatchId");
            matchTime = bundle.getString("MatchTime");
            matchNumber = bundle.getString("MatchNumber");
            matchType = bundle.getString("MatchType");
            matchVenue = bundle.getString("MatchVenue");
            matchToss = bundle.getString("MatchToss");
            matchSeries = bundle.getString("MatchSeries");
            teamAName = bundle.getString("MatchTeamA");
            teamBName = bundle.getString("MatchTeamB");
            // Base URL for the score endpoint, read under the key "au"; fetchFullScore appends the
            // endpoint path to it.
            apiBaseUrl = bundle.getString("au");

        }
        // Set after the bundle is read, so no argument can change the match_type sent to the
        // server.
        matchTypeParam = "1";

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reply still pending would reach a fragment that has left its activity.
        if (requestQueue != null) {
            // cancelAll uses the tag set in fetchFullScore, and stop ends the queue's threads; the
            // field is left non-null here.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }


    //BatsmanOneAdapter
    class BatsmanOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The argument is the adapter position, so each row gets its own view type and a holder is
         * only ever rebound at the position it was created for; that is why bindRow can hide the
         * header on later rows without restoring it on row 0.
         */
        @Override
        public int getItemViewType(int viewType) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType here equals the row position, passed on unused.
            return createHolder(parent, viewType);
        }

        /**
         * The row layout is inflated with attachToRoot false, since RecyclerView attaches the row
         * itself.
         */
        public BatsmanOneAdapter.BatsmanOneHolder createHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.batsman_score_list_view, parent, false);

            return new BatsmanOneAdapter.BatsmanOneHolder(view);
        }

        @Override
        public int getItemCount() {
            // Any of the eight lists would do, since the parsing loop adds exactly one entry to
            // each per row.
            return batsmanOneTeamIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((BatsmanOneHolder) holder, position);
        }

        /**
         * Reads the fragment's current list fields at bind time; a position past their size would
         * throw, which the equal list lengths and getItemCount rule out.
         */
        public void bindRow(BatsmanOneAdapter.BatsmanOneHolder holder, int position) {
            holder.teamName.setText(batsmanOneTeams.get(position));
            holder.matches.setText(batsmanOneMatches.get(position));
            holder.won.setText(batsmanOneWon.get(position));
            holder.lost.setText(batsmanOneLost.get(position));
            holder.tied.setText(batsmanOneTied.get(position));
            holder.noResult.setText(batsmanOneNoResult.get(position));
            holder.nrr.setText(batsmanOneNrr.get(position));

            // Only row 0 keeps the column header from the row layout, so each table shows one
            // header above all its rows.
            if (position != 0) {
                holder.headerLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyLayout.getLayoutParams();
                // setMargins takes pixels: a 1 px top margin leaves a thin gap between rows once
                // their headers are hidden.
                params.setMargins(0, 1, 0, 0);
                holder.bodyLayout.setLayoutParams(params);
            }
        }

        /**
         * Every id looked up here must exist in the inflated layout, or the matching field is null
         * and bindRow throws when setting its text.
         */
        class BatsmanOneHolder extends RecyclerView.ViewHolder {
            TextView teamName, matches, won, lost, tied, noResult, points, nrr;
            LinearLayout headerLayout, bodyLayout;

            BatsmanOneHolder(View itemView) {
                super(itemView);
                teamName = (TextView) itemView.findViewById(R.id.textViewPTTeam);
                matches = (TextView) itemView.findViewById(R.id.textViewPTMatch);
                won = (TextView) itemView.findViewById(R.id.textViewPTWon);
                lost = (TextView) itemView.findViewById(R.id.textViewPTLost);
                tied = (TextView) itemView.findViewById(R.id.textViewPTTied);
                noResult = (TextView) itemView.findViewById(R.id.textViewPTNR);
                points = (TextView) itemView.findViewById(R.id.textViewPTPts);
                nrr = (TextView) itemView.findViewById(R.id.textViewPTNRR);
                headerLayout = (LinearLayout) itemView.findViewById(R.id.layoutHeader);
                bodyLayout = (LinearLayout) itemView.findViewById(R.id.layoutBody);
            }
        }
    }

    //BatsmanTwoAdapter
    class BatsmanTwoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Position is used as the view type, as in BatsmanOneAdapter, so hidden headers never
         * carry over to row 0.
         */
        @Override
        public int getItemViewType(int viewType) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BatsmanTwoAdapter.BatsmanTwoHolder createHolder(ViewGroup parent, int viewType) {

            // Uses the same row layout as BatsmanOneAdapter, so both batsman tables share one look
            // and one set of view ids.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.batsman_score_list_view, parent, false);

            return new BatsmanTwoAdapter.BatsmanTwoHolder(view);
        }

        @Override
        public int getItemCount() {
            // Equal to the size of every batsman two list, since each parsed row adds one entry to
            // all eight.
            return batsmanTwoTeamIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((BatsmanTwoHolder) holder, position);
        }

        public void bindRow(BatsmanTwoAdapter.BatsmanTwoHolder holder, int position) {
            holder.teamName.setText(batsmanTwoTeams.get(position));
            holder.matches.setText(batsmanTwoMatches.get(position));
            holder.won.setText(batsmanTwoWon.get(position));
            holder.lost.setText(batsmanTwoLost.get(position));
            holder.tied.setText(batsmanTwoTied.get(position));
            holder.noResult.setText(batsmanTwoNoResult.get(position));
            holder.nrr.setText(batsmanTwoNrr.get(position));

            // Row 0 keeps its header; the other rows hide it and take a 1 px top margin instead.
            if (position != 0) {
                holder.headerLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyLayout.getLayoutParams();
                params.setMargins(0, 1, 0, 0);
                holder.bodyLayout.setLayoutParams(params);
            }
        }

        /**
         * Looks up the same ids as BatsmanOneHolder; the row layout must define all of them.
         */
        class BatsmanTwoHolder extends RecyclerView.ViewHolder {
            TextView teamName, matches, won, lost, tied, noResult, points, nrr;
            LinearLayout headerLayout, bodyLayout;

            BatsmanTwoHolder(View itemView) {
                super(itemView);
                teamName = (TextView) itemView.findViewById(R.id.textViewPTTeam);
                matches = (TextView) itemView.findViewById(R.id.textViewPTMatch);
                won = (TextView) itemView.findViewById(R.id.textViewPTWon);
                lost = (TextView) itemView.findViewById(R.id.textViewPTLost);
                tied = (TextView) itemView.findViewById(R.id.textViewPTTied);
                noResult = (TextView) itemView.findViewById(R.id.textViewPTNR);
                points = (TextView) itemView.findViewById(R.id.textViewPTPts);
                nrr = (TextView) itemView.findViewById(R.id.textViewPTNRR);
                headerLayout = (LinearLayout) itemView.findViewById(R.id.layoutHeader);
                bodyLayout = (LinearLayout) itemView.findViewById(R.id.layoutBody);
            }
        }
    }

    //BowlerOneAdapter
    class BowlerOneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Position is used as the view type here too, so each bowler row keeps its own holder.
         */
        @Override
        public int getItemViewType(int viewType) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BowlerOneAdapter.BowlerOneHolder createHolder(ViewGroup parent, int viewType) {

            // The bowler layout is a different file from the batsman layout but must define the
            // same view ids the holder looks up.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bowler_list_view, parent, false);

            return new BowlerOneAdapter.BowlerOneHolder(view);
        }

        @Override
        public int getItemCount() {
            // Counts the team names rather than the team ids; both lists have the same length
            // because each parsed row adds one entry to every list.
            return bowlerOneTeams.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((BowlerOneAdapter.BowlerOneHolder) holder, position);
        }

        public void bindRow(BowlerOneAdapter.BowlerOneHolder holder, int position) {
            holder.teamName.setText(bowlerOneTeams.get(position));
            holder.matches.setText(bowlerOneMatches.get(position));
            holder.won.setText(bowlerOneWon.get(position));
            holder.lost.setText(bowlerOneLost.get(position));
            holder.tied.setText(bowlerOneTied.get(position));
            holder.noResult.setText(bowlerOneNoResult.get(position));
            holder.nrr.setText(bowlerOneNrr.get(position));

            // Same header rule as the batsman tables: only row 0 shows the column header.
            if (position != 0) {
                holder.headerLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyLayout.getLayoutParams();
                params.setMargins(0, 1, 0, 0);
                holder.bodyLayout.setLayoutParams(params);
            }
        }

        /**
         * Field set and ids match the batsman holders; only the inflated layout differs.
         */
        class BowlerOneHolder extends RecyclerView.ViewHolder {
            TextView teamName, matches, won, lost, tied, noResult, points, nrr;
            LinearLayout headerLayout, bodyLayout;

            BowlerOneHolder(View itemView) {
                super(itemView);
                teamName = (TextView) itemView.findViewById(R.id.textViewPTTeam);
                matches = (TextView) itemView.findViewById(R.id.textViewPTMatch);
                won = (TextView) itemView.findViewById(R.id.textViewPTWon);
                lost = (TextView) itemView.findViewById(R.id.textViewPTLost);
                tied = (TextView) itemView.findViewById(R.id.textViewPTTied);
                noResult = (TextView) itemView.findViewById(R.id.textViewPTNR);
                points = (TextView) itemView.findViewById(R.id.textViewPTPts);
                nrr = (TextView) itemView.findViewById(R.id.textViewPTNRR);
                headerLayout = (LinearLayout) itemView.findViewById(R.id.layoutHeader);
                bodyLayout = (LinearLayout) itemView.findViewById(R.id.layoutBody);
            }
        }
    }

    //BowlerTwoAdapter
    class BowlerTwoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Position is used as the view type, matching the other three adapters.
         */
        @Override
        public int getItemViewType(int viewType) {
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public BowlerTwoAdapter.BowlerTwoHolder createHolder(ViewGroup parent, int viewType) {

            // Inflates the same bowler layout as BowlerOneAdapter.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bowler_list_view, parent, false);

            return new BowlerTwoAdapter.BowlerTwoHolder(view);
        }

        @Override
        public int getItemCount() {
            // The ids list sets the row count; every bowler two list holds one entry per parsed
            // row.
            return bowlerTwoTeamIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((BowlerTwoAdapter.BowlerTwoHolder) holder, position);
        }

        public void bindRow(BowlerTwoAdapter.BowlerTwoHolder holder, int position) {
            holder.teamName.setText(bowlerTwoTeams.get(position));
            holder.matches.setText(bowlerTwoMatches.get(position));
            holder.won.setText(bowlerTwoWon.get(position));
            holder.lost.setText(bowlerTwoLost.get(position));
            holder.tied.setText(bowlerTwoTied.get(position));
            holder.noResult.setText(bowlerTwoNoResult.get(position));
            holder.nrr.setText(bowlerTwoNrr.get(position));

            // Rows after the first hide their header and take a 1 px top margin.
            if (position != 0) {
                holder.headerLayout.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bodyLayout.getLayoutParams();
                params.setMargins(0, 1, 0, 0);
                holder.bodyLayout.setLayoutParams(params);
            }
        }

        /**
         * Needs the same ids in the bowler layout as BowlerOneHolder.
         */
        class BowlerTwoHolder extends RecyclerView.ViewHolder {
            TextView teamName, matches, won, lost, tied, noResult, points, nrr;
            LinearLayout headerLayout, bodyLayout;

            BowlerTwoHolder(View itemView) {
                super(itemView);
                teamName = (TextView) itemView.findViewById(R.id.textViewPTTeam);
                matches = (TextView) itemView.findViewById(R.id.textViewPTMatch);
                won = (TextView) itemView.findViewById(R.id.textViewPTWon);
                lost = (TextView) itemView.findViewById(R.id.textViewPTLost);
                tied = (TextView) itemView.findViewById(R.id.textViewPTTied);
                noResult = (TextView) itemView.findViewById(R.id.textViewPTNR);
                points = (TextView) itemView.findViewById(R.id.textViewPTPts);
                nrr = (TextView) itemView.findViewById(R.id.textViewPTNRR);
                headerLayout = (LinearLayout) itemView.findViewById(R.id.layoutHeader);
                bodyLayout = (LinearLayout) itemView.findViewById(R.id.layoutBody);
            }
        }
    }


}
