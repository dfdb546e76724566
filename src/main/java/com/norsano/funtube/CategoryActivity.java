/*
 * Lists categories fetched from a server and, when one is touched, stores its id and name in
 * SelectActivity's static fields and closes. onCreate resets the shared items map to a single
 * all-categories entry under key 0. onStart starts a thread that builds the request from the
 * device language and SelectActivity.search, downloads and parses the JSON into items, and then
 * rebuilds the table on the UI thread with one row per entry. The table stays disabled, with the
 * progress bar shown, until those rows exist.
 */
package com.norsano.funtube;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivity extends Activity
{
    /**
     * One list entry as parsed from the server; toString yields just the name.
     */
    public class Category
    {
        int id;
        String name;
        /**
         * Number shown beside the name; zero leaves the count text blank.
         */
        int count;

        public Category(int id, String name, int count) {
            super();
            this.id = id;
            this.name = name;
            this.count = count;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    TableLayout tableLayout;
    ProgressBar progressBar;

    /**
     * Static map shared by every instance of this activity. Each new instance clears it, so no
     * earlier search or locale leaves its categories listed. LinkedHashMap
     * keeps insertion order. Key 0 comes first and the server categories follow in response order;
     * a repeated id replaces the entry in its old slot.
     */
    public static Map<Integer, Category> items = new LinkedHashMap<Integer, Category>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        tableLayout = (TableLayout)findViewById(R.id.tableLayout);
        // Kept disabled until the UI-thread step in onStart has built the rows.
        tableLayout.setEnabled(false);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        items.clear();
        // The fixed entry uses the localized all-categories title and count 0, so it shows no
        // count and selecting it stores category id 0.
        items.put(0, new Category(0, this.getResources().getString(R.string.title_all), 0));


        // Sets a thread policy for the calling thread that permits every operation, so StrictMode
        // flags nothing on it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Runs each time the activity becomes visible, so the fetch and the row building repeat; items
     * is cleared only in onCreate, so a repeated fetch adds to the entries already there.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Window win = CategoryActivity.this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The dummy first parameter lets every later parameter be appended with '&'.
                    String url = "https://api.example-apps.example/funtube/categories.php?1=1";
                    try
                    {
                        // URLEncoder turns spaces into '+', and the replace turns those into %20;
                        // a search of 'funny cats', for example, is sent as funny%20cats.
                        url += "&locale="+ URLEncoder.encode(getResources().getConfiguration().locale.getLanguage(), "UTF-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e1)
                    {
                        Log.e(this.getClass().getName(), "onStart UnsupportedEncodingException " + e1);
                    }

                    // The search parameter is added only for a non-empty text;
                    // SelectActivity.search must not be null at this point.
                    if (SelectActivity.search.length() > 0)
                    {
                        try
                        {
                            url += "&search="+ URLEncoder.encode(SelectActivity.search, "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e1)
                        {
                            Log.e(this.getClass().getName(), "onStart UnsupportedEncodingException " + e1);
                        }
                    }

                    // If the request or the read fails, json stays empty, the parse below throws
                    // and only the entries already in items are listed.
                    String json = "";
                    try
                    {
                        // Create a new HttpClient
                        HttpClient httpclient = new DefaultHttpClient();
                        // Prepare a request object
                        HttpGet httpget = new HttpGet(url);
                        // Both no-cache headers ask caches between device and server for a fresh
                        // response.
                        httpget.setHeader(new BasicHeader("Pragma", "no-cache"));
                        httpget.setHeader(new BasicHeader("Cache-Control", "no-cache"));
                        // Execute the request
                        HttpResponse response = httpclient.execute(httpget);
                        // Get hold of the response entity
                        InputStream inputStream = response.getEntity().getContent();
                        // The whole body is buffered in reads of up to 1000 bytes and decoded once
                        // at the end, so a multi-byte UTF-8 character split across two reads still
                        // decodes correctly.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1000];
                        int nbBytesRead = 0;
                        while (-1 != (nbBytesRead = inputStream.read(buffer))) {
                            baos.write(buffer, 0, nbBytesRead);
                        }
                        json = new String(baos.toByteArray(), "UTF-8");
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (json != null)
                    {
                        try
                        {
                            // Expects an object with a categories array of entries holding id,
                            // name and count; a malformed entry ends the loop, and the entries
                            // added before it stay.
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray categoriesArray = jsonObject.getJSONArray("categories");
                            for (int i = 0; i < categoriesArray.length(); i++)
                            {
                                JSONObject jsonItem = categoriesArray.getJSONObject(i);
                                items.put(jsonItem.getInt("id"), new Category(jsonItem.getInt("id"), jsonItem.getString("name"), jsonItem.getInt("count")));
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Views may only be changed on the UI thread, so the rows are built there
                        // after parsing.
                        CategoryActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A repeated onStart lists the categories anew, not after the old rows.
                                tableLayout.removeAllViews();
                                Iterator<Integer> it = items.keySet().iterator();
                                while (it.hasNext()) {
                                    //Get next key
                                    Integer key = it.next();
                                    final Category c = items.get(key);
                                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    LinearLayout tableRow = (LinearLayout) inflater.inflate(R.layout.row_category, null);
                                    tableRow.setClickable(true);
                                    tableRow.setFocusable(true);
                                    tableRow.setId(c.id);
                                    // ACTION_MASK drops the pointer-index bits. When a touch ends,
                                    // the row's id and name go into SelectActivity's static fields
                                    // and the activity closes; returning false leaves the event
                                    // unconsumed.
                                    tableRow.setOnTouchListener(new View.OnTouchListener() {
                                        public boolean onTouch(View v, MotionEvent event) {
                                            final int action = event.getAction();
                                            switch (action & MotionEvent.ACTION_MASK) {
                                                case MotionEvent.ACTION_UP:
                                                case MotionEvent.ACTION_OUTSIDE:
                                                    SelectActivity.category_id = c.id;
                                                    SelectActivity.category_name = c.name;

                                                    CategoryActivity.this.onBackPressed();

                                                    break;
                                            }
                                            return false;
                                        }
                                    });

                                    TextView textView = (TextView)tableRow.findViewById(R.id.nameTextView);
                                    textView.setText(c.name);

                                    textView = (TextView)tableRow.findViewById(R.id.countTextView);
                                    // A count of 12, for example, is shown as (12).
                                    if (c.count == 0)
                                        textView.setText("");
                                    else
                                        textView.setText("("+ c.count +")");

                                    CategoryActivity.this.tableLayout.addView(tableRow);

                                }

                                // The spinner is hidden and the table enabled only after every row
                                // has been added.
                                progressBar.setVisibility(View.GONE);
                                tableLayout.setEnabled(true);
                            }
                        });
                    }

                } catch (Exception e)
                {
                    // Errors outside the inner handlers end the thread here, leaving the progress
                    // bar visible and the table disabled.
                    e.printStackTrace();
                }
            }
        };
        thread.start();


    }

    /**
     * The back slide is set right after super.onBackPressed finishes the activity, so it replaces
     * the default closing animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // You can change right to left slide transition here
        overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
    }

    /**
     * The up button plays the back slide and closes the activity, returning true to mark the item
     * handled; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // When user tappes up/back button, switch right to left.
                // You can change right to left slide transition here
                overridePendingTransition(R.anim.slide_back_1, R.anim.slide_back_2);
                onBackPressed();
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
