/*
 * Aggregates FunctionResult entries, each a function key paired with a data string, kept in a list
 * in insertion order and in a map keyed by function key. The XML round trip works as in the other
 * aggregates, here with "FunctionResult" child elements. write emits one line per entry with eight
 * fields and no total or timestamp. removeOther trims the entries down to a single function's
 * result.
 */
package zalmerio.eye.reports.agg.result;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AggTimeFunctionResult extends AggTimeCaseResult {
	
	
	protected List functions = new ArrayList();
	protected HashMap functionsMap = new HashMap();
	
	/**
	 * Set by the constructor or by setDim and read by getKey. It is not written to the XML or to
	 * the text lines.
	 */
	protected String key;	
	
public static final String AGG_TIME_FUNCTIONS_RESULT_CLASS_KEY = "4";

	public AggTimeFunctionResult() {
        super();
    }
	
	public AggTimeFunctionResult(String key) {
        super();
        this.key = key;
    }


    /**
     * Parsed entries are appended to any already held, with no check for duplicates.
     */
    public void setConfiguration(Element elem) {
		if (elem == null) {
			return;
		}
		
		super.setConfiguration(elem);
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "FunctionResult");
		for(int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			FunctionResult result = new FunctionResult();
			result.setConfiguration(e);
			
			addFunctionResult(result);
		}
	}
	
	
	public Element getConfiguration(Document doc) {
		
		Element e = super.getConfiguration(doc);
		
		for(int i = 0; i < functions.size(); i++) {
			FunctionResult result = (FunctionResult)functions.get(i);
			
			Element elem = result.getConfiguration(doc);
			
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		
		return e;
	}
	
/**
 * Each line holds the class key ("default"), the parent or "-", start, end, the frame key or "-",
 * the function key, the data and a closing "-". A null function key or null data prints as "null"
 * through string concatenation.
 */
public void write(OutputStream os, String parentId) throws Exception {
		
		String sep = "*;*";

		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < functions.size(); i++) {
			FunctionResult result = (FunctionResult)functions.get(i);
			
			sb.append(getClassKey() + sep);
			sb.append((parentId != null ? parentId : "-") + sep);
			sb.append(getStartTime() + sep);
			sb.append(getEndTime() + sep);
			sb.append((getFrameKey() != null ? getFrameKey() : "-") + sep);
			sb.append((result.getFunctionKey()) + sep);
			sb.append((result.getData()) + sep);
			sb.append("-");
			sb.append("\n");
		}
		
		String enc = getEncoding();
		byte[] bytes = (enc == null ? sb.toString().getBytes() : sb.toString().getBytes(enc));
		
		os.write(bytes);
	}
	

	public List getFunctions() {
		return functions;
	}
	
	public void setFunctions(List functions) {
		this.functions = functions;
	}
	
	public FunctionResult[] getFunctionResults() {
		return (FunctionResult[])functions.toArray(new FunctionResult[functions.size()]);
	}
	
	public FunctionResult getFunctionResultByKey(String key) {
		return (FunctionResult)functionsMap.get(key);
	}
	
	
	public void addFunctionResult(String functionKey, String data) {
		addFunctionResult(new FunctionResult(functionKey, data));
	}
	
	/**
	 * For a repeated function key the list keeps both entries but the map keeps only the later
	 * one.
	 */
	public void addFunctionResult(FunctionResult result) {
		functions.add(result);
		functionsMap.put(result.getFunctionKey(), result);
	}
	
	

	public String getKey() {
		return key;
	}

	/**
	 * Despite its name, this setter assigns the key field.
	 */
	public void setDim(String dim) {
		this.key = dim;
	}
	
	public String getClassKey() {
		return "default";
	}

	/**
	 * Keeps only the result of the given function, if present.
	 */
	public void removeOther(String functionKey) {
		// When the key is absent nothing changes. For example, with entries A, B and C,
		// removeOther("B") leaves only B, and removeOther("Z") leaves all three.
		FunctionResult result = getFunctionResultByKey(functionKey);
		if (result != null) {
			functions.clear();
			functionsMap.clear();
			// Adding the kept entry back through addFunctionResult rebuilds the list and the map
			// together.
			addFunctionResult(result);
		}
	}
	

}
