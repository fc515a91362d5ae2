/*
 * Pins two NamePattern rules: runs of digits become one {string} placeholder, and the log name
 * drops the extension, digits and punctuation.
 */
package zalmerio.eye.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NamePatternTest {

	@Test
	public void digitRunsOfAFileNameBecomeOnePattern() {
		assertEquals("log-{string}.txt", new NamePattern("log-12-34.txt").getRegExp());
		// A name whose only digit follows letters comes back unchanged, so not every digit is
		// replaced.
		assertEquals("app1.log", new NamePattern("app1.log").getRegExp());
	}

	@Test
	public void logNameDropsExtensionDigitsAndPunctuation() {
		assertEquals("app", NamePattern.getLogName("app-2 (1).log"));
		// A name made only of digits keeps them rather than ending up empty.
		assertEquals("2024", NamePattern.getLogName("2024.log"));
	}
}
