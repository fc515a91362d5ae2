/*
 * Generalizes a log file name into a pattern: computeRegExp turns each run of digits into \d+ and
 * copies other characters, then reformatRegExp folds digit groups separated by single characters
 * into one {string} placeholder. getLogName separately derives a bare name by stripping digits,
 * brackets and punctuation. update stores the value and runs both steps in that order.
 */
package zalmerio.eye.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NamePattern {

	/**
	 * Each row pairs a regex that a scanned substring must fully match with the text emitted for
	 * it; a '+' in the emitted text makes the scan keep extending the run.
	 */
	public static final String [][] patterns={
			//field						//pattern
			{"\\d+",					"\\d+",},
			};
	
	private String value;
	private String regExp;
	private int tokenNumber;
	private String type = "";
	
	public NamePattern() {}
	
	public NamePattern(String s) {
		this.update(s);
	}

	public static String mergeRegExp(String regExp1, String regExp2) {
		return new String();
	}
	
	public void update(String s) {
		this.value=s;
		this.regExp=computeRegExp(s);
		this.reformatRegExp();
	}
	
	String computeRegExp(String s) {
		
		// A name of word characters with exactly one dot, whose part before the dot is not letters
		// only (such as log1.txt), is kept verbatim.
		if (Pattern.matches("\\w+\\.\\w+", s) && !Pattern.matches("[a-zA-Z]+\\.\\w+", s) ) {
			regExp = s;
			return s;
		}
		
		String regExp = "";
		String currentRegExp = "";
		String subString = "";
		char [] chars = s.toCharArray();
		
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			found = false;
			char c = chars[i];
			for (int j = 0; j < patterns.length && !found; j++) {
				if (Pattern.matches(patterns[j][0], subString + c)) {
					found = true;
					if (patterns[j][1].indexOf('+') > -1) {
						currentRegExp = patterns[j][1];
						subString = subString + c;
					} else {
						regExp = regExp.concat(currentRegExp.concat(patterns[j][1]));
						subString = "";
						currentRegExp = "";
					}
				}
			}
			for (int j = 0; j < patterns.length && !found && subString.compareTo("")!=0 ; j++) {
				if (Pattern.matches(patterns[j][0],String.valueOf(c) )) {
					regExp = regExp.concat(currentRegExp.concat(patterns[j][1]));
					found = true;
					subString = "";
					currentRegExp = "";
				}
			}
			// A character no pattern accepts closes any open digit run and is copied literally,
			// unescaped; log12-3.txt scans to log\d+-\d+.txt.
			if(!found) {
				regExp = regExp.concat(currentRegExp.concat(String.valueOf(c)));
				found = false;
				subString = "";
				currentRegExp = "";
			}
			// A digit run that reaches the end of the name is still open here, so its \d+ is
			// flushed.
			if(found&&i==(chars.length-1)) {
				regExp = regExp.concat(currentRegExp);
				found = false;
				subString = "";
				currentRegExp = "";
			}
		}
		return regExp;
	}
	
	void reformatRegExp() {
		// Matches a literal \d+ followed by any number of (one character, \d+) pairs, so
		// log\d+-\d+.txt becomes log{string}.txt.
		final Pattern p=Pattern.compile("(\\\\d\\+)(.(\\\\d\\+))*");
		final Matcher m=p.matcher(this.regExp);
		this.regExp=m.replaceAll("{string}");
	}
	
	public String toString() {
		return "value: "+this.value+", regExp: "+this.regExp;
	}
	
	public String getRegExp() {
		return this.regExp;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public static String getLogName(String logName) {
		int lastDot = logName.lastIndexOf('.');
		if( lastDot > 0 )
			logName = logName.substring(0, lastDot);

		final Pattern pWordChars=Pattern.compile("[a-zA-Z]");
		final Matcher mWordChars=pWordChars.matcher(logName);
		final Pattern pOtherChars=Pattern.compile("[\\d\\[\\]\\{\\}\\(\\)\\s-]");
		final Matcher mOtherChars=pOtherChars.matcher(logName);
		
		// Only names containing an ASCII letter are cleaned; server_01 (2).log loses its extension
		// to give server_01 (2), dropping digits, parentheses and spaces gives server_, and the
		// trailing-punctuation strip gives server.
		if( mWordChars.find() ) {
			logName=mOtherChars.replaceAll("");
			
			final Pattern pstart=Pattern.compile("^[_\\.\\p{Punct}]+");
			final Matcher mstart=pstart.matcher(logName);
			logName=mstart.replaceAll("");

			final Pattern pend=Pattern.compile("[_\\.\\p{Punct}]+$");
			final Matcher mend=pend.matcher(logName);
			logName=mend.replaceAll("");
		}
		return logName; 
	}
	
}
