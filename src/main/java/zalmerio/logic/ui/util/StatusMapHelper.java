/*
 * Parses a '|'-separated list of 'dimension.value' pairs into a map from each dimension to its set
 * of values, and checks a string for a '|'-prefixed dimension.
 */
package zalmerio.logic.ui.util;

import java.util.HashMap;
import java.util.HashSet;

public class StatusMapHelper {

	public static final String entriesDel = "|";
	public static final String dimValDel = ".";

	public static HashMap getStatusMap(String statString) {
		HashMap result = new HashMap();
		// Both delimiters are escaped because split takes a regex, so 'a.1|a.2|b.3' gives
		// {a=[1,2], b=[3]}. An entry without a '.' makes entry[1] throw.
		String[] entries = statString.split("\\" + entriesDel);
		for (int i = 0; i < entries.length; i++) {
			String[] entry = entries[i].split("\\" + dimValDel);
			String dim = entry[0];
			String val = entry[1];
			HashSet set;
			if (result.containsKey(dim)) {
				set = (HashSet) result.get(dim);
			}
			else {
				set = new HashSet();
				result.put(dim, set);
			}
			set.add(val);
		}

		return result;
	}
	
	
	public static boolean containSuccessStat(String statDimsWithSuccess, String statDim) {
		if(statDimsWithSuccess == null) return false;
		if(statDimsWithSuccess.indexOf(entriesDel + statDim) != -1) return true;
		return false;
	}

}
