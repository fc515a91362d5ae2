/*
 * Migrates saved report configurations to the TxExpoAggregation template in one pass over
 * reports/saved. For each report, updateReports backs up report.xml into a timestamped folder and
 * rewrites report-level attributes. It then inlines function template text from
 * getFunctionsTemplatesMap and groups the transaction report tasks by project and transaction
 * paradigm. A report with one group is saved in place. A report with several groups is split into
 * one new report folder per group, the old folder is deleted, and the new ids are recorded in
 * oldReportIdToNewReportIdsList. doUpgrade wraps this between two audit entries, and main runs it
 * on its own.
 */
package zalmerio.eye.admin.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class DataUpgradeBuild1623 {
	private static Logger log = Logger.getLogger(DataUpgradeBuild1623.class);
	
	/**
	 * Fixed once per instance when it is constructed, so every report backed up by one run lands
	 * under the same timestamped folder and a later run does not overwrite an earlier backup.
	 */
	public final String BACKUP_FOLDER_PATH = Configuration.ZALMERIO_ROOT_PATH + "temp/patches/backup/upgradeToBuild1623_" + System.currentTimeMillis() + "/";
	public final String REPORTS_BACKUP_FOLDER_PATH = BACKUP_FOLDER_PATH + "reports/";
	
	/**
	 * Maps a split report's id attribute to the new report ids created from it, in creation order.
	 * Entries appear only for reports with more than one transaction group, and they accumulate
	 * across calls on the same instance.
	 */
	protected HashMap oldReportIdToNewReportIdsList = new HashMap();

	public void doUpgrade() {
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade to build 1623", "WIZARDS", "started upgrade to build 1623");
		
		updateReports();//patch all existing reports
		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, null, "CONFIGURATION", "upgrade to build 1623", "WIZARDS", "finished upgrade to build 1623");
	}
	
	protected void updateReports(){
		// Each direct subdirectory of this folder is treated as one report, whose configuration is
		// conf/report.xml inside it.
		File reportsFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "reports/saved").getAbsoluteFile();
		if(!reportsFolder.exists()){
			log.error(reportsFolder.getAbsolutePath() + " does not exist, cannot update reports");
			return;
		}
		
		// One try covers the whole loop, so an exception while processing any report stops all
		// remaining reports; only a backup failure is caught per report.
		try{
			// Loaded once, before the loop, and shared by the template substitution of every
			// report.
			HashMap functionsTemplatesMap = getFunctionsTemplatesMap();
			
			File[] reports = reportsFolder.listFiles();
			File reportFolder = null;
			File reportFile = null;
			String reportId = null;
			for(int i=0; i<reports.length; i++){
				reportFolder = reports[i];
				if(!reportFolder.isDirectory()) continue;
				
				// The folder name is used only for the backup path; below it is replaced by the id
				// attribute of the parsed report.
				reportId = reportFolder.getName();
				reportFile = new File(reportFolder, "conf/report.xml");
				if(!reportFile.exists()) continue;
				
				//create copy of report configuration
				File reportBackupFolder = new File(REPORTS_BACKUP_FOLDER_PATH + reportId + "/conf/");
				if(!reportBackupFolder.exists()) reportBackupFolder.mkdirs();
				
				File reportBackupFile = new File(reportBackupFolder + "/report.xml");
				try{
					// The backup is taken before parsing, so a report is not modified without a
					// copy; if the copy fails the report is skipped untouched.
					FileUtil.copy(reportFile, reportBackupFile, true);		
				}catch(Exception e){
					log.error("Failed to create a backup copy of report " + reportId, e);
					continue;
				}
				
				Document reportDoc = XMLUtil.parseXML(reportFile.getAbsolutePath());
				if(reportDoc == null) continue;
				
				Element reportElem = reportDoc.getDocumentElement();
				Element clonedReportElement = null;
				if(reportElem == null) continue;
				
				// From here reportId is the XML id, which keys oldReportIdToNewReportIdsList. A
				// report without an id is skipped, although its backup was already made.
				reportId = reportElem.getAttribute("id");
				if(reportId == null || reportId.length() == 0) continue;
				
				//set templateId to TxExpoAggregation
				reportElem.setAttribute("templateId", "TxExpoAggregation");
				
				String reportUrl = reportElem.getAttribute("reportUrl");
				// Keeps everything up to and including the first '='. For example, 'run?t=Old&x=1'
				// becomes 'run?t=TxExpoAggregation', which drops any later parameters. A URL
				// without '=' is left as it is.
				int index = reportUrl.indexOf("=");
				if(index != -1){
					reportUrl = reportUrl.substring(0, index + 1);
					reportUrl += "TxExpoAggregation";
					reportElem.setAttribute("reportUrl", reportUrl);
				}

				reportElem.setAttribute("reportType", "transaction");
				
				// The first pass edits tasks in place and touches only tasks that have a caseId
				// and whose AggregationConf uses the transaction builder class.
				Element subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
				if(subReportElem != null){
					Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
					if(subReportGeneratorElem != null){
						List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");

						Element reportTaskElem = null;
						Element aggregationConfElem = null;
						String caseId = null, classKey = null, tranParadigmId = null;
						Element expressionConfElem = null;
						List dataExpressionAggsList = null;
						Element dataExpressionAggElem = null;
						String templateId = null, templateContent = null;
						
						for(int j=0; j<reportTasksList.size(); j++){
							reportTaskElem = (Element)reportTasksList.get(j);
							
							caseId = reportTaskElem.getAttribute("caseId");
							if(caseId == null || caseId.length() == 0) continue;

							aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
							if(aggregationConfElem != null){
								classKey = aggregationConfElem.getAttribute("builderClass");
								if(classKey == null || classKey.length() == 0 || !classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder")) continue;
								
								tranParadigmId = aggregationConfElem.getAttribute("tranParadigmId");
								if(tranParadigmId != null && tranParadigmId.length() > 0){
									// Strips a project prefix, so 'P1@T7' becomes 'T7'. The
									// grouping pass below relies on this stripped form when it
									// builds projectId@tranParadigmId.
									index = tranParadigmId.indexOf("@");
									if(index != -1){
										tranParadigmId = tranParadigmId.substring(index + 1);
										aggregationConfElem.setAttribute("tranParadigmId", tranParadigmId);
									}
								}
								
								expressionConfElem = XMLUtil.getElementByTagName(aggregationConfElem, "ExpressionConf");
								if(expressionConfElem != null){
									dataExpressionAggsList = XMLUtil.getChildsElementsByTagName(expressionConfElem, "DataExpressionAgg");
									
									for(int k=0; k<dataExpressionAggsList.size(); k++){
										dataExpressionAggElem = (Element)dataExpressionAggsList.get(k);
										templateId = dataExpressionAggElem.getAttribute("templateId");
										if(templateId == null) continue;
										
										// A known template id replaces the element's content with
										// the template text and drops the attribute; an unknown id
										// leaves the element unchanged.
										templateContent = (String)functionsTemplatesMap.get(templateId);
										if(templateContent != null){
											XMLUtil.setElementValue(dataExpressionAggElem, templateContent);
											dataExpressionAggElem.removeAttribute("templateId");
										}
									}
								}
								
							}
						}
					}
				}
					
				//for each transaction create a unique report
				int numberOfTransactions = 0;
				// The group key is projectId@tranParadigmId. The two maps hold each key's shallow
				// SubReport and SubReportGenerator clones, and caseIdToTranParadigmId records
				// which group each case's task went to.
				HashMap tranParadigmIdToClonedSubReportElement = new HashMap();
				HashMap tranParadigmIdToClonedSubReportGeneratorElement = new HashMap();
				HashMap caseIdToTranParadigmId = new HashMap();
				
				//first get all tranParadigmId from reportTasks
				subReportElem = XMLUtil.getElementByTagName(reportElem, "SubReport");
				Element clonedSubReportElem = null;
				if(subReportElem != null){
					Element subReportGeneratorElem = XMLUtil.getElementByTagName(subReportElem, "SubReportGenerator");
					Element clonedSubReportGeneratorElem = null;
					
					if(subReportGeneratorElem != null){
						List reportTasksList = XMLUtil.getChildsElementsByTagName(subReportGeneratorElem, "ReportTask");

						// With no task, numberOfTransactions stays 0. Neither branch at
						// the end then writes the file, so the edits of the first pass stay in
						// memory only.
						if(reportTasksList.size() > 0){
							Element reportTaskElem = null;
							Element aggregationConfElem = null;
							String caseId = null, classKey = null, tranParadigmId = null, projectId = null;
							String uniqueId = null;
							
							for(int j=0; j<reportTasksList.size(); j++){
								reportTaskElem = (Element)reportTasksList.get(j);
								
								caseId = reportTaskElem.getAttribute("caseId");
								if(caseId == null || caseId.length() == 0) continue;
								
								aggregationConfElem = XMLUtil.getElementByTagName(reportTaskElem, "AggregationConf");
								if(aggregationConfElem != null){
									classKey = aggregationConfElem.getAttribute("builderClass");
									if(classKey == null || classKey.length() == 0 || !classKey.equals("zalmerio.logic.ui.aggregators.admin.TransactionAggregationConfBuilder")) continue;
									
									tranParadigmId = aggregationConfElem.getAttribute("tranParadigmId");
									projectId = aggregationConfElem.getAttribute("projectId");
									// The key is built before the checks below, but tasks missing
									// either attribute are skipped before the key is used. For
									// example, projectId 'P1' and stripped tranParadigmId 'T7'
									// give 'P1@T7'.
									uniqueId = projectId + "@" + tranParadigmId;
									if(tranParadigmId == null || tranParadigmId.length() == 0) continue;
									if(projectId == null || projectId.length() == 0) continue;
								
									if(tranParadigmIdToClonedSubReportElement.get(uniqueId) == null){
										// Shallow clones keep the attributes but no children, so
										// each group's generator ends up holding only its own
										// tasks. numberOfTransactions counts distinct keys, not
										// tasks.
										clonedSubReportElem = (Element)subReportElem.cloneNode(false);
										tranParadigmIdToClonedSubReportElement.put(uniqueId, clonedSubReportElem);
										
										clonedSubReportGeneratorElem = (Element)subReportGeneratorElem.cloneNode(false);
										tranParadigmIdToClonedSubReportGeneratorElement.put(uniqueId, clonedSubReportGeneratorElem);
										
										clonedSubReportElem.appendChild(clonedSubReportGeneratorElem);
										numberOfTransactions += 1;
									}
									clonedSubReportGeneratorElem = (Element)tranParadigmIdToClonedSubReportGeneratorElement.get(uniqueId);
									
									//clone reportTask node
									Element clonedReportTaskElement = (Element)reportTaskElem.cloneNode(true);
									clonedSubReportGeneratorElem.appendChild(clonedReportTaskElement);
									
									// If two tasks share a caseId, the group of the later task
									// wins.
									caseIdToTranParadigmId.put(caseId, uniqueId);
								}
							}
						}
					}
					
					// add cases to subreports
					List casesList = XMLUtil.getChildsElementsByTagName(subReportElem, "Case");
					if(casesList.size() > 0){
						Element caseElem = null;
						String caseId = null, uniqueId = null;
						Element clonedCaseElem = null;
						
						for(int j=0; j<casesList.size(); j++){
							caseElem = (Element)casesList.get(j);
							
							caseId = caseElem.getAttribute("id");
							if(caseId == null || caseId.length() == 0) continue;
							
							uniqueId = (String)caseIdToTranParadigmId.get(caseId);
							if(uniqueId == null || uniqueId.length() == 0) continue;
							
							clonedSubReportElem = (Element)tranParadigmIdToClonedSubReportElement.get(uniqueId);
							if(clonedSubReportElem != null){
								clonedCaseElem = (Element)caseElem.cloneNode(true);
								clonedSubReportElem.appendChild(clonedCaseElem);
							}
						}
					}
				}
				
				// With two or more groups, each becomes a full copy of the report holding only its
				// own SubReport, and the original folder is removed after all copies are written.
				if(numberOfTransactions > 1){
					Iterator it = tranParadigmIdToClonedSubReportElement.entrySet().iterator();
					Map.Entry entry = null;
					String tranParadigmId = null, uniqueId = null;
					
					String newReportId = null, newReportName = null;
					File oldReportDataFolder = null, newReportFolder = null, newReportConfFolder = null, newReportDataFolder = null, newReportFile = null;
					
					while(it.hasNext()){
						entry = (Map.Entry)it.next();
						
						uniqueId = (String)entry.getKey();
						clonedSubReportElem = (Element)entry.getValue();
						
						//extract tranParadigmId
						index = uniqueId.indexOf("@");
						// Takes the text after the first '@', so 'P1@T7' gives 'T7'; this is used
						// only for the name suffix.
						if(index != -1) tranParadigmId = uniqueId.substring(index + 1);
						else tranParadigmId = uniqueId;
						
						//create new report
						clonedReportElement = (Element)reportElem.cloneNode(true);
						// Ids come from the clock, and the 100 ms sleep at the end of each
						// iteration keeps successive ids within this loop distinct.
						newReportId = "TxExpoAggregation_" + System.currentTimeMillis();
						clonedReportElement.setAttribute("id", newReportId);
						
						newReportName = clonedReportElement.getAttribute("name");
						if(newReportName != null){
							// For example, name 'Daily' with paradigm 'T7' becomes 'Daily (T7)'.
							newReportName += " (" + tranParadigmId + ")";
							clonedReportElement.setAttribute("name", newReportName);
						}
						
						subReportElem = XMLUtil.getElementByTagName(clonedReportElement, "SubReport");
						// Each cloned SubReport is placed into exactly one new report, because
						// each key appears once in the map.
						clonedReportElement.replaceChild(clonedSubReportElem, subReportElem);
						
						Element reportGeneratorElem = XMLUtil.getElementByTagName(clonedReportElement, "ReportGenerator");
						if(reportGeneratorElem != null){
							Element clonedReportGeneratorElem = (Element)reportGeneratorElem.cloneNode(false);
							// The shallow clone keeps the ReportGenerator's attributes, but the
							// new report gets none of its children.
							clonedReportElement.replaceChild(clonedReportGeneratorElem, reportGeneratorElem);
						}
						
						Element scheduleOpElem = XMLUtil.getElementByTagName(clonedReportElement, "ScheduleOp");
						if(scheduleOpElem != null){
							// Gives each split report its own scheduler job. The same millisecond
							// value becomes the JobDetails id and the Trigger name and jobName,
							// and JobTag is pointed at the new report id only if it already had a
							// reportId attribute.
							String newSchedulerId = Long.toString(System.currentTimeMillis());
							Element jobDetailsElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobDetails");
							if(jobDetailsElem != null) jobDetailsElem.setAttribute("id", newSchedulerId);
							
							Element jobTagElem = XMLUtil.getElementByTagName(scheduleOpElem, "JobTag");
							if(jobTagElem != null && jobTagElem.hasAttribute("reportId")) jobTagElem.setAttribute("reportId", newReportId);
							
							Element triggerElement = XMLUtil.getElementByTagName(scheduleOpElem, "Trigger");
							if(triggerElement != null){
								triggerElement.setAttribute("name", newSchedulerId);	
								triggerElement.setAttribute("jobName", newSchedulerId);	
							}
							
							Element clonedScheduledOpElem = (Element)scheduleOpElem.cloneNode(true);
							clonedReportElement.replaceChild(clonedScheduledOpElem, scheduleOpElem);
						}

						//import the new report to a report document
						Document newReportDoc = XMLUtil.buildXml();
						// The report element is deep-imported into a fresh document so that it is
						// saved as that document's root.
						Element imported = (Element)newReportDoc.importNode(clonedReportElement, true);
						newReportDoc.appendChild(imported);

						//save file to report folder
						newReportFolder = new File(reportsFolder, newReportId);
						if(!newReportFolder.exists()) newReportFolder.mkdirs();
						
						newReportConfFolder = new File(newReportFolder, "conf");
						if(!newReportConfFolder.exists()) newReportConfFolder.mkdirs();
						
						newReportDataFolder = new File(newReportFolder, "data");
						if(!newReportDataFolder.exists()) newReportDataFolder.mkdirs();
						
						newReportFile = new File(newReportConfFolder, "report.xml");
						XMLUtil.saveXml(newReportDoc, newReportFile);
						
						//copy old report data
						oldReportDataFolder = new File(reportFolder, "data");
						// Every new report gets a full copy of the old data folder, so the data is
						// duplicated once per group.
						if(oldReportDataFolder.exists()) FileUtil.copyDir(oldReportDataFolder, newReportDataFolder, true);
						
						List newReportIdsList = (List)oldReportIdToNewReportIdsList.get(reportId);
						if(newReportIdsList == null){
							newReportIdsList = new ArrayList();
							oldReportIdToNewReportIdsList.put(reportId, newReportIdsList);
						}
						
						newReportIdsList.add(newReportId);
						
						try{
							// Makes sure the next newReportId and scheduler id differ from this
							// iteration's ones.
							Thread.sleep(100);
						}catch(InterruptedException e){}
					}
					
					//delete old report:
					FileUtil.deleteFile(reportFolder, true, null, true);
				
				}else if(numberOfTransactions == 1){
					//save update to old report configuration file
					XMLUtil.saveXml(reportDoc, reportFile);
				}
			}
			
		}catch(Exception e){
			// Logged once. Reports already split or saved before the failure stay changed, and
			// their backups remain.
			log.error("Failed to update reports", e);
		}
	}
	
	/**
	 * Returns template id to text, reading the routine folder first and then the transaction
	 * folder, so a transaction template replaces a routine template with the same id. An empty map
	 * is returned when the root folder is missing.
	 */
	protected HashMap getFunctionsTemplatesMap(){
		HashMap functionTemplateIdToContent = new HashMap();
		File templatesRootFolder = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/templates");
		if(!templatesRootFolder.exists()) return functionTemplateIdToContent;
		
		//add 'routine' templates
		addTemplatesToMap(functionTemplateIdToContent, templatesRootFolder, "routine");
		
		//add 'transaction' templates
		addTemplatesToMap(functionTemplateIdToContent, templatesRootFolder, "transaction");
		
		return functionTemplateIdToContent;
	}
	
	/**
	 * Each file in the folder is parsed as XML, and files that do not parse are skipped.
	 */
	protected void addTemplatesToMap(HashMap functionTemplateIdToContent, File templatesRootFolder, String folderName){
		File templatesFolder = new File(templatesRootFolder, folderName);
		if(!templatesFolder.exists()) return;
		
		//get files within the folder
		File[] templates = templatesFolder.listFiles();
		File template = null;
		String templateId = null;
		Document templateDoc = null;
		Element templateElement = null;
		String templateText = null;
		int index = -1;
		
		for(int i=0; i<templates.length; i++){
			template = templates[i];
			templateId = template.getName();
			// Cuts the name at the first '.xml', so 'sum.xml' gives 'sum'; a name without '.xml'
			// is used whole.
			index = templateId.indexOf(".xml");
			if(index != -1) templateId = templateId.substring(0, index);
			
			templateDoc = XMLUtil.parseXML(template.getAbsolutePath());
			if(templateDoc == null) continue;
			templateElement = templateDoc.getDocumentElement();
			templateText = XMLUtil.getElementData(templateElement);
			
			while(templateText.startsWith("\n")) templateText = templateText.substring(1);
			while(templateText.endsWith("\n")) templateText = templateText.substring(0, templateText.length() - 1);
			
			// Only leading and trailing newlines were stripped above, not other whitespace, and an
			// empty result is not stored.
			if(templateText != null && templateText.length() > 0) functionTemplateIdToContent.put(templateId, templateText);
		}
	}
	
	/**
	 * Runs the full upgrade against Configuration.ZALMERIO_ROOT_PATH and ignores its arguments.
	 */
	public static void main(String[] args) {
		DataUpgradeBuild1623 du = new DataUpgradeBuild1623();
		du.doUpgrade();
	}

}
