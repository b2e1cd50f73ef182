/*
 * Reads one search-result row from a cursor by column name and converts the text fields into typed
 * values: a byte count, a readable date, and seeder and leecher counts. It never moves the cursor,
 * so callers position it on the row first.
 */
package hu.zallemex.ttorrent.search;

import android.database.Cursor;
import android.util.Log;

import java.sql.Date;
import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransdroidCursorWrapper {
    private static final String TAG = "TransdroidCursorWrapper";

    private final String NAME_COLUMN = "NAME";
    private final String TORRENTURL_COLUMN = "TORRENTURL";
    private final String DETAILSURL_COLUMN = "DETAILSURL";
    private final String SIZE_COLUMN = "SIZE";
    private final String ADDED_COLUMN = "ADDED";
    private final String SEEDERS_COLUMN = "SEEDERS";
    private final String LEECHERS_COLUMN = "LEECHERS";

    private final Cursor cursor;

    public TransdroidCursorWrapper(Cursor cursor) {
        this.cursor = cursor;
    }

    public String getName() {
        return cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
    }

    public String getUrl(){
        return cursor.getString(cursor.getColumnIndex(TORRENTURL_COLUMN));
    }

    public String getDetailsUrl(){
        return cursor.getString(cursor.getColumnIndex(DETAILSURL_COLUMN));
    }

    /**
     * Picks a 1024-based multiplier from the unit suffix, then scales the leading number. Example:
     * "1.5 GB" lowercases to "1.5 gb", the multiplier is 1073741824, and the result is 1610612736.
     * An unknown suffix keeps the multiplier at 1, and an unparsable number such as "1.2.3 mb"
     * returns 0.
     */
    public long getSize(){

        final String sizeStr = cursor.getString(cursor.getColumnIndex(SIZE_COLUMN)).toLowerCase();

        long multiplier;
        if(sizeStr.matches("([0-9\\. ]+)(gb|gigabyte|gib)")){
            multiplier = 1024 * 1024 * 1024;
        } else if (sizeStr.matches("([0-9\\. ]+)(mb|megabyte|mib)")){
            multiplier = 1024 * 1024;
        } else if (sizeStr.matches("([0-9\\. ]+)(kb|kilobyte|kib)")){
            multiplier = 1024;
        } else {
            multiplier = 1;
        }

        try {
            Matcher m = Pattern.compile("([0-9\\. ]+).*").matcher(sizeStr);
            if(m.find()) {
                return (long) Math.floor(multiplier * Float.parseFloat(m.group(1)));
            } else {
                return  0;
            }
        } catch (NumberFormatException e){
            Log.d(TAG, e.toString());
            return 0;
        }
    }

    /**
     * The value -1 marks a missing date and gives an empty string; a numeric value is read as
     * epoch milliseconds and formatted as a medium date in the default locale; any other text is
     * returned unchanged.
     */
    public String getAdded() {
        String added = cursor.getString(cursor.getColumnIndex(ADDED_COLUMN));
        if("-1".equals(added)){
            return "";
        }

        try{
            long millis = Long.parseLong(added);
            Date date = new Date(millis);
            added = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } catch (NumberFormatException e) {
            // Keep date string as is
        }
        return added;
    }

    /**
     * Text that is not an integer, including a null value, counts as 0; getLeechers works the same
     * way.
     */
    public int getSeeders(){
        try{
            return Integer.parseInt(cursor.getString(cursor.getColumnIndex(SEEDERS_COLUMN)));
        } catch (NumberFormatException e){
            return 0;
        }

    }

    public int getLeechers(){
        try{
            return Integer.parseInt(cursor.getString(cursor.getColumnIndex(LEECHERS_COLUMN)));
        } catch (NumberFormatException e){
            return 0;
        }
    }
}
