package zalmerio.eye.admin.builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.Module;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;

/**
 * Builder for logs fetched over FTP on an interval. A TimedPumperManager copies the files and an
 * IntervalDataSource reads them.
 */
public class FTPSimpleBuilder extends SimpleLogBrowserBuilder
{
  public static final String FTP_LOG_TYPE = "FTP_LOG_TYPE";
  protected long interval = -1;
  protected Account account = null;
  protected Media media = null;
  protected String sourceLocation = null;
  /*
   *  protected ArrayList sourceLocationList used when set multi sources locations,
   *  in order to get the sources locations parts
   */
  protected ArrayList sourceLocationList = new ArrayList();
  TimedPumperManager pumper = null;
  /**
   * Created once and then reused. Later calls to createLogDataSource return it instead of building
   * a new one.
   */
  IntervalDataSource result = null;
  //automatically periodically scan for new file names (according to the basic pattern)
  protected boolean autoUpdate = false;

  /**
   * Some interval data sources have to wait for the completion of some future task, and that future task might require 
   * some user administration action, which means they should do the waiting when in development. But some might prefer 
   * (typically customers in remote location) to do the waiting silently in the background. 
   */
  protected boolean duringAdministration = true;
  /**
   * Whether the data source is allowed to be used in the background.
   */
  protected boolean workOnBackground = true;
  /*
   * If the ftp builder has been changed and the source locations have been changed so deleteOldLocationsDirs
   * should be true, to delete old date dirs and duplicate.
   */
  protected boolean deleteOldLocationsDirs = false;


  // -----------------------------------------------------------------------
  public FTPSimpleBuilder()
  {
    setType(FTP_LOG_TYPE);
  }

  // --------
  public void setRefreshInterval(long _interval)
  {
    this.interval = _interval;
  }

  // -----------------------------------------------------------------------
  public void setAccount(Account acc)
  {
    this.account = acc;
  }

  // -----------------------------------------------------------------------
  public void setMedia(Media _media)
  {
    this.media = _media;
  }

  // --------
  public void setSourceLocation(String _source)
  {
    this.sourceLocation = _source;
  }

  // --------
  protected LogDataSource createLogDataSource() throws Exception
  {
    String filePattern = null;
    String innerFilePattern = null;
    DefaultZalmerioParser parser = null;
    ArrayList l = null;
    ArrayList zalmerioPatterns = null;
    NameExpression exp = null;
    ArrayList _nameExprList = new  ArrayList();
    // An existing data source is refreshed and returned. No name expression is parsed again.
    if (this.logDataSource != null)
    {
      updateUsedDataSource(logDataSource);
      return this.logDataSource;
    }

    for (int indx = 0; indx < nameExprList.size(); indx++)
    {
      NameExpression tmpExp = (NameExpression) nameExprList.get(indx);
      String[] logsPatternArr = splitLogsPattern(tmpExp.getZalmerioNamePatternsStr());

      l = new ArrayList();
      zalmerioPatterns = new ArrayList();
      filePattern = null;
      innerFilePattern = null;
      parser = null;
      // Each pattern is trimmed and parsed. The loop stops after the first pattern that points
      // inside a zip, so later patterns of the same expression are dropped.
      for (int i = 0; i < logsPatternArr.length; i++)
      {
        String logPattern = logsPatternArr[i].trim();

        filePattern = InnerZipFile.getZipPathName(logPattern);
        innerFilePattern = InnerZipFile.getZipInnerPathName(logPattern);
        parser = new DefaultZalmerioParser(filePattern);
        parser.parse();
        // l holds the parsed pattern and zalmerioPatterns holds the raw text at the same index.
        l.add(parser.getHead().getPatternToEnd());
        zalmerioPatterns.add(logPattern);
        if (innerFilePattern != null)
        {
          break;
        }
      }
      exp = new NameExpression(tmpExp.getDirectory(), l, zalmerioPatterns, tmpExp.getLogDynamicType(), tmpExp
          .getLogDynamicTypeToDisplay());
      // The raw pattern string is carried over because checkLocationsChanges builds its comparison
      // paths from it.
      if(tmpExp.getZalmerioNamePatternsStr() != null)
      {
        exp.setZalmerioNamePatternsStr(tmpExp.getZalmerioNamePatternsStr());
      }
      _nameExprList.add(exp);
    }
    
    return createLogDataSource(_nameExprList, fileFilterConfiguration);
  }

  // --------
  /**
   * Build and return a log data source using the parsed name expressions.
   * 
   * @param nameExpList
   * @param fileFilterConfiguration
   * @return the interval data source
   * @throws Exception
   */
  protected LogDataSource createLogDataSource(ArrayList nameExpList, FileFilterConfiguration fileFilterConfiguration)
      throws Exception
  {
    // Once result exists, nameExpList is ignored and the cached source is returned.
    if(this.result != null)
    {
      updateUsedDataSource(result);
      return this.result;
    }
    this.result = new IntervalDataSource();
    updateMultiFilesDataSource(this.result, nameExpList, fileFilterConfiguration);
    this.pumper = new TimedPumperManager();
    this.pumper.setAccount(this.account);
    this.pumper.setMedia(this.media);
    this.pumper.setInterval(this.interval);

    NameExpression nexpr;
    List list;
    for (int j = 0; j < nameExpList.size(); j++)
    {
      nexpr = (NameExpression) nameExpList.get(j);

      // The same index j is used in both pumper lists, so each directory stays paired with its own
      // pattern list.
      this.pumper.getSourceDirLocationList().add(j, nexpr.getDirectory());

      list = nexpr.getZalmerioPatternList();
      this.pumper.getSourceFilePatternList().add(j, list);
    }

    this.pumper.setDuringAdministration(this.duringAdministration);
    this.result.setAllowUseInBackground(this.workOnBackground);
    this.result.setDataViewMode(1);
    this.result.setPumperManager(this.pumper);
    this.result.startDataSource();
    // Stored as logDataSource so that the other createLogDataSource overload and
    // saveLogBrowserHandle use the same source.
    this.logDataSource = this.result;
    return this.result;
  }

  public void updateBuilder() throws ZalmerioBuilderException
  {
    super.updateBuilder();
    // Applied after super.updateBuilder because the data source exists only after the rebuild.
    if (this.logDataSource instanceof IntervalDataSource)
    {
      ((IntervalDataSource) this.logDataSource).setAutoUpdate(this.autoUpdate);
    }
  }

  //------------------------------------------------------------------------
  protected void initLogBrowserManager()
  {
    super.initLogBrowserManager();
    this.logBrowser.setIgnoreProxy(true);
  }

  // -----------------------------------------------------------------------
  public JobStatus getJobStatus()
  {
    // Needs media to be set first.
    return this.media.getJobStatus();
  }

  //------------------------------------------------------------------------
  public void setAutoUpdate(boolean autoUpdate)
  {
    this.autoUpdate = autoUpdate;
  }

  //------------------------------------------------------------------------
  public boolean saveLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext)
      throws Exception
  {
    // The id is set on the data source before the base save runs. logDataSource must already be an
    // IntervalDataSource at that point.
    saveLogBrowserHandle(lbromang, module, userContext);
    return super.saveLogBrowser(lbromang, module, userContext);
  }

  //------------------------------------------------------------------------
  public void saveLogBrowserHandle(LogBrowsingManager lbromang, Module module, UserContext userContext) throws Exception
  {
    ((IntervalDataSource) this.logDataSource).setLogBrowserId(this.logBrowserID);
  }

  //------------------------------------------------------------------------
  /**
   * Returns true if this Log Browser can be used by other. 
   */
  public boolean isLogCanBeUsed()
  {
  	return false;
  }


  public boolean isDuringAdministration()
  {
    return duringAdministration;
  }


  public void setDuringAdministration(boolean duringAdministration)
  {
    this.duringAdministration = duringAdministration;
  }


  public boolean isWorkOnBackground()
  {
    return workOnBackground;
  }


  public void setWorkOnBackground(boolean workOnBackground)
  {
    this.workOnBackground = workOnBackground;
  }


  public ArrayList getSourceLocationList()
  {
    return sourceLocationList;
  }


  public void setSourceLocationList(ArrayList sourceLocationList)
  {
    this.sourceLocationList = sourceLocationList;
  }
  
  /**
   * Checks for changes in the locations of the source directories comparing old and new. In such case the ftp
   * has to delete it's old dirs and duplicate; the result is kept in deleteOldLocationsDirs.
   * @param newNameExprList 
   * @param oldSourceListStr 
   */
  public void checkLocationsChanges(ArrayList newNameExprList, String oldSourceListStr)
  {

    // Each entry of oldSourceListStr, split on ':', must equal the directory plus the pattern
    // string of the new expression at the same index. Example: "/logs/a.log" matches directory
    // "/logs/" with pattern "a.log". An empty old or new list never asks for a delete.
    if(oldSourceListStr == null || oldSourceListStr.length() == 0)
    {
      deleteOldLocationsDirs = false;
      return;
    }
    
    String[] oldSourceList = oldSourceListStr.split(":");
    if(oldSourceList == null || oldSourceList.length == 0 ||
        newNameExprList == null || newNameExprList.size() == 0)
    {
      deleteOldLocationsDirs = false;
      return;
    }
    
    // A different number of locations always counts as a change.
    if(oldSourceList.length != newNameExprList.size())
    {
      deleteOldLocationsDirs = true;
      return;
    }
    
    String path;
    NameExpression nexp;
    boolean foundChanges = false;
    int indx = 0;
    // Stops at the first position that differs.
    while( indx < oldSourceList.length && !foundChanges)
    {
      nexp = (NameExpression)newNameExprList.get(indx);
      path = nexp.getDirectory()+nexp.getZalmerioNamePatternsStr();
      foundChanges = !path.equals(oldSourceList[indx]);
      indx++;
    }
    
    deleteOldLocationsDirs = foundChanges; 

  }
  
  public void doFinished()
  {
    // The flag is cleared only after a successful delete, so a failed delete is tried again on the
    // next call. If the directory does not exist, the flag stays set.
    if(deleteOldLocationsDirs)
    {
      File path = new File(IntervalDataSource.EXTERNAL_DATA_DIR + logBrowserID);

      if (path.exists() == true)
      {
        try
        {
          FileUtil.deleteFile(path, false);
          deleteOldLocationsDirs = false;
        }
        catch(IOException e)
        {
          log.error("Failed to delete old dirs locations from externaldata/"+logBrowserID+"."+e.getMessage());
        }
      }
    }
  }
}
