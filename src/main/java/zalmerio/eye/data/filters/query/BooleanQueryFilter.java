/*
 * Combines child query filters under one operator, AND unless the type is changed. Each call fans
 * out to the children in list order. update pushes this filter's columns down to them,
 * isRecordAccepted folds their verdicts, and getSourcesQueries merges their per-source queries
 * into one map keyed by source, putting each piece in parentheses and joining pieces with the
 * operator. A clone shares the child filters with the original.
 */
package zalmerio.eye.data.filters.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.Record;
import zalmerio.eye.util.search.SearchTerm;

public class BooleanQueryFilter extends AbstractQueryFilter {

	private static final long serialVersionUID = -3551385272960240469L;
	
	public static final int AND = 1;
	public static final int OR = 2;
	
	/**
	 * Holds AbstractQueryFilter children in the order they were added; every method casts the
	 * elements to that type.
	 */
	protected ArrayList list = new ArrayList();
	protected int type = AND; //and - default

	/**
	 * Each child's filterColumns is overwritten with this filter's own before the child updates,
	 * so children work on the parent's column indexes; the mask is not passed down here.
	 */
	public void update() {
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			filter.setFilterColumns(filterColumns);
			filter.update();
		}

	}

	/**
	 * Returns null when no child yields a non-empty mark list, otherwise all children's marks
	 * joined in list order.
	 */
	public List getMarkFilters() {
		ArrayList result = null;
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				List tmp = filter.getMarkFilters();
				if (tmp != null && tmp.size() > 0) {
					if (result == null) {
						result = new ArrayList();
					}

					result.addAll(tmp);
				}
			}
			return result;
		} else {
			return result;
		}

	}

	/**
	 * With exactly one child, that child's response is returned unchanged. Otherwise, under OR,
	 * child A mapping s1 to x and child B mapping s1 to y and s2 to z leave map as s1 to "(x) OR
	 * (y)" and s2 to "(z)". Under AND, s2 is skipped because it first appears after an earlier
	 * response, and any key missing from the latest child's map is removed. Returns null when no
	 * child gave a response.
	 */
	public  QueryFilterSourcesResponse getSourcesQueries(QueryFilterSourcesRequest request) throws Exception {
		StringBuffer allBuffer = new StringBuffer();
		HashMap map = new HashMap();
		boolean haveResult = false;
		boolean multiAll = false;
		HashSet ignoreSources = new HashSet();
		HashSet emptySources = new HashSet();
		if (list.size() > 0) {
			boolean isUseSource = false;
			for (int i = 0; i < list.size(); i++) {
				AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
				QueryFilterSourcesResponse res = filter.getSourcesQueries(request);
				if (list.size() == 1) {
					return res;
				}

				// A child without a response contributes its raw query text to the combined
				// all-query.
				String filterAllQuery = res != null ? res.getAllQuery() : filter.query;
				if (filterAllQuery != null) {
					if (allBuffer.length() > 0) {
						allBuffer.append(isAndType() ? " AND ":" OR ");
						multiAll = true;
					}

					allBuffer.append(filterAllQuery);
				}

				if (res != null) {
					haveResult = true;
					if (res.getIgnoreSources() != null) {
						ignoreSources.addAll(res.getIgnoreSources());
					}

					if (res.getEmptySources() != null) {
						emptySources.addAll(res.getEmptySources());
					}

					HashMap filterMap = res.getSourcesToQueries();
					HashMap tmpMap = new HashMap();
					for(Iterator iterator = filterMap.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry)iterator.next();
						Object key = entry.getKey();
						String query = (String)tmpMap.get(key);
						if (query != null) {
							query += getStringType() + entry.getValue();
							tmpMap.put(key, query);

						} else {
							String val = (String)entry.getValue();
							val = "(" + val + ")";
							tmpMap.put(key, val);
						}
					}

					//updating map
					for(Iterator iterator = tmpMap.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry entry = (Map.Entry)iterator.next();
						Object key = entry.getKey();
						String query = (String)map.get(key);
						if (query != null) {
							query += getStringType() + entry.getValue();
							map.put(key, query);

						} else {
							// Under AND, a source missing from an earlier child's result cannot
							// satisfy every child, so it is not added later.
							if (isAndType() && isUseSource) {
								continue;
							}

							String val = (String)entry.getValue();
							if (!val.startsWith("(") || !val.endsWith(")")) {
								val = "(" + val + ")";
							}

							map.put(key, val);
						}
					}
					
					if (isAndType()) {
						//removing elements which are not present in filterMap
						for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
							String key = (String)iterator.next();
							if (!filterMap.containsKey(key)) {
								iterator.remove();
							}
						}
					}

					isUseSource = true;
				}
			}

		}

		if (haveResult) {
			QueryFilterSourcesResponse res = new QueryFilterSourcesResponse();
			res.addIgnoreSources(ignoreSources);
			res.addEmptySources(emptySources);
			// Parentheses are added only when at least two pieces were joined, e.g. "(qa OR qb)".
			if (multiAll) {
				allBuffer = new StringBuffer("(" + allBuffer.toString() + ")");
			}

			String allQuery = allBuffer.toString();
			if (allQuery.length() > 0) {
				// Under AND the response carries no all-query, because the loop below folds it
				// into each source's entry.
				if (isAndType()) {
					//all query should be already distributed per ID
					res.setAllQuery(null);
				} else {
					res.setAllQuery(allQuery);

				}

				// Each per-source query is prefixed with the all-query, e.g. all-query q and
				// source query (x) under OR give "(q OR (x))".
				HashMap tmpMap = new HashMap();
				for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry entry = (Map.Entry)iterator.next();
					String query = (String)entry.getValue();
					query = "(" + allQuery +  getStringType() + entry.getValue() + ")";
					tmpMap.put(entry.getKey(), query);
				}

				map = tmpMap;
			}

			res.setSourcesToQueries(map);
			return res;
		} else {
			return null;
		}
	}

	protected String getStringType() {
		return isAndType() ? " AND " : " OR ";
	}
	
	/**
	 * Gives "(a AND b)" for two children and "()" for an empty list.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			if (i > 0) {
				buffer.append(isAndType() ? " AND " : " OR ");
			}

			buffer.append(filter.toString());
		}
		buffer.append(")");
		return buffer.toString();
	}

/**
 * Returns null for an empty list. Otherwise returns a term whose children are joined with op 1 for
 * AND or 2 for OR, matching the constants. Children that give null are skipped, so the term can
 * have no children.
 */
public SearchTerm getFilterEntriesAsSearchTerm() {
	SearchTerm result = null;
	if (!isEmpty()) {
		result = new SearchTerm();
		int op = (isAndType() ? 1 : 2);

		for (int i = 0; i < list.size(); i++) {
			AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
			SearchTerm childTerm = filter.getFilterEntriesAsSearchTerm();
			if (childTerm != null) {
				result.addSearchTerm(childTerm, op);
			}
		}
	}

	return result;
}

public boolean isEmpty() {
	return list.isEmpty();
}

/**
 * Every child is evaluated, with no short-circuit. An empty list yields false, and a type other
 * than AND or OR keeps only the first child's verdict.
 */
public boolean isRecordAccepted(Record rec) {
	boolean result = false;

	for (int i = 0; i < list.size(); i++) {
		AbstractQueryFilter filter = (AbstractQueryFilter) list.get(i);
		boolean filterResult = filter.isRecordAccepted(rec);
		if (i  == 0) {
			result = filterResult;
		} else if (isAndType()) {
			result = result && filterResult;
		} else if (isOrType()) {
			result = result || filterResult;
		}
	}

	return result;
}

public void addFilter(AbstractQueryFilter filter) {
	list.add(filter);
}

public void setAndType() {
	type = AND;
}

public void setOrType() {
	type = OR;
}

/**
 * Any int is accepted; values other than AND and OR make isAndType and isOrType both false.
 */
public void setType(int type) {
	this.type = type;
}

public boolean isAndType() {
	if (type == AND) { //and
		return true;
	} else {
		return false;
	}

}

public boolean isOrType() {
	if (type == OR) { //or
		return true;
	} else {
		return false;
	}

}

public int getType() {
	return type;
}

/**
 * ArrayList.clone copies only the list, so the clone can add children on its own while the child
 * filters stay shared.
 */
protected Object clone() throws CloneNotSupportedException {
	BooleanQueryFilter filter = (BooleanQueryFilter)super.clone();
	filter.list = (ArrayList)list.clone();
	return filter;
}

}
