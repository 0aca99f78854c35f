package com.welreto.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AppUtilsTest {

    @Test
    public void timeIsWrittenAsSeekTargetOrForDisplay() {
        assertEquals("0:01:05", AppUtils.getTimeFromLong(65, true));
        assertEquals("01:05", AppUtils.getTimeFromLong(65, false));
        assertEquals("1:02:05", AppUtils.getTimeFromLong(3725, false));
        assertEquals("0:00:00", AppUtils.getTimeFromLong(-4, true));
    }

    @Test
    public void durationIsReadInWholeSecondsOrNegative() {
        assertEquals(4, AppUtils.getDurationFromString("00:00:04"));
        assertEquals(3725, AppUtils.getDurationFromString("1:02:05.500"));
        assertEquals(-1, AppUtils.getDurationFromString("NOT_IMPLEMENTED"));
        assertEquals(-1, AppUtils.getDurationFromString("0:61:00"));
        assertEquals(-1, AppUtils.getDurationFromString(null));
    }
}
