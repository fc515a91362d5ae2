package zalmerio.eye.data.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * This class holds patterns and optional boolean flags to be used for parsing incoming strings.
 * <br>All patterns within this instance have the same number of fields and these fields matched against the incoming string.
 * <br><br> One can create {@link MessageFormat} derived (like {@link ZalmerioMessageFormat} objects with same extended format semantics) patterns, and add it into an {@link SubPatternParser} object
 * <br> Similar to the {@link MessageFormat} working protocol, for each parsing try, the string get verified against a complete pattern, otherwise the parsing failed, i.e, a partial check of the pattern(s) will not enable it.
 * <br>
 * <br>The flow to follow:
 * <br> After set of parsing pattern/s, e.g, using {@link #setPattern(String)} one can use a pair of methods {@link #parseForPattern(String)}, {@link #getCurrentPatternFieldsCount()}.
 */
public class SubPatternParser extends Configurator{

    /** The XML Tag name for configuration purpose. */
    public static final String SUB_PATTERN_TAG = "SubPatternParser";
    /** The XML Tag name for configuration purpose. */
    public static final String PATTERN_TAG = "Pattern";
    /** The XML Tag name for configuration purpose. */
    public static final String SECONDERY_PATTERN_TAG = "SeconderyPattern";
    /** The XML Tag name for configuration purpose. */
    public static final String SECONDERY_PARTIAL_PATTERN_TAG = "SeconderyPartialPattern";
    /** The XML Tag name for configuration purpose. */
    public static final String SECONDERY_PARTIAL_END_PATTERN_TAG = "SeconderyPartialEndPattern";
    /** The XML Tag name for configuration purpose. */
    public static final String PARTIAL_PATTERN_TAG = "PartialPattern";
    /** The XML Tag name for configuration purpose. */
    public static final String PARTIAL_END_PATTERN_TAG = "PartialEndPattern";

    /** The XML attribute name for configuration purpose. Use as a <code>true/false</code> flag. */
    public static final String PATTERN_IS_MULTI_ENTRIES_ATT = "isMultiEntries";
    /** The XML attribute name for configuration purpose. Use as a <code>true/false</code> flag. */
    public static final String PATTERN_IS_EMPTINESS_ATT = "isEmptiness";

    /** The main pattern to check against. */
    protected MessageFormat pattern;
    /** A secondery list of patterns to be used as an in case of failure with the main pattern */
    protected MessageFormat[] seconderyPatterns;
    /** The partial pattern to check against, may be null. */
    protected MessageFormat partialPattern;
    /** A secondery list of patterns to be used as an in case of failure with the {@link #partialPattern} */
    protected MessageFormat[] seconderyPartialPatterns;
    /** The partial end pattern to check against, may be null. */
    protected MessageFormat partialEndPattern;
    /** A secondery list of patterns to be used as an in case of failure with the {@link #partialEndPattern} */
    protected MessageFormat[] seconderyPartialEndPatterns;
    /** Flag to tell if the patterns are expected to be used multiple times, unlimited time. */
    protected boolean isMultiEntries = true;
    /** Flag to tell if it is valid to match empty strings (as their fields). */
    protected boolean isEmptiness = false;

    /** Zalmerio format used to recognize particular fields of the current parsed string */
    protected ZalmerioFormat[] zalmerioFormats = new ZalmerioFormat[] {};

    /**
     * Creates a new sub parser instance initialized with null patterns.
     */
    public SubPatternParser() {
        // Empty arrays rather than null, so the counts and fallback loops work before any
        // secondary pattern is set. The main and partial patterns stay null.
        seconderyPatterns = new MessageFormat[0];
        seconderyPartialPatterns = new MessageFormat[0];
        seconderyPartialEndPatterns = new MessageFormat[0];
    }

    /**
     * Creates a sub parser instance with the mentioned pattern/s.
     * 
     * @param patterns
     *            The pattern{s) to check against.
     */
    public SubPatternParser(String patterns) {
        seconderyPatterns = new MessageFormat[0];
        seconderyPartialPatterns = new MessageFormat[0];
        seconderyPartialEndPatterns = new MessageFormat[0];
        // No formats are set yet, so the pattern gets none until setZalmerioFormats is called.
        setPattern(patterns);
    }

    /* (non-Javadoc)
     * @see zalmerio.eye.util.Configurator#getTagName()
     */
    public String getTagName() {
        return SUB_PATTERN_TAG;
    }
    
    /* (non-Javadoc)
     * @see zalmerio.eye.util.Configurator#getInstanceKey()
     */
    protected String getInstanceKey() {
        return "subPatternParser";
    }

    /**
     * Sets the configuration for this instance.
     * 
     * @param elem
     *            The XML element holds the configuration.
     */
    public void setConfiguration(Element elem) {
    	
    	// Common Configurator settings are read first, then patterns and formats, then the two
    	// flags.
    	super.setConfiguration(elem);
    	
        setPatternsConfiguration(elem);

        // An absent or empty attribute keeps the current value, which defaults to true for multi
        // entries and false for emptiness. Any other text except exactly "true" sets false.
        String value = elem.getAttribute(PATTERN_IS_MULTI_ENTRIES_ATT);

        if (value != null && value.length() > 0)
            setIsMultiEntries(value.equals("true"));

        value = elem.getAttribute(PATTERN_IS_EMPTINESS_ATT);

        if (value != null && value.length() > 0)
            setEmptiness(value.equals("true"));
    }

    /**
     * Sets the patterns according to the given element.
     * @param elem The holder element of the patterns and pattern types.
     */
    protected void setPatternsConfiguration(Element elem){
    				
    	// Formats are read before any pattern, so each pattern built below through createPattern
    	// gets them attached. Elements for which createInstance returns null are skipped.
    	List formatsList= XMLUtil.getChildsElementsByTagName(elem,"ZalmerioFormat");
    	
    	int count=formatsList.size();
    	ArrayList formatsResultList=new ArrayList();
    	
    	for (int i = 0; i < count; i++) {
    		Element formatElem=(Element) formatsList.get(i);
    		ZalmerioFormat format=(ZalmerioFormat) createInstance(formatElem);
    		
    		if(format!=null){
    			format.setConfiguration(formatElem);
    			formatsResultList.add(format);
    		}
		}
    	
    	setZalmerioFormats ((ZalmerioFormat[]) formatsResultList.toArray(new ZalmerioFormat[formatsResultList.size()]));
    	
        Element patternElem = XMLUtil.getFirstElementByTagName(elem, PATTERN_TAG);
        
        if (patternElem != null) {
            // The element must have a child node, whose value is the pattern text. Empty text
            // keeps the previous main pattern.
            String text = patternElem.getFirstChild().getNodeValue();
            if (text != null && text.length() > 0)
                setPattern(text);

        }

        // Every matching element is kept, including ones with empty text. The new array replaces
        // the old one entirely, so zero elements clears the earlier secondary patterns.
        List seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PATTERN_TAG);
        count = seconderyPatternsList.size();

        String[] secPatterns = new String[count];

        for (int i = 0; i < count; i++) {
            Element secPatElem = (Element) seconderyPatternsList.get(i);
            secPatterns[i] = secPatElem.getFirstChild().getNodeValue();
        }
        setSeconderyPatterns(secPatterns);

        Element partialPatternElem = XMLUtil.getFirstElementByTagName(elem, PARTIAL_PATTERN_TAG);

        if (partialPatternElem != null) {
            String text = partialPatternElem.getFirstChild().getNodeValue();

            if (text != null && text.length() > 0)
                setPartialPattern(text);

        }

        // Same rule as the secondary main patterns: the whole array is replaced, and an empty list
        // clears it.
        seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PARTIAL_PATTERN_TAG);
        count = seconderyPatternsList.size();
        secPatterns = new String[count];

        for (int i = 0; i < count; i++) {
            Element secPatElem = (Element) seconderyPatternsList.get(i);
            secPatterns[i] = secPatElem.getFirstChild().getNodeValue();
        }
        setSeconderyPartialPatterns(secPatterns);

        Element partialEndPatternElem = XMLUtil.getFirstElementByTagName(elem, PARTIAL_END_PATTERN_TAG);

        if (partialEndPatternElem != null) {
            String text = partialEndPatternElem.getFirstChild().getNodeValue();

            if (text != null && text.length() > 0)
                setPartialEndPattern(text);

        }

        // Same rule: the whole array is replaced, and an empty list clears it.
        seconderyPatternsList = XMLUtil.getChildsElementsByTagName(elem, SECONDERY_PARTIAL_END_PATTERN_TAG);
        count = seconderyPatternsList.size();
        secPatterns = new String[count];

        for (int i = 0; i < count; i++) {
            Element secPatElem = (Element) seconderyPatternsList.get(i);
            secPatterns[i] = secPatElem.getFirstChild().getNodeValue();
        }
        setSeconderyPartialEndPatterns(secPatterns);

    }
   

	/**
     * Gets the configuration of this instance over a new created {@see Element} within the given {@see Document}.
     * 
     * @param doc
     *            The document factory of the XML elements.
     * @return The new configuration {@see Element} to be represented in XML format.
     */
    public Element getConfiguration(Document doc) {
    	// Both flags are always written, even at their defaults.
    	Element elem = super.getConfiguration(doc);
        elem.setAttribute(PATTERN_IS_MULTI_ENTRIES_ATT, String.valueOf(isMultiEntries()));
        elem.setAttribute(PATTERN_IS_EMPTINESS_ATT, String.valueOf(isEmptiness()));
        appendPatternsConfiguration(doc, elem);
        return elem;
    }

    
    /**
     * Sets a flat patterns under the given parent according to the given document and this inner patterns.
     * @param parent The holder of the patterns and pattern types.
     */
    protected void appendPatternsConfiguration(Document doc,Element parent){
    	    	
    	// Missing main, partial or partial end patterns are left out rather than written as empty
    	// elements.
    	if (getPattern() != null) {
            Element elem = doc.createElement(PATTERN_TAG);
            
            elem.appendChild(doc.createTextNode(getPatternStr()));
            
            parent.appendChild(elem);
    	}

        for (int i = 0; i < getSeconderyPatternsCount(); i++) {
            Element elem = doc.createElement(SECONDERY_PATTERN_TAG);
            elem.appendChild(doc.createTextNode(getSeconderyPatternStrAt(i)));
            parent.appendChild(elem);
        }

        if (getPartialPattern() != null) {
            Element elem = doc.createElement(PARTIAL_PATTERN_TAG);
            elem.appendChild(doc.createTextNode(getPartialPatternStr()));
            parent.appendChild(elem);
        }
        for (int i = 0; i < getSeconderyPartialPatternsCount(); i++) {
            Element elem = doc.createElement(SECONDERY_PARTIAL_PATTERN_TAG);
            elem.appendChild(doc.createTextNode(getSeconderyPartialPatternStrAt(i)));
            parent.appendChild(elem);
        }
        if (getPartialEndPattern() != null) {
            Element elem = doc.createElement(PARTIAL_END_PATTERN_TAG);
            elem.appendChild(doc.createTextNode(getPartialEndPatternStr()));
            parent.appendChild(elem);
        }
        for (int i = 0; i < getSeconderyPartialEndPatternsCount(); i++) {
            Element elem = doc.createElement(SECONDERY_PARTIAL_END_PATTERN_TAG);
            elem.appendChild(doc.createTextNode(getSeconderyPartialEndPatternStrAt(i)));
            parent.appendChild(elem);
        }
        
        if(zalmerioFormats!=null){
        	for (int i = 0; i < zalmerioFormats.length; i++) {
				Element elem=zalmerioFormats[i].getConfiguration(doc);
				// Formats whose getConfiguration returns null are left out.
				if(elem!=null) parent.appendChild(elem);
			}
        }
    }
    
    
    /**
     * Sets the secondary temporary patterns for the next check of the incoming strings.
     * 
     * @param patternsStr
     *            The temporary new patterns to check against.
     */
    public void setSeconderyPatterns(String[] patternsStr) {
        // Replaces all secondary patterns. Each one goes through createPattern, so it gets the
        // current formats and the non-throwing mode.
        seconderyPatterns = new MessageFormat[patternsStr.length];

        for (int i = 0; i < seconderyPatterns.length; i++) {
            seconderyPatterns[i] = createPattern(patternsStr[i]);

        }
    }

    /**
     * Sets the pattern for the next check of the incoming strings.
     * 
     * @param pattern
     *            The new pattern to check against.
     */
    public void setPattern(String pattern) {
        // The field count follows the new pattern. A PatternsParser holding this instance keeps
        // its cached total until setSubPatterns or setTransformer runs again.
        this.pattern = createPattern(pattern);
    }

    /**
     * Gets the pattern check against.
     * 
     * @return The pattern.
     */
    public MessageFormat getPattern() {
        return pattern;
    }

    /** Gets the string representation of the {@link #getPattern()}. */
    public String getPatternStr() {
        // The main pattern must be set.
        return getPattern().toPattern();
    }

    /**
     * This is a convenient method to create a pattern {@link MessageFormat} (to be used with internal check for parsable strings).	
     * @param pattern The raw pattern to be converted into an {@link ZalmerioMessageFormat} that does not throw exceptions.
     * @return The created {@link ZalmerioMessageFormat}.
     */
    protected MessageFormat createPattern(String pattern){
    	
    	  // Each pattern is an ZalmerioMessageFormat with exceptions turned off. The current formats
    	  // are attached after construction, so they replace whatever format the pattern text
    	  // gives at the same argument index.
    	  ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
    	  result.setThrowExceptions(false);
    	updateZalmerioFormats(result);

    	return result;
    }

    /**
     * Attaches the internal {@link #zalmerioFormats} to the given {@link MessageFormat} via {@link MessageFormat#setFormatByArgumentIndex(int, java.text.Format)},
     * for each non null format that has a non negative message index.
     * @param result The internal pattern parser, ignored if null.
     */
	protected void updateZalmerioFormats(MessageFormat result) {
		// Null formats are skipped, and so are formats with a negative message index, meaning they
		// are bound to no argument. setFormatByArgumentIndex ignores an index the pattern does not
		// use and applies to every element that uses it.
		if(result== null) return;
		
    	if (zalmerioFormats!=null){
    		for (int i = 0; i < zalmerioFormats.length; i++) {
    			if(zalmerioFormats[i]!=null && zalmerioFormats[i].getMessageIndex()>=0)
    				result.setFormatByArgumentIndex(zalmerioFormats[i].getMessageIndex(), zalmerioFormats[i]);
    		}
    	}
	}

    /**
     * How many secondery patterns are contained in this parser, excluding the main patterns.
     * 
     * @return The number of patterns to check for same incoming strings.
     */
    public int getSeconderyPatternsCount() {
        return seconderyPatterns.length;
    }

    /**
     * Gets a secondery pattern.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The secondery pattern of the index.
     */
    public MessageFormat getSeconderyPatternAt(int index) {
        return seconderyPatterns[index];
    }

    /**
     * Gets a string representation of a secondery patterns.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The string representation of secondery pattern of the index.
     */
    public String getSeconderyPatternStrAt(int index) {
        return seconderyPatterns[index].toPattern();
    }

    /**
     * Sets a new partial pattern to be checked for the beginning of a packed string like an {@link Throwable} stack trace. The partial pattern considered to be the
     * beginning of a partial fragment that should not stand by itself.
     * 
     * @param pattern
     *            The partial pattern.
     */
    public void setPartialPattern(String pattern) {
	// Like createPattern, this attaches the current zalmerioFormats. A later setZalmerioFormats
	// call attaches the new ones.
	ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
	result.setThrowExceptions(false);
	updateZalmerioFormats(result);
	partialPattern = result;
    }

    /**
     * The partial pattern to check for the beginning of a packed string like an {@link Throwable} stack trace. The partial pattern considered to be the beginning
     * of a partial fragment that should not stand by itself.
     * 
     * @return The partial pattern.
     */
    public MessageFormat getPartialPattern() {
        return partialPattern;
    }

    /**
     * The partial pattern string representation to check for the beginning of a packed string like an {@link Throwable} stack trace. The partial pattern
     * considered to be the beginning of a partial fragment that should not stand by itself.
     * 
     * @return The partial pattern.
     */
    public String getPartialPatternStr() {
        return partialPattern.toPattern();
    }

    /**
     * Does this parser use partial pattern in its business logic ?
     * 
     * @return true if so, or false otherwise.
     */
    public boolean isUsedPartialPattern() {
        if (getPartialPattern() != null)
            return true;
        else
            return false;
    }

    /**
     * Sets a new partial end pattern to be checked for the ending of a packed string like an {@link Throwable} stack trace. The partial end pattern considered to
     * be the end of a partial fragment that should not stand by itself.
     * 
     * @param pattern
     *            The partial end pattern.
     */
    public void setPartialEndPattern(String pattern) {
	// Like createPattern, this attaches the current zalmerioFormats. A later setZalmerioFormats
	// call attaches the new ones.
	ZalmerioMessageFormat result = new ZalmerioMessageFormat(pattern);
	result.setThrowExceptions(false);
	updateZalmerioFormats(result);
	partialEndPattern = result;
    }

    /**
     * The partial pattern to check for the ending of a packed string like an {@link Throwable} stack trace. The partial end pattern considered to be the end of a
     * partial fragment that should not stand by itself.
     * 
     * @return The partial end pattern.
     */
    public MessageFormat getPartialEndPattern() {
        return partialEndPattern;
    }

    /**
     * The partial end pattern string representation to check for the ending of a packed string like an {@link Throwable} stack trace. The partial end pattern
     * considered to be the end of a partial fragment that should not stand by itself.
     * 
     * @return The partial end pattern.
     */
    public String getPartialEndPatternStr() {
        return partialEndPattern.toPattern();
    }

    /**
     * Does this parser use partial end pattern in its business logic ?
     * 
     * @return true if so, or false otherwise.
     */
    public boolean isUsedPartialEndPattern() {
        if (getPartialEndPattern() != null)
            return true;
        else
            return false;
    }

    /**
     * Tells that this instance holds patterns/partial patterns which may multiple used for matching an input.
     * 
     * @param state
     *            The multi patterns/ partials patterns state.
     */
    public void setIsMultiEntries(boolean state) {
        isMultiEntries = state;
    }

    /**
     * Does the patterns/partial patterns of this instance can be used multiple times for parsing different inputs ?
     * 
     * @return true if so, or false otherwise.
     */
    public boolean isMultiEntries() {
        return isMultiEntries;
    }

    /**
     * Is this instance can pass in the matching of empty strings?
     * 
     * @param state
     *            The emptiness state.
     */
    public void setEmptiness(boolean state) {
        isEmptiness = state;
    }

    /**
     * Is this instance can pass in the matching of empty strings?
     * 
     * @return true if so, or false otherwise.
     */
    public boolean isEmptiness() {
        return isEmptiness;
    }

    /**
     * Gets the fields count of the holding pattern/s.
     * 
     * @return The count of the {@link #getPattern()} {@code Format[]} array.
     */
    public int getCurrentPatternFieldsCount() {
        // Counts format elements in pattern order, so an argument used twice counts twice. For
        // "{0} {1} {0}" this gives 3, while getCurrentPatternFieldsByIndexCount gives 2 (highest
        // index plus one). The main pattern must be set.
        return getPattern().getFormats().length;
    }

    /**
     * Gets the fields count of the holding pattern/s, using {@link MessageFormat#getFormatsByArgumentIndex()}.
     * 
     * @return The count of the {@link #getPattern()} {@code Format[]} array.
     */
    public int getCurrentPatternFieldsByIndexCount() {
        return getPattern().getFormatsByArgumentIndex().length;
    }

    /**
     * Tries to parse the given string. The given string against the {@link #getPattern()}, then all the {@link #getSeconderyPatternsCount()} secondery patterns.
     * 
     * @param entry
     *            The string to parse.
     * @return The parsed objects or null if the parsing failed. It will return only after the parsing of the last pattern.
     */
    public Object[] parseForPattern(String entry) {
        // The main pattern comes first, then the secondary patterns in array order, and the first
        // non-null result wins, so array order sets priority. If no main pattern is set, that
        // attempt fails inside the helper and only the secondary patterns decide the result.
        Object[] result = parseForPattern(entry, getPattern());

        int i = 0;
        while (result == null && i < getSeconderyPatternsCount()) {
            result = parseForPattern(entry, getSeconderyPatternAt(i));
            i++;
        }

        return result;
    }

    /**
     * Tries to parse the given string against a {@link MessageFormat} pattern.
     * 
     * @param entry
     *            The string to parse.
     * @param format
     *            The {@link MessageFormat} to use.
     * @return The parsed objects or null if the parsing failed.
     */
    private Object[] parseForPattern(String entry, MessageFormat format) {
        try {
            // MessageFormat.parse throws ParseException when the text does not match. Every
            // exception, including one from a null entry or format, becomes null here, so null
            // always means no match and carries no reason.
            return format.parse(entry);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Tries to parse the given string against the partial check {@link #getPartialPattern()}, then all the {@link #getSeconderyPartialPatternsCount()} secondery
     * partial patterns.
     * 
     * @param entry
     *            The string to parse.
     * @return The parsed objects or null if the parsing failed. It will return only after the parsing of the last pattern.
     */
    public Object[] parseForPartialPattern(String entry) {
        try {
            // With no partial pattern set, null is returned at once and the secondary partial
            // patterns are never tried.
            if (isUsedPartialPattern()) {
                Object[] result = parseForPattern(entry, getPartialPattern());

                int i = 0;
                while (result == null && i < getSeconderyPartialPatternsCount()) {
                    result = parseForPattern(entry, getSeconderyPartialPatternAt(i));
                    i++;
                }

                return result;
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Tries to parse the given string against the partial check {@link #getPartialEndPattern()}, then all the {@link #getSeconderyPartialEndPatternsCount()}
     * secondery partial end patterns.
     * 
     * @param entry
     *            The string to parse.
     * @return The parsed objects or null if the parsing failed. It will return only after the parsing of the last pattern.
     */
    public Object[] parseForPartialEndPattern(String entry) {
        try {
            // With no partial end pattern set, null is returned at once and the secondary partial
            // end patterns are never tried.
            if (isUsedPartialEndPattern()) {
                Object[] result = parseForPattern(entry, getPartialEndPattern());

                int i = 0;
                while (result == null && i < getSeconderyPartialEndPatternsCount()) {
                    result = parseForPattern(entry, getSeconderyPartialEndPatternAt(i));
                    i++;
                }

                return result;
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Gets the extended Zalmerio Formats attached to {@link MessageFormat#setFormatByArgumentIndex(int, java.text.Format)} of the used patterns of this instance.
     * @return The extended Formats list related to the  used patterns/partial patterns of this instance.
     */
	public ZalmerioFormat[] getZalmerioFormats() {
		return zalmerioFormats;
	}

	/**
	 * Sets the extended formats for the used patterns of this parser.
	 * This call frequently used together with {@link #setPattern(String)} and related members of this patterns. 
	 * @param zalmerioFormats The new zalmerio formats.
	 */
	public void setZalmerioFormats(ZalmerioFormat[] zalmerioFormats) {
		// Replaces the list and re-attaches it to every existing pattern, partial ones included.
		// An index that the new list no longer covers keeps the format attached earlier, because
		// setting a format never clears one.
		this.zalmerioFormats = zalmerioFormats;
    	updateZalmerioFormats(pattern);
    	updateZalmerioFormats(partialPattern);
    	updateZalmerioFormats(partialEndPattern);
		
    	if (seconderyPatterns!=null){
    		for (int i = 0; i < seconderyPatterns.length; i++) {
    			updateZalmerioFormats(seconderyPatterns[i]);
    		}
    	}
    	
    	if (seconderyPartialPatterns!=null){
    		for (int i = 0; i < seconderyPartialPatterns.length; i++) {
    			updateZalmerioFormats(seconderyPartialPatterns[i]);
    		}
    	}
    	
    	if (seconderyPartialEndPatterns!=null){
    		for (int i = 0; i < seconderyPartialEndPatterns.length; i++) {
    			updateZalmerioFormats(seconderyPartialEndPatterns[i]);
    		}
    	}
	}

	/**
     * Sets the secondery partial end temporary patterns for the next check of the incoming strings (in case of the primary partial end pattern failure).
     * 
     * @param patternsStr
     *            The temporary new patterns to check against.
     */
    public void setSeconderyPartialEndPatterns(String[] patternsStr) {
	seconderyPartialEndPatterns = new MessageFormat [patternsStr.length];

	for (int i = 0; i < seconderyPartialEndPatterns.length; i++) {
	    seconderyPartialEndPatterns[i] = createPattern(patternsStr[i]);
	}
    }


    /**
     * Sets the secondery partial temporary patterns for the next check of the incoming strings (in case of the primary partial pattern failure).
     * 
     * @param patternsStr
     *            The temporary new patterns to check against.
     */
    public void setSeconderyPartialPatterns(String[] patternsStr) {
	seconderyPartialPatterns = new MessageFormat[patternsStr.length];

	for (int i = 0; i < seconderyPartialPatterns.length; i++) {
	    seconderyPartialPatterns[i] = createPattern(patternsStr[i]);

	}
    }
    
    /**
     * How many partial secondery patterns are contained in this parser, excluding the main patterns.
     * 
     * @return The number of patterns to check for same incoming strings.
     */
    public int getSeconderyPartialPatternsCount() {
	return seconderyPartialPatterns.length;
    }

    /**
     * Gets a partial secondery pattern.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The secondery pattern of the index.
     */
    public MessageFormat getSeconderyPartialPatternAt(int index) {
	return seconderyPartialPatterns[index];
    }

    /**
     * Gets a string representation of a secondery parial patterns.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The string representation of secondery pattern of the index.
     */
    public String getSeconderyPartialPatternStrAt(int index) {
	return seconderyPartialPatterns[index].toPattern();
    }


    /**
     * How many parial secondery end patterns are contained in this parser, excluding the main patterns.
     * 
     * @return The number of patterns to check for same incoming strings.
     */
    public int getSeconderyPartialEndPatternsCount() {
	return seconderyPartialEndPatterns.length;
    }

    /**
     * Gets a partial secondery pattern.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The secondery pattern of the index.
     */
    public MessageFormat getSeconderyPartialEndPatternAt(int index) {
	return seconderyPartialEndPatterns[index];
    }

    /**
     * Gets a string representation of a secondery parial end patterns.
     * 
     * @param index
     *            The index of the secondery pattern to check against.
     * @return The string representation of secondery pattern of the index.
     */
    public String getSeconderyPartialEndPatternStrAt(int index) {
	return seconderyPartialEndPatterns[index].toPattern();
    }

}
