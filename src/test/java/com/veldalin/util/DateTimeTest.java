/*
 * Checks that DateTime.parse turns both date formats into the same instant, and that input that
 * does not fit the chosen format throws IllegalArgumentException. The second argument picks the
 * format: 0 for the cut tweet date, 1 for the date with a numeric offset.
 */
package com.veldalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The dates of tweets (cut as the parsers cut them) and of Facebook posts. */
public class DateTimeTest {

    private static final long AUG_27_2008_13_08_45_UTC = 1219842525000L;

    @Test
    public void parsesTwitterDateWithItsOffsetCutOut() {
        String sent = "Wed Aug 27 13:08:45 +0000 2008";
        // The string has 30 chars, so delete(19, 25) drops the space and "+0000" and leaves "Wed
        // Aug 27 13:08:45 2008", the form format 0 is given.
        StringBuilder cut = new StringBuilder(sent).delete(19, sent.length() - 4 - 1);
        assertEquals(AUG_27_2008_13_08_45_UTC, DateTime.parse(cut.toString(), 0));
    }

    @Test
    public void parsesFacebookDateWithItsOffset() {
        assertEquals(AUG_27_2008_13_08_45_UTC, DateTime.parse("2008-08-27T13:08:45+0000", 1));
        // 15:08 at +0200 is 13:08 UTC, so the offset is applied, not dropped.
        assertEquals(AUG_27_2008_13_08_45_UTC, DateTime.parse("2008-08-27T15:08:45+0200", 1));
    }

    @Test
    public void rejectsWhatDoesNotMatch() {
        // The uncut tweet date shows that format 0 rejects a date that still has its offset. Each
        // string must make parse throw, and fail names any that does not.
        for (String bad : new String[] {"Wed Aug 27 13:08:45 +0000 2008", "yesterday", ""}) {
            try {
                DateTime.parse(bad, 0);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
