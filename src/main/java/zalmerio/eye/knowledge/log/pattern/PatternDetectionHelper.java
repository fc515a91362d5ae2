package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import zalmerio.eye.knowledge.log.pattern.types.PatternBlockValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternDateValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternLiteralValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternNumberValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternPriorityValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternStringValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTabValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTextValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternTimestampValue;
import zalmerio.eye.knowledge.log.pattern.types.PatternValue;

/**
 * regroup usefull methods for pattern detection
 * 
 *
 */
public class PatternDetectionHelper {
	
	/**
	 * create simple pattern node for text
	 * @param txt
	 * @return
	 */
	public static PatternNode createPatternNode(String txt){
		// Only the segment token is set, so the node has no pattern value and getPatternType
		// returns null for it.
		PatternNode result = new PatternNode();
		result.setSegmentToken(txt);
		return result;
	}

	/**
	 * create simple pattern node for text and pattern value type. see PatternValue
	 * @param txt
	 * @param type
	 * @return
	 */
	public static PatternNode createPatternNode(String txt, String type){
		return createPatternNode(txt, type, null);
	}
	
	/**
	 * create simple pattern node for text, pattern value type and pattern name. see PatternValue
	 * @param txt
	 * @param type
	 * @param patternName
	 * @return
	 */
	public static PatternNode createPatternNode(String txt, String type, String patternName){
		PatternNode result = createPatternNode(txt);
		PatternValue value = createPatternValue(txt, type, patternName);
		result.setPatternValue(value);
		return result;
	}
	
	/**
	 * create a pattern value node. see PatternValue
	 * @param txt
	 * @param type
	 * @param patternName
	 * @return
	 */
	public static PatternValue createPatternValue(String txt, String type, String patternName){
		// A null or unrecognised type yields null, and the name is then never applied. Only
		// "literal" and "date" pass the text on; the other types ignore it.
		PatternValue value = null;
		if(type != null){
			if(type.equals("literal")){
				value = new PatternLiteralValue(txt);
			}
			else if(type.equals("text")){
				value = new PatternTextValue();
			}
			else if(type.equals("string")){
				value = new PatternStringValue();
			}
			else if(type.equals("number")){
				value = new PatternNumberValue();
			}
			else if(type.equals("date")){
				value = new PatternDateValue(txt);
			}
			else if(type.equals("tab")){
				value = new PatternTabValue();
			}
			else if(type.equals("priority")){
				value = new PatternPriorityValue();
			}
			else if(type.equals("block")){
				value = new PatternBlockValue();
			}
			else if(type.equals("timestamp")){
				value = new PatternTimestampValue();
			}
		}
		// Unlike the date and timestamp builders, an empty name is applied here as well.
		if(value != null && patternName != null){
			value.setName(patternName);
		}
		return value;
	}
	
	/**
	 * create pattern node based on date format and value locale
	 * @param txt
	 * @param pattern
	 * @param locale
	 * @param patternName
	 * @return
	 */
	public static PatternNode createPatternDateNode(String txt, String pattern, Locale locale, String patternName){
		PatternNode result = createPatternNode(txt);
		PatternDateValue value = new PatternDateValue(pattern);
		if(locale != null){
			// Only the language code is kept. For example, en_US is stored as "en", and country
			// and variant are dropped.
			value.setLocaleId(locale.getLanguage());
		}
		if(patternName != null && patternName.length() > 0){
			value.setName(patternName);
		}
		result.setPatternValue(value);
		return result;
	}
	
	public static PatternNode createPatternTimestampNode(String txt, String pattern, Locale locale, String patternName, long product){
		PatternNode result = createPatternNode(txt);
		PatternTimestampValue value = new PatternTimestampValue(pattern);
		if(locale != null){
			value.setLocaleId(locale.getLanguage());
		}
		if(patternName != null && patternName.length() > 0){
			// An empty name is skipped, so the value keeps whatever name it was given when it was
			// created.
			value.setName(patternName);
		}
		value.setProduct(product);
		result.setPatternValue(value);
		return result;
	}
	
	/**
	 * create pattern node for list of priorities
	 * @param txt
	 * @param priority
	 * @return
	 */
	public static PatternNode createPatternPriorityNode(String txt, String priority){
		PatternNode result = createPatternNode(txt);
		PatternPriorityValue value = new PatternPriorityValue(priority);
		result.setPatternValue(value);
		return result;
	}
	
	
	/**
	 * create pattern block
	 * @param txt
	 * @param pair
	 * @return
	 */
	public static PatternNode createPatternBlockNode(String txt, PatternPair pair){
		PatternNode result = createPatternNode(txt);
		PatternBlockValue value = new PatternBlockValue();
		// The pair must not be null. Both halves are copied into the block value at creation time.
		value.setFirst(pair.getFirst());
		value.setSecond(pair.getSecond());
		result.setPatternValue(value);
		return result;
	}
	
	/**
	 * return recursively all the node of a specific type of the pattern tree
	 * @param node
	 * @param type
	 * @return
	 */
	public static PatternNode[] getPatternNodesByType(PatternNode node, String type){
		// This walks depth-first. The node itself comes first, then every alternative in option
		// order, not just the first one that rendering uses.
		List list = new ArrayList();
		String nodeType = node.getPatternType();
		if(nodeType != null && nodeType.equals(type)){
			list.add(node);
		}
		for(int i=0;i<node.getOptionsCount();i++){
			List l = node.getOptionAt(i);
			for(int j=0;j<l.size();j++){
				PatternNode n = (PatternNode)l.get(j);
				PatternNode[] arr = getPatternNodesByType(n, type);
				if(arr != null){
					for(int k=0;k<arr.length;k++){
						list.add(arr[k]);
					}
				}
			}
		}
		
		// When nothing matches, this returns an empty array, never null.
		return (PatternNode[]) list.toArray(new PatternNode[list.size()]);
	}
	
}
