/*
 * Runs torrent searches through an external search app's content providers and lets the user add a
 * result. In onResume the site spinner is filled from the sites provider. Picking a site saves its
 * key and reruns the current query, while a search intent arriving in onCreate or onNewIntent
 * stores the query text and starts a search. Each search runs in a SearchTask that replaces any
 * earlier task, and its cursor feeds a TransdroidCursorAdapter. A tapped or context-selected row
 * is routed by site privacy and URL scheme to the provider's get URI, to an add-torrent or
 * add-magnet screen, or to any viewing app.
 */
package hu.zallemex.ttorrent.search;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TransdroidSearchActivity extends AppCompatActivity {

    /**
     * Holds the sites read in updateSearchEngines; getSitePosition on it maps a stored key back to
     * a spinner position.
     */
    private SearchSiteAdapter siteAdapter;

    Spinner spinner;
    ListView listView;
    ProgressBar progressBar;
    TextView emptyTextView;

    /**
     * The last submitted query; it stays null until a search intent arrives, and while it is null
     * startSearchTask does nothing.
     */
    private String queryText;
    /**
     * The most recent task, kept so that a new search can cancel it before starting.
     */
    private SearchTask searchTask;
    /**
     * Key of the chosen site, read by SearchTask and addTorrentUrl and stored under the
     * SEARCH_ENGINE preference when the user picks a site.
     */
    private String selectedSiteKey;
    /**
     * Set once the empty-site case has launched the search app, so later onResume calls do not
     * launch it again.
     */
    private boolean openedTransdroidSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable key mappings for regular + search mode
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.search_list_view);
        progressBar = findViewById(R.id.search_list_progress);
        emptyTextView = findViewById(R.id.search_list_empty_view);

        siteAdapter = new SearchSiteAdapter(this);
        spinner = findViewById(R.id.search_sites);
        spinner.setAdapter(siteAdapter);
        // Handles the user's site picks; updateSearchEngines detaches this listener while it
        // refills and reselects the list, so those changes are not handled here while it is
        // detached.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedSiteKey = siteAdapter.getItem(position).getKey();
                PreferenceManager.getDefaultSharedPreferences(TransdroidSearchActivity.this).edit().putString("SEARCH_ENGINE", selectedSiteKey).apply();
                startSearchTask();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        registerForContextMenu(listView);
        // The adapter's item is the cursor moved to the tapped row, so the wrapper reads that
        // row's torrent URL.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Cursor item = (Cursor)listView.getItemAtPosition(position);
            final TransdroidCursorWrapper wrapper = new TransdroidCursorWrapper(item);
            addTorrentUrl(wrapper.getUrl());
        });

        // Ties the search view to this activity's searchable configuration, so submitted queries
        // arrive as ACTION_SEARCH intents for handleIntent.
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
        final SearchView searchView  = findViewById(R.id.search_view);
        searchView.setSearchableInfo(searchableInfo);
        searchView.setQueryRefinementEnabled(true);

        // Verify if Transdroid Search is installed
        if(!TransdroidSearchInstaller.checkInstalledTransdroidVersion(this)){
            TransdroidSearchInstaller.showTransdroidSearchNotInstalled(this);
        }
        // A search that starts the screen runs like one sent to it later.
        handleIntent(getIntent());
    }

    @Override
    public void onResume() {
        // Reloads the site list on every resume, so sites changed in the search app while away
        // show up on return.
        super.onResume();
        updateSearchEngines();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the new search.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.search_menu_clear_history:
                new AlertDialog.Builder(this).setTitle(R.string.dialog_clear_history_title)
                        .setMessage(R.string.dialog_clear_history_message)
                        .setPositiveButton(R.string.dialog_button_yes, (dialog, which) -> {
                            // Uses the same authority and mode as the suggestion provider, so it
                            // clears the history that handleIntent saves into.
                            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                                    TransdroidSearchSuggestionProvider.AUTHORITY, TransdroidSearchSuggestionProvider.MODE);
                            suggestions.clearHistory();
                        })
                        .setNegativeButton(R.string.dialog_button_no, null).show();
                break;
            case R.id.search_menu_settings:
                // Opens the search app itself; a null launch intent means there is no launchable
                // package to open.
                final Intent launchIntent = getPackageManager().getLaunchIntentForPackage("org.transdroid.search");
                if(launchIntent == null){
                    TransdroidSearchInstaller.showTransdroidSearchNotInstalled(this);
                } else {
                    startActivity(launchIntent);
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only the result list gets this menu, and its header shows the long-pressed row's name.
        if (view.getId() == R.id.search_list_view) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final TransdroidCursorWrapper item = new TransdroidCursorWrapper((Cursor)listView.getItemAtPosition(info.position));

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.search_context_menu, menu);
            menu.setHeaderTitle(item.getName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The menu info carries the long-pressed row's position, which is resolved again to that
        // cursor row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        final TransdroidCursorWrapper item = new TransdroidCursorWrapper((Cursor)listView.getItemAtPosition(info.position));

        switch (menuItem.getItemId()) {
            case R.id.context_add:
                addTorrentUrl(item.getUrl());
                return true;
            case R.id.context_details:
                try {
                    // Opens the details page in any app that views the URL; a missing handler or a
                    // null details URL is only logged, and the item still counts as handled.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getDetailsUrl()));
                    startActivity(intent);
                } catch(ActivityNotFoundException ex) {
                    Log.e("SearchActivity", ex.toString());
                } catch(NullPointerException ex) {
                    Log.e("SearchActivity", ex.toString());
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Rebuilds the spinner from the sites provider and restores the saved site. The listener is
     * detached first and put back on every path, including a null cursor.
     */
    private void updateSearchEngines(){
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        siteAdapter.clear();
        final Cursor cursor = managedQuery(Uri.parse("content://org.transdroid.search.torrentsitesprovider/sites"), null, null, null, null);
        if(cursor == null){
            spinner.setOnItemSelectedListener(listener);
            return;
        }
        while(cursor.moveToNext()){
            boolean isPrivate = false;
            // A fifth column, when present, flags a private site with a value of 1 or more;
            // providers that return four or fewer columns mark every site public.
            if(cursor.getColumnNames().length > 4 && cursor.getInt(4) >= 1){
                isPrivate = true;
            }
            // Columns 0 to 2 are passed by position to SearchSite, so their order must match its
            // constructor.
            siteAdapter.add(new SearchSite(cursor.getInt(0), cursor.getString(1), cursor.getString(2), isPrivate));
        }

        if(siteAdapter.getCount() == 0) {
            // With no sites available, the Transdroid Search app is opened instead, once, so that
            // the user can come back from it.
            if(!openedTransdroidSearch) {
                openedTransdroidSearch = true;
                startActivity(getPackageManager().getLaunchIntentForPackage("org.transdroid.search"));
            }
        } else {
            // Start with the user's last selected site, defaulting to Rarbg
            String lastSite = PreferenceManager.getDefaultSharedPreferences(this).getString("SEARCH_ENGINE", "Rarbg");

            selectedSiteKey = lastSite;
            // Falls back to the first site when the saved key is not among the loaded sites.
            if(siteAdapter.getSitePosition(selectedSiteKey) < 0){
                selectedSiteKey = siteAdapter.getItem(0).getKey();
            }

            // The selection is set while the listener is still detached.
            spinner.setSelection(siteAdapter.getSitePosition(selectedSiteKey));
        }
        spinner.setOnItemSelectedListener(listener);
    }

    /**
     * Only ACTION_SEARCH intents are acted on; any other intent, such as a plain launch, leaves
     * the query unset so no search runs.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            queryText = intent.getStringExtra(SearchManager.QUERY);
            final SearchView searchView  = findViewById(R.id.search_view);
            searchView.setQuery(queryText, false);
            searchView.clearFocus();

            final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    TransdroidSearchSuggestionProvider.AUTHORITY, TransdroidSearchSuggestionProvider.MODE);
            // Records the query for the search view's suggestion list, under the suggestion
            // provider's authority.
            suggestions.saveRecentQuery(queryText, null);

            startSearchTask();
        }
    }

    /**
     * Runs the current query against the selected site. cancel(false) does not interrupt a running
     * query, but it stops that task's onPostExecute, so only the newest task fills the list.
     */
    private void startSearchTask() {
        if(queryText == null) return;

        if(searchTask != null) {
            searchTask.cancel(false);
        }
        searchTask = new SearchTask();
        searchTask.execute(queryText);
    }


    /**
     * Routes a result URL by site and scheme. For private sites it builds the provider's get URI
     * from the site key and the URL-encoded URL, typed as a torrent file. Otherwise http or https
     * opens an add-torrent screen, magnet opens an add-magnet screen, and any other scheme is
     * ignored. A URL with no scheme, or no app to take the intent, is only logged.
     */
    private void addTorrentUrl(String url){
        try {
            final Uri uri = Uri.parse(url);
            final SearchSite selectedSite = siteAdapter.getItem(siteAdapter.getSitePosition(selectedSiteKey));
            if(selectedSite.isPrivate()){
                // Private sites are downloaded through the Transdroid Search provider
                final Uri getTorrentUri = Uri.parse("content://org.transdroid.search.torrentsearchprovider/get/" + selectedSiteKey + "/" + URLEncoder.encode(url, "UTF-8"));
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(getTorrentUri, "application/x-bittorrent");
                startActivity(intent);
            } else if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                startAddTorrentActivity(Uri.parse(url));
            } else if(uri.getScheme().equalsIgnoreCase("magnet")) {
                startAddMagnetActivity(Uri.parse(url));
            }
        } catch(ActivityNotFoundException | NullPointerException | UnsupportedEncodingException ex){
            Log.e("addTorrentUrl", ex.toString());
        }
    }

    /**
     * Tries two known app packages in order and then any app that views the URI; if that last
     * fallback finds no app it throws ActivityNotFoundException, which addTorrentUrl catches.
     */
    private void startAddTorrentActivity(Uri uri){
        if(!tryStartSpecificActivity(uri, "hu.zallemex.ttorrent.noads", ".AddTorrentActivity") &&
                !tryStartSpecificActivity(uri, "hu.zallemex.ttorrent.lite", ".AddTorrentActivity")){
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Uses the same order as startAddTorrentActivity but targets the magnet screen.
     */
    private void startAddMagnetActivity(Uri uri){
        if(!tryStartSpecificActivity(uri, "hu.zallemex.ttorrent.noads", ".AddMagnetActivity") &&
                !tryStartSpecificActivity(uri, "hu.zallemex.ttorrent.lite", ".AddMagnetActivity")){
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Builds the full class name by appending the suffix to the package, for example the package
     * name followed by ".AddTorrentActivity"; returns false only when that activity cannot be
     * found.
     */
    private boolean tryStartSpecificActivity(Uri uri, String packageName, String componentName){
        try{
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(packageName, packageName + componentName);
            intent.setData(uri);
            startActivity(intent);
            return true;
        } catch(ActivityNotFoundException e){
            return false;
        }
    }

    /**
     * Fetches results off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * switch between the progress bar, the list and the empty text.
     */
    private class SearchTask extends AsyncTask<String, Void, Cursor> {
        @Override
        protected void onPreExecute() {
            listView.setAdapter(null);
            progressBar.setVisibility(View.VISIBLE);
            emptyTextView.setVisibility(View.GONE);
        }

        @Override
        protected Cursor doInBackground(String... params) {

            // The query is URI-encoded into the path, and the provider is asked for the selected
            // site's rows sorted by seeders.
            Uri contentProvider = Uri.parse("content://org.transdroid.search.torrentsearchprovider/search/"+Uri.encode(params[0]));

            String site = selectedSiteKey;
            // With no site chosen yet there is nothing to query, and the null result shows the
            // empty text.
            if(selectedSiteKey == null) {
                return null;
            }

            return managedQuery(contentProvider, null, "SITE = ?", new String[]{site}, "BySeeders");
        }

        @Override
        protected void onPostExecute(Cursor cursor){
            progressBar.setVisibility(View.GONE);

            // A null, closed or empty cursor shows the empty text, which names the query when
            // there is one.
            if(cursor == null || cursor.isClosed() || cursor.getCount() == 0){
                emptyTextView.setVisibility(View.VISIBLE);
                emptyTextView.setText(queryText == null ? getString(R.string.no_results) : getString(R.string.no_results_for, queryText));
            } else {
                // Load the result set into an adapter
                listView.setAdapter(new TransdroidCursorAdapter(TransdroidSearchActivity.this, cursor));
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task only runs the default handling and never touches the list.
            super.onCancelled(cursor);
        }

    }
}
