/*
 * Builds and checks the pattern for a date field. Settings arrive in three ways: from an XML
 * element in setConfiguration, from a converter in update, or from a map of string arrays in
 * updatePatternFromMap, which then calls updatePattern to rebuild zalmerioPattern.
 * getConfiguration writes the settings back to an element. validateFormat checks the display
 * format, the date format and the time offset before handing over to FieldBuilder's own checks.
 * updatePattern calls length() on timeDiff, locale and localeView, so all three must be set by
 * configuration, update or setters before it runs.
 */
package zalmerio.eye.admin.patterns;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.DateZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Builder for date fields; a field's date pattern, time offset, locale and display format are
 * combined into one braced zalmerio pattern by updatePattern.
 */
public class DateFieldBuilder extends FieldBuilder {
	/**
	 * Type tag that setConfiguration applies and getConfiguration writes back as the element's
	 * type attribute.
	 */
	public final static String TYPE = "date";
	/**
	 * Attribute names for the XML element; ATT_TIME_DIFF, ATT_LOCALE and ATT_LOCALE_VIEW are also
	 * the property keys that update reads from the converter.
	 */
	public final static String ATT_DATE_FORMAT = "dateFormat";
	public final static String ATT_DISPLAY_FORMAT = "displayFormat";
	public final static String ATT_TIME_DIFF = "timeDiff";
	public final static String ATT_LOCALE = "locale";
	public final static String ATT_LOCALE_VIEW = "localeView";

	protected String displayFormat;	
	protected String dateFormatStr;
	protected String timeDiff;
	protected String locale;
	protected String localeView;
	

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(DateFieldBuilder.TYPE);

		// Element.getAttribute returns an empty string for an absent attribute, so a missing
		// attribute stores an empty value here rather than keeping the earlier one.
		String timeDiffStr = elem.getAttribute(ATT_TIME_DIFF);
		if (timeDiffStr != null)
			timeDiff = timeDiffStr;

		String displayFormat = elem.getAttribute(ATT_DISPLAY_FORMAT);
		if (displayFormat != null) {
			this.displayFormat  = displayFormat;
		}
				
		String _dateFormatStr = elem.getAttribute(ATT_DATE_FORMAT);
		if (_dateFormatStr != null) {
			dateFormatStr = _dateFormatStr;
		}		
		
		String localeStr = elem.getAttribute(ATT_LOCALE);
		if (localeStr != null) {
			locale = localeStr;
		}

		String localeViewStr = elem.getAttribute(ATT_LOCALE_VIEW);
		if (localeViewStr != null) {
			localeView = localeViewStr;
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		elem.setAttribute("type", getType());
		elem.setAttribute("classKey",
				"zalmerio.eye.admin.patterns.DateFieldBuilder");
		elem.setAttribute("converterKey",
				"zalmerio.eye.admin.converters.DateZalmerioConverter");

		// The dateFormat attribute is written from dateFormatStr, the field that setConfiguration
		// fills, not from pattern.
		elem.setAttribute(DateFieldBuilder.ATT_DATE_FORMAT, getDateFormatStr());
		elem.setAttribute(DateFieldBuilder.ATT_DISPLAY_FORMAT, getdisplayFormat());
		elem.setAttribute(DateFieldBuilder.ATT_TIME_DIFF, getTimeDiff());
		elem.setAttribute(DateFieldBuilder.ATT_LOCALE, getLocale());
		elem.setAttribute(DateFieldBuilder.ATT_LOCALE_VIEW, getLocaleView());

		return elem;
	}

	public void update(ZalmerioConverter converter) {
		super.update(converter);
		// Only a date converter carries the date settings; with any other converter, the values
		// left by super.update stay as they are.
		if (converter == null || !(converter instanceof DateZalmerioConverter))
			return;

		DateZalmerioConverter dateCoverter = (DateZalmerioConverter) converter;

		// Both id and type take the converter's type.
		id = dateCoverter.getType();
		type = dateCoverter.getType();

		pattern = dateCoverter.getDateFormat();
		zalmerioPattern = dateCoverter.getZalmerioPattern();
		prop = dateCoverter.getProp(); 

		// A missing output format becomes an empty string, so updatePattern adds no display
		// section.
		displayFormat = dateCoverter.getOutputDateFormat() == null ? "" : dateCoverter.getOutputDateFormat();

		// With no properties, the three options keep their earlier values; with properties, each
		// key that is absent becomes an empty string.
		if (prop != null && !prop.isEmpty()){
			timeDiff = prop.getProperty(ATT_TIME_DIFF);
			timeDiff = timeDiff == null ? "" : timeDiff;
			
			locale = prop.getProperty(ATT_LOCALE);
			locale = locale == null ? "" : locale;

			localeView = prop.getProperty(ATT_LOCALE_VIEW);
			localeView = localeView == null ? "" : localeView;
		}
	}

	/**
	 * Options are joined by ';', and the last one is closed by ',' before the date pattern; a
	 * display format follows after ';'. For example, name "d", timeDiff "2", locale "en", an empty
	 * localeView, pattern "yyyy-MM-dd" and displayFormat "dd/MM" give
	 * "{date:d,timeDiff=2;locale=en,yyyy-MM-dd;dd/MM}".
	 */
	public void updatePattern() {

		zalmerioPattern = "{date:" + name + ",";
		if (timeDiff.length() > 0) {
			zalmerioPattern += "timeDiff=" + timeDiff;
			if (locale.length() > 0 || localeView.length() > 0)
				zalmerioPattern += ";";
			else
				zalmerioPattern += ",";
		}

		if (locale.length()>0)
			{
			zalmerioPattern += "locale=" + locale;
			if (localeView.length()>0)
				zalmerioPattern += ";";
			else
				zalmerioPattern += ",";
			}

		if (localeView.length()>0)
			zalmerioPattern += "localeView=" + localeView+",";

		zalmerioPattern += pattern;

		// The endsWith check keeps a single ';' before the display format when the pattern already
		// ends with one.
		if (displayFormat != null && displayFormat.length() > 0) {
			if (!zalmerioPattern.endsWith(";"))
				zalmerioPattern += ";";
			zalmerioPattern += displayFormat;
		}

		zalmerioPattern += "}";

	}

	/**
	 * Returns the first problem found, checking in this order: display format, empty date format,
	 * date format, time offset, then FieldBuilder's checks. Returns an empty string when all of
	 * them pass.
	 */
	public String validateFormat() {
		String ok = "";

		if (displayFormat != null && displayFormat.length() > 0) {
			try {
				// The SimpleDateFormat constructor throws IllegalArgumentException for a malformed
				// pattern; the object is built only for this check.
				new SimpleDateFormat(displayFormat);
			} catch (Exception e) {
				return "Display format is illegal";
			}
		}

		if (pattern.length() == 0)
			return "Please insert date format.";

		try {
			new SimpleDateFormat(pattern);
		} catch (Exception e) {
			return "Date format is illegal";
		}

		if (timeDiff.length() > 0) {
			try {
				// The offset must parse as a whole int: "-3" passes and "1.5" fails.
				Integer.parseInt(timeDiff);
			} catch (Exception e) {
				return "Time diff is illegal";
			}
		}

		String result = super.validateFormat();
		if (result != null && result.length() > 0)
			return result;

		return ok;
	}

	
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getLocaleView() {
		return localeView;
	}

	public void setLocaleView(String localeView) {
		this.localeView = localeView;
	}

	public String getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(String timeDiff) {
		this.timeDiff = timeDiff;
	}

	public String getDateFormatStr() {
		return dateFormatStr;
	}

	public void setDateFormatStr(String dateFormatStr) {
		this.dateFormatStr = dateFormatStr;
	}

	/**
	 * Each known key maps to a String array whose first element is used; a null or empty array
	 * clears the field, and an absent key keeps it. The pattern is rebuilt from the merged values
	 * at the end.
	 */
	public void updatePatternFromMap(Map pattInfoMap) {
		super.updatePatternFromMap(pattInfoMap);
		if (pattInfoMap == null || pattInfoMap.isEmpty())
			return;

		if (pattInfoMap.containsKey("Pattern")) {
			String[] values = (String[]) pattInfoMap.get("Pattern");
			pattern = values == null || values.length == 0 ? "" : values[0];
		}

		if (pattInfoMap.containsKey("Locale")) {
			String[] values = (String[]) pattInfoMap.get("Locale");
			locale = values == null || values.length == 0 ? "" : values[0];
		}

		if (pattInfoMap.containsKey("LocaleView")) {
			String[] values = (String[]) pattInfoMap.get("LocaleView");
			localeView = values == null || values.length == 0 ? "" : values[0];
		}

		if (pattInfoMap.containsKey("timeDiff")) {
			String[] values = (String[]) pattInfoMap.get("timeDiff");
			timeDiff = values == null || values.length == 0 ? "" : values[0];
		}

		if (pattInfoMap.containsKey("displayFormat")) {
			String[] values = (String[]) pattInfoMap.get("displayFormat");
			displayFormat = values == null || values.length == 0 ? "" : values[0];
		}
		
		updatePattern();
	}

	public String getdisplayFormat() {
		return displayFormat;
	}

	public void setdisplayFormat(String displayFormat) {
		this.displayFormat = displayFormat;
	}
	
	/**
	 * Beyond FieldBuilder's checks, two date fields match only when their date patterns are equal;
	 * a builder of any other type never matches.
	 */
	public boolean isSameField(FieldBuilder fieldToCompare) {
		boolean isSame = super.isSameField(fieldToCompare);
		if (!isSame)
			return false;
		
		if (fieldToCompare instanceof DateFieldBuilder) {
			DateFieldBuilder _fieldToCompare = (DateFieldBuilder)fieldToCompare;
			return (pattern.equals(_fieldToCompare.getPattern()));
		}
		else
			return false;
	}
	
	public Object clone() throws CloneNotSupportedException 
	{ 
		return super.clone(); 
	}
}
