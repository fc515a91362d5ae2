package zalmerio.eye.knowledge.log.pattern;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * contains knowledge for pattern detection. It helps ZalmeRio recognize an informatic word by adding dates format
 * patterns or regluar expression for text or numbers classification.
 * 
 * 
 */

public class PatternInventory{

	/**
	 * Each map goes from a localised symbol to the first locale that registered it. Later locales
	 * with the same spelling never replace it.
	 */
	protected HashMap  ampmLocalesMap = new HashMap();
	protected HashMap  monthsLocalesMap = new HashMap();
	protected HashMap  shortMonthsLocalesMap = new HashMap();
	protected HashMap  weeksLocalesMap = new HashMap();
	protected HashMap  shortWeeksLocalesMap = new HashMap();	
	protected HashMap  dateFormatsTypes = new HashMap();
	protected HashMap  priorities = new HashMap();	
	protected List wordsRegExp = new ArrayList();
	protected List fullTextRegExp = new ArrayList();
	
	
	/**
	 * Initialize the inventory from the pattern configuration
	 */
	public void init(PatternConfiguration config){
		
		String[] locales = config.getLocales();
		
		//load default locale
		Locale defaultLocale = Locale.getDefault();
		// The default locale is added before the configured ones, so it wins any symbol that
		// several locales share.
		if(defaultLocale != null){
			addLocale(defaultLocale);
		}
		//load custom locales (ie: en_US)
		if(locales != null){
			for(int i=0;i<locales.length;i++){
				String loc = locales[i];
				if(loc.length() > 0){
					// For example, "en_US" gives "en", "US" and a variant of "". Empty entries are
					// skipped, but a null entry would throw.
					String[] args = loc.split("_");
					String lang = args.length > 0 ? args[0] : "";
					String country = args.length > 1 ? args[1] : "";
					String variant = args.length > 2 ? args[2] : "";
					Locale locale = new Locale(lang, country, variant);
					addLocale(locale);
				}
			}
		}
		
		
		//init dates patterns
		dateFormatsTypes = new HashMap();
		// Date formats are rebuilt on each call. The locale maps and priorities are not cleared,
		// so calling init again adds to them.
		initDatesTypes(config.getDaysFormats(), "days", dateFormatsTypes);
		initDatesTypes(config.getHoursFormats(), "hours", dateFormatsTypes);
		initDatesTypes(config.getDaysHoursSepFormats(), "daysHoursSep", dateFormatsTypes);
		initDatesTypes(config.getDatesExtraFormats(), "extra", dateFormatsTypes);
		
		//priority patterns
		String[] prios = config.getPriorities();
		if(prios != null){
			for(int i=0;i<prios.length;i++){
				// Each entry is a ";"-separated group, and every member maps to the whole entry.
				// For example, "ERROR;WARN" maps both "ERROR" and "WARN" to a list holding
				// "ERROR;WARN". A member found in several entries collects every group it belongs
				// to.
				String[] arr = prios[i].split(";");
				for(int j=0;j<arr.length;j++){
					List list = (List)priorities.get(arr[j]);
					if(list == null){
						list = new ArrayList();
					}
					list.add(prios[i]);
					priorities.put(arr[j], list);
				}
			}
		}
		
		//words or numbers nodes patterns
		setWordsRegExpList(config.getPatternRegExpList());
		setFullTextRegExpList(config.getFullTextRegExpList());
	}
	

	
	protected void initDatesTypes(String[] formats, String type, HashMap map){
		ArrayList list = new ArrayList();
		if(formats != null){
			for(int i=0;i<formats.length;i++){
				// An invalid format string throws IllegalArgumentException and aborts the rest of
				// init. The instances are later handed out shared, and SimpleDateFormat is not
				// thread-safe.
				list.add( new SimpleDateFormat(formats[i]) );
			}
		}
		// The key is stored even when no formats are configured, with an empty list in that case.
		map.put(type, list);
	}
	
	
	
	/**
	 * This overload loads every installed locale but sets up no date formats, priorities or
	 * regular expressions.
	 */
	public void init(){
		
		//get all installed locales and added all
		Locale[] locales = Locale.getAvailableLocales();
		for(int i=0;i<locales.length;i++){
			addLocale(locales[i]);
		}
	}

	
	public void addLocale(Locale locale){
		// An empty symbol or one starting with a digit is never stored. DateFormatSymbols arrays
		// can hold empty slots, for example a blank thirteenth month or a blank weekday at index
		// 0.
		DateFormatSymbols symbols = new DateFormatSymbols(locale);
		String[] strings = symbols.getAmPmStrings();
		for(int j=0;j<strings.length;j++){
			if(! ampmLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && ! Character.isDigit(strings[j].charAt(0))){
				ampmLocalesMap.put(strings[j], locale);
			}
		}
		strings = symbols.getMonths();
		for(int j=0;j<strings.length;j++){
			if(! monthsLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && ! Character.isDigit(strings[j].charAt(0))){
				monthsLocalesMap.put(strings[j], locale);
			}
		}
		strings = symbols.getShortMonths();
		for(int j=0;j<strings.length;j++){
			if(! shortMonthsLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && ! Character.isDigit(strings[j].charAt(0))){
				shortMonthsLocalesMap.put(strings[j], locale);
			}
		}
		strings = symbols.getWeekdays();
		for(int j=0;j<strings.length;j++){
			if(! weeksLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && ! Character.isDigit(strings[j].charAt(0))){
				weeksLocalesMap.put(strings[j], locale);
			}
		}
		strings = symbols.getShortWeekdays();
		for(int j=0;j<strings.length;j++){
			if(! shortWeeksLocalesMap.containsKey(strings[j]) && strings[j].length() > 0 && ! Character.isDigit(strings[j].charAt(0))){
				shortWeeksLocalesMap.put(strings[j], locale);
			}
		}
	}
	
	
	
	/**
	 * return map of java locales by ampm
	 * @return Returns the ampmLocalesMap.
	 */
	public HashMap getAmpmLocalesMap() {
		return ampmLocalesMap;
	}
	/**
	 * @param ampmLocalesMap The ampmLocalesMap to set.
	 */
	public void setAmpmLocalesMap(HashMap ampmLocalesMap) {
		this.ampmLocalesMap = ampmLocalesMap;
	}
	/**
	 * return map of java locales by month
	 * @return Returns the monthsLocalesMap.
	 */
	public HashMap getMonthsLocalesMap() {
		return monthsLocalesMap;
	}
	/**
	 * @param monthsLocalesMap The monthsLocalesMap to set.
	 */
	public void setMonthsLocalesMap(HashMap monthsLocalesMap) {
		this.monthsLocalesMap = monthsLocalesMap;
	}
	
	public HashMap getPriorities() {
		return priorities;
	}
	
	public void setPriorities(HashMap priorities) {
		this.priorities = priorities;
	}
	
	public String[] getPrioritiesList(String token){
		List list = (List)priorities.get(token);
		// An unknown token gives null, not an empty array.
		return list == null ? null : (String[]) list.toArray(new String[list.size()]);
	}
	
	/**
	 * return map of java locales by short month
	 * @return Returns the shortMonthsLocalesMap.
	 */
	public HashMap getShortMonthsLocalesMap() {
		return shortMonthsLocalesMap;
	}
	/**
	 * @param shortMonthsLocalesMap The shortMonthsLocalesMap to set.
	 */
	public void setShortMonthsLocalesMap(HashMap shortMonthsLocalesMap) {
		this.shortMonthsLocalesMap = shortMonthsLocalesMap;
	}
	/**
	 * return map of java locales by short week
	 * @return Returns the shortWeeksLocalesMap.
	 */
	public HashMap getShortWeeksLocalesMap() {
		return shortWeeksLocalesMap;
	}
	/**
	 * @param shortWeeksLocalesMap The shortWeeksLocalesMap to set.
	 */
	public void setShortWeeksLocalesMap(HashMap shortWeeksLocalesMap) {
		this.shortWeeksLocalesMap = shortWeeksLocalesMap;
	}
	/**
	 * return map of java locales by weeks
	 * @return Returns the weeksLocalesMap.
	 */
	public HashMap getWeeksLocalesMap() {
		return weeksLocalesMap;
	}
	/**
	 * @param weeksLocalesMap The weeksLocalesMap to set.
	 */
	public void setWeeksLocalesMap(HashMap weeksLocalesMap) {
		this.weeksLocalesMap = weeksLocalesMap;
	}
	/**
	 * add words patterns to analyze
	 * @param regExp
	 */
	public void addWordsPatternRegExp(PatternRegExp regExp){
		wordsRegExp.add(regExp);
	}
	/**
	 * get words patterns to analyze
	 * @return
	 */
	public PatternRegExp[] getWordsPatternRegExp(){
		return (PatternRegExp[]) wordsRegExp.toArray(new PatternRegExp[wordsRegExp.size()]);
	}
	/**
	 * return list of words patterns to analyze
	 * @return Returns the patterns.
	 */
	public List getWordsPatternRegExpList() {
		return wordsRegExp;
	}
	/**
	 * set list of words patterns to analyze
	 * @param list The patterns to set.
	 */
	public void setWordsRegExpList(List list) {
		this.wordsRegExp = list;
	}
	
	public void addFullTextRegExp(PatternRegExp regExp){
		fullTextRegExp.add(regExp);
	}
	
	public PatternRegExp[] getFullTextRegExp(){
		return (PatternRegExp[]) fullTextRegExp.toArray(new PatternRegExp[fullTextRegExp.size()]);
	}
	
	public List getFullTextRegExpList() {
		return fullTextRegExp;
	}
	public void setFullTextRegExpList(List fullTextRegExp) {
		this.fullTextRegExp = fullTextRegExp;
	}
	/**
	 * @return Returns the dateFormatsTypes.
	 */
	public HashMap getDateFormatsTypes() {
		return dateFormatsTypes;
	}
	/**
	 * @param dateFormatsTypes The dateFormatsTypes to set.
	 */
	public void setDateFormatsTypes(HashMap dateFormatsTypes) {
		this.dateFormatsTypes = dateFormatsTypes;
	}
	
	
	/**
	 * return array of SimpleDateFormat by type
	 * @param type
	 * @return
	 */
	public SimpleDateFormat[] getDateFormatsByType(String type){
		// The cast requires each stored value to be an ArrayList, or it throws ClassCastException.
		// A map passed to setDateFormatsTypes must keep that rule. An unknown type gives an empty
		// array.
		ArrayList dateFormats = (ArrayList)dateFormatsTypes.get(type);
		return dateFormats == null ? new SimpleDateFormat[0] : (SimpleDateFormat[])dateFormats.toArray(new SimpleDateFormat[dateFormats.size()]);
	}

}
