package zalmerio.eye.data.util;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * This class is responsible for holding and parsing a priori given input string that match one of (several) patterns.
 * <br><br>
 * Its structure consists of a few sub pattern parsers {@link SubPatternParser} that will be used to match incoming input strings.
 * <br>For do that one should use one of the {@link #acceptForCurrentSubPattern(String)},{@link #getCurrentSubPatternParser()},
 * {@link #nextPoistion()},{@link #getPrevSubPatternParser()},{@link #getNextSubPatternParser()} functions in order to check if the parsing succeed or not.
 * <br>An optional use of {@link #reset()} or {@link #startFromLastPosition()} can restart the parsing from some known sub patterns.
 * <br>More functions exist for geting the internal sub parsers and patterns for enabling a fine control on the parsing process.
 * <br><br>
 *  Optionally, {@link DataPatternTransformer} can do a final conversion of the data to a different format.
 */
public class PatternsParser {

    /** The XML Tag name for configuration purpose. */
    public static final String PATTERNS_PARSER_TAG = "PatternsParser";
    /**
     * An optional ID which describe this pattern.
     */
    public static final String ID_ATT = "id";
    /** An Zalmerio pattern that specifies the field of the resulted record */
    public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
    /** The ID of this log pattern. */
    protected String id;
    /** Sub patterns to match against the current incoming input. */
    protected SubPatternParser[] subPatterns = null;
    /** An Zalmerio pattern that specifies the final format of the resulted record */
    protected String zalmerioPattern = "";
    /** The position of the current sub pattern parser. */
    protected int position = 0;
    /** A flag to specify that the current sub pattern parser presents a next loop. */
    protected boolean isNextLoop = false;
    /** The total fields count of all patterns. */
    protected int totalFieldsCount = 0;
    /** Optional final transformer to change the output data */
    protected DataPatternTransformer transformer;

    /**
     * Creates a new Patterns parser without any sub parsers.
     */
    public PatternsParser() {
        // An empty array rather than null, so the count and the loops over sub patterns work
        // before any configuration.
        subPatterns = new SubPatternParser[0];
    }

    /**
     * Sets the configuration for this instance.
     * 
     * @param elem
     *            The XML element holds the configuration.
     */
    public void setConfiguration(Element elem) {
        String attr = elem.getAttribute(ID_ATT);
        if (attr != null & attr.length() > 0)
            setID(attr);
        attr = elem.getAttribute(ZALMERIO_PATTERN_ATT);
        if (attr != null & attr.length() > 0)
            setZalmerioPattern(attr);

        // Each child element becomes parser i in document order, and that order is the cycle that
        // position steps through. Configurator builds the instance, so the element may name a
        // subclass, which then reads its own settings from the same element.
        List list = XMLUtil.getChildsElementsByTagName(elem, SubPatternParser.SUB_PATTERN_TAG);
        SubPatternParser[] newSubPatterns = new SubPatternParser[list.size()];

        for (int i = 0; i < newSubPatterns.length; i++) {
            Element e = (Element) list.get(i);
            newSubPatterns[i] = (SubPatternParser) Configurator.createInstance("PATTERNS_PARSER", e);
            newSubPatterns[i].setConfiguration(e);
        }

        // setSubPatterns also sets position back to 0, clears isNextLoop and recounts fields, so
        // reconfiguring restarts any parsing in progress.
        setSubPatterns(newSubPatterns);
        // The transformer is read after the sub patterns. setTransformer recounts fields, so the
        // total ends up including the transformer's extra columns.
        Element tranElem = XMLUtil.getFirstElementByTagName(elem, "DataPatternTransformer");

        if (tranElem != null) {
            DataPatternTransformer tran = (DataPatternTransformer) Configurator.createInstance(tranElem);
            tran.setConfiguration(tranElem);
            setTransformer(tran);
        }

    }

    /**
     * Gets the configuration of this instance over a new created {@see Element} within the given {@see Document}.
     * 
     * @param doc
     *            The document factory of the XML elements.
     * @return The new configuration {@see Element} to be represented in XML format.
     */
    public Element getConfiguration(Document doc) {
        // Sub patterns are written before the transformer. Attributes are written only when
        // non-null.
        Element elem = doc.createElement(PATTERNS_PARSER_TAG);

        if (getID() != null)
            elem.setAttribute(ID_ATT, getID());
        if (getZalmerioPattern() != null)
            elem.setAttribute(ZALMERIO_PATTERN_ATT, getZalmerioPattern());

        for (int i = 0; i < getSubPatternsCount(); i++)
            elem.appendChild(getSubPatternAt(i).getConfiguration(doc));
        if (transformer != null)
            elem.appendChild(transformer.getConfiguration(doc));

        return elem;
    }

    /**
     * Sets the sub parser for this instance. each pattern creates a parser. This should be in the same order of mapping of each pattern to a parser
     * (pattern[i] will create parser[i]).
     * 
     * @param newSubPatterns
     *            The new sub parsers that are used for parsing the next input.
     */
    public void setSubPatterns(SubPatternParser[] newSubPatterns) {
        // Null is replaced by an empty array, so subPatterns is never null.
        if (newSubPatterns != null)
            subPatterns = newSubPatterns;
        else
            subPatterns = new SubPatternParser[0];

        setPosition(0);
        setIsNextLoop(false);
        updateTotalFieldsCount();
    }

    /**
     * Updates the total fields count for the holding patterns.
     */
    private void updateTotalFieldsCount() {
        // The total is the sum of each sub pattern's format count plus the transformer's extra
        // columns. For example, sub patterns with 3 and 2 fields and a transformer adding 1 column
        // give 6. This is a cached value: both setters refresh it, but a later change to a sub
        // pattern's own pattern does not.
        totalFieldsCount = 0;
        for (int i = 0; i < getSubPatternsCount(); i++) {
            totalFieldsCount += getSubPatternAt(i).getCurrentPatternFieldsCount();
        }
    	if(getTransformer()!=null){
    		totalFieldsCount+=getTransformer().getExtraColumns();
    	}

    }

    /**
     * Gets The total fields count for the holding patterns.
     * 
     * @return The total fields count.
     */
    public int getTotalFieldsCount() {
        return totalFieldsCount;
    }

    /**
     * Gets the fields count for the current sub pattern parser.
     * 
     * @return The current fields count.
     */
    public int getCurrentPatternFieldsCount() {
        // Position must be in range, or the null from getSubPatternAt is dereferenced here.
        return getSubPatternAt(getPosition()).getCurrentPatternFieldsCount();
    }

    /**
     * Sets the internal current sub parser state to the original state according to the holding pattern parser.
     */
    public void reset() {
        // Only the cursor is rewound; sub patterns, field total and transformer stay.
        setPosition(0);
        setIsNextLoop(false);
    }

    /**
     * Sets the ID of this Pattern.
     * 
     * @param id
     *            The new ID.
     */
    public void setID(String id) {
        this.id = id;
    }

    /**
     * Gets the ID of this Pattern.
     * 
     * @return The ID.
     */
    public String getID() {
        return id;
    }

    /**
     * Sets the Zalmerio pattern.
     * 
     * @param pattern
     *            The new Zalmerio pattern.
     */
    public void setZalmerioPattern(String pattern) {
        zalmerioPattern = pattern;
    }

    /**
     * returns Zalmerio pattern
     * @return The Zalmerio pattern.
     */
    public String getZalmerioPattern() {
        return zalmerioPattern;
    }

    /**
     * Gets the sub pattern parsers count of this instance.
     * 
     * @return The count of the sub pattern parsers.
     */
    public int getSubPatternsCount() {
        return subPatterns.length;
    }

    /**
     * Gets a specific paterns parser within the range of internal pattern parsers, or null in case of invalid index.
     * 
     * @param index
     *            The sequence of the pattern.
     * @return The sub pattern parser that matches the index, or null in case of invalid index.
     */
    public SubPatternParser getSubPatternAt(int index) {
        // An out-of-range index, including -1 from an empty list, gives null instead of an
        // exception.
        if (index >= 0 && index < subPatterns.length)
            return subPatterns[index];
        else
            return null;
    }

    /**
     * Sets the current sub pattern parser to be the {@link #getCurrentSubPatternParser()} or {@link #getPrevSubPatternParser()} of the first
     * internal sub parser.
     */
    public void startFromLastPosition() {
        // Position becomes the last index, so the next nextPoistion wraps to 0 and toggles
        // isNextLoop. With no sub patterns it becomes -1.
        setPosition(getSubPatternsCount() - 1);
        setIsNextLoop(false);

    }

    /**
     * @return The current internal position.
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets the current internal position. No change is made on the {@link #isNextLoop()}.
     * 
     * @param position
     *            The new internal position.
     */
    public void setPosition(int position) {
        // There is no range check. A value outside 0 to count-1 makes getCurrentSubPatternParser
        // return null.
        this.position = position;
    }

    /**
     * Shifts the internal sub parser to the next {@link #getNextSubPatternParser()}. If the current sub parser is the last of the list, then switching to the first
     * sub pattern and {@link #isNextLoop()} is toggled.
     */
    public void nextPoistion() {
        // Forward steps wrap and toggle the flag. With 3 parsers, positions run 0, 1, 2, 0, and
        // isNextLoop flips on the step from 2 to 0.
        setPosition(getNextPoistion(true));
    }

    /**
     * Shifts the internal sub parser to the {@link #getPrevSubPatternParser()}. If the current sub parser is the first of the list, then switching to the last
     * sub pattern and {@link #isNextLoop()} is toggled.
     */
    public void prevPoistion() {
        setPosition(getPrevPosition(true));
    }

    /**
     * Returns the previous position of the current sub parser. If the current sub parser is the first of the list, then switching to the last sub pattern and
     * optionally the {@link #isNextLoop()} is toggled.
     * 
     * @param setLoop
     *            Set this to keep the {@link #isNextLoop()} check.
     * @return The index of the previous sub parser.
     */
    private int getPrevPosition(boolean setLoop) {
        // Moving back from the first parser wraps to the last. The flag is toggled rather than
        // set, so a forward wrap followed by a backward wrap restores it.
        if (getPosition() == 0) {
            if (setLoop)
                setIsNextLoop(!isNextLoop());
            return getSubPatternsCount() - 1;
        } else
            return getPosition() - 1;
    }

    /**
     * Returns the next position of the current sub parser. If the current sub parser is the last of the list, then switching to the first sub pattern and
     * optionally the {@link #isNextLoop()} is toggled.
     * 
     * @param setLoop
     *            Set this to keep the {@link #isNextLoop()} check.
     * @return The index of the next sub parser.
     */
    public int getNextPoistion(boolean setLoop) {
        // With setLoop false this only computes an index, which lets the peek methods look ahead
        // without disturbing isNextLoop.
        if (getPosition() == getSubPatternsCount() - 1) {
            if (setLoop)
                setIsNextLoop(!isNextLoop());
            return 0;
        } else
            return getPosition() + 1;
    }

    /**
     * Returns true if the given input matches the {@link #getCurrentSubPatternParser()}, otherwise returns false.
     * 
     * @param entry
     *            The input to check for.
     * @return true of false as described.
     */
    public boolean acceptForCurrentSubPattern(String entry) {
        // Only the current parser is tried: its main pattern, then its secondary patterns.
        // Position is left for the caller to advance. Any non-null parse result counts as a match.
        if (getCurrentSubPatternParser().parseForPattern(entry) != null)
            return true;
        else
            return false;

    }

    /**
     * Returns the current sub pattern parser.
     * 
     * @return The current sub pattern parser.
     */
    public SubPatternParser getCurrentSubPatternParser() {
        return getSubPatternAt(getPosition());
    }

    /**
     * Returns the sub pattern parser.
     * 
     * @return The next sub pattern parser.
     */
    public SubPatternParser getNextSubPatternParser() {
        // Peeks only: neither position nor isNextLoop changes.
        return getSubPatternAt(getNextPoistion(false));
    }

    /**
     * Returns the sub pattern parser.
     * 
     * @return The previous sub pattern parser.
     */
    public SubPatternParser getPrevSubPatternParser() {
        // Peeks only: neither position nor isNextLoop changes.
        return getSubPatternAt(getPrevPosition(false));
    }

    /**
     * Parsed the given string against a specific sub pattern, and returns the parsed objects.
     * 
     * @param entry
     *            The string to parse.
     * @param pattern
     *            The sub pattern parser to use.
     * @return The parsed objects.
     */
    public Object[] parseForPattern(String entry, SubPatternParser pattern) {
        return pattern.parseForPattern(entry);
    }

    /**
     * Parsed the given string against a specific pattern, and returns the parsed objects.
     * 
     * @param entry
     *            The string to parse.
     * @param pattern
     *            The pattern to parse against. This pattern is used to build a temporary sub pattern parser.
     * @return The parsed objects.
     */
    public Object[] parseForPattern(String entry, String pattern) {
        // A throwaway parser for a single call. It has no secondary patterns and no Zalmerio
        // formats, so only the given pattern is tried.
        return parseForPattern(entry, new SubPatternParser(pattern));
    }

    /**
     * sets the isNextLoop flag
     * 
     * @param state
     *            This flag tells the state of the {@link #getPosition()} respected to the {@link #isNextLoop()} ().
     */
    public void setIsNextLoop(boolean state) {
        isNextLoop = state;
    }

    /**
     * @return If during the preiovus {@link #nextPoistion()} method there was a switch between the last sub pattern index to be the first.
     */
    public boolean isNextLoop() {
        return isNextLoop;
    }

	/**
	 * Sets the final data transformer and updates the total fields count.
	 * 
	 * @param transformer
	 *            The new transformer, may be null.
	 */
	public void setTransformer(DataPatternTransformer transformer) {
		this.transformer = transformer;
		// Recount, because the transformer's extra columns are part of the total. Passing null
		// removes them.
		updateTotalFieldsCount();
	}

	/**
	 * @return The final data transformer, or null if none is set.
	 */
	public DataPatternTransformer getTransformer() {
		return transformer;
	}

    /**
     * @param args
     */
    public static void main(String[] args) throws Exception {
        String text = "[a] [b] this is a test";
        System.out.println("str = (" + text + ")");
      
        // Demonstration only: parses a line against a three-argument pattern and prints how many
        // values came back.
        ZalmerioMessageFormat test = new ZalmerioMessageFormat("[{0}] [{1}] {2}");
        Object[] result = test.parse(text);
        System.out.println("result = " + result.length);
       
    }

}
