/*
 * Drives the app under Robolectric from its launcher screen: choosing categories with and without
 * a search term, the rate prompt's launch and day thresholds and its three buttons, the more-apps
 * dialog, and the exit prompt on back. SelectActivity and MoreApps keep state in static fields, so
 * resetStaticState restores them before every test. Work finished on other threads, such as
 * category counts, app icons and dialogs, is awaited with waitFor, which sleeps and idles the main
 * looper until a condition holds. Dialog clicks go through click, which idles the looper so posted
 * effects land before the asserts.
 */
package com.norsano.funtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the app does, started from SelectActivity as the app itself joins them. */
@RunWith(RobolectricTestRunner.class)
public class FunTubeTest {
    /**
     * Milliseconds in one day, used to back-date the rate prompt's stored start timestamp.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Static fields survive between tests in one JVM; a null category_name makes onCreate put the
     * All title back.
     */
    @Before
    public void resetStaticState() {
        SelectActivity.search = "";
        SelectActivity.category_id = 0;
        SelectActivity.category_name = null;
        MoreApps.items.clear();
    }

    @Test
    public void launcherStartsWithAllTitle() {
        SelectActivity activity = launch();
        assertEquals("All", activity.categoryButton.getText().toString());
    }

    // Choosing a category, with and without a search term.

    @Test
    public void categoriesListedForEachSearchAndChosenOneGoesBack() throws Exception {
        // The controller is kept, not just the activity, so the select screen can later be paused
        // and resumed to show the chosen name.
        ActivityController<SelectActivity> select = Robolectric.buildActivity(SelectActivity.class).setup();
        ActivityController<CategoryActivity> all = openCategories(select, "");
        CategoryActivity category = all.get();
        // All has no count; rows appends the count text only where it is not empty.
        assertEquals("[All, Animals (3), Music (2), Sports (1)]", rows(category.tableLayout).toString());

        // Coming back to the screen lists each category once.
        category.progressBar.setVisibility(View.VISIBLE);
        // The progress bar was made visible first, so the wait below passes only once the reload
        // has hidden it again; the same four rows then show the reload replaced rows rather than
        // adding to them.
        all.pause().stop().restart().resume();
        waitFor(() -> all.get().progressBar.getVisibility() == View.GONE);
        assertEquals("[All, Animals (3), Music (2), Sports (1)]", rows(category.tableLayout).toString());

        View music = category.tableLayout.getChildAt(2);
        // An ACTION_UP touch selects the row; index 2 is Music, whose id must land in category_id
        // and whose screen must finish.
        music.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(category.isFinishing());
        assertEquals(2, SelectActivity.category_id);
        // Pause and resume rerun onResume, which copies category_name onto the button.
        select.pause().resume();
        assertEquals("Music", select.get().categoryButton.getText().toString());

        // A new search lists only the categories that it finds.
        category = openCategories(select, "piano").get();
        // The search narrows counts as well as rows: Sports, with no match for piano, is absent.
        assertEquals("[All, Animals (1), Music (1)]", rows(category.tableLayout).toString());
    }

    // The rate prompt.

    @Test
    public void ratePromptWaitsForTenLaunchesAndSevenDays() {
        // This launch plus the loop's launches 2 to 9 make nine, with the start eight days back,
        // and still no dialog may show.
        SharedPreferences prefs = launch().getSharedPreferences("RateApp", Context.MODE_PRIVATE);
        prefs.edit().putLong("startTimestamp", System.currentTimeMillis() - 8 * DAY).commit();
        for (int i = 2; i <= 9; i++)
            launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // The tenth launch, at six days, shows nothing; the eleventh, at exactly seven days, shows
        // the prompt.
        prefs.edit().putLong("startTimestamp", System.currentTimeMillis() - 6 * DAY).commit();
        launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        prefs.edit().putLong("startTimestamp", System.currentTimeMillis() - 7 * DAY).commit();
        SelectActivity activity = launch();
        // The positive button opens the app's store page through a market: URI.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.norsano.funtube", intent.getDataString());

        // After rating, a further launch adds no dialog, so one remains the total shown.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratePromptLaterRestartsCountsNoStopsCancelKeeps() {
        // promptDue leaves one prompt showing; cancelling it keeps the counters, so the next
        // launch prompts again, for two in all.
        SharedPreferences prefs = promptDue();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        launch();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // The neutral button removes both keys, so counting starts over.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("Launches"));
        assertFalse(prefs.contains("startTimestamp"));

        // After the negative button even 20 stored launches bring no prompt: three is the two
        // earlier ones plus this one from promptDue.
        promptDue();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        prefs.edit().putLong("Launches", 20).commit();
        launch();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    // More apps, from the options menu.

    @Test
    public void moreAppsListsAppsWithIconsAndOpensTheirLinks() throws Exception {
        SelectActivity activity = launch();
        // The dialog may appear only after work posted to the main looper, so showDialog polls for
        // it.
        AlertDialog dialog = showDialog(() -> shadowOf(activity).clickMenuItem(R.id.more_apps));
        // The dialog's view is a ScrollView around a LinearLayout whose first child is the store
        // table and whose last child is the app table.
        LinearLayout list = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
        final TableLayout apps = (TableLayout) list.getChildAt(list.getChildCount() - 1);
        assertEquals("[Quizzy for Android, Tunes for iPhone / iPad (iOS), Notes for Windows Phone / Windows, Pixels for Android]",
                rows(apps).toString());
        // Each row's progress icon is hidden once its image has loaded, so all hidden means every
        // icon is in.
        waitFor(() -> {
            for (int i = 0; i < apps.getChildCount(); i++)
                if (apps.getChildAt(i).findViewById(R.id.ImageProgressIcon).getVisibility() != View.GONE)
                    return false;
            return true;
        });
        assertNotNull(((android.widget.ImageView) apps.getChildAt(0).findViewById(R.id.imageViewPreview)).getDrawable());

        // An app with no link opens nothing and keeps the list.
        apps.getChildAt(3).performClick();
        // Row 3 has no link: nothing is started and the list stays visible.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, apps.getVisibility());

        apps.getChildAt(1).performClick();
        assertEquals("https://apps.apple.example/app/tunes", shadowOf(activity).getNextStartedActivity().getDataString());

        // An app with several stores swaps the app list for a table of that app's stores.
        apps.getChildAt(0).performClick();
        TableLayout stores = (TableLayout) list.getChildAt(0);
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(View.VISIBLE, stores.getVisibility());
        assertEquals("[Quizzy Google Play, Quizzy Direct download (*.apk)]", rows(stores).toString());
        stores.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://api.example-apps.example/apk/quizzy.apk", intent.getDataString());

        // With no store on the device its link opens nothing, and the dialog stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric's startActivity fail for intents no activity
        // resolves, so this click meets a failure, which must leave the dialog open.
        stores.getChildAt(0).performClick();
        assertTrue(dialog.isShowing());

        // Closing the dialog must empty the shared MoreApps.items list.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MoreApps.items.isEmpty());
    }

    // The exit prompt, on back.

    @Test
    public void exitPromptEndsProcessAndNeverRemindSkipsIt() throws Exception {
        SelectActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("MoreApps", Context.MODE_PRIVATE);
        // System.exit is turned into an ExitTrapped exception so the test JVM keeps running;
        // checkPermission is overridden to let every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            AlertDialog dialog = showDialog(activity::onBackPressed);
            assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // Exit ends the process and stores isShow true, keeping the prompt for later backs.
            assertExits(() -> click(dialog, DialogInterface.BUTTON_POSITIVE));
            assertTrue(prefs.getBoolean("isShow", false));

            AlertDialog again = showDialog(activity::onBackPressed);
            // The negative button also exits but stores isShow false.
            assertExits(() -> click(again, DialogInterface.BUTTON_NEGATIVE));
            assertFalse(prefs.getBoolean("isShow", true));

            int shown = ShadowDialog.getShownDialogs().size();
            // With isShow false, back exits at once and no new dialog is shown.
            assertExits(activity::onBackPressed);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        } finally {
            // Removed in finally, or later tests would have every exit call trapped.
            System.setSecurityManager(null);
        }
    }

    /**
     * Its own type lets assertExits tell a trapped exit from any other exception, even when
     * wrapped.
     */
    private static class ExitTrapped extends SecurityException {
    }

    private static void assertExits(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            // The exit may surface wrapped by a click handler or the looper, so the whole cause
            // chain is searched; anything else is rethrown.
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof ExitTrapped)
                    return;
            throw e;
        }
        fail("System.exit was not called");
    }

    private static SelectActivity launch() {
        // Each call creates, starts and resumes a new SelectActivity, so each one runs onCreate
        // and counts a launch for the rate prompt.
        return Robolectric.setupActivity(SelectActivity.class);
    }

    /** Launches once with nine launches stored and the first one eight days back. */
    private static SharedPreferences promptDue() {
        SharedPreferences prefs = launch().getSharedPreferences("RateApp", Context.MODE_PRIVATE);
        // Nine stored plus the launch below make ten, with the start eight days back, so that
        // launch shows the prompt.
        prefs.edit().putLong("Launches", 9).putLong("startTimestamp", System.currentTimeMillis() - 8 * DAY).commit();
        launch();
        return prefs;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, such as dismissing the dialog, before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<CategoryActivity> openCategories(ActivityController<SelectActivity> select, String search)
            throws InterruptedException {
        ((EditText) select.get().findViewById(R.id.searchEditText)).setText(search);
        select.get().categoryButton.performClick();
        // Robolectric records the started intent without starting the activity, so
        // CategoryActivity is built from it here.
        Intent intent = shadowOf(select.get()).getNextStartedActivity();
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class, intent).setup();
        // Categories load off the main thread; a hidden progress bar marks the end.
        waitFor(() -> category.get().progressBar.getVisibility() == View.GONE);
        return category;
    }

    private static AlertDialog showDialog(Runnable opener) throws InterruptedException {
        // Counting first keeps a dialog from an earlier step from passing for the new one.
        int shown = ShadowDialog.getShownDialogs().size();
        opener.run();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until what a background thread posted there has made done true. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; each 20 ms sleep lets other threads run before their posted work is
        // idled.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each row's two texts (name, then count, OS or store), joined by a space where both are set. */
    private static List<String> rows(ViewGroup table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            List<TextView> texts = new ArrayList<>();
            collectTexts(table.getChildAt(i), texts);
            // Takes the first two TextViews of each row in layout order, so every row needs at
            // least two.
            String row = texts.get(0).getText().toString();
            String second = texts.get(1).getText().toString();
            rows.add(second.isEmpty() ? row : row + " " + second);
        }
        return rows;
    }

    /**
     * Depth-first, so texts come in the order they appear in the layout.
     */
    private static void collectTexts(View view, List<TextView> texts) {
        if (view instanceof TextView)
            texts.add((TextView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
