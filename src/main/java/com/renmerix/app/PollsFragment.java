/*
 * Shows a two-team poll for one match and lets the user vote once. Match details and the server
 * root arrive as fragment arguments in onCreate, and onCreateView fills in the team names and
 * logos. loadPoll reads the locally stored vote for the match and either shows the tick or
 * attaches tap handlers. It then POSTs to the poll endpoint and fills in percentages and vote
 * counts, which are shown only after a vote or once the match is complete. submitVote posts a
 * choice and, on success, saves it in the local store and runs loadPoll again to redraw; one
 * request queue, made on first use and stopped in onDestroy, carries both calls.
 */
package com.renmerix.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PollsFragment extends Fragment
{
    private View rootView;
    TextView teamANameView, teamBNameView, teamAPercent, teamBPercent, teamAVotes, teamBVotes;
    LinearLayout teamALayout, teamBLayout, pollsLayout;
    ImageView teamACheck, teamBCheck;
    CircleImageView teamAImage, teamBImage;
    ProgressBar progressBar;
    /**
     * Local record of votes per match id; a non-empty list from getTeams means this device has
     * already voted on that match.
     */
    PollDatabaseHelper voteStore;
    ConnectionDetector networkChecker;
    /**
     * matchStatus is not taken from the arguments; it is filled only from the poll reply's "ms"
     * field, and the tap handlers read it.
     */
    String matchStatus, teamAImageUrl, teamBImageUrl, matchId, matchTime, matchNumber, matchType, matchVenue;
    String matchToss, matchSeries, teamAName, teamBName, teamAScore, teamBScore;
    boolean pollsInitialized = false;
    String baseUrl, emptyText = "";
    private RequestQueue requestQueue;
    /**
     * True from the moment a vote is sent until either of its listeners runs; it keeps a second
     * tap from sending a duplicate vote.
     */
    boolean voteSending = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both helpers take the activity as their context.
        voteStore = new PollDatabaseHelper(getActivity());
        networkChecker = new ConnectionDetector(getActivity());
        Bundle receivePollData = getArguments();

        // Every key is read as a string; a missing key leaves that field null.
        if (receivePollData != null)
        {
            teamAImageUrl = receivePollData.getString("MatchTeamAImage");
            teamBImageUrl = receivePollData.getString("MatchTeamBImage");
            matchId = receivePollData.getString("MatchId");
            matchTime = receivePollData.getString("MatchTime");
            matchNumber = receivePollData.getString("MatchNumber");
            matchType = receivePollData.getString("MatchType");
            matchVenue = receivePollData.getString("MatchVenue");
            matchToss = receivePollData.getString("MatchToss");
            matchSeries = receivePollData.getString("MatchSeries");
            teamAName = receivePollData.getString("MatchTeamA");
            teamBName = receivePollData.getString("MatchTeamB");
            teamAScore = receivePollData.getString("MatchTeamAScore");
            teamBScore = receivePollData.getString("MatchTeamBScore");
            baseUrl = receivePollData.getString("au");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);

        teamANameView = (TextView) rootView.findViewById(R.id.textViewMatchTeamA);
        teamBNameView = (TextView) rootView.findViewById(R.id.textViewMatchTeamB);
        teamAPercent = (TextView) rootView.findViewById(R.id.textViewMatchTeamAPer);
        teamBPercent = (TextView) rootView.findViewById(R.id.textViewMatchTeamBPer);
        teamAVotes = (TextView) rootView.findViewById(R.id.textViewMatchTeamAVote);
        teamBVotes = (TextView) rootView.findViewById(R.id.textViewMatchTeamBVote);
        teamAImage = (CircleImageView) rootView.findViewById(R.id.imageViewTeamA);
        teamBImage = (CircleImageView) rootView.findViewById(R.id.imageViewTeamB);
        teamACheck = (ImageView) rootView.findViewById(R.id.imageViewTeamACheck);
        teamBCheck = (ImageView) rootView.findViewById(R.id.imageViewTeamBCheck);
        teamALayout = (LinearLayout) rootView.findViewById(R.id.layoutTeamA);
        teamBLayout = (LinearLayout) rootView.findViewById(R.id.layoutTeamB);
        pollsLayout = (LinearLayout) rootView.findViewById(R.id.layoutPollsMain);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        teamANameView.setText(teamAName);
        teamBNameView.setText(teamBName);

        // An empty URL skips Picasso and keeps the layout's own image; with a URL, the team
        // drawable shows while loading and on failure.
        if (!teamAImageUrl.equals(""))
        {
            Picasso.with(getActivity()).load(teamAImageUrl).placeholder(R.drawable.team).error(R.drawable.team).into(teamAImage);
        }

        if (!teamBImageUrl.equals(""))
        {
            Picasso.with(getActivity()).load(teamBImageUrl).placeholder(R.drawable.team).error(R.drawable.team).into(teamBImage);
        }

        return rootView;
    }

    /**
     * Also called after a successful vote, so each step has to work whether or not a vote is
     * stored.
     */
    public void loadPoll()
    {
        //show already selected team
        ArrayList<String> selectedTeam = voteStore.getTeams(matchId);

        // Only the first stored entry is checked; a value other than "team_a" or "team_b" shows
        // neither tick.
        if (selectedTeam.size() != 0)
        {
            if (selectedTeam.get(0).equals("team_a"))
            {
                teamACheck.setVisibility(View.VISIBLE);
                teamBCheck.setVisibility(View.INVISIBLE);
            }
            else if (selectedTeam.get(0).equals("team_b"))
            {
                teamBCheck.setVisibility(View.VISIBLE);
                teamACheck.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Tap handlers are attached only when no vote is stored. They are not removed after
            // voting, so each one checks the store again before sending.
            teamALayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (voteStore.getTeams(matchId).size() == 0)
                    {
                        //only allow for soon matches
                        if (!matchStatus.equals("complete"))
                        {
                            // Sends only when the status from the last poll reply is anything
                            // other than "complete".
                            submitVote("team_a");
                        }
                    }
                }
            });

            teamBLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (voteStore.getTeams(matchId).size() == 0)
                    {
                        //only allow for soon matches
                        if (matchStatus.equals("complete"))
                        {

                        }
                        else
                        {
                            // Same rule as for team A, written as an empty "complete" branch with
                            // the vote in the else.
                            submitVote("team_b");
                        }
                    }
                }
            });
        }

        // Loading state: the spinner is on, the poll is hidden, and all four figures stay hidden
        // until the reply decides whether to show them.
        progressBar.setVisibility(View.VISIBLE);
        pollsLayout.setVisibility(View.GONE);

        teamAPercent.setVisibility(View.INVISIBLE);
        teamBPercent.setVisibility(View.INVISIBLE);
        teamAVotes.setVisibility(View.INVISIBLE);
        teamBVotes.setVisibility(View.INVISIBLE);

        // When offline, the spinner is hidden but the poll stays hidden as well, so only the toast
        // reports the problem.
        if (!networkChecker.isOnline())
        {
            Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        String fetchPollURL = baseUrl + "line_api/fetch_poll.php";

        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                fetchPollURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            JSONObject jObject = new JSONObject(response);
                            String status = jObject.getString("status");
                            String message = jObject.getString("message");

                            // Any status other than exactly "Success" counts as failure, and the
                            // poll layout stays hidden.
                            if (!status.equals("Success"))
                            {
                                Toast.makeText(getActivity(), "Error!", Toast.LENGTH_LONG).show();
                                progressBar.setVisibility(View.INVISIBLE);
                                return;
                            }
                            else
                            {
                                progressBar.setVisibility(View.INVISIBLE);
                                pollsLayout.setVisibility(View.VISIBLE);

                                // Read when the reply arrives, so it reflects any vote saved while
                                // the request was in flight.
                                ArrayList<String> votedTeam = voteStore.getTeams(matchId);
                                String percentageA = jObject.getString("p1");
                                String percentageB = jObject.getString("p2");
                                String votesA = jObject.getString("v1");
                                String votesB = jObject.getString("v2");
                                // Kept in the field so the tap handlers can refuse votes on a
                                // completed match.
                                matchStatus = jObject.getString("ms");

                                // Figures stay hidden until this device has voted.
                                if (votedTeam.size() == 0)
                                {
                                    teamAPercent.setVisibility(View.INVISIBLE);
                                    teamBPercent.setVisibility(View.INVISIBLE);
                                    teamAVotes.setVisibility(View.INVISIBLE);
                                    teamBVotes.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    teamAPercent.setVisibility(View.VISIBLE);
                                    teamBPercent.setVisibility(View.VISIBLE);
                                    teamAVotes.setVisibility(View.VISIBLE);
                                    teamBVotes.setVisibility(View.VISIBLE);

                                    teamAPercent.setText(percentageA);
                                    teamBPercent.setText(percentageB);
                                    teamAVotes.setText(votesA);
                                    teamBVotes.setText(votesB);
                                }

                                //only allow for soon matches
                                if (matchStatus.equals("complete"))
                                {
                                    // Reached only for a completed match: the figures show even
                                    // when no vote is stored, overriding the hiding just above.
                                    teamAPercent.setVisibility(View.VISIBLE);
                                    teamBPercent.setVisibility(View.VISIBLE);
                                    teamAVotes.setVisibility(View.VISIBLE);
                                    teamBVotes.setVisibility(View.VISIBLE);

                                    teamAPercent.setText(percentageA);
                                    teamBPercent.setText(percentageB);
                                    teamAVotes.setText(votesA);
                                    teamBVotes.setText(votesB);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            // A reply that is not JSON, or lacks one of the keys read above, ends
                            // here with the spinner hidden and the poll still hidden.
                            Toast.makeText(getActivity(), "Error!", Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        Toast.makeText(getActivity(), "Error!", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> votePollParam = new HashMap<>();
                // Fetching and voting send the same "type" value; the vote request differs only by
                // its extra "team" field.
                votePollParam.put("type", "pol");
                votePollParam.put("match_id", matchId);
                return votePollParam;
            }
        };

        // One request queue serves every call; it is stopped when the fragment is destroyed, and
        // what is still pending then is cancelled.
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        // This tag is what cancelAll(this) in onDestroy matches.
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Sends one vote; selectedTeam is "team_a" or "team_b" as passed by the tap handlers, and it
     * is stored locally only after the server answers "Success".
     */
    public void submitVote(final String selectedTeam)
    {
        if (!networkChecker.isOnline())
        {
            Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // A vote on its way blocks another until its reply arrives, as the store is still empty.
        if (voteSending)
        {
            return;
        }
        voteSending = true;

        String submitVoteURL = baseUrl + "line_api/fetch_poll_request.php";

        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                submitVoteURL,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // Cleared before parsing, so a rejected or unreadable reply still lets the
                        // user tap again.
                        voteSending = false;
                        try
                        {
                            JSONObject jObject = new JSONObject(response);
                            String status = jObject.getString("status");
                            String message = jObject.getString("message");

                            if (status.equals("Success"))
                            {
                                // Saving before loadPoll lets the redraw find the vote, show the
                                // tick and reveal the figures.
                                voteStore.savePoll(matchId, selectedTeam);
                                loadPoll();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), "Error Vote!", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(getActivity(), "Error Vote!", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A network or server failure also clears the flag, so a retry tap is
                        // possible.
                        voteSending = false;
                        Toast.makeText(getActivity(), "Error Vote!", Toast.LENGTH_LONG).show();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> votePollParam = new HashMap<>();
                votePollParam.put("type", "pol");
                votePollParam.put("match_id", matchId);
                // The same string is saved to the local store when the server accepts the vote.
                votePollParam.put("team", selectedTeam);
                return votePollParam;
            }
        };

        // Shares the queue with loadPoll and creates it if this call comes first.
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        stringRequest.setTag(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A reply still pending would reach a fragment that has left its activity.
        if (requestQueue != null)
        {
            // Fetches and votes are both tagged with this fragment, so both are dropped; a
            // cancelled vote never reaches its listener and is therefore not saved locally.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
