/*
 * Case result whose per-context DimResult totals sit in the contexts list, with optional column
 * names and flags for averaging and numeric values. Configuration is split into a basic part
 * holding the flags and columns and a full part adding one DimResult element per context, each
 * read back by the matching setter. Results from other reports can be merged in by combining and
 * sorting contexts and keeping each source's frames under its report name, while getMergeKey
 * decides which results belong together.
 */
package zalmerio.eye.reports.agg.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseTask;
import zalmerio.eye.util.XMLUtil;

public class AggDimsResult extends AggCaseResult {
	
	public final static String USE_AVG_CONTEXT_ATT = "useAvgContext";
	
	public final static String USE_NUMERICAL_VALUES_ATT = "useNumValues";
	
	public final static String COLUMNS_ELE = "Columns";
	
	public final static String COLUMN_ELE = "Column";
	
	public final static String NAME_ATT = "name";
	
	protected List contexts = new ArrayList();
	
	protected String[] columnsNames = null;
	
	protected boolean useAvgContext = false;
	
	protected boolean useNumericalValues = false;
	
	public AggDimsResult() {
		
	}
	
	/**
	 * Time frames of this case are created as AggTimeDimsResult objects carrying this case's id.
	 */
	protected AggTimeCaseResult createTimeResult () {
		return new AggTimeDimsResult(getId());
	}
	
	/**
	 * Both flags default to false when absent. Each Column element becomes one name, with an
	 * unnamed one giving an empty string, and without a Columns element the names stay as they
	 * were.
	 */
	public void setBasicConfiguration (Element elem) {
		super.setBasicConfiguration(elem);
		setUseAvgContext(XMLUtil.getAttribute(elem, USE_AVG_CONTEXT_ATT, false));
		setUseNumericalValues(XMLUtil.getAttribute(elem, USE_NUMERICAL_VALUES_ATT, false));
		Element e = XMLUtil.getElementByTagName(elem, COLUMNS_ELE);
		if (e != null) { 
			List list = XMLUtil.getChildsElementsByTagName (e, COLUMN_ELE);
			columnsNames = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Element colElem = (Element)list.get(i);
				columnsNames[i] = XMLUtil.getAttribute(colElem, NAME_ATT, "");
			}			
		}
	}
	
	public void setConfiguration (Element elem) {
		if (elem == null)
			return;
		super.setConfiguration(elem);
		// DimResult children are appended to the existing contexts, so loading twice duplicates
		// them.
		List list = XMLUtil.getChildsElementsByTagName (elem, "DimResult");
		for (int i = 0; i < list.size(); i++) {
			Element e = (Element)list.get(i);
			DimResult result = new DimResult();
			result.setConfiguration (e);
			addDimResult (result);
		}
	}
	
	public Element getBasicConfiguration (Document doc) {
		Element e = super.getBasicConfiguration(doc);
		e.setAttribute(USE_AVG_CONTEXT_ATT, String.valueOf (isUseAvgContext()));
		e.setAttribute(USE_NUMERICAL_VALUES_ATT, String.valueOf (isUseNumericalValues()));
		if (columnsNames != null) {
			Element elem = doc.createElement(COLUMNS_ELE);
			for (int i = 0; i < columnsNames.length; i++) {
				Element colElem = doc.createElement(COLUMN_ELE);
				colElem.setAttribute(NAME_ATT, columnsNames[i]);
				elem.appendChild(colElem);
			}
			e.appendChild(elem);
		}
		return e;
	}
	
	public Element getConfiguration (Document doc) {
		Element e = super.getConfiguration(doc);
		// Each context is written as a child after the parent's own content, and contexts whose
		// element is null are skipped.
		for (int i = 0; i < contexts.size(); i++) {
			DimResult result = (DimResult)contexts.get(i);
			Element elem = result.getConfiguration(doc);
			if (elem != null)
		        e.appendChild(elem);
		}
		return e;
	}
	
	public DimResult getDimResultByContext (String context) {
		// Linear scan returning the first match; results with a null context never match, so
		// looking up null returns null.
		DimResult[] results = getDimsResults();
		for (int i = 0; results != null && i < results.length; i++)
			if (results[i].getContext() != null 
				&& results[i].getContext().equals(context))
				return results[i];
		return null;
	}

	public List getContexts() {
		return contexts;
	}

	public void setContexts(List contexts) {
		this.contexts = contexts;
	}
	
	public DimResult[] getDimsResults() {
		return (DimResult[])contexts.toArray(new DimResult[contexts.size()]);
	}

	public void addDimResult(String context, long total) {
		addDimResult(new DimResult(context, total));
	}
	
	public void addDimResult(DimResult result) {
		contexts.add(result);
	}

	public boolean isUseAvgContext() {
		return useAvgContext;
	}

	public void setUseAvgContext(boolean useAvgContext) {
		this.useAvgContext = useAvgContext;
	}
	
	public void sortContexts () {
		Collections.sort (contexts, LogDimsAggCaseTask.dimCompare);
	}
	
	public String getType () {
		return "logDimsAgg";
	}

	public String[] getColumnsNames() {
		return columnsNames;
	}

	public void setColumnsNames(String[] columnsNames) {
		this.columnsNames = columnsNames;
	}
	
	public Object clone () {
		AggDimsResult result = (AggDimsResult)super.clone();
		if (result == null)
			return null;
		// The copy gets its own list but shares the same DimResult objects, so changing a
		// context's total affects both.
		result.contexts = new ArrayList(contexts);
		return result;
	}
	
	/**
	 * This result is used as a target of merging 
	 */
	public void mergeResults (AggCaseResult result) {
		// Only AggDimsResult sources are merged and other kinds are ignored; the source's frames
		// are kept only when its unit and report are known.
		if (result instanceof AggDimsResult) {
			AggDimsResult dimsResult = (AggDimsResult)result;
			contexts.addAll (dimsResult.contexts);
			String name = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				name = result.getSourceUnit().getReport().getReportName();
				mergedFramesMap.put(name, result.getFramesMap());
			}
			sortContexts();
		}
	}
	
	public String getMergeKey () {
		// Results with the same type and columns share a key: columns a and b give
		// "logDimsAgg_a_b_", and no columns give "logDimsAgg_".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getType());
		buffer.append("_");
		if (columnsNames != null)
		     for (int i = 0; i < columnsNames.length; i++) {
			     buffer.append(columnsNames[i]);
			     buffer.append("_");
		     } 
		return buffer.toString();
	}
	
	public void setSourceUnit (ReportRuntimeUnit sourceUnit) {
		super.setSourceUnit(sourceUnit);
		// Propagates the unit to every context so each DimResult carries the same source.
		if (contexts != null)
		  for (int i = 0; i < contexts.size(); i++) {
			  DimResult dimResult = (DimResult)contexts.get(i);
			  dimResult.setSourceUnit(sourceUnit);
		  }
	}

	public boolean isUseNumericalValues() {
		return useNumericalValues;
	}

	public void setUseNumericalValues(boolean useNumericalValues) {
		this.useNumericalValues = useNumericalValues;
	}
	
	
}
