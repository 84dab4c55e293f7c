/*
 * Splash screen that waits one second, posts to the app-details endpoint and routes on the reply.
 * When "im" is "1" it shows a blocking message whose button closes the app. Otherwise, if the
 * server version "av" is above the installed versionName, it shows an update prompt. Otherwise,
 * when status "s" is "1", it passes the description strings and "au" to MainActivity and finishes.
 * Any other status, a parse error or a network error shows a toast and posts the request again at
 * once through the same queue.
 */
package com.renmerix.app;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Stays null until a dialog is built; the update branch checks it so that a second update
     * prompt is never built.
     */
    AlertDialog.Builder updateDialog;
    ProgressBar progressBar;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The Handler posts to the main thread, so fetchAppDetails starts 1000 ms after onCreate.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        fetchAppDetails();
                    }
                },
                1000);
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails.
     */
    private String getVersionName() {
        String currentVersion = null;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return currentVersion;
    }

    public void fetchAppDetails() {

        // The base URL is provided by the native library
        String url = stringFromJNI()+"app_details.php";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);

                            // "s", "m", "r_desc", "u_desc" and "av" must all be present; a missing
                            // one throws JSONException, which shows the toast and retries.
                            String status = object.getString("s");
                            object.getString("m");
                            object.getString("r_desc");
                            String u_desc = object.getString("u_desc");
                            String appVersion = object.getString("av");

                            String currentVersion = getVersionName();

                            // Checked first, so this message wins over both the version check and
                            // the status.
                            if(object.getString("im").equals("1")){

                                updateDialog = new AlertDialog.Builder(WelcomeActivity.this);
                                updateDialog.setCancelable(false);
                                updateDialog.setMessage(object.getString("m_desc"));
                                updateDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                updateDialog.show();

                                progressBar.setVisibility(View.INVISIBLE);

                            }else if(appVersion != null && !appVersion.isEmpty() && (Float.valueOf(currentVersion) < Float.valueOf(appVersion)) && updateDialog == null){

                                updateDialog = new AlertDialog.Builder(WelcomeActivity.this);
                                updateDialog.setCancelable(false);
                                updateDialog.setMessage(u_desc);
                                updateDialog.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both buttons close the activity; "Update Now" opens the
                                        // store first.
                                        openPlayStore();
                                        finish();
                                    }
                                });
                                updateDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                updateDialog.show();

                                progressBar.setVisibility(View.INVISIBLE);

                            } else if (status.equals("1")) {

                                // "s_desc", "n_desc", "desc" and "au" are read only on this path;
                                // if any is missing, the catch retries before startActivity is
                                // reached.
                                Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
                                Bundle mainBundle = new Bundle();
                                mainBundle.putString("r_desc", object.getString("r_desc"));
                                mainBundle.putString("s_desc", object.getString("s_desc"));
                                mainBundle.putString("n_desc", object.getString("n_desc"));
                                mainBundle.putString("desc", object.getString("desc"));
                                mainBundle.putString("au", object.getString("au"));

                                mainIntent.putExtras(mainBundle);
                                startActivity(mainIntent);
                                finish();

                            } else {
                                Toast.makeText(getApplicationContext(), "Error load data!", Toast.LENGTH_LONG).show();
                                // The retry is immediate, so a server that keeps answering with
                                // another status is asked again after each reply.
                                fetchAppDetails();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getApplicationContext(), "Error load data!", Toast.LENGTH_LONG).show();
                            fetchAppDetails();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Error load data!", Toast.LENGTH_LONG).show();
                fetchAppDetails();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "welcome");
                // Volley sends getParams as the form body of this POST.
                params.put("para_num", "101");

                return params;
            }
        };

        // One request queue serves every try; it is stopped when the activity is destroyed.
        if (requestQueue == null) {
            // The application context means the queue holds no reference to this activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Stopping ends the queue's dispatcher threads, so requests still queued are not sent.
            requestQueue.stop();
        }
    }

    /**
     * Opens the store listing for this package through the market scheme. When no app handles it,
     * the catch falls back to the web listing. NO_HISTORY keeps the store page out of the back
     * stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task on API 21 and up.
     */
    public void openPlayStore(){
        final String appPackageName = getApplicationContext().getPackageName(); // getPackageName() from Context or Activity object
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK :
                    Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            startActivity(intent);
        }
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();

    // Used to load the 'native-lib' library on application startup.
    static {
        // The static initializer runs when the class is first initialized, so the library is
        // loaded before onCreate's delayed fetch calls stringFromJNI. A load failure throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("native-lib");
    }
}
