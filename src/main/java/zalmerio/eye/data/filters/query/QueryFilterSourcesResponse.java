/*
 * Holds a map from source key to query text, an optional query string for all sources, and two
 * sets of source names, one to ignore and one marked empty. Entries are added singly or in bulk,
 * and the getters return the live collections rather than copies.
 */
package zalmerio.eye.data.filters.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryFilterSourcesResponse implements Cloneable {
	protected HashMap sourcesToQueries = new HashMap();

	protected String allQuery = null;

	protected HashSet ignoreSources = new HashSet();

    protected HashSet emptySources = new HashSet();

	/**
	 * @return the map of sources to queries
	 */
	public HashMap getSourcesToQueries() {
		return sourcesToQueries;
	}

	/**
	 * @param sourcesToQueries
	 *            the map of sources to queries to set
	 */
	public void setSourcesToQueries(HashMap sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}

	/**
	 * A key already in the map has its query replaced.
	 */
	public void addSources(Map map) {
		sourcesToQueries.putAll(map);
	}

	public void addSource(String key, String query) {
		sourcesToQueries.put(key, query);
	}

	/**
	 * Only the source-to-query map is copied; ignoreSources and emptySources are the same set
	 * objects in the clone and the original, so adding to either affects both.
	 */
	protected Object clone() throws CloneNotSupportedException {
		QueryFilterSourcesResponse response = (QueryFilterSourcesResponse) super.clone();
		response.sourcesToQueries = (HashMap) sourcesToQueries.clone();
		return response;
	}

	public String toString() {
		return "QueryFilterSourcesResponse members " + sourcesToQueries;
	}

	/**
	 * @return the allQuery
	 */
	public String getAllQuery() {
		return allQuery;
	}

	/**
	 * @param allQuery
	 *            the allQuery to set
	 */
	public void setAllQuery(String allQuery) {
		this.allQuery = allQuery;
	}

	public Set getIgnoreSources() {
		return ignoreSources;
	}

	public void addIgnoreSource(String source) {
		ignoreSources.add(source);
	}

	public void addIgnoreSources(Set sources) {
		ignoreSources.addAll(sources);
	}

    /**
     * @return the emptySources
     */
    public HashSet getEmptySources() {
        return emptySources;
    }

    /**
     * @param emptySources the emptySources to set
     */
    public void setEmptySources(HashSet emptySources) {
        this.emptySources = emptySources;
    }

    public void addEmptySource(String source) {
        emptySources.add(source);
    }

    public void addEmptySources(Set sources) {
        emptySources.addAll(sources);
    }
}
