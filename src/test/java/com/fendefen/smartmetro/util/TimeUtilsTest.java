package com.fendefen.smartmetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void serverTimesParseToSeconds() throws ParseException {
        assertEquals(245, TimeUtils.parseTime("2020-01-02 03:04:05") - TimeUtils.parseTime("2020-01-02 03:00:00"));
        assertTrue(Math.abs(TimeUtils.now() - System.currentTimeMillis() / 1000) <= 1);
        assertEquals("2020-01-02 03:04", TimeUtils.formatTime("2020-01-02 03:04:05"));
        assertEquals("2020-01-02", TimeUtils.format("2020-01-02 03:04:05"));
        assertEquals("", TimeUtils.formatTime(""));
        try {
            TimeUtils.parseTime("");
            fail();
        } catch (ParseException expected) {
        }
    }
}
