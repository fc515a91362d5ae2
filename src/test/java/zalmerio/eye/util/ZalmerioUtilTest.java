/*
 * Pins ZalmerioUtil's string, properties, hex, size and name helpers with example inputs and their
 * exact outputs. The helpers are static; the only shared state is the system property set for
 * variable expansion.
 */
package zalmerio.eye.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.regex.Pattern;

import org.junit.Test;

public class ZalmerioUtilTest {

	@Test
	public void replaceAllIsLiteral() {
		assertEquals("x[1]y[1]", ZalmerioUtil.replaceAll("x[ID]y[ID]", "[ID]", "[1]"));
		// Neither the dot nor the $1 and backslash of the replacement are read as regex syntax.
		assertEquals("a$1\\b", ZalmerioUtil.replaceAll("a.b", ".", "$1\\"));
		// The trailing true makes matching ignore case, so both [Id] and [ID] match [id].
		assertEquals("v v", ZalmerioUtil.replaceAll("[Id] [ID]", "[id]", "v", true));
	}

	@Test
	public void splitsAtLiteralSeparators() {
		// An empty token between two bars is kept, but a trailing separator adds no final empty
		// token.
		assertArrayEquals(new String[] { "a", "", "b" }, ZalmerioUtil.split("a||b|", "|"));
		assertArrayEquals(new String[] { "10", "0", "0", "1" }, ZalmerioUtil.split("10.0.0.1", "."));
		// Commas inside parentheses or quotes do not split, and pieces are trimmed, so " ,c" gives
		// "c".
		assertArrayEquals(new String[] { "sum(a,b)", "\"x,y\" as z", "c" },
				ZalmerioUtil.splitNotInEquals("sum(a,b), \"x,y\" as z ,c", ','));
		// Each match is kept as its own element between the untrimmed pieces around it.
		assertArrayEquals(new String[] { "a", "&amp;", " b" },
				ZalmerioUtil.splitByRegExp(Pattern.compile("&amp;"), "a&amp; b"));
		// The token " x" is not an integer and is dropped, leaving two values.
		assertArrayEquals(new int[] { 1, 3 }, ZalmerioUtil.parseTokensAsInt("1, x,3", ","));
	}

	@Test
	public void propertiesStringsReadBackWhatIsWritten() {
		Properties prop = new Properties();
		prop.setProperty("url", "http://127.0.0.1:30303/logeye/");
		prop.setProperty("user", "admin");
		assertEquals(prop, ZalmerioUtil.getPropertiesFromString(ZalmerioUtil.getStringFromProperties(prop)));

		// literal separators versus separator character sets
		Properties opt = ZalmerioUtil.getPropertiesFromString("a_*_1~b_*_2", "~", "_*_", false);
		assertEquals("1", opt.getProperty("a"));
		assertEquals("2", opt.getProperty("b"));
		Properties set = ZalmerioUtil.getPropertiesFromString("a=1,b:2;c=x=y", ",&;", "=:", true);
		assertEquals("2", set.getProperty("b"));
		// Only the first key-value separator splits a pair, so c keeps x=y as its value.
		assertEquals("x=y", set.getProperty("c"));
	}

	@Test
	public void hexRoundTripAndSizes() {
		byte[] bytes = { 0, 15, -1, 127, -128 };
		// Each byte becomes two uppercase hex digits, -1 as FF and -128 as 80, and lowercase hex
		// reads back to the same bytes.
		assertEquals("000FFF7F80", ZalmerioUtil.bytesToHex(bytes));
		assertArrayEquals(bytes, ZalmerioUtil.hexToByteArray("000fff7f80"));
		assertEquals(3L * 1024 * 1024, ZalmerioUtil.getSizeInBytes(3, Constants.InformationUnits.MBYTE));
		assertEquals(7L, ZalmerioUtil.getSizeInBytes(7, Constants.InformationUnits.BYTE));
	}

	@Test
	public void comparesNumbersInNamesByValue() {
		assertTrue(ZalmerioUtil.compareStringsLexicographicallyAndByNumbers("file2.log", "file10.log") < 0);
		assertTrue(ZalmerioUtil.compareStringsLexicographicallyAndByNumbers("b1", "a2") > 0);
		// Digit runs compare by numeric value, so leading zeros make no difference and file2 sorts
		// before file10.
		assertEquals(0, ZalmerioUtil.compareStringsLexicographicallyAndByNumbers("x007", "x7"));
	}

	@Test
	public void environmentVariablesAreExpanded() {
		System.setProperty("zalmerioUtilTest.dir", "/data/logs");
		// A name with no value is left as written rather than replaced with an empty string.
		assertEquals("/data/logs/app/${zalmerioUtilTest.none}",
				ZalmerioUtil.replaceWithEnvVariables("${zalmerioUtilTest.dir}/app/${zalmerioUtilTest.none}"));
	}

	@Test
	public void namesFromFilePatterns() {
		assertArrayEquals(new String[] { "access", "log" }, ZalmerioUtil.getLogNameAndSuffixFromPattern("access_{date:yyyyMMdd}.log"));
		assertEquals("/var/log/", ZalmerioUtil.deletePatternFromPath("/var/log/app*.log"));
		// The Application segment, its bracketed index and the following @ are removed, and the
		// remaining parts are joined with ^.
		assertEquals("Host-h^Module-m", ZalmerioUtil.removeAppFromId("Host-h^Application-a[2]@Module-m"));
	}
}
