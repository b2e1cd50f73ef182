/*
 * Checks how TransdroidCursorWrapper turns the provider's text columns into numbers and dates,
 * with each case on its own one-row MatrixCursor built by row. A size parses as a number times a
 * power of 1024 and falls back to zero. ADDED holds epoch milliseconds, -1 for no date, or text
 * that is kept as it is. Seeder and leecher values that are not integers read as zero.
 */
package hu.zallemex.ttorrent.search;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TransdroidCursorWrapperTest {

    /** A wrapper on a one-row cursor with the search provider's columns. */
    private static TransdroidCursorWrapper row(String size, String added, String seeders, String leechers) {
        final MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "NAME", "SIZE", "ADDED", "SEEDERS", "LEECHERS"});
        cursor.addRow(new Object[]{1, "name", size, added, seeders, leechers});
        // The wrapper reads the current row, so the cursor must sit on its one row before it is
        // used.
        cursor.moveToFirst();
        return new TransdroidCursorWrapper(cursor);
    }

    @Test
    public void sizesInUnitsOf1024() {
        // 1.5 GB is 1.5 × 1024³ = 1610612736. Strings that fail to parse, including one with a
        // second decimal point, give 0 and do not throw.
        assertEquals(1610612736L, row("1.5 GB", "-1", "0", "0").getSize());
        assertEquals(700L * 1024 * 1024, row("700 MB", "-1", "0", "0").getSize());
        assertEquals(12 * 1024, row("12 kB", "-1", "0", "0").getSize());
        assertEquals(512, row("512", "-1", "0", "0").getSize());
        assertEquals(0, row("unknown", "-1", "0", "0").getSize());
        assertEquals(0, row("1.2.3 MB", "-1", "0", "0").getSize());
    }

    @Test
    public void datesAsMillisNoneOrText() {
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(1700000000000L)),
                row("1 MB", "1700000000000", "0", "0").getAdded());
        assertEquals("", row("1 MB", "-1", "0", "0").getAdded());
        assertEquals("2 days ago", row("1 MB", "2 days ago", "0", "0").getAdded());
    }

    @Test
    public void peersThatAreNotNumbersCountAsNone() {
        final TransdroidCursorWrapper numbers = row("1 MB", "-1", "42", "7");
        assertEquals(42, numbers.getSeeders());
        assertEquals(7, numbers.getLeechers());
        final TransdroidCursorWrapper text = row("1 MB", "-1", "many", null);
        assertEquals(0, text.getSeeders());
        assertEquals(0, text.getLeechers());
    }
}
