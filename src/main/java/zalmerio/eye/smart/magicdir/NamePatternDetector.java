/*
 * Builds a map from name patterns to sample names. One NamePattern is updated with each record in
 * turn, so patterns build up across records. Since the map is a field, repeated calls add to the
 * same map.
 */
package zalmerio.eye.smart.magicdir;

import java.util.Comparator;
import java.util.TreeMap;

import zalmerio.eye.util.NamePattern;

public class NamePatternDetector { 

	private TreeMap map;

	public NamePatternDetector() {
		// keys are ordered case-insensitively
		map = new TreeMap(new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String) o1).toUpperCase().compareTo(
						((String) o2).toUpperCase());
			}
		});
	}

	public NamePatternOutput process(NamePatternInput input) {

		NamePatternOutput output = new NamePatternOutput();

		NamePattern np = new NamePattern();
		int number = input.getRecordsCount();
		for (int i = 0; i < number; i++) {
			String s = (String) input.getRecordAt(i);
			np.update(s);
			// A key equal to an earlier one when case is ignored replaces that key's sample with
			// the later record.
			map.put(np.getRegExp(), s);
		}

		output.setResult(map);
		return output;
	}
}
