/*
 * Case result holding a list of function results plus per-function expression info keyed by
 * function key. Its basic configuration reads and writes both kinds as child elements, and
 * removeOther narrows this result and each of its time frames down to one function. The write
 * methods emit one separator-delimited text line per function result, built from the case's id,
 * name, times and the caller's parent id. The file helpers name the files such lines go to.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class AggFunctionResult extends AggCaseResult {
	
	protected List functions = new ArrayList();
	
	protected HashMap functionsInfo = new HashMap ();
	
	public AggFunctionResult() {
		
	}
	
	/**
	 * Time frames of this case are created as AggTimeFunctionResult objects carrying this case's
	 * id.
	 */
	protected AggTimeCaseResult createTimeResult () {
		return new AggTimeFunctionResult(getId());
	}
	
	public void setBasicConfiguration (Element elem) {
		super.setBasicConfiguration(elem);
		// Both collections are filled by appending, so existing entries stay, and an info whose
		// key is already known replaces the earlier one.
		List list = XMLUtil.getChildsElementsByTagName (elem, "FunctionExpInfo");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			LogFunctionExpressionInfo info = new LogFunctionExpressionInfo();
			info.setConfiguration(e);
			addFunctionInfo (info);
		}
		list = XMLUtil.getChildsElementsByTagName (elem, "FunctionResult");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			FunctionResult result = new FunctionResult();
			result.setConfiguration (e);
			addFunctionResult (result);
		}
	}
	
	public void setConfiguration (Element elem) {
		if (elem == null)
			return;
		super.setConfiguration(elem);
	}
	
	public Element getBasicConfiguration (Document doc) {
		Element e = super.getBasicConfiguration(doc);
		// Infos are written in the map's iteration order, which is unspecified, followed by
		// function results in list order.
		Iterator iter = functionsInfo.values().iterator();
		while (iter.hasNext()) {
			LogFunctionExpressionInfo info = (LogFunctionExpressionInfo)iter.next();
			Element elem = info.getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		for (int i = 0; i < functions.size(); i++) {
			FunctionResult result = (FunctionResult)functions.get(i);
			Element elem = result.getConfiguration(doc);
			if (elem != null) {
				e.appendChild(elem);
			}
		}
		return e;
	}
	
	public Element getConfiguration (Document doc) {
		return super.getConfiguration(doc);
	}
	
	public FunctionResult getFunctionResultByKey (String key) {
		// Linear scan for the first result with an equal non-null key, so a null key returns null.
		FunctionResult[] results = getFunctionResults();
		for (int i = 0; results != null && i < results.length; i++)
			if (results[i].getFunctionKey() != null 
				&& results[i].getFunctionKey().equals(key))
				return results[i];
		return null;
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

	public void addFunctionResult(String functionKey, String data) {
		addFunctionResult(new FunctionResult (functionKey, data));
	}
	
	public void addFunctionResult(FunctionResult result) {
		functions.add(result);
	}
	
	public void removeOther (String functionKey) {
		// If no function has the key, nothing changes. Otherwise only that function and its info
		// remain, and every AggTimeFunctionResult in each frame list is trimmed the same way.
		FunctionResult result = getFunctionResultByKey(functionKey);
		if (result != null) {
			List newFunctions = new ArrayList();
			newFunctions.add(result);
			setFunctions(newFunctions);
			HashMap newFunctionInfos = new HashMap();
			LogFunctionExpressionInfo functionInfo = getFunctionInfo(functionKey);
			if (functionInfo != null)
			    newFunctionInfos.put(functionKey, functionInfo);
			functionsInfo = newFunctionInfos;
			Iterator iter = framesMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String)iter.next();
				List list = getFramesList(key);
				for (int i = 0; i < list.size(); i++) {
					AggTimeCaseResult timeResult = (AggTimeCaseResult)list.get(i);
					if (timeResult instanceof AggTimeFunctionResult) {
					    ((AggTimeFunctionResult)timeResult).removeOther(functionKey);
					}
				}
			}
		}
	}
	
	/**
	 * Over time file is a file with results over time
	 */
	protected File getOverTimeFile (File baseFile) {
		// An existing regular file is used as is; otherwise baseFile is taken as the directory, so
		// id 42 gives aggFunctionTimeFrames_42.log inside it, or a relative path when baseFile is
		// null.
		if (baseFile != null && baseFile.isFile())
			return baseFile;
		String fileName = new StringBuilder().append("aggFunctionTimeFrames_")
		     .append(id).append (".log").toString();
		return new File (baseFile, fileName);
	}
	
	protected File getSimpleFile (File baseFile) {
		// Follows the same rule as getOverTimeFile, using the aggFunctionResults_ prefix.
		if (baseFile != null && baseFile.isFile())
			return baseFile;
		String fileName = new StringBuilder().append("aggFunctionResults_")
		     .append(id).append (".log").toString();
		return new File (baseFile, fileName);
	}

	public void addFunctionInfo (LogFunctionExpressionInfo info) {
		// Keyed by function key, so a second info with the same key replaces the first.
		functionsInfo.put(info.getFunctionKey(), info);
	}
	
	public LogFunctionExpressionInfo getFunctionInfo (String key) {
		return (LogFunctionExpressionInfo)functionsInfo.get(key);
	}
	
	public LogFunctionExpressionInfo[] getFunctionsInfo () {
		Collection col = functionsInfo.values();
		return (LogFunctionExpressionInfo[])col.toArray(new LogFunctionExpressionInfo[col.size()]);
	}
	
	/**
	 * Writes one line for each function result
	 */
	public void write (OutputStream os, String parentId) throws Exception {
		for (int i = 0; i < functions.size(); i++) {
			FunctionResult func = (FunctionResult)functions.get(i);
			write (os, parentId, func);
		}
	}
	
	public void writeData (OutputStream os, String parentId) throws Exception {
		// Delegates to the per-function writer, so the data part is one line per function result.
		write (os, parentId);
	}
	
	/**
	 * Writes the case head and the given function data as one separated line
	 */
	public void write (OutputStream os, String parentId, FunctionResult result) throws Exception {
		// For example, instance key K, id 7, name N, no parent, times 1000 and 2000, function f
		// and data 3 give "K*;*7*;*N*;*-*;*1000*;*2000*;*f*;*3*;*-" followed by a newline.
		String sep = "*;*";
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuilder().append(getInstanceKey()).append(sep).toString()); 
		sb.append(new StringBuilder().append(getId()).append(sep).toString()); 
		sb.append(new StringBuilder().append(getName()).append(sep).toString());
		sb.append(new StringBuilder().append(parentId != null ? parentId : "-").append(sep).toString());
		sb.append(new StringBuilder().append(getStartTime()).append(sep).toString());
		sb.append(new StringBuilder().append(getEndTime()).append(sep).toString());
		sb.append(new StringBuilder().append(result.getFunctionKey()).append(sep).toString());
		sb.append(new StringBuilder().append(result.getData()).append(sep).toString());
		sb.append("-");
		sb.append("\n");
		// The text is encoded with the platform default charset.
		os.write(sb.toString().getBytes());
	}
	
	public String getType () {
		return "logFunctionAgg";
	}
	
}
