/*
 * Shows a single-column, pull-to-refresh list of news items fetched from the server, and opens
 * LatestNewsViewActivity for a tapped item. onCreate reads the base URL and texts from the
 * launching Intent, shows a progress dialog and starts loadNews 100 ms later through a one-shot
 * Timer; a swipe calls loadNews again through onRefresh. loadNews posts a form to
 * line_api/latest_news.php, and its callback parses the latestnews array into five parallel lists,
 * then attaches a fresh LatestNewsAdapter that reads those lists by position. The requestQueue
 * field is non-null only while a request is outstanding, which keeps loads from overlapping.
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

public class LatestNewsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Prefix for the API path, joined with no separator, so it must end with a slash: a base of
     * "x/" gives "x/line_api/latest_news.php".
     */
    String baseUrl;
    RecyclerView newsList;
    /**
     * Sent as the match_type form field of every load.
     */
    String matchType;
    /**
     * Parallel lists filled by loadNews; the adapter reads these fields at bind time, and they
     * stay null until the first successful response.
     */
    List<String> newsIds;
    List<String> newsTitles;
    List<String> newsDescs;
    List<String> newsImages;
    List<String> newsTimes;
    LatestNewsAdapter newsAdapter;
    ProgressDialog progressDialog;
    /**
     * Set when a request is queued and cleared on every callback path; while it is non-null,
     * loadNews queues nothing.
     */
    private RequestQueue requestQueue;
    /**
     * Text put in front of the store link in shareApp and forwarded to the detail screen.
     */
    String shareText;
    /**
     * Not shown on this screen; only forwarded to LatestNewsViewActivity in the item click extras.
     */
    String newsDesc;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onRefresh() {
        // The spinner is turned on even when loadNews then sends nothing because a request is
        // pending; the callback of that pending request turns it off.
        refreshLayout.setRefreshing(true);
        loadNews();
    }

    public void loadNews() {
        String url = baseUrl + "line_api/latest_news.php";
        // Volley delivers this on the main thread, so the callback may touch views directly.
        Response.Listener successResponse = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String n_id, n_name, n_desc, n_img, n_time;
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // getJSONArray throws JSONException if the key is missing or is not an array,
                    // which lands in the catch below.
                    JSONArray jsonArray = jsonRootObject.getJSONArray("latestnews");
                    // The five lists are parallel: index i in each describes the same news item.
                    // They are rebuilt from scratch on every successful response. These locals hide
                    // the fields of the same names until every item has parsed, so a response that
                    // fails part way leaves the attached adapter on the earlier lists.
                    List<String> newsIds, newsTitles, newsDescs, newsImages, newsTimes;
                    newsIds = new ArrayList<String>();
                    newsTitles = new ArrayList<String>();
                    newsDescs = new ArrayList<String>();
                    newsImages = new ArrayList<String>();
                    newsTimes = new ArrayList<String>();
                    // getString throws if any of the five keys is missing, so an item without
                    // news_time, for example, ends the parse at that index.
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
                    // All five lists are swapped in together only after the loop has finished,
                    // which keeps the index alignment the adapter relies on.
                    LatestNewsActivity.this.newsIds = newsIds;
                    LatestNewsActivity.this.newsTitles = newsTitles;
                    LatestNewsActivity.this.newsDescs = newsDescs;
                    LatestNewsActivity.this.newsImages = newsImages;
                    LatestNewsActivity.this.newsTimes = newsTimes;
                    // A new adapter and layout manager are made for each response; a span count of
                    // 1 makes the grid a single column.
                    newsAdapter = new LatestNewsAdapter();
                    GridLayoutManager manager = new GridLayoutManager(LatestNewsActivity.this, 1);
                    newsList.setLayoutManager(manager);
                    newsList.setAdapter(newsAdapter);
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    // Stopping and nulling the queue marks the load as finished, so the next swipe
                    // can queue a new request.
                    if (requestQueue != null) {
                        requestQueue.stop();
                        requestQueue = null;
                    }
                    // An empty array has already replaced the old lists above, so the list is
                    // empty when this toast shows.
                    if (jsonArray.length() == 0) {
                        Toast.makeText(getApplicationContext(), "No Matches", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Parse failure: the same cleanup as a network error, with no message shown
                    // and the previous lists left in place.
                    requestQueue.stop();
                    requestQueue = null;
                    progressDialog.hide();
                    refreshLayout.setRefreshing(false);
                }
            }
        };
        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network error or the 20 s timeout: releases the queue, hides the dialog and
                // stops the spinner without changing the shown list.
                requestQueue.stop();
                requestQueue = null;
                progressDialog.hide();
                refreshLayout.setRefreshing(false);
            }
        };
        StringRequest MyStringRequest = new StringRequest(StringRequest.Method.POST, url, successResponse, errorResponse) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields of the POST. The list screen sends news_id "0", while
                // LatestNewsViewActivity sends the tapped item's id to the same endpoint.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("type", "post_comments");
                MyData.put("match_type", matchType);
                MyData.put("news_id", "0");
                return MyData;
            }
        };
        // Only send when no request is pending
        if (requestQueue == null) {
            // A fresh queue is made for each load and is stopped in the callback rather than
            // reused.
            requestQueue = Volley.newRequestQueue(LatestNewsActivity.this);
            // Turning off caching makes every refresh go to the network instead of Volley's
            // response cache.
            MyStringRequest.setShouldCache(false);
            // 20000 ms timeout, zero retries and a backoff multiplier of 1.0: a single attempt
            // that fails after 20 s.
            MyStringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
            requestQueue.add(MyStringRequest);
        }
    }

    public void shareApp() {
        String appPackageName = getApplicationContext().getPackageName();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // shareText is joined directly to the store link, so any separating space or newline must
        // already be at the end of shareText.
        String shareBody = shareText + "http://play.google.com/store/apps/details?id=" + appPackageName;
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_news);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The launching Intent must carry extras: without them getExtras returns null and the next
        // line throws.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        matchType = extras.getString("match_type");
        baseUrl = extras.getString("au");
        shareText = extras.getString("s_desc");
        newsDesc = extras.getString("n_desc");
        setTitle(title);
        newsList = (RecyclerView) findViewById(R.id.recycler_view);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        // One-shot timer: run cancels the timer, which ends its thread, then starts the first load
        // after 100 ms.
        Timer tt = new Timer();
        tt.schedule(new TimerTask() {
            @Override
            public void run() {
                tt.cancel();
                loadNews();
            }
        }, 100);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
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
            // The Up arrow only closes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                shareApp();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Holds no data of its own and reads the activity's current lists each time RecyclerView asks.
     */
    class LatestNewsAdapter extends RecyclerView.Adapter {
        class NewsViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView timeView;
            ImageView imageView;
            LinearLayout mainLayout;

            NewsViewHolder(View v) {
                super(v);
                titleView = (TextView) v.findViewById(R.id.textViewNewsTitle);
                timeView = (TextView) v.findViewById(R.id.textViewNewsTime);
                imageView = (ImageView) v.findViewById(R.id.imageViewNews);
                mainLayout = (LinearLayout) v.findViewById(R.id.layoutMain);
            }
        }

        @Override
        public int getItemCount() {
            // The row count comes from newsIds; the other four lists have the same length because
            // they are filled in the same loop.
            return newsIds.size();
        }

        public NewsViewHolder createHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_news_list_view, parent, false);
            return new NewsViewHolder(view);
        }

        /**
         * Binds one row. Title and time are always set; the image is loaded only when news_image
         * is non-empty, and the team drawable is shown while it loads and if it fails.
         */
        public void bindNews(final NewsViewHolder holder, final int position) {
            holder.titleView.setText(newsTitles.get(position));
            holder.timeView.setText(newsTimes.get(position));
            if (!newsImages.get(position).equals("")) {
                Picasso.with(getApplicationContext()).load(newsImages.get(position)).placeholder(R.drawable.team).error(R.drawable.team).into(holder.imageView);
            }
            holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the base URL and texts so the detail screen can build the same
                    // request and share link; match_type is fixed to "0" for that screen.
                    Intent i = new Intent(LatestNewsActivity.this, LatestNewsViewActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("LNId", newsIds.get(position));
                    extras.putString("title", "Latest News");
                    extras.putString("match_type", "0");
                    extras.putString("au", baseUrl);
                    extras.putString("s_desc", shareText);
                    extras.putString("n_desc", newsDesc);
                    i.putExtras(extras);
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // Using the position as the view type gives each row its own type, so RecyclerView
            // reuses a holder only for the same position: row 3's holder is never rebound to row
            // 5.
            return position;
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the row position here, and createHolder ignores it.
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindNews((NewsViewHolder) holder, position);
        }
    }
}
