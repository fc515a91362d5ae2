/*
 * Builds and edits aggregation reports made of per-type case builders, each of which turns one
 * case definition into a report type and a task. The constructor, or initAggSubReport, rebuilds
 * builders from a stored sub report by matching its tasks to definitions by case id. The builders
 * are held in reportTypes in order and also filed into one list per case type. buildReport then
 * rewrites the sub report's types and its generator's tasks from the current builders. updateInfo
 * resolves the shared default log's browsing manager, filter manager and mask, and takes data
 * filters and a display rule from the first eligible builder.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.SubReport;
import zalmerio.eye.reports.tasks.ReportTask;

public class AggReportBuilder extends AbstractReportBuilder {
	public static final String LOG_MULTI_TYPE = "logMulti";
	public static final String LOG_CASE_TYPE = "logAgg";
	public static final String TRAN_CASE_TYPE = "tranAgg";
	public static final String LOG_DIMS_CASE_TYPE = "logDimsAgg";
	public static final String LOG_KNOWLEDGE_CASE_TYPE = "logKnowledgeAgg";
	public static final String LOG_FUNCTION_CASE_TYPE = "logFunctionAgg";
	public static final String TRAN_FUNCTION_TYPE = "tranFunctionAgg";
	public static final String LOG_SIMILARITY_CASE_TYPE = "logSimilarityAgg";

	/**
	 * Maps a case type to the fully qualified class name of its default builder;
	 * createAggCaseBuilder uses it only when a definition names no builder class of its own.
	 */
	protected static final HashMap caseBuilderMap = new HashMap();

	static {
		caseBuilderMap.put(LOG_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogAggCaseBuilder");
		caseBuilderMap.put(TRAN_CASE_TYPE, "zalmerio.logic.reports.agg.admin.TranAggCaseBuilder");
		caseBuilderMap.put(LOG_DIMS_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder");
		caseBuilderMap.put(LOG_KNOWLEDGE_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogKnowledgeAggCaseBuilder");
		caseBuilderMap.put(LOG_FUNCTION_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogFunctionAggCaseBuilder");
		caseBuilderMap.put(TRAN_FUNCTION_TYPE, "zalmerio.logic.reports.agg.admin.TranAggFunctionBuilder");
		caseBuilderMap.put(LOG_SIMILARITY_CASE_TYPE, "zalmerio.eye.reports.agg.admin.LogSimilarityAggCaseBuilder");
	}

	/**
	 * Per-type views over the same builder objects held in reportTypes; addReportTypeBuilderToType
	 * decides which of these lists, if any, a builder joins.
	 */
	protected List cases = new ArrayList();
	protected List dims = new ArrayList();
	protected List knowledge = new ArrayList();
	protected List functions = new ArrayList();
	protected List similarity = new ArrayList();
	/**
	 * Master list of all builders in report order; each builder's index is expected to equal its
	 * position here so that addReportTypeBuilder can replace it in place.
	 */
	protected List reportTypes = new ArrayList();

	protected AggCaseBuilder currentCaseBuilder;
	protected AggReport aggReport;

	protected ArrayList modulesList = new ArrayList();

	/**
	 * The log id shared by every loaded builder that names one, or empty when none names one or
	 * they disagree.
	 */
	protected String defaultLogId = "";

	protected String[] applicationsIds = null;

	protected LogFunctionAggCaseBuilder tempFunctionCaseBuilder;

	protected LogBrowsingManager lbm = null;
	protected FilterManager filterManager = null;
	protected RecordMask mask = null;

	protected String[] dataFilters = null;
	protected AggCaseDisplayRule displayRule = null;

	public AggReportBuilder() {

	}

	/**
	 * Loads the builders at construction only when the report already carries an aggregation sub
	 * report; otherwise the builder starts empty.
	 */
	public AggReportBuilder(AggReport report) {
		super(report);
		aggReport = report;
		AggSubReport subReport = report.getAggSubReport();
		if (subReport != null)
			initAggSubReport(subReport);
	}

	/**
	 * Resets the data filters and display rule, then creates one builder per stored definition and
	 * derives the default log id from their logs.
	 */
	protected void initAggSubReport(AggSubReport subReport) {
		String logId = "";
		boolean ignoreLogId = false;
		dataFilters = null;
		displayRule = null;
		if (subReport != null) {
			setStatusRuleType(subReport.getStatusRuleType());
			// Indexes the generator's tasks by case id so each definition can be paired with its
			// stored task; tasks that are not AggCaseTask are skipped, and a repeated case id
			// keeps the last task.
			ReportTask[] tasks = subReport.getGenerator().getReportTask();
			HashMap map = new HashMap();
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] instanceof AggCaseTask) {
					AggCaseTask caseTask = (AggCaseTask) tasks[i];
					map.put(caseTask.getCaseId(), caseTask);
				}
			}

			for (int i = 0; i < subReport.getReportTypesCount(); i++) {
				AggCaseDefinition caseDef = subReport.getReportTypeAt(i);
				AggCaseBuilder caseBuilder = createAggCaseBuilder(caseDef, map);
				if (caseBuilder != null) {
					// An index of -1 makes addReportTypeBuilder append rather than replace,
					// assigning the builder its position in reportTypes.
					caseBuilder.setIndex(-1);
					addReportTypeBuilder(caseBuilder);
					if (!ignoreLogId) {
						AggCaseTask task = caseBuilder.getTask();
						String id = "";
						// A task's LogAggregationConf takes priority as the source of the log id;
						// the builder's own log id is used only when there is no such task conf.
						if (task != null && task.getConf() instanceof LogAggregationConf) {
							LogAggregationConf aggConf = (LogAggregationConf) task.getConf();
							id = aggConf.getLogId();
						} else if (caseBuilder instanceof DefaultLogAggCaseBuilder) {
							DefaultLogAggCaseBuilder logBuilder = (DefaultLogAggCaseBuilder) caseBuilder;
							id = logBuilder.getLogId();
						}
						// Agreement check: ids "A", "A" leave logId "A"; ids "A", "B" clear it to
						// empty and set ignoreLogId, so no later builder can restore it. Builders
						// with no id are not counted either way.
						if (id != null && id.length() > 0) {
							if (logId.length() > 0 && !logId.equals(id)) {
								logId = "";
								ignoreLogId = true;
							} else {
								logId = id;
							}
						}
					}
				}
			}

		}
		setDefaultLogId(logId);
	}

	/**
	 * Refreshes shared state from the default log id and re-initialises every builder; call it
	 * after the builders or the default log id change.
	 */
	public void updateInfo() {
		if (defaultLogId != null && defaultLogId.length() > 0) {
			try {
				// If this lookup throws, the exception is swallowed and setLbm is not called, so
				// the previous browsing manager, filter manager and mask stay in place.
				LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(defaultLogId, false, false,
						true);
				setLbm(lbm);
			} catch (Exception e) {

			}
		} else {
			setLbm(null);
		}
		dataFilters = null;
		displayRule = null;
		// Data filters and display rule come from the first builder in order that is a
		// DefaultLogAggCaseBuilder but not a LogAggCaseBuilder; if there is none, both stay null.
		for (int i = 0; i < getReportTypesCount(); i++) {
			AggCaseBuilder caseBuilder = getReportTypeBuilderAt(i);
			if (caseBuilder != null) {
				caseBuilder.init();
				if (dataFilters == null && !(caseBuilder instanceof LogAggCaseBuilder) && caseBuilder instanceof DefaultLogAggCaseBuilder){
					DefaultLogAggCaseBuilder logAggBuilder = (DefaultLogAggCaseBuilder)caseBuilder;
					dataFilters = logAggBuilder.getDataFilters();
					displayRule = logAggBuilder.getDisplayRule();
				}
			}
		}
	}

	/**
	 * Returns null when neither the definition nor the type map supplies a class name, and the
	 * caller then skips that definition.
	 */
	protected AggCaseBuilder createAggCaseBuilder(AggCaseDefinition caseDef, HashMap map) {
		String builderClass = caseDef.getBuilderClass();
		if (builderClass == null || builderClass.length() == 0) {
			builderClass = (String) caseBuilderMap.get(caseDef.getType());
		}
		if (builderClass == null)
			return null;

		// The builder is instantiated reflectively from its class name; a null result is passed
		// back without a definition or task set.
		AggCaseBuilder caseBuilder = (AggCaseBuilder) ClassResourceManager.createObject(builderClass);

		if (caseBuilder != null) {
			caseBuilder.setCaseDef(caseDef);

			// The task may be null when the stored sub report holds no task with this definition's
			// id.
			AggCaseTask caseTask = (AggCaseTask) map.get(caseDef.getId());
			caseBuilder.setTask(caseTask);

		}
		return caseBuilder;
	}

	protected Report createDefaultReport() {
		AggReport result = new AggReport();
		result.setReportType(getReportType());
		return result;
	}

	public String getReportType() {
		return "log";
	}

	/**
	 * Creates a sub report with its generator when the report has none, then always rebuilds that
	 * sub report from the current builders.
	 */
	public Report buildReport() {
		this.aggReport = (AggReport) super.buildReport();
		if (aggReport.getAggSubReport() == null) {
			AggSubReport subReport = createAggSubReport();
			subReport.setReport(aggReport);
			aggReport.setSubreports(new SubReport[] { subReport });
		}
		updateAggSubReport(aggReport.getAggSubReport());
		return aggReport;
	}

	/**
	 * Replaces everything in the sub report: all lists are cleared first, so definitions or tasks
	 * whose builders were removed do not survive.
	 */
	protected void updateAggSubReport(AggSubReport subReport) {
		subReport.clearCases();
		subReport.clearDims();
		subReport.clearKnowledge();
		subReport.clearFunctions();
		subReport.clearSimilarity();
		subReport.clearReportTypes();
		subReport.setStatusRuleType(getStatusRuleType());

		// The cast assumes the generator was made by createAggSubReport or is otherwise an
		// AggSubReportGenerator.
		AggSubReportGenerator gen = (AggSubReportGenerator) subReport.getGenerator();

		ArrayList tasks = new ArrayList();
		for (int i = 0; i < reportTypes.size(); i++) {
			AggCaseBuilder caseBuilder = (AggCaseBuilder) reportTypes.get(i);
			caseBuilder.init();
			// Only builders whose update() returns true reach the report; a builder that accepts
			// but creates no task still adds its definition, with no matching task.
			if (caseBuilder.update()) {
				subReport.addReportType(caseBuilder.getCaseDef());
				AggCaseTask task = caseBuilder.createAggCaseTask();
				if (task != null)
					tasks.add(task);
			}
		}
		// The generator's task array is replaced wholesale, in builder order.
		gen.setReportTask((AggCaseTask[]) tasks.toArray(new AggCaseTask[tasks.size()]));
	}

	/**
	 * Links the generator and sub report in both directions before it is returned.
	 */
	protected AggSubReport createAggSubReport() {
		AggSubReport subReport = new AggSubReport();
		AggSubReportGenerator gen = new AggSubReportGenerator();
		gen.setSubReport(subReport);
		subReport.setGenerator(gen);
		return subReport;
	}

	public void clearReportTypes() {
		reportTypes.clear();
		cases.clear();
		dims.clear();
		knowledge.clear();
		similarity.clear();
		functions.clear();
	}

	/**
	 * A builder with a non-negative index replaces the builder at that position, so the index must
	 * be below the list size; otherwise it is appended and given the new position.
	 */
	public void addReportTypeBuilder(AggCaseBuilder caseBuilder) {
		AggCaseBuilder oldBuilder = null;

		if (caseBuilder.getIndex() >= 0) {
			oldBuilder = (AggCaseBuilder) reportTypes.set(caseBuilder.getIndex(), caseBuilder);
		} else {
			caseBuilder.setIndex(reportTypes.size());
			reportTypes.add(caseBuilder);
		}
		// The replaced builder is passed on so the type list can swap it in the same slot instead
		// of gaining a second entry.
		addReportTypeBuilderToType(caseBuilder, oldBuilder);
	}

	/**
	 * Types other than the five handled here, such as the transaction types, are kept only in
	 * reportTypes and appear in no per-type list.
	 */
	protected void addReportTypeBuilderToType(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		String type = caseBuilder.getCaseDef().getType();
		if (type.equals(LOG_CASE_TYPE))
			addCaseBuilder(caseBuilder, oldBuilder);
		else if (type.equals(LOG_DIMS_CASE_TYPE))
			addDimsBuilder(caseBuilder, oldBuilder);
		else if (type.equals(LOG_FUNCTION_CASE_TYPE))
			addFunctionBuilder(caseBuilder, oldBuilder);
		else if (type.equals(LOG_KNOWLEDGE_CASE_TYPE))
			addKnowledgeBuilder(caseBuilder, oldBuilder);
		else if (type.equals(LOG_SIMILARITY_CASE_TYPE))
			addSimilarityBuilder(caseBuilder, oldBuilder);

	}

	/**
	 * Removes the builder from reportTypes and from its type list, then renumbers the builders
	 * after it so each index still matches its position.
	 */
	public void removeReportTypeAt(int index) {
		if (index >= 0 && index < reportTypes.size()) {
			AggCaseBuilder caseBuilder = (AggCaseBuilder) reportTypes.remove(index);
			if (caseBuilder != null) {
				List list = getBuildersListByType(caseBuilder.getCaseDef().getType());
				if (list != null)
					list.remove(caseBuilder);
			}
		}
		for (int i = index; i < reportTypes.size(); i++) {
			getReportTypeBuilderAt(i).setIndex(i);
		}
	}

	/**
	 * Returns null for any type without its own list, so callers must handle null.
	 */
	public List getBuildersListByType(String type) {
		if (type.equals(LOG_CASE_TYPE))
			return cases;
		else if (type.equals(LOG_DIMS_CASE_TYPE))
			return dims;
		else if (type.equals(LOG_FUNCTION_CASE_TYPE))
			return functions;
		else if (type.equals(LOG_KNOWLEDGE_CASE_TYPE))
			return knowledge;
		else if (type.equals(LOG_SIMILARITY_CASE_TYPE))
			return similarity;
		return null;
	}

	public void removeReportTypeById(String id) {
		if (id == null || id.length() == 0)
			return;
		int index = getReportTypeIndexById(id, reportTypes);
		if (index >= 0)
			removeReportTypeAt(index);
	}

	/**
	 * Compares by case definition id and assumes every builder here has a non-null definition.
	 */
	protected int getReportTypeIndexById(String id, List list) {
		for (int i = 0; i < list.size(); i++) {
			AggCaseBuilder builder = (AggCaseBuilder) list.get(i);
			if (builder.getCaseDef().getId().equals(id))
				return i;

		}
		return -1;
	}

	public int getReportTypesCount() {
		return reportTypes.size();
	}

	public AggCaseBuilder getReportTypeBuilderAt(int index) {
		if (index >= 0 && index < reportTypes.size())
			return (AggCaseBuilder) reportTypes.get(index);
		return null;
	}

	/**
	 * Unlike getReportTypeIndexById, builders with no definition are skipped rather than compared.
	 */
	public AggCaseBuilder getBuilderById(List list, String id) {
		for (int i = 0; i < list.size(); i++) {
			AggCaseBuilder caseBuilder = (AggCaseBuilder) list.get(i);
			if (caseBuilder.getCaseDef() != null
					&& caseBuilder.getCaseDef().getId().equals(id))
				return caseBuilder;
		}
		return null;
	}

	public AggCaseDefinition getReportTypeDefinitionAt(int index) {
		AggCaseBuilder builder = getReportTypeBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	/**
	 * Replaces oldBuilder in place when it is present in cases; otherwise the builder is appended.
	 */
	protected void addCaseBuilder(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		int index = oldBuilder == null ? -1 : cases.indexOf(oldBuilder);
		if (index >= 0) {
			cases.set(index, caseBuilder);
		} else {
			cases.add(caseBuilder);
		}
	}

	/**
	 * Removes from cases only; the builder stays in reportTypes. The following builders are
	 * renumbered to their positions in cases.
	 */
	public void removeCaseAt(int index) {
		if (index >= 0 && index < cases.size())
			cases.remove(index);

		for (int i = index; i < cases.size(); i++) {
			getCaseBuilderAt(i).setIndex(i);
		}
	}

	public int getCasesCount() {
		return cases.size();
	}

	public AggCaseBuilder getCaseBuilderAt(int index) {
		if (index >= 0 && index < cases.size()) {
			return (AggCaseBuilder) cases.get(index);
		}
		return null;
	}

	public AggCaseBuilder getReportTypeById(String id) {
		return getBuilderById(reportTypes, id);
	}

	public AggCaseDefinition getCaseDefinitionAt(int index) {
		AggCaseBuilder builder = getCaseBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	/**
	 * Same replace-or-append rule as addCaseBuilder, applied to the dims list.
	 */
	protected void addDimsBuilder(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		int index = oldBuilder == null ? -1 : dims.indexOf(oldBuilder);
		if (index >= 0) {
			dims.set(index, caseBuilder);
		} else {
			dims.add(caseBuilder);
		}
	}

	/**
	 * Removes from dims only; reportTypes is unchanged and the following builders are renumbered
	 * to their positions in dims.
	 */
	public void removeDimAt(int index) {
		if (index >= 0 && index < dims.size())
			dims.remove(index);

		for (int i = index; i < dims.size(); i++) {
			getDimsBuilderAt(i).setIndex(i);
		}
	}

	public int getDimsCount() {
		return dims.size();
	}

	public AggCaseBuilder getDimsBuilderAt(int index) {
		if (index >= 0 && index < dims.size()) {
			return (AggCaseBuilder) dims.get(index);
		}
		return null;
	}

	public AggCaseDefinition getDimsDefinitionAt(int index) {
		AggCaseBuilder builder = getDimsBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	/**
	 * Same replace-or-append rule as addCaseBuilder, applied to the knowledge list.
	 */
	protected void addKnowledgeBuilder(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		int index = oldBuilder == null ? -1 : knowledge.indexOf(oldBuilder);
		if (index >= 0) {
			knowledge.set(index, caseBuilder);
		} else {
			knowledge.add(caseBuilder);
		}
	}

	/**
	 * Removes from knowledge only; reportTypes is unchanged and the following builders are
	 * renumbered to their positions in knowledge.
	 */
	public void removeKnowledgeAt(int index) {
		if (index >= 0 && index < knowledge.size())
			knowledge.remove(index);

		for (int i = index; i < knowledge.size(); i++) {
			getKnowledgeBuilderAt(i).setIndex(i);
		}
	}

	public int getKnowledgeCount() {
		return knowledge.size();
	}

	public AggCaseBuilder getKnowledgeBuilderAt(int index) {
		if (index >= 0 && index < knowledge.size()) {
			return (AggCaseBuilder) knowledge.get(index);
		}
		return null;
	}

	public AggCaseDefinition getKnowledgeDefinitionAt(int index) {
		AggCaseBuilder builder = getKnowledgeBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	/**
	 * Same replace-or-append rule as addCaseBuilder, applied to the functions list.
	 */
	protected void addFunctionBuilder(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		int index = oldBuilder == null ? -1 : functions.indexOf(oldBuilder);
		if (index >= 0) {
			functions.set(index, caseBuilder);
		} else {
			functions.add(caseBuilder);
		}
	}

	/**
	 * Removes from functions only; reportTypes is unchanged and the following builders are
	 * renumbered to their positions in functions.
	 */
	public void removeFunctionAt(int index) {
		if (index >= 0 && index < functions.size())
			functions.remove(index);

		for (int i = index; i < functions.size(); i++) {
			getFunctionBuilderAt(i).setIndex(i);
		}
	}

	public int getFunctionCount() {
		return functions.size();
	}

	public AggCaseBuilder getFunctionBuilderAt(int index) {
		if (index >= 0 && index < functions.size()) {
			return (AggCaseBuilder) functions.get(index);
		}
		return null;
	}

	public AggCaseDefinition getFunctionDefinitionAt(int index) {
		AggCaseBuilder builder = getFunctionBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	/**
	 * Same replace-or-append rule as addCaseBuilder, applied to the similarity list.
	 */
	protected void addSimilarityBuilder(AggCaseBuilder caseBuilder, AggCaseBuilder oldBuilder) {
		int index = oldBuilder == null ? -1 : similarity.indexOf(oldBuilder);
		if (index >= 0) {
			similarity.set(index, caseBuilder);
		} else {
			similarity.add(caseBuilder);
		}
	}

	/**
	 * Removes from similarity only; reportTypes is unchanged and the following builders are
	 * renumbered to their positions in similarity.
	 */
	public void removeSimilarityAt(int index) {
		if (index >= 0 && index < similarity.size())
			similarity.remove(index);

		for (int i = index; i < similarity.size(); i++) {
			getSimilarityBuilderAt(i).setIndex(i);
		}
	}

	public int getSimilarityCount() {
		return similarity.size();
	}

	public AggCaseBuilder getSimilarityBuilderAt(int index) {
		if (index >= 0 && index < similarity.size()) {
			return (AggCaseBuilder) similarity.get(index);
		}
		return null;
	}

	public AggCaseDefinition getSimilarityDefinitionAt(int index) {
		AggCaseBuilder builder = getSimilarityBuilderAt(index);
		return builder == null ? null : builder.getCaseDef();
	}

	public AggCaseBuilder getCurrentCaseBuilder() {
		return currentCaseBuilder;
	}

	public void setCurrentCaseBuilder(AggCaseBuilder currentCaseBuilder) {
		this.currentCaseBuilder = currentCaseBuilder;
	}

	public void clearCurrentCaseBuilder() {
		this.currentCaseBuilder = null;
	}

	/**
	 * Empty or null ids, unknown members and lookup exceptions are all ignored without any signal
	 * to the caller.
	 */
	public void addModuleMemberLogId(String logId) {
		if(logId != null && logId.length() > 0){
			try{
				ModuleMember member = SiteManagment.getInstance().getModuleMember(logId);
				if (member != null)
					addModuleMember(member);
			}catch(Exception e){
				
			}
		}
	}

	public void addModuleMember(ModuleMember mem) {
		if (mem != null) {
			// Removing before adding keeps one entry per equal member and moves a re-added member
			// to the end.
			modulesList.remove(mem);
			modulesList.add(mem);
		}

	}

	public ModuleMember[] getModulesMembers() {
		return (ModuleMember[]) modulesList.toArray(new ModuleMember[modulesList.size()]);
	}

	public LogFunctionAggCaseBuilder getTempFunctionCaseBuilder() {
		return tempFunctionCaseBuilder;
	}

	public void setTempFunctionCaseBuilder(LogFunctionAggCaseBuilder tempFunctionCaseBuilder) {
		this.tempFunctionCaseBuilder = tempFunctionCaseBuilder;
	}

	public String getDefaultLogId() {
		return defaultLogId;
	}

	public void setDefaultLogId(String defaultLogId) {
		this.defaultLogId = defaultLogId;
	}

	/**
	 * @return Returns the lbm.
	 */
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	/**
	 * @param lbm
	 *            The lbm to set.
	 */
	public void setLbm(LogBrowsingManager lbm) {
		// Filter manager and mask always follow the browsing manager, and both are cleared when it
		// is null, so the three never come from different logs.
		this.lbm = lbm;
		if (lbm == null) {
			setFilterManager(null);
			setMask(null);
		} else {
			setFilterManager(lbm.getFilterManager());
			setMask(lbm.getRecordMask());
		}
	}

	public FilterManager getFilterManager() {
		return filterManager;
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	public RecordMask getMask() {
		return mask;
	}

	public void setMask(RecordMask mask) {
		this.mask = mask;
	}

	public AggReport getAggReport() {
		return aggReport;
	}

	public String[] getDataFilters() {
		return dataFilters;
	}

	public void setDataFilters(String[] dataFilters) {
		this.dataFilters = dataFilters;
	}

	public AggCaseDisplayRule getDisplayRule() {
		return displayRule;
	}

	public void setDisplayRule(AggCaseDisplayRule displayRule) {
		this.displayRule = displayRule;
	}

}
