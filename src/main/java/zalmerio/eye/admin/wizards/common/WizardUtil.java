/*
 * Static helpers for the admin wizards: creating objects from class names, DOM lookup, swapping
 * the $WIZARDS_PATH$ placeholder, flattening a WizardNode tree into keyed entries and making
 * timestamp-based IDs. The larger part creates reports for a wizard. createReports looks up the
 * Report for each WizardReport in the WizardInfo and passes it to createReport. createReport wraps
 * the Report in an AggReportBuilder and checks each case and dims builder against the logs the
 * wizard created. It then builds the report, registers it with ReportsManager and links it to the
 * wizard's metadata. Logs are matched by two lookups, one by column type and name and one by
 * filter collection attributes, over the logs WizardInfo holds under the same repId as the
 * report's log.
 */
package zalmerio.eye.admin.wizards.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.reports.WizardReport;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.util.ZalmerioUtil;

public class WizardUtil {

	static Logger log = Logger.getLogger(WizardUtil.class); 
	
	/**
	 * Delegates to the loader overload with the class loader of cls, so the named class is
	 * resolved from where cls was loaded.
	 */
	public static Object createWizardBuilder(String clsStr, Class cls){
		return createWizardBuilder(clsStr, cls.getClassLoader());
	}
	
	/**
	 * Instantiates through the no-argument constructor. Returns null for a null or empty name and
	 * when loading or instantiation fails; failures are logged rather than thrown, so callers must
	 * check for null.
	 */
	public static Object createWizardBuilder(String clsStr, ClassLoader loader){
		Object result = null;
		if (clsStr != null && clsStr.length() > 0){
			try {
				result = (Object) loader.loadClass(clsStr).newInstance();
			} catch (Exception e) {
				log.error("Failed  to load class " + clsStr, e);
			}	
		}
		return result;
	}

	/**
	 * Behaves the same as the loader overload of createWizardBuilder.
	 */
	public static Object createObject(String clsStr, ClassLoader loader){
		Object result = null;
		if (clsStr != null && clsStr.length() > 0){
			try {
				result = (Object) loader.loadClass(clsStr).newInstance();
			} catch (Exception e) {
				log.error("Failed  to load class " + clsStr, e);
			}	
		}
		return result;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, not only direct children,
	 * so this returns the first match at any depth, or null when there is none.
	 */
	public static Element getFirstElementByTagName(Element parent, String name){
		Element result = null;
		NodeList list = parent.getElementsByTagName(name);
		if (list.getLength() > 0){
			result = (Element) list.item(0);
		}
		return result;
	}
	
	/**
	 * baseDirectory must carry its own trailing separator, e.g. "/app/" expands the placeholder to
	 * "/app/wizards".
	 */
	public static String replaceWizardsURL(String baseDirectory, String text){
		return ZalmerioUtil.replaceAll(text, "$WIZARDS_PATH$", baseDirectory + "wizards");
	}
	
	/**
	 * Inverse of replaceWizardsURL, turning the expanded path back into the placeholder.
	 */
	public static String unreplaceWizardsURL(String baseDirectory, String text){
		return ZalmerioUtil.replaceAll(text, baseDirectory + "wizards", "$WIZARDS_PATH$");
	}	
	
	/**
	 * Flattens the tree depth-first with parents before children; keys encode the path of child
	 * indices, e.g. root "0", its children "0_0" and "0_1", and the first child of "0_1" is
	 * "0_1_0".
	 */
	public static List getNodesAsList(WizardNode node){
		ArrayList list = new ArrayList();
		NodeInfo info = new NodeInfo(node, "0");
		list.add(info);
		addNodeInfoToList(info, list);
		return list;
	}
	
	private static void addNodeInfoToList(NodeInfo parentInfo, List list){
		for (int i = 0; i < parentInfo.node.getChildsCount(); i++){
			NodeInfo info = new NodeInfo(parentInfo.node.getChildAt(i), parentInfo.key + "_" + i);
			list.add(info);
			addNodeInfoToList(info, list);
		}
	}
	
	public static class NodeInfo{
		
		public String key;
		public WizardNode node;
		
		public NodeInfo(WizardNode node, String key){
			this.node = node;
			this.key = key;
		}
		
	}
	
	/**
	 * The one-millisecond sleep before reading the clock keeps back-to-back calls in one thread
	 * from getting the same timestamp. Spaces become underscores, so "my wiz" gives "my_wiz_" plus
	 * the millis; a null or blank name gives only the millis.
	 */
	public static String generateID(String name){
		try{
			Thread.sleep(1);
		}catch (Exception e){}
		String result = String.valueOf(System.currentTimeMillis());
		if (name != null && name.trim().length() > 0){
			name = name.replaceAll(" ", "_");
			result = name + "_" + result;
		}
		return result;
	}
	
	
	
	/**
	 * Does nothing when info or either map is null; reports are processed in HashMap iteration
	 * order, which is not fixed.
	 */
	public static void createReports(WizardInfo wizardInfo){
		
		if(wizardInfo != null){
				
			HashMap wizReports = wizardInfo.getWizardReports();
			HashMap reports = wizardInfo.getReports();
			
			if(wizReports != null && reports != null){
				Iterator it = wizReports.values().iterator();
				while(it.hasNext()){
					WizardReport wizReport = (WizardReport)it.next();
					Report report = (Report)reports.get(wizReport.getReportId());
					createReport(report, wizardInfo);
				}
			}else{
				return;
			}
		}else{
			return;
		}
	
	}
	
	/**
	 * Every builder is init'd first, and an init failure is only printed, so logId and filters
	 * come from whatever state the builder is in. In the case loop, builders whose log the wizard
	 * did not create are skipped; a failed log match returns early, so the report is then never
	 * built or registered.
	 */
	private static void createReport(Report report, WizardInfo info){

		HashMap buildersMap = new HashMap();
		AggReportBuilder builder = new AggReportBuilder((AggReport)report);
		LogBrowsingManager lbm = null;
		
		HashMap createdLogs = info.getCreatedLogs();
		
		for(int i = 0; i < builder.getCasesCount(); i++){
			lbm = null;
			LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
			
			try{
				caseBuilder.init();
			}catch(Throwable t){
				t.printStackTrace();
			}
			
			String logId = caseBuilder.getLogId();
			String[] dataFilters = caseBuilder.getDataFilters();
			
			LogBrowsingManager reportLbm = (LogBrowsingManager)createdLogs.get(logId);
			
			if(reportLbm != null){
				LbmWrapper[] logWrappers = getLbmWrapperByLbmAndFilters(reportLbm, dataFilters, info);
				// A case builder needs exactly one matching log; zero or several abandons the
				// whole report.
				if (logWrappers != null && logWrappers.length == 1){
					// builder type 1 = case builder, wrapper type 1 = data filters
					CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(1, i, 1);
					buildersMap.put(caseBuilderWrapper, logWrappers );
				}else{
					return;
				}
			}else{
				continue;
			}
		}
		
		for(int i = 0; i < builder.getDimsCount(); i++){
			
			LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);
			
			try{
				dimsCaseBuilder.init();
			}catch(Throwable t){
				t.printStackTrace();
			}
			
			String logId = dimsCaseBuilder.getLogId();
			String[] dataFilters = dimsCaseBuilder.getDataFilters();
			int[] contentCols = dimsCaseBuilder.getContentCols();
			
			LogBrowsingManager reportLbm = (LogBrowsingManager)createdLogs.get(logId);
			
			if(reportLbm != null){
				
				// With data filters a dims builder is matched like a case builder; without them it
				// is matched by content columns.
				if(dataFilters != null){
					
					LbmWrapper[] logWrappers = getLbmWrapperByLbmAndFilters(reportLbm, dataFilters, info);
					if (logWrappers != null && logWrappers.length == 1){
						// builder type 2 = dims builder, wrapper type 1 = data filters
						CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(2, i, 1);
						buildersMap.put(caseBuilderWrapper, logWrappers );
					}else{
						return;
					}
					
				}else{
						
					LbmWrapper[] logWrappers = getLbmWrapperByLbmAndCols(reportLbm, contentCols, info);
					// Only a null result stops here, so any number of column matches, including
					// none, is accepted.
					if (logWrappers != null){
						// builder type 2 = dims builder, wrapper type 2 = content columns
						CaseBuilderWrapper caseBuilderWrapper = new CaseBuilderWrapper(2, i, 2);
						buildersMap.put(caseBuilderWrapper, logWrappers );
					}else{
						return;
					}
					
				}
			}else{
				if(lbm == null){
					return;
				}else{
					continue;
				}
			}
		}
		
		// Reached only when no builder check returned early; the report is registered under its
		// own template ID.
		ReportsManager reportMgr = ReportsManager.getInstance();
		Report rep = builder.buildReport();
		reportMgr.addNewReport(rep.getTemplateId(), rep, null);
		
		if(info != null){
			// Links the new report's ID to the wizard's metadata entry with object type "Report";
			// skipped when the wizard has no metadata.
			MetaData metaData = info.getMetaData();
			if(metaData != null){
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData("Report", rep.getId(), metaData.getId(), true);
			}
		}
		
	}
	
	
	static boolean saveReport(Report report, HashMap buildersMap){
		
		if(report != null && buildersMap != null){
			
			String groupId = null;
			
			Iterator it = buildersMap.keySet().iterator();
			while (it.hasNext()){
				groupId = (String)it.next();
			}
			
		}else{
			return false;
		}
		return true;
	}
	
	/**
	 * builderType 1 means a case builder and 2 a dims builder, builderIndex is its position in the
	 * AggReportBuilder, and lbmWrapperType 1 means a match by data filters and 2 by content
	 * columns. No equals or hashCode is defined, so every instance is a distinct map key.
	 */
	static class CaseBuilderWrapper{
		int builderType;
		int builderIndex;
		int lbmWrapperType;
		
		CaseBuilderWrapper(int builderType, int builderIndex, int lbmWrapperType){
			this.builderType = builderType;
			this.builderIndex = builderIndex;
			this.lbmWrapperType = lbmWrapperType;
		}
		
	}
	
	/**
	 * One candidate log that matched: cols holds, for each requested report column, its index in
	 * this log's mask, or dataFilters holds the IDs of this log's matching filter collections; the
	 * caller sets groupId from WizardInfo.
	 */
	static class LbmWrapper{
		
		LogBrowsingManager lbm;
		int[] cols = null;
		String[] dataFilters = null;
		String groupId = null;
		
		LbmWrapper(LogBrowsingManager lbm, int[] cols, String[] dataFilters){
			this.lbm = lbm;
			this.cols = cols;
			this.dataFilters = dataFilters;
		}
	}
	

	/**
	 * Returns null for null arguments, an unknown repId or an empty ID set, otherwise an array
	 * that may be empty. The report log itself and IDs with no created log are left out.
	 */
	private static LbmWrapper[] getLbmWrapperByLbmAndCols(LogBrowsingManager reportLbm, int[] cols, WizardInfo info){
		
		if(reportLbm != null && cols != null && info != null){
			
				String repId = info.getRepIdByLogId(reportLbm.getId());
				if(repId == null){
					return null;
				}
				
				HashSet lbmIds = info.getLogIdsByRepId(repId);
				
				if(lbmIds == null || lbmIds.size() == 0){
					return null;
				}
			
				List result = new LinkedList();
			
				RecordMask reportLbmRm = reportLbm.getRecordMask();
				
				MaskColumn reportLbmCol = null;
				
				HashMap createdLogs = info.getCreatedLogs();
				
				Iterator it = lbmIds.iterator();
				while(it.hasNext()){
					
					String lbmId = (String)it.next();
					LogBrowsingManager lbm = (LogBrowsingManager)createdLogs.get(lbmId);
					
					if(lbm != null && ! lbm.getId().equals(reportLbm.getId())){
					
						String groupId = info.getGroupIdByLbmId(lbm.getId());
					
						// logCols[i] is the position of cols[i] in the candidate's mask, e.g.
						// report columns {3,5} found at candidate columns 0 and 2 give {0,2}.
						int[] logCols = new int[cols.length]; 
						boolean colsMatched = false;
						for(int i = 0; i < cols.length; i++){
							
							boolean colFound = false;
							
							reportLbmCol = reportLbmRm.getMaskColumn(cols[i]);
							// A report index with no mask column is passed over without changing
							// colsMatched; its logCols entry stays 0, and if every index is
							// missing the candidate is left out.
							if(reportLbmCol != null){
								
								RecordMask rm = lbm.getRecordMask();
								
								// The first candidate column equal in type and name wins.
								for(int j = 0; j < rm.getCulomnsNumber(); j++){
									if(MaskColumn.compareByTypeAndName(rm.getMaskColumn(j), reportLbmCol)){
										colFound = true;
										logCols[i] = j;
										break;
									}
								}
								
								// The first unmatched column ends the scan and leaves this candidate log out.
								colsMatched = colFound;
								if(! colFound){
									break;
								}
							}
						}
						if(colsMatched){
							LbmWrapper lbmWrapper = new LbmWrapper(lbm, logCols, null);
							lbmWrapper.groupId = groupId;
							result.add(lbmWrapper);
						}
					}
				}
				
				return (LbmWrapper[])result.toArray(new LbmWrapper[result.size()]);
			
		}else{
			return null;
		}
	}

	

	/**
	 * Uses the same candidate logs and null results as the column lookup, but matches each
	 * requested filter collection of the report log against the candidate's collections, comparing
	 * across the two record masks.
	 */
	private static LbmWrapper[] getLbmWrapperByLbmAndFilters(LogBrowsingManager reportLbm, String[] dataFilters, WizardInfo info){
		
		if(reportLbm != null && dataFilters != null && info != null){
			
				String repId = info.getRepIdByLogId(reportLbm.getId());
				if(repId == null){
					return null;
				}
				
				HashSet lbmIds = info.getLogIdsByRepId(repId);
				
				if(lbmIds == null || lbmIds.size() == 0){
					return null;
				}
			
				List result = new LinkedList();
			
				FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
				RecordMask reportLbmRm = reportLbm.getRecordMask();
				
				HashMap createdLogs = info.getCreatedLogs();
				
				Iterator it = lbmIds.iterator();
				while(it.hasNext()){
					
					String lbmId = (String)it.next();
					LogBrowsingManager lbm = (LogBrowsingManager)createdLogs.get(lbmId);
					
					if(lbm != null && ! lbm.getId().equals(reportLbm.getId())){
						
						String groupId = info.getGroupIdByLbmId(lbm.getId());
						
						boolean atLeastOneFcFound = false;
						List foundFcs = new LinkedList();
						for(int i = 0; i < dataFilters.length; i++){
							boolean fcFound = false;
							
							// Filter IDs that the report log does not know are skipped silently.
							FilterCollection reportLbmFc = reportLogfilterMgr.getFilterCollectionById(dataFilters[i]);
							
							if(reportLbmFc != null){
								
								FilterManager fMgr = lbm.getFilterManager();
								RecordMask rm = lbm.getRecordMask();
								
								List fcs = fMgr.getFilterCollections();
								for(int j = 0; j < fcs.size(); j++){
									FilterCollection fc = (FilterCollection)fcs.get(j);
									if(fc != null){
										
										boolean matched = fc.compareByColAttributes(reportLbmFc, rm, reportLbmRm);
										if(matched){
											fcFound = true;
											atLeastOneFcFound = true;
											foundFcs.add(fc.getId());
											break;
										}
										
									}
								}
								
								if(! fcFound && log.isDebugEnabled()){
									log.debug("No filter collection was found for " + reportLbmFc.getName());
								}
								
							}
							
						}
						
						// One matching filter is enough. foundFcIds holds only the matches in
						// dataFilters order, so three requested filters with two found give two
						// IDs.
						if(atLeastOneFcFound){
							
							String[] foundFcIds = (String[])foundFcs.toArray(new String[foundFcs.size()]);
							LbmWrapper lbmWrapper = new LbmWrapper(lbm, null, foundFcIds);
							lbmWrapper.groupId = groupId;
							result.add(lbmWrapper);							
							
						}
						
					}
				}
				
				
				return (LbmWrapper[])result.toArray(new LbmWrapper[result.size()]);
			
		}else{
			return null;
		}
	}
	
}
