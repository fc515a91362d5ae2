/*
 * Packs one saved report's configuration into an export bundle and restores it from an unpacked
 * bundle directory. For export, the caller sets report and docDescriptor, then
 * scanEntityForPackInfo builds a descriptor element and queues entries in the inherited packsList
 * for report.xml, a meta entry and, if present, verifier.xml. For import, the caller sets
 * reportId; unpackFromData reads the report from the bundle's reports folder, saves it through
 * ReportsManager either under a fresh identity or over the existing one depending on
 * overrideConfImage, records id changes in PackingUnitIdsMaps, and then imports the report's
 * verifier file.
 */
package zalmerio.eye.pack;

import java.io.File;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.reports.Report;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

public class ReportPackingUnit extends PackingUnit
{
	public static final String REPORT_TAG = "Report";
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	/**
	 * Prefix of every bundle entry for a report, giving names such as "reports/r1/conf/report.xml"
	 * for a report with id r1.
	 */
	public static final String REPORT_DIR = "reports/";
	public static final String REPORT_NAME = "report.xml";
	public static final String VERIFIER_NAME = "verifier.xml";
	
	/**
	 * The report being exported; during import it is replaced by the report read from the bundle.
	 */
	protected Report report = null;
	
	protected Element elemDescriptor = null;
	
	protected Document docDescriptor = null;
	
	/**
	 * Used only by import to locate the report's folder in the bundle; export uses report.getId()
	 * instead.
	 */
	protected String reportId = null;
	
	public ReportPackingUnit()
	{
		super();
	}	
	
	public void scanEntityForPackInfo()
	{
		// Both must be set before export; otherwise nothing is queued.
		if ( report == null || docDescriptor == null )
			{return;}
		
		File conf = null;
		String verFile = "";
		try
		{
			 // For id r1 this is reportsPath + "/saved/r1/conf/", the installed location of the
			 // report's files.
			 String dir = ReportsManager.reportsPath + "/saved/" + report.getId() + "/conf/";
			 String repFile = dir + REPORT_NAME;
			 verFile = dir + VERIFIER_NAME;
			 if ( repFile == null )
			 	{return;}
			 conf = new File(repFile);
	     } catch (Exception e) {}
		 // The element is created from docDescriptor but not appended to it here; the caller
		 // obtains it through getElemDescriptor.
		 elemDescriptor = docDescriptor.createElement(REPORT_TAG);
		 elemDescriptor.setAttribute(ID_ATT,report.getId());
		 elemDescriptor.setAttribute(NAME_ATT,report.getReportName());
		 elemDescriptor.setAttribute(DESC_ATT,report.getDescription());
		 
		 confEntry = new PackInfo();
		 confEntry.file = conf;
		 // The entry name is the file's location inside the bundle and matches the path
		 // unpackFromData later reads, for example "reports/r1/conf/report.xml".
		 confEntry.name = REPORT_DIR + report.getId() + "/conf/" + conf.getName();
		 confEntry.path = REPORT_DIR + report.getId() ;
		 
		 metaInfo = new MetaInfo();
		 // The meta entry stores the unit type and the conf file name next to the conf file.
		 metaInfo.name = REPORT_DIR + report.getId() + "/conf/" + "metaInfo";
		 metaInfo.header = "Meta for " + report.getId();
		 metaInfo.prop = new Properties();
		 metaInfo.prop.setProperty("type",getType());
		 metaInfo.prop.setProperty("conf", conf.getName());
		 
		 packsList.add(confEntry);
		 packsList.add(metaInfo);
		 // The verifier file is queued only when it exists on disk; confEntry is reused, so
		 // afterwards it refers to this verifier entry.
		 if ( verFile != null )
		 {
		 	File ver = new File(verFile);
		 	if ( ver.exists() )
		 	{
			 	confEntry = new PackInfo();
				confEntry.file = ver;
				confEntry.name = REPORT_DIR + report.getId() + "/conf/" + ver.getName();
				confEntry.path = REPORT_DIR + report.getId() ;
			
				packsList.add(confEntry);
		 	}
		 }

	}


	public void unpackFromData(String directory) throws Exception
	{
		return;
	}
	
	public void unpackFromData(String directory ,PackingUnitIdsMaps idsMapping) throws Exception
	{
		if ( idsMapping == null )
			{idsMapping = new PackingUnitIdsMaps();}
		
		// Checked before any state changes, so a bundle without report.xml fails without touching
		// installed reports.
		File repConf = new File(directory + "/" + REPORT_DIR + reportId + "/conf/" + REPORT_NAME );
		if (!repConf.exists() )
		{
			throw new Exception("Invalid file. ZalmeRio did not find configuration entries in the file.");
		}
		
		File reportDir = new File(directory + "/" + REPORT_DIR + reportId);
		ReportsManager reportMng = ReportsManager.getInstance();
		
		report = reportMng.getReportByDirectory(reportDir,false);
		String oldId = report.getId();
		// The base file is moved from the bundle folder to the installed saved folder, using the
		// id as read from the bundle.
		reportDir = new File(ReportsManager.reportsPath + "/saved/" + oldId );
		
		report.setBaseFile(reportDir);
		
		// A report already installed under the bundle's id decides whether a new copy is added or
		// the report is saved directly.
		Report oldReport = reportMng.getReportById(report.getId());
		
		if ( !overrideConfImage )
		{
			// Without override, ids inside the report are first remapped through idsMapping; when
			// a report with that id exists it is added as a new report, and the old id is recorded
			// against the id it carries afterwards so later units can follow the change.
			report = Report.updateReport(report,idsMapping);
			if ( oldReport != null )
			{
				reportMng.addNewReport(report.getTemplateId(), report,null);
				idsMapping.getReportsIdsMapping().put(oldId,report.getId());
			}
			else
			{
				reportMng.saveReport(report);	
			}
			
		}
		else
		{
			// With override, the report is saved under its bundle id and no mapping is recorded.
			reportMng.saveReport(report);	
		}
		
		File verConf = new File(directory + "/" + REPORT_DIR + reportId + "/conf/" + VERIFIER_NAME );
		if ( verConf.exists() )
		{
			VerifierManager verMng = SiteManagment.getInstance().getVerifierManager();
			Verifier verifier = verMng.getVerifierFromFile(verConf);
			
			// Remapping happens after the report step, so references to renamed entities are
			// rewritten.
			verifier.updateVerifiers(idsMapping);
			// Uses the report's current id, which may differ from reportId, so the verifier lands
			// beside the imported report.
			String saveTo = ReportsManager.reportsPath + "/saved/" + report.getId() + "/conf/" + VERIFIER_NAME;
			verMng.addVerifier(verifier,saveTo);
		}
		
	
	
	}
	
	
/**
 * @return Returns the docDescriptor.
 */
public Document getDocDescriptor() {
	return docDescriptor;
}
/**
 * @param docDescriptor The docDescriptor to set.
 */
public void setDocDescriptor(Document docDescriptor) {
	this.docDescriptor = docDescriptor;
}
/**
 * @return Returns the elemDescriptor.
 */
public Element getElemDescriptor() {
	return elemDescriptor;
}
/**
 * @param elemDescriptor The elemDescriptor to set.
 */
public void setElemDescriptor(Element elemDescriptor) {
	this.elemDescriptor = elemDescriptor;
}
/**
 * @return Returns the report.
 */
public Report getReport() {
	return report;
}
/**
 * @param report The report to set.
 */
public void setReport(Report report) {
	this.report = report;
}
/**
 * @return Returns the reportId.
 */
public String getReportId() {
	return reportId;
}
/**
 * @param reportId The reportId to set.
 */
public void setReportId(String reportId) {
	this.reportId = reportId;
}
}
