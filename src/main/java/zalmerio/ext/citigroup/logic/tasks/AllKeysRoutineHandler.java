package zalmerio.ext.citigroup.logic.tasks;

import java.util.List;

import zalmerio.logic.brain.computation.FunctionsKeysRoutineHandler;

/**
 * Splits a comma separated key list. A key with a bracketed part whose
 * pieces are joined by '_' is expanded into one key per piece.
 */
public class AllKeysRoutineHandler extends FunctionsKeysRoutineHandler {

	/**
	 * Example: "x,srv[ab_cd]" gives "x", "srv[ab" and "srvcd]". A '[' at position 0 or 1 is not
	 * expanded, pieces of two characters or fewer are dropped, and keys are not trimmed.
	 */
	protected void addKeysFromKey(List list, String key) {
		String[] keys = key.split(",");
		for (int i = 0; i < keys.length; i++) {
			int index = keys[i].indexOf("[");
			if (index > 1) {
				String innerKey = keys[i].substring(index, keys[i].length());
				String[] innerKeys = innerKey.split("_");
				if (innerKeys.length > 1) {
					String startKey = keys[i].substring(0, index);
					for (int j = 0; j < innerKeys.length; j++) {
						if (innerKeys[j].length() > 2) {
							list.add(startKey + innerKeys[j]);
						}
					}
				} else {
					list.add(keys[i]);
				}
			} else {
				list.add(keys[i]);
			}
		}
	}
}
