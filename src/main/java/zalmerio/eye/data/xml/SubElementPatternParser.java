/*
 * Picks a target element, the given element itself when its tag and conditions match or else the
 * first qualifying descendant in document order. It then maps that element's text or one attribute
 * to a row of values through a MessageFormat pattern. parseForElementPattern and
 * formatElementPattern are the read and write directions of the same pattern, and
 * toZalmeRioElement overwrites the matched value with the zalmerioPattern string. The target
 * search is repeated in each of these three methods.
 */
package zalmerio.eye.data.xml;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.data.util.ZalmerioMessageFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Finds an element by tag name and condition attributes, then reads its text or one attribute
 * through a MessageFormat, writes formatted values back, or replaces the value with zalmerioPattern.
 */
public class SubElementPatternParser extends Configurator implements Cloneable {
	public static final String SUB_ELEMENT_PATTERN_TAG = "SubElementPatternParser";
	public static final String PATTERN_TAG = "Pattern";
	public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
	public static final String TAG_NAME_ATT = "tagName";
	public static final String KEY_PROP_ATT = "KeyProp";
	public static final String CONDITION_PROPERTY_TAG = "ConditionProperty";
	public static final String CONDITION_PROPERTY_KEY_ATT = "key";
	public static final String CONDITION_PROPERTY_VALUE_ATT = "value";
	public static final String INCLUDE_INNER_ELEMENTS_ATT = "includeInnerElements";
	
	protected MessageFormat pattern; //the pattern for source message
	protected String zalmerioPattern;	//the pattern for target message
	protected String tagName;	//tag name to check
	protected String keyProperty;
	protected Properties condParams; //condition parameters for checking
	protected boolean includeInnerElements = false;
	
	public SubElementPatternParser() {
		condParams = new Properties();
	}
	
	
	
	public String getTagName() {
		return SUB_ELEMENT_PATTERN_TAG;
	}
	
	
	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so the length checks keep
	 * the previous value rather than storing an empty one. The Pattern text is taken from that
	 * element's first child node.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		//get pattern
		Element patternElem = XMLUtil.getFirstElementByTagName(elem, PATTERN_TAG);
		if(patternElem != null) {
			String str = patternElem.getFirstChild().getNodeValue();
			if(str != null && str.length() > 0) {
				setPattern(str);
			}
		}
		String str = elem.getAttribute(ZALMERIO_PATTERN_ATT);
		if(str != null && str.length() > 0) {
			setZalmerioPattern(str);
		}
		str = elem.getAttribute(TAG_NAME_ATT);
		if(str != null && str.length() > 0) {
			setElementTagName(str);
		}
		str = elem.getAttribute(KEY_PROP_ATT);
		if(str != null && str.length() > 0) {
			setKeyProperty(str);
		}
		setIncludeInnerElements(XMLUtil.getAttribute(elem, INCLUDE_INNER_ELEMENTS_ATT, false));
		
		//get condition parameters
		List list = XMLUtil.getChildsElementsByTagName(elem, CONDITION_PROPERTY_TAG);
		// The condition properties replace the previous set wholesale, and a repeated key keeps
		// the later value.
		int count = list.size();
		Properties prop = new Properties();
		for(int i = 0; i < count; i++) {
			Element propElem = (Element)list.get(i);
			prop.setProperty(propElem.getAttribute(CONDITION_PROPERTY_KEY_ATT), propElem.getAttribute(CONDITION_PROPERTY_VALUE_ATT));
		}
		setConditionParameters(prop);
	}
	
	/**
	 * Condition properties are written in hashtable key order, which need not match the order they
	 * were read in.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		if(getPattern() != null) {
			Element e = doc.createElement(PATTERN_TAG);
			e.appendChild(doc.createTextNode(getPatternStr()));
			elem.appendChild(e);
		}
		elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());
		elem.setAttribute(TAG_NAME_ATT, getElementTagName());
		if(getKeyProperty() != null) {
			elem.setAttribute(KEY_PROP_ATT, getKeyProperty());
		}
		elem.setAttribute(INCLUDE_INNER_ELEMENTS_ATT, String.valueOf(isIncludeInnerElements()));
		if(condParams != null) {
			Enumeration enumeration = condParams.keys();
			while(enumeration.hasMoreElements()) {
				String key = enumeration.nextElement().toString();
				String val = condParams.getProperty(key);
				Element e = doc.createElement(CONDITION_PROPERTY_TAG);
				e.setAttribute(CONDITION_PROPERTY_KEY_ATT, key);
				e.setAttribute(CONDITION_PROPERTY_VALUE_ATT, val);
				elem.appendChild(e);
			}
		}
		return elem;
	}

	
	protected MessageFormat createPattern(String pattern) {
		return new ZalmerioMessageFormat(pattern);
	}
	
	public void setPattern(String pattern) {
		this.pattern = createPattern(pattern);
	}
	
	public MessageFormat getPattern() {
		return pattern;
	}
	
	public String getPatternStr() {
		return getPattern().toPattern();
	}
	
	public void setElementTagName(String tagName) {
		this.tagName = tagName;
	}
	
	public String getElementTagName() {
		return tagName;
	}
	
	public void setKeyProperty(String key) {
		keyProperty = key;
	}
	
	public String getKeyProperty() {
		return keyProperty;
	}
	
	public void setConditionParameters(Properties params) {
		this.condParams = params;
	}

	
	
	public boolean isIncludeInnerElements() {
		return includeInnerElements;
	}

	public void setIncludeInnerElements(boolean includeInnerElements) {
		this.includeInnerElements = includeInnerElements;
	}

	public Properties getConditionProperties() {
		return condParams;
	}
	
	public void setZalmerioPattern(String pattern) {
		this.zalmerioPattern = pattern;
	}
	
	public String getZalmerioPattern() {
		return zalmerioPattern;
	}
	
	
	/**
	 * An empty condition set accepts every element. Each key is compared exactly with the
	 * element's attribute of that name, all keys are checked even after a mismatch, and any one
	 * mismatch rejects the element.
	 */
	protected boolean checkElement(Element e) {
		boolean result = true;
		//compare condition parameters with the element attributes
		if(condParams != null) {
			Enumeration enumeration = condParams.keys();
			while(enumeration.hasMoreElements()) {
				String key = enumeration.nextElement().toString();
				String val = e.getAttribute(key);
				if(val == null || !val.equals(condParams.getProperty(key))) {
					result = false;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Tries the given element first, then descendants with the tag in document order, stopping at
	 * the first one that passes the conditions and whose value the pattern parses. An element that
	 * passes the conditions but fails to parse is skipped. Only the found element is rewritten,
	 * and true tells the caller one was found.
	 */
	public boolean toZalmeRioElement(Element elem) {
		Object[] result = null;
		NodeList list = elem.getElementsByTagName(getElementTagName());
		int count = list.getLength();
		Element e = null;
		if(elem.getTagName().equals(getElementTagName()) && checkElement(elem)) {
			result = parseForCurrentElement(elem);
			e = elem;
		}
		for(int i = 0; result == null && i < count; i++) { //until find at least one tag
			e = (Element)list.item(i);
			if(checkElement(e)) {
				result = parseForCurrentElement(e);
			}
		}
		if(result != null) {
			toZalmeRioValue(e);
			return true;
		}
		else {
			return false;
		}		
	}
	
	/**
	 * With keyProperty set, that attribute is replaced. Otherwise the first child node's value is
	 * replaced, which for a text node is the element's text.
	 */
	protected void toZalmeRioValue(Element elem) {
		//set attribute
		if(keyProperty != null) {
			elem.setAttribute(keyProperty, getZalmerioPattern()); 
		}
		else {
		//set element value
			elem.getFirstChild().setNodeValue(getZalmerioPattern());
		}
	}
	
	/**
	 * Runs the same search as toZalmeRioElement without writing anything. Null means no matching
	 * element had a value the pattern could parse.
	 */
	public Object[] parseForElementPattern(Element elem) {
		Object[] result = null;
		NodeList list = elem.getElementsByTagName(getElementTagName());
		int count = list.getLength();
		Element e = null;
		if(elem.getTagName().equals(getElementTagName()) && checkElement(elem)) {
			result = parseForCurrentElement(elem);
		}
		for(int i = 0; result == null && i < count; i++) { //until find at least one tag
			e = (Element)list.item(i);
			if(checkElement(e)) {
				result = parseForCurrentElement(e);
			}
		}
		return result;
	}
	
	private Object[] parseForCurrentElement(Element elem) {
		String value = null;
		//get attribute
		if(keyProperty != null) {
			value = elem.getAttribute(keyProperty);
		}
		else { //get element value
			value = XMLUtil.getElementData(elem, isIncludeInnerElements());
		}
		if(value != null) {
			// Newlines become XMLElementDataSource.LINE_SEP before parsing, so multi-line values
			// are matched against the pattern in that form.
			value = value.replaceAll("\n", XMLElementDataSource.LINE_SEP);
			return parseForPattern(value);
		}
		return null;
	}
	
	private Object[] parseForPattern(String entry) {
		return parseForPattern(entry, getPattern());
	}
	
	/**
	 * A value that does not match the pattern gives null instead of an exception. So does a parser
	 * with no pattern set, since the failing call on the null format is caught too.
	 */
	private Object[] parseForPattern(String entry, MessageFormat format) {
		try {
			return format.parse(entry);			
		}
		catch (Exception e) {
			return null;
		}
	}
	
	
	
		
	/**
	 * Counts format elements in pattern order, which is the width ElementPatternsParser uses. In
	 * MessageFormat terms, a pattern holding {0} and {2} gives 2 here, while the by-index count
	 * below gives 3, the highest index plus one.
	 */
	public int getCurrentPatternFieldsCount() {
		return (getPattern() == null) ? 0 : getPattern().getFormats().length;
	}
	
	public int getCurrentPatternFieldsByIndexCount() {
		return (getPattern() == null) ? 0 : getPattern().getFormatsByArgumentIndex().length;
	}
	
	
	/**
	 * No field is deep-copied here, so unless the superclass copies them, the clone shares the
	 * pattern and condition properties with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
        SubElementPatternParser parser = (SubElementPatternParser)super.clone();
        return parser;
    }
	
	
	/**
	 * Picks the target like the read direction but checks only the conditions, not whether the
	 * current value parses. Only the first matching element is written, and with no match nothing
	 * changes.
	 */
	public void formatElementPattern(Element elem, Object[] objects) {
		NodeList list = elem.getElementsByTagName(getElementTagName());
		int count = list.getLength();
		Element e = null;
		if(elem.getTagName().equals(getElementTagName()) && checkElement(elem)) {
			formatCurrentElement(elem, objects);
			return;
		}
		for(int i = 0; i < count; i++) {
			e = (Element)list.item(i);
			if(checkElement(e)) {
				formatCurrentElement(e, objects);
				return;
			}
		}
	}
	
	private void formatCurrentElement(Element elem, Object[] objects) {
		// A null from formatPattern, when the arguments do not fit the pattern's formats or no
		// pattern is set, leaves the element as it was.
		String value = formatPattern(objects);
		if(value != null) {
			//set attribute
			if(keyProperty != null) {
				elem.setAttribute(keyProperty, value);
			}
			else { 
			//set element value
				XMLUtil.setElementValue(elem, value);
			}
		}
	}
	
	/**
	 * The full array is passed, so each argument index in the pattern reads that position of the
	 * array.
	 */
	private String formatPattern(Object[] objects) {
		return formatPattern(objects, getPattern());
	}
	
	
	private String formatPattern(Object[] objects, MessageFormat format) {
		try {
			return format.format(objects);			
		}
		catch (Exception e) {
			return null;
		}
	}
	
	
	

}
