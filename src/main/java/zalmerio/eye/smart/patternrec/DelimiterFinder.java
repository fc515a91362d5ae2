/*
 * Guesses the field delimiter of a set of text records. It returns a tab or a comma when most
 * records show tabs or quoted-comma pairs. Otherwise it returns the punctuation-like character
 * with the highest running count, escaped with a backslash when it is a regex metacharacter.
 */
package zalmerio.eye.smart.patternrec;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DelimiterFinder {


	String findDelimiter(PatternInput input) {
		
		if (isTabDelimited(input))
			return String.valueOf('\t');
		else
		if (isDoubleDelimited(input))
			return String.valueOf(',');
		
		// Falls back to a space when no record holds a candidate character; because the comparison
		// is strict, ties keep the character that reached the count first.
		char del = ' ';
		int maxOccurences = 0;
		HashMap chars = new HashMap();
		Pattern noDel = Pattern.compile("[\\[\\]\\(\\)\\.\\*=_:\"/]");
		for (int i = 0; i < input.getRecordsCount(); i++) {
			String line = (String)input.getRecordAt(i);
			String sDate = "";
			for (int j = 0; j < line.length(); j++) {
				char d = line.charAt(j);
				Matcher m = noDel.matcher(String.valueOf(d));
				Character c = new Character(d);
				// Letters, digits, backslash and the characters in noDel are never candidates,
				// while a space is.
				if (!Character.isLetter(d) && 
						!Character.isDigit(d) && !m.matches() && d != '\\') {
					int k = 1;					
					if (chars.containsKey(c)) {
						k = ((PatternDetector.Counter)chars.get(c)).n++;
					}
					else 
						chars.put(c, new PatternDetector.Counter());
					if (k > maxOccurences) {
						maxOccurences = k;
						del = d;
					}
				}
			}
		}
		// Regex metacharacters get a leading backslash so the result works as a pattern, e.g. '|'
		// becomes \|.
		if ("[]|.()*+?^${}".indexOf(del) != -1) {
			return new String("\\").concat(String.valueOf(del));
		
		}
		else
		return String.valueOf(del);
	}
	
	boolean isTabDelimited(PatternInput input) {
		int tabCounter = 0;
		for (int i = 0; i < input.getRecordsCount(); i++) {
			String line = (String)input.getRecordAt(i);
			for (int j = 0; j < line.length(); j++)  {
				if (line.charAt(j) == '\t')
					tabCounter++;
			}
		}		
		// Counts tabs over all records together, so 10 records need at least 9 tabs in total; with
		// no records the test is false.
		if (tabCounter > input.getRecordsCount() * 0.8) {
			return true;
		}
		else return false;
	}
	
	boolean isDoubleDelimited(PatternInput input) {
		int ddCounter = 0;
		Pattern p = Pattern.compile("\",\"");
		for (int i = 0; i < input.getRecordsCount(); i++) {
			String line = (String)input.getRecordAt(i);
			Matcher m = p.matcher(line);
			if (m.find())
				ddCounter++;
		}
		// A record counts once however many "," pairs it holds.
		if (ddCounter > input.getRecordsCount() * 0.8) {
			return true;
		}
		else return false;		
	}
	
}
