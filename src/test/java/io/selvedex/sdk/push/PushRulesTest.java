/*
 * Checks PushContext.isWithinTimeRange for a do-not-disturb window from 22:00 to 07:00. Every date
 * is built on one fixed day.
 */
package io.selvedex.sdk.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.controller.PushContext;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    private PushContext push;

    @Before
    public void setUp() throws Exception {
        push = new PushContext(RuntimeEnvironment.getApplication(),
                "abcdefghijklmnopqrstuv", "ABCDEFGHIJKLMNOPQRSTUV", null);
    }

    /** The do-not-disturb range "22000700" crosses midnight; the day is a month's last. */
    @Test
    public void overnightDoNotDisturbWindow() {
        assertTrue(inDoNotDisturb(23));
        assertTrue(inDoNotDisturb(3));
        assertFalse(inDoNotDisturb(12));
    }

    private boolean inDoNotDisturb(int hour) {
        // Start and end share the same date, and the start is later in the day than the end. The
        // method must treat that as wrapping past midnight: 23:00 and 03:00 fall inside, 12:00
        // outside.
        return push.isWithinTimeRange(at(hour, 0), at(22, 0), at(7, 0));
    }

    private static Date at(int hour, int minute) {
        // Calendar months are zero-based, so the named constant is used for the month.
        return new GregorianCalendar(2024, Calendar.JANUARY, 31, hour, minute).getTime();
    }
}
