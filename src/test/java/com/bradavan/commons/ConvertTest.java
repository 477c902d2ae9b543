/*
 * Checks that Convert's JSON date text round-trips Date values to the millisecond, sorts as plain
 * text in time order, reads a UTC text ending in Z, and gives null for null, empty or unreadable
 * input.
 */
package com.bradavan.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class ConvertTest {

    @Test
    public void datesRoundTripAndSortAsTextInDateOrder() {
        Date earlier = new Date(999_999_999_123L);
        Date later = new Date(1_700_000_000_456L);
        String earlierText = Convert.DateToJSONString(earlier);
        String laterText = Convert.DateToJSONString(later);

        assertEquals(earlier, Convert.JSONDateToJavaDate(earlierText));
        assertEquals(later, Convert.JSONDateToJavaDate(laterText));
        // Plain string comparison must agree with time order, so the earlier value's text sorts
        // first.
        assertTrue(earlierText.compareTo(laterText) < 0);
        assertEquals(new Date(1_700_000_000_000L), Convert.JSONDateToJavaDate("2023-11-14T22:13:20Z"));
    }

    @Test
    public void nullAndUnreadableTextGiveNull() {
        assertNull(Convert.DateToJSONString(null));
        assertNull(Convert.JSONDateToJavaDate(null));
        assertNull(Convert.JSONDateToJavaDate(""));
        assertNull(Convert.JSONDateToJavaDate("yesterday"));
    }
}
