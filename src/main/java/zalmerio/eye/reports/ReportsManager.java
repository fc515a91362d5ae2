/*
 * Manages reports kept as directories under the reports root, each with a conf/report.xml
 * definition and a data folder of runtimes, split into saved, system and templates areas. The
 * listing overloads all end in one directory scan that loads each report, filters it by type and
 * by the caller's view or edit rights, and sorts the result by name; lookups by id or name are
 * built on these scans. A new report is made by copying a template directory and writing the
 * report's configuration into the copy. Creating, saving and removing a report also push its
 * schedules to the scheduling manager and, in a cluster, record an activity that the master later
 * replays in checkForChanged. Runtime cleanup, the age-based deletion policy and task data for
 * notifications use the same lookups.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.Trigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.cluster.ClusterUtil;

public class ReportsManager {
	 static Logger log = Logger.getLogger(ReportsManager.class); 

	/**
	 * Root of all report areas; the saved, system and templates folders are built from it with a
	 * doubled slash, which java.io.File normalises to one separator.
	 */
	public static final String reportsPath = Configuration.ZALMERIO_ROOT_PATH + "reports";
	
	public final boolean USE_UTF8 = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("reports.view.useUTF8", false);
	
	/**
	 * Misfire instruction given to every cron trigger in updateReportScheduler; read from the
	 * properties when the instance is built, default 1.
	 */
	protected final int REPORTS_MISFIRE_INSTRUCTION = Configuration.getInstance().getPropertiesManager()
	.getPropertyAsInt("reports.quartz.misfireInstruction", 1);
	
	
	
	/**
	 * Returns a fresh instance on each call, so no state is shared between callers and the two
	 * configured fields reflect the properties at that moment.
	 */
	public static ReportsManager getInstance() {
		return new ReportsManager();
	}
		
	public List getAllReports()
	{
		return getAllReports((UserContext)null,false);
	}
	public List getAllReports(String type)
	{
		return getAllReports((UserContext)null,false, type);
	}


	/**
	 * Defaults the type to "log", so only log reports are listed; the overloads that reach the
	 * scan with a null type list every type.
	 */
	public List getAllReports(UserContext userContext, boolean onlyEditable)
	{
		return getAllReports(userContext, onlyEditable, "log");
	}
	
	/**
	 * Loads each saved report with its full configuration (onlyBasic false).
	 */
	public List getAllReports(UserContext userContext, boolean onlyEditable, String type)
	{	
		File reportsDir = new File(reportsPath+"//saved");
		return getAllReports(reportsDir,false,userContext,onlyEditable, type);
	}
		
	
	public List getAllBasicReports()
	{
		return getAllBasicReports((UserContext)null,false);
	}
	
	public List getAllBasicReports(String type)
	{
		return getAllBasicReports((UserContext)null,false, type);
	}


	public List getAllBasicReports(UserContext userContext, boolean onlyEditable)
	{
		return getAllBasicReports(userContext, onlyEditable, "log");
	}
	
	/**
	 * Like the full listing, but each report is built from its basic configuration only.
	 */
	public List getAllBasicReports(UserContext userContext, boolean onlyEditable, String type)
	{	
		File reportsDir = new File(reportsPath+"//saved");
		return getAllReports(reportsDir,true,userContext, onlyEditable, type);
	}
	
	public List getAllSystemReports(UserContext userContext, boolean onlyEditable) {
		return getAllSystemReports(userContext, onlyEditable, "log");
	}
	
	/**
	 * System reports, loaded with basic configuration only.
	 */
	public List getAllSystemReports(UserContext userContext, boolean onlyEditable, String type) {
		File reportsDir = new File(reportsPath+"//system");
		return getAllReports(reportsDir,true,userContext, onlyEditable, type);		
	}

	public List getAllReports(File reportsDir)
	{	
		return getAllReports(reportsDir,false);
		
	}
	
	public List getAllReports(File reportsDir, boolean onlyBasic)
	{	
		return getAllReports(reportsDir,onlyBasic, null, false);
		
	}
	
	public List getAllReports(File reportsDir, boolean onlyBasic, UserContext userContext, boolean onlyEditable) {
		return getAllReports(reportsDir, onlyBasic, userContext, onlyEditable, "log"); 
	}
	
	
	/**
	 * Returns an empty list when the directory does not exist; otherwise one Report per
	 * subdirectory that holds a loadable definition and passes the type and permission filters.
	 */
	public List getAllReports(File reportsDir, boolean onlyBasic, UserContext userContext, boolean onlyEditable, String type)
	{
		if (!reportsDir.exists()) return new ArrayList();
		
		HashSet set = null;
		// A type with "|" after its first character becomes a set, so "log|audit" matches reports
		// of either type; a type such as "|log" makes no set and must then match exactly.
		if (type != null && type.length() > 0 && type.indexOf("|") > 0) 
		{
			set = new HashSet();
			String[] types = type.split("\\|");
			if (types != null)
			{
				for (int i=0;i<types.length;i++) set.add(types[i]);
			}
		}
		
		List reportsList = new ArrayList();
		File[] reportsDirectories = reportsDir.listFiles();
		Report rep = null;
		// Entries without conf/report.xml, or whose XML fails to load, come back null and are
		// skipped, so stray files in the area are ignored.
		for (int i=0; i<reportsDirectories.length;i++)
		{
			rep = getReportByDirectory(reportsDirectories[i],onlyBasic);
			if (rep != null)
			{
				// With a set, only membership counts; without one, the report passes when type is
				// null or equals the report type.
				if ( ((set != null) || (type == null) || rep.getReportType().equals(type)) &&
						((set == null) || set.contains(rep.getReportType())))
				{
					// A null context skips permission checks; otherwise onlyEditable chooses
					// between the edit right and the view right.
					if (userContext == null)
					{
						reportsList.add(rep);
					}
					else
					{
						if (onlyEditable)
						{
							if (userContext.isReportEditable(rep.getId())) reportsList.add(rep);
						}
						else
						{
							if (userContext.isReportVisible(rep.getId())) reportsList.add(rep);
						}
					}
				}
			}
		}
		// Ordered by report name, ignoring case.
		Collections.sort(reportsList,new ReportsComparator());
		return reportsList;
	}
	
	public Report getReportById(String reportId) 
	{
		return getReportById(reportId,false);
	}	
	/**
	 * Returns null for a null or empty id. Looks first for a saved directory named by the id, then
	 * a system one, and only then scans both areas for a report whose id differs from its
	 * directory name.
	 */
	public Report getReportById(String reportId, boolean onlyBasic) 
	{
		if ((reportId == null) || (reportId.length() == 0)) return null;
		File reportsDir = new File(reportsPath+"//saved");
		File reportDir = new File(reportsDir,reportId);
		
		Report rep = null;
		// isInsideDirectory rejects ids that resolve outside the area, such as "../other", and ids
		// that resolve to the area itself, such as ".".
		if (reportDir.exists() && isInsideDirectory(reportsDir, reportDir)) 
		{
			rep = getReportByDirectory(reportDir,onlyBasic);
			if (rep != null) return rep;
		}
		
		reportsDir = new File(reportsPath+"//system");
		reportDir = new File(reportsDir,reportId);
		
		if (reportDir.exists() && isInsideDirectory(reportsDir, reportDir)) 
		{
			rep = getReportByDirectory(reportDir,onlyBasic);
			if (rep != null) return rep;
		}
		
		// Fallback scan over every saved report of any type, then every system report; the first
		// match by id is reloaded with the requested level of configuration.
		Report report = null;
		List reportsList = getAllBasicReports(null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getId().equals(reportId)) return getReportByDirectory(report.getBaseFile(),onlyBasic);
		}
		
		reportsList = getAllSystemReports(null,false,null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getId().equals(reportId)) return getReportByDirectory(report.getBaseFile(),onlyBasic);
		}
		return null;
	}	
	
	public Report getReportByName(String reportName) 
	{
		return getReportByName(reportName,false);
	}	
	/**
	 * Returns null for a null or empty name; saved reports are matched by exact, case-sensitive
	 * name in name order, and the first hit is reloaded.
	 */
	public Report getReportByName(String reportName, boolean onlyBasic) 
	{
		if ((reportName == null) || (reportName.length() == 0)) return null;
		Report report = null;
		List reportsList = getAllBasicReports(null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getReportName().equals(reportName)) return getReportByDirectory(report.getBaseFile(),onlyBasic);
		}
		
		reportsList = getAllSystemReports(null,false,null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getId().equals(reportName)) return getReportByDirectory(report.getBaseFile(),onlyBasic);
		}
		
		return null;
	}	
	
	
	/**
	 * Builds a report from the first Report element of conf/report.xml under dir and returns null
	 * when the file is missing or cannot be parsed. A failure while applying the full
	 * configuration is only logged, so the report is still returned with whatever was set. The
	 * parsed document is kept on the report, and saves build the configuration in it again.
	 */
	public Report getReportByDirectory(File dir, boolean onlyBasic) 
	{
		File source = null;
		Element elem = null;
		Document doc = null;
		try {		
			source = new  File(dir,"conf/report.xml");
			if (!source.exists()) return null;
			doc = XMLUtil.parseXML(source.getAbsolutePath());
			NodeList nl = doc.getElementsByTagName("Report");
			elem = (Element)(nl.item(0));
		} catch (Exception e){
			log.error("Cannot load the report from dir - " + dir.getAbsolutePath(),e);
			return null;
	    }
		Report rep = Report.createReportInstanceFromElement(elem);
		rep.setBaseFile(dir.getAbsoluteFile());
		if (onlyBasic) 
		{
			rep.setBasicConfiguration(elem);
		}
		else
		{
		try {
			rep.setConfiguration(elem);
		}catch (Exception e) {
			e.printStackTrace();
			log.error("Cannot set configuration for report - " + rep,e);
		}
		}
		rep.setDoc(doc);
		return rep;
	}

	/**
	 * Lists templates with full configuration; the default chain limits them to type "log".
	 */
	public List addReprot()
	{
		File reportsDir = new File(reportsPath+"//templates");
		return getAllReports(reportsDir);
	}	

	/**
	 * Searches basic templates of every type by id and reloads the match in full. A template whose
	 * definition lacks a template id is given its own id, so reports made from it point back to
	 * it.
	 */
	public Report getReportTemplateById(String reportId) 
	{
		if ((reportId == null) || (reportId.length() == 0)) return null;
		Report report = null;
		List reportsList = getAllBasicReportsTemplates(null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getId().equals(reportId)) 
			{
				Report result = getReportByDirectory(report.getBaseFile(),false);
				if (result != null && (result.getTemplateId() == null || result.getTemplateId().length() == 0)) result.setTemplateId(reportId);
				return result;
			}
		}
		return null;
	}	

	/**
	 * Returns the first template, in name order, whose type equals reportType, reloaded in full
	 * and with its template id filled in the same way.
	 */
	public Report getReportTemplateByReportType(String reportType) 
	{
		if ((reportType == null) || (reportType.length() == 0)) return null;
		Report report = null;
		List reportsList = getAllBasicReportsTemplates(null);
		for (int i=0; i < reportsList.size();i++)
		{
			report = (Report)reportsList.get(i);
			if (report.getReportType().equals(reportType)) 
			{
				Report result = getReportByDirectory(report.getBaseFile(),false);
				if (result != null && (result.getTemplateId() == null || result.getTemplateId().length() == 0)) result.setTemplateId(report.getId());
				return result;
			}
		}
		return null;
	}	
	
		
	public List getAllReportsTemplates()
	{
		return getAllReportsTemplates("log");
	}
	
	public List getAllReportsTemplates(String type)
	{
		File reportsDir = new File(reportsPath+"//templates");
		return getAllReports(reportsDir,false, null, false, type);
	}
	
	public List getAllBasicReportsTemplates()
	{
		return getAllBasicReportsTemplates("log");
	}
	
	public List getAllBasicReportsTemplates(String type)
	{
		File reportsDir = new File(reportsPath+"//templates");
		return getAllReports(reportsDir,true, null, false, type);
	}

	public void addNewReport(String templateId,Report report)
	{
		addNewReport(templateId,report,null);
	}

	public void addNewReport(String templateId,Report report, UserContext userContext)
	{
		addNewReport(templateId,report,userContext,reportsPath+"//saved");
	}
	
	public void addNewReport(String templateId,Report report, UserContext userContext, String extractionDir)
	{
		addNewReport(templateId,report,userContext,extractionDir, null);
	}
		
	/**
	 * The new id is templateId plus "_" plus the current time in milliseconds unless externalId is
	 * given; template "Daily" at time 1234 gives "Daily_1234". templateId must name an existing
	 * template, because its directory is what gets copied.
	 */
	public void addNewReport(String templateId,Report report, UserContext userContext, String extractionDir, String externalId)
	{
		long reportTime = System.currentTimeMillis();
		if (externalId == null)
		{
			report.setId(templateId + "_" + reportTime);
		}
		else
			report.setId(externalId);
		
		report.setTemplateId(templateId);
		Report templateReport = getReportTemplateById(templateId);
		String dirStr = templateReport.getBaseFile().getParentFile().getAbsolutePath();
		// The template directory is copied by packing it into a temporary archive beside it,
		// extracting that archive into extractionDir and deleting the archive file.
		ArchiveService arcService = new ArchiveService(dirStr,"reports_temp_archive");
		File dir = templateReport.getBaseFile();
		
		try
		{
			arcService.createArchive();
			arcService.addAllFromDirectory(dir, dir.getParentFile(), true);
			File arc = arcService.getArchiveFile();
	
			arcService.closeArchive();
			arcService = new ArchiveService(arc);
		
			arcService.extractAllToLocation(extractionDir);
			File f = arcService.getArchiveFile();
			f.delete();
			
		
			// The extracted folder keeps the template directory's name and is renamed to the
			// report id, so the new report lives at extractionDir/<reportId>.
			File newReportDir = new File(extractionDir + File.separator + templateReport.getBaseFile().getName());
			File reportFile = new File(newReportDir.getParentFile().getAbsolutePath() + File.separator + report.getId());
			newReportDir.renameTo(reportFile);
			report.setBaseFile(reportFile);
			
			File source = null;
			Document doc = null;
			
			// The scheduled operation receives the new id before the configuration is written and
			// scheduled.
			if (report.getSchedOp()!=null)
			{
				report.getSchedOp().updateId(report.getId());
			}
			
			try {		
				source = new  File(reportFile.getAbsolutePath() + File.separator + "conf/report.xml");
				// Uses the report's own parsed document when it has one; otherwise a new document
				// holds the configuration element.
				doc = (report.getDoc() == null)?XMLUtil.buildXml():report.getDoc();
				Element e = report.getConfiguration(doc);
				if (e != null)
				{
					// Serialising and reparsing the element gives it a document of its own, and
					// that document is what is written to conf/report.xml.
					e = XMLUtil.parseString(XMLUtil.getXml(e, true));
					if (e != null) 
					{
						XMLUtil.saveXml(e.getOwnerDocument(), source);
						// Metadata is registered only when a user context is given; scheduling
						// follows only after the file was written.
						if (userContext!=null)
						{
							MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
							mdMgr.addXplgObjMetaData("Report",report.getId(),userContext,true,true);
						}
						
						updateReportScheduler(report);
					}
				}
				else
					log.error("Failed to save new report " + templateId + " to directory " + source);
			} catch (Exception e){
				e.printStackTrace();
				log.error("Failed to save new report " + templateId + " to directory " + source);
		    }
			
			
			// The inner catch keeps a failed configuration write from stopping this step, so the
			// cluster activity is recorded either way.
			if (Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("Report", report.getId());
			}
		}
		catch (Exception e)
		{
			// Failures while copying the template are logged without the exception, and the report
			// is left with its new id and template id set.
			log.error("Failed to add new report " + templateId);
		}
		
	}
	
		
	
	
	/**
	 * Writes the configuration back into the report's own directory, creating conf and data when
	 * missing, then refreshes its schedules; a null report is ignored.
	 */
	public void saveReport(Report report)
	{
		if (report == null) return;
		String dir = report.getBaseFile().getAbsolutePath();
		File reportDir = new File(dir);
		
		
		File source = null;
		File confDir = new File(reportDir.getAbsolutePath() + File.separator + "conf");
		File dataDir = new File(reportDir.getAbsolutePath() + File.separator + "data");
		
		if (!confDir.exists()) confDir.mkdirs();
		if (!dataDir.exists()) dataDir.mkdirs();
		
		Document doc = null;
		
		try {		
			source = new  File(reportDir.getAbsolutePath() + File.separator + "conf/report.xml");
			doc = (report.getDoc() == null)?XMLUtil.buildXml():report.getDoc();
			Element e = report.getConfiguration(doc);
			if (e != null)
			{
				e = XMLUtil.parseString(XMLUtil.getXml(e, true));
				if (e != null) 
				{
					XMLUtil.saveXml(e.getOwnerDocument(), source);
					updateReportScheduler(report);
					
					
				}
			}
			else
				log.error("Failed to save report " + report.getId() + " to directory " + source);
		} catch (Exception e){
			e.printStackTrace();
			log.error("Failed to save report " + report.getId() + " to directory " + source);
	    }
		
		// Recorded whether or not the write succeeded, since the catch above only logs.
		if (Configuration.getInstance().isCluster())
		{
			ClusterUtil.saveClsuterActivity("Report", report.getId());
		}
	}
	
	
	public void removeReport(String reportId)
	{
		removeReport(reportId,null);
	}	
	
	/**
	 * Deletes the whole report directory, then clears its schedules, removes its metadata and
	 * records a cluster activity. A failure in any step logs its message and skips the steps after
	 * it; an unknown id does nothing.
	 */
	public void removeReport(String reportId, UserContext userContext)
	{
		Report report = getReportById(reportId,true);
		if (report == null || report.getBaseFile() == null) return;
		String dir = report.getBaseFile().getAbsolutePath();
		File reportDir = new File(dir);
		
		try {
			FileUtil.deleteFile(reportDir);
			removeReportScheduler(report.getId());
			
			MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
			mdMgr.removeXplgObjectMetaData("Report", reportId, userContext, true);
			
			
			if (Configuration.getInstance().isCluster())
			{
				ClusterUtil.saveClsuterActivity("Report", report.getId());
			}
		} catch (Exception e){
			log.error("Failed to remove report - "+ e.getMessage());
	    }
	}

	/**
	 * Deletes data/<runtimeId> of one report; the containment check refuses runtime ids that
	 * resolve outside the data folder, such as "../conf".
	 */
	public void removeReportRuntime(String reportId, String reportRuntimeId)
	{
		Report report = getReportById(reportId,true);
		String reportRuntimeDirPath = report.getBaseFile().getAbsolutePath() + "//data//" + reportRuntimeId;
		File reportRuntimeDir = new File(reportRuntimeDirPath);
		File dataDir = new File(report.getBaseFile().getAbsolutePath() + "//data//");
		if (!isInsideDirectory(dataDir, reportRuntimeDir))
		{
			log.error("Failed to remove report runtime - " + reportRuntimeDirPath);
			return;
		}
		
		try {
			FileUtil.deleteFile(reportRuntimeDir);
		} catch (Exception e){
			log.error("Failed to remove report runtime - " + reportRuntimeDirPath, e);
	    }
	}

	/**
	 * True only when file's canonical path lies strictly below baseDir. The trailing separator
	 * stops a sibling like "saved2" from matching "saved": base /r/saved and file /r/saved/A gives
	 * "/r/saved/A" starting with "/r/saved/", true, while file /r/saved itself gives false. An IO
	 * failure while resolving either path also gives false.
	 */
	private static boolean isInsideDirectory(File baseDir, File file)
	{
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	
	/**
	 * Deletes the report's whole data folder and keeps its definition; saveReport recreates an
	 * empty data folder on the next save.
	 */
	public void removeAllReportRuntimes(String reportId)
	{
		Report report = getReportById(reportId,true);
		String reportRuntimeDirPath = report.getBaseFile().getAbsolutePath() + "//data//";
		File reportRuntimeDir = new File(reportRuntimeDirPath);
		
		try {
			FileUtil.deleteFile(reportRuntimeDir);
		} catch (Exception e){
			log.error("Failed to remove all report runtimes - " + reportRuntimeDirPath, e);
	    }
	}
	
	/**
	 * Keeps the count newest runtimes and deletes the rest. Runtimes are sorted newest first and
	 * everything from index count on is removed; with 5 runtimes and count 2, the three oldest go.
	 * Nothing happens when count is at least the number of runtimes.
	 */
	public void keepLastReportRuntimes(String reportId, int count)
	{
		Report report = getReportById(reportId,true);
		ReportRuntime[] runtimes = report.getRuntimeReports();
		if (runtimes == null || runtimes.length <= count) return;
		Arrays.sort(runtimes,new RuntimeTimeComparator());
		ReportRuntime[] result = new ReportRuntime[runtimes.length - count];
		System.arraycopy(runtimes,count,result,0,result.length);
		String reportRuntimeDirPath = null;
		for (int i=0;i<result.length;i++)
		{
			reportRuntimeDirPath = report.getBaseFile().getAbsolutePath() + "//data//" + result[i].getId();
			File reportRuntimeDir = new File(reportRuntimeDirPath);
			
			try {
				FileUtil.deleteFile(reportRuntimeDir);
			} catch (Exception e){
				log.error("Failed to remove all report runtimes - " + reportRuntimeDirPath, e);
		    }	
		}
		
	}
	
	
	
	
	
	
	/**
	 * Returns the runtime with the largest running time, or null for an empty id or unknown
	 * report. The strict comparison keeps the earlier array entry on ties.
	 */
	public ReportRuntime getLastReportRuntime(String reportId)
	{
		if ((reportId == null) || (reportId.length() == 0)) return null;
		Report report = getReportById(reportId,true);
		if (report == null ) return null;
		ReportRuntime[] reportRuntimes = report.getRuntimeReports();
		long maxRunningTime = -1;
		String lastRuntimeId = "";
		for (int i=0;i<reportRuntimes.length;i++)
		{
			if (reportRuntimes[i].getRunningTime() > maxRunningTime)
			{
				maxRunningTime = reportRuntimes[i].getRunningTime();
				lastRuntimeId = reportRuntimes[i].getId();
			}
		}
		return report.getReportRuntimeById(lastRuntimeId);
	}
	
	

	
	/**
	 * Default permissions give edit rights to the members "All" and "administrators".
	 */
	public ModuleMemberPermissions getTransactionDefaultPermissions()
	{
		ModuleMemberPermissions permissions = new ModuleMemberPermissions();
		String[] editNames = {"All","administrators"};
		permissions.setEditMembers(Arrays.asList(editNames));
		return permissions;
	}
	
	
	public  ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max)
	{
		return getLastReportsRuntimes(context, max, false);
	}
	
	public  ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max, boolean basicOnly)
	{
		return getLastReportsRuntimes(context, max, basicOnly, "log");
	}



	
	/**
	 * Collects the newest runtime of each visible basic report of the given type, orders them
	 * newest first and keeps the first max; -1 means no limit. Reports without a runtime are left
	 * out, and fewer than two wrappers are returned as they are, since there is nothing to order.
	 */
	public  ReportRuntimeWrapper[] getLastReportsRuntimes(UserContext context, int max, boolean basicOnly, String type)
	{
		//get all basic reports
		//for each report check the last report runtime
		List list = getAllBasicReports(context, false, type);
		ArrayList wrappersList = new ArrayList();
		Report rep = null;
		ReportRuntime runtime = null;
		for (int i=0;i<list.size();i++)
		{
			rep = (Report)list.get(i);
			runtime = rep.getLastReportRuntime(basicOnly);
			if (runtime != null)
			wrappersList.add(new ReportRuntimeWrapper(rep, runtime));
		}
		ReportRuntimeWrapper[] wrappers = (ReportRuntimeWrapper[])wrappersList.toArray(new ReportRuntimeWrapper[wrappersList.size()]);
		if (wrappers.length < 2) return wrappers;
		Arrays.sort(wrappers,new WrapperTimeComparator());
		if (max == -1 || wrappers.length <= max) return wrappers;
		ReportRuntimeWrapper[] result = new ReportRuntimeWrapper[max];
		System.arraycopy(wrappers,0,result,0,max);
		return result;
	}
	
	
	
	
	/**
	 * Orders wrappers newest first, with nulls last. The sign of the difference is returned
	 * instead of the difference itself, so a long never has to be narrowed to int; running times
	 * 100 and 200 give diff 100, hence 1, and 200 sorts first.
	 */
	public class WrapperTimeComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{
			if (o1 == o2) return 0;
			if (o1 == null) return 1;
			if (o2 == null) return  -1;
			long time1 = ((ReportRuntimeWrapper)o1).getRuntime().getRunningTime();
			long time2 = ((ReportRuntimeWrapper)o2).getRuntime().getRunningTime();
			long diff = (time2 - time1);
			return (diff>0) ? 1 : ((diff<0) ? -1 : 0) ;
		}
	}
	
	
	
	
	/**
	 * Same newest-first ordering for plain runtimes; keepLastReportRuntimes relies on it.
	 */
	public class RuntimeTimeComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{
			if (o1 == o2) return 0;
			if (o1 == null) return 1;
			if (o2 == null) return  -1;
			long time1 = ((ReportRuntime)o1).getRunningTime();
			long time2 = ((ReportRuntime)o2).getRunningTime();
			long diff = (time2 - time1);
			return (diff>0) ? 1 : ((diff<0) ? -1 : 0) ;
		}
	}
	
	
	/**
	 * Orders reports by name ascending, ignoring case, with nulls last.
	 */
	public class ReportsComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{
			if (o1 == o2) return 0;
			if (o1 == null) return 1;
			if (o2 == null) return  -1;
			return ((Report)o1).getReportName().toLowerCase().compareTo(((Report)o2).getReportName().toLowerCase());
		}
	}
	
	
	
	/**
	 * Console check that loads one saved report by a fixed id and prints the id of its newest
	 * runtime.
	 */
	public static void main(String args[]) {
		System.out.println("start");
		ReportsManager mgr = ReportsManager.getInstance();
		Report report = mgr.getReportById("DailyReport_1125397622155");
		ReportRuntime runtime = mgr.getLastReportRuntime(report.getId());
		System.out.println("id - " + runtime.getId());
		System.out.println("end");
	}
	
	/**
	 * Pushes the schedules of every saved report of any type that has a scheduled operation;
	 * reports without one are not passed to the scheduler here.
	 */
	public void initReportsScheduler()
	{
		List list = getAllBasicReports(null);
		Report rep = null;
		for (int i=0;i<list.size();i++)
		{
			rep = (Report)list.get(i);
			if (rep.getSchedOp() !=null)
			{
				updateReportScheduler(rep);
			}
		}
	}
	
	/**
	 * Flattens the report's operation: a multi operation contributes each inner operation, any
	 * other operation contributes itself, and a report without one yields an empty list.
	 */
	protected void updateReportScheduler(Report rep) {
		if (rep==null) return;
		
		List scheduledOpsList = new ArrayList();
		if (rep.getSchedOp()!=null)
		{
			XpoScheduledOperation op = rep.getSchedOp();
			if (op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation)op; 
				List schedOps = multi.getSchedOps();
				if (schedOps != null)
				{
					scheduledOpsList.addAll(schedOps);
				}
			}
			else
			{
			scheduledOpsList.add(op);
			}
		}
		updateReportScheduler(rep.getId(), scheduledOpsList);
	}
	
	protected void removeReportScheduler(String reportId) {
		updateReportScheduler(reportId, new ArrayList());
	}
	
	/**
	 * The scheduler key is "Report-" plus the id, for example "Report-Daily_1234". Each cron
	 * trigger's start is moved to its next fire time after now and given the configured misfire
	 * instruction. removeReportScheduler hands an empty list under the same key.
	 */
	protected void updateReportScheduler(String reportId, List scheduledOpsList) {
		
		String id = "Report" + "-" + reportId;
		SchedulingMgr sMgr = ZalmeRioScheduleFactory.getSchdulingManager();
		
		
		if (scheduledOpsList != null)
		{
			XpoScheduledOperation op = null;
			for (int i=0;i<scheduledOpsList.size();i++)
			{
				op = (XpoScheduledOperation)scheduledOpsList.get(i);
				List triggers = op.getTriggers();
				if (triggers != null)
				{
					for (int j=0;j<triggers.size();j++)
					{
						Trigger trigger = (Trigger)triggers.get(j);
						if (trigger instanceof XpoCronTrigger)
						{
							XpoCronTrigger cronTrigger = (XpoCronTrigger)trigger;
							Date startTime = cronTrigger.getFireTimeAfter(new Date());
							cronTrigger.setStartTime(startTime);
							cronTrigger.setMisfireInstruction(REPORTS_MISFIRE_INSTRUCTION);
						}
					}
				}
			}
		}
		
		sMgr.setScheduledOps(id, scheduledOpsList);
	}
	
/**
 * Runs only on the cluster master. Each recorded report id is reloaded and rescheduled, or its
 * schedules are cleared when the report no longer exists, for instance after removal on another
 * node. The activity is then deleted so each one is handled once.
 */
public void checkForChanged() {
		
		if (!Configuration.getInstance().isCluster() ||
				!Configuration.getInstance().isMaster()) return;
		
		String[] clusterActivities = ClusterUtil.getClusterActivities("Report");
		if (clusterActivities ==  null || clusterActivities.length <= 0) return;
		
		String reportId = null;
		
		for (int i=0;i<clusterActivities.length;i++) {
			reportId = clusterActivities[i];
			Report rep = getReportById(reportId);
			if (rep != null)
			{
				updateReportScheduler(rep);
			}
			else
			{
				removeReportScheduler(reportId);
			}
			//delete cluster activity
			ClusterUtil.removeClusterActivity("Report", reportId);
		}
	}	

	
	
	
/**
 * The interval is kept as text, default "1"; it is parsed only when the timestamp is computed.
 */
public String getReportsDeletionInterval()
{
	String reportsDeletionInterval = Configuration.getInstance().getPropertiesManager()
	   .getProperty("reports.maintanence.deletionInterval", String.valueOf(1));
	return reportsDeletionInterval;
}

/**
 * Unit code from the properties, default 8, which getReportDeletionTimestamp treats as years.
 */
public int getReportsDeletionIntervalUnit()
{
	int reportsDeletionIntervalUnit = Configuration.getInstance().getPropertiesManager()
	   .getPropertyAsInt("reports.maintanence.deletionIntervalUnit", 8);
	return reportsDeletionIntervalUnit;
}	
	
/**
 * Returns the time stamp of reports that need to be deleted
 */
public long getReportDeletionTimestamp()
{
	String reportsDeletionInterval = getReportsDeletionInterval();
	int reportsDeletionIntervalUnit = getReportsDeletionIntervalUnit();
	
	
	return getReportDeletionTimestamp(reportsDeletionInterval, reportsDeletionIntervalUnit);
	
	
	
}


/**
 * Returns -1 for an empty interval, a negative unit, text that does not parse, or an amount of
 * zero or less; otherwise the local midnight that lies the interval before now.
 */
public static long getReportDeletionTimestamp(String reportsDeletionInterval, int reportsDeletionIntervalUnit) {

	
	if (reportsDeletionInterval == null || reportsDeletionInterval.length() == 0) return -1;
	if (reportsDeletionIntervalUnit < 0) return -1;
	
	long timestamp = -1;
	int amount = -1;
	try {
		amount = Integer.parseInt(reportsDeletionInterval);
	} catch (Exception e) {
		log.error("Failed to parse reportsDeletionInterval " + reportsDeletionInterval,e);
	}
	if (amount > 0)
	{
		Calendar calendar = Calendar.getInstance();
		// Negated so that Calendar.add moves back in time.
		amount=amount*-1;
		// unit codes: 5 = days, 6 = weeks, 7 = months, 8 = years
		switch (reportsDeletionIntervalUnit)
		{
			case 5 : calendar.add(Calendar.DAY_OF_YEAR, amount);break;
			case 6 : calendar.add(Calendar.WEEK_OF_YEAR, amount);break;
			case 7 : calendar.add(Calendar.MONTH, amount);break;
			case 8 : calendar.add(Calendar.YEAR, amount);break;
		}
		// Truncated to local midnight. A unit outside 5 to 8 leaves the date unchanged and gives
		// the start of today; interval "3" with unit 5 gives midnight three days ago.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		timestamp = calendar.getTimeInMillis();
		
	}
	
	return timestamp;
}

/**
 * Saves both properties together when the interval text differs from the stored one or the unit
 * differs. A null interval with the same unit changes nothing.
 */
public void saveReportsDeletionPolicy (String reportsDeletionInterval, int reportsDeletionIntervalUnit)
{
	boolean shouldUpdate = ( getReportsDeletionInterval() != null && reportsDeletionInterval != null);
	shouldUpdate = shouldUpdate && !getReportsDeletionInterval().equals(reportsDeletionInterval);
	
	shouldUpdate = shouldUpdate || getReportsDeletionIntervalUnit() != reportsDeletionIntervalUnit;
	
	if (shouldUpdate)
	{
		
		PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
		propMgr.setUserProperty("reports.maintanence.deletionInterval", reportsDeletionInterval);
		propMgr.setUserProperty("reports.maintanence.deletionIntervalUnit", String.valueOf(reportsDeletionIntervalUnit));
		propMgr.saveProperties();

		
	}
	
	
}



/**
 * Fills the report and runtime ids, report name and view URL as bracketed placeholders for a task.
 * The generated time uses the htmlInputDateFormat pattern, default MM/dd/yyyy HH:mm:ss, and is
 * "N/A" when the running time is zero or less.
 */
public TaskData createTaskData(Report rep, ReportRuntime runtime)
{
	TaskData taskData = new TaskData();
	Properties prop = new Properties();
	
	prop.setProperty("[ZalmeRioReportId]",rep.getId());
	prop.setProperty("[ZalmeRioReportRuntimeId]",runtime.getId());
	prop.setProperty("[REPORT_NAME]",rep.getReportName());
	prop.setProperty("[URL]",getReportUrl(rep.getId(), runtime.getId()));
	
	String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat","MM/dd/yyyy HH:mm:ss");
	SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
	long genTime = runtime.getRunningTime();
	prop.setProperty("[GENERATED_TIME]",((genTime <= 0)?"N/A":dateFormat.format(new Date(genTime))));
	
	taskData.setTaskDataProperties(prop);
	
	return taskData;
}



/**
 * Replaces the [REPORT_ID] and [REPORT_RUNTIME_ID] placeholders in the report's result URL and
 * appends the print and mail flags. The report must exist, since its result URL is read without a
 * null check.
 */
public String getReportUrl(String reportId, String reportRuntimeId)
{
	Report report = getReportById(reportId);
	String viewUrl = report.getResultUrl();
	viewUrl = viewUrl.replaceAll("\\[REPORT_ID\\]", reportId);
	viewUrl = viewUrl.replaceAll("\\[REPORT_RUNTIME_ID\\]", reportRuntimeId);
	viewUrl += "&print=true&mail=true";
	
	
	return viewUrl;

	
}		
	
}
