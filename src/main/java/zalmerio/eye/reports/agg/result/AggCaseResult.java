/*
 * Holds one aggregated case result: its totals, time span, status, labels and lists of
 * per-time-frame results grouped by frame key. The object can be filled from a CaseResult XML
 * element and turned back into one. It can also be written as text lines to log files, and
 * log-browsing managers are pointed at saved results so a builder can read them back.
 * setConfiguration, getConfiguration, save and load each call the basic or total part first and
 * the time-frame part second. framesMap is the state they all share.
 */
package zalmerio.eye.reports.agg.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.reports.ReportRuntimeUnit;
import zalmerio.eye.util.XMLUtil;

public class AggCaseResult implements Cloneable{

  public static final String CASE_RESULT_TAG = "CaseResult";
  public static final String TOTAL_ATT = "total";
  public static final String START_TIME_ATT = "startTime";
  public static final String END_TIME_ATT = "endTime";
  public static final String STATUS_ATT = "status";
  public static final String ID_ATT = "id";
  public static final String TYPE_ATT = "type";
  public static final String NAME_ATT = "name";
  public static final String GROUP_ATT = "group";
  public static final String SUB_GROUP_ATT = "subGroup";
  public static final String DESC_ATT = "desc";
  public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
  public static final String FRAME_KEY_ATT = "frameKey";

  public static final String FRAMES_RESULT_TAG = "FramesResult";
  public static final String RESULTS_TO_DISPLAY_ATT = "resultsToDisplay";


  public static final String AGG_CASE_RESULT_FILE = "aggCaseResult.log";
  public static final String AGG_CASE_TIME_FRAMES_FILE = "aggCaseTimeFrames.log";


  public static final String MINUTE_FRAME_KEY = "minute";
  public static final String HOUR_FRAME_KEY = "hour";
  public static final String DAY_FRAME_KEY = "day";
  public static final String ALL_FRAME_KEY = "all";

  protected static final Logger log = Logger.getLogger(AggCaseResult.class);

  /**
   * Numeric fields are read from, and written to, the CaseResult attributes of the same name;
   * startTime, endTime and total are also fields of every line written by write.
   */
  protected long startTime;
  protected long endTime;
  protected long total;
  protected int status;


  protected String id="";
  protected String name="";
  protected String group="";
  protected String subGroup="";
  protected String desc="";
  /**
   * -1 is the value used when the resultsToDisplay attribute is absent.
   */
  protected int resultsToDisplay = -1;



  protected AggSourceInfo sourceInfo = null;
  /**
   * Maps a frame key (String) to a List of AggTimeCaseResult; replaced outright by setFramesMap
   * and returned by getFramesMap without a copy.
   */
  protected HashMap framesMap = new HashMap();
  /**
   * Maps a merge key to a HashMap of frame key to List; getMergedFramesList reads it, falling back
   * to framesMap when no entry exists for the merge key.
   */
  protected HashMap mergedFramesMap = new HashMap();

  protected String defaultFrameKey="";

  protected String path;

  protected ReportRuntimeUnit sourceUnit = null;

  public long getEndTime()
  {
    return this.endTime;
  }

  public void setEndTime(long endTime)
  {
    this.endTime=endTime;
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public void setStartTime(long startTime)
  {
    this.startTime=startTime;
  }

  public long getTotal()
  {
    return this.total;
  }

  public void setTotal(long total)
  {
    this.total=total;
  }

  /**
   * A null element returns at once and leaves all fields and maps unchanged. Otherwise both frame
   * maps are emptied first, so frames from an earlier configuration never linger. Each attribute
   * is read with a default: 0 for times, total and status, an empty string for the texts, and -1
   * for resultsToDisplay.
   */
  public void setBasicConfiguration(Element elem)
  {
    if (elem==null)
      return;

    framesMap.clear();
    mergedFramesMap.clear();
    setTotal(XMLUtil.getAttribute(elem,TOTAL_ATT,(long)0));
    setStartTime(XMLUtil.getAttribute(elem,START_TIME_ATT,(long)0));
    setEndTime(XMLUtil.getAttribute(elem,END_TIME_ATT,(long)0));
    setStatus(XMLUtil.getAttribute(elem,STATUS_ATT,0));
    setId(XMLUtil.getAttribute(elem,ID_ATT,""));
    setName(XMLUtil.getAttribute(elem,NAME_ATT,""));
    setGroup(XMLUtil.getAttribute(elem,GROUP_ATT,""));
    setSubGroup(XMLUtil.getAttribute(elem,SUB_GROUP_ATT,""));
    setDesc(XMLUtil.getAttribute(elem,DESC_ATT,""));
    setDefaultFrameKey(XMLUtil.getAttribute(elem,DEFAULT_FRAME_KEY_ATT,""));
    setResultsToDisplay(XMLUtil.getAttribute(elem,RESULTS_TO_DISPLAY_ATT,-1));


    setSourceInfo(AggSourceInfo.createSourceInfo(elem));
  }


  /**
   * The order matters: setBasicConfiguration clears framesMap, so running it after
   * setTimeConfiguration would discard the frames just read.
   */
  public void setConfiguration(Element elem)
  {

    setBasicConfiguration(elem);
    setTimeConfiguration(elem);
  }


  /**
   * FramesResult children without a frameKey attribute are skipped. If two children share a key,
   * the later list replaces the earlier one through setFramesList.
   */
  protected void setTimeConfiguration(Element elem)
  {

    List list = XMLUtil.getChildsElementsByTagName(elem, FRAMES_RESULT_TAG);

    for (int i=0;i<list.size();i++)
    {
      Element framesElem = (Element)list.get(i);

      String key = XMLUtil.getAttribute(framesElem,FRAME_KEY_ATT,(String)null);

      if (key==null)
        continue;

      List framesList = new ArrayList();

      List elemList = XMLUtil.getChildsElementsByTagName(framesElem, "TimeCaseResult");
      for (int j=0;j<elemList.size();j++)
      {
        Element e = (Element)elemList.get(j);
        // createTimeResult is the hook that lets a subclass supply its own time-result type for
        // each TimeCaseResult child.
        AggTimeCaseResult result=createTimeResult();
        result.setConfiguration(e);
        framesList.add(result);
      }
      setFramesList(key,framesList);
    }
  }


  protected AggTimeCaseResult createTimeResult()
  {
    return new AggTimeCaseResult();
  }

  /**
   * Builds a CaseResult element from the scalar fields and appends the source-info element only
   * when both the source info and its element are non-null.
   */
  public Element getBasicConfiguration(Document doc)
  {
    Element e = doc.createElement(CASE_RESULT_TAG);
    e.setAttribute(TOTAL_ATT,String.valueOf(getTotal()));
    e.setAttribute(START_TIME_ATT,String.valueOf(getStartTime()));
    e.setAttribute(END_TIME_ATT,String.valueOf(getEndTime()));
    e.setAttribute(STATUS_ATT,String.valueOf(getStatus()));

    e.setAttribute(ID_ATT,getId());
    e.setAttribute(NAME_ATT,getName());
    e.setAttribute(DESC_ATT,getDesc());
    e.setAttribute(TYPE_ATT,getType());
    e.setAttribute(GROUP_ATT,getGroup());
    e.setAttribute(SUB_GROUP_ATT,getSubGroup());
    e.setAttribute(DEFAULT_FRAME_KEY_ATT,getDefaultFrameKey());
    e.setAttribute(RESULTS_TO_DISPLAY_ATT,String.valueOf(getResultsToDisplay()));

    if (getSourceInfo()!=null)
    {
      Element elem = getSourceInfo().getConfiguration(doc);
      if (elem!=null)
        e.appendChild(elem);
    }

    return e;
  }

  /**
   * Adds one FramesResult child per key in framesMap; the order follows HashMap iteration, so it
   * is not stable between runs.
   */
  public Element getConfiguration(Document doc)
  {
    Element e = getBasicConfiguration(doc);

    Iterator iter = framesMap.keySet().iterator();
    while(iter.hasNext())
    {
      String key = (String)iter.next();
      List list = getFramesList(key);
      Element elem = doc.createElement(FRAMES_RESULT_TAG);
      elem.setAttribute(FRAME_KEY_ATT,key);
      for (int i=0;i<list.size();i++)
      {
        AggTimeCaseResult result=(AggTimeCaseResult)list.get(i);
        elem.appendChild(result.getConfiguration(doc));
      }
      e.appendChild(elem);
    }
    return e; 
  }

  /**
   * Returned name becomes the first field of every line from write, so each subclass tags its
   * lines with its own class name.
   */
  protected String getInstanceKey()
  {
    return this.getClass().getName();
  }


  /**
   * Writes the totals file first, then the over-time file, both derived from the same base file.
   */
  public void save(File baseFile)
  {
    saveData(baseFile);
    saveOverTimeData(baseFile);
  }

  /**
   * Any failure while opening or writing is logged and not rethrown, so a caller cannot tell a
   * partly written file from a complete one. The stream is closed in finally whether or not
   * writing succeeded.
   */
  public void saveData(File baseFile)
  {
    File resultFile = getSimpleFile(baseFile);
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(resultFile);
      // The case id is passed as the parent id, so every frame line names this case.
      writeData(fos,getId());
    }
    catch(Exception e)
    {
      log.error("Failed to save statistics totals for "+getName());
    }
    finally
    {
      if (fos!=null)
        try{fos.close();}catch(IOException e){log.error("Failed to save computation results for "+id ,e);};
    }

  }

  public void saveOverTimeData(File baseFile)
  {
    File resultFile = getOverTimeFile(baseFile);
    FileOutputStream fos = null;
    try
    {
      fos = new FileOutputStream(resultFile);
      writeDataOverTime(fos,getId());
    }
    catch(Exception e)
    {
      log.error("Failed to save statistics totals for "+getName());
    }
    finally
    {
      if (fos!=null)
        try{fos.close();}catch(IOException e){log.error("Failed to save computation results for "+id ,e);};
    }

  }


  /**
   * An existing regular file is used as it is. Otherwise the file is named after the case id
   * inside baseFile, e.g. id "c1" gives c1.log directly under baseFile; unlike getSimpleFile, no
   * directory is created.
   */
  protected File getOverTimeFile(File baseFile)
  {
    if(baseFile!=null && baseFile.isFile())
      return baseFile;

    String fileName = getId()+".log";
    return new File(baseFile,fileName);

  }

  /**
   * An existing regular file is used as it is. Otherwise a subdirectory named after the id is
   * created if missing, e.g. base results and id "c1" give results/c1/aggCaseResult.log.
   */
  protected File getSimpleFile(File baseFile)
  {
    if(baseFile!=null && baseFile.isFile())
      return baseFile;

    File resultDir = new File(baseFile,id);
    if (!resultDir.exists())
      resultDir.mkdirs();

    return new File(resultDir,AGG_CASE_RESULT_FILE);
  }


  public void write(OutputStream os) throws Exception
  {
    write(os,null);
  }

  /**
   * Writes one line whose fields are joined by "*;*": class name, id, name, group, subGroup,
   * parent id ("-" when null), start, end, total and the current time. The final field is "-" for
   * the frame key, followed by a newline.
   */
  public void write(OutputStream os,String parentId) throws Exception
  {
    String sep="*;*";
    StringBuffer sb = new StringBuffer();
    sb.append(getInstanceKey()).append(sep);
    sb.append(getId()).append(sep);
    sb.append(getName()).append(sep);
    sb.append(getGroup()).append(sep);
    sb.append(getSubGroup()).append(sep);
    sb.append(parentId==null?"-":parentId).append(sep);
    sb.append(getStartTime()).append(sep);
    sb.append(getEndTime()).append(sep);
    sb.append(getTotal()).append(sep);
    sb.append(System.currentTimeMillis()).append(sep);
    sb.append("-");/////frame key
    sb.append("\n");
    os.write(sb.toString().getBytes());
  }

  /**
   * Delegates each frame result's line to its own write, passing the same parent id, for every
   * list under every key.
   */
  public void writeDataOverTime(OutputStream os,String parentId)  throws Exception
  {
    Iterator iter = framesMap.keySet().iterator();
    while(iter.hasNext())
    {
      String key = (String)iter.next();
      List list = getFramesList(key);
      for (int i=0;i<list.size();i++)
      {
        AggTimeCaseResult result=(AggTimeCaseResult)list.get(i);
        result.write(os,parentId);
      }
    }
  }

  /**
   * At this level the totals file gets the same per-frame lines as the over-time file; a subclass
   * can override this to write something else.
   */
  public void writeData(OutputStream os,String parentId)  throws Exception
  {
    writeDataOverTime(os,parentId);
  }


  /**
   * A single builder is shared so both loads hand their managers to the same object, totals first
   * and then time frames.
   */
  public void load(File logBaseFile)
  {
    AggCaseResultBuilder builder = new AggCaseResultBuilder();

    loadData(logBaseFile,builder);
    loadOverTimeData(logBaseFile,builder);

  }


  /**
   * Returns without action when the base file is null, has no parent or does not exist. The
   * manager's XML is rewritten so that the first NameExpression points its dir attribute at the
   * base file. A new manager is then built from that XML, given to the builder and disposed.
   */
  public void loadData(File logBaseFile,AggCaseResultBuilder builder)
  {

    if (logBaseFile==null || logBaseFile.getParentFile()==null || !logBaseFile.exists())
      return;

    SiteManagment mgmt = SiteManagment.getInstance();

    LogBrowsingManager resultsLbm=null;

    try
    {
      resultsLbm = mgmt.getLogBrowserManager(AGG_CASE_RESULT_FILE);
      LogAdminHelper.setLogDirectory(resultsLbm,logBaseFile.getAbsolutePath());
      Document doc = XMLUtil.buildXml();
      Element elem = resultsLbm.getConfiguration(doc);
      NodeList list = elem.getElementsByTagName("NameExpression");
      if (list==null || list.getLength()==0 )
        return;
      Node node = list.item(0);
      if (node instanceof Element)
      {
        ((Element)node).setAttribute("dir",logBaseFile.getAbsolutePath());
      }

      // The manager is rebuilt from the edited element because the dir change exists only in the
      // XML copy, not in the manager fetched above.
      resultsLbm = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem);
      builder.setLbm(resultsLbm);
      resultsLbm.dispose();

    }catch (Exception e)
    {
      log.error("Failed to load computation results log browsing manager from "+logBaseFile.getAbsolutePath(),e);
    }

  }


  /**
   * Follows the same steps as loadData for the time-frames log, but skips the existence check and
   * the setLogDirectory call.
   */
  protected void loadOverTimeData(File logBaseFile,AggCaseResultBuilder builder)
  {
    if (logBaseFile==null || logBaseFile.getParentFile()==null)
      return;

    SiteManagment mgmt = SiteManagment.getInstance();

    LogBrowsingManager resultsLbm=null;

    try
    {
      resultsLbm = mgmt.getLogBrowserManager(AGG_CASE_TIME_FRAMES_FILE);
      Document doc = XMLUtil.buildXml();
      Element elem = resultsLbm.getConfiguration(doc);
      NodeList list = elem.getElementsByTagName("NameExpression");
      if (list==null || list.getLength()==0 )
        return;
      Node node = list.item(0);
      if (node instanceof Element)
      {
        ((Element)node).setAttribute("dir",logBaseFile.getAbsolutePath());
      }

      resultsLbm = (LogBrowsingManager)mgmt.getDataBrowserFromElement(elem);
      builder.setLbm(resultsLbm);
      resultsLbm.dispose();

    }catch (Exception e)
    {
      log.error("Failed to load computation results log browsing manager from "+logBaseFile.getAbsolutePath(),e);
    }

  }

  /**
   * Looks up the list under defaultFrameKey; returns null when no list is stored for it.
   */
  public List getFramesList()
  {
    return getFramesList(getDefaultFrameKey());
  }

  public List getFramesList(String key)
  {
    if (key==null)
      return null;
    return (List)framesMap.get(key);
  }

  public void setFramesList(String key,List framesList)
  {
    framesMap.put(key,framesList);
  }

  /**
   * Creates and stores an empty list the first time a key is used. A non-null result is stamped
   * with the key, while a null result is still appended.
   */
  public void addFrameCaseResult(String key,AggTimeCaseResult result)
  {
    List list = getFramesList(key);
    if (list==null)
    {
      list = new ArrayList();
      framesMap.put(key,list);
    }
    if (result!=null)
      result.setFrameKey(key);

    list.add(result);
  }

  /**
   * Returns null when either key is null. When a map exists for mergeKey, its list for key is
   * returned, which may be null, with no fallback to framesMap.
   */
  public List getMergedFramesList(String mergeKey,String key)
  {
    if (mergeKey==null || key==null)
      return null;

    HashMap map = (HashMap)mergedFramesMap.get(mergeKey);
    if (map!=null)
    {
      return (List)map.get(key);
    }
    else
      return getFramesList(key);
  }


  public int getStatus()
  {
    return status;
  }

  public void setStatus(int status)
  {
    this.status=status;
  }


  public int getResultsToDisplay()
  {
    return resultsToDisplay;
  }

  public void setResultsToDisplay(int resultsToDisplay)
  {
    this.resultsToDisplay=resultsToDisplay;
  }


  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id=id;
  }

  public String getDesc()
  {
    return desc;
  }

  public void setDesc(String desc)
  {
    this.desc=desc;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name=name;
  }

  public String getDefaultFrameKey()
  {
    return defaultFrameKey;
  }

  public void setDefaultFrameKey(String defaultFrameKey)
  {
    this.defaultFrameKey=defaultFrameKey;
  }

  public HashMap getFramesMap()
  {
    return framesMap;
  }

  public void setFramesMap(HashMap framesMap)
  {
    this.framesMap=framesMap;
  }



  public AggSourceInfo getSourceInfo()
  {
    return sourceInfo;
  }

  public void setSourceInfo(AggSourceInfo sourceInfo)
  {
    this.sourceInfo=sourceInfo;
  }

  public String getGroup()
  {
    return group;
  }

  public void setGroup(String group)
  {
    this.group=group;
  }

  public String getSubGroup()
  {
    return subGroup;
  }

  public void setSubGroup(String subGroup)
  {
    this.subGroup=subGroup;
  }

  /**
   * This constant is written as the type attribute and starts every merge key.
   */
  public String getType()
  {
    return "logAgg";
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(String path)
  {
    this.path=path;
  }

  /**
   * Object.clone copies fields by reference, so the clone shares framesMap, mergedFramesMap and
   * sourceInfo with this object. A failure is logged and null is returned.
   */
  public Object clone()
  {
    try{
      return super.clone();
    }catch (Exception e)
    {
      log.error("Failed to clone case result",e);
      return null;
    }
  }

  public void mergeResults(AggCaseResult result)
  {

  }


  /**
   * Joins the type, report id, runtime id and case id with underscores, leaving out any part that
   * is missing. For example, report "R", runtime "T" and id "c1" give logAgg_R_T_c1, and with no
   * source unit the result is logAgg_c1.
   */
  public String getMergeKey()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getType()).append("_");
    if (sourceUnit!=null && sourceUnit.getReport()!=null)
      buffer.append(sourceUnit.getReport().getId()).append("_");
    if (sourceUnit!=null && sourceUnit.getRuntime()!=null)
      buffer.append(sourceUnit.getRuntime().getId()).append("_");
    buffer.append(getId());

    return buffer.toString();
  }

  public ReportRuntimeUnit getSourceUnit()
  {
    return sourceUnit;
  }

  public void setSourceUnit(ReportRuntimeUnit sourceUnit)
  {
    this.sourceUnit=sourceUnit;
  }

}
