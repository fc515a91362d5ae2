package zalmerio.eye.smart.patternrec;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.util.DateConstructor;
import zalmerio.eye.util.StringUtil;

/**
 * OutputToken represents a single token which is part of a regular expression. A token consists of
 * text and a arbitrary character (tokens are separated by delimiters. Several tokens of a regular expression
 * are linked to each other with tokens without delimiters.
 * 
 *
 */
public class OutputToken{

	/**
	 * regExp is the regular expression of this token.
	 */
	private String regExp;
	
	
	/**
	 * values contains the token values read so far.
	 */
	private Set values;
	
	/**
	 * number of delimiters which occur before the token.
	 */
	private int delOccurences;
	
	/**
	 * tokenNumber signifies the position of the token in the line-based regular expression.
	 */
	private int tokenNumber;
	
	/**
	 * valuesRead is the number of token values detected so far.
	 */
	private int valuesRead;
	
	/**
	 * hits is the number of values read which match this OutputToken's regular expression. 
	 */
	private int hits;
	
	/**
	 * matchingLines is a string which contains the number of matching lines as a string.
	 */
	private String matchingLines;
	
	/**
	 * delimiter is the delimiter which delimitates this token and the preceding token. 
	 */
	private String delimiter;
	
	/**
	 * delimiterToken signifies whether the token is a delimiter (i.e., is supposed to be a delimiter token in the real log).
	 */
	private boolean delimiterToken = false;
	
	/**
	 * signifies whether the token is a prefix token (prefix in front of delimiter token).
	 */
	private boolean prefixToken = false;

	/**
	 * If a token matches a date expressions of known format, dateString contains the format string.
	 */
	private String dateString = "";
	
	/**
	 * Empty constructor for class OutputToken.
	 */
	OutputToken() {};//for merging
	
	/**
	 * Constructor for class OutputToken.
	 * @param s The value for the token read so far.
	 * @param re The regular expression for the token.
	 * @param n The token number.
	 * @param d The delimiter.
	 */
	public OutputToken(String s, String re, int n, String d){
		
		values = new HashSet();
		values.add(s);
		regExp = re;
		tokenNumber = n;
		// The first value counts as read and as a hit without being checked against re.
		valuesRead = 1;
		hits = 1;
		delimiter = d;
		delOccurences = 1;
	}
	
	/**
	 * Compares the regular expressions of two OutputTokens. If it is the same or very similar,
	 * true is returned, else false.
	 * @param ot1
	 * @param ot2
	 * @return
	 */
	static boolean compareRegExp(OutputToken ot1, OutputToken ot2){
		boolean b1, b2;
		String regExp1 = ot1.getRegExp();
		String regExp2 = ot2.getRegExp();
		// The pattern is applied to regular-expression text, not to log text. It accepts only
		// backslash, 'w', '+', '.', '|', ':', ',', '_', '@', '!', '/', '-' and whitespace other
		// than tab, so \w+:\w+ passes.
		Pattern p = Pattern.compile("[\\\\w\\+[\\+\\\\.\\|[\\s&&[^\\t]]:,_@!/-]]+");
		Matcher m1 = p.matcher(regExp1);
		Matcher m2 = p.matcher(regExp2);
		b1 = (m1.matches() || Pattern.matches("(\\\\d)*",regExp1));
		b2 = (m2.matches() || Pattern.matches("(\\\\d)*",regExp2)); 
		
		// Tokens are compatible when both texts pass that check, when the texts are identical, or
		// when both carry the same date format. A blank date format on ot1 never counts.
		if (((m1.matches()) && (m2.matches())) || regExp1.compareTo(regExp2) == 0 || 
					(! ot1.getDateString().trim().equals("") && ot1.getDateString().equals(ot2.getDateString()))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the common regular expression of two OutputTokens.
	 * @param re1
	 * @param re2
	 * @return
	 */
	static String getCommonRegExp(String re1, String re2){

		if (re1.equals(re2)){
			return re1;
		}
		// The generic \w+ wins over any narrower expression. Otherwise the one containing \w+ is
		// kept, so \d+ and \w+: give \w+:.
		if (re1.equals("\\w+")){
			return re1;
		}
		if (re2.equals("\\w+")){
			return re2;
		}
		if (re1.indexOf("\\w+") != -1 ){ 
			return re1;
		}else{
			return re2;
		}
	}
	
	/**
	 * merges two OutputTokens. Returns an OutputToken which contains all values and
	 * a common regular expresion if possible, else the regular expression is set to
	 * the symbol "!noMatch!". 
	 * @param ot1
	 * @param ot2
	 * @return
	 */
	public static OutputToken mergeOutputTokens(OutputToken ot1, OutputToken ot2){
		
		OutputToken result = new OutputToken();
		Set v = new HashSet();
		String re = "!noMatch!";
		String regExp1 = ot1.getRegExp();
		String regExp2 = ot2.getRegExp();
		
		if (compareRegExp(ot1, ot2)){
			
			re = getCommonRegExp(regExp1, regExp2);
			v.addAll(ot1.values);
			v.addAll(ot2.values);
			// Token number and, below, date format are taken from ot1 alone.
			result.tokenNumber = ot1.tokenNumber;
			result.valuesRead = ot1.valuesRead + ot2.valuesRead;
			result.hits = ot1.hits + ot2.hits;
			result.setDelimiterToken(ot1.isDelimiterToken() || ot2.isDelimiterToken());
			result.setPrefixToken(ot1.isPrefixToken() || ot2.isPrefixToken());
			result.setDateString(ot1.getDateString());
		}
		result.regExp = re;
		result.values =  v;
		// These two are set even for incompatible tokens, whose result has no values, zero counts
		// and the !noMatch! expression.
		result.delOccurences = Math.min(ot1.delOccurences, ot2.delOccurences);
		result.delimiter = ot1.delimiter; 
		return result;
	}
	
	/**
	 * tabMismatch returns true if the values of both tokens contain an escaped tab ("\t" written
	 * as backslash and 't').
	 * @param ot1
	 * @param ot2
	 * @return
	 */
	public static boolean tabMismatch(OutputToken ot1, OutputToken ot2){
		
		// String.valueOf renders the set as "[a, b]". indexOf+1 is zero when backslash followed by
		// 't' is absent, so the product is positive only when both sets contain it.
		if ((String.valueOf(ot1.values).indexOf("\\t")+1) *
				(String.valueOf(ot2.values).indexOf("\\t")+1) > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * toString returns a string representation of an outputToken. 
	 */
	public String toString(){
		String del = (delimiter.compareTo("\t") == 0) ? "{tab}" : delimiter; 
		for (int i=1; i<delOccurences; i++){
			del.concat(del);
		}
		String d = (delOccurences > 1) ?  del : ""; 
		return d + ((listOfValues() != "") ? listOfValues() : regExp) + " " ;
	}
	
	/**
	 * Returns a string which contains maximally five values, separated by semicolon.
	 * @return
	 */
	String listOfValues(){
		
		Iterator itSet;
		String nextValue;
		String listOfValues = "";
		Pattern p = Pattern.compile(".*(\\\\w\\+)+.*");
		
		// More than five values, or none, yields an empty list.
		if (getValues().size() > 5 || getValues().size() <= 0){
			return listOfValues;
		}
		
		Matcher m = p.matcher(getRegExp()); 
		// Literal values are listed only when the regExp text contains \w+.
		if (m.matches()){
			itSet = getValues().iterator();
			int i = 0;
			while (itSet.hasNext()){
				
				if (i > 0){
					listOfValues = listOfValues.concat(";");
				}
				nextValue = (String) itSet.next();
				
				// One value longer than 20 characters, or consisting of a single punctuation
				// character, discards the whole list.
				if (nextValue.length() > 20 || Pattern.compile("\\p{Punct}").matcher(nextValue).matches())
				{
					listOfValues = "";
					break;
				}
				listOfValues = listOfValues.concat(nextValue);
				i++;
			}
		}
		return listOfValues;
	}

	
	/**
	 * translatePattern returns a fine-grained regular expression of the regular expressions of the tokens.
	 * The usual dry detection pattern is just a rudimentary approximation. For example, '\d\+' means arbitrarily
	 * many number tokens, including the empty token. Obviously, at least one is required. 
	 * 
	 * Beside, it is desireable to have more specialized types of regular expressions than
	 * '\w\+'. The values of the token can be used to determine e.g. whether count digits (e.g., time) or
	 * priorities (e.g., 'warning', 'error').   
	 * @return translatedPattern
	 */
	public TranslatedPattern translatePattern(int numberOfMatchingLines){

		new DateConstructor();
		String result = "";
		String type = "";
		Pattern w = Pattern.compile("(\\')?(\\\\(w)\\+)+(\\')?");
		Pattern word = Pattern.compile(".*(\\\\w\\+)+.*");
		Pattern d = Pattern.compile("(\\\\d(\\+)?)+");
		Pattern number = Pattern.compile(".*\\\\d(\\+)*.*");
		Pattern sChar = Pattern.compile("[\\[\\]\\\\.\\|\\t:,<>@!=/-]+");
		Pattern ip = Pattern.compile("(\\\\d){1,3}(\\.(\\\\d){1,3}){3,}");//groups of 1 to 3 digits separated by dots. Must be four groups at least, otherwise it is like a decimal.
		Matcher wMatcher = w.matcher(regExp);
		Matcher wordMatcher = word.matcher(regExp);
		Matcher dMatcher =  d.matcher(regExp);
		Matcher numberMatcher =  number.matcher(regExp);
		Matcher sCharMatcher = sChar.matcher(regExp);
		Matcher ipMatcher = ip.matcher(regExp);
		String del = (delimiter.compareTo("\t") == 0) ? "{tab}" : delimiter;
		String simpleDatePattern = "";
		String actDelimiter = "";
		StringUtil su = new StringUtil();
		su.setS(regExp);
		String reum = su.matchBrackets();
		
		// The delimiter is repeated delOccurences times, with a tab shown as {tab}. With 0, no
		// delimiter is emitted.
		for (int i=0; i<delOccurences; i++){
			actDelimiter = actDelimiter.concat(del);
		}
		if (isDelimiterToken()){
			 return new TranslatedPattern(actDelimiter.concat("{string}"), "");
		}
		
		// Branch order matters. IP-like text would also satisfy numberMatcher, and text with both
		// \w+ and \d takes the word branch.
		if (wordMatcher.matches() ){
			String v = listOfValues();
			if (reum.equals("") && isPriority(v)){// if the regular expression contains unmatched bkacets, the label{priority,...}
				//application fails.
				result = reformatPriority();
			}else if (v.compareTo("") != 0 && v.indexOf(';') == -1 && valuesRead > (numberOfMatchingLines * 0.8)){
				result = v;
			}else{
				result = wMatcher.replaceAll("{string}");
			}
			// This applies to all three results above, so literal \d runs left in them become
			// {number}.
			result = result.replaceAll("(\\\\d)+", "{number}");
		}else if (ipMatcher.find()){
			result = ipMatcher.replaceAll("{string}");
		}else if (numberMatcher.matches()){
			// Each run of \d or \d+ becomes one {number}, so \d\d:\d+ gives {number}:{number}.
			result = dMatcher.replaceAll("{number}");
		}else if (sCharMatcher.matches()){
			result = regExp;
		}else{
			result = "{string}";
		}
		result = actDelimiter.concat(result);
		// type is never assigned here, so it is always empty.
		return new TranslatedPattern(result, type);
	}
	
	/**
	 * isPriority determines whether the string contains a priority word.
	 * @param s
	 * @return
	 */
	boolean isPriority(String s){
		
		for (int i=0; i<PatternDetector.priorities.length; i++){
			// Only the upper-cased text is searched, so entries containing lower-case letters
			// never match.
			if (s.toUpperCase().indexOf(PatternDetector.priorities[i]) != -1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * reformatPriority returns another string which contains a common prefix and suffix of the priority words,
	 * if there is one.
	 * @return
	 */
	String reformatPriority(){
		String[] prArray = listOfValues().split(";");
		StringBuffer priorityList = new StringBuffer("");//for the priority label.
		String result = "";
		int beginOfFirstMatchingToken = -1;
		int endOfLastMatchingToken = 0;
		// !empty! marks "not set yet", so the first value's prefix and suffix become the common
		// ones.
		String commonPref = "!empty!";
		String commonSuffix = "!empty!";
		String pref = "";
		String suffix = "";
		String group = "";
		Pattern p = Pattern.compile("[a-zA-Z]+|(\\d)+");
		Matcher m = p.matcher("");
		
		for (int i=0; i<prArray.length; i++){
			String pr = prArray[i];
			m.reset(pr);
			beginOfFirstMatchingToken = -1;
			endOfLastMatchingToken = 0;
			pref = "";
			suffix = "";
			while (m.find()){	 
				if (beginOfFirstMatchingToken == -1){
					beginOfFirstMatchingToken = m.start(); 
				}
				endOfLastMatchingToken = m.end();
			}
			if (beginOfFirstMatchingToken == -1){
				beginOfFirstMatchingToken = 0;
			}
			if (beginOfFirstMatchingToken > 0){
				pref = pr.substring(0, beginOfFirstMatchingToken);	
			}
			if (endOfLastMatchingToken < pr.length()){
				suffix = pr.substring(endOfLastMatchingToken, pr.length());
			}
			if (commonPref.equals("!empty!")){
				commonPref = pref;
			}
			if (commonSuffix.equals("!empty!")){
				commonSuffix = suffix;
			}
			/** build up the priority list of the token (e.g., the list 'ERROR', 'CRITICAL', 'FATAL' is separated
			 * by a semicolon.
			 */
			if (priorityList.toString().equals("")){
				priorityList.append(prArray[i].substring(beginOfFirstMatchingToken, endOfLastMatchingToken).trim());
			}else{
				priorityList.append(";" + prArray[i].substring(beginOfFirstMatchingToken, endOfLastMatchingToken).trim());
			}
			// if the prefixes and/or suffixes are not equal, it is found that there is no
			// common pre/suffix.			
			if (! pref.equals(commonPref) || ! suffix.equals(commonSuffix)) { 
				// On the first differing prefix or suffix, the raw value list is returned without
				// extracting the shared part.
				return "{priority,"+listOfValues()+"}"; 
			}
		}
		// Values [ERROR] and [WARN] give [{priority, ERROR;WARN}]. The order follows set
		// iteration.
		result = commonPref + "{priority, " + priorityList + "}" + suffix;
		return result;
	}
	
	/**
	 * hasCommonPrefix returns true if all values of this token have a common non-string pattern prefix, i.e. the
	 * same text up to and including the first of the characters '=', '|', '(' and '['. If so, the prefix is put
	 * in front of the regular expression unless it already contains it.
	 * @return
	 */
	public boolean hasCommonPrefix(){
		
		int n1;
		int n2;
		boolean result = true;
		Iterator it = values.iterator();
		// values must hold at least one element, or next() throws NoSuchElementException. With a
		// single value the loop never runs and the result is true. If that value has no special
		// character, the prefix is empty and regExp stays unchanged.
		String cPref = (String) it.next();
		n1 = getFirstSpecialCharacter(cPref);
		
		while (it.hasNext() && result){
			String v = (String) it.next();
			n2 = OutputToken.getFirstSpecialCharacter(v);
			
			if (n1 != n2 || n1 <= -1){
				result = false;
				break;
			}
			boolean b = (cPref.substring(0, n1+1).compareTo(v.substring(0, n2+1)) == 0);
			if (! b){
				result = false;
				break;
			}
		}
		// This changes regExp: the shared prefix is prepended as literal text, at most once.
		// Values "id=7" and "id=9" turn \d into id=\d.
		if (result && regExp.indexOf(cPref.substring(0, n1+1)) == -1){ 
			regExp = cPref.substring(0, n1+1)+regExp;
		}
		return result;
	}
	
	/**
	 * getFirstSpecialCharacter returns the index of the first =, |, ( or [ occuring in the string, or -1 if there is none. 
	 * @param s
	 * @return
	 */
	public static int getFirstSpecialCharacter(String s){
		
		int result = -1;
		for (int i=0; i<s.length(); i++){
			if (Pattern.compile("[=\\|\\(\\[]").matcher(String.valueOf(s.charAt(i))).matches()){
				result = i;
				break;
			}
		}
		return result;
	}
	
	public class TranslatedPattern {
		
		String pattern;
		String type;
		
		TranslatedPattern(String p, String t){
			type = t;
			pattern = p;		
		}
	
		public String getPattern(){
			return pattern;
		}
		
		public String getType(){
			return type;
		}
		
		public void setPattern(String string){
			pattern = string;
		}
		
		public void setType(String string){
			type = string;
		}

	 }

	/**
	 * Adds a value and counts it as a hit if it matches the regular expression.
	 * @param s
	 */
	public void addValue(String s) {
		values.add(s);
		valuesRead++;
		// The whole value must match regExp. Duplicates do not grow the set but still raise
		// valuesRead.
		if (Pattern.matches(regExp,s)){
			hits++;
		}
	}
	
	protected void clearValues(){
		values.clear();
	}

	public String getRegExp() {
		return regExp;
	}

	void setRegExp(String reg) {
		this.regExp = reg;
	}

	/**
	 * This returns the live set, so changes made by callers alter this token.
	 */
	public Set getValues() {
		return values;
	}

	public int getHits() {
		return hits;
	}

	public int getNrOfValuesRead() {
		return valuesRead;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelOccurences(int i) {
		delOccurences = i;
	}

	public int getDelOccurences() {
		return delOccurences;
	}

	public boolean isDelimiterToken() {
		return delimiterToken;
	}

	public void setDelimiterToken(boolean b) {
		delimiterToken = b;
	}

	public boolean isPrefixToken() {
		return prefixToken;
	}

	public void setPrefixToken(boolean b) {
		prefixToken = b;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String string) {
		dateString = string;
	}

}
