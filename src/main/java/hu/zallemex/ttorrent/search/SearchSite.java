/*
 * Immutable value for one search site: id, key, display name and private flag, all set once by the
 * constructor. Only the key, the name and the private flag have getters.
 */
package hu.zallemex.ttorrent.search;

/**
 * One search site as the Transdroid Search sites provider lists it.
 */
public class SearchSite {

    private final int id;
    private final String key;
    private final String name;
    private final boolean isPrivate;

    public SearchSite(int id, String key, String name, boolean isPrivate) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.isPrivate = isPrivate;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
