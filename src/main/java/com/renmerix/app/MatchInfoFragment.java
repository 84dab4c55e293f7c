/*
 * Shows a match's fixed details taken from the fragment arguments, then loads both squads, the
 * "mom" text and the toss text from the server. onCreate copies the arguments, and onCreateView
 * fills the views and starts MatchTeamsTask. The task downloads the reply on a worker thread in
 * doInBackground. onPostExecute then parses it on the main thread and either writes the views or
 * shows a toast.
 */
package com.renmerix.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchInfoFragment extends Fragment {

    private View rootView;

    TextView matchNumberView,teamAView,teamBView,matchTimeView,matchSeriesView,matchTypeView,matchVenueView,matchTossView,
            timeHintView,teamAPlayersView,teamBPlayersView,momView;
    String matchId,matchTime,matchNumber,matchType,matchVenue,matchToss,matchSeries,matchTeamA,matchTeamB,matchTeamAImage,matchTeamBImage;
    String baseUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_match_info, container, false);

        matchNumberView = (TextView) rootView.findViewById(R.id.textViewMatchNumber);
        teamAView = (TextView) rootView.findViewById(R.id.textViewMatchTeamA);
        teamBView = (TextView) rootView.findViewById(R.id.textViewMatchTeamB);
        matchTimeView = (TextView) rootView.findViewById(R.id.textViewMatchTime);
        matchSeriesView = (TextView) rootView.findViewById(R.id.textViewMatchSeries);
        matchTypeView = (TextView) rootView.findViewById(R.id.textViewMatchType);
        matchVenueView = (TextView) rootView.findViewById(R.id.textViewMatchVenue);
        matchTossView = (TextView) rootView.findViewById(R.id.textViewMatchToss);
        timeHintView = (TextView) rootView.findViewById(R.id.textViewTimeHint);
        teamAPlayersView = (TextView) rootView.findViewById(R.id.textViewMatchTeamAPlayers);
        teamBPlayersView = (TextView) rootView.findViewById(R.id.textViewMatchTeamBPlayers);
        momView = (TextView) rootView.findViewById(R.id.textViewMatchMOM);

        matchNumberView.setText(matchNumber);
        matchSeriesView.setText(matchSeries);
        matchTypeView.setText(matchType);
        matchVenueView.setText(matchVenue);
        matchTossView.setText(matchToss);
        matchTimeView.setText(matchTime);
        teamAView.setText(matchTeamA);
        teamBView.setText(matchTeamB);

        // Label for the time view; the value itself comes from the "MatchTime" argument.
        timeHintView.setText("Date & Time :");

        // Placeholders that stay visible if the squad fetch fails or returns a non-Success status.
        teamAPlayersView.setText("--");
        teamBPlayersView.setText("--");

        // A String[] passed to the varargs execute becomes the params array itself, so the cast in
        // doInBackground holds; fetchTeams ignores it and builds its own URL.
        new MatchTeamsTask().execute(new String[0]);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            matchTeamAImage = bundle.getString("MatchTeamAImage");
            matchTeamBImage = bundle.getString("MatchTeamBImage");
            matchId = bundle.getString("MatchId");
            matchTime = bundle.getString("MatchTime");
            matchNumber = bundle.getString("MatchNumber");
            matchType = bundle.getString("MatchType");
            matchVenue = bundle.getString("MatchVenue");
            matchToss = bundle.getString("MatchToss");
            matchSeries = bundle.getString("MatchSeries");
            matchTeamA = bundle.getString("MatchTeamA");
            matchTeamB = bundle.getString("MatchTeamB");
            baseUrl = bundle.getString("au");
        }
    }

    /**
     * A raw AsyncTask declared as an inner class, so it reads matchId and baseUrl and writes the
     * fragment's views directly.
     */
    public class MatchTeamsTask extends AsyncTask {

        /**
         * Runs on the worker thread and returns the body's last line. A failed request returns an
         * empty string, and a failure while closing returns "Exception: " plus the message;
         * parseTeams rejects both as JSON.
         */
        protected String fetchTeams(String... urls) {

            String response = "";
            HttpClient httpClient = null;
            BufferedReader in = null;

            try {
                // The local copy shadows the field, so appending the path does not change the
                // fragment's baseUrl for later tasks.
                String baseUrl = MatchInfoFragment.this.baseUrl;
                baseUrl += "line_api/match_teams.php?MatchId="+matchId;

                httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(baseUrl);
                HttpResponse httpResponse = httpClient.execute(httpGet);

                in = new BufferedReader(new InputStreamReader(
                        httpResponse.getEntity().getContent()));

                String line = "";

                // Only the last line of the response is kept
                while ((line = in.readLine()) != null) {
                    // For example, a body of "a\nb" yields "b", so the JSON is expected on a
                    // single line.
                    response = line;
                }

            } catch (Exception e) {
                // The error is only logged; response keeps its earlier value, which is empty
                // unless some lines were already read.
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response = "Exception: " + e.getMessage();
                }
            }

            return response;
        }

        /**
         * Runs on the main thread through onPostExecute. The views are written only for a Success
         * reply, and the toss from the server replaces the one shown from the arguments.
         */
        protected void parseTeams(String result) {
            try {
                JSONObject jObj = new JSONObject(result);

                String status = jObj.getString("status");
                // Read only so that a reply without "message" goes to the catch and shows the
                // toast.
                jObj.getString("message");

                if(status.equals("Success")){
                    String teamA = jObj.getString("TeamA");
                    String teamB = jObj.getString("TeamB");
                    String mom = jObj.getString("mom");
                    String toss = jObj.getString("toss");

                    teamAPlayersView.setText(teamA);
                    teamBPlayersView.setText(teamB);
                    momView.setText(mom);
                    matchTossView.setText(toss);
                }else{
                    // getContext is non-null here because onPostExecute returns early when the
                    // fragment has no context.
                    Toast.makeText(getContext(), "Error in fetching data.", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();

                Toast.makeText(getContext(), "Error in fetching data.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String[] url = (String[]) params;
            return fetchTeams(url);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The fragment may have left its activity before the reply.
            if (getContext() == null) {
                return;
            }
            String resultString = (String) result;
            parseTeams(resultString);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }
}
