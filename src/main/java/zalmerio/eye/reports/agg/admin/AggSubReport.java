/*
 * Keeps the case definitions of an aggregation sub-report in one list in saved order, and also in
 * five lists by type. It saves and loads them as CaseDefinition child elements. addReportType is
 * the single entry point that keeps these lists in step. Lookups by id search either the full list
 * or one typed list.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.SubReport;
import zalmerio.eye.util.XMLUtil;

/**
 * The sub-report of an aggregation report. It holds the case definitions (report types), in their
 * order and also grouped by type; the case tasks that compute them are held by its
 * AggSubReportGenerator.
 */
public class AggSubReport extends SubReport
{
	protected List reportTypes = new ArrayList();
	protected List cases = new ArrayList();
	protected List dims = new ArrayList();
	protected List knowledge = new ArrayList();
	protected List functions = new ArrayList();
	protected List similarity = new ArrayList();

	public AggSubReport()
	{
		super();
		setSelected(true);
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		if (elem == null)
			return;
		// All six lists are cleared before reading, so loading replaces the definitions rather
		// than adding to them. A null element keeps the current definitions.
		clearReportTypes();
		clearCases();
		clearDims();
		clearKnowledge();
		clearFunctions();
		clearSimilarity();
		List list = XMLUtil.getChildsElementsByTagName(elem, AggCaseDefinition.CASE_DEFINITION_TAG);
		for (int i = 0; i < list.size(); i++)
		{
			AggCaseDefinition def = new AggCaseDefinition();
			def.setConfiguration((Element)list.get(i));
			addReportType(def);
		}
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		for (int i = 0; i < reportTypes.size(); i++)
			elem.appendChild(((AggCaseDefinition)reportTypes.get(i)).getConfiguration(doc));
		return elem;
	}

	/**
	 * Adds the definition to the report types and to the list of its type.
	 */
	public void addReportType(AggCaseDefinition def)
	{
		if (def == null)
			return;
		reportTypes.add(def);
		// A definition with no type, or with a type that maps to no list, is kept only in the full
		// list. It can then be reached only through getReportTypeAt or getReportTypeById.
		List list = getListByType(def.getType());
		if (list != null)
			list.add(def);
	}

	protected List getListByType(String type)
	{
		if (type == null)
			return null;
		// Log and transaction cases share one list, and so do log and transaction functions.
		if (type.equals(AggReportBuilder.LOG_CASE_TYPE) || type.equals(AggReportBuilder.TRAN_CASE_TYPE))
			return cases;
		if (type.equals(AggReportBuilder.LOG_DIMS_CASE_TYPE))
			return dims;
		if (type.equals(AggReportBuilder.LOG_KNOWLEDGE_CASE_TYPE))
			return knowledge;
		if (type.equals(AggReportBuilder.LOG_FUNCTION_CASE_TYPE) || type.equals(AggReportBuilder.TRAN_FUNCTION_TYPE))
			return functions;
		if (type.equals(AggReportBuilder.LOG_SIMILARITY_CASE_TYPE))
			return similarity;
		return null;
	}

	protected static AggCaseDefinition getById(List list, String id)
	{
		// A null id ends the loop at once and gives null. When ids are duplicated, the first one
		// in list order wins.
		for (int i = 0; id != null && i < list.size(); i++)
		{
			AggCaseDefinition def = (AggCaseDefinition)list.get(i);
			if (id.equals(def.getId()))
				return def;
		}
		return null;
	}

	public int getReportTypesCount()
	{
		return reportTypes.size();
	}

	public AggCaseDefinition getReportTypeAt(int index)
	{
		// An index out of range gives null instead of throwing.
		if (index >= 0 && index < reportTypes.size())
			return (AggCaseDefinition)reportTypes.get(index);
		return null;
	}

	public AggCaseDefinition getReportTypeById(String id)
	{
		return getById(reportTypes, id);
	}

	public AggCaseDefinition getCaseById(String id)
	{
		return getById(cases, id);
	}

	public AggCaseDefinition getDimsById(String id)
	{
		return getById(dims, id);
	}

	public AggCaseDefinition getKnowledgeById(String id)
	{
		return getById(knowledge, id);
	}

	public AggCaseDefinition getFunctionById(String id)
	{
		return getById(functions, id);
	}

	public AggCaseDefinition getSimilarityById(String id)
	{
		return getById(similarity, id);
	}

	public void clearReportTypes()
	{
		reportTypes.clear();
	}

	public void clearCases()
	{
		cases.clear();
	}

	public void clearDims()
	{
		dims.clear();
	}

	public void clearKnowledge()
	{
		knowledge.clear();
	}

	public void clearFunctions()
	{
		functions.clear();
	}

	public void clearSimilarity()
	{
		similarity.clear();
	}
}
