/*
 * Runs the app's launcher screen, where the user types a search term and opens CategoryActivity to
 * pick a category. Pressing the category button copies the typed text into the static search field
 * before CategoryActivity starts. The chosen category's name comes back through category_name and
 * is written onto the button each time the screen resumes. Each creation reports a launch to
 * AppRate, the options menu opens MoreApps, and back is handed to MoreApps.appExit.
 */
package com.norsano.funtube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SelectActivity extends Activity
{
    /**
     * The search term and the chosen category, shared with CategoryActivity, which reads search
     * and hands the chosen id and name back here.
     */
    public static String search = "";
    public static int category_id = 0;
    public static String category_name;

    EditText searchEditText;
    Button categoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // Static fields outlive the activity, so the All title is set only when nothing was chosen
        // yet; a category chosen earlier is kept when the activity is recreated.
        if (category_name == null)
            category_name = getResources().getString(R.string.title_all);

        searchEditText = (EditText)findViewById(R.id.searchEditText);
        categoryButton = (Button)findViewById(R.id.categoryButton);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Copied at click time, so CategoryActivity sees the text as it stands when it
                // starts.
                search = searchEditText.getText().toString();
                startActivity(new Intent(SelectActivity.this, CategoryActivity.class));
            }
        });

        AppRate.appLaunched(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Done here, not in onCreate, because coming back from CategoryActivity resumes this
        // instance without creating it again.
        categoryButton.setText(category_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more_apps) {
            MoreApps.showDialog(this, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish the activity here; what
        // happens is up to MoreApps.appExit.
        MoreApps.appExit(this);
    }
}
