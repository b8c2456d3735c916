package com.ralnenia.BatteryPredictionLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start, not a test: runs the app with Robolectric as its Android host and asserts nothing.
 * It does only the host's and the phone's part: opens the launcher activity, creates the services
 * the app starts, sends battery states, shows the notification and taps it.
 *
 * mvn -q -B test -Dtest=RunApp -Dlevels=100,97,93,90,86 -Dminutes=15 -Dtemp=312
 * (levels: a trailing c means charging; minutes: between two states; temp: tenths of a degree)
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Uses the real time, unlike the tests' fixed clock, so printed times match the wall
        // clock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        // The launcher activity is found through the manifest instead of by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        System.out.println("opened " + launch.getComponent().getShortClassName());
        // Robolectric only records service starts; this creates and starts those services.
        startRequestedServices();

        // These defaults apply when no -D properties are given.
        String[] levels = System.getProperty("levels", "100,98,95,93,90").split(",");
        int minutes = Integer.getInteger("minutes", 10);
        int temp = Integer.getInteger("temp", 300);
        for (int i = 0; i < levels.length; i++) {
            if (i > 0) Device.minutes(minutes);
            // "90c" means 90% and charging; the c is removed before the number is parsed.
            Device.battery(Integer.parseInt(levels[i].replace("c", "")), levels[i].endsWith("c"), temp);
        }

        Resources res = app.getResources();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: [" + res.getResourceEntryName(n.icon) + "] "
                    + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
            // Sending the PendingIntent counts as the tap. Robolectric only records the activity
            // it starts, so the activity is built below.
            n.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName())
                    .asSubclass(Activity.class), tap).setup().get();
            Device.idle();
            System.out.println("tapped: " + tap.getComponent().getShortClassName());
            printGraphScreen(screen, res);
        }
    }

    /** Creates and starts each service the app asked for, resolved through the manifest. */
    private void startRequestedServices() throws Exception {
        Intent start;
        // Repeats until no start request remains, so a service started by another service's
        // startCommand is also created.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(start, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start)
                    .create().startCommand(0, 1);
            // The substring keeps the leading dot.
            System.out.println("started " + name.substring(name.lastIndexOf('.')));
        }
    }

    private static void printGraphScreen(Activity screen, Resources res) {
        for (String text : Device.texts(Device.draw(screen.findViewById(R.id.graphView)))) {
            System.out.println("  graph text: " + text);
        }
        StringBuilder buttons = new StringBuilder("  buttons:");
        for (int id : new int[] {R.id.BtnNormal, R.id.BtnEsti, R.id.BtnEsti10m, R.id.BtnEsti30m,
                R.id.BtnEsti1h, R.id.BtnEsti2h, R.id.BtnEsti3h, R.id.ButtonPref}) {
            buttons.append(' ').append(res.getResourceEntryName(id))
                    .append(screen.findViewById(id).isEnabled() ? " on," : " off,");
        }
        // Drops the trailing comma.
        System.out.println(buttons.substring(0, buttons.length() - 1));
    }
}
