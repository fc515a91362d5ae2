/*
 * Builds one viewer per aggregated result of a report run. init reads the sub-report's result list
 * and makes a type-specific viewer for each known type. Every viewer gets the same base directory,
 * user context, runtimes and report. For report groups the viewers are then ordered by type, and
 * each gets initBasic. Callers set the report, context and directory, then call init, then read
 * viewers by position or by type and id. init must run before the lookup methods.
 */
package zalmerio.eye.reports.agg.result.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.agg.admin.LogAggReportGroup;
import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggFunctionResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;
import zalmerio.eye.reports.agg.result.AggReportRuntime;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;
import zalmerio.eye.reports.agg.result.AggSubReportRuntime;
import zalmerio.eye.site.UserContext;

public class AggReportViewer {
	protected String baseDirectory ="";
	protected UserContext userContext = null;
	protected AggReportRuntime reportRuntime = null;
	protected AggSubReportRuntime subReportRuntime = null;
	protected Report report = null; 
	/**
	 * Filled by init; stays null until init runs, and holds only viewers for the recognised types.
	 */
	protected AggCaseResultViewer[] reportResults = null;
	
	public AggReportViewer(){
		super();
	}
	
	public AggReportViewer(AggReportRuntime reportRuntime){
		this();
		this.setReportRuntime(reportRuntime);
	}
	
	public AggReportRuntime getReportRuntime() {
		return reportRuntime;
	}

	public void setReportRuntime(AggReportRuntime reportRuntime) {
		this.reportRuntime = reportRuntime;
	}
	
	/**
	 * Rebuilds reportResults from the runtime; with no runtime or no sub-report runtime it ends up
	 * as an empty array.
	 */
	public void init(){
		List<AggCaseResultViewer> list = new ArrayList<AggCaseResultViewer>();
		if(this.reportRuntime != null){
			try {
				this.subReportRuntime = reportRuntime.getAggSubReportRuntime();
				if(this.subReportRuntime != null){
					List typeList = this.subReportRuntime.getReportTypeList();
					FilterAggReportViewer filterViewer = null; 
					// i is the position in the type list, not in reportResults. Unknown types
					// leave viewer null and are skipped.
					for(int i=0; i<typeList.size(); i++){
						AggCaseResult result = (AggCaseResult)typeList.get(i);
						String type = result.getType();
						result.getGroup();
						AggCaseResultViewer viewer = null;
						boolean addViewer = true;
						if(type.equals("logAgg")){
							// all filter results share a single viewer
							if(filterViewer == null){
								filterViewer = new FilterAggReportViewer();
							}else{
								// Later logAgg results are merged into the first one's viewer
								// without adding it again, so that combined viewer keeps the index
								// of the first logAgg entry.
								addViewer = false;
							}
							filterViewer.addFilterResult(result);
							viewer = filterViewer;
							
						}else if(type.equals("logDimsAgg")){
							DimsAggReportViewer dimViewer = new DimsAggReportViewer();
							dimViewer.setResult((AggDimsResult)result);
							viewer = dimViewer;
							
						}else if(type.equals("logKnowledgeAgg")){
							KnowledgeAggReportViewer knowViewer = new KnowledgeAggReportViewer();
							knowViewer.setResult((AggKnowledgeResult)result);
							viewer = knowViewer;
							
						}else if(type.equals("logFunctionAgg")){
							FunctionsAggReportViewer funcViewer = new FunctionsAggReportViewer();
							funcViewer.setResult((AggFunctionResult)result);
							viewer = funcViewer;
							
						}else if(type.equals("logSimilarityAgg")){
							SimilarityAggReportViewer simiViewer = new SimilarityAggReportViewer();
							simiViewer.setResult((AggSimilarityResult)result);
							viewer = simiViewer;
						}
						//add filters, dims, knowledge, function and similarity results to report view
						if(viewer != null && addViewer){
							viewer.setBaseDirectory(this.baseDirectory);
							viewer.setUserContext(userContext);
							viewer.setReportRuntime(reportRuntime);
							viewer.setSubReportRuntime(subReportRuntime);
							viewer.setReport(this.report);
							
							// Set only after the shared filter viewer is settled. A viewer is
							// added once, so this never overwrites an index.
							viewer.setIndex(i);
							viewer.setType(type);
							list.add(viewer);
						}
					}
				}
			} catch (Throwable e) {
				// A failure at any entry stops the loop, but viewers already in the list are kept
				// and still initialised below.
				e.printStackTrace();
			}
		}
		
		this.reportResults = list.toArray(new AggCaseResultViewer[list.size()]);
		// Only report groups are reordered; other reports keep the runtime's order. Arrays.sort on
		// objects is stable, so viewers of the same type keep their relative order.
		if(this.report instanceof LogAggReportGroup){
			Arrays.sort(reportResults, new Comparator(){
	
				public int compare(Object o1, Object o2) {
					AggCaseResultViewer viewer0 = (AggCaseResultViewer)o1;
					AggCaseResultViewer viewer1 = (AggCaseResultViewer)o2;
					String c0 = getCompareValue(viewer0);
					String c1 = getCompareValue(viewer1);
					// Plain string order puts the digit keys first, filter (0) through function
					// (4), then "tranAgg" before "tranFunctionAgg", because 'A' sorts before 'F'.
					return c0.compareTo(c1);
				}
				
				private String getCompareValue(AggCaseResultViewer viewer){
					// Types not listed fall back to "0" and sort together with the filter viewer.
					String compareValue = "0";
					String type = viewer.getType();
					if(type.equals("logAgg")){
						compareValue = "0";
						
					}else if(type.equals("logDimsAgg")){
						compareValue = "1";
						
					}else if(type.equals("logKnowledgeAgg")){
						compareValue = "2";
						
					}else if(type.equals("logSimilarityAgg")){
						compareValue = "3";
						
					}else if(type.equals("logFunctionAgg")){
						compareValue = "4";
						
					}else if(type.equals("tranFunctionAgg")){
						compareValue = "tranFunctionAgg";
						
					}else if(type.equals("tranAgg")){
						compareValue = "tranAgg";
						
					}
					return compareValue;
				}
				
			});
		}
		// Runs after sorting, so viewers are initialised in display order.
		for(int i=0; i<this.reportResults.length; i++){
			this.reportResults[i].initBasic();
		}
	}
	
	
	
	public int getReportResultsCount(){
		// Returns 0 before init has run.
		return this.reportResults == null ? 0 : this.reportResults.length;
	}
	
	public AggCaseResultViewer getReportResultAt(int index){
		// Requires init to have run and 0 <= index < getReportResultsCount().
		return this.reportResults[index];
	}
	
	/**
	 * Returns the first viewer whose type matches and whose id matches exactly. An id beginning
	 * with "Filters" also matches the viewer whose id is "Filters", which the combined filter
	 * viewer can answer to. Returns null when nothing matches or there are no viewers.
	 */
	public AggCaseResultViewer getReportResult(String type, String id){
		if(this.reportResults == null || this.reportResults.length == 0)
			return null;
		
		AggCaseResultViewer reportResult = null;
		for(int i=0; i<reportResults.length; i++){
			reportResult = reportResults[i];
			if(type.equals(reportResult.getType()) && (id.equals(reportResult.getId()) ||
					(id.startsWith("Filters") && reportResult.getId().equals("Filters")))	)
				break;
			else
				reportResult = null;
		}
		return reportResult;
	}
	
	
	
	public AggCaseResultViewer[] getReportResults(){
		return this.reportResults;
	}
	
	public void setReportResults(AggCaseResultViewer[] reportResults){
		this.reportResults = reportResults;
	}

	public AggSubReportRuntime getSubReportRuntime() {
		return subReportRuntime;
	}

	public void setSubReportRuntime(AggSubReportRuntime subReportRuntime) {
		this.subReportRuntime = subReportRuntime;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}


	
}
