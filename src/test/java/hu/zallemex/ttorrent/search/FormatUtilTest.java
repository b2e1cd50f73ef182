/*
 * Pins the output of formatBytes. Values under 1024, negatives included, print as whole bytes.
 * Larger values divide by 1024 per unit step and print one decimal, so 1536 gives 1.5 kB.
 */
package hu.zallemex.ttorrent.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilTest {

    @Test
    public void bytesStepByPowersOf1024() {
        assertEquals("1023 B", FormatUtil.formatBytes(1023));
        assertEquals("1.5 kB", FormatUtil.formatBytes(1536));
        assertEquals("1.0 MB", FormatUtil.formatBytes(1024 * 1024));
        assertEquals("1.5 GB", FormatUtil.formatBytes(1610612736L));
        assertEquals("-5 B", FormatUtil.formatBytes(-5));
    }
}
