package zalmerio.eye.admin.wizards.common.reports;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.agg.admin.AggCaseBuilder;
import zalmerio.eye.reports.agg.admin.AggReport;
import zalmerio.eye.reports.agg.admin.AggReportBuilder;
import zalmerio.eye.reports.agg.admin.LogAggCaseBuilder;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseBuilder;
import zalmerio.eye.repository.DataRepository;
import zalmerio.eye.util.XMLUtil;

/**
 * Builds reports for whole group of wizards.
 * Report includes report cases and dimensional reports.
 */
public class WizardReportBuilder {

	
	// Log4j logger.
	Logger log = Logger.getLogger(WizardReportBuilder.class);

	
	// Reports and report group IDs.
	Report currentReport;	
	AggReportBuilder builder;
	/**
	 * These are the group IDs that matched at least one case. saveReport(WizardInfo) writes one
	 * report per entry.
	 */
	HashSet reportGroups;
		
	// Aggregation case and dimension builders.
	HashMap caseBuildersMap;
	/**
	 * Each map is keyed by case index as a string, and each value is a map from group ID to
	 * LbmWrapper. The maps are read by saveReport(WizardInfo).
	 */
	HashMap dimsCaseBuildersMap;
	ArrayList caseBuilders;
	ArrayList dimsCaseBuilders;
	
	
	/**
	 * Creates reports.
	 * @param wizardInfo
	 */
	public void createReports(WizardInfo wizardInfo) {
		
		// Check if wizard report can be generated at all.
		if (wizardInfo != null) {

			HashMap wizReports = wizardInfo.getWizardReports();
			HashMap reports = wizardInfo.getReports();

			if (wizReports != null && reports != null) {

				Iterator it = wizReports.values().iterator();

				while(it.hasNext()) {
					
					WizardReport wizReport = (WizardReport)it.next();					
					// A wizard report whose report ID is missing from reports yields null.
					// createReport ignores it, because null fails the AggReport type check.
					currentReport = (Report)reports.get(wizReport.getReportId());				
					
					createReport(currentReport, wizardInfo);
				}

				return;
			}
		}
	}

	public void updateFromReport(Report report) {

		// The report must be an AggReport; any other type fails the cast.
		builder = new AggReportBuilder((AggReport)report);
		currentReport = report;
	}
	

	/**
	 * Creates report. Evokes different report create methods, based on report type.
	 * @param report - predefined report to start report creation from.
	 * @param info - wizard info.
	 */
	private void createReport(Report report, WizardInfo info) {
		        
		// If it's aggregate report. 
		if (report instanceof AggReport) {	
        	// Only aggregate reports are handled. Any other report type produces nothing.
        	createAggReport(report, info);
        }		
	}


	/**
	 * The steps must run in this order, because each one reads the collections filled by the one
	 * before: initialized builders, then reference log IDs, then created logs and case indices per
	 * reference log, then matches per created log, then save.
	 */
	private void createAggReport(Report report, WizardInfo info) {
	        
		// Init report builder.
		builder = new AggReportBuilder((AggReport)report);
		
		// Init case builders.
		caseBuilders = new ArrayList();
		dimsCaseBuilders = new ArrayList();
		
		// Report log IDs collection.
		HashSet repIds = new HashSet();
		
		// Map: report log ID - log browsing manager IDs that match appropriate report log.
		HashMap repIdsToLbmIds = new HashMap();
		
		// Map: report log ID - aggregation report case indices.
		HashMap repIdsToCaseIds = new HashMap();
		HashMap repIdsToDimsCaseIds = new HashMap();

		// Map: log browsing manager ID - aggregation report cases indices.
		HashMap lbmIdsToCaseIds =  new HashMap();
		
		// Generate case builders.
		generateCaseBuilders();
		
		// Populate IDs of logs, which are used as reference by given aggregation report.
		populateRepIds(repIds);
				
		// Populate map with IDs of created log browsing managers (those which match reference logs)
		//	as values and IDs of appropriate reference logs as keys.
		populateRepIdsToLbmIds(info, repIds, repIdsToLbmIds);
		
		// Populate map with IDs of reference logs as keys, 
		//	and indices of report case builders as values.
		populateRepIdsToCaseIds(repIdsToCaseIds, repIdsToDimsCaseIds);
		
		// Match reference logs to created log browsing managers for each aggregate case.
		matchLbmToCases(info, repIds, repIdsToLbmIds, repIdsToCaseIds, repIdsToDimsCaseIds, lbmIdsToCaseIds);
		
		try {
			
			// Save aggregate report for each log browsing manager.
			saveReport(info, lbmIdsToCaseIds);
			
		} catch (Exception e) {
			
			// A save failure is only logged, so the remaining wizard reports are still processed.
			log.error("Failed to save report " + currentReport.getReportName(), e);
		}	
	}



	/**
	 * Generates report case builders.
	 */
	private void generateCaseBuilders() {		
		
		for (int i = 0; i < builder.getCasesCount(); i++) {

			LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
			
			// Builders that fail to init are left out of caseBuilders, so every later step sees
			// only initialized cases. Their getIndex values still refer to positions in the
			// report.
			try {
				caseBuilder.init();				
				caseBuilders.add(caseBuilder);
			}
			catch (Throwable t) {		
				log.error("Failed to init case builder", t);
			}
		}		
		
		for (int i = 0; i < builder.getDimsCount(); i++) {

			LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);

			try {
				// Dimension builders that fail to init are left out of dimsCaseBuilders and are
				// never matched.
				dimsCaseBuilder.init();
				dimsCaseBuilders.add(dimsCaseBuilder);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}										
		}
	}


	/**
	 * Populates report log IDs collection, which given aggregation report is referencing to.
	 * @param repIds - aggregate report log IDs collection to populate.
	 */
	private void populateRepIds(HashSet repIds) {		

		String repId = null;

		if (caseBuilders.size() > 0) {
			
			for (int i = 0; i < caseBuilders.size(); i++)  {	
				
				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)caseBuilders.get(i);
				repId = caseBuilder.getLogId();
				repIds.add(repId);				
			}
		}
		
		if (dimsCaseBuilders.size() > 0) {
			
			for (int i = 0; i < dimsCaseBuilders.size(); i++)  {	
				
				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)dimsCaseBuilders.get(i);					
				repId = dimsCaseBuilder.getLogId();
				repIds.add(repId);				
			}
		}		
	}

	
	
	/** 
	 * Populates map with IDs of created log browsing managers (those which match reference logs)
	 * as values and IDs of appropriate reference logs as keys.
	 * @param info - wizard info.
	 * @param repIds - collection of IDs of logs, which are used as reference by given aggregation report.
	 * @param repIdsToLbmIds - map to be populated. 
	 */
	private void populateRepIdsToLbmIds(WizardInfo info, HashSet repIds, HashMap repIdsToLbmIds) {
		
		HashSet lbmIds = null;
		Iterator repIdsIterator = repIds.iterator();
		
		while(repIdsIterator.hasNext()) {
			
			String repId = (String)repIdsIterator.next();		
			lbmIds = info.getLogIdsByRepId(repId);
			
			// Reference logs with no created logs get no entry, so matchLbmToCases skips them.
			if (lbmIds != null) {
				repIdsToLbmIds.put(repId, lbmIds);
			}		
		}
	}
	
	
	/**
	 * Populates report case builder IDs, which are used as reference by given reference log.
	 * @param repIdsToCaseIds
	 * @param repIdsToDimsCaseIds
	 */
	private void populateRepIdsToCaseIds(HashMap repIdsToCaseIds, HashMap repIdsToDimsCaseIds) {

        ArrayList repIdCaseIds = null;
        ArrayList repIdDimsCaseIds = null;
        
        String repId = null;
        
        if (caseBuilders.size() > 0) {
        	
        	for (int i = 0; i < caseBuilders.size(); i++)  {

        		LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)caseBuilders.get(i);

        		repId = caseBuilder.getLogId();    		

        		repIdCaseIds = (ArrayList)repIdsToCaseIds.get(repId);	
        		
        		if (repIdCaseIds == null) {
        			repIdCaseIds = new ArrayList();
        		}

        		// Stores the builder's own case index, not its position in caseBuilders. The two
        		// differ once a builder has failed init.
        		repIdCaseIds.add(new Integer(caseBuilder.getIndex()));		
        		repIdsToCaseIds.put(repId, repIdCaseIds);
        	}
        }

        
        if (dimsCaseBuilders.size() > 0) {
        	
        	for (int i = 0; i < dimsCaseBuilders.size(); i++)  {

        		LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)dimsCaseBuilders.get(i);        		

        		repId = dimsCaseBuilder.getLogId();    		

        		repIdDimsCaseIds = (ArrayList)repIdsToDimsCaseIds.get(repId);	

        		if (repIdDimsCaseIds == null) {
        			repIdDimsCaseIds = new ArrayList();
        		}

        		repIdDimsCaseIds.add(new Integer(dimsCaseBuilder.getIndex()));            
        		repIdsToDimsCaseIds.put(repId, repIdDimsCaseIds);
        	}
        }
	}
	
	

	/**
	 * Matches reference logs to created log browsing managers for each aggregate case.
	 * @param info - wizard info.
	 * @param repIds - reference logs IDs.
	 * @param repIdsToLbmIds
	 * @param repIdsToCaseIds
	 * @param repIdsToDimsCaseIds
	 * @param lbmIdsToCaseIds - map to be populated: key - log browsing manager ID, value - case IDs array.  
	 */
	private void matchLbmToCases(
			WizardInfo info,
			HashSet repIds, 
			HashMap repIdsToLbmIds, 
			HashMap repIdsToCaseIds, 
			HashMap repIdsToDimsCaseIds,
			HashMap lbmIdsToCaseIds) {
		
		DataRepository dataRepository = info.getDataRepository();
		HashMap createdLogs = info.getCreatedLogs();
		
		Iterator repIdsIterator = repIds.iterator();
		Iterator lbmIdsIterator = null;
				
		String repId = null;
		String lbmId = null;
		
        HashSet lbmIds = null;

        LogBrowsingManager lbm = null;

        // Aggregation case IDs array in couple: filters and dimension aggregation cases.
        Object[] caseIds = null;
		
        while (repIdsIterator.hasNext())   {

        	repId = (String)repIdsIterator.next();			
        	
        	// Retrieve report log by ID.
        	LogBrowsingManager reportLbm = (LogBrowsingManager)dataRepository.getRepositoryObjectByTypeAndId("Log", repId);

        	// If the reference log is not in the repository, its cases are matched to no created
        	// log.
        	if (reportLbm != null) {
        		
        		// Report log IDs corresponding to report ID.
        		lbmIds = (HashSet)repIdsToLbmIds.get(repId);

        		if (lbmIds != null) {

        			lbmIdsIterator = lbmIds.iterator();

        			while (lbmIdsIterator.hasNext()) {

        				lbmId = (String)lbmIdsIterator.next();
        				
        				// Created log manager.
        				lbm = (LogBrowsingManager)createdLogs.get(lbmId);
        				
        				// The reference log itself is skipped, so only logs created by the wizard
        				// receive a copy of the report.
        				if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {
        					
            				String groupId = info.getGroupIdByLbmId(lbm.getId());

            				// Each log gets its own case IDs array.
            				caseIds = new Object[2];
        					
        					// Aggregation cases connected to this log.
        					ArrayList lbmCaseIds = new ArrayList();

        					// Match filters and get filters aggregation cases IDs.
        					matchLbmToCasesByFilters(groupId, repId, reportLbm, lbm, repIdsToCaseIds, lbmCaseIds);				
        					caseIds[0] = lbmCaseIds;

        					
        					// Aggregation cases connected to this log.
        					ArrayList lbmDimsCaseIds = new ArrayList();
        					
        					// Match dimensions and get dimension aggregation cases IDs.
        					matchLbmToCasesByCols(groupId, repId, reportLbm, lbm, repIdsToDimsCaseIds, lbmDimsCaseIds);
        					caseIds[1] = lbmDimsCaseIds;
        					
        					// Only created logs that pass the checks above get an entry, and both
        					// lists in the entry may be empty.
        					lbmIdsToCaseIds.put(lbmId,caseIds);
        				}
        			}    			
        		}	
        	}    	
        }		
	}
	
	
	/**
	 * Matches log filters.
	 * Retrieves IDs of aggregation report cases, which are using current reference log with matching data filters.
	 * @param groupId
	 * @param repId
	 * @param reportLbm
	 * @param lbm
	 * @param repIdsToCaseIds
	 * @param lbmCaseIds
	 */
	private void matchLbmToCasesByFilters(
			String groupId, 
			String repId, 
			LogBrowsingManager reportLbm, 
			LogBrowsingManager lbm, 
			HashMap repIdsToCaseIds,
			ArrayList lbmCaseIds) {
		
        ArrayList repIdCaseIds = null;
        
        LogAggCaseBuilder caseBuilder = null;
        
        FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
        RecordMask reportLbmRm = reportLbm.getRecordMask();
        
        String[] dataFilters = null;

        List foundFcs = new LinkedList();
        
        boolean atLeastOneFcFound = false;

        repIdCaseIds = (ArrayList)repIdsToCaseIds.get(repId);	

        if (repIdCaseIds != null) {

        	// Scan all aggregation case IDs corresponding to current reference report ID.
        	for (int i = 0; i < repIdCaseIds.size(); i++) {

        		int caseIndex = ((Integer)repIdCaseIds.get(i)).intValue();

        		// Looks up the builder by case index rather than list position, because failed
        		// builders were dropped from the list.
        		caseBuilder = getAggCaseBuilderByIndex(caseIndex);
        		
        		if (caseBuilder != null) {

        			dataFilters = caseBuilder.getDataFilters();	

					if (dataFilters != null) {
						
						foundFcs = new LinkedList();
						atLeastOneFcFound = false;

						for (int j = 0; j < dataFilters.length; j++) {
							
							FilterCollection reportLbmFc = reportLogfilterMgr.getFilterCollectionById(dataFilters[j]);
							
							if (reportLbmFc != null) {
								
								FilterManager fMgr = lbm.getFilterManager();
								RecordMask rm = lbm.getRecordMask();
								
								List fcs = fMgr.getFilterCollections();
								
								boolean fcFound = false;
								
								for (int k = 0; k < fcs.size(); k++) {
									
									FilterCollection fc = (FilterCollection)fcs.get(k);
									
									if (fc != null) {
										
										// Collections are matched by column attributes through
										// both record masks, not by ID, because the created log
										// has its own collection IDs.
										boolean matched = fc.compareByColAttributes(reportLbmFc, rm, reportLbmRm);
										
										if (matched) {
											
											fcFound = true;
											
											atLeastOneFcFound = true;
											
											foundFcs.add(fc.getId());
																						
											break;
										}
									}
								}
								
								if (!fcFound) {
									
									if (log.isDebugEnabled()) {
										
										log.debug("No filter collection was found for " + reportLbmFc.getName());
									}
								}

							}
						}

						if (atLeastOneFcFound) {

							String[] foundFcIds = (String[])foundFcs.toArray(
									new String[foundFcs.size()]);

							// Add aggregation case IDs.
							CaseWrapper caseWrapper = new CaseWrapper(caseIndex, null, foundFcIds, groupId);

							lbmCaseIds.add(caseWrapper);
						}
					}
        		}
        	}
        }
	}


	
	/**
	 * Matches dimension content columns.
	 * Retrieves IDs of aggregation report cases, which are using current reference log with matching content columns.
	 * @param groupId
	 * @param repId
	 * @param reportLbm
	 * @param lbm
	 * @param repIdsToDimsCaseIds
	 * @param lbmDimsCaseIds
	 */
	private void matchLbmToCasesByCols(
			String groupId,
			String repId, 
			LogBrowsingManager reportLbm, 
			LogBrowsingManager lbm, 
			HashMap repIdsToDimsCaseIds,
			ArrayList lbmDimsCaseIds) {

        ArrayList repIdDimsCaseIds = null;

        LogDimsAggCaseBuilder dimsCaseBuilder = null;
		
        RecordMask reportLbmRm = reportLbm.getRecordMask();
        MaskColumn reportLbmCol = null;

        repIdDimsCaseIds = (ArrayList)repIdsToDimsCaseIds.get(repId);	

        if (repIdDimsCaseIds != null) {
        	
        	for (int i = 0; i < repIdDimsCaseIds.size(); i++) {
        		
        		int caseIndex = ((Integer)repIdDimsCaseIds.get(i)).intValue();
        		
        		dimsCaseBuilder = getDimsAggCaseBuilderByIndex(caseIndex);
        		
        		if (dimsCaseBuilder != null) {        			
        			
					int[] contentCols = dimsCaseBuilder.getContentCols();

					if (contentCols != null) {

						// logCols[j] is the position in this log's mask of the report column at
						// contentCols[j]. For example, content columns {2, 5}, where report column
						// 2 matches log column 0 and column 5 matches log column 3, give {0, 3}.
						int[] logCols = new int[contentCols.length];
						boolean caseMatched = false;

						// Loop through content indices.
						for (int j = 0; j < contentCols.length; j++) {

							boolean colFound = false;

							// Get column from report match column by index.
							reportLbmCol = reportLbmRm.getMaskColumn(contentCols[j]);

							// A content index with no column in the report's mask is skipped
							// rather than rejecting the case.
							if (reportLbmCol != null) {

								RecordMask rm = lbm.getRecordMask();

								// Loop through columns in browsing manager.
								for (int k = 0; k < rm.getCulomnsNumber(); k++) {

									// Get column from browsing manager by index.
									if (MaskColumn.compareByTypeAndName(rm.getMaskColumn(k), reportLbmCol)) {

										colFound = true;

										logCols[j] = k;

										break;
									}
								}

								if (colFound) {
									
									caseMatched = true;
								} 
								else {

									// If content column can't be found, interrupt loop and not select case for current log.
									caseMatched = false;
									break;
								}
							}
						}

						if (caseMatched) {

							// Add aggregation case IDs.
							CaseWrapper caseWrapper = new CaseWrapper(caseIndex, logCols, null, groupId);

							lbmDimsCaseIds.add(caseWrapper);
						}
					}
        		}
        	}        
        }		
	}
	


	/**
	 * Saves aggregate report.
	 * It keeps original report, but updates each case reference log according to currently matching 
	 * Also if meta data and wizard info are provided, change report name.
	 * @param info - wizard info.
	 * @param lbmIdsToCaseIds - map: key - log browsing manager ID, value - case IDs array.
	 * @return true, if report was saved successfully.
	 * @throws Exception
	 */
	private boolean saveReport(WizardInfo info, HashMap lbmIdsToCaseIds) throws Exception{

		// Without a current report, nothing is saved and false is returned.
		if (currentReport == null) {
			return false;
		}

		// Reuses the report's own XML document when it has one. Otherwise a new document is built
		// to hold the configuration element.
		Document doc = (currentReport.getDoc() == null) ? XMLUtil.buildXml() : currentReport.getDoc();		
		Element reportElement = currentReport.getConfiguration(doc);

		ReportsManager reportMgr = ReportsManager.getInstance();


		HashMap createdLogs = info.getCreatedLogs();
		
		Object[] caseIds = null;

		String groupId = null;
		
        Set lbmIds = lbmIdsToCaseIds.keySet();
        Iterator lbmIdsIterator = lbmIds.iterator();

        while (lbmIdsIterator.hasNext()) {

        	String lbmId = (String)lbmIdsIterator.next();
        	
        	LogBrowsingManager lbm = (LogBrowsingManager)createdLogs.get(lbmId);
        	
        	if (lbm != null) {
        		
        		caseIds = (Object[])lbmIdsToCaseIds.get(lbmId);
        		
        		// Values put by matchLbmToCases are always two-element arrays: [0] holds the
        		// filter case wrappers and [1] holds the dimension case wrappers.
        		if (caseIds.length > 0) {
        			
        			ArrayList lbmCaseIds = (ArrayList)caseIds[0];
        			ArrayList lbmDimsCaseIds = (ArrayList)caseIds[1];
        					        		
        			if ((lbmCaseIds != null) && (lbmDimsCaseIds != null)) {
        				
        				// Create a copy of original report.
        				Report report2 = new AggReport();
        				// Each matched log gets a fresh AggReport configured from the original
        				// report's element. Case edits below are made on this copy's builders.
        				report2.setConfiguration(reportElement);

        				AggReportBuilder builder2 = new AggReportBuilder((AggReport)report2);
        				        				
        				CaseWrapper caseWrapper = null;
        				
        				LogAggCaseBuilder caseBuilder = null;
        				
        				LogDimsAggCaseBuilder dimsCaseBuilder = null;

        								
        				HashSet activeCaseIndices = new HashSet();
        				
        				for (int i = 0; i < lbmCaseIds.size(); i++) {        					
        					
        					caseWrapper = (CaseWrapper)lbmCaseIds.get(i);
        					
        					// Case indices are stored as strings, so the lookup below must use the
        					// same Integer.toString form.
        					activeCaseIndices.add(Integer.toString(caseWrapper.caseIndex));

    						// Get appropriate case builder.
    						caseBuilder = (LogAggCaseBuilder)builder2.getReportTypeBuilderAt(caseWrapper.caseIndex);							

    						try{
    							caseBuilder.init();
    						}
    						catch (Throwable t) {
    							t.printStackTrace();
    						}

    						// Set case builder log ID.
    						caseBuilder.setLogId(lbmId);
    						
    						String[] dataFilters = caseWrapper.dataFilters;

    						LogAggregationConf conf = caseBuilder.getAggConf();
    						conf.setLogId(lbmId);
    						caseBuilder.setAggConf(conf);
    							
    						// Set case builder data filters.
    						caseBuilder.setDataFilters(dataFilters);        					
        				}    				
        				
    					int casesCount = builder2.getCasesCount();
    					
    					for (int i = 0; i < casesCount; i++) {
    						
    					 	// Cases of the copy that were not matched to this log are removed, so
    					 	// the saved report covers only matched cases.
    					 	if (!activeCaseIndices.contains(Integer.toString(i))) {
    					 		
    					 		builder2.removeCaseAt(i);
    					 	}  					        		        					 		
    					}
    					       				
        				HashSet activeDimsCaseIndices = new HashSet();
        				
        				for (int i = 0; i < lbmDimsCaseIds.size(); i++) {
        					
        					caseWrapper = (CaseWrapper)lbmDimsCaseIds.get(i);
        					
        					activeDimsCaseIndices.add(Integer.toString(caseWrapper.caseIndex));

    						// Get appropriate case builder.
    						dimsCaseBuilder = (LogDimsAggCaseBuilder)builder2.getReportTypeBuilderAt(caseWrapper.caseIndex);							

    						try{    							
    							dimsCaseBuilder.init();
    						}
    						catch (Throwable t) {    							
    							t.printStackTrace();
    						}

    						// Set case builder log ID.
    						dimsCaseBuilder.setLogId(lbmId);

    						String[] dataFilters = caseWrapper.dataFilters;
    						int[] contentCols = caseWrapper.cols;

    						LogAggregationConf conf = dimsCaseBuilder.getAggConf();
    						conf.setLogId(lbmId);
    						
    						dimsCaseBuilder.setAggConf(conf);
    							
    						// Set case builder data filters.
    						dimsCaseBuilder.setDataFilters(dataFilters);
    						
        					// Set case content columns.
            				dimsCaseBuilder.setContentCols(contentCols);
    						conf.setContentIndexToAgg(contentCols);    						
        				}
        					
    					int dimCasesCount = builder2.getDimsCount();    					
    					
    					for (int i = 0; i < dimCasesCount; i++) {
    						
    					 	if (!activeDimsCaseIndices.contains(Integer.toString(i))) {
    					 		
    					 		builder2.removeDimAt(i);
    					 	}        					        		        					 		
    					}
    					    					
    					Report rep = builder2.buildReport();

    					MetaData metaData = null;		
    					
    					if (info != null) {
    						
    						metaData = info.getMetaData();
    						
    	                    String reportName = getReportName(lbmId, lbm.getName(), metaData, rep.getReportName());

    	                    rep.setReportName(reportName);	            		       
    					}

    					// Reports built here are registered under the wizard's user context. The
    					// group-based saveReport passes null instead.
    					reportMgr.addNewReport(rep.getTemplateId(), rep,info.getUserContext());

    					if (metaData != null) {

    						MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();

    						mdMgr.addXplgObjMetaData(
    								Report.class.getSimpleName(),
    								rep.getId(),
    								metaData.getId(),
    								true);
    					}        				        				        							
        			}						
        		}
        	}
        }    
		
		return true;
	}
	

	/**
	 * Builds a display name from the log's module path, the log name and the report name.
	 */
	private String getReportName(String lbmId, String logName, MetaData metaData, String name) {

		StringBuffer reportName = null;

		if (metaData != null) {

			// Default report name.
			String DEFAULT_REPORT_NAME = metaData.getHost() + " " + name;

			String metaDataName = metaData.getName();
			String metaDataHost = metaData.getHost();				        

			if (metaDataName != null && metaDataHost != null && metaDataName.startsWith(metaDataHost)) {
				
				// Strips the host prefix and one separator character from the metadata name. For
				// example, host "srv1" and name "srv1 app" give substring(5) = "app".
				metaDataName = metaDataName.substring(Math.min(metaDataHost.length() + 1, metaDataName.length()), metaDataName.length()).trim();
			}

			try {

				reportName = new StringBuffer();
				Module module = SiteManagment.getInstance().getParentModule(lbmId);

				// Walks up the module tree, prepending each module name. It stops at the root
				// module or at the module named like the stripped metadata name. For example,
				// modules A > B under that module, log "L" and report "R" give "A > B > L > R".
				while (module != null &&
						!(module.getId().equals("rootModule")) &&
						!(module.getName().equals(metaDataName))) {

					reportName.insert(0, module.getName() + " > ");
					module = SiteManagment.getInstance().getParentModule(module.getId());
				}

				reportName.append(logName);
				reportName.append(" > ");					
				reportName.append(name);			        			        

			} catch (IOException e) {

				// If the module lookup fails, the name falls back to the host, a space and the
				// original report name.
				reportName = new StringBuffer(DEFAULT_REPORT_NAME);		
			}
		}					

		return (reportName != null) ? reportName.toString() : name;
	}


	private LogAggCaseBuilder getAggCaseBuilderByIndex(int index) {

		LogAggCaseBuilder caseBuilder = null;

		for (int i = 0; i < caseBuilders.size(); i++) {
			
			caseBuilder = (LogAggCaseBuilder)caseBuilders.get(i);
			
			if (caseBuilder.getIndex() == index) {
				
				break;
			}
		}
		
		return caseBuilder;
	}


	private LogDimsAggCaseBuilder getDimsAggCaseBuilderByIndex(int index) {

		LogDimsAggCaseBuilder dimsCaseBuilder = null;

		for (int i = 0; i < dimsCaseBuilders.size(); i++) {
			
			dimsCaseBuilder = (LogDimsAggCaseBuilder)dimsCaseBuilders.get(i);
			
			if (dimsCaseBuilder.getIndex() == index) {
				
				break;
			}
		}
		
		return dimsCaseBuilder;
	}
	
	
	/**
	 * Writes one report copy per group ID in reportGroups. A case or dimension is kept only if
	 * caseBuildersMap or dimsCaseBuildersMap holds a wrapper for its index under that group. Kept
	 * cases are repointed to that wrapper's log.
	 */
	boolean saveReport(WizardInfo info) throws Exception{

		if (currentReport == null) {
			return false;
		}

		Document doc = (currentReport.getDoc() == null) ? XMLUtil.buildXml() : currentReport.getDoc();		
		Element reportElement = currentReport.getConfiguration(doc);
		
		String groupId = null;

		// Go through all wizard results and create a report for each of them (if applicible).
		for (Iterator it = reportGroups.iterator(); it.hasNext();) {
			
			// Create a copy of original report.
			Report report = new AggReport();
			report.setConfiguration(reportElement);

			AggReportBuilder builder = new AggReportBuilder((AggReport)report);
			
			groupId = (String)it.next();			

			List casesToRemove = new LinkedList();
			List dimsCasesToRemove = new LinkedList();        

			// Generate log agg cases.
			for (int i = 0; i < builder.getCasesCount(); i++) {

				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);

				try {
					caseBuilder.init();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				    				
				String caseIndex = String.valueOf(caseBuilder.getIndex());

				// Map: key - group ID, value - log browsing manager wrapper.
				HashMap lbmWrappers = (HashMap)caseBuildersMap.get(caseIndex);

				if (lbmWrappers == null) {

					// Means no group matching the wizard result has been connected to the case by taking filters/columns as criteria. 
					casesToRemove.add(String.valueOf(i));
				}
				else {

					LbmWrapper lbmWrapper = (LbmWrapper)lbmWrappers.get(groupId);                        				


					if (lbmWrapper == null) {  
						casesToRemove.add(String.valueOf(i));
					}
					else {

						LogBrowsingManager lbm = lbmWrapper.lbm;								
						String[] dataFilters = lbmWrapper.dataFilters;

						caseBuilder.setLogId(lbm.getId());
						LogAggregationConf conf = caseBuilder.getAggConf();
						conf.setLogId(caseBuilder.getLogId());

						caseBuilder.setAggConf(conf);
						caseBuilder.setDataFilters(dataFilters);

					}								                            			
				}

			}// for cases
			
			// Remove not-matched case builders (referencing to not-matched data sources).
			for (int i = 0; i < casesToRemove.size(); i++) {
				
				int index = Integer.parseInt((String)casesToRemove.get(i));
				
				builder.removeCaseAt(index);
			}
			
			// Generate dimensions.

			for (int i = 0; i < builder.getDimsCount(); i++) {

				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);								
				
				try {
					dimsCaseBuilder.init();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}				

				String dimsCaseIndex = String.valueOf(dimsCaseBuilder.getIndex());

				HashMap lbmWrappers = (HashMap)dimsCaseBuildersMap.get(dimsCaseIndex);

				if (lbmWrappers == null) {		            			
					dimsCasesToRemove.add(String.valueOf(i));
				}
				else {           				                				
					LbmWrapper lbmWrapper = (LbmWrapper)lbmWrappers.get(groupId);
					if (lbmWrapper == null) {
						dimsCasesToRemove.add(String.valueOf(i));
					}
					else {	

						LogBrowsingManager lbm = lbmWrapper.lbm;

						dimsCaseBuilder.setLogId(lbm.getId());

						String[] dataFilters = lbmWrapper.dataFilters;
						int[] contentCols = lbmWrapper.cols;

						LogAggregationConf conf = dimsCaseBuilder.getAggConf();
						conf.setLogId(dimsCaseBuilder.getLogId());

						dimsCaseBuilder.setAggConf(conf);
						dimsCaseBuilder.setDataFilters(dataFilters);

						// Set case content columns.
						dimsCaseBuilder.setContentCols(contentCols);

						conf.setContentIndexToAgg(contentCols);
					}   		                          			
				}        				        				

			}// for dims
			
			// Remove dims.
			for (int i = 0; i < dimsCasesToRemove.size(); i++) {
				
				int index = Integer.parseInt((String)dimsCasesToRemove.get(i));
				
				builder.removeDimAt(index);
			}			
			
	        ReportsManager reportMgr = ReportsManager.getInstance();

	        Report rep = null;
	        
	        rep = builder.buildReport();		        				
	        MetaData metaData = null;		
	
	        if (info != null) {
	        	
	            metaData = info.getMetaData();
	            
	            if (metaData != null) {
	            	
	           	 	// The group report name gets the metadata host as a prefix, for example "srv1
	           	 	// " plus the original name.
	           	 	rep.setReportName(metaData.getHost() + " " + rep.getReportName());
	            }
	        }
	        
	        // This report is registered with no user context.
	        reportMgr.addNewReport(rep.getTemplateId(), rep, null);
	
	        if (metaData != null) {
	        	
	            MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
	
	            mdMgr.addXplgObjMetaData(
	            		Report.class.getSimpleName(),
	            		rep.getId(),
	            		metaData.getId(),
	            		true);
	        }
		}// for reports groups
		

		return true;
	}

	/**
	 * Returns null when any argument is null or the reference log has no created logs. Otherwise
	 * it returns a map from group ID to this case's group-to-wrapper map. It also records the
	 * matched groups in reportGroups and the wrappers in buildersMap under the case index as a
	 * string.
	 */
	private HashMap getLbmWrapperByLbmAndCols(
			HashMap buildersMap, 
			AggCaseBuilder caseBuilder,
			LogBrowsingManager reportLbm,
			int [] cols,
			WizardInfo info,
			String repId) {

		if (reportLbm != null && cols != null && info != null && repId != null) {

			HashSet lbmIds = info.getLogIdsByRepId(repId);
			
			if (lbmIds == null || lbmIds.size() == 0) {
				return null;
			}

			HashMap result = new HashMap();

			RecordMask reportLbmRm = reportLbm.getRecordMask();
			MaskColumn reportLbmCol = null;

			HashMap createdLogs = info.getCreatedLogs();

			for (Iterator it = lbmIds.iterator(); it.hasNext(); ) {
				
				String lbmId = (String)it.next();
				
				LogBrowsingManager lbm = (LogBrowsingManager)createdLogs.get(lbmId);
				
				// The reference log itself is skipped, so it is never wrapped as a match for its
				// own case.
				if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {
					
					String groupId = info.getGroupIdByLbmId(lbm.getId());
					
					// logCols[i] maps the report column at cols[i] to the matching column index in
					// this log's mask, found by type and name.
					int[] logCols = new int[cols.length];

					// Loop through content indices.
					for (int i = 0; i < cols.length; i++) {

						boolean colFound = false;

						// Get column from report match column by index.
						reportLbmCol = reportLbmRm.getMaskColumn(cols[i]);

						if (reportLbmCol != null) {

							RecordMask rm = lbm.getRecordMask();

							// Loop through columns in browsing manager.
							for (int j = 0; j < rm.getCulomnsNumber(); j++) {

								// Get column from browsing manager by index.
								if (MaskColumn.compareByTypeAndName(rm.getMaskColumn(j), reportLbmCol)) {

									colFound = true;

									logCols[i] = j;

									break;
								}
							}

							if (colFound) {
								
								LbmWrapper lbmWrapper = new LbmWrapper(lbm, logCols, null);
								lbmWrapper.groupId = groupId;

								reportGroups.add(groupId);

								String caseIndex = String.valueOf(caseBuilder.getIndex());

								HashMap wrappers = (HashMap)buildersMap.get(caseIndex);
								if (wrappers == null) {
									wrappers = new HashMap();
									buildersMap.put(caseIndex, wrappers);
								}		
								
								LbmWrapper wr = (LbmWrapper)wrappers.get(groupId);
								
								// addToWrapper fills only the fields that are null in the new
								// wrapper. Fields the new wrapper already has are kept.
								if (wr != null) {
									addToWrapper(lbmWrapper, wr);
								} 
								
								// Only one wrapper is kept per case and group. A later log of the
								// same group replaces the earlier wrapper, but first takes over
								// any columns or filters it lacks (see addToWrapper).
								wrappers.put(groupId, lbmWrapper);

								// Unlike the filter variant, the value stored here is the whole
								// group-to-wrapper map for this case, not the single wrapper.
								result.put(groupId, wrappers);
							} 
							else {

								// If content column can't be found, interrupt loop and not select case for current log.
								break;
							}
						}
					}
				}
			}

			return result;
		}

		return null;
	}


	/**
	 * Returns null when any argument is null or the reference log has no created logs. Otherwise
	 * it returns a map from group ID to the wrapper for each created log with at least one
	 * matching filter collection. It also updates reportGroups and buildersMap under the case
	 * index as a string.
	 */
	private HashMap getLbmWrapperByLbmAndFilters(
			HashMap buildersMap, 
			AggCaseBuilder caseBuilder,
			LogBrowsingManager reportLbm,
			String[] dataFilters,
			WizardInfo info,
			String repId) {

		if (reportLbm != null && dataFilters != null && info != null && repId != null) {

			HashSet lbmIds = info.getLogIdsByRepId(repId);

			if (lbmIds == null || lbmIds.size() == 0) {
				return null;
			}

			HashMap result = new HashMap();

			FilterManager reportLogfilterMgr = reportLbm.getFilterManager();
			RecordMask reportLbmRm = reportLbm.getRecordMask();

			HashMap createdLogs = info.getCreatedLogs();

			for (Iterator it = lbmIds.iterator(); it.hasNext();) {

				String lbmId = (String)it.next();				
				LogBrowsingManager lbm = (LogBrowsingManager)createdLogs.get(lbmId);

				if (lbm != null && !lbm.getId().equals(reportLbm.getId())) {					

					String groupId = info.getGroupIdByLbmId(lbm.getId());
					
					boolean atLeastOneFcFound = false;

					List foundFcs = new LinkedList();
					
					for (int i = 0; i < dataFilters.length; i++) {
						
						FilterCollection reportLbmFc = reportLogfilterMgr.getFilterCollectionById(dataFilters[i]);
						
						if (reportLbmFc != null) {
							
							FilterManager fMgr = lbm.getFilterManager();
							RecordMask rm = lbm.getRecordMask();
							
							List fcs = fMgr.getFilterCollections();
							
							boolean fcFound = false;
							
							for (int j = 0; j < fcs.size(); j++) {
								
								FilterCollection fc = (FilterCollection)fcs.get(j);
								
								if (fc != null) {
									
									boolean matched = fc.compareByColAttributes(reportLbmFc, rm, reportLbmRm);
									
									// Only the first matching filter collection in this log is
									// taken for each report filter.
									if (matched) {
										
										fcFound = true;
										
										atLeastOneFcFound = true;
										
										foundFcs.add(fc.getId());
										
										break;
									}
								}
							}
							
							if (!fcFound) {
								
								if (log.isDebugEnabled()) {
									
									log.debug("No filter collection was found for " + reportLbmFc.getName());
								}
							}
						}
					}
					
					// If at least one report case filter has a match for current log file,
					//  create a wrapper with the matched filter collections.
					if (atLeastOneFcFound) {
						
						String[] foundFcIds = (String[])foundFcs.toArray(
								new String[foundFcs.size()]);
						
						LbmWrapper lbmWrapper = new LbmWrapper(lbm, null, foundFcIds);
						lbmWrapper.groupId = groupId;
						
						reportGroups.add(groupId);
						
						String caseIndex = String.valueOf(caseBuilder.getIndex());
						
						HashMap wrappers = (HashMap)buildersMap.get(caseIndex);
						if (wrappers == null) {
							wrappers = new HashMap();
							buildersMap.put(caseIndex, wrappers);
						}
						
						wrappers.put(groupId, lbmWrapper);
						
						result.put(groupId, lbmWrapper);
					}									
				}
			}

			return result;            			

		}

		return null;
	}
	

	
	/**
	 * Updates report logs according to logs mapping passed in parameter.
	 * @param lbmsToRepLbmsMap - map: key - wizard result lbm ID, value - report logs IDs.
	 * @return Updated report.
	 */
	public Report updateReportLbms(HashMap lbmsToRepLbmsMap) {
		
		// Requires updateFromReport to have been called first, since the case builders come from
		// the builder field. Cases whose log ID is not a key in the map keep their current log.
		if (currentReport != null && lbmsToRepLbmsMap != null) {		

			for (int i = 0; i < builder.getCasesCount(); i++) {				

				LogAggCaseBuilder caseBuilder = (LogAggCaseBuilder)builder.getCaseBuilderAt(i);
				
				try {
					caseBuilder.init();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}											
				
				// Map keys are the logs the cases currently point to. Values are the log IDs to
				// switch them to.
				String lbmId = (String)lbmsToRepLbmsMap.get(caseBuilder.getLogId());
				
				if (lbmId != null) {
					caseBuilder.setLogId(lbmId);
					LogAggregationConf conf = caseBuilder.getAggConf();					
					conf.setLogId(caseBuilder.getLogId());					
				}			
			}					

			for (int i = 0; i < builder.getDimsCount(); i++) {

				LogDimsAggCaseBuilder dimsCaseBuilder = (LogDimsAggCaseBuilder)builder.getDimsBuilderAt(i);								
				
				try {
					dimsCaseBuilder.init();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
												
				String lbmId = (String)lbmsToRepLbmsMap.get(dimsCaseBuilder.getLogId());
				
				if (lbmId != null) {
					dimsCaseBuilder.setLogId(lbmId);
					LogAggregationConf conf = dimsCaseBuilder.getAggConf();
					conf.setLogId(dimsCaseBuilder.getLogId());
				}			
			}		
			
			return builder.buildReport();
		}
		
		return null;
	}


	// Class for temporary keeping of case/dimension report components, like case index and appropriate filters or columns.
	class CaseWrapper {

		int caseIndex;

		int[] cols = null;

		String[] dataFilters = null;
		
		String groupId = null;

		CaseWrapper(int caseIndex, int[] cols, String[] dataFilters, String groupId) {
			this.caseIndex = caseIndex;
			this.cols = cols;
			this.dataFilters = dataFilters;
			this.groupId = groupId;
		}		

	}
	
		
		
	
	// Class for temporary keeping of case/dimension report components, like log browsing manager and appropriate filters.
	class LbmWrapper {
		
		LogBrowsingManager lbm;

		int[] cols = null;
		
		String[] dataFilters = null;
		
		String groupId = null;
		
		LbmWrapper(LogBrowsingManager lbm, int[] cols, String[] dataFilters) {			
		
			this.lbm = lbm;
			this.cols = cols;
			this.dataFilters = dataFilters;			
		}		
	}	


	/**
	 * Merges w2 into w1 field by field. w1's own cols and dataFilters win; w2's are used only
	 * where w1's are null. If either wrapper is null, nothing changes.
	 */
	private void addToWrapper(LbmWrapper w1, LbmWrapper w2) {
		
		if (w1 != null && w2 != null) {			
			
			if (w1.cols == null) {
				w1.cols = w2.cols;
			}
			if (w1.dataFilters == null) {
				w1.dataFilters = w2.dataFilters;
			}		
		}
	}
}
