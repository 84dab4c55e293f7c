/*
 * Shows one cricket match's live line. onCreate copies the match details and the server base from
 * the fragment arguments, and onCreateView binds the views, writes the header and starts the first
 * poll. Each reply to fetchLiveLine fills the score, batsman, bowler, session and rate views, and
 * it rebuilds the row of last-ball chips only when the "lb" text has changed. The listener then
 * queues the next request itself. After a Success reply it does so only while the match state is
 * not "RESULT", and after a parse failure or a network error it does so while autoRefresh is true.
 * onDestroy cancels this fragment's pending requests and stops the shared queue.
 */
package com.renmerix.app;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLineFragment extends Fragment {

    private View rootView;

    /**
     * View references are bound once in onCreateView and written from the Volley listener on the
     * main thread; they stay valid only while this view hierarchy exists.
     */
    CircleImageView teamALogo,teamBLogo;
    TextView matchTitleView,matchTeamAView,matchTeamBView,matchTimeView,matchStatusView,scoreTeamAView,scoreTeamBView,
            favouriteView,favouriteRate1View,favouriteRate2View,recentBallView,bowlerView,lastWicketView,batsman1View,
            batsman1RunsView,batsman1BallsView,batsman2View,batsman2RunsView,batsman2BallsView;
    TextView sessionView,sessionNotView,sessionYesView,runXBallNotView,runXBallYesView;
    TextView playTeamView,playTeamScoreView,playTeamOversView,playTeamRunRateView,targetView,target2View,rrrView,rrr2View,
            remainRunView,remainBallView;
    LinearLayout lastBallLayout,remainBallRunLayout;
    /**
     * matchState comes from the arguments and never changes here; the value "RESULT" keeps the
     * argument scores on screen and stops re-polling after a Success reply.
     */
    String teamAImageUrl,teamBImageUrl,matchState;
    String matchId,matchTime,matchNumber,matchType,matchVenue,matchToss,matchSeries,matchTeamA,matchTeamB,matchTeamAName,
            matchTeamBName,matchTeamAScore,matchTeamBScore;
    /**
     * Checked before a Success reply is applied and before each re-request; once stopAutoRefresh
     * clears it, no further request is queued from a listener and later replies leave the views
     * alone.
     */
    boolean autoRefresh = true;
    /**
     * lastBallsKey holds the "lb" text last drawn as chips, so an unchanged value on the next poll
     * skips the rebuild.
     */
    String lastBallsKey = "", lastRecentBall = "";
    /**
     * Server root from the "au" argument; request paths are appended to it with no separator, so
     * it is expected to end with "/".
     */
    String baseUrl;
    /**
     * Created on the first fetch and reused by every later poll, so all of this fragment's
     * requests share one queue that onDestroy can cancel and stop.
     */
    private RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_line, container, false);

        teamALogo = (CircleImageView) rootView.findViewById(R.id.imageViewTeamA);
        teamBLogo = (CircleImageView) rootView.findViewById(R.id.imageViewTeamB);
        matchTitleView = (TextView) rootView.findViewById(R.id.textViewMatchTitle);
        matchTeamAView = (TextView) rootView.findViewById(R.id.textViewMatchTeamA);
        matchTeamBView = (TextView) rootView.findViewById(R.id.textViewMatchTeamB);
        matchTimeView = (TextView) rootView.findViewById(R.id.textViewMatchTime);
        matchStatusView = (TextView) rootView.findViewById(R.id.textViewMatchStatus);
        scoreTeamAView = (TextView) rootView.findViewById(R.id.textViewMatchScoreTeamA);
        scoreTeamBView = (TextView) rootView.findViewById(R.id.textViewMatchScoreTeamB);
        favouriteView = (TextView) rootView.findViewById(R.id.textViewFavourite);
        favouriteRate1View = (TextView) rootView.findViewById(R.id.textViewFavouriteRate1);
        favouriteRate2View = (TextView) rootView.findViewById(R.id.textViewFavouriteRate2);
        recentBallView = (TextView) rootView.findViewById(R.id.textViewRecentBall);
        bowlerView = (TextView) rootView.findViewById(R.id.textViewBowler);
        lastWicketView = (TextView) rootView.findViewById(R.id.textViewLastWicket);
        batsman1View = (TextView) rootView.findViewById(R.id.textViewBatsman1);
        batsman1RunsView = (TextView) rootView.findViewById(R.id.textViewBatsman1Runs);
        batsman1BallsView = (TextView) rootView.findViewById(R.id.textViewBatsman1Balls);
        batsman2View = (TextView) rootView.findViewById(R.id.textViewBatsman2);
        batsman2RunsView = (TextView) rootView.findViewById(R.id.textViewBatsman2Runs);
        batsman2BallsView = (TextView) rootView.findViewById(R.id.textViewBatsman2Balls);

        sessionView = (TextView) rootView.findViewById(R.id.textViewSession);
        sessionNotView = (TextView) rootView.findViewById(R.id.textViewSessionNot);
        sessionYesView = (TextView) rootView.findViewById(R.id.textViewSessionYes);

        runXBallNotView = (TextView) rootView.findViewById(R.id.textViewRunXBallNot);
        runXBallYesView = (TextView) rootView.findViewById(R.id.textViewRunXBallYes);

        playTeamView = (TextView) rootView.findViewById(R.id.textViewPlayTeam);
        playTeamScoreView = (TextView) rootView.findViewById(R.id.textViewPlayTeamScore);
        playTeamOversView = (TextView) rootView.findViewById(R.id.textViewPlayTeamOvers);
        playTeamRunRateView = (TextView) rootView.findViewById(R.id.textViewPlayTeamRunRate);
        targetView = (TextView) rootView.findViewById(R.id.textViewTarget);
        target2View = (TextView) rootView.findViewById(R.id.textViewTarget2);
        rrrView = (TextView) rootView.findViewById(R.id.textViewRRR);
        rrr2View = (TextView) rootView.findViewById(R.id.textViewRRR2);
        remainRunView = (TextView) rootView.findViewById(R.id.textViewRemainRun);
        remainBallView = (TextView) rootView.findViewById(R.id.textViewRemainBall);

        lastBallLayout = (LinearLayout) rootView.findViewById(R.id.layoutLastBall);
        remainBallRunLayout = (LinearLayout) rootView.findViewById(R.id.layoutRemainBallRun);

        matchTitleView.setText(matchNumber);
        matchTeamAView.setText(matchTeamA);
        matchTeamBView.setText(matchTeamB);
        matchTimeView.setText(matchTime);
        // Left blank until the first Success reply writes its "Comment" text here.
        matchStatusView.setText("");
        scoreTeamAView.setText(matchTeamAScore);
        scoreTeamBView.setText(matchTeamBScore);

        // Picasso shows the team drawable while the image loads and keeps it if the load fails.
        if(!teamAImageUrl.equals(""))
            Picasso.with(getActivity()).load(teamAImageUrl).placeholder(R.drawable.team).error(R.drawable.team).into(teamALogo);

        if(!teamBImageUrl.equals(""))
            Picasso.with(getActivity()).load(teamBImageUrl).placeholder(R.drawable.team).error(R.drawable.team).into(teamBLogo);

        // Starts the chain; each reply or error decides whether the next request is queued.
        fetchLiveLine();

        return rootView;
    }

    /**
     * Builds a GET for the live line of matchId, then adds it to the shared queue. For example,
     * with matchId "42" the URL ends in "line_api/line.php?MatchId=42". Each call queues exactly
     * one request, and the next poll comes only from its listener.
     */
    public void fetchLiveLine() {

        String url = baseUrl+"line_api/line.php?MatchId="+matchId;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any missing key below makes getString throw JSONException. The
                            // remaining views are then skipped, and views already written keep
                            // their new text, before the catch re-polls.
                            JSONObject object = new JSONObject(response);

                            String status = object.getString("status");
                            // Read only so that a reply without "message" fails parsing like any
                            // other malformed reply.
                            object.getString("message");

                            // A reply with another status, or any reply after stopAutoRefresh,
                            // leaves every view unchanged but still reaches the re-poll check
                            // below.
                            if(status.equals("Success") && autoRefresh){

                                favouriteView.setText(object.getString("TeamFavourite"));
                                favouriteRate1View.setText(object.getString("TeamFavouriteRate1"));
                                favouriteRate2View.setText(object.getString("TeamFavouriteRate2"));
                                recentBallView.setText(object.getString("RecentBall"));

                                if(!lastRecentBall.equals(object.getString("RecentBall"))){

                                    lastRecentBall = object.getString("RecentBall");
                                }

                                bowlerView.setText("Bowler: "+object.getString("Bowler"));
                                lastWicketView.setText("Last Wicket: "+object.getString("LastWicket"));
                                batsman1View.setText(object.getString("Batsman1"));
                                batsman1RunsView.setText(object.getString("Batsman1Runs"));
                                batsman1BallsView.setText(object.getString("Batsman1Balls"));
                                batsman2View.setText(object.getString("Batsman2"));
                                batsman2RunsView.setText(object.getString("Batsman2Runs"));
                                batsman2BallsView.setText(object.getString("Batsman2Balls"));

                                sessionView.setText(object.getString("Session"));
                                sessionNotView.setText(object.getString("SessionNot"));
                                sessionYesView.setText(object.getString("SessionYes"));
                                runXBallNotView.setText(object.getString("RunXBallNot"));
                                runXBallYesView.setText(object.getString("RunXBallYes"));

                                playTeamView.setText(object.getString("PlayTeam"));
                                playTeamScoreView.setText(object.getString("PlayTeamScore"));
                                playTeamOversView.setText(object.getString("PlayTeamOvers"));
                                playTeamRunRateView.setText(object.getString("PlayTeamRunRate"));

                                // After a result, the final scores passed in through the arguments
                                // stay and the live ones are ignored.
                                if(!matchState.equals("RESULT")){
                                    scoreTeamAView.setText(object.getString("ScoreTeamA"));
                                    scoreTeamBView.setText(object.getString("ScoreTeamB"));
                                }
                                matchStatusView.setText(object.getString("Comment"));

                                targetView.setText(object.getString("t"));
                                target2View.setText(object.getString("t"));

                                rrrView.setText(object.getString("rrr"));
                                rrr2View.setText(object.getString("rrr"));

                                remainBallView.setText(object.getString("remain_ball"));
                                remainRunView.setText(object.getString("remain_run"));

                                // Compared as text: "remain_ball" of "0" hides the remaining runs
                                // and balls row, and "6" shows it again.
                                if(object.getString("remain_ball").equals("0"))
                                    remainBallRunLayout.setVisibility(View.GONE);
                                else
                                    remainBallRunLayout.setVisibility(View.VISIBLE);

                                String newBallKey = object.getString("lb");

                                // Rebuilding only on a change keeps the chips from being recreated
                                // on every poll. For example, "1,4,W" twice in a row draws three
                                // chips once.
                                if(!lastBallsKey.equals(newBallKey)){

                                    lastBallsKey = newBallKey;

                                    // Old chips must go first, or each change would append a
                                    // further set to the row.
                                    lastBallLayout.removeAllViews();

                                    // split drops trailing empty pieces, so "1,4," gives two
                                    // chips; an empty "lb" gives one chip with no text.
                                    List<String> lastBallsList = Arrays.asList(newBallKey.split(","));

                                    int linearLength = lastBallsList.size();

                                    for(int i=0;i<linearLength;i++){
                                        final TextView ballView = new TextView(getActivity());

                                        // The view is added before getLayoutParams because addView
                                        // without params gives it the LinearLayout's default
                                        // LinearLayout.LayoutParams; before that the cast below
                                        // would fail on null.
                                        lastBallLayout.addView(ballView);

                                        ballView.setText(lastBallsList.get(i));
                                        ballView.setTextColor(Color.parseColor("#001932"));
                                        ballView.setTextSize(12);

                                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ballView.getLayoutParams();
                                        params.width = getResources().getDimensionPixelSize(R.dimen.ball_text_view_width);
                                        params.height = getResources().getDimensionPixelSize(R.dimen.ball_text_view_height);
                                        // Margins are in pixels, unlike the width and height,
                                        // which come from dimension resources.
                                        params.setMargins(10,0,10,0);
                                        ballView.setLayoutParams(params);
                                        ballView.setGravity(Gravity.CENTER);

                                        ballView.setBackgroundResource(R.drawable.ball_style);
                                    }
                                }
                            }

                            // Keep polling while auto refresh is on and the match has no result yet
                            if(autoRefresh){
                                if(!matchState.equals("RESULT")){
                                    // The next request is queued as soon as this reply is handled,
                                    // so the polling rate follows the server's response time. The
                                    // chain runs through the listener rather than the call stack.
                                    fetchLiveLine();
                                }
                            }

                        } catch (JSONException e) {
                            // A malformed or partial reply is retried whatever the match state, as
                            // long as autoRefresh is still true.
                            e.printStackTrace();
                            if(autoRefresh){
                                fetchLiveLine();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached after the retry policy below gives up. The request is then queued again
                // with the same policy, and matchState is not consulted here.
                if(autoRefresh){
                    fetchLiveLine();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "welcome");

                return params;
            }
        };

        // One request queue serves every poll; it is stopped when the fragment is destroyed, and
        // what is still pending then is cancelled.
        if(queue == null){
            queue = Volley.newRequestQueue(getActivity());
        }
        // The Volley retry policy adds the timeout times the multiplier after each failure, so a
        // multiplier of 1.0 doubles it. The four tries wait 10, 20, 40 and 80 s, which is up to
        // 150 s before onErrorResponse runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0F));
        // The tag lets onDestroy cancel exactly this fragment's requests with cancelAll(this).
        stringRequest.setTag(this);
        // With caching off, every poll goes to the network instead of reusing a stored earlier
        // reply.
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    /**
     * A request already queued still completes, but its reply is not applied and it queues nothing
     * further.
     */
    public void stopAutoRefresh(){
        autoRefresh = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A reply still pending would reach a fragment that has left its activity.
        if(queue != null){
            // Cancelled requests get no listener callbacks from Volley; stop then ends the queue's
            // dispatcher threads.
            queue.cancelAll(this);
            queue.stop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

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
            matchTeamA = bundle.getString("MatchTeamA");
            matchTeamB = bundle.getString("MatchTeamB");
            matchTeamAName = bundle.getString("MatchTeamAName");
            matchTeamBName = bundle.getString("MatchTeamBName");
            matchTeamAScore = bundle.getString("MatchTeamAScore");
            matchTeamBScore = bundle.getString("MatchTeamBScore");
            matchState = bundle.getString("MatchState");
            // "au" carries the server base that fetchLiveLine joins to its path.
            baseUrl = bundle.getString("au");
        }
    }
}
