/*
 * Shows one news item in full. onCreate reads the item id and request settings from the launching
 * Intent, hides the content layout, shows a progress dialog and starts loadNews 100 ms later
 * through a one-shot Timer. loadNews posts the id to the same line_api/latest_news.php endpoint
 * the list screen uses, then fills the title, time, description and image from the first entry of
 * the returned latestnews array. A parse or network failure, or an empty array, ends in a toast
 * without the content being shown. As in the list screen, requestQueue is non-null only while a
 * request is pending.
 */
package com.renmerix.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LatestNewsViewActivity extends AppCompatActivity {
    String baseUrl;
    String matchType;
    /**
     * Value of the LNId extra, sent as news_id in the request.
     */
    String newsId;
    /**
     * Filled from every returned item, though only index 0 is displayed.
     */
    List<String> newsIds;
    List<String> newsTitles;
    List<String> newsDescs;
    List<String> newsImages;
    List<String> newsTimes;
    ProgressDialog progressDialog;
    String shareText;
    String newsDesc;
    /**
     * Hidden in onCreate and made visible only when a response has at least one item.
     */
    LinearLayout newsLayout;
    /**
     * Non-null only between queuing a request and its callback; loadNews sends nothing while it is
     * set.
     */
    private RequestQueue requestQueue;

    public void loadNews() {
        String url = baseUrl + "line_api/latest_news.php";
        Response.Listener successResponse = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String n_id, n_name, n_desc, n_img, n_time;
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // A missing latestnews key throws and goes to the catch, which shows the error
                    // toast.
                    JSONArray jsonArray = jsonRootObject.getJSONArray("latestnews");
                    // The lists are replaced on every parsed response, including one with an empty
                    // array.
                    newsIds = new ArrayList<String>();
                    newsTitles = new ArrayList<String>();
                    newsDescs = new ArrayList<String>();
                    newsImages = new ArrayList<String>();
                    newsTimes = new ArrayList<String>();
                    // Only a non-empty array shows the content; with three items, for example, all
                    // three are parsed but only the first is displayed.
                    if (jsonArray.length() != 0) {
                        newsLayout.setVisibility(View.VISIBLE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            n_id = jsonObject.getString("news_id");
                            n_name = jsonObject.getString("news_title");
                            n_desc = jsonObject.getString("news_desc");
                            n_img = jsonObject.getString("news_image");
                            n_time = jsonObject.getString("news_time");
                            newsIds.add(n_id);
                            newsTitles.add(n_name);
                            newsDescs.add(n_desc);
                            newsImages.add(n_img);
                            newsTimes.add(n_time);
                        }
                        // The views are looked up on each response rather than kept in fields.
                        TextView textViewNewsTitle = (TextView) findViewById(R.id.textViewNewsTitle);
                        TextView textViewNewsTime = (TextView) findViewById(R.id.textViewNewsTime);
                        TextView textViewNewsDesc = (TextView) findViewById(R.id.textViewNewsDescription);
                        ImageView imageViewNews = (ImageView) findViewById(R.id.imageViewNews);
                        textViewNewsTitle.setText(newsTitles.get(0));
                        textViewNewsTime.setText(newsTimes.get(0));
                        textViewNewsDesc.setText(newsDescs.get(0));
                        // An empty news_image skips Picasso; otherwise news_icon shows while the
                        // image loads and if it fails.
                        if (!newsImages.get(0).equals("")) {
                            Picasso.with(getApplicationContext()).load(newsImages.get(0)).placeholder(R.drawable.news_icon).error(R.drawable.news_icon).into(imageViewNews);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "News Not Available.", Toast.LENGTH_SHORT).show();
                    }
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    // Releasing the queue marks the load as finished.
                    if (requestQueue != null) {
                        requestQueue.stop();
                        requestQueue = null;
                    }
                } catch (JSONException e) {
                    // Parse failure: releases the queue, hides the dialog and tells the user.
                    requestQueue.stop();
                    requestQueue = null;
                    progressDialog.hide();
                    Toast.makeText(getApplicationContext(), "Error in load data.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network error or the 20 s timeout gets the same cleanup and message as a parse
                // failure.
                requestQueue.stop();
                requestQueue = null;
                progressDialog.hide();
                Toast.makeText(getApplicationContext(), "Error in load data.", Toast.LENGTH_SHORT).show();
            }
        };
        StringRequest MyStringRequest = new StringRequest(StringRequest.Method.POST, url, successResponse, errorResponse) {
            @Override
            protected Map<String, String> getParams() {
                // The same form as the list screen, except that news_id carries the chosen item's
                // id.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("type", "post_comments");
                MyData.put("match_type", matchType);
                MyData.put("news_id", newsId);
                return MyData;
            }
        };
        // Only send when no request is pending
        if (requestQueue == null) {
            // A fresh queue per load, stopped in the callback rather than reused.
            requestQueue = Volley.newRequestQueue(LatestNewsViewActivity.this);
            MyStringRequest.setShouldCache(false);
            // 20000 ms timeout with zero retries: a single attempt that fails after 20 s.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(MyStringRequest);
        }
    }

    public void shareApp() {
        String appPackageName = getApplicationContext().getPackageName();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        String shareBody = shareText + "http://play.google.com/store/apps/details?id=" + appPackageName;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_news_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The launching Intent must carry extras, including LNId, or the next lines throw on a
        // null Bundle.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        matchType = extras.getString("match_type");
        baseUrl = extras.getString("au");
        shareText = extras.getString("s_desc");
        newsDesc = extras.getString("n_desc");
        newsId = extras.getString("LNId");
        setTitle(title);
        newsLayout = (LinearLayout) findViewById(R.id.layoutLatestNews);
        // Kept hidden until a non-empty response arrives, so at first only the progress dialog is
        // visible.
        newsLayout.setVisibility(View.GONE);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // One-shot timer: run cancels the timer, ending its thread, then starts the load after 100
        // ms.
        Timer tt = new Timer();
        tt.schedule(new TimerTask() {
            @Override
            public void run() {
                tt.cancel();
                loadNews();
            }
        }, 100);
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
            // The Up arrow only closes this screen.
            case android.R.id.home:
                finish();
                return true;
            // Shares the store link led by shareText.
            case R.id.action_share:
                shareApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
