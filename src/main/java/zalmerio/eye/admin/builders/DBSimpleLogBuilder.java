/*
 * Builds a database-backed log browser. updateBuilder picks either a default pattern derived from
 * the DB media or a user-built column pattern, sets it as the record pattern, disposes the old
 * data source and lets the superclass update run. The chosen pattern is cached in the public
 * pattern fields, which buildPatternFields later strips and splits into columnsPattern, so a
 * pattern build must come first. The query doubles as the source location. createLogDataSource
 * feeds that query, the account, the media and the interval to a TimedPumperManager that drives an
 * IntervalDataSource.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;

import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.external.TimedPumperManager;
import zalmerio.eye.data.util.FileFilterConfiguration;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.ZalmerioUtil;

public class DBSimpleLogBuilder extends AbstractDBSimpleLogBuilder
{
  // ==>---------------------- DB_LOG_TYPE --------------------------------------
  public static final String DB_LOG_TYPE = "DB_LOG_TYPE";

  // ==> zalmerioPattern properties
  public boolean defaultPatternBuild = true;
  /**
   * Caches the last result of createDefaultZalmerioPattern; buildPatternFields reads it when
   * defaultPatternBuild is true.
   */
  public String DEFAULT_ZALMERIO_PATTERN = "";
  /**
   * Holds the user column pattern, which both setZalmerioPattern and BuildColumnsPattern
   * overwrite; buildPatternFields reads it when defaultPatternBuild is false.
   */
  public String ZALMERIO_PATTERN = "";

  /**
   * Created on first use, then stopped and reconfigured on later calls rather than replaced.
   */
  protected TimedPumperManager pumper = null;
  protected long interval = -1;
  //automatically periodically scan for new file names (according to the basic pattern)
  protected boolean autoUpdate = false;

  /**
   * SeqCOlumns used to create unique ID from a column value
   */
  protected int[] seqColumns;
  /*
   * isQueryForward - if true save the query as the forward query and reversed as the backword query,
   * otherwise set the query as the backword query and reversed as the forward query.
   */
  protected boolean isQueryForward = true;
  protected int maxRows = -1;
  /**
   * If this is true then there should not be more then ONE scheme patterns
   */
  protected boolean isUnique = false;
  
  protected boolean addDataBaseOID = false;
  protected boolean updatedFromLbm = false;
  
  //------------------------------------------------------------------------
  public DBSimpleLogBuilder()
  {
    setType(DB_LOG_TYPE);
  }

  public void updateBuilder() throws ZalmerioBuilderException
  {
    String pattern = null;
    DBMedia dbMedia = media;
    if (defaultPatternBuild)
    {
      pattern = createDefaultZalmerioPattern(dbMedia);
    }
    else
    {
      pattern = BuildColumnsPattern();
    }
    setRecordPattern(pattern);

    // The current data source is disposed and cleared before the superclass update, so no stale
    // instance stays referenced while the builder is rebuilt with the new record pattern.
    if (logDataSource != null)
    {
      logDataSource.dispose();
      logDataSource = null;
    }
    super.updateBuilder();
    // Whatever data source is in place after the superclass update receives the autoUpdate flag if
    // it is an IntervalDataSource; other kinds are left as they are.
    if (logDataSource instanceof IntervalDataSource)
    {
      ((IntervalDataSource) logDataSource).setAutoUpdate(autoUpdate);
    }
  }

  /**
   * The query also counts as initialized while it is still the placeholder
   * query that asks the user to choose a table.
   */
  protected boolean isInitializeQuery()
  {
    boolean result = super.isInitializeQuery();
    // When the superclass says no, only the placeholder query, compared ignoring case, still
    // counts as initialized.
    if (!result && !query.equalsIgnoreCase("SELECT * FROM Please choose a table"))
    {
      return false;
    }
    return true;
  }

  //------------------------------------------------------------------------
  public String createDefaultZalmerioPattern(DBMedia media)
  {
    DEFAULT_ZALMERIO_PATTERN = super.createDefaultZalmerioPattern(media);
    return DEFAULT_ZALMERIO_PATTERN;
  }

  //------------------------------------------------------------------------
  public String BuildColumnsPattern()
  {
    ZALMERIO_PATTERN = super.BuildColumnsPattern();
    return ZALMERIO_PATTERN;
  }

  //------------------------------------------------------------------------
  public void buildPatternFields()
  {
    String[] pattern = null;

    // The pattern used depends on defaultPatternBuild at call time, so calling setUsePattern
    // without a rebuild reads whatever an earlier build cached.
    String pat = defaultPatternBuild ? DEFAULT_ZALMERIO_PATTERN : ZALMERIO_PATTERN;

    // The optional outer markers are removed so they do not end up in the first and last column.
    // Example: "(-START_DELIM-)A(-DELIM-)B(-END_DELIM-)" becomes "A(-DELIM-)B" before it is split
    // on "(-DELIM-)".
    if (pat.startsWith("(-START_DELIM-)"))
    {
      pat = pat.substring("(-START_DELIM-)".length());
    }

    if (pat.endsWith("(-END_DELIM-)"))
    {
      pat = pat.substring(0, pat.length() - "(-END_DELIM-)".length());
    }

    pattern = ZalmerioUtil.split(pat, "(-DELIM-)");
    columnsPattern = pattern;
  }

  //------------------------------------------------------------------------
  public String[] buildColumnNameFromQuery()
  {
    return super.buildColumnNameFromQuery();
  }

  //------------------------------------------------------------------------
  /**
   * Set the pattern method type ; default/user-defined
   * 
   * @param value
   *          true for default, false for user-defined
   */
  public void setUsePattern(boolean value)
  {
    this.defaultPatternBuild = value;
  }

  //------------------------------------------------------------------------
  /**
   * @param pattern
   *          the pattern build
   */
  public void setZalmerioPattern(String pattern)
  {
    ZALMERIO_PATTERN = pattern;
  }

  //------------------------------------------------------------------------
  /**
   * @param _source
   *          the user-defined query
   */
  public void setSourceLocation(String _source)
  {
    query = _source;
  }

  //------------------------------------------------------------------------
  /**
   * @return the user-defined query
   */
  public String getSourceLocation()
  {
    return query;
  }

  //------------------------------------------------------------------------
  protected LogDataSource createLogDataSource(ArrayList expList, FileFilterConfiguration fileFilterConfiguration)
      throws Exception
  {
    // Reusing the pumper means stopping its pumping before it is reconfigured with the current
    // account, media, interval and query.
    if (this.pumper == null)
    {
      this.pumper = new TimedPumperManager();
    }
    else
    {
      this.pumper.stopPumpingData();
    }
    this.pumper.setAccount(this.account);
    this.pumper.setMedia(this.media);
    this.pumper.setInterval(this.interval);
    this.pumper.setSourceDirLocation(query);
    this.pumper.setDuringAdministration(true);
    this.pumper.setNumRecordsToFetch(numRecordsToFetch);
    
    IntervalDataSource result = new IntervalDataSource();
    //-DB---------------------------------------------------------------------------
    // name expression is just the log file name generated from the log browser name.
    for (int i = 0; i < expList.size(); i++)
    {
      NameExpression exp = (NameExpression) expList.get(i);
      exp.getZalmerioPatternList().clear();
      exp.getZalmerioPatternList().add(this.logBrowserName + ".tbl");
      expList.set(i, exp);
    }

    // The pumper is attached before startDataSource. The new source is stored in logDataSource so
    // that the next updateBuilder disposes it.
    updateMultiFilesDataSource(result, expList, fileFilterConfiguration);
    result.setPumperManager(this.pumper);
    result.setDataViewMode(1);
    result.startDataSource();
    logDataSource = result;
    return result;
  }

  //------------------------------------------------------------------------
  protected void initLogBrowserManager()
  {
    super.initLogBrowserManager();
    // The database browser is set to ignore the proxy once the superclass initialization has run.
    this.logBrowser.setIgnoreProxy(true);
  }

  //------------------------------------------------------------------------
  public void setRefreshInterval(long _interval)
  {
    this.interval = _interval;
  }

  //------------------------------------------------------------------------
  public long getRefreshInterval()
  {
    return this.interval;
  }

  //------------------------------------------------------------------------
  public void setAutoUpdate(boolean autoUpdate)
  {
    this.autoUpdate = autoUpdate;
  }

  //------------------------------------------------------------------------
  public boolean isAutoUpdate()
  {
    return this.autoUpdate;
  }

  /**
   * Returns true if this Log Browser can be used by other. 
   */
  public boolean isLogCanBeUsed()
  {
  	return false;
  }

  public int[] getSeqColumns()
  {
    return seqColumns;
  }


  public void setSeqColumns(int[] seqColumns)
  {
    this.seqColumns = seqColumns;
  }
  
  /**
   * Parses comma-separated column indexes, so "0,3" gives [0,3]. Null or empty text gives an empty
   * array. A token that Integer.parseInt rejects, including a padded one as in "0, 3", is logged
   * and also leaves an empty array, never a partial one.
   */
  public void setSeqColumns(String columnsText)
  {
    if(columnsText == null || columnsText.length() == 0){
      this.seqColumns = new int[0];
      return;
    }
    
    try{
      String[] tokens = columnsText.split(",");
      seqColumns = new int[tokens.length];
      for(int i = 0; i < tokens.length ; i ++){
        seqColumns[i] = Integer.parseInt(tokens[i]);
      }
    }catch(Exception e){
      log.error("Failed to setSeqColumns with "+ columnsText, e);
      this.seqColumns = new int[0];
    }
  }


  public boolean isQueryForward()
  {
    return isQueryForward;
  }


  public void setQueryForward(boolean isQueryForward)
  {
    this.isQueryForward = isQueryForward;
  }


  public int getMaxRows()
  {
    return maxRows;
  }


  public void setMaxRows(int maxRows)
  {
    this.maxRows = maxRows;
  }


  public boolean isAddDataBaseOID()
  {
    return addDataBaseOID;
  }


  public void setAddDataBaseOID(boolean addDataBaseOID)
  {
    this.addDataBaseOID = addDataBaseOID;
  }


  public boolean isUnique()
  {
    return isUnique;
  }


  public void setUnique(boolean isUnique)
  {
    this.isUnique = isUnique;
  }
  
  public boolean isUpdatedFromLbm()
  {
    return updatedFromLbm;
  }


  public void setUpdatedFromLbm(boolean updatedFromLbm)
  {
    this.updatedFromLbm = updatedFromLbm;
  }
  
}
