/*
 * Keeps a user's recent searches by id, capped at a configured count, together with the last
 * search and its term. addUserSearch records the id at the front of an ordered list and, past the
 * cap, evicts the oldest id from both that list and the map. Lookups go by id or by the stored
 * query string, and getAllUserSearches returns every stored search ordered by duration.
 */
package zalmerio.eye.site;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.config.Configuration;

/**
 * This class holds recent user searches.
 */
public class UserSearches {

/**
 * Read once at class load from configuration, default 10.
 */
public static final int MAX_SEARCHES_TO_SAVE = Configuration.getInstance()
        .getPropertiesManager().getPropertyAsInt(
                "site.UserSearches.maxSearchesToSave", 10);

/**
 * Read once at class load from configuration, default 1000.
 */
public static final int MAX_RESULTS_TO_SAVE = Configuration.getInstance()
        .getPropertiesManager()
        .getPropertyAsInt("site.UserSearches.maxResultsToSave", 1000);

protected HashMap searches = new HashMap();

private String lastSearchedTerm = "";

private List searchesList = new LinkedList();

private UserSearch lastSearch = null;

public UserSearches() {
}

public void addUserSearch(String searchId, UserSearch search) {

    // Newest id goes first, so the last element is always the oldest; with the limit at 10, adding
    // an eleventh search evicts the first one added.
    searchesList.add(0, searchId);

    // remove old searches
    String id = "";
    if (searchesList.size() > MAX_SEARCHES_TO_SAVE) {
        id = (String) searchesList.get(searchesList.size() - 1);
        searchesList.remove(id);
        searches.remove(id);
    }

    searches.put(searchId, search);
}

public UserSearch getUserSearch(String searchId) {
    return (UserSearch) searches.get(searchId);
}

public UserSearch getUserSearchBySearchTerm(String searchTerm) {
    Iterator it = searches.values().iterator();
    UserSearch search;

    while (it.hasNext()) {
        search = (UserSearch) it.next();

        // Compares against getSearchString, which updateSearchTerm may have rewritten, and returns
        // the first match in the map's iteration order.
        if (search.getSearchString().equals(searchTerm)) {
            return search;
        }
    }

    return null;
}

/**
 * Returns all user searches.
 *
 * @return array of UserSearch objects sorted by search execution time
 */
public UserSearch[] getAllUserSearches() {
    List list = new LinkedList(searches.values());

    // sort using search's searchTime
    Collections.sort(list, new Comparator() {
        public int compare(Object o1, Object o2) {
            UserSearch us1 = (UserSearch) o1;
            UserSearch us2 = (UserSearch) o2;

            // Ascending by searchTime, the seconds each search took, so the fastest search comes
            // first.
            return us1.getSearchTime() < us2.getSearchTime() ? -1 : (us1
                    .getSearchTime() > us2.getSearchTime()) ? 1 : 0;
        }
    });

    return (UserSearch[]) list.toArray(new UserSearch[list.size()]);
}

public String getLastSearchedTerm() {
    return lastSearchedTerm;
}

public void setLastSearchedTerm(String lastSearchedTerm) {
    this.lastSearchedTerm = lastSearchedTerm;
}

public UserSearch getLastSearch() {
    return lastSearch;
}

public void setLastSearch(UserSearch lastSearch) {
    this.lastSearch = lastSearch;
}

public void clearSearches() {
    // Clears only the map; the id list keeps its entries and still counts toward the eviction
    // limit.
    searches.clear();
}

public void removeSearch(String searchId) {
    searches.remove(searchId);
}

}
