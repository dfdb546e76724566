/*
 * Shows a dialog of other apps read from a server's JSON, with install links per store, and
 * doubles as an exit prompt. appExit reads a stored flag and either ends the process at once or
 * calls showDialog in exit mode. showDialog downloads and parses the list on a background thread
 * only while the static items map is empty, then runs createDialog on the UI thread. createDialog
 * adds one row per app, loads each icon on its own thread, and gives apps with several links a
 * hidden table of store rows from addShopRow. Clicks find their app and store through view ids and
 * pass the link to openLink.
 */
package com.norsano.funtube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreApps {

    //Global keys
    private static final String PREF_KEY = "MoreApps";
    /**
     * Defaults to true; only the never-remind button stores false, after which appExit ends the
     * process without the dialog.
     */
    private static final String KEY_IS_SHOW = "isShow";

    /**
     * Shop codes serve both as row view ids in addShopRow and as the switch keys of its click
     * handler, so each must stay distinct.
     */
    private static final int SHOP_GOOGLE_PLAY   = 1;
    private static final int SHOP_AMAZON_APPSTORE   = 2;
    private static final int SHOP_DIRECT_DOWNLOAD   = 3;
    private static final int SHOP_APPLE_APPSTORE   = 4;
    private static final int SHOP_WINDOWS_STORE  = 5;

    /**
     * Set by every showDialog call and read by createDialog when it picks the buttons, which may
     * happen after the background fetch.
     */
    static private boolean isExit = false;
    /**
     * Main app table of the dialog built last; icon callbacks and app-row clicks read this field
     * when they run, so they act on the latest list.
     */
    static private TableLayout tableLayout = null;

    /**
     * Keyed by app id in server order. While non-empty it is reused by the next dialog without a
     * new fetch; the non-exit button and cancelling empty it.
     */
    public static Map<Integer, MoreApp> items = new LinkedHashMap<Integer, MoreApp>();

    /**
     * With the flag stored as false the process ends at once; otherwise the dialog opens in exit
     * mode and its buttons end it.
     */
    public static void appExit(Activity mContext){
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(KEY_IS_SHOW, true))
        {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            showDialog(mContext, true);
        }
    }

    public static void showDialog(final Activity mContext, boolean exit) {
        // Stored before any fetch so that createDialog, which may run later, sees this call's
        // mode.
        isExit = exit;

        // Only an empty map triggers a download; otherwise the stored list is shown at once on the
        // calling thread, which then must be the UI thread.
        if (items.size() == 0)
        {
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpGet httpget = new HttpGet("https://api.example-apps.example/more-apps.php?app_uid=funtube&os_uid=android");
                        // Execute the request
                        HttpResponse response = httpclient.execute(httpget);
                        // Get hold of the response entity
                        InputStream inputStream = response.getEntity().getContent();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1000];
                        int nbBytesRead = 0;
                        while (-1 != (nbBytesRead = inputStream.read(buffer))) {
                            baos.write(buffer, 0, nbBytesRead);
                        }
                        // The body is buffered in full and decoded once as UTF-8, so multi-byte
                        // characters split across reads stay intact.
                        String json = new String(baos.toByteArray(), "UTF-8");

                        try
                        {
                            JSONObject jsonObject = new JSONObject(json);
                            JSONArray itemsArray = jsonObject.getJSONArray("items");
                            if (itemsArray != null) {
                                for (int i = 0; i < itemsArray.length(); i++) {
                                    JSONObject jsonItem = itemsArray.getJSONObject(i);
                                    MoreApp item = new MoreApp();
                                    // id, name, icon and os_uid are required: a missing one
                                    // throws, ends the loop, and keeps the apps parsed before it.
                                    item.id = jsonItem.getInt("id");
                                    item.name = jsonItem.getString("name");
                                    item.icon = jsonItem.getString("icon");
                                    item.os = jsonItem.getString("os_uid");
                                    // Absent install links stay null, which linksCount and the row
                                    // builders treat like empty ones.
                                    if (jsonItem.has("install_google_play"))
                                    {
                                        item.install_google_play = jsonItem.getString("install_google_play");
                                    }
                                    if (jsonItem.has("install_amazon_appstore"))
                                    {
                                        item.install_amazon_appstore = jsonItem.getString("install_amazon_appstore");
                                    }
                                    if (jsonItem.has("install_direct"))
                                    {
                                        item.install_direct = jsonItem.getString("install_direct");
                                    }
                                    if (jsonItem.has("install_apple_appstore"))
                                    {
                                        item.install_apple_appstore = jsonItem.getString("install_apple_appstore");
                                    }
                                    if (jsonItem.has("install_windows_store"))
                                    {
                                        item.install_windows_store = jsonItem.getString("install_windows_store");
                                    }
                                    // A repeated id replaces the earlier app in its original
                                    // position.
                                    items.put(item.id, item);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(MoreApps.class.getName(), "Exception", e);
                        }
                    } catch (Exception e) {
                        // A failed request or read is logged here, and the dialog is still built
                        // below from whatever items holds, possibly nothing.
                        Log.e(MoreApps.class.getName(), "Exception", e);
                    }

                    // createDialog builds views, so it is posted to the UI thread once the fetch
                    // is done, whether or not it succeeded.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createDialog(mContext);
                        }
                    });
                }
            };
            thread.start();
        } else
        {
            createDialog(mContext);
        }
    }

    /**
     * Counts links that are non-null and non-empty, giving 0 to 5; an app with only a store link
     * and a direct link, for example, gives 2. createDialog builds a store table only for a count
     * above 1.
     */
    public static int linksCount(MoreApp item)
    {
        int count = 0;

        if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
            count++;
        if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
            count++;
        if (item.install_direct != null && item.install_direct.length() > 0)
            count++;
        if (item.install_google_play != null && item.install_google_play.length() > 0)
            count++;
        if (item.install_windows_store != null && item.install_windows_store.length() > 0)
            count++;

        return count;
    }

    /**
     * item.tableLayout must already exist, as createDialog creates it before these calls. The row
     * shows the store's icon at once, so its spinner is hidden; a shop code matching none of the
     * branches keeps the layout's default text and image.
     */
    public static void addShopRow(final MoreApp item, final Context mContext, final int shop)
    {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout shopRow = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
        shopRow.setClickable(true);
        shopRow.setFocusable(true);

        TextView textView = (TextView) shopRow.findViewById(R.id.appName);
        TextView textViewOS = (TextView) shopRow.findViewById(R.id.appOS);

        textView.setText(item.name);


        ImageView image = (ImageView) shopRow.findViewById(R.id.imageViewPreview);
        image.setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) shopRow.findViewById(R.id.ImageProgressIcon);
        progressBar.setVisibility(View.GONE);

        // The row id holds the shop type; the parent table id holds the app id
        shopRow.setId(shop);

        if (shop == SHOP_GOOGLE_PLAY)
        {
            textViewOS.setText("Google Play");
            image.setImageResource(R.drawable.shop_googleplay);
        }
        if (shop == SHOP_AMAZON_APPSTORE)
        {
            textViewOS.setText("Amazon AppStore");
            image.setImageResource(R.drawable.shop_amazon_appstore);

        }
        if (shop == SHOP_DIRECT_DOWNLOAD)
        {
            textViewOS.setText(mContext.getResources().getString(R.string.more_apps_direct_download) + " (*.apk)");
            image.setImageResource(R.drawable.shop_direct_download);

        }
        if (shop == SHOP_APPLE_APPSTORE)
        {
            textViewOS.setText("Apple AppStore");
            image.setImageResource(R.drawable.shop_apple_appstore);
        }
        if (shop == SHOP_WINDOWS_STORE)
        {
            textViewOS.setText("Windows Store");
            image.setImageResource(R.drawable.shop_windows_store);
        }


        shopRow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The app comes from the parent table's id, looked up in the current items, and
                // the store from the row's own id; row id 3 inside table 42, for example, opens
                // items.get(42).install_direct.
                TableLayout tableLayout = (TableLayout) view.getParent();
                MoreApp item = items.get(tableLayout.getId());
                String url = "";
                switch (view.getId())
                {
                    case SHOP_GOOGLE_PLAY:
                        url = item.install_google_play;
                        break;
                    case SHOP_AMAZON_APPSTORE:
                        url = item.install_amazon_appstore;
                        break;
                    case SHOP_DIRECT_DOWNLOAD:
                        url = item.install_direct;
                        break;
                    case SHOP_APPLE_APPSTORE:
                        url = item.install_apple_appstore;
                        break;
                    case SHOP_WINDOWS_STORE:
                        url = item.install_windows_store;
                        break;
                }

                openLink(mContext, url);
            }
        });

        // Rows are appended in the order createDialog calls this method, which fixes the store
        // order on screen.
        item.tableLayout.addView(shopRow);
    }

    public static void createDialog(final Activity mContext){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.more_apps_title);
        // In exit mode both buttons end the process; the positive one keeps isShow true, the
        // negative one stores false so later exits skip the dialog.
        if (isExit) {
            builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, true);
                    editor.commit();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });

            builder.setNegativeButton(R.string.more_apps_never_remind, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, false);
                    editor.commit();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }
            });
        } else {
            // Outside exit mode the positive button keeps isShow true and empties items, so the
            // next showDialog fetches the list again.
            builder.setPositiveButton(R.string.more_apps_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences prefs = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_IS_SHOW, true);
                    editor.commit();
                    items.clear();
                }
            });
        }

        // Cancelling also empties items, in both modes, so the next showDialog fetches again.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                items.clear();
            }
        });

        // A scroll view holds a vertical layout, which receives each multi-link app's hidden store
        // table during the loop and the main table last.
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(linearLayout);

        tableLayout = new TableLayout(mContext);
        // 1-based position used to spot the last row, whose bottom line is hidden; with 3 apps
        // that happens when i is 3.
        int i = 1;
        Iterator<Integer> it = items.keySet().iterator();
        while (it.hasNext()) {
            //Get next key
            Integer key = it.next();
            final MoreApp item = items.get(key);
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout tableRow = (LinearLayout) inflater.inflate(R.layout.more_apps_row, null);
            tableRow.setClickable(true);
            tableRow.setFocusable(true);
            // Row id equals app id, which the click handler and the icon callback use to find the
            // app and its row.
            tableRow.setId(item.id);

            // Only apps with more than one link get a store table, rebuilt on each createDialog
            // call.
            if (linksCount(item) > 1)
            {
                // Hidden until the app's row is tapped; its id is the app id, so shop-row clicks
                // can find the app.
                item.tableLayout = new TableLayout(mContext);
                item.tableLayout.setVisibility(View.GONE);
                item.tableLayout.setId(item.id);

                if (item.install_google_play != null && item.install_google_play.length() > 0)
                {
                    addShopRow(item, mContext, SHOP_GOOGLE_PLAY);
                }
                if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
                {
                    addShopRow(item, mContext, SHOP_AMAZON_APPSTORE);
                }
                if (item.install_direct != null && item.install_direct.length() > 0)
                {
                    addShopRow(item, mContext, SHOP_DIRECT_DOWNLOAD);
                }
                if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
                {
                    addShopRow(item, mContext, SHOP_APPLE_APPSTORE);
                }
                if (item.install_windows_store != null && item.install_windows_store.length() > 0)
                {
                    addShopRow(item, mContext, SHOP_WINDOWS_STORE);
                }
                linearLayout.addView(item.tableLayout);
            }

            tableRow.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    // Looks the app up by row id in the current items, then opens its only link
                    // when it has exactly one.
                    MoreApp item = items.get(view.getId());
                    if (linksCount(item) == 1)
                    {
                        // With one link only one branch can match, so the fixed check order does
                        // not change the result.
                        String url = "";
                        if (item.install_amazon_appstore != null && item.install_amazon_appstore.length() > 0)
                            url = item.install_amazon_appstore;
                        else if (item.install_apple_appstore != null && item.install_apple_appstore.length() > 0)
                            url = item.install_apple_appstore;
                        else if (item.install_direct != null && item.install_direct.length() > 0)
                            url = item.install_direct;
                        else if (item.install_google_play != null && item.install_google_play.length() > 0)
                            url = item.install_google_play;
                        else if (item.install_windows_store != null && item.install_windows_store.length() > 0)
                            url = item.install_windows_store;
                        openLink(mContext, url);
                    } else if (linksCount(item) > 1)
                    {
                        // With several links this app's store table replaces the main list in the
                        // dialog. An app with no link opens nothing.
                        item.tableLayout.setVisibility(View.VISIBLE);
                        tableLayout.setVisibility(View.GONE);
                    }
                }
            });

            TextView textView = (TextView) tableRow.findViewById(R.id.appName);
            textView.setText(item.name);

            TextView textViewOS = (TextView) tableRow.findViewById(R.id.appOS);
            // os_uid values android, ios and wp set the platform text; any other value keeps the
            // layout's default text.
            if (item.os != null && item.os.equals("android"))
                textViewOS.setText(mContext.getResources().getString(R.string.more_apps_for) + " Android");
            if (item.os != null && item.os.equals("ios"))
                textViewOS.setText(mContext.getResources().getString(R.string.more_apps_for) + " iPhone / iPad (iOS)");
            if (item.os != null && item.os.equals("wp"))
                textViewOS.setText(mContext.getResources().getString(R.string.more_apps_for) + " Windows Phone / Windows");

            // One thread per app downloads its icon. On the UI thread it searches the current main
            // table for the row with the app's id, sets the image and hides that row's spinner; a
            // failed download leaves the row as inflated.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final int id = item.id;
                    final Drawable result = loadImageFromWeb(item.icon);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result != null) {
                                for (int i = 0; i < tableLayout.getChildCount(); i++) {
                                    final LinearLayout row = (LinearLayout) tableLayout.getChildAt(i);
                                    if (row.getId() == id) {
                                        ImageView image = (ImageView) row.findViewById(R.id.imageViewPreview);
                                        image.setImageDrawable(result);
                                        image.setVisibility(View.VISIBLE);
                                        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.ImageProgressIcon);
                                        progressBar.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }
                        }
                    });
                }
            };
            thread.start();

            if (i == items.size()) {
                View view = tableRow.findViewById(R.id.bottomLine);
                view.setVisibility(View.GONE);
            }

            tableLayout.addView(tableRow);
            i++;
        }
        // Transparent backgrounds let the dialog's own background show through all three
        // containers.
        tableLayout.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.addView(tableLayout);
        builder.setView(scrollView);
        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.show();
    }

    /**
     * Opens the link with an ACTION_VIEW intent, leaving the choice of the handling app to the
     * system.
     */
    private static void openLink(Context mContext, String url) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No store or browser on the device takes the link, so nothing opens.
        }
    }

    /**
     * Fetches the URL's content as a stream and decodes it into a Drawable; any failure is logged
     * and returns null, which the icon callback skips.
     */
    private static Drawable loadImageFromWeb(String url) {
        try {
            InputStream is = (InputStream) new URL(url).getContent();
            return Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            Log.e(MoreApps.class.getName(), "Exception", e);
            return null;
        }
    }
}
