/*
 * Reads a pattern configuration from an XML element into locales, priorities, typed date format
 * arrays and two lists of PatternRegExp, and writes the same data back as a PatternConfig element.
 * getPatternConfiguration parses a file and hands its root element to setConfiguration.
 * setConfiguration passes the Dates section to updateDateFormatConfiguration and each regex entry
 * to PatternRegExp.setConfiguration. getConfiguration mirrors this, using updateDateConfiguration
 * to emit one typed DateFormat per stored format, so its output can be fed back into
 * setConfiguration. The getters and setters hand out and take the stored arrays and lists
 * themselves, not copies.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgePackage;
import zalmerio.eye.util.XMLUtil;

/**
 * data object holding the pattern configuration: locales, date formats, priorities and regular expressions
 *
 */
public class PatternConfiguration {
	
	/**
	 * Element and attribute names are shared by reading and writing, so renaming one changes both
	 * the accepted input and the produced output.
	 */
	public static final String PATTERN_CONFIG_ELE = "PatternConfig";
		public static final String LOCALE_ELE = "Locale";
		public static final String DATE_FORMAT_ELE = "DateFormat";
		
		public static final String DATES_ELE = "Dates";
		
		public static final String PRIORITIES_ELE = "Priorities";
		public static final String PRIORITY_ELE = "Priority";
		
		public static final String VALUE_ATT = "value";
		public static final String TYPE_ATT = "type";
		
		public static final String WORDS_REG_EXP_ELE = "WordsRegExp";
		public static final String FULL_TEXT_REG_EXP_ELE = "FullTextRegExp";
			
			
		
		/**
		 * Accepted values of a DateFormat's type attribute; each one selects which of the four
		 * format arrays the format is stored in.
		 */
		public static final String DATE_DAYS_TYPE = "days";
		public static final String DATE_HOURS_TYPE = "hours";
		public static final String DATE_DAYS_HOURS_SEP_TYPE = "daysHoursSep";
		public static final String DATE_EXTRA_TYPE = "extra";
	
	
	/**
	 * Locale values in document order; null until setConfiguration sees a Dates section or
	 * setLocales is called, in which case getConfiguration writes no Locale entries.
	 */
	protected String locales[];
	
	
	protected String priorities[];
	
	/**
	 * Both regex lists are cleared and refilled by every setConfiguration call, unlike the arrays,
	 * which keep their earlier values when their section is absent.
	 */
	protected List wordsRegExp = new ArrayList();
	
	protected List fullTextRegExp = new ArrayList();
	
	
	/**
	 * Each array holds the formats of one DateFormat type; updateDateFormatConfiguration replaces
	 * all four together and leaves an empty array for a type with no entries.
	 */
	protected String daysFormats[];	
	
	protected String hoursFormats[];
	
	protected String daysHoursSepFormats[];
	
	protected String datesExtraFormats[];	
	
	
	/**
	 * Returns null when the file is null or missing, when parsing yields no document or root
	 * element, or when any exception is thrown (its stack trace is printed); otherwise returns a
	 * new instance filled from the root element.
	 */
	public static PatternConfiguration getPatternConfiguration(File file, KnowledgePackage pack) {
		if (file==null || ! file.exists()) {
			return null;
		}
		
		try {
			Document doc = XMLUtil.parseXML(file.getAbsolutePath());
			Element elem = doc==null? null : doc.getDocumentElement();
			if (elem != null) {
				
				PatternConfiguration result = new PatternConfiguration();
				result.setConfiguration(elem);
				return result;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Each section is looked up by tag name under elem; a missing Dates or Priorities section
	 * leaves the earlier locales, date formats or priorities in place.
	 */
	public void setConfiguration(final Element elem) {
		
		Element e = XMLUtil.getElementByTagName(elem, DATES_ELE);
		if (e!= null) {
			
			List list = XMLUtil.getChildsElementsByTagName(e, LOCALE_ELE);
			
			this.locales = new String[list.size()];
			for (int i=0; i<list.size(); i++) {
				
				Element localeElem = (Element) list.get(i);
				// A Locale without a value attribute gives an empty string, so the array length
				// always equals the number of Locale elements found.
				this.locales[i] = XMLUtil.getAttribute(localeElem, VALUE_ATT, "");
				
			}
			
			// date formats
			updateDateFormatConfiguration(e);			
		}
		
		e = XMLUtil.getElementByTagName(elem, PRIORITIES_ELE);
		if (e != null) {
			List list = XMLUtil.getChildsElementsByTagName(e, PRIORITY_ELE);			
			this.priorities = new String[list.size()];
			for (int i=0; i<list.size(); i++) {				
				Element localeElem = (Element) list.get(i);
				this.priorities[i] = XMLUtil.getAttribute(localeElem, VALUE_ATT, "");				
			}
		}
		
		// Clearing first makes a repeated call replace the regexes instead of appending to the
		// ones already loaded.
		this.wordsRegExp.clear();
		e = XMLUtil.getElementByTagName(elem, WORDS_REG_EXP_ELE);
		if (e != null) {
			
			// Each PatternRegExp child configures itself from its own element and is appended in
			// document order.
			List list = XMLUtil.getChildsElementsByTagName(e, "PatternRegExp");
			for (int i=0; i<list.size(); i++) {
				
				Element regExpElem = (Element) list.get(i);
				PatternRegExp regExp = new PatternRegExp();
				regExp.setConfiguration(regExpElem);
				
				addPatternRegExp(regExp);
			}
		}
		
			
		this.fullTextRegExp.clear();
		e = XMLUtil.getElementByTagName(elem, FULL_TEXT_REG_EXP_ELE);
		if (e != null) {
			
			List list = XMLUtil.getChildsElementsByTagName(e, "PatternRegExp");
			for (int i=0; i<list.size(); i++) {
				
				Element regExpElem = (Element) list.get(i);
				PatternRegExp regExp = new PatternRegExp();
				regExp.setConfiguration(regExpElem);
				
				addFullTextRegExp(regExp);
			}
		}		
	}
		
	 /**
	  * Entries with an empty value are skipped, and a type other than the four known ones is
	  * ignored. For example, a DateFormat with value "HH:mm:ss" and type "hours" ends up in
	  * hoursFormats.
	  */
	 protected void updateDateFormatConfiguration(final Element e) {
			List list = XMLUtil.getChildsElementsByTagName(e, DATE_FORMAT_ELE);		
			
			ArrayList formats = new ArrayList();
			ArrayList daysList = new ArrayList();
			ArrayList hoursList = new ArrayList();
			ArrayList daysHoursSepList = new ArrayList();
			ArrayList extraList = new ArrayList();
			
			for (int i=0; i<list.size(); i++) {
				
				Element formatElem = (Element) list.get(i);
				String format = XMLUtil.getAttribute(formatElem, VALUE_ATT, "", true);
				String type = XMLUtil.getAttribute(formatElem, TYPE_ATT, "");
				
				if (format.length()>0) {
					if (type.length()==0) {						
						formats.add(format);
					} else if (type.equals(DATE_DAYS_TYPE)) {
						daysList.add(format);
					} else if (type.equals(DATE_HOURS_TYPE)) {
						hoursList.add(format);
					} else if (type.equals(DATE_DAYS_HOURS_SEP_TYPE)) {
						daysHoursSepList.add(format);
					} else if (type.equals(DATE_EXTRA_TYPE)) {
						extraList.add(format);
					}
				} 
			}			
			
			this.daysFormats = (String[]) daysList.toArray(new String[daysList.size()]);
			this.hoursFormats = (String[]) hoursList.toArray(new String[hoursList.size()]);
			this.daysHoursSepFormats = (String[]) daysHoursSepList.toArray(new String[daysHoursSepList.size()]);
			this.datesExtraFormats = (String[]) extraList.toArray(new String[extraList.size()]);
	 }
	
	
	/**
	 * Dates is always appended, even when empty; Locale entries come first, then DateFormat
	 * entries grouped by type in the order days, hours, daysHoursSep, extra. Priorities and each
	 * regex section are written only when non-empty, and a regex whose getConfiguration returns
	 * null is left out.
	 */
	public Element getConfiguration(final Document doc) {
		Element elem = doc.createElement(PATTERN_CONFIG_ELE);
		
		Element dateElem = doc.createElement(DATES_ELE);
		
		if (this.locales != null && this.locales.length>0) {
			for (int i=0; i<this.locales.length; i++) {
				
				Element e = doc.createElement(LOCALE_ELE);
				e.setAttribute(VALUE_ATT, locales[i]);				
				
				dateElem.appendChild(e);
			}			
		}
		
		updateDateConfiguration(doc, dateElem, daysFormats, DATE_DAYS_TYPE);
		updateDateConfiguration(doc, dateElem, hoursFormats, DATE_HOURS_TYPE);
		updateDateConfiguration(doc, dateElem, daysHoursSepFormats, DATE_DAYS_HOURS_SEP_TYPE);
		updateDateConfiguration(doc, dateElem, datesExtraFormats, DATE_EXTRA_TYPE);
		
		
		if (dateElem != null) {			
			elem.appendChild(dateElem);
		}
		
		if (this.priorities != null && this.priorities.length>0) {
			
			Element priorityElem = doc.createElement(PRIORITIES_ELE);
						
			for (int i=0; i<priorities.length; i++) {
			
				Element e = doc.createElement(PRIORITY_ELE);
				e.setAttribute(VALUE_ATT, priorities[i]);
				
				priorityElem.appendChild(e);				
			}			
			elem.appendChild(priorityElem);
		}
		
		
		if (this.wordsRegExp != null && this.wordsRegExp.size() > 0) {
			
			Element wordsElem = doc.createElement(WORDS_REG_EXP_ELE);
						
			for (int i=0; i<wordsRegExp.size(); i++) {
			
				PatternRegExp regExp = (PatternRegExp) wordsRegExp.get(i);
				Element regExpElem = regExp.getConfiguration(doc);
				
				if (regExpElem != null) {
					wordsElem.appendChild(regExpElem);
				}				
			}			
			elem.appendChild(wordsElem);
		}
		
		if (this.fullTextRegExp != null && this.fullTextRegExp.size() > 0) {
			
			Element wordsElem = doc.createElement(FULL_TEXT_REG_EXP_ELE);
						
			for (int i=0; i<fullTextRegExp.size(); i++) {
			
				PatternRegExp regExp = (PatternRegExp) fullTextRegExp.get(i);
				Element regExpElem = regExp.getConfiguration(doc);
				
				if (regExpElem != null) {
					wordsElem.appendChild(regExpElem);
				}				
			}			
			elem.appendChild(wordsElem);
		}
		
		return elem;
	}
 	
	/**
	 * Appends one DateFormat per format and tags it with the given type, so setConfiguration sorts
	 * it back into the same array; a null or empty array adds nothing.
	 */
	protected void updateDateConfiguration(final Document doc, Element dateElem, final String datesFormats[], final String type) {
		
		if (datesFormats != null && datesFormats.length > 0) {
			
			if (dateElem == null) {
				dateElem = doc.createElement(DATES_ELE);
			}
						
			for (int i=0; i<datesFormats.length; i++) {
			
				Element e = doc.createElement(DATE_FORMAT_ELE);
				e.setAttribute(VALUE_ATT, datesFormats[i]);
				e.setAttribute(TYPE_ATT, type);
				
				dateElem.appendChild(e);
			}
		}
		
		
	}
	
	/**
	 * Returns the stored array itself, so changes made through it show up in later
	 * getConfiguration output.
	 */
	public String[] getLocales() {
		return locales;
	}

	public void setLocales(final String[] locales) {
		this.locales = locales;
	}

	public String[] getPriorities() {
		return priorities;
	}

	public void setPriorities(final String[] priorities) {
		this.priorities = priorities;
	}

		
	public void addPatternRegExp(final PatternRegExp regExp) {
		this.wordsRegExp.add(regExp);
	}
	
	/**
	 * Builds a new array snapshot on each call, unlike getPatternRegExpList, which returns the
	 * live list.
	 */
	public PatternRegExp[] getPatternRegExp() {
		return (PatternRegExp[]) wordsRegExp.toArray(new PatternRegExp[wordsRegExp.size()]);
	}
	
	public List getPatternRegExpList() {
		return wordsRegExp;
	}
	
	/**
	 * The given list becomes the live list, so later addPatternRegExp and setConfiguration calls
	 * modify it in place.
	 */
	public void setRegExpList(final List list) {
		wordsRegExp = list;
	}
	
	public void addFullTextRegExp(final PatternRegExp regExp) {
		this.fullTextRegExp.add(regExp);
	}
	
	public PatternRegExp[] getFullTextRegExp() {
		return (PatternRegExp[]) fullTextRegExp.toArray(new PatternRegExp[fullTextRegExp.size()]);
	}
	
	public List getFullTextRegExpList() {
		return fullTextRegExp;
	}
	
	/**
	 * As with setRegExpList, the given list is kept and later modified in place by
	 * addFullTextRegExp and setConfiguration.
	 */
	public void setFullTextRegExpList(final List list) {
		fullTextRegExp = list;
	}

	public String[] getDaysFormats() {
		return daysFormats;
	}

	public void setDaysFormats(final String[] daysFormats) {
		this.daysFormats = daysFormats;
	}

	public String[] getHoursFormats() {
		return hoursFormats;
	}

	public void setHoursFormats(final String[] hoursFormats) {
		this.hoursFormats = hoursFormats;
	}

	public String[] getDaysHoursSepFormats() {
		return daysHoursSepFormats;
	}

	public void setDaysHoursSepFormats(final String[] daysHoursSepFormats) {
		this.daysHoursSepFormats = daysHoursSepFormats;
	}

	public String[] getDatesExtraFormats() {
		return datesExtraFormats;
	}

	public void setDatesExtraFormats(final String[] datesExtraFormats) {
		this.datesExtraFormats = datesExtraFormats;
	}

}
