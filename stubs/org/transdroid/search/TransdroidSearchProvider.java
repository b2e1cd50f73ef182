/*
 * Stand-in for the Transdroid Search app, for the tests only: one content provider that serves
 * both of its content URIs on the sites and torrents that its caller adds.
 * - content://org.transdroid.search.torrentsitesprovider/sites lists the sites in the order they
 *   were added: id, key, name, web address and private flag.
 * - content://org.transdroid.search.torrentsearchprovider/search/<query> with "SITE = ?" returns
 *   the torrents of that site whose name holds every word of the query, ignoring case, sorted by
 *   seeders, highest first, with "BySeeders".
 */
package org.transdroid.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TransdroidSearchProvider extends ContentProvider {

    private static final String[] SITE_COLUMNS = {"_id", "KEY", "NAME", "URL", "PRIVATE"};
    private static final String[] TORRENT_COLUMNS = {"_id", "NAME", "TORRENTURL", "DETAILSURL", "SIZE", "ADDED", "SEEDERS", "LEECHERS"};

    private final List<Object[]> sites = new ArrayList<>();
    private final List<String> torrentSites = new ArrayList<>();
    private final List<Object[]> torrents = new ArrayList<>();

    public void addSite(String key, String name, boolean isPrivate) {
        sites.add(new Object[]{sites.size() + 1, key, name, "https://" + key.toLowerCase(Locale.ROOT) + ".example", isPrivate ? 1 : 0});
    }

    public void addTorrent(String siteKey, String name, String torrentUrl, String detailsUrl, String size, String added, int seeders, int leechers) {
        torrentSites.add(siteKey);
        torrents.add(new Object[]{torrents.size() + 1, name, torrentUrl, detailsUrl, size, added, seeders, leechers});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String path = uri.getPathSegments().get(0);
        if ("sites".equals(path)) {
            return rows(SITE_COLUMNS, sites);
        }
        if (!"search".equals(path) || !"SITE = ?".equals(selection)) {
            return null;
        }
        final String[] words = uri.getLastPathSegment().toLowerCase(Locale.ROOT).trim().split("\\s+");
        final List<Object[]> found = new ArrayList<>();
        for (int i = 0; i < torrents.size(); i++) {
            final String name = ((String) torrents.get(i)[1]).toLowerCase(Locale.ROOT);
            boolean matches = torrentSites.get(i).equals(selectionArgs[0]);
            for (String word : words) {
                matches &= name.contains(word);
            }
            if (matches) {
                found.add(torrents.get(i));
            }
        }
        if ("BySeeders".equals(sortOrder)) {
            found.sort(Comparator.comparingInt((Object[] row) -> (Integer) row[6]).reversed());
        }
        return rows(TORRENT_COLUMNS, found);
    }

    private static Cursor rows(String[] columns, List<Object[]> rows) {
        final MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
