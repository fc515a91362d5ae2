/*
 * Keeps the aggregated results of one sub-report, sorted by their type string into per-kind lists
 * (cases, dims, knowledge, functions, similarity) plus reportTypesList, which holds every added
 * result in order. setConfiguration builds results from CaseResult XML elements and loads case
 * logs at once. Dims, knowledge, function and similarity entries that carry a path attribute are
 * only marked pending and are loaded from disk the first time a getter calls the matching update
 * method, which uses a log browsing manager and a builder and swaps in the built result.
 * getConfiguration writes results back, with saveCaseResult writing their data files under the
 * base file, while update derives overall start/end times and a default frame key from all lists.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

public class AggSubReportRuntime  extends SubReportRuntime
{
	
	public final static String DEFAULT_FRAME_KEY_ATT="defaultFrameKey";	
	public final static String DIMS_ELE="Dims";
	public final static String KNOLEDGE_ELE="Knowledge";
	public final static String FUNCTIONS_ELE="Functions";
	public static final String SIMILARITY_ELE = "Similarity";
	public final static String PATH_ATT="path";
	/**
	 * Holds the "logAgg" and "tranAgg" results; the other lists hold the kind their names give, as
	 * routed by addReportTypeResult.
	 */
	protected List casesList=new ArrayList();
	protected List dimsList=new ArrayList();
	protected List knowledgeList=new ArrayList();
	protected List functionsList=new ArrayList();
	protected List similarityList=new ArrayList();
	/**
	 * Every result passed to addReportTypeResult, in order and whatever its type; getConfiguration
	 * writes from this list only. When an update method swaps in a newly built result, only the
	 * per-kind list gets the new object and this list keeps the original.
	 */
	protected List reportTypesList=new ArrayList();
	protected long startTime=0;
	protected long endTime=0;
	protected String defaultFrameKey="";
	/**
	 * True means no load is pending for that kind. setConfiguration sets a flag false when an
	 * element carries a path, and the matching update method sets it true again once its loop has
	 * run.
	 */
	protected boolean dimsUpdated=true;
	protected boolean knowledgeUpdated=true;
	protected boolean functionsUpdated=true;
	protected boolean similarityUpdated = true;

	/**
	 * Either UTF-8 or null; when null, the update methods leave the charset of the log browsing
	 * managers as it is.
	 */
	protected String encoding= ReportsManager.getInstance().USE_UTF8?"UTF-8":null;
	
	public AggSubReportRuntime()
	{
	}
	public List getCasesList() {
		return casesList;
	}

	public void setCasesList(List casesList) {
		this.casesList = casesList;
	}
	
	/**
	 * Adds only to casesList, not to reportTypesList, so the result is not written by
	 * getConfiguration.
	 */
	public void addCaseResult(AggCaseResult result)
	{
		casesList.add(result);
	}
	
	public int getCasesCount()
	{
		return casesList.size();
	}
	
	public AggCaseResult getCaseResultAt(int index)
	{
		if(index>=0&&index<casesList.size())
		{
			return (AggCaseResult)casesList.get(index);
		}
		return null;
	}

	/**
	 * Runs the pending lazy loads for the four path-based kinds. casesList is not refreshed here;
	 * updateCasesList runs only from setConfiguration.
	 */
	protected void updateReportTypes()
	{
		updateDimsList();
		updateKnowledgeList();
		updateFunctionsList();
		updateSimilarityList();
	}
	public List getReportTypeList() {
		updateReportTypes();
		return reportTypesList;
	}

	/**
	 * Rebuilds all lists from the given results, routing each one by type. The pending flags are
	 * not reset, so stale flags may trigger loads for the new entries.
	 */
	public void setReportTypeList(List casesList) {
		this.clearAll();
		for(int i=0;i<casesList.size();i++)
		{
			AggCaseResult result=(AggCaseResult)casesList.get(i);
			addReportTypeResult(result);
		}
	}
	
	/**
	 * Swaps in new lists instead of clearing them, so lists a caller got earlier from a getter
	 * keep their old contents.
	 */
	protected void clearAll()
	{
		casesList=new ArrayList();
		dimsList=new ArrayList();
		knowledgeList=new ArrayList();
		functionsList=new ArrayList();
		similarityList=new ArrayList();
		reportTypesList=new ArrayList();
	}
	
	
	/**
	 * The type string decides which per-kind list also gets the result. A type matching no branch
	 * lands only in reportTypesList, and a null type throws a NullPointerException.
	 */
	public void addReportTypeResult(AggCaseResult result)
	{
		this.reportTypesList.add(result);
		if(result.getType().equals("logAgg")||result.getType().equals("tranAgg"))
		{
			addCaseResult(result);
		}
		else if(result.getType().equals("logDimsAgg"))
		{
			addDimResult(result);
		}
		else if(result.getType().equals("logKnowledgeAgg"))
		{
			addKnowledgeResult(result);
		}
		else if(result.getType().equals("logFunctionAgg")||result.getType().equals("tranFunctionAgg"))
		{
			addFunctionResult(result);
		}
		else if(result.getType().equals("logSimilarityAgg"))
		{
			addSimilarityResult(result);
		}
	}
		
	
	/**
	 * Triggers no load; the update methods replace entries but never change list sizes, so the
	 * count is the same either way.
	 */
	public int getReportTypeCount()
	{
		return this.reportTypesList.size();
	}
	
	public AggCaseResult getReportTypeAt(int index)
	{
		updateReportTypes();
		if(index>=0&&index<reportTypesList.size())
		{
			return (AggCaseResult)reportTypesList.get(index);
		}
		return null;
	}

	
	/**
	 * Each dims result with a path is resolved against the base file, or the working directory
	 * when there is none, and handled by its extension: an "xml" file's root element becomes the
	 * result's configuration. A "log" file is read by pointing the "aggCaseTimeFrames" manager at
	 * its directory and name, and the built result is sorted and replaces the list entry.
	 */
	protected void updateDimsList()
	{
		if(!dimsUpdated)
		{
			SiteManagment mgmt=SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null;
			try {
				resultsLbm=mgmt.getLogBrowserManager("aggCaseTimeFrames");
				if(encoding!=null)
				{
					resultsLbm.setCharset(encoding);
					LinearDataSource lds=LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if(lds instanceof MultiFilesDataSource)
					{
						((MultiFilesDataSource)lds).setEncoding(encoding);
					}
				}
				
			} catch (Exception e1) {
				log.error("Failed to load agg dims results log browsing manager from "
						+this.getBaseFile().getAbsolutePath(),e1);
				// The flag stays false, so the next getter tries to load again.
				return;
			}
			try
			{
				for(int i=0;i<dimsList.size();i++)
				{
					
					AggDimsResult result=(AggDimsResult)dimsList.get(i);
					if(result.getPath()!=null)
					
					{
						File f=this.getBaseFile()!=null?new File(getBaseFile(),result.getPath()):new File(result.getPath());
						String fileName=f.getName();
						String fileType=null;
						// Extension is the text after the last dot: for "dims/r1.log" the name is
						// "r1.log", ind is 2 and fileType is "log". A name ending in a dot or
						// having none gives null, and the file is skipped.
						int ind=fileName.lastIndexOf(".");
						if(ind!=-1&&ind<fileName.length()-1)
						{
							fileType=fileName.substring(ind+1);
						}
						if(f.exists()&&fileType!=null)
						{
							try
							{
								
								if(fileType.equals("xml"))
								{
									Document doc=XMLUtil.parseXML(f.getAbsolutePath());
									Element e=doc==null?null:doc.getDocumentElement();
									if(e!=null)
									{
										result.setConfiguration(e);
									}
								}
								else if(fileType.equals("log"))
								{
								    
									AggCaseResultBuilder builder=new AggCaseResultBuilder();
									builder.setDefaultFrameKey(this.getDefaultFrameKey());
									// The builder gets a map holding only this result, keyed by
									// its id, and the loaded result is fetched back by the same
									// id.
									HashMap dimResultMap=new HashMap();
									dimResultMap.put(result.getId(),result);
									builder.setAggCaseResultsMap(dimResultMap);
									String logName=f.getName();
									LogAdminHelper.updateLogDirectory(resultsLbm, f.getParent(), logName);
									builder.setLbm(resultsLbm);
									builder.loadTimeCaseResultsFromLbm();
									AggCaseResult aggCaseResult=builder.getAggCaseResultById(result.getId()); 
									if(aggCaseResult!=null&&aggCaseResult instanceof AggDimsResult)
									{
									    ((AggDimsResult)aggCaseResult).sortContexts();
										dimsList.set(i,aggCaseResult);
									}
									// The manager is detached before dispose because it is shared
									// across loop iterations and is disposed once in the finally
									// block.
									builder.setLbm(null);
									builder.dispose();
								}
								
								
							}
							catch (Exception e) {
								// Failures are logged per result, so one bad file does not stop
								// the others or keep the flag false.
								log.error("Failed to load file for result "+result.getId(),e);
							}
						
						}
						
					}
				}
				dimsUpdated=true;
			}
			finally
			{
				resultsLbm.dispose();
			}
		}
			
	}

	/**
	 * Like updateDimsList, but the path names a directory holding two fixed-name logs: time frames
	 * read through one manager, result data through a second. Loading runs when either file
	 * exists, and the built result is sorted and replaces the entry.
	 */
	protected void updateKnowledgeList()
	{
		if(!knowledgeUpdated)
		{
			SiteManagment mgmt=SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null;
			LogBrowsingManager dataLbm=null;
			try {
				resultsLbm=mgmt.getLogBrowserManager("aggKnowledgeTimeFrames");
				dataLbm=mgmt.getLogBrowserManager("aggKnowledgeResults");
				if(encoding!=null)
				{
					resultsLbm.setCharset(encoding);
					LinearDataSource lds=LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if(lds instanceof MultiFilesDataSource)
					{
						((MultiFilesDataSource)lds).setEncoding(encoding);
					}
					dataLbm.setCharset(encoding);
					lds=LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
					if(lds instanceof MultiFilesDataSource)
					{
						((MultiFilesDataSource)lds).setEncoding(encoding);
					}
				}
				
			} catch (Exception e1) {
				log.error("Failed to load agg dims results log browsing manager from "
						+this.getBaseFile().getAbsolutePath(),e1);
				return;
			}
			try
			{
				for(int i=0;i<knowledgeList.size();i++)
				{
					
					AggKnowledgeResult result=(AggKnowledgeResult)knowledgeList.get(i);
					if(result.getPath()!=null)
					
					{
						File dir=this.getBaseFile()!=null?new File(getBaseFile(),result.getPath()):new File(result.getPath());
						File f=new File(dir,"aggKnowledgeTimeFrames.log");
						File dataf=new File(dir,"aggKnowledgeResults.log");
						
						if(f.exists()||dataf.exists())
						{
							try
							{
								
								AggKnowledgeResultBuilder builder=new AggKnowledgeResultBuilder();
								builder.setDefaultFrameKey(this.getDefaultFrameKey());
								HashMap knowledgeResultMap=new HashMap();
								knowledgeResultMap.put(result.getId(),result);
								builder.setAggAllKnowledgeResultsMap(knowledgeResultMap);
								LogAdminHelper.updateLogDirectory(resultsLbm, dir.getPath(), f.getName());
								LogAdminHelper.updateLogDirectory(dataLbm, dir.getPath(), dataf.getName());
								builder.setLbm(resultsLbm);
								builder.setResultsLbm(dataLbm);
								builder.loadTimeKnowledgeResultsFromLbm();
								AggKnowledgeResult aggKnowledgeResult=builder.getAggKnowledgeResultById(result.getId()); 
								if(aggKnowledgeResult!=null)
								{
								    aggKnowledgeResult.sort();
									knowledgeList.set(i,aggKnowledgeResult);
								}
								builder.setLbm(null);
								builder.setResultsLbm(null);
								builder.dispose();
							}
							catch (Exception e) {
								log.error("Failed to load file for result "+result.getId(),e);
							}
						
						}
						
					}
				}
				knowledgeUpdated=true;
			}
			finally
			{
				// Either manager may still be null if obtaining the first one failed, hence the
				// checks.
				if(resultsLbm!=null)
				{
					resultsLbm.dispose();
				}
				if(dataLbm!=null)
				{
					dataLbm.dispose();
				}
			}
		}
			
	}
	
	
/**
 * Function results use per-id file names in the path directory: for id "f7" they are
 * "aggFunctionTimeFrames_f7.log" and "aggFunctionResults_f7.log". Only the time-frames file must
 * exist; the data file is handed to its manager without a check. The built result replaces the
 * entry unsorted.
 */
protected void updateFunctionsList()
{
	if(!functionsUpdated)
	{
		SiteManagment mgmt=SiteManagment.getInstance();
		LogBrowsingManager resultsLbm=null;
		LogBrowsingManager dataLbm=null;
		try {
			resultsLbm=mgmt.getLogBrowserManager("aggFunctionTimeFrames");
			dataLbm=mgmt.getLogBrowserManager("aggFunctionResults");

			if(encoding!=null)
			{
				resultsLbm.setCharset(encoding);
				LinearDataSource lds=LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
				if(lds instanceof MultiFilesDataSource)
				{
					((MultiFilesDataSource)lds).setEncoding(encoding);
				}
				dataLbm.setCharset(encoding);
				lds=LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
				if(lds instanceof MultiFilesDataSource)
				{
					((MultiFilesDataSource)lds).setEncoding(encoding);
				}
			}
			
		} catch (Exception e1) {
			log.error("Failed to load agg functions results log browsing manager from "
					+this.getBaseFile().getAbsolutePath(),e1);
			return;
		}
		try
		{
			for(int i=0;i<functionsList.size();i++)
			{
				
				AggFunctionResult result=(AggFunctionResult)functionsList.get(i);
				if(result.getPath()!=null)
				
				{
					File dir=this.getBaseFile()!=null?new File(getBaseFile(),result.getPath()):new File(result.getPath());
					File f=new File(dir,"aggFunctionTimeFrames_"+result.getId()+".log");
					File dataf=new File(dir,"aggFunctionResults_"+result.getId()+".log");
					String fileName=f.getName();
					String fileType=null;
					int ind=fileName.lastIndexOf(".");
					if(ind!=-1&&ind<fileName.length()-1)
					{
						fileType=fileName.substring(ind+1);
					}
					
					if(f.exists()&&fileType!=null)
					{
						try
						{
							
							if(fileType.equals("xml"))
							{
								Document doc=XMLUtil.parseXML(f.getAbsolutePath());
								Element e=doc==null?null:doc.getDocumentElement();
								if(e!=null)
								{
									result.setConfiguration(e);
								}
							}
							else if(fileType.equals("log"))
							{
							    
								AggFunctionResultBuilder builder=new AggFunctionResultBuilder();
								builder.setDefaultFrameKey(this.getDefaultFrameKey());
								HashMap functionResultMap=new HashMap();
								functionResultMap.put(result.getId(),result);
								builder.setAggFunctionResultsMap(functionResultMap);							
								String logName=f.getName();
								LogAdminHelper.updateLogDirectory(resultsLbm, f.getParent(), logName);
								LogAdminHelper.updateLogDirectory(dataLbm, dataf.getParent(), dataf.getName());
								
								builder.setLbm(resultsLbm);
								builder.setDataLbm(dataLbm);
								builder.loadTimeCaseResultsFromLbm();
								AggFunctionResult aggFunctionResult=builder.getAggCaseResultById(result.getId()); 
								if(aggFunctionResult!=null)
								{
									functionsList.set(i,aggFunctionResult);
								}
								builder.setLbm(null);
								builder.setDataLbm(null);
								builder.dispose();
							}
							
							
						}
						catch (Exception e) {
							log.error("Failed to load file for result "+result.getId(),e);
						}
					
					}
					
				}
			}
			functionsUpdated=true;
		}
		finally
		{
			resultsLbm.dispose();
			dataLbm.dispose();
		}
	}
		
}
	
	/**
	 * Has no pending flag and reloads every case result on each call. The log is id + ".log",
	 * looked up in the base file, in its parent when the base file does not exist, or relative to
	 * the working directory. For a missing base "/r/sub.xml" and id "c1" that gives "/r/c1.log".
	 */
	protected void updateCasesList()
	{
		SiteManagment mgmt=SiteManagment.getInstance();
		LogBrowsingManager resultsLbm=null;
		try {
			resultsLbm=mgmt.getLogBrowserManager("aggCaseTimeFrames");
			// The null check is needed here because no charset call precedes it that would fail
			// first.
			if(resultsLbm==null){
				log.error("Failed to get lbm for aggCaseTimeFrames");
				return;
			}
			
		} catch (Exception e1) {
			log.error("Failed to load agg dims results log browsing manager from "
					+this.getBaseFile().getAbsolutePath(),e1);
			return;
		}
		try
		{
			for(int i=0;i<casesList.size();i++)
			{
				
				AggCaseResult result=(AggCaseResult)casesList.get(i);
				String logFileName=result.getId()+".log";
				File parent=this.getBaseFile();
				if(parent!=null&&!parent.exists()){
					parent=parent.getParentFile();
				}
				 
				File f=parent!=null&&parent.exists()
						  ?new File(parent,logFileName):new File(logFileName);
					
						
							try
							{
								
								AggCaseResultBuilder builder=new AggCaseResultBuilder();
								builder.setDefaultFrameKey(this.getDefaultFrameKey());
								HashMap dimResultMap=new HashMap();
								dimResultMap.put(result.getId(),result);
								builder.setAggCaseResultsMap(dimResultMap);
								String logName=f.getName();
								LogAdminHelper.updateLogDirectory(resultsLbm, f.getParent(), logName);
								builder.setLbm(resultsLbm);
								builder.loadTimeCaseResultsFromLbm();
								AggCaseResult aggCaseResult=builder.getAggCaseResultById(result.getId()); 
								// The entry is replaced only when the builder returns an
								// AggDimsResult; otherwise the original object stays in the list.
								if(aggCaseResult!=null&&aggCaseResult instanceof AggDimsResult)
								{

									casesList.set(i,aggCaseResult);
								}
								builder.setLbm(null);
								builder.dispose();
							}
							catch (Exception e) {
								log.error("Failed to load file for result "+result.getId(),e);
							}
						
						
				
					
			}
		}
		finally
		{
			resultsLbm.dispose();
			
		}
			
	}
	
	/**
	 * Same two-file directory scheme as knowledge results, with fixed similarity log names. After
	 * loading, the builder's main column name is set on the originally added object.
	 */
	protected void updateSimilarityList()
	{
		if(!similarityUpdated)
		{
			SiteManagment mgmt=SiteManagment.getInstance();
			LogBrowsingManager resultsLbm=null;
			LogBrowsingManager dataLbm=null;
			try {
				resultsLbm=mgmt.getLogBrowserManager("aggSimilarityTimeFrames");
				dataLbm=mgmt.getLogBrowserManager("aggSimilarityResults");
				if(encoding!=null)
				{
					resultsLbm.setCharset(encoding);
					LinearDataSource lds=LogAdminHelper.getLinearRecordsBuilder(resultsLbm).getLinearDataSource();
					if(lds instanceof MultiFilesDataSource)
					{
						((MultiFilesDataSource)lds).setEncoding(encoding);
					}
					dataLbm.setCharset(encoding);
					lds=LogAdminHelper.getLinearRecordsBuilder(dataLbm).getLinearDataSource();
					if(lds instanceof MultiFilesDataSource)
					{
						((MultiFilesDataSource)lds).setEncoding(encoding);
					}
				}
				
			} catch (Exception e1) {
				log.error("Failed to load agg similarity results log browsing manager from "
						+this.getBaseFile().getAbsolutePath(),e1);
				return;
			}
			try
			{
				for(int i=0;i<similarityList.size();i++)
				{
					
					AggSimilarityResult result=(AggSimilarityResult)similarityList.get(i);
					if(result.getPath()!=null)
					
					{
						File dir=this.getBaseFile()!=null?new File(getBaseFile(),result.getPath()):new File(result.getPath());
						File f=new File(dir,"aggSimilarityTimeFrames.log");
						File dataf=new File(dir,"aggSimilarityResults.log");
						if(f.exists()||dataf.exists())
						{
							try
							{
								
								AggSimilarityResultBuilder builder=new AggSimilarityResultBuilder();
								builder.setDefaultFrameKey(this.getDefaultFrameKey());
								HashMap similarityResultMap=new HashMap();
								similarityResultMap.put(result.getId(),result);
								builder.setAggAllSimilarityResultsMap(similarityResultMap);
								LogAdminHelper.updateLogDirectory(resultsLbm, dir.getPath(), f.getName());
								LogAdminHelper.updateLogDirectory( dataLbm, dir.getPath(), dataf.getName());
								builder.setLbm( resultsLbm);
								builder.setResultsLbm( dataLbm);
								builder.loadTimeSimilarityResultsFromLbm();
								AggSimilarityResult aggSimilarityResult=builder.getAggSimilarityResultById(result.getId()); 
								if(aggSimilarityResult!=null)
								{
									aggSimilarityResult.sort();
									similarityList.set(i,aggSimilarityResult);
								}
								// Runs even when the entry was swapped, so the name goes to the
								// object still held in reportTypesList.
								result.setMainColumnName(builder.getMainColumnName());
								builder.setLbm(null);
								builder.setResultsLbm(null);
								builder.dispose();
							}
							catch (Exception e) {
								log.error("Failed to load file for result "+result.getId(),e);
							}
						
						}
						
					}
				}
				similarityUpdated=true;
			}
			finally
			{
				if(resultsLbm!=null)
				{
					resultsLbm.dispose();
				}
				if(dataLbm!=null)
				{
					dataLbm.dispose();
				}
			}
		}
			
	}

	/**
	 * Returns the live list after any pending dims load.
	 */
	public List getDimsList() {
		updateDimsList();
		return dimsList;
	}

	public void setDimsList(List dimsList) {
		this.dimsList = dimsList;
	}
	
	public void addDimResult(AggCaseResult result)
	{
		dimsList.add(result);
	}
	
	public int getDimsCount()
	{
		return dimsList.size();
	}
	
	/**
	 * Loads pending dims first; returns null for an index outside the list.
	 */
	public AggDimsResult getDimsResultAt(int index)
	{
		updateDimsList();
		if(index>=0&&index<dimsList.size())
		{
			return (AggDimsResult)dimsList.get(index);
		}
		return null;
	}

	public List getKnowledgeList() {
		updateKnowledgeList();
		return knowledgeList;
	}

	public void setKnowledgeList(List knowledgeList) {
		this.knowledgeList = knowledgeList;
	}
	
	public void addKnowledgeResult(AggCaseResult result)
	{
		this.knowledgeList.add(result);
	}
	
	public int getKnowledgeResultCount()
	{
		return knowledgeList.size();
	}
	
	/**
	 * Loads pending knowledge results first; returns null for an index outside the list.
	 */
	public AggKnowledgeResult getKnwoledgeResultAt(int index)
	{
		updateKnowledgeList();
		if(index>=0&&index<knowledgeList.size())
		{
			return (AggKnowledgeResult)knowledgeList.get(index);
		}
		return null;
	}

	public List getFunctionList() {
		updateFunctionsList();
		return functionsList;
	}

	public void setFunctionList(List functionList) {
		this.functionsList = functionList;
	}
	
	public void addFunctionResult(AggCaseResult result)
	{
		functionsList.add(result);
	}
	
	public int getFunctionCount()
	{
		return functionsList.size();
	}
	
	/**
	 * Loads pending function results first; returns null for an index outside the list.
	 */
	public AggFunctionResult getFunctionResultAt(int index)
	{
		updateFunctionsList();
		if(index>=0&&index<functionsList.size())
		{
			return (AggFunctionResult)functionsList.get(index);
		}
		return null;
	}
	
	public List getSimilarityList() {
		updateSimilarityList();
		return similarityList;
	}

	public void setSimilarityList(List similarityList) {
		this.similarityList = similarityList;
	}
	
	public void addSimilarityResult(AggCaseResult result)
	{
		this.similarityList.add(result);
	}
	
	public int getSimilarityResultCount()
	{
		return similarityList.size();
	}
	
	/**
	 * Loads pending similarity results first; returns null for an index outside the list.
	 */
	public AggSimilarityResult getSimilarityResultAt(int index)
	{
		updateSimilarityList();
		if(index>=0&&index<similarityList.size())
		{
			return (AggSimilarityResult)similarityList.get(index);
		}
		return null;
	}
	
	/**
	 * Each result in reportTypesList becomes a child element: its basic configuration plus
	 * whatever saveCaseResult adds while writing its data files. The frame key attribute is
	 * written only when non-empty.
	 */
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		for(int i=0;i<reportTypesList.size();i++)
		{
			AggCaseResult result=(AggCaseResult)reportTypesList.get(i);
			Element e=result.getBasicConfiguration(doc);
			saveCaseResult(result,doc,e);
			elem.appendChild(e);
		}
		if(defaultFrameKey!=null&&defaultFrameKey.length()>0)
		{
			elem.setAttribute(DEFAULT_FRAME_KEY_ATT,defaultFrameKey);
		}
		return elem;
	}
	
	/**
	 * Picks a disk layout by type. "logAgg" saves into the directory containing id.log, which is
	 * the base file itself, and sets no path attribute; reload finds it through updateCasesList.
	 * "logDimsAgg" uses the same directory but records path "id.log". Knowledge, function and
	 * similarity results save both data sets into a directory named by id, e.g. base "/r/sub" and
	 * id "k1" give "/r/sub/k1", recording path "k1". "tranAgg" matches no branch and nothing is
	 * written.
	 */
	public void saveCaseResult(AggCaseResult result,Document doc,Element caseElem)
	{
		if(result.getType().equals("logAgg"))
		{
			String logPath=result.getId()+".log";
			File f=this.getBaseFile()!=null?new File(getBaseFile(),logPath):new File(logPath);
			File parentFile=f.getParentFile();
			// A null parent occurs when there is no base file and the path has no directory. If
			// mkdirs fails, neither data nor the path attribute is written.
			if(parentFile==null||parentFile.exists()||parentFile.mkdirs())
			{
				result.saveOverTimeData(parentFile);
			}
		}		
		else if(result.getType().equals("logDimsAgg"))
		{
			String logPath=result.getId()+".log";
			File f=this.getBaseFile()!=null?new File(getBaseFile(),logPath):new File(logPath);
			File parentFile=f.getParentFile();
			if(parentFile==null||parentFile.exists()||parentFile.mkdirs())
			{
				caseElem.setAttribute(PATH_ATT,logPath);
				result.saveOverTimeData(parentFile);
			}
		}
		else if(result.getType().equals("logKnowledgeAgg"))
		{
			String logPath=result.getId();
			File parentFile=this.getBaseFile()!=null?new File(getBaseFile(),logPath):new File(logPath);
			// parentFile comes from new File here and is never null, so only exists or a
			// successful mkdirs lets the save run.
			if(parentFile==null||parentFile.exists()||parentFile.mkdirs())
			{
				caseElem.setAttribute(PATH_ATT,logPath);
				 result.saveData(parentFile);
				 result.saveOverTimeData(parentFile);
			}
		}
		else if(result.getType().equals("logFunctionAgg")||result.getType().equals("tranFunctionAgg"))
		{
			String logPath=result.getId();
			File parentFile=this.getBaseFile()!=null?new File(getBaseFile(),logPath):new File(logPath);
			if(parentFile==null||parentFile.exists()||parentFile.mkdirs())
			{
				caseElem.setAttribute(PATH_ATT,logPath);
				 result.saveData(parentFile);
				 result.saveOverTimeData(parentFile);
			}
		}
		else if(result.getType().equals("logSimilarityAgg"))
		{
			String logPath=result.getId();
			File parentFile=this.getBaseFile()!=null?new File(getBaseFile(),logPath):new File(logPath);
			if(parentFile==null||parentFile.exists()||parentFile.mkdirs())
			{
				caseElem.setAttribute(PATH_ATT,logPath);
				 result.saveData(parentFile);
				 result.saveOverTimeData(parentFile);
			}
		}
	}
	
				/**
				 * A missing type attribute is read as empty and treated as "logAgg"; unrecognised
				 * types create nothing. For the four lazily loaded kinds, a path marks the kind
				 * pending. The flag is assigned, not combined, so the last element of a kind
				 * decides it.
				 */
				public void setAggCaseConfiguration(Element elem) {
					// check type and create instance of expected object
					String type = elem.getAttribute("type");
					String path = XMLUtil.getAttribute(elem, PATH_ATT, null);
					AggCaseResult result = null;
					if (type == null || type.length() == 0) {
						type = "logAgg";
					}
					if (type.equals("logAgg") || type.equals("tranAgg")) {
						result = new AggCaseResult();
					} else if (type.equals("logDimsAgg")) {
						result = new AggDimsResult();
						dimsUpdated = (path == null || path.length() == 0);
					} else if (type.equals("logKnowledgeAgg")) {
						result = new AggKnowledgeResult();
						knowledgeUpdated = (path == null || path.length() == 0);
					} else if (type.equals("logFunctionAgg") || type.equals("tranFunctionAgg")) {
						result = new AggFunctionResult();
						functionsUpdated = (path == null || path.length() == 0);
					} else if (type.equals("logSimilarityAgg")) {
						result = new AggSimilarityResult();
						similarityUpdated = (path == null || path.length() == 0);
					}
					if (result != null) {
						result.setPath(path);
						result.setConfiguration(elem);
						addReportTypeResult(result);
					}
				}
		
	/**
	 * Top-level CaseResult elements come first, then the frame key, then the immediate case load,
	 * then the four section elements. The lists are not cleared, so a second call appends. The
	 * frame key must be set before updateCasesList because each builder receives it.
	 */
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		List list=XMLUtil.getChildsElementsByTagName(elem, "CaseResult");
		for(int i=0;i<list.size();i++)
		{
		  Element e=(Element)list.get(i); 
		  setAggCaseConfiguration(e);
		}
		this.setDefaultFrameKey(XMLUtil.getAttribute(elem, DEFAULT_FRAME_KEY_ATT,null));
		updateCasesList();
		Element dimElem = XMLUtil.getFirstElementByTagName(elem,
				DIMS_ELE);
		if (dimElem != null) {
			list = XMLUtil.getChildsElementsByTagName(dimElem,
					"CaseResult");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggDimsResult result = new AggDimsResult();
				// Without a path the element carries the full result inline. With one, only basic
				// settings are read and the data waits for the lazy load.
				if (!e.hasAttribute(PATH_ATT)) {
					result.setConfiguration(e);
				} else {
					String path = XMLUtil.getAttribute(e, PATH_ATT, null);
					result.setPath(path);
					result.setBasicConfiguration(e);
					dimsUpdated = false;
				}
				this.addReportTypeResult(result);
			}
		}
		Element knwoledgeElem = XMLUtil.getFirstElementByTagName(elem,
				KNOLEDGE_ELE);
		if (knwoledgeElem != null) {
			list = XMLUtil.getChildsElementsByTagName(knwoledgeElem,
					"CaseResult");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggKnowledgeResult result = new AggKnowledgeResult();
				if (!e.hasAttribute(PATH_ATT)) {
					result.setConfiguration(e);
				} else {
					String path = XMLUtil.getAttribute(e, PATH_ATT, null);
					result.setPath(path);
					result.setBasicConfiguration(e);
					knowledgeUpdated = false;
				}
				this.addReportTypeResult(result);
			}
		}
		Element functionElem = XMLUtil.getFirstElementByTagName(elem, FUNCTIONS_ELE);
		if (functionElem != null) {
			list = XMLUtil.getChildsElementsByTagName(functionElem, "CaseResult");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggFunctionResult result = new AggFunctionResult();
				if (!e.hasAttribute(PATH_ATT)) {
					result.setConfiguration(e);
				} else {
					String path = XMLUtil.getAttribute(e, PATH_ATT, null);
					result.setPath(path);
					result.setBasicConfiguration(e);
					functionsUpdated = false;
				}
				this.addReportTypeResult(result);
			}
		}
		Element similarityElem = XMLUtil.getFirstElementByTagName(elem, SIMILARITY_ELE);
		if (similarityElem != null) {
			list = XMLUtil.getChildsElementsByTagName(similarityElem, "CaseResult");
			for (int i = 0; i < list.size(); i++) {
				Element e = (Element) list.get(i);
				AggSimilarityResult result = new AggSimilarityResult();
				if (!e.hasAttribute(PATH_ATT)) {
					result.setConfiguration(e);
				} else {
					String path = XMLUtil.getAttribute(e, PATH_ATT, null);
					result.setPath(path);
					result.setBasicConfiguration(e);
					similarityUpdated = false;
				}
				this.addReportTypeResult(result);
			}
		}
		// Times and frame key come from what the entries hold now; pending kinds contribute only
		// their basic configuration, since nothing here triggers their loads.
		update();
	}
	
	public void update()
	{
		updateTimes();
		updateDefaultFrameKey();
	}
	
	/**
	 * Used only when no key is set: scans cases, dims, knowledge, functions, then similarity, and
	 * the first non-empty key wins. Each step assigns the key it reads, so if none is found the
	 * key ends as the last scanned result's value, possibly null.
	 */
	public void updateDefaultFrameKey() {
		if(defaultFrameKey==null||defaultFrameKey.length()==0)
		{
			for (int i = 0; i < casesList.size(); i++) {
				AggCaseResult aggCase = (AggCaseResult) casesList.get(i);
				defaultFrameKey = aggCase.getDefaultFrameKey();
				if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
					break;
				}
			}
		}
		if(defaultFrameKey==null||defaultFrameKey.length()==0)
		{
			for (int i = 0; i < dimsList.size(); i++) {
				AggDimsResult aggDim = (AggDimsResult) dimsList.get(i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
					break;
				}
			}
		}
		if(defaultFrameKey==null||defaultFrameKey.length()==0)
		{
			for (int i = 0; i < knowledgeList.size(); i++) {
				AggKnowledgeResult aggDim = (AggKnowledgeResult) knowledgeList.get(i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
					break;
				}
			}
		}
		if(defaultFrameKey==null||defaultFrameKey.length()==0)
		{
			for (int i = 0; i < functionsList.size(); i++) {
				AggFunctionResult aggDim = (AggFunctionResult) functionsList.get(i);
				defaultFrameKey = aggDim.getDefaultFrameKey();
				if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
					break;
				}
			}
		}
		if(defaultFrameKey==null||defaultFrameKey.length()==0) {
			for (int i = 0; i < similarityList.size(); i++) {
				AggSimilarityResult aggSimilarity = (AggSimilarityResult)similarityList.get(i);
				defaultFrameKey = aggSimilarity.getDefaultFrameKey();
				if (defaultFrameKey != null && defaultFrameKey.length() > 0) {
					break;
				}
			}
		}
	}
	
	/**
	 * Widens startTime and endTime over every result in every list. Values from earlier calls are
	 * kept, so the range only grows unless the setters reset it.
	 */
	public void updateTimes()
	{
		for(int i=0;i<casesList.size();i++)
		{
			AggCaseResult aggCase=(AggCaseResult)casesList.get(i);
			updateTimes(aggCase);
		}
		for(int i=0;i<dimsList.size();i++)
		{
			AggCaseResult aggCase=(AggCaseResult)dimsList.get(i);
			updateTimes(aggCase);
		}
		for(int i=0;i<knowledgeList.size();i++)
		{
			AggCaseResult aggCase=(AggCaseResult)knowledgeList.get(i);
			updateTimes(aggCase);
		}
		for(int i=0;i<functionsList.size();i++)
		{
			AggCaseResult aggCase=(AggCaseResult)functionsList.get(i);
			updateTimes(aggCase);
		}
		for(int i=0;i<similarityList.size();i++)
		{
			AggCaseResult aggCase=(AggCaseResult)similarityList.get(i);
			updateTimes(aggCase);
		}
	}
	
	/**
	 * Zero means unset. startTime keeps the smallest positive start and endTime the largest end.
	 * Example: starts 500, 300, 0 give 500, then 300, and the 0 is ignored. While startTime is
	 * still 0, even a start of 0 is taken.
	 */
	protected void updateTimes(AggCaseResult aggCase) {
		if(startTime == 0 || (aggCase.getStartTime()>0 && aggCase.getStartTime() < startTime)) {
			startTime = aggCase.getStartTime();
		}
		if(endTime == 0 || aggCase.getEndTime() > endTime) {
			endTime = aggCase.getEndTime();
		}
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public String getDefaultFrameKey() {
		return defaultFrameKey;
	}
	public void setDefaultFrameKey(String defaultFrameKey) {
		this.defaultFrameKey = defaultFrameKey;
	}
	
	
	

}
