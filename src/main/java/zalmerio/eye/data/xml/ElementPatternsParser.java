/*
 * Turns one XML element into a flat row of values by running several SubElementPatternParser
 * instances against it, and writes a row back into an element the same way. The row width is the
 * sum of the sub-patterns' field counts plus the extra columns of an optional
 * DataPatternTransformer. That width is cached and refreshed whenever the sub-patterns or the
 * transformer are replaced.
 */
package zalmerio.eye.data.xml;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ElementPatternsParser implements Cloneable {
	public static final String ELEMENT_PATTERNS_PARSER_TAG = "ElementPatternsParser";
	
	protected SubElementPatternParser[] subPatterns = null;
	protected int totalFieldsCount = 0;
	protected Object defaultDataObj;
	protected DataPatternTransformer transformer;
	
	
	public ElementPatternsParser() {
		subPatterns = new SubElementPatternParser[0];
	}
	
	public void setConfiguration(Element elem) {
		List list = XMLUtil.getChildsElementsByTagName(elem, SubElementPatternParser.SUB_ELEMENT_PATTERN_TAG);
		SubElementPatternParser[] newSubPatterns = new SubElementPatternParser[list.size()];
		for(int i = 0; i < newSubPatterns.length; i++) {
			Element e = (Element)list.get(i);
			// The instance comes from Configurator.createInstance with the child element and is
			// then configured from that same element.
			newSubPatterns[i] = (SubElementPatternParser)Configurator.createInstance("PATTERNS_PARSER", e);
			newSubPatterns[i].setConfiguration(e);
		}		
		setSubElementPatterns(newSubPatterns);
		
		Element tranElem = XMLUtil.getFirstElementByTagName(elem, "DataPatternTransformer");
		if(tranElem != null) {
			DataPatternTransformer tran = (DataPatternTransformer)Configurator.createInstance(tranElem);
			tran.setConfiguration(tranElem);
			setTransformer(tran);
		}
	}
	
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(ELEMENT_PATTERNS_PARSER_TAG);
		for(int i = 0; i < getSubPatternsCount(); i++) {
			elem.appendChild(getSubPatternAt(i).getConfiguration(doc));
		}
		if(transformer != null) {
			elem.appendChild(transformer.getConfiguration(doc));
		}
		return elem;
	}
	
	/**
	 * With sub-patterns of 2 and 3 fields and a transformer reporting 1 extra column, the width is
	 * 6. The cache does not follow later changes to a sub-pattern's own pattern, so call this
	 * again after such a change.
	 */
	public void updateTotalFieldsCount() {
		totalFieldsCount = 0;
		for(int i = 0; i < getSubPatternsCount(); i++) {
			totalFieldsCount += getSubPatternAt(i).getCurrentPatternFieldsCount();
		}
		if(getTransformer() != null) {
			totalFieldsCount += getTransformer().getExtraColumns();
		}
	}
	
	public int getTotalFieldsCount() {
		return totalFieldsCount;
	}
	
	public void setSubElementPatterns(SubElementPatternParser[] newSubPatterns) {
		if(newSubPatterns != null) {
			subPatterns = newSubPatterns;
		}
		else {
			subPatterns = new SubElementPatternParser[0];
		}
		updateTotalFieldsCount();
	}
	
	public int getSubPatternsCount() {
		return subPatterns.length;
	}
	
	public SubElementPatternParser getSubPatternAt(int index) {
		if(index >= 0 && index < subPatterns.length) {
			return subPatterns[index];
		}
		else {
			return null;
		}
	}
	
	public void setDefaultDataObject(Object obj) {
		this.defaultDataObj = obj;
	}
	
	public Object getDefaultDataObj() {
		return defaultDataObj;
	}

	public void setTransformer(DataPatternTransformer transformer) {
		this.transformer = transformer;
		updateTotalFieldsCount();
	}

	public DataPatternTransformer getTransformer() {
		return transformer;
	}
	
	/**
	 * Every slot starts as the default object. The transformer is not applied here.
	 */
	public Object[] parseForElementPattern(Element elem) {
		Object[] data = new Object[getTotalFieldsCount()];
		Arrays.fill(data, getDefaultDataObj());
		Object[] newData = null;
		for(int i = 0; i < getSubPatternsCount(); i++) {
			newData = getSubPatternAt(i).parseForElementPattern(elem);
			if(newData != null) {
				mergeData(data, newData);
			}
		}
		return data;
	}
	
	/**
	 * Copies only non-null entries, position by position from index 0. A later sub-pattern's value
	 * therefore overwrites an earlier one at the same index, and a null leaves the existing value
	 * in place.
	 */
	protected void mergeData(Object[] data, Object[] newData) {
		for(int i = 0; i < newData.length; i++) {
			if(newData[i] != null) {
				data[i] = newData[i];
			}
		}
	}
	
	/**
	 * Because && short-circuits, once one sub-pattern returns false the later ones are not called,
	 * while earlier ones have already rewritten their values.
	 */
	public boolean toZalmeRioElement(Element elem) {
		boolean result = true;
		for(int i = 0; i < getSubPatternsCount(); i++) {
			result = result && getSubPatternAt(i).toZalmeRioElement(elem);
		}
		return result;
	}
	
	
	/**
	 * The sub-pattern array and each sub-pattern are cloned, while the transformer and default
	 * object stay shared with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
        ElementPatternsParser parser = (ElementPatternsParser)super.clone();
        parser.subPatterns = new SubElementPatternParser[subPatterns.length];
        for(int i = 0; i < subPatterns.length; i++) {
        	parser.subPatterns[i] = (SubElementPatternParser)subPatterns[i].clone();
        }
        return parser;
    }
	
    /**
     * The local count tracks each sub-pattern's offset in the row. With counts 2 and 3 and row [a,
     * null, c, d, e], slots 0 to 1 hold a null so the first sub-pattern is skipped, while slots 2
     * to 4 are full so the second runs. Each sub-pattern receives the whole array, not its slice.
     */
    public void formatElementPattern(Element elem, Object[] objects) {
    	int totalFieldsCount = 0;
    	for(int i = 0; i < getSubPatternsCount(); i++) {
    		int count = getSubPatternAt(i).getCurrentPatternFieldsCount();
    		if(canBeUsedForFormat(objects, totalFieldsCount, totalFieldsCount + count)) {
    			getSubPatternAt(i).formatElementPattern(elem, objects);
    		}
			totalFieldsCount = totalFieldsCount + count;
    	}
	}
    
    private boolean canBeUsedForFormat(Object[] objects, int start, int end) {
    	for(int i = start; i < end; i++) {
    		if(objects[i] == null) return false;
    	}
    	return true;
    }

}
