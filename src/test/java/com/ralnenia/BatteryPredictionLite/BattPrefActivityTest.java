/*
 * Drives the settings screen with Robolectric: it taps preferences by key in the activity's list,
 * picks entries in the dialogs they open, and checks the service intents, opened pages, toasts and
 * redrawn notification that follow. Each tap is followed by Device.idle() so that work queued on
 * the main looper has run before anything is asserted. Service intents are checked by action and
 * by resolving them through the manifest to BattService.
 */
package com.ralnenia.BatteryPredictionLite;

import static com.ralnenia.BatteryPredictionLite.Device.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BattPrefActivityTest {
    /**
     * The action carried by the intents that start and stop BattService.
     */
    private static final String SERVICE_ACTION = "com.ralnenia.service.batt.lite";

    private BattPrefActivity activity;

    @Before
    public void setUp() {
        Device.startClock();
    }

    private void open() {
        activity = Robolectric.setupActivity(BattPrefActivity.class);
        Device.idle();
    }

    /** Taps the preference with the given key in the settings list. */
    private void click(String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Matches by key, so list order does not matter; an absent key ends in the
            // AssertionError below.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A null view is enough because the list's click listener receives the position
                // and item id.
                list.performItemClick(null, i, adapter.getItemId(i));
                Device.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps a list preference and picks the entry at the given position in its dialog. */
    private void choose(String key, int position) {
        click(key);
        // The dialog that the preceding tap opened is the newest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(position);
        Device.idle();
    }

    private static void assertIsServiceIntent(Intent intent) {
        assertEquals(SERVICE_ACTION, intent.getAction());
        assertEquals(BattService.class.getName(),
                app().getPackageManager().resolveService(intent, 0).serviceInfo.name);
    }

    @Test
    public void enabledStartsAndStopsTheService() {
        open();
        // Opening the screen starts the service; each ENABLED tap then toggles it, stop first,
        // then start again.
        assertIsServiceIntent(shadowOf(app()).getNextStartedService());
        click("ENABLED");
        assertIsServiceIntent(shadowOf(app()).getNextStoppedService());
        click("ENABLED");
        assertIsServiceIntent(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void displayChangesRedrawTheRunningServicesNotification() {
        // Only created, not started, yet the display settings below still redraw the notification
        // it shows.
        Robolectric.buildService(BattService.class).create();
        Device.battery(57, false);
        open();
        choose("THEME", 1);
        // Theme entry 1 switches the discharging icon for level 57 to its black version.
        assertEquals(R.drawable.black_057, BattServiceTest.notification().icon);
        choose("DEFAULT_NOTIFY_TEXT1", 1);
        // The first text entry 1 titles the notification with the state-change summary.
        assertEquals("No change in 0 min", shadowOf(BattServiceTest.notification()).getContentTitle());
        choose("DEFAULT_NOTIFY_TEXT2", 0);
        assertEquals("Temperature   30 °C", shadowOf(BattServiceTest.notification()).getContentText());
    }

    @Test
    public void helpUsageShapeAndProOpenTheirPages() {
        open();
        click("HELP");
        Intent help = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.pref_online_manual)), help.getData());

        click("USUAGE");
        // The usage entry opens the system's power usage screen by class name.
        assertEquals("com.android.settings.fuelgauge.PowerUsageSummary",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        click("SHAPE");
        // In this edition the shape setting shows a toast instead of opening a choice.
        assertEquals(activity.getString(R.string.pro_version_only), ShadowToast.getTextOfLatestToast());

        click("PRO");
        Intent pro = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pro.getAction());
        // The upgrade entry opens a market: link.
        assertEquals("market", pro.getData().getScheme());
    }

    @Test
    public void usageScreenMissingShowsTheErrorToast() {
        open();
        // With activity checking on, starting an activity that nothing resolves throws, so the
        // usage tap takes its error path and shows the toast.
        shadowOf(app()).checkActivities(true);
        click("USUAGE");
        assertEquals(activity.getString(R.string.pref_battery_usuage_error),
                ShadowToast.getTextOfLatestToast());
    }
}
