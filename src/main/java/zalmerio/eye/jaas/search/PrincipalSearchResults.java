/*
 * Collects principal search results over repeated addResults calls and keeps one entry per getName
 * value. The array is kept sorted by display name, ignoring case. The map and the array are filled
 * together and cleared together, so getPrincipalbyName finds exactly the entries that getResults
 * returns.
 */
package zalmerio.eye.jaas.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class PrincipalSearchResults
{
	protected PrincipalSearchResult[] results = new PrincipalSearchResult[0];
	protected HashMap map = new HashMap();

	public PrincipalSearchResults()
	{
	}

	public PrincipalSearchResult [] getResults()
	{
		// Returns the held array itself, so a caller that changes its slots changes this object's
		// contents.
		return (results);
	}

	public void addResults(PrincipalSearchResult [] results)
	{
		if (results == null)
			return;
		ArrayList list = new ArrayList();
		for(int i = 0; i < results.length; i++)
		{
			// The name is put into the map before the next element is checked, so repeats inside
			// one batch are also dropped: adding [A, B, B] when A is already held appends only one
			// B.
			if (!map.containsKey(results[i].getName()))
			{
				map.put(results[i].getName(), results[i]);
				list.add(results[i]);
			}
		}
		results = (PrincipalSearchResult []) list.toArray(new PrincipalSearchResult[list.size()]);
		PrincipalSearchResult [] tmpResults = new PrincipalSearchResult[this.results.length + results.length];
		System.arraycopy(this.results, 0, tmpResults, 0, this.results.length);
		System.arraycopy(results, 0, tmpResults, this.results.length, results.length);
		this.results = tmpResults;
		// The whole merged array is sorted again on every add, so new entries end up in
		// display-name order.
		Arrays.sort(this.results, comp);
	}

	public void clearResults()
	{
		results = new PrincipalSearchResult[0];
		map.clear();
	}

	public PrincipalSearchResult getPrincipalbyName(String fullName)
	{
		return((PrincipalSearchResult) map.get(fullName));
	}

	public final static Comparator comp = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return(((PrincipalSearchResult) o1).getDisplayName().compareToIgnoreCase(((PrincipalSearchResult) o2).getDisplayName()));
		}
	};


}
