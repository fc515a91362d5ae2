/*
 * Splits each key on the separator and compares the tokens pairwise, returning at the first
 * difference. When one key runs out first, the shorter key sorts earlier, so y:2024 comes before
 * y:2024*;*W:1.
 */
package zalmerio.eye.site.statistics.admin;

import java.util.Comparator;

/**
 * Orders time frame and time unit keys ("y:2024*;*W:12", "DOW:3*;*H:13*;*m:45", ...) in time:
 * token by token, tokens of the same name by their numeric values. Null keys come first.
 */
public class TimeFrameKeyCompartor implements Comparator {

	public int compare(Object o1, Object o2) {
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		String[] t1 = o1.toString().split("\\*;\\*");
		String[] t2 = o2.toString().split("\\*;\\*");
		for (int i = 0; i < t1.length && i < t2.length; i++) {
			int c = compareTokens(t1[i], t2[i]);
			if (c != 0) {
				return c;
			}
		}
		return t1.length - t2.length;
	}

	protected int compareTokens(String t1, String t2) {
		int i1 = t1.indexOf(':');
		int i2 = t2.indexOf(':');
		String n1 = i1 == -1 ? t1 : t1.substring(0, i1);
		String n2 = i2 == -1 ? t2 : t2.substring(0, i2);
		if (!n1.equals(n2)) {
			return n1.compareTo(n2);
		}
		String v1 = i1 == -1 ? "" : t1.substring(i1 + 1);
		String v2 = i2 == -1 ? "" : t2.substring(i2 + 1);
		// Values are compared as numbers where both parse, so H:9 sorts before H:13, which string
		// order would reverse. Otherwise, including for a token without a colon, they fall back to
		// string order.
		try {
			long l1 = Long.parseLong(v1);
			long l2 = Long.parseLong(v2);
			return l1 < l2 ? -1 : (l1 > l2 ? 1 : 0);
		} catch (NumberFormatException e) {
			return v1.compareTo(v2);
		}
	}
}
