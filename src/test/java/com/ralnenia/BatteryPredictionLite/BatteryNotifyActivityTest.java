package com.ralnenia.BatteryPredictionLite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryNotifyActivityTest {

    @Test
    public void graphScreenOpensWithGraphAndButtons() {
        BatteryNotifyActivity activity = Robolectric.setupActivity(BatteryNotifyActivity.class);
        assertTrue(activity.findViewById(R.id.graphView) instanceof DrawGraph);
        int[] buttons = {R.id.ButtonPref, R.id.BtnNormal, R.id.BtnEsti, R.id.BtnEsti10m,
                R.id.BtnEsti30m, R.id.BtnEsti1h, R.id.BtnEsti2h, R.id.BtnEsti3h};
        for (int id : buttons) {
            assertNotNull(((ImageButton) activity.findViewById(id)).getDrawable());
        }
    }
}
