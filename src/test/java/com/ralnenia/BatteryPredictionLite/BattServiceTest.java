/*
 * Tests BattService as Android would run it: setUp creates and starts it on a fresh clock, and
 * Device sends sticky battery broadcasts and runs the main looper to deliver them. The tests check
 * the ongoing notification the service posts and redraws, how it records, trims and splits its
 * history into periods, the historyCache file that lets a new instance restore the history, and
 * its answers to history and estimate requests.
 */
package com.ralnenia.BatteryPredictionLite;

import static com.ralnenia.BatteryPredictionLite.Device.app;
import static com.ralnenia.BatteryPredictionLite.Device.battery;
import static com.ralnenia.BatteryPredictionLite.Device.discharge;
import static com.ralnenia.BatteryPredictionLite.Device.now;
import static com.ralnenia.BatteryPredictionLite.Device.requestHistory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BattServiceTest {
    private ServiceController<BattService> service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Device.startClock();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        service = Robolectric.buildService(BattService.class).create().startCommand(0, 1);
    }

    static Notification notification() {
        // The service posts its notification under id 4098; this returns null once it is gone.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(4098);
    }

    @Test
    public void batteryStateRedrawsTheOngoingNotification() {
        discharge(10, 80, 79, 78, 77);
        Notification n = notification();
        assertEquals(R.drawable.white_077, n.icon);
        assertEquals("Temperature   30 °C", shadowOf(n).getContentTitle());
        // The text is made before the new state joins the history: 2% in 30 minutes, 78% to go.
        assertEquals("Empty in 19 h 30 min", shadowOf(n).getContentText());
        // The notification can't be swiped away and stays in the ongoing section.
        assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(BatteryNotifyActivity.class.getName(), tap.getComponent().getClassName());

        battery(57, true);
        // A charging state at 57 gives the white charging icon for that level.
        assertEquals(R.drawable.white_257, notification().icon);
    }

    @Test
    public void historyIsTrimmedSplitIntoPeriodsSavedAndRestored() {
        discharge(60, 90, 89, 88, 87, 86, 85, 84);
        BattHistory h = requestHistory();
        // Seven states an hour apart span six hours; after trimming, six levels remain and the
        // oldest is dated five hours before now.
        assertEquals(Arrays.asList(89, 88, 87, 86, 85, 84), h.levelList);
        assertEquals(now() - 5 * 3_600_000L, (long) h.timeList.get(0));

        // Switching to charging starts a new period at the current time and level, and the history
        // is written to historyCache.
        battery(84, true);
        h = requestHistory();
        assertTrue(h.getChargingStatus());
        assertEquals(now(), h.getRecentStateChangedTime());
        assertEquals(84, h.getLevelAtTheRecentChangedTime());
        assertTrue(new File(app().getFilesDir(), "historyCache").exists());

        // Destroying the service removes its notification; the new instance built next must read
        // the history back from the file.
        service.destroy();
        assertNull(notification());
        Robolectric.buildService(BattService.class).create();
        BattHistory restored = requestHistory();
        assertEquals(h.levelList, restored.levelList);
        assertEquals(h.getRecentStateChangedTime(), restored.getRecentStateChangedTime());
    }

    @Test
    public void threeFailedUpdatesInARowStartAnEmptyHistory() {
        discharge(10, 80, 79);
        // Stores the text choice as an int, whereas the theme test stores a string, so the
        // following updates fail.
        prefs.edit().putInt("DEFAULT_NOTIFY_TEXT1", 1).commit();
        battery(78, false);
        battery(77, false);
        // Two failures in a row leave the recorded history as it was.
        assertEquals(Arrays.asList(80, 79), requestHistory().levelList);
        battery(76, false);
        // The third failure in a row starts an empty history.
        assertTrue(requestHistory().levelList.isEmpty());
    }

    @Test
    public void themeChangeRedrawsTheNotificationFromTheCurrentState() {
        battery(57, false);
        prefs.edit().putString("THEME", "2").putString("DEFAULT_NOTIFY_TEXT1", "state_change").commit();
        // The themeChanged broadcast makes the service redraw from its current state without a new
        // battery state.
        app().sendBroadcast(new Intent(Device.PKG + "themeChanged"));
        Device.idle();
        assertEquals(R.drawable.black_057, notification().icon);
        assertEquals("No change in 0 min", shadowOf(notification()).getContentTitle());
    }

    @Test
    public void answersHistoryAndEstimateRequests() {
        discharge(10, 80, 79, 78);
        assertEquals(Arrays.asList(80, 79, 78), requestHistory().levelList);

        List<Intent> answers = Device.listen("estiAnswer");
        app().sendBroadcast(new Intent(Device.PKG + "estiRequest").putExtra("estiTimeAgoMin", 30));
        Device.idle();
        // The answer repeats the requested window along with a parcelled copy of the history.
        assertEquals(30, answers.get(0).getIntExtra("estiTimeAgoMin", 0));
        BattHistory h = answers.get(0).getParcelableExtra("historyInfo");
        assertEquals(Arrays.asList(80, 79, 78), h.levelList);
    }
}
