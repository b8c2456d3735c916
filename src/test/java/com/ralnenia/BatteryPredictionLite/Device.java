package com.ralnenia.BatteryPredictionLite;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** Test helper: plays the phone's part (battery states, the clock, broadcasts on the main loop). */
final class Device {
    /**
     * Prefix of every app broadcast action; the action names are appended to it.
     */
    static final String PKG = "com.ralnenia.BatteryPredictionLite.";

    private Device() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the device clock to a fixed, realistic date. */
    static long startClock() {
        // A fixed clock makes times and durations repeat the same way on every run.
        SystemClock.setCurrentTimeMillis(1_780_000_000_000L);
        return now();
    }

    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    static void minutes(long n) {
        // Moves the clock forward and runs the main-loop tasks that fall due in that span.
        ShadowLooper.idleMainLooper(n, TimeUnit.MINUTES);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a sticky battery state, as the system does on every change, and delivers it. */
    static void battery(int level, boolean charging, int temp) {
        Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
        i.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // Temperature is in tenths of a degree; 300 shows as 30 °C.
        i.putExtra(BatteryManager.EXTRA_TEMPERATURE, temp);
        i.putExtra(BatteryManager.EXTRA_STATUS, charging
                ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Sticky, as on a phone, so a receiver registered later still gets the last state.
        app().sendStickyBroadcast(i);
        idle();
    }

    static void battery(int level, boolean charging) {
        battery(level, charging, 300);
    }

    /** Sends one battery state per level, the given minutes apart. */
    static void discharge(int minutesApart, int... levels) {
        for (int i = 0; i < levels.length; i++) {
            // No wait before the first level, so n levels span (n - 1) × minutesApart minutes; for
            // example, 7 levels 30 minutes apart span 180.
            if (i > 0) minutes(minutesApart);
            battery(levels[i], false);
        }
    }

    /** Records every broadcast of the given action. */
    static List<Intent> listen(String action) {
        final List<Intent> got = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receivers run on the main looper, so the list fills only after idle().
                got.add(intent);
            }
        }, new IntentFilter(PKG + action));
        return got;
    }

    /** Sends historyRequest and returns the history of the service's answer. */
    static BattHistory requestHistory() {
        List<Intent> answers = listen("historyAnswer");
        app().sendBroadcast(new Intent(PKG + "historyRequest"));
        idle();
        // Fails with an index error if the service sent no answer.
        return answers.get(0).getParcelableExtra("historyInfo");
    }

    /** Runs the job on another thread, so that a job that never returns fails the test. */
    static void within10s(String job, Runnable run) throws InterruptedException {
        Thread t = new Thread(run);
        // A daemon thread, so a job that never returns does not keep the JVM alive after the test
        // fails.
        t.setDaemon(true);
        t.start();
        t.join(10_000);
        assertFalse(job + " did not return", t.isAlive());
    }

    /** Draws the view on a canvas that records what is drawn. */
    static ShadowLegacyCanvas draw(View view) {
        // A 480 × 600 bitmap gives the view a fixed size to draw into.
        Canvas c = new Canvas(Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888));
        view.draw(c);
        return Shadow.extract(c);
    }

    /** The texts drawn on the canvas, in order. */
    static List<String> texts(ShadowLegacyCanvas canvas) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
