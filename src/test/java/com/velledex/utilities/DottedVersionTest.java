/*
 * Compares dotted versions part by part as numbers, and checks that a part that is not a number is
 * rejected.
 */
package com.velledex.utilities;

import static org.junit.Assert.*;

import java.text.ParseException;

import org.junit.Test;

public class DottedVersionTest {
    private static boolean newer(String a, String b) throws ParseException {
        return new DottedVersion(a).isNewer(new DottedVersion(b));
    }

    @Test
    public void ordersVersions() throws Exception {
        // The parts compare as numbers, not as text: 10 is above 9.
        assertTrue(newer("1.10", "1.9"));
        assertFalse(newer("1.9", "1.10"));
        assertTrue(newer("2.0", "1.99.99"));
        assertFalse(newer("1.2.3", "1.2.3"));
        // a longer version with equal common parts is newer
        assertTrue(newer("1.2.0", "1.2"));
        assertFalse(newer("1.2", "1.2.0"));
        // An empty part between two dots is read as 0.
        assertEquals("1.0.2", new DottedVersion("1..2").toString());
    }

    @Test(expected = ParseException.class)
    public void rejectsBadPart() throws Exception {
        // A letter inside a part makes the constructor throw ParseException.
        new DottedVersion("1.2a");
    }
}
