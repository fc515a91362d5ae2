/*
 * Stateless text helpers used across the product. They cover literal and case-insensitive replace,
 * ${name} expansion through the environment manager with system properties as a fallback, several
 * split forms, and reading and writing of "key=value;" property strings. They also escape text for
 * regular expressions, HTML, file names and ids, derive log names and folders from file name
 * patterns, convert hex, generate time-based ids, and describe Quartz schedules. The only shared
 * mutable state is lastIdTime, which generateID reads and writes under the class lock.
 */
package zalmerio.eye.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.SimpleTrigger;

import zalmerio.config.env.ZalmerioEnvironmentManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;

/**
 * Static string, properties, hex, id and environment-variable helpers
 */
public class ZalmerioUtil {

	static Logger log = Logger.getLogger(ZalmerioUtil.class);

	/** separator of the key=value pairs of a properties string (as written by getStringFromProperties) */
	public static final String PROPERTIES_SEP = ";";
	public static final String KEY_VALUE_SEP = "=";

	/** a ${name} environment variable reference */
	private static final Pattern ENV_VAR_PATTERN = Pattern.compile("\\$\\{([^\\{\\}]+)\\}");

	/** the characters that have a meaning in a regular expression */
	private static final String REGEXP_SPECIAL_CHARS = "\\[](){}.*+?^$|";

	/** log types whose logs are not shown in the dashboards: a merged log shows the records of other logs */
	private static final String[] NON_DASHBOARD_LOG_TYPES = { "MergeLog" };

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	/**
	 * The last time used by generateID, kept so that ids made within the same millisecond still
	 * differ.
	 */
	private static long lastIdTime = 0;

	/**
	 * Nulls sort first. Other values are compared by toString ignoring case, so the comparator
	 * works on any kind of object.
	 */
	public static final Comparator CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			if (o1 == o2) return 0;
			if (o1 == null) return -1;
			if (o2 == null) return 1;
			return o1.toString().compareToIgnoreCase(o2.toString());
		}
	};

	/**
	 * Replaces every occurrence of the literal text from by to. A null str gives null; a null or
	 * empty from leaves str unchanged.
	 */
	public static String replaceAll(String str, String from, String to) {
		if (str == null || from == null || from.length() == 0) {
			return str;
		}
		if (to == null) {
			to = "";
		}
		int index = str.indexOf(from);
		if (index < 0) {
			return str;
		}
		StringBuffer sb = new StringBuffer(str.length());
		int start = 0;
		while (index >= 0) {
			sb.append(str.substring(start, index)).append(to);
			// The search resumes after the replaced text, so matches do not overlap and the
			// inserted text is never searched again: replacing "aa" in "aaa" by "b" gives "ba".
			start = index + from.length();
			index = str.indexOf(from, start);
		}
		sb.append(str.substring(start));
		return sb.toString();
	}

	/**
	 * Replaces every occurrence of the text from by to, ignoring case when ignoreCase is set
	 */
	public static String replaceAll(String str, String from, String to, boolean ignoreCase) {
		if (!ignoreCase || str == null || from == null || from.length() == 0) {
			return replaceAll(str, from, to);
		}
		// Pattern.quote makes from literal and quoteReplacement keeps any $ or \ in to literal, so
		// only the case rule differs from the plain version.
		return Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE).matcher(str)
				.replaceAll(Matcher.quoteReplacement(to == null ? "" : to));
	}

	/**
	 * Expands the ${name} references of the text with the values of the environment manager (or
	 * the system properties); an unknown reference stays as it is.
	 */
	public static String replaceWithEnvVariables(String str) {
		if (str == null || str.indexOf("${") < 0) {
			return str;
		}
		Matcher m = ENV_VAR_PATTERN.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = null;
			try {
				// The whole "${name}" reference is passed, not the bare name.
				value = ZalmerioEnvironmentManager.getInstance().getEnvParam(m.group());
			} catch (Throwable e) {
				log.error("Failed to read environment variable " + m.group(), e);
			}
			// A value equal to the reference itself counts as unresolved, so the system property
			// of the bare name is tried next.
			if (value == null || value.equals(m.group())) {
				value = System.getProperty(m.group(1));
			}
			// quoteReplacement stops a $ or \ in the value from being read as a group reference.
			// An unresolved reference is written back exactly as found.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Splits at every occurrence of the literal separator. Empty parts are kept between two
	 * separators; a trailing separator adds no empty part. A null str gives an empty array.
	 */
	public static String[] split(String str, String sep) {
		if (str == null) {
			return new String[0];
		}
		if (sep == null || sep.length() == 0) {
			// An empty separator would match everywhere, so the whole string is returned as one
			// part.
			return new String[] { str };
		}
		List list = new ArrayList();
		int start = 0;
		int index = str.indexOf(sep);
		while (index >= 0) {
			list.add(str.substring(start, index));
			start = index + sep.length();
			index = str.indexOf(sep, start);
		}
		// Only a non-empty tail is added, so split("a;;b;", ";") gives {"a", "", "b"}, and an
		// empty string gives an empty array.
		if (start < str.length()) {
			list.add(str.substring(start));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Splits around the matches of the pattern, keeping the matched parts: the result alternates
	 * text, match, text, ... so the matches stand at the odd positions.
	 */
	public static String[] splitByRegExp(Pattern pat, String str) {
		if (str == null) {
			return new String[0];
		}
		List list = new ArrayList();
		Matcher m = pat.matcher(str);
		int start = 0;
		while (m.find()) {
			list.add(str.substring(start, m.start()));
			list.add(m.group());
			start = m.end();
		}
		// The tail is always added, so the length is always twice the number of matches plus one,
		// with "" where a match touches an end of the text.
		list.add(str.substring(start));
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Splits at sep where it stands outside double quotes and outside parentheses/brackets; the
	 * parts are trimmed and empty parts dropped.
	 */
	public static String[] splitNotInEquals(String str, char sep) {
		return splitNotInEquals(str, sep, true);
	}

	/**
	 * Splits at sep where it stands outside double quotes; with outsideBrackets also outside
	 * parentheses and brackets. The parts are trimmed and empty parts dropped.
	 */
	public static String[] splitNotInEquals(String str, char sep, boolean outsideBrackets) {
		if (str == null) {
			return new String[0];
		}
		List list = new ArrayList();
		boolean inQuotes = false;
		int depth = 0;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// A quote preceded by a backslash does not toggle quoting. Quotes themselves are kept
			// in the part.
			if (c == '"' && (i == 0 || str.charAt(i - 1) != '\\')) {
				inQuotes = !inQuotes;
			} else if (!inQuotes && outsideBrackets && (c == '(' || c == '[')) {
				depth++;
			} else if (!inQuotes && outsideBrackets && (c == ')' || c == ']') && depth > 0) {
				depth--;
			} else if (c == sep && !inQuotes && depth == 0) {
				addPart(list, sb);
				sb = new StringBuffer();
				// continue skips the append below, so the separator itself is not kept in any
				// part.
				continue;
			}
			sb.append(c);
		}
		addPart(list, sb);
		return (String[]) list.toArray(new String[list.size()]);
	}

	private static void addPart(List list, StringBuffer sb) {
		String part = sb.toString().trim();
		if (part.length() > 0) {
			list.add(part);
		}
	}

	/**
	 * Parses a "key=value;key=value;" string into a new Properties object
	 */
	public static Properties getPropertiesFromString(String str) {
		return getPropertiesFromString(str, PROPERTIES_SEP, false);
	}

	public static Properties getPropertiesFromString(String str, String propSep, boolean sepIsCharSet) {
		return getPropertiesFromString(str, propSep, KEY_VALUE_SEP, sepIsCharSet);
	}

	/**
	 * Parses pairs separated by propSep whose key and value are separated by keySep (the first
	 * occurrence). With sepIsCharSet every character of propSep and of keySep is a separator on its
	 * own; otherwise both are literal strings. Keys and values are trimmed; parts without a key
	 * separator are ignored.
	 */
	public static Properties getPropertiesFromString(String str, String propSep, String keySep, boolean sepIsCharSet) {
		Properties prop = new Properties();
		addPropertiesFromString(str, prop, propSep, keySep, sepIsCharSet);
		return prop;
	}

	/**
	 * As getPropertiesFromString, with the pairs separated by the matches of the pattern
	 */
	public static Properties getPropertiesFromString(String str, Pattern propSep, String keySep, boolean sepIsCharSet) {
		Properties prop = new Properties();
		if (str == null) {
			return prop;
		}
		// Pattern.split drops trailing empty parts; an empty part would add nothing anyway,
		// because it has no key separator.
		String[] parts = propSep.split(str);
		for (int i = 0; i < parts.length; i++) {
			addPair(parts[i], prop, keySep, sepIsCharSet);
		}
		return prop;
	}

	/**
	 * Adds the pairs of a "key=value;key=value;" string to prop
	 */
	public static void addPropertiesFromString(String str, Properties prop) {
		addPropertiesFromString(str, prop, PROPERTIES_SEP, false);
	}

	public static void addPropertiesFromString(String str, Properties prop, String propSep, boolean sepIsCharSet) {
		addPropertiesFromString(str, prop, propSep, KEY_VALUE_SEP, sepIsCharSet);
	}

	private static void addPropertiesFromString(String str, Properties prop, String propSep, String keySep,
			boolean sepIsCharSet) {
		// A null text or target does nothing, so callers can pass an optional string.
		if (str == null || prop == null) {
			return;
		}
		String[] parts;
		if (sepIsCharSet) {
			// In char-set mode every character of propSep splits, and a run of them counts as one;
			// the literal split keeps empty parts, but those have no key and are ignored.
			StringTokenizer st = new StringTokenizer(str, propSep);
			List list = new ArrayList();
			while (st.hasMoreTokens()) {
				list.add(st.nextToken());
			}
			parts = (String[]) list.toArray(new String[list.size()]);
		} else {
			parts = split(str, propSep);
		}
		for (int i = 0; i < parts.length; i++) {
			addPair(parts[i], prop, keySep, sepIsCharSet);
		}
	}

	private static void addPair(String part, Properties prop, String keySep, boolean sepIsCharSet) {
		int index = -1;
		int sepLen = keySep.length();
		// In char-set mode the first character that appears in keySep splits the pair, and it
		// counts as one character wide, whatever the length of keySep.
		if (sepIsCharSet) {
			for (int j = 0; j < part.length(); j++) {
				if (keySep.indexOf(part.charAt(j)) >= 0) {
					index = j;
					sepLen = 1;
					break;
				}
			}
		} else {
			index = part.indexOf(keySep);
		}
		// index > 0 rather than >= 0 drops parts that begin with the separator. The value is
		// everything after the first separator, so "a=b=c" gives key "a" and value "b=c".
		if (index > 0) {
			String key = part.substring(0, index).trim();
			if (key.length() > 0) {
				prop.setProperty(key, part.substring(index + sepLen).trim());
			}
		}
	}

	/**
	 * Writes the properties as "key=value;key=value;", the form getPropertiesFromString reads
	 */
	public static String getStringFromProperties(Properties prop) {
		StringBuffer sb = new StringBuffer();
		if (prop == null) {
			return "";
		}
		Enumeration en = prop.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// propertyNames includes the defaults, so default entries are written too. The order
			// follows the hashtable, not the order of insertion.
			sb.append(key).append(KEY_VALUE_SEP).append(prop.getProperty(key)).append(PROPERTIES_SEP);
		}
		return sb.toString();
	}

	/**
	 * Replaces in place every value that is a key of the mapping by the mapped value. Works on
	 * String arrays, lists and the values of maps.
	 */
	public static void replaceValuesByKey(String[] values, Map mapping) {
		if (values == null || mapping == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			// Values not in the mapping stay as they are; a key mapped to null turns the entry
			// into null.
			if (values[i] != null && mapping.containsKey(values[i])) {
				values[i] = (String) mapping.get(values[i]);
			}
		}
	}

	public static void replaceValuesByKey(List values, Map mapping) {
		if (values == null || mapping == null) {
			return;
		}
		for (ListIterator it = values.listIterator(); it.hasNext();) {
			Object val = it.next();
			if (val != null && mapping.containsKey(val)) {
				// ListIterator.set replaces the element in place, so the list keeps its size and
				// order; the list must support set.
				it.set(mapping.get(val));
			}
		}
	}

	public static void replaceValuesByKey(Map values, Map mapping) {
		if (values == null || mapping == null) {
			return;
		}
		for (java.util.Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (entry.getValue() != null && mapping.containsKey(entry.getValue())) {
				// Only values change. setValue writes through to the map, and keys are left as
				// they are.
				entry.setValue(mapping.get(entry.getValue()));
			}
		}
	}

	/**
	 * Escapes the regular expression special characters, so the text matches itself
	 */
	public static String updateRegExpSpecialChars(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(str.length() + 8);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Every special character gets a backslash, so "a.b*" becomes a\.b\*.
			if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Escapes the HTML special characters (&amp; &lt; &gt; &quot;)
	 */
	public static String updateAsHtmlString(String str) {
		if (str == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces every character that may not stand in a file name by '_'
	 */
	public static String replaceSpecialCharecters(String str) {
		if (str == null) {
			return null;
		}
		// Without the UNICODE flag, \w covers only ASCII letters, digits and '_', so "a b/é.txt"
		// gives "a_b__.txt".
		return str.replaceAll("[^\\w\\.\\-]", "_");
	}

	/**
	 * Replaces every character other than letters, digits and '_' by '_', so the text may be used
	 * as an id
	 */
	public static String replaceSpecialCharectersFromId(String str) {
		if (str == null) {
			return null;
		}
		// Unlike the file-name version, dots and dashes are replaced too: "my.log-1" gives
		// "my_log_1".
		return str.replaceAll("\\W", "_");
	}

	/**
	 * Replaces the matches of the pattern by the replacement text
	 */
	public static String removeSpecialCharecters(String str, Pattern pat, String replacement) {
		if (str == null) {
			return null;
		}
		return pat.matcher(str).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/**
	 * A log name made from a file name pattern: the wildcard and field parts ("*", "?", "{...}",
	 * "[...]") are removed, the other special characters become spaces
	 */
	public static String removeSpecialCharsFromLogName(String pattern) {
		if (pattern == null) {
			return null;
		}
		// Braced and bracketed parts are removed with their contents, then the single wildcards:
		// "access_{date}*.log" becomes "access_.log".
		String name = pattern.replaceAll("\\{[^\\}]*\\}|\\[[^\\]]*\\]|[\\*\\?]", "");
		// Class subtraction keeps '.', '-' and '_'; every other run of punctuation becomes one
		// space, and the next step collapses the spaces.
		name = name.replaceAll("[\\p{Punct}&&[^\\.\\-_]]+", " ");
		return name.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Splits a file name pattern into the log name (the text before the first wildcard or field,
	 * without trailing separators) and the suffix (the extension after the last '.', when it holds
	 * no wildcard). "access_{date}.log" gives {"access", "log"}.
	 */
	public static String[] getLogNameAndSuffixFromPattern(String pattern) {
		if (pattern == null) {
			return null;
		}
		String suffix = null;
		String rest = pattern;
		int dot = pattern.lastIndexOf('.');
		// dot > 0 keeps a leading dot, as in a hidden file name, from being taken as the
		// extension; a trailing dot gives no suffix.
		if (dot > 0 && dot < pattern.length() - 1) {
			String ext = pattern.substring(dot + 1);
			// An extension that holds a wildcard, such as "log*", fails this test and stays part
			// of the rest, so no suffix is returned.
			if (ext.matches("[\\w\\-]+")) {
				suffix = ext;
				rest = pattern.substring(0, dot);
			}
		}
		int index = indexOfWildcard(rest);
		String name = index >= 0 ? rest.substring(0, index) : rest;
		// Trailing '.', '-', '_' and spaces before the wildcard are trimmed, so "access_{date}"
		// gives "access".
		name = name.replaceAll("[\\.\\-_\\s]+$", "");
		// A pattern that starts with a wildcard leaves an empty prefix, so the name is built from
		// the whole rest instead, and the raw pattern is the last resort.
		if (name.length() == 0) {
			name = removeSpecialCharsFromLogName(rest);
		}
		if (name.length() == 0) {
			name = pattern;
		}
		return suffix == null ? new String[] { name } : new String[] { name, suffix };
	}

	private static int indexOfWildcard(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Only these four characters start a wildcard or field; a closing brace or bracket on
			// its own is not one.
			if (c == '*' || c == '?' || c == '{' || c == '[') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The folder part of a path that holds a file name pattern: the path up to the last separator
	 * before the first wildcard or field. A path without a pattern is returned unchanged.
	 */
	public static String deletePatternFromPath(String path) {
		if (path == null) {
			return null;
		}
		int index = indexOfWildcard(path);
		if (index < 0) {
			return path;
		}
		String head = path.substring(0, index);
		// Both separator kinds count, so "logs/app_*.log" gives "logs/", and a pattern with no
		// folder part gives "".
		int sep = Math.max(head.lastIndexOf('/'), head.lastIndexOf('\\'));
		return sep >= 0 ? head.substring(0, sep + 1) : "";
	}

	/**
	 * Removes the "Application-&lt;name&gt;@" part of a tree node id
	 */
	public static String removeAppFromId(String id) {
		if (id == null) {
			return null;
		}
		int start = id.indexOf("Application-");
		if (start < 0) {
			return id;
		}
		int end = id.indexOf('@', start);
		if (end < 0) {
			return id;
		}
		// Only the first "Application-" part is removed, up to and including the next '@':
		// "a/Application-x@b" gives "a/b". Without a following '@' the id is returned unchanged.
		return id.substring(0, start) + id.substring(end + 1);
	}

	/**
	 * The first match of the regular expression in the text: its first group when it has one,
	 * else the whole match; null when it does not match
	 */
	public static String getMatch(String str, String regexp) {
		if (str == null || regexp == null) {
			return null;
		}
		Matcher m = Pattern.compile(regexp).matcher(str);
		if (!m.find()) {
			return null;
		}
		// A first group that did not take part in the match is null, so the whole match is
		// returned instead; with "(a)?b" on "b" the result is "b".
		return m.groupCount() > 0 && m.group(1) != null ? m.group(1) : m.group();
	}

	/**
	 * Upper-case hex of the bytes, two characters a byte
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask after the shift discards the sign bits of the arithmetic shift, so the byte
			// -1 gives "FF" instead of a negative index.
			chars[2 * i] = HEX_CHARS[(bytes[i] >> 4) & 0xF];
			chars[2 * i + 1] = HEX_CHARS[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * The bytes of a hex string (either case)
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		// Halving the length ignores an odd last character: "ABC" gives one byte. The cast wraps
		// values above 127, so "FF" gives -1, and a pair that is not hex throws
		// NumberFormatException.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/**
	 * Reverses the array in place
	 */
	public static void reverse(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		// Two indexes meet in the middle, so the middle byte of an odd-length array stays where it
		// is.
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/**
	 * The size in bytes of size units of the given Constants.InformationUnits unit
	 */
	public static long getSizeInBytes(long size, int unit) {
		switch (unit) {
		// The long literals keep the arithmetic in long, so 5 GBYTE gives 5,368,709,120 without
		// int overflow. An unknown unit returns size unchanged.
		case Constants.InformationUnits.KBYTE: return size * 1024L;
		case Constants.InformationUnits.MBYTE: return size * 1024L * 1024L;
		case Constants.InformationUnits.GBYTE: return size * 1024L * 1024L * 1024L;
		default: return size;
		}
	}

	/**
	 * A new unique id made from the name: its id characters, '_' and the current time
	 */
	public static String generateID(String name) {
		long time;
		synchronized (ZalmerioUtil.class) {
			time = System.currentTimeMillis();
			// If the clock has not moved forward since the last id, or has gone back, the last
			// time plus one is used, so successive calls always get strictly increasing times.
			if (time <= lastIdTime) {
				time = lastIdTime + 1;
			}
			lastIdTime = time;
		}
		String base = name == null ? "" : replaceSpecialCharectersFromId(name.trim());
		// A null or blank name gives only the number; "my log" gives "my_log_" followed by the
		// time.
		return base.length() == 0 ? String.valueOf(time) : base + "_" + time;
	}

	/**
	 * The integers of a separated list; tokens that are not integers are skipped
	 */
	public static int[] parseTokensAsInt(String str, String sep) {
		if (str == null) {
			return new int[0];
		}
		// StringTokenizer treats each character of sep as a delimiter and skips empty tokens.
		// Tokens are trimmed before parsing, so "1, x,3" with "," gives {1, 3}.
		StringTokenizer st = new StringTokenizer(str, sep);
		List list = new ArrayList();
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			try {
				list.add(Integer.valueOf(token));
			} catch (NumberFormatException e) {
				log.debug("Not a number " + token + " in " + str);
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) list.get(i)).intValue();
		}
		return result;
	}

	/**
	 * Whether logs of the type take part in the dashboards (merged logs do not)
	 */
	public static boolean isLogUseInDashboard(String logType) {
		if (logType == null) {
			// A null type is treated as a dashboard log.
			return true;
		}
		for (int i = 0; i < NON_DASHBOARD_LOG_TYPES.length; i++) {
			if (NON_DASHBOARD_LOG_TYPES[i].equalsIgnoreCase(logType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A locale from "language[_country[_variant]]" (also with '-'); the default locale for an empty text
	 */
	public static Locale createLocale(String str) {
		if (str == null || str.trim().length() == 0) {
			// the callers hand the result straight to SimpleDateFormat
			return Locale.getDefault();
		}
		// The limit of 3 keeps any further separators inside the variant: "en_US_x-y" gives the
		// variant "x-y".
		String[] parts = str.trim().split("[_\\-]", 3);
		if (parts.length == 1) {
			return new Locale(parts[0]);
		}
		if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * Compares the texts piece by piece, the digit runs by their numeric value, so "file2" comes
	 * before "file10"
	 */
	public static int compareStringsLexicographicallyAndByNumbers(String s1, String s2) {
		if (s1 == s2) return 0;
		if (s1 == null) return -1;
		if (s2 == null) return 1;
		int i = 0, j = 0;
		while (i < s1.length() && j < s2.length()) {
			char c1 = s1.charAt(i);
			char c2 = s2.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int e1 = i, e2 = j;
				while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) e1++;
				while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) e2++;
				// Leading zeros are dropped but one digit is always kept, so "007" becomes "7" and
				// "000" becomes "0". The runs are compared as text, so very long runs cannot
				// overflow.
				String n1 = s1.substring(i, e1).replaceFirst("^0+(?=.)", "");
				String n2 = s2.substring(j, e2).replaceFirst("^0+(?=.)", "");
				// A shorter run without leading zeros is the smaller number: "2" against "10" is
				// negative, so "file2" sorts before "file10"; equal lengths compare digit by
				// digit.
				if (n1.length() != n2.length()) {
					return n1.length() - n2.length();
				}
				int comp = n1.compareTo(n2);
				if (comp != 0) {
					return comp;
				}
				i = e1;
				j = e2;
			} else {
				if (c1 != c2) {
					// Other characters compare by char code, so case matters here.
					return c1 - c2;
				}
				i++;
				j++;
			}
		}
		// When one text runs out, the one with characters left is greater. Runs that differ only
		// in leading zeros compare equal, so "01" and "1" give 0.
		return (s1.length() - i) - (s2.length() - j);
	}

	/**
	 * The resource as a stream from the class loader; null when it is missing
	 */
	public static InputStream findResource(ClassLoader cl, String name) {
		// The given loader is tried first, then the system loader, then the thread context loader;
		// the first stream found is returned.
		InputStream in = cl == null ? null : cl.getResourceAsStream(name);
		if (in == null) {
			in = ClassLoader.getSystemResourceAsStream(name);
		}
		if (in == null) {
			in = Thread.currentThread().getContextClassLoader() == null ? null
					: Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		}
		return in;
	}

	/**
	 * A short text of the schedule: the cron expressions or repeat intervals of its triggers and
	 * whether it is suspended; "" when there is no schedule
	 */
	public static String getSchedOpDescription(XpoScheduledOperation schedOp) {
		if (schedOp == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		Collection triggers = schedOp.getTriggers();
		if (triggers != null) {
			for (java.util.Iterator it = triggers.iterator(); it.hasNext();) {
				Object trigger = it.next();
				String desc = null;
				// Trigger kinds other than cron and simple are left out of the text.
				if (trigger instanceof CronTrigger) {
					desc = "Cron: " + ((CronTrigger) trigger).getCronExpression();
				} else if (trigger instanceof SimpleTrigger) {
					desc = "Every " + getIntervalDescription(((SimpleTrigger) trigger).getRepeatInterval());
				}
				if (desc != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(desc);
				}
			}
		}
		if (schedOp.isSuspended()) {
			// "Suspended" stands alone when no trigger was described; otherwise " (suspended)" is
			// appended.
			sb.append(sb.length() > 0 ? " (suspended)" : "Suspended");
		}
		return sb.toString();
	}

	private static String getIntervalDescription(long ms) {
		long[] sizes = { DateUtil.DAY_UNIT, DateUtil.HOUR_UNIT, DateUtil.MIN_UNIT, DateUtil.SEC_UNIT };
		String[] names = { "day", "hour", "minute", "second" };
		for (int i = 0; i < sizes.length; i++) {
			// Units are tried from largest to smallest, and the first one that divides the
			// interval exactly is used, with an "s" added when the count is more than one. An
			// interval that no unit divides is shown in ms.
			if (ms >= sizes[i] && ms % sizes[i] == 0) {
				long n = ms / sizes[i];
				return n + " " + names[i] + (n > 1 ? "s" : "");
			}
		}
		return ms + " ms";
	}
}
