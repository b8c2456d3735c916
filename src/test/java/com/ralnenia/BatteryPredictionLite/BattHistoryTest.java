/*
 * Exercises BattHistory on a simulated clock: detecting when a period starts, level change and
 * elapsed time over a look-back window, the remaining-time estimate and its messages, trimming
 * samples to five hours, and round trips through a Parcel and a file. setUp fixes the clock, and
 * minutes() moves it by running the main looper, so each sample's time is a known offset from
 * start. Most tests build histories with state(), which calls the state-change rule before adding
 * the sample. The expected strings are the app's English resources as read through res.
 */
package com.ralnenia.BatteryPredictionLite;

import static com.ralnenia.BatteryPredictionLite.Device.minutes;
import static com.ralnenia.BatteryPredictionLite.Device.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Parcel;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BattHistoryTest {
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    /**
     * One hour in milliseconds, used to compute the five-hour trimming window.
     */
    private static final long HOUR = 3_600_000L;

    private Resources res;
    private long start;

    @Before
    public void setUp() {
        res = Device.app().getResources();
        // Expected sample times are written as start plus an offset, so the clock must be reset
        // before any sample is added.
        start = Device.startClock();
    }

    /** A state as BattService records it: the state-change rule, then the sample. */
    private static void state(BattHistory h, int status, int level) {
        h.updateStateChange(status, level);
        h.add(now(), level);
    }

    /** Discharging from 80 at start, 75 after 50 min, 71 after 90 min (now). */
    private BattHistory discharging() {
        BattHistory h = new BattHistory();
        state(h, DISCHARGING, 80);
        minutes(50);
        state(h, DISCHARGING, 75);
        minutes(40);
        state(h, DISCHARGING, 71);
        return h;
    }

    @Test
    public void stateChangeStartsPeriodOnFlipOrJumpOfTenLevels() {
        BattHistory h = new BattHistory();
        h.add(now(), 50);
        // With only the sample at 50 recorded, a discharging state at 49 is neither a status flip
        // nor a large jump.
        assertFalse("no change", h.updateStateChange(DISCHARGING, 49));
        minutes(5);
        assertTrue("flip", h.updateStateChange(CHARGING, 49));
        assertTrue(h.getChargingStatus());
        assertEquals(49, h.getLevelAtTheRecentChangedTime());
        assertEquals(now(), h.getRecentStateChangedTime());
        // Here the FULL status at 59, 10 levels above the period's 49, does not start a period,
        // while 60 (11 above 49) does on the next line.
        assertFalse("full still counts as charging",
                h.updateStateChange(BatteryManager.BATTERY_STATUS_FULL, 59));
        assertTrue("jump of 10", h.updateStateChange(CHARGING, 60));
        assertEquals(60, h.getLevelAtTheRecentChangedTime());
        // Dropping from 60 to 50 while switching to discharging starts a new period through the
        // status flip.
        assertTrue("flip back", h.updateStateChange(DISCHARGING, 50));
        assertFalse(h.getChargingStatus());
    }

    @Test
    public void levelChangeAndElapsedTimeCoverTheSameSpan() {
        BattHistory h = discharging();
        // A window of -1 means the whole period: 80 down to 71 over 90 minutes.
        assertEquals(-9, h.getLevelChange(-1));
        assertEquals(90, h.getTimeElapsed(-1).totalMin());
        // 30 minutes back lies after the 50-minute sample.
        assertEquals(-4, h.getLevelChange(30));
        // The elapsed time is the 30-minute window, not the 40 minutes since the 75 sample, and
        // the change is 71 - 75.
        assertEquals(30, h.getTimeElapsed(30).totalMin());
        // A window longer than the period falls back to the period.
        assertEquals(-9, h.getLevelChange(120));
        assertEquals(90, h.getTimeElapsed(120).totalMin());
        // The summary shows the drop without its sign and splits 90 minutes into 1 h 30 min.
        assertEquals("Discharged in 1 h 30 min: 9%", h.getSummaryMsg(res, -1));
        assertEquals("Last 30 min, discharging", h.getInfoTitleMsg(res, 30));
    }

    @Test
    public void estimateExtrapolatesToEmptyOrFull() {
        BattHistory h = discharging();
        // 71% at 9% per 90 min: 710 min.
        assertEquals(710, h.getRemainTime(-1).totalMin());
        // 710 minutes is shown as 11 h 50 min.
        assertEquals("Empty in 11 h 50 min", h.getEstiMsg(res, -1));

        BattHistory c = new BattHistory();
        state(c, CHARGING, 50);
        minutes(60);
        state(c, CHARGING, 58);
        // 42% to go at 8% per hour.
        assertEquals("Full in 5 h 15 min", c.getEstiMsg(res, -1));
        minutes(60);
        state(c, CHARGING, 100);
        // At 100% the message no longer gives a time.
        assertEquals("Fully charged", c.getEstiMsg(res, -1));
    }

    @Test
    public void estimateWithoutLevelChangeIsNotEnoughData() {
        BattHistory h = new BattHistory();
        state(h, DISCHARGING, 50);
        minutes(20);
        state(h, DISCHARGING, 50);
        // With no level change there is no rate, so the remaining time is 0 and the message says
        // there is not enough data.
        assertEquals(0, h.getRemainTime(-1).totalMS());
        assertEquals("Not enough data for an estimate yet", h.getEstiMsg(res, -1));
        assertEquals("No change in 20 min", h.getSummaryMsg(res, -1));
    }

    private static void trim(BattHistory h) throws InterruptedException {
        // removeOldHistory runs on its own thread with a 10-second limit, so a call that never
        // returns fails the test instead of hanging it.
        Device.within10s("removeOldHistory", h::removeOldHistory);
    }

    @Test
    public void trimmingKeepsFiveHoursAndBringsTheOldestToTheWindowStart() throws Exception {
        BattHistory h = new BattHistory();
        h.add(now(), 80);
        minutes(4 * 60);
        h.add(now(), 70);
        minutes(2 * 60);
        h.add(now(), 60);
        // add() trims as it goes: the first sample, now six hours old, keeps its level but its
        // time moves to one millisecond inside the five-hour window.
        long windowStart = now() - 5 * HOUR + 1;
        // The middle sample is two hours old, inside the window, so its time is unchanged.
        assertEquals(Arrays.asList(windowStart, start + 4 * HOUR, now()), h.timeList);
        assertEquals(Arrays.asList(80, 70, 60), h.levelList);

        // A lone sample older than the window.
        BattHistory lone = new BattHistory();
        lone.add(now(), 55);
        minutes(6 * 60);
        trim(lone);
        // A single sample six hours old is kept and moved to the window start, not dropped.
        assertEquals(Arrays.asList(now() - 5 * HOUR + 1), lone.timeList);

        // Every sample older than the window: the newest level stays at the window start.
        BattHistory old = new BattHistory();
        old.add(now(), 55);
        minutes(30);
        old.add(now(), 54);
        minutes(6 * 60);
        trim(old);
        assertEquals(Arrays.asList(now() - 5 * HOUR + 1), old.timeList);
        // Only the newer of the two old samples survives, so its level 54 marks the window start.
        assertEquals(Arrays.asList(54), old.levelList);
    }

    /**
     * Unlike JUnit's identity check, this compares both lists and the three period fields by
     * value.
     */
    private static void assertSame(BattHistory expected, BattHistory actual) {
        assertEquals(expected.timeList, actual.timeList);
        assertEquals(expected.levelList, actual.levelList);
        assertEquals(expected.getRecentStateChangedTime(), actual.getRecentStateChangedTime());
        assertEquals(expected.getLevelAtTheRecentChangedTime(), actual.getLevelAtTheRecentChangedTime());
        assertEquals(expected.getChargingStatus(), actual.getChargingStatus());
    }

    private static BattHistory throughParcel(BattHistory h) {
        Parcel p = Parcel.obtain();
        h.writeToParcel(p, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte written rather
        // than from the end.
        p.setDataPosition(0);
        return BattHistory.CREATOR.createFromParcel(p);
    }

    private static BattHistory throughFile(BattHistory h) {
        File dir = Device.app().getFilesDir();
        h.saveToFile(dir);
        // A fresh history that has no samples, so everything compared afterwards comes from the
        // file.
        BattHistory back = new BattHistory();
        back.restoreFromFile(dir);
        return back;
    }

    @Test
    public void parcelAndFileRoundTripsKeepEverything() {
        BattHistory full = discharging();
        assertSame(full, throughParcel(full));
        assertSame(full, throughFile(full));

        BattHistory empty = new BattHistory();
        // A history with a period but no samples checks that empty lists survive both round trips.
        empty.updateStateChange(CHARGING, 42);
        assertSame(empty, throughParcel(empty));
        assertSame(empty, throughFile(empty));
    }
}
