/*
 * Gathers the distinct column references found in a computation text and parses each one into a
 * column-info object. Results come back in order of first appearance, and null text gives an empty
 * list.
 */
package zalmerio.eye.search.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;

public class ComplexSearchHelper {

	public static List getSearchComputationColumns(String txt) throws Exception {
		ArrayList list = new ArrayList();
		if (txt == null) {
			return list;
		}

		// A backslash followed by a space is hidden behind a placeholder so that the column
		// pattern can match a name containing spaces. The placeholder is later restored as a plain
		// space, and the backslash is dropped.
		txt = txt.replaceAll("(\\\\ )", "*SPACE*");
		Matcher m = SearchConstants.VARIABLES_COLUMNS_PATTERN.matcher(txt);
		HashSet set = new HashSet();
		while (m.find()) {
			String column = m.group(1);
			if (column == null) {
				continue;
			}
			column = column.replaceAll("\\*SPACE\\*", " ");

			// The set holds names after the spaces are restored, so a repeated column yields only
			// one entry.
			if (set.contains(column)) {
				continue;
			}

			SearchComputationColumnInfo colInfo = new SearchComputationColumnInfo();
			colInfo.parseColumnInfo(column, null);
			list.add(colInfo);

			set.add(column);

		}

		return list;
	}

}
