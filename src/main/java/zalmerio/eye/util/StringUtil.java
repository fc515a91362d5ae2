/*
 * Combines one instance tool with static helpers. An instance holds a string set through setS, and
 * matchBrackets scans it with a stack of open brackets. The static methods map the {n}
 * placeholders of an INSERT pattern to positions in its VALUES list, join a collection into a
 * delimited text, and replace the [IP] placeholder of a path with the local address.
 */
package zalmerio.eye.util;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers: bracket matching of a string (set with setS), and static helpers for SQL texts
 * and paths.
 */
public class StringUtil
{
	protected static final String OPEN_BRACKETS = "([{";
	protected static final String CLOSE_BRACKETS = ")]}";
	protected static final Pattern CELL_PATTERN = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * Never null, because setS turns null into an empty string, so matchBrackets can scan it
	 * without a check.
	 */
	protected String s = "";

	public String getS()
	{
		return s;
	}

	public void setS(String s)
	{
		this.s = s == null ? "" : s;
	}

	/**
	 * Matches the brackets ( [ { of the string, escaped ones (\) left out.
	 * @return "" when every bracket is matched, else the unmatched brackets in their order
	 */
	public String matchBrackets()
	{
		StringBuffer stack = new StringBuffer();
		StringBuffer unmatched = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash skips the next character, so an escaped bracket is not counted; a
			// backslash at the very end simply ends the loop.
			if (c == '\\')
			{
				i++;
				continue;
			}
			if (OPEN_BRACKETS.indexOf(c) >= 0)
			{
				stack.append(c);
			}
			else if (CLOSE_BRACKETS.indexOf(c) >= 0)
			{
				// The matching opener sits at the same index in OPEN_BRACKETS. A closer that does
				// not match the top of the stack is recorded as unmatched but does not pop it.
				char open = OPEN_BRACKETS.charAt(CLOSE_BRACKETS.indexOf(c));
				if (stack.length() > 0 && stack.charAt(stack.length() - 1) == open)
					stack.setLength(stack.length() - 1);
				else
					unmatched.append(c);
			}
		}
		// Unmatched closers come first, then the openers still left on the stack. For example,
		// "a(b]" gives "](".
		return unmatched.append(stack).toString();
	}

	/**
	 * Maps the values of an INSERT statement pattern to its columns: in
	 * "INSERT INTO t (a, b) VALUES ({1}, {0})" field 0 goes to column 1 and field 1 to column 0.
	 * @return the column position of each field index, -1 for a field the pattern does not use
	 */
	public static int[] getCellPositions(String insertStmtPattern) throws Exception
	{
		String upper = insertStmtPattern.toUpperCase();
		int valuesIndex = upper.indexOf("VALUES");
		if (valuesIndex < 0)
			throw new Exception("No VALUES in insert statement pattern: " + insertStmtPattern);
		// The values list runs from the first '(' after VALUES to the last ')' of the whole text.
		int start = insertStmtPattern.indexOf('(', valuesIndex);
		int end = insertStmtPattern.lastIndexOf(')');
		if (start < 0 || end < start)
			throw new Exception("No values list in insert statement pattern: " + insertStmtPattern);
		// Every comma starts a new value position, including commas that stand inside a value.
		String[] values = insertStmtPattern.substring(start + 1, end).split(",");
		int max = -1;
		int[] fields = new int[values.length];
		for (int i = 0; i < values.length; i++)
		{
			Matcher m = CELL_PATTERN.matcher(values[i]);
			// Only the first {n} of each value is read; a value without one maps to -1 and does
			// not affect the result size.
			fields[i] = m.find() ? Integer.parseInt(m.group(1)) : -1;
			max = Math.max(max, fields[i]);
		}
		// The array is sized by the largest field index. For VALUES ({1}, {0}), fields is {1, 0},
		// so result[1]=0 and result[0]=1. With no placeholders at all, max stays -1 and the result
		// is empty; if an index repeats, its last position wins.
		int[] result = new int[max + 1];
		for (int i = 0; i < result.length; i++)
			result[i] = -1;
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i] >= 0)
				result[fields[i]] = i;
		}
		return result;
	}

	/**
	 * @return the values joined by the separator between the prefix and the suffix, e.g. (1,2,3)
	 */
	public static String getDelimitedListFromCollection(Collection col, String prefix, String suffix, String separator)
	{
		// A null collection gives just the prefix and suffix. Elements go through String.valueOf,
		// so a null element is written as "null".
		StringBuffer sb = new StringBuffer(prefix);
		if (col != null)
		{
			boolean first = true;
			for (Iterator it = col.iterator(); it.hasNext();)
			{
				if (!first)
					sb.append(separator);
				sb.append(String.valueOf(it.next()));
				first = false;
			}
		}
		return sb.append(suffix).toString();
	}

	/**
	 * Puts this machine's address in place of the [IP] placeholder of a path, so one path serves
	 * every node a configuration is published to.
	 */
	public static String replaceIpAddressInPath(String path)
	{
		// A path without the placeholder is returned as it is, and no address lookup is done.
		if (path == null || path.indexOf("[IP]") < 0)
			return path;
		String ip;
		try
		{
			ip = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			// If the local host cannot be resolved, the loopback address is used, so the lookup
			// failure does not reach the caller.
			ip = "127.0.0.1";
		}
		return ZalmerioUtil.replaceAll(path, "[IP]", ip);
	}
}
