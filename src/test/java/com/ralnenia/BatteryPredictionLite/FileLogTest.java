/*
 * Tests FileLog: it writes under a fixed folder on external storage, creating that folder on the
 * first write, puts each non-empty message on its own line after a timestamp, applies format
 * arguments, and reset() deletes the file.
 */
package com.ralnenia.BatteryPredictionLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLogTest {
    /**
     * Year, then five two-character fields that may be space-padded, each followed by a separator.
     */
    private static final String STAMP = "\\d{4}-[ \\d]\\d-[ \\d]\\d [ \\d]\\d:[ \\d]\\d:[ \\d]\\d ";

    @Test
    public void writesTimestampedLinesInOrderAndResetRemovesTheFile() throws Exception {
        // External storage has to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(),
                "com.ralnenia.BatteryNotify.Lite/battery.log");
        assertFalse(file.getParentFile().exists());

        FileLog log = new FileLog("battery.log");
        log.write("100% full");
        // An empty message adds no line, which is why only two lines are expected.
        log.write("");
        log.write("level %d%%, %s", 57, "charging");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(STAMP + "100% full"));
        assertTrue(lines.get(1), lines.get(1).matches(STAMP + "level 57%, charging"));

        FileLog.reset();
        assertFalse(file.exists());
    }
}
