/*
 * Tests the graph screen that the notification opens. serviceWithHistory feeds a running service
 * three hours of discharging, open() picks the starting graph through the DEFAULT_GRAPH_MODE
 * setting, and draw() renders the DrawGraph view on a recording canvas so that the tests can check
 * the drawn texts, line colours, dash effects and path counts. The buttons request the normal or
 * an estimate graph, show which one is pressed through state-list images, and enable the estimate
 * choices only once there is enough history, while some time choices stay disabled in this
 * edition. Closing the screen unregisters its answer receivers and empties the root view.
 */
package com.ralnenia.BatteryPredictionLite;

import static com.ralnenia.BatteryPredictionLite.Device.app;
import static com.ralnenia.BatteryPredictionLite.Device.discharge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;
import android.graphics.DashPathEffect;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class BatteryNotifyActivityTest {
    /**
     * Each of these buttons is checked for an image and for fitting inside the root view's width.
     */
    private static final int[] BUTTONS = {R.id.ButtonPref, R.id.BtnNormal, R.id.BtnEsti,
            R.id.BtnEsti10m, R.id.BtnEsti30m, R.id.BtnEsti1h, R.id.BtnEsti2h, R.id.BtnEsti3h};

    private ActivityController<BatteryNotifyActivity> controller;
    private BatteryNotifyActivity activity;
    private ShadowLegacyCanvas canvas;

    @Before
    public void setUp() {
        Device.startClock();
    }

    /** The service as Android runs it, fed with three hours of discharging; a minute passes. */
    private static void serviceWithHistory() {
        Robolectric.buildService(BattService.class).create().startCommand(0, 1);
        // Seven states 30 minutes apart: 90 down to 78 over 180 minutes, then one more minute
        // gives the 3 h 1 min period.
        discharge(30, 90, 88, 86, 84, 82, 80, 78);
        Device.minutes(1);
    }

    private void open(String defaultGraph) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("DEFAULT_GRAPH_MODE", defaultGraph).commit();
        controller = Robolectric.buildActivity(BatteryNotifyActivity.class).setup();
        activity = controller.get();
        Device.idle();
    }

    private ImageButton button(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        button(id).performClick();
        Device.idle();
    }

    /** Draws the graph view on a canvas that records what is drawn; returns the texts. */
    private List<String> draw() {
        canvas = Device.draw(activity.findViewById(R.id.graphView));
        return Device.texts(canvas);
    }

    private boolean drewLine(int color, boolean dashed) {
        for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
            android.graphics.Paint p = canvas.getDrawnLine(i).paint;
            // A line counts only when both its colour and its dashing (a DashPathEffect) match.
            if (p.getColor() == color && (p.getPathEffect() instanceof DashPathEffect) == dashed) {
                return true;
            }
        }
        return false;
    }

    /** The image that the button shows in its current state (a state list's current item). */
    private int image(int id) {
        // getCurrent() picks the state list's drawable for the button's present state, and its
        // resource id tells which image that is.
        return shadowOf(button(id).getDrawable().getCurrent()).getCreatedFromResId();
    }

    @Test
    public void graphScreenOpensWithGraphAndButtons() {
        serviceWithHistory();
        open("normal");
        assertTrue(activity.findViewById(R.id.graphView) instanceof DrawGraph);
        int rootWidth = activity.findViewById(R.id.RootView).getWidth();
        int[] at = new int[2];
        for (int id : BUTTONS) {
            ImageButton b = button(id);
            assertNotNull(b.getDrawable());
            b.getLocationInWindow(at);
            String where = activity.getResources().getResourceEntryName(id) + " at " + at[0]
                    + " width " + b.getWidth() + " in " + rootWidth;
            assertTrue(where, b.getWidth() > 0);
            assertTrue(where, at[0] >= 0 && at[0] + b.getWidth() <= rootWidth);
        }
        // In this edition the 1 h choice is disabled even with three hours of history, unlike 30
        // min.
        assertEquals(R.drawable.btn_esti1h_disabled, image(R.id.BtnEsti1h));
        assertNotEquals(R.drawable.btn_esti30m_disabled, image(R.id.BtnEsti30m));
    }

    @Test
    public void normalDefaultDrawsTheHistory() {
        serviceWithHistory();
        open("normal");
        List<String> texts = draw();
        assertTrue(texts.toString(), texts.contains("Since the battery started discharging"));
        // The period runs from the first state to now, one minute after the last one: 181 minutes
        // and a 12% drop.
        assertTrue(texts.toString(), texts.contains("Discharged in 3 h 1 min: 12%"));
        assertTrue(texts.contains("Now"));
        // Two paths: the history curve and its filled area.
        assertEquals("history curve and its fill", 2, canvas.getPathPaintHistoryCount());
        assertTrue("line at the last state change", drewLine(0xBBF3E50B, false));
        assertFalse("no trend line", drewLine(0xBBF38E0B, true));
    }

    @Test
    public void estimateDefaultDrawsTheTrendLineAndEstimate() {
        serviceWithHistory();
        open("30");
        List<String> texts = draw();
        assertTrue(texts.toString(), texts.contains("Last 30 min, discharging"));
        // The 30-minute window ends now and reaches back past the 80 state to 78.
        assertTrue(texts.toString(), texts.contains("Discharged in 30 min: 2%"));
        // 78% at 2% per 30 minutes.
        assertTrue(texts.toString(), texts.contains("Empty in 19 h 30 min"));
        assertTrue("dashed trend line", drewLine(0xBBF38E0B, true));
        assertEquals(R.drawable.btn_esti30m_pressed, image(R.id.BtnEsti30m));
    }

    private List<String> drawWithin10s() throws InterruptedException {
        List<List<String>> texts = new ArrayList<>();
        // The list carries the drawn texts out of the lambda, which runs on the thread that
        // within10s times.
        Device.within10s("onDraw", () -> texts.add(draw()));
        return texts.get(0);
    }

    @Test
    public void estimateAfterALongPeriodLabelsItsLeftEdgeAndDrawsAFarTrend() throws Exception {
        Robolectric.buildService(BattService.class).create().startCommand(0, 1);
        // Only two states, seven hours apart, then a minute, so the period is 421 minutes long.
        discharge(7 * 60, 100, 99);
        Device.minutes(1);
        open("30");
        // The period began 7 h ago, but the last 30 minutes lie inside the five-hour window.
        List<String> texts = drawWithin10s();
        // The left edge stops at the five-hour history limit.
        assertTrue(texts.toString(), texts.contains("-5h"));

        click(R.id.BtnEsti);
        texts = drawWithin10s();
        // 99% at 1% per 7 h 1 min runs past 596 hours.
        assertTrue(texts.toString(), texts.contains("-7h"));
        // 99 × 421 minutes = 41,679 minutes, which is 694 h 39 min.
        assertTrue(texts.toString(), texts.contains("Empty in 694 h 39 min"));
    }

    @Test
    public void buttonsAskForTheirGraphAndShowWhichIsPressed() {
        serviceWithHistory();
        open("normal");
        assertEquals(R.drawable.btn_normal_pressed, image(R.id.BtnNormal));
        assertEquals(R.drawable.btn_esti_normal, image(R.id.BtnEsti));

        click(R.id.BtnEsti);
        assertEquals(R.drawable.btn_esti_pressed, image(R.id.BtnEsti));
        assertEquals(R.drawable.btn_normal_normal, image(R.id.BtnNormal));
        // 78% at 12% per 181 minutes.
        assertTrue(draw().contains("Empty in 19 h 36 min"));

        click(R.id.BtnEsti30m);
        assertEquals(R.drawable.btn_esti30m_pressed, image(R.id.BtnEsti30m));
        assertEquals(R.drawable.btn_esti_normal, image(R.id.BtnEsti));

        click(R.id.BtnNormal);
        assertEquals(R.drawable.btn_normal_pressed, image(R.id.BtnNormal));
        assertEquals(R.drawable.btn_esti30m_normal, image(R.id.BtnEsti30m));
        // The normal graph draws no estimate text.
        assertFalse(draw().toString().contains("Empty in"));
    }

    @Test
    public void estimateButtonsNeedEnoughHistoryAndLiteButtonsStayDisabled() {
        // Created without startCommand and fed one state, so the history has too little data for
        // any estimate.
        Robolectric.buildService(BattService.class).create();
        Device.battery(90, false);
        open("normal");
        assertFalse(button(R.id.BtnEsti).isEnabled());
        assertEquals(R.drawable.btn_esti_disabled, image(R.id.BtnEsti));
        assertFalse(button(R.id.BtnEsti30m).isEnabled());
        assertEquals(R.drawable.btn_esti30m_disabled, image(R.id.BtnEsti30m));

        discharge(10, 89, 88);
        // Tapping normal asks the service again, and the answer updates which buttons are enabled.
        click(R.id.BtnNormal);
        assertTrue(button(R.id.BtnEsti).isEnabled());
        assertFalse(button(R.id.BtnEsti30m).isEnabled());

        // With about 170 minutes of history the 30-minute choice turns on, while 10 min, 1 h, 2 h
        // and 3 h stay disabled.
        discharge(20, 87, 86, 85, 84, 83, 82, 81, 80, 79);
        click(R.id.BtnNormal);
        assertTrue(button(R.id.BtnEsti30m).isEnabled());
        for (int id : new int[] {R.id.BtnEsti10m, R.id.BtnEsti1h, R.id.BtnEsti2h, R.id.BtnEsti3h}) {
            assertFalse(button(id).isEnabled());
        }
    }

    @Test
    public void settingsButtonOpensTheSettings() {
        open("normal");
        click(R.id.ButtonPref);
        assertEquals(BattPrefActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static int answerReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            // Counts registered receivers that listen for either answer action.
            if (f.hasAction(Device.PKG + "historyAnswer") || f.hasAction(Device.PKG + "estiAnswer")) n++;
        }
        return n;
    }

    @Test
    public void closingUnregistersReceiversAndReleasesViews() {
        open("normal");
        // The open screen has one receiver for history answers and one for estimate answers.
        assertEquals(2, answerReceivers());
        controller.pause().stop().destroy();
        assertEquals(0, answerReceivers());
        // After destroy the root view has no children left.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.RootView)).getChildCount());
    }
}
