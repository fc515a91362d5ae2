/*
 * Time unit result for a dimension that holds an AnomalyContextResult for each context name on top
 * of the inherited fields. Context results are read from and written as AnomalyContextResult child
 * elements, copied on clone, and combined with a base result in merge through an
 * AnomalyResultsLogic. Two converters turn the contexts back into plain AnomalyTimeUnitResult
 * objects. One keeps only the context with the highest percent, and the other makes one result per
 * context, tagged with a dimension name.
 */
package zalmerio.eye.reports.anomaly.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.anomaly.admin.AnomalyResultsLogic;
import zalmerio.eye.util.XMLUtil;

/**
 * In case of dimension results it holds a result for each context,
 * written as child elements:
 * 
 * <AnomalyContextResult ... />
 * 
 */
public class AnomalyDimTimeUnitResult extends AnomalyTimeUnitResult {
	/**
	 * Keyed by context name, so adding a result for a context already present replaces the earlier
	 * one.
	 */
	protected HashMap contextResults = new HashMap();
	
	/**
	 * This value is what getClassKey returns; it differs from the classKey attribute that
	 * updateElementWithClassKey writes into the XML.
	 */
	public final static String ANOMALY_DIM_TIME_UNIT_RESULT_CLASS_KEY = "2";

	public AnomalyContextResult getResultByContext(String name) {
		return (AnomalyContextResult) contextResults.get(name);
	}

	public void addAnomalyContextResult(AnomalyContextResult result) {
		contextResults.put(result.getContext(), result);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);

		// Cleared before the children are read so that only the contexts in this element remain.
		contextResults.clear();
		List list = XMLUtil.getChildsElementsByTagName(elem, "AnomalyContextResult");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			AnomalyContextResult result = new AnomalyContextResult();
			result.setConfiguration(e);
			addAnomalyContextResult(result);
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		Iterator it = contextResults.values().iterator();
		while (it.hasNext()) {
			AnomalyContextResult res = (AnomalyContextResult) it.next();
			Element e = res.getConfiguration(doc);
			elem.appendChild(e);
		}
		return elem;
	}

	@Override
	protected void updateElementWithClassKey(Element elem) {
		elem.setAttribute("classKey", "zalmerio.eye.reports.anomaly.result.AnomalyDimTimeUnitResult");
	}
	
	@Override
	public Object clone() {
		try {
			AnomalyDimTimeUnitResult result = (AnomalyDimTimeUnitResult) super.clone();
			// HashMap.clone copies only the map. The clone gets its own map, so adding contexts to
			// it leaves this object unchanged, but both share the same AnomalyContextResult
			// objects.
			result.contextResults = (HashMap) this.contextResults.clone();
			return result;			
		} catch(Exception ex) {	
		}
		// Reached only when cloning throws, in which case the caller gets null.
		return null;
	}
	
	@Override
	public AnomalyTimeUnitResult merge(AnomalyTimeUnitResult baseResult, AnomalyResultsLogic logic) {
		// A missing or non-dimension base leaves this result as the outcome. A base with a missing
		// or different result key gives null, so callers must handle both cases.
		if((baseResult == null) || (!(baseResult instanceof AnomalyDimTimeUnitResult))) return this;
		// Only results with the same result key are merged
		if(baseResult.getResultKey() == null || !baseResult.getResultKey().equals(getResultKey())) return null;
		
		// The base is cloned so its copied map can collect the merged contexts without changing
		// the base; contexts present only in the base carry over unchanged.
		AnomalyDimTimeUnitResult result = (AnomalyDimTimeUnitResult) baseResult.clone();
		
		Iterator it = contextResults.keySet().iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			AnomalyContextResult contextResult = getResultByContext(key);
			AnomalyContextResult baseContextResult = result.getResultByContext(key);
			
			if(baseContextResult != null) {
				contextResult = logic.mergeResults(contextResult, baseContextResult);
			}
			// Contexts present in both results are combined by the logic; contexts only in this
			// result are added as they are.
			result.addAnomalyContextResult(contextResult);
		}
		return result;
	}

	public HashMap getContextResults() {
		return contextResults;
	}
	
	/**
	 * Note: we passed through all contexts and found the most significant one
	 * it is not necessary the right absolute one.
	 */
	public AnomalyTimeUnitResult createTimeUnitResultFromContexts() {
		if(contextResults == null || contextResults.isEmpty()) {
			return null;
		}
		
		AnomalyTimeUnitResult atur = new AnomalyTimeUnitResult();
		atur.setStartTime(getStartTime());
		atur.setEndTime(getEndTime());
		
		// Starting at zero means a context wins only with a strictly positive percent. Example:
		// percents 10, 30 and 20 give the 30 context's delta, total and over flag. If no context
		// has a positive percent, everything stays zero and over stays true.
		double maxD = 0;
		double maxP = 0;
		double maxT = 0;
		boolean over = true;

		Iterator it = contextResults.keySet().iterator();
		while(it.hasNext()) {
			String context = (String) it.next();
			AnomalyContextResult contextResult = (AnomalyContextResult) contextResults.get(context);
			
			if(contextResult == null) continue; 
			
			double d = contextResult.getDelta();
			double p = contextResult.getPercent();
			double t = contextResult.getTotal();
			// The strict comparison means that, on a tie, the context met first in map order is
			// kept.
			if(p > maxP) {
				maxD = d;
				maxP = p;
				maxT = t;
				over = contextResult.isOver();
			}
		} 

		atur.setPercent(maxP);
		atur.setDelta(maxD);
		atur.setTotal(maxT);
		atur.setOver(over);
		return atur;
	}
	
	/**
	 * Creates time unit results from contexts
	 */
	public AnomalyTimeUnitResult[] createTimeUnitResultsFromContexts(String dim) {
		if(contextResults == null || contextResults.isEmpty()) {
			// No contexts yields null rather than an empty array.
			return null;
		}
		
		List list = new LinkedList();
		
		Iterator it = contextResults.keySet().iterator();
		while(it.hasNext()) {
			String context = (String) it.next();
			AnomalyContextResult contextResult = (AnomalyContextResult) contextResults.get(context);
			
			if(contextResult == null) continue;
			
			AnomalyTimeUnitResult atur = new AnomalyTimeUnitResult();
			atur.setStartTime(getStartTime());
			atur.setEndTime(getEndTime());
			atur.setDim(dim);
			atur.setContext(context);

			atur.setPercent(contextResult.getPercent());
			atur.setDelta(contextResult.getDelta());
			// Total and over come from this whole result, while percent and delta come from the
			// individual context.
			atur.setTotal(getTotal());
			atur.setOver(isOver());
			
			list.add(atur);
		} 
		
		return (AnomalyTimeUnitResult[]) list.toArray(new AnomalyTimeUnitResult[list.size()]);
	}

	@Override
	public String getClassKey() {
		return ANOMALY_DIM_TIME_UNIT_RESULT_CLASS_KEY;
	}
}
