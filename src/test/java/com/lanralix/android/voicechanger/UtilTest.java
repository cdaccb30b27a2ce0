/*
 * Pins two singletons' behaviour to fixed values: FastClickUtil's 500 ms tap filter, with its
 * timing traced by real sleeps, and FileUtil's formatting of byte sizes and millisecond durations.
 */
package com.lanralix.android.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanralix.android.voicechanger.utils.FastClickUtil;
import com.lanralix.android.voicechanger.utils.FileUtil;

import org.junit.Test;

public class UtilTest {

    @Test
    public void aTapWithin500msOfTheLastIsDroppedAndTheFirstDropRestartsTheWindow() throws Exception {
        // FastClickUtil is a shared singleton, so its last-tap time can carry over from other
        // tests; the first sleep clears that.
        FastClickUtil taps = FastClickUtil.INSTANCE;
        Thread.sleep(520);
        // Taken as time 0 here; 520 ms is past any earlier window, so this tap is accepted.
        assertTrue(taps.isNotFastClick());
        Thread.sleep(250);
        // At 250 ms, within 500 ms of the accepted tap, the tap is dropped.
        assertFalse(taps.isNotFastClick());
        Thread.sleep(300);
        // At 550 ms this is more than 500 ms after the accepted tap, yet it is still dropped: the
        // drop at 250 ms restarted the window, and this one is only 300 ms into it.
        assertFalse(taps.isNotFastClick());
        Thread.sleep(250);
        // At 800 ms this is 550 ms after the first drop, so it is accepted; the drop at 550 ms did
        // not restart the window.
        assertTrue(taps.isNotFastClick());
    }

    @Test
    public void fileSizesStepBy1024WithTwoDecimals() {
        FileUtil util = FileUtil.INSTANCE;
        // Zero is the one case shown without decimals.
        assertEquals("0B", util.formatFileSize(0));
        assertEquals("5.00B", util.formatFileSize(5));
        assertEquals("1023.00B", util.formatFileSize(1023));
        assertEquals("1.00KB", util.formatFileSize(1024));
        assertEquals("1.50KB", util.formatFileSize(1536));
        // 1048575 bytes is 1023.999 KB, still below the MB step, and rounding to two decimals
        // shows it as 1024.00KB.
        assertEquals("1024.00KB", util.formatFileSize(1024 * 1024 - 1));
        assertEquals("1.00MB", util.formatFileSize(1024 * 1024));
        assertEquals("1.00GB", util.formatFileSize(1024L * 1024 * 1024));
    }

    @Test
    public void durationsShowMinutesAndSecondsWithoutHours() {
        FileUtil util = FileUtil.INSTANCE;
        assertEquals("00:00", util.convertTimeToStr(0));
        // Milliseconds are truncated to whole seconds, so 999 ms is still 00:00.
        assertEquals("00:00", util.convertTimeToStr(999));
        assertEquals("00:59", util.convertTimeToStr(59_999));
        assertEquals("01:00", util.convertTimeToStr(60_000));
        assertEquals("59:59", util.convertTimeToStr(3_599_000));
        // 3725 s is 1 h 2 min 5 s; the hour is dropped and only 02:05 remains.
        assertEquals("02:05", util.convertTimeToStr(3_725_000));
    }
}
