/*
 * Drives TransdroidSearchActivity under Robolectric against a TransdroidSearchProvider that the
 * setup registers under both the sites and the search authorities. Tests add sites and torrents to
 * it before or after starting the screen. Helpers build the activity with setup, deliver
 * ACTION_SEARCH through newIntent, and poll the main looper until the progress bar is gone. Other
 * helpers tap or long-press result rows, register installed activities through the shadow package
 * manager, and pop the activity starts the application recorded. The tests check the site spinner,
 * the saved SEARCH_ENGINE preference, result rows, recent-query suggestions and the intents a
 * result hands off.
 */
package hu.zallemex.ttorrent.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.transdroid.search.TransdroidSearchProvider;

import java.text.DateFormat;
import java.util.Date;

/**
 * Runs the screen's jobs as its host starts it, with Transdroid Search played by its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TransdroidSearchActivityTest {

    /**
     * Namespace of the android: attributes, needed to read searchSuggestAuthority and
     * searchSuggestSelection from the searchable XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Application app = RuntimeEnvironment.getApplication();
    private TransdroidSearchProvider transdroid;
    /**
     * Holds the activity built last. search, waitForResults, rowText, tap and longPressAndPick all
     * act on it, so a test that builds a new screen must replace it.
     */
    private ActivityController<TransdroidSearchActivity> controller;

    @Before
    public void installTransdroidSearch() {
        // create with the sites authority builds the provider and registers it there. The second
        // registration makes the same instance answer search queries, so sites and torrents added
        // later are seen by both.
        transdroid = Robolectric.buildContentProvider(TransdroidSearchProvider.class).create("org.transdroid.search.torrentsitesprovider").get();
        ShadowContentResolver.registerProviderInternal("org.transdroid.search.torrentsearchprovider", transdroid);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launcher activity in the search app's package, which the tests expect the
        // screen to open for settings and when no sites are listed.
        install("org.transdroid.search", ".Main", launcher);
    }

    /**
     * Two public sites and four torrents: three on Public and one on Other. The two Public names
     * sharing a first word come back ordered by seeders, 50 then 10. The third Public torrent has
     * no details address, and two torrents use -1 for no added date.
     */
    private void addSitesAndTorrents() {
        transdroid.addSite("Public", "Public site", false);
        transdroid.addSite("Other", "Other site", false);
        transdroid.addTorrent("Public", "Ubuntu 24.04 desktop", "magnet:?xt=urn:btih:24", "https://public.example/24", "1.5 GB", "1700000000000", 10, 2);
        transdroid.addTorrent("Public", "Ubuntu 22.04 server", "https://public.example/22.torrent", "https://public.example/22", "700 MB", "-1", 50, 3);
        transdroid.addTorrent("Public", "Debian 12", "https://public.example/12.torrent", null, "600 MB", "-1", 80, 1);
        transdroid.addTorrent("Other", "Ubuntu on other", "https://other.example/1.torrent", "https://other.example/1", "12 kB", "last week", 5, 0);
    }

    private TransdroidSearchActivity start() {
        // setup takes the activity through create, start and resume. Each call builds a fresh
        // activity and replaces controller.
        controller = Robolectric.buildActivity(TransdroidSearchActivity.class).setup();
        return controller.get();
    }

    private TransdroidSearchActivity startAndSearch(String query) throws InterruptedException {
        addSitesAndTorrents();
        start();
        search(query);
        return controller.get();
    }

    /** Sends the search field's ACTION_SEARCH and waits for the SearchTask to show its results. */
    private void search(String query) throws InterruptedException {
        // newIntent hands the ACTION_SEARCH to the activity that is already running instead of
        // building a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitForResults();
    }

    private void waitForResults() throws InterruptedException {
        // Results arrive asynchronously, so the loop sleeps and drains the main looper until the
        // progress bar is GONE. It gives up after 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && controller.get().progressBar.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle drains anything still posted after the bar is hidden. It also runs when the
        // loop gave up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowText(int position, int id) {
        // getChildAt counts only laid-out rows, so position is relative to the first visible row.
        return ((TextView) controller.get().listView.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void startListsTheSitesAndSelectsTheSavedOne() {
        addSitesAndTorrents();
        // commit writes synchronously, so the screen reads Other as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SEARCH_ENGINE", "Other").commit();
        TransdroidSearchActivity activity = start();
        assertEquals(2, activity.spinner.getCount());
        assertEquals("Public site", ((SearchSite) activity.spinner.getItemAtPosition(0)).getName());
        // Other is the second site in the provider's order, so position 1 is selected.
        assertEquals(1, activity.spinner.getSelectedItemPosition());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SEARCH_ENGINE", "Gone").commit();
        activity = start();
        // A saved key that matches no listed site falls back to the first site.
        assertEquals(0, activity.spinner.getSelectedItemPosition());
    }

    @Test
    public void startWithNoSitesOpensTransdroidSearchOnce() {
        start();
        // No sites are listed, so starting the screen opens the search app's launcher.
        assertEquals("org.transdroid.search", nextStarted().getComponent().getPackageName());
        // A full stop, restart and resume does not open it a second time.
        controller.pause().stop().restart().start().resume();
        assertNull(nextStarted());

        addSitesAndTorrents();
        // The sites, added only now, show up after pausing and resuming the same activity.
        // Selecting one then saves its key.
        controller.pause().resume();
        controller.get().spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Other", PreferenceManager.getDefaultSharedPreferences(app).getString("SEARCH_ENGINE", null));
    }

    @Test
    public void searchListsTheSiteResultsBySeeders() throws InterruptedException {
        final TransdroidSearchActivity activity = startAndSearch("ubuntu");

        // Only Public's two matches are listed, highest seeders first: 50, then 10.
        assertEquals(2, activity.listView.getChildCount());
        assertEquals("Ubuntu 22.04 server", rowText(0, R.id.search_list_item_name));
        // 700 MB is parsed to bytes and formatted back, so it reads 700.0 MB. A -1 date leaves the
        // Added: text empty.
        assertEquals("Size: 700.0 MB", rowText(0, R.id.search_list_item_size));
        assertEquals("Seeders: 50   Leechers: 3", rowText(0, R.id.search_list_item_peers));
        assertEquals("Added: ", rowText(0, R.id.search_list_item_date));
        assertEquals("Size: 1.5 GB", rowText(1, R.id.search_list_item_size));
        // Millisecond dates use the medium date format of the default locale.
        assertEquals("Added: " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(1700000000000L)), rowText(1, R.id.search_list_item_date));

        // A query with no match shows the empty view, with the query inside its message.
        search("fedora");
        assertEquals(View.VISIBLE, activity.emptyTextView.getVisibility());
        assertEquals(activity.getString(R.string.no_results_for, "fedora"), activity.emptyTextView.getText().toString());

        // A screen started by a search intent runs that search itself, without newIntent.
        controller = Robolectric.buildActivity(TransdroidSearchActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "debian")).setup();
        waitForResults();
        assertEquals("Debian 12", rowText(0, R.id.search_list_item_name));
    }

    @Test
    public void choosingAnotherSiteSavesItAndSearchesThere() throws InterruptedException {
        final TransdroidSearchActivity activity = startAndSearch("ubuntu");

        // Selecting the second site saves its key and repeats the last query there, which leaves
        // Other's single match.
        activity.spinner.setSelection(1);
        waitForResults();
        assertEquals("Other", PreferenceManager.getDefaultSharedPreferences(app).getString("SEARCH_ENGINE", null));
        assertEquals(1, activity.listView.getChildCount());
        assertEquals("Ubuntu on other", rowText(0, R.id.search_list_item_name));
    }

    /** Asks the suggestion provider as the search field does, from the searchable configuration. */
    private int suggestions(String typed) throws Exception {
        // The authority and selection come from the app's own searchable XML, so this check
        // follows what the resource declares. The loop skips parser events until it reaches the
        // searchable start tag.
        final XmlResourceParser searchable = app.getResources().getXml(R.xml.searchable);
        while (!"searchable".equals(searchable.getName())) {
            searchable.next();
        }
        // Builds the suggestion URI as SearchManager defines it. The typed text goes in as the
        // selection argument, not in the path.
        final Uri uri = Uri.parse("content://" + searchable.getAttributeValue(ANDROID, "searchSuggestAuthority") + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        try (Cursor cursor = app.getContentResolver().query(uri, null, searchable.getAttributeValue(ANDROID, "searchSuggestSelection"), new String[]{typed}, null)) {
            return cursor.getCount();
        }
    }

    /** SearchRecentSuggestions saves each query on a thread of its own. */
    private void waitForSavedQueries(int count) throws Exception {
        // Polls the unfiltered count up to 500 times, 10 ms apart. If the count never arrives it
        // returns quietly and leaves the assertion to fail.
        for (int i = 0; i < 500 && suggestions("") < count; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void searchesComeBackAsSuggestions() throws Exception {
        startAndSearch("ubuntu");
        search("debian");
        waitForSavedQueries(2);
        // Both queries are saved. The typed prefix matches only the first, and an empty string
        // matches both.
        assertEquals(1, suggestions("ubu"));
        assertEquals(2, suggestions(""));
    }

    private void tap(int position) {
        final ListView listView = controller.get().listView;
        // performItemClick calls the list's item click listener directly, passing the adapter's id
        // for that row.
        listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a result and picks an item of its context menu; returns the menu's header. */
    private String longPressAndPick(int position, int item) {
        controller.get().listView.getChildAt(position).performLongClick();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The context menu is an AlertDialog titled with the result's name, and its items are
        // picked by index.
        final String header = shadowOf(menu).getTitle().toString();
        shadowOf(menu).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return header;
    }

    private void install(String packageName, String activity, IntentFilter filter) {
        // The component's class is the package name plus the given suffix, and the filter lets
        // intent resolution find that class.
        final ComponentName component = new ComponentName(packageName, packageName + activity);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** A filter for viewing links of these schemes. */
    private static IntentFilter viewing(String... schemes) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit ACTION_VIEW intents only resolve to activities that declare CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    private Intent nextStarted() {
        // Pops the next activity start the application recorded, or null when none remains.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertStarted(String activity, String data) {
        final Intent intent = nextStarted();
        assertEquals(activity, intent.getComponent().getClassName());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void tappingAResultHandsItToTheTorrentClient() throws Exception {
        startAndSearch("ubuntu");
        // With checkActivities on, a start that no registered activity can handle throws instead
        // of being recorded. This lets the tests see when the screen has no handler.
        shadowOf(app).checkActivities(true);
        // Magnet links go to one client package and http(s) links to another, so each tap shows
        // which client the link's scheme selects.
        install("hu.zallemex.ttorrent.noads", ".AddMagnetActivity", viewing("magnet"));
        install("hu.zallemex.ttorrent.lite", ".AddTorrentActivity", viewing("http", "https"));

        tap(1);
        // Row 1, with seeders 10, holds the magnet link. Row 0 holds the .torrent address.
        assertStarted("hu.zallemex.ttorrent.noads.AddMagnetActivity", "magnet:?xt=urn:btih:24");
        tap(0);
        assertStarted("hu.zallemex.ttorrent.lite.AddTorrentActivity", "https://public.example/22.torrent");
    }

    @Test
    public void withNoTorrentClientALinkGoesToAnyViewerOrIsLogged() throws Exception {
        startAndSearch("ubuntu");
        shadowOf(app).checkActivities(true);
        // No activity handles magnet links, so the tap starts nothing and the test does not fail.
        tap(1);
        assertNull(nextStarted());

        install("org.example.browser", ".Browser", viewing("https"));
        tap(0);
        final Intent intent = nextStarted();
        // With only a generic viewer installed, the intent stays implicit: no component, only
        // ACTION_VIEW and the link.
        assertNull(intent.getComponent());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://public.example/22.torrent", intent.getDataString());
    }

    @Test
    public void aResultOfAPrivateSiteIsFetchedThroughTransdroidSearch() throws Exception {
        // A private site's result is not opened at its own address. It is opened through the
        // search app's provider instead.
        transdroid.addSite("Private", "Private site", true);
        transdroid.addTorrent("Private", "Ubuntu for members", "https://private.example/get?id=1", null, "1 GB", "-1", 1, 1);
        start();
        search("ubuntu");
        tap(0);
        final Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The encoded address is a single path segment after get and the site key. The MIME type
        // marks the target as a torrent file.
        assertEquals("content://org.transdroid.search.torrentsearchprovider/get/Private/https%3A%2F%2Fprivate.example%2Fget%3Fid%3D1", intent.getDataString());
        assertEquals("application/x-bittorrent", intent.getType());
    }

    @Test
    public void longPressOffersAddAndDetails() throws Exception {
        startAndSearch("ubuntu");
        // Item 1 opens the details address, and item 0 adds the torrent.
        assertEquals("Ubuntu 22.04 server", longPressAndPick(0, 1));
        final Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://public.example/22", intent.getDataString());

        longPressAndPick(0, 0);
        // checkActivities is off here, so the start is recorded with the noads AddTorrentActivity
        // named as an explicit component.
        assertStarted("hu.zallemex.ttorrent.noads.AddTorrentActivity", "https://public.example/22.torrent");
    }

    @Test
    public void detailsWithoutAnAddressAreOnlyLogged() throws Exception {
        startAndSearch("debian");
        longPressAndPick(0, 1);
        assertNull(nextStarted());
        // The third result has no details address, so details starts nothing and writes exactly
        // one log entry under SearchActivity.
        assertEquals(1, ShadowLog.getLogsForTag("SearchActivity").size());
    }

    @Test
    public void clearHistoryEmptiesTheSuggestionsOnlyOnYes() throws Exception {
        final Menu menu = ((Toolbar) startAndSearch("ubuntu").findViewById(R.id.toolbar)).getMenu();
        waitForSavedQueries(1);

        menu.performIdentifierAction(R.id.search_menu_clear_history, 0);
        // No keeps the one saved query, and only yes clears the suggestions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, suggestions(""));

        menu.performIdentifierAction(R.id.search_menu_clear_history, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, suggestions(""));
    }

    @Test
    public void settingsOpensTransdroidSearchAndUpCloses() {
        addSitesAndTorrents();
        final TransdroidSearchActivity activity = start();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.search_menu_settings, 0);
        // The settings item opens the search app.
        assertEquals("org.transdroid.search", nextStarted().getComponent().getPackageName());

        // Home finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
