/*
 * Turns the settings held here into a working merged log browser. updateBuilder copies name, id,
 * type, leap, time zone, charset and the member logs into the MergedLogBrowserManager. It then
 * derives a merged record mask and a per-column MergeIndexing from the members' masks, feeds both
 * to a MultiLogBrowsingDataSource, and wraps that source in record, records and data builder
 * layers. The mask step reads the member managers back from logbow, which is why the ids or
 * managers are handed over first. updateAutomaticBuilder runs all of that, then replaces the mask
 * with one where same-typed, same-named columns are folded together, and assigns default
 * background colors per member log.
 */
package zalmerio.eye.admin.builders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

import zalmerio.config.Configuration;
import zalmerio.config.DefaultColorConfig;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeCustomizationManager;
import zalmerio.eye.merge.MergeLinearRecordsBuilder;
import zalmerio.eye.merge.MergeRecordBuilder;
import zalmerio.eye.merge.MergedLogBrowserManager;
import zalmerio.eye.merge.MultiLogBrowsingDataSource;

public class MergedLogBrowserBuilder extends LogBrowserBuilder {

  /**
   * Type string that both constructors write through setType, so updateBuilder passes it to the
   * manager unless a caller overrides it.
   */
  public static final String MERGE_LOG_TYPE = "MergeLog";

  protected MergedLogBrowserManager logbow = null;
  protected String logname = null;
  protected String logid = null;
  protected String logType = null;
  /**
   * Passed to the manager together with isDefaultTimeZone, which is true at start and afterwards
   * only when setTimeZoneId received the literal "default".
   */
  protected TimeZone timezone = TimeZone.getDefault();
  protected boolean isDefaultTimeZone = true;
  protected String logdesc = null;
  protected String[] logsid = null;
  /**
   * When non-null, updateBuilder hands these managers to logbow and ignores logsid entirely.
   */
  protected LogBrowsingManager[] externalLbms = null;

  /**
   * Kept as text and parsed with Integer.parseInt in updateBuilder, so a non-numeric value makes
   * that call throw NumberFormatException.
   */
  protected String logBrowserDefaultLeap;
  protected String charset;

  protected boolean useQuickFilter = false;

  protected HashSet applicationsIds = new HashSet();

  /**
   * Creates its own manager to fill; the leap starts at 25 and the charset stays null until
   * setCharset is called.
   */
  public MergedLogBrowserBuilder() {
    logbow = new MergedLogBrowserManager();
    this.logBrowserDefaultLeap = "25";
    this.charset = null;
    setType(MERGE_LOG_TYPE);
  }

  /**
   * Like the no-arg constructor, this one sets the type and the default leap.
   * updateBuilder parses the leap as an int, so it must hold a number by then.
   */
  public MergedLogBrowserBuilder(MergedLogBrowserManager _logbow) {
    logbow = _logbow;
    this.logBrowserDefaultLeap = "25";
    setType(MERGE_LOG_TYPE);
  }

  public void setLogsToMergeIds(String[] _logsid) {
    logsid = _logsid;
  }

  public String[] getLogsToMergeIds() {
    return logsid;
  }

  public void setID(String id) {
    logid = id;
  }

  public void setType(String type) {
    this.logType = type;
  }

  public boolean isUseQuickFilter() {
    return useQuickFilter;
  }

  public void setUseQuickFilter(boolean useQuickFilter) {
    this.useQuickFilter = useQuickFilter;
  }

  /**
   * Builds an id from the current time in whole seconds, prefixed by the name with spaces turned
   * into underscores: name "Web Logs" at 42 seconds gives "Web_Logs_42". Falls back to logbow's
   * name when none was set here, and a null or blank name leaves only the seconds. Two calls in
   * the same second with the same name give the same id.
   */
  public String generateID() {
    String result = String.valueOf((int) (System.currentTimeMillis() / 1000));
    String name = logname;
    if (name == null)
      name = logbow.getName();
    if (name != null && name.trim().length() > 0) {
      name = name.replaceAll(" ", "_");
      result = name + "_" + result;
    }
    return result;
  }

  /**
   * Pushes only the time zone, its default flag and the charset, leaving logbow's name, id, mask
   * and data source as they are.
   */
  public void updateOnlyExtraInformation() {
    logbow.setTimeZone(timezone);
    logbow.setUsingDefaultTimeZone(isDefaultTimeZone);
    logbow.setCharset(charset);
  }

  public void updateBuilder() throws ZalmerioBuilderException {
    logbow.setName(logname);
    logbow.setDescription(logdesc);
    logbow.setType(logType);
    // A null or empty id is replaced by a generated one and stored back in logid, so a later call
    // reuses that id instead of making a new one.
    if ((logid == null) || (logid.equals("")))
      logid = generateID();
    logbow.setID(logid);
    logbow.setDefaultLeap(Integer.parseInt(logBrowserDefaultLeap));
    logbow.setTimeZone(timezone);
    logbow.setUsingDefaultTimeZone(isDefaultTimeZone);
    // Explicit manager objects win over ids; only one of the two is handed to logbow.
    if (externalLbms != null)
      logbow.setExternalLogBrowsers(externalLbms);
    else
      logbow.setLogBrowsersIds(logsid);

    logbow.setCharset(charset);
    logbow.setUseQuickFilter(useQuickFilter);

    // Reads the member logs back from logbow, so it must come after the ids or managers above are
    // set.
    BuildersColumnsInfo info = initNaiveMergeRecordMask();

    RecordMask mrm = info.getRecordMask();
    MergeIndexing mergeIndexing = info.getMergeIndexing();

    logbow.setRecordMask(mrm);

    // The source receives the column mapping, logbow's merge info and the merged date column's
    // index before init, which runs last so it sees all of them.
    MultiLogBrowsingDataSource ds = new MultiLogBrowsingDataSource();
    ds.setMergeColumns(mergeIndexing);
    ds.setMergeBrowsingInfo(logbow.getMergeBrowserInfo());
    ds.setDateIndex(mrm.getDateColumnIndex());
    ds.setDataViewMode(1);
    ds.init();
    // Layers wrap inside out: the record builder reads ds, the records builder wraps it, and the
    // data builder wraps that. Each factory is protected so a subclass can replace one layer.
    LinearDataBuilder builder = createLinearDataBuilder(createLinearRecordsBuilder(createLogRecordBuilder(ds)));
    logbow.setLinearDataBuilder(builder);

    // Identity column order, sized to the naive mask's column count.
    MergeCustomizationManager mcm = initCustomizationManager(mrm.getCulomnsNumber());
    logbow.setCustomizationManager(mcm);
  }

  protected LinearDataBuilder createLinearDataBuilder(LinearRecordsBuilder recordsBuilder) {
    DefaultLinearDataBuilder dataBuilder = new DefaultLinearDataBuilder();
    dataBuilder.setLinearRecordsBuilder(recordsBuilder);
    return dataBuilder;
  }

  protected LinearRecordsBuilder createLinearRecordsBuilder(LinearRecordBuilder recordBuilder) {
    MergeLinearRecordsBuilder builder = new MergeLinearRecordsBuilder();
    builder.setLinearRecordBuilder(recordBuilder);
    return builder;
  }

  protected LinearRecordBuilder createLogRecordBuilder(MultiLogBrowsingDataSource ds) {
    MergeRecordBuilder builder = new MergeRecordBuilder();
    builder.setDataSource(ds);
    return builder;
  }

  public void setName(String name) {
    logname = name;
  }

  public void setLogDescription(String desc) {
    logdesc = desc;
  }

  /**
   * The literal "default" selects the JVM default zone and sets the flag. Any other id goes to
   * TimeZone.getTimeZone, which returns GMT for ids it does not know, and clears the flag.
   */
  public void setTimeZoneId(String timeZoneId) {
    TimeZone tz = null;
    if (timeZoneId != null && timeZoneId.equals("default")) {
      tz = TimeZone.getDefault();
      isDefaultTimeZone = true;
    } else {
      tz = TimeZone.getTimeZone(timeZoneId);
      isDefaultTimeZone = false;
    }

    if (tz == null)
      return;

    timezone = tz;
  }

  /**
   * Same choice as setTimeZoneId(String), but writes the zone and flag straight into the given
   * manager instead of this builder's fields.
   */
  public void setTimeZoneId(LogBrowsingManager lbm, String timeZoneId) {
    TimeZone tz = null;
    if (timeZoneId != null && timeZoneId.equals("default")) {
      tz = TimeZone.getDefault();
      lbm.setUsingDefaultTimeZone(true);
    } else {
      tz = TimeZone.getTimeZone(timeZoneId);
      lbm.setUsingDefaultTimeZone(false);
    }

    if (tz == null)
      return;
    lbm.setTimeZone(tz);
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  /**
   * Folds the naive mask so columns of equal type and name from different logs become one column
   * whose descriptor maps every contributing log. String columns named Text and number columns
   * named Number stay one per log; date and all other columns are matched against every later
   * column. Folded columns come first in the order found, then columns that matched nothing.
   * Example: logs A and B, each with Date, Level and Msg, give the naive mask [Date, Level_A,
   * Msg_A, Level_B, Msg_B]. Level_B folds into Level_A as {A→1, B→1}, Msg likewise, leaving [Date,
   * Level, Msg].
   */
  public BuildersColumnsInfo initAutomaticMergeRecordMask() {
    BuildersColumnsInfo info = initNaiveMergeRecordMask();
    RecordMask mergemask = info.getRecordMask();
    MergeIndexing mergeIndexing = info.getMergeIndexing();

    int number = mergemask.getCulomnsNumber();

    HashSet set = new HashSet();
    ArrayList masks = new ArrayList(number);
    ArrayList descriptorsList = new ArrayList(number);
    MaskColumn mc, tmc;
    ArrayList otherMC = new ArrayList();
    ArrayList otherDesc = new ArrayList();
    for (int i = 0; i < number; i++) {

      mc = mergemask.getMaskColumn(i);
      // Columns already placed, or absorbed into an earlier column, are skipped.
      if (set.contains(mc))
        continue;
      if (mc instanceof StringMask && mc.getName().equalsIgnoreCase("Text")) {
        set.add(mc);
        masks.add(mc);
        descriptorsList.add(mergeIndexing.getDescriptorAt(i));
        continue;
      }

      if (mc instanceof NumberMask
              && mc.getName().equalsIgnoreCase("Number")) {
        set.add(mc);
        masks.add(mc);
        descriptorsList.add(mergeIndexing.getDescriptorAt(i));
        continue;
      }
      if (mc instanceof DateMask) {
        set.add(mc);
        masks.add(mc);

        descriptorsList.add(mergeIndexing.getDescriptorAt(i));
      }
      // Each later column with the same type and name is absorbed into mc and marked in set so the
      // outer loop skips it; its log mappings are added to mc's descriptor.
      for (int t = i + 1; t < number; t++) {
        tmc = mergemask.getMaskColumn(t);
        if (mc.getType().equals(tmc.getType())) {
          if (mc.getName().equals(tmc.getName())) {
            mc.mergeWithColumn(tmc);
            if (!set.contains(mc)) {
              set.add(mc);
              masks.add(mc);
            }
            int x = masks.indexOf(mc);
            mc.mergeWithColumn(tmc);
            set.add(tmc);

            MergeDescriptor mcDes;
            // descriptorsList runs parallel to masks. When mc was only just added, its descriptor
            // is not there yet, so the one at position i is appended first.
            if (x > -1 && x < descriptorsList.size()) {
              mcDes = (MergeDescriptor) descriptorsList.get(x);
            } else {
              mcDes = mergeIndexing.getDescriptorAt(i);
              descriptorsList.add(mcDes);
            }
            MergeDescriptor tempDes = mergeIndexing.getDescriptorAt(t);
            mergeDescriptors(mcDes, tempDes);
          }
        }
      }
      // A column that absorbed nothing is held back and appended after all folded columns.
      if (!set.contains(mc)) {
        otherMC.add(mc);
        otherDesc.add(mergeIndexing.getDescriptorAt(i));
      }
    }
    for (int i = 0; i < otherMC.size(); i++) {
      mc = (MaskColumn) otherMC.get(i);
      set.add(mc);
      masks.add(mc);
      descriptorsList.add(otherDesc.get(i));
    }
    MaskColumn[] columns = new MaskColumn[masks.size()];
    columns = (MaskColumn[]) masks.toArray(columns);
    RecordMask newMask = new RecordMask();
    newMask.setColumns(columns);

    mergeIndexing = new MergeIndexing();
    MergeDescriptor[] descriptors = new MergeDescriptor[descriptorsList.size()];
    for (int i = 0; i < descriptorsList.size(); i++) {
      descriptors[i] = (MergeDescriptor) descriptorsList.get(i);
    }
    mergeIndexing.setDescriptors(descriptors);
    return new BuildersColumnsInfo(newMask, mergeIndexing);
  }

  /**
   * Copies each log-to-index mapping from source into target unless target already maps that log
   * (getIndexForLog returns -1), so the earliest column's index for a log wins.
   */
  private void mergeDescriptors(MergeDescriptor target, MergeDescriptor source) {
    String id;
    int index;
    Iterator iter = source.getLogIdsAssociatedWithRecord().iterator();
    while (iter.hasNext()) {
      id = (String) iter.next();
      index = source.getIndexForLog(id);
      if (target.getIndexForLog(id) == -1) {
        target.setLogMappingToRecord(id, index);
      }
    }
  }

  /**
   * Builds the unfolded merged mask. Each log's main date column (a DateMask at its date index)
   * shares one column at position 0, whose descriptor gathers every log's date index. Every other
   * column is cloned and appended with a descriptor mapping only its own log. Example: A with 3
   * columns and date at 0, and B with 2 columns and date at 1, give [Date{A→0,B→1}, A1{A→1},
   * A2{A→2}, B0{B→0}]. With no date column nothing is inserted at position 0.
   */
  protected BuildersColumnsInfo initNaiveMergeRecordMask() {
    LogBrowsingManager[] loglist = logbow.getLogBrowsers();
    RecordMask logrec = null;
    int colnum = 0;
    MaskColumn mc, tmc;
    LogBrowsingManager lbm;
    ArrayList cols = new ArrayList();

    MergeDescriptor dateDescriptor = null;
    HashMap maskToDescriptor = new HashMap();

    for (int i = 0; i < loglist.length; i++) {
      lbm = loglist[i];
      logrec = lbm.getRecordMask();
      colnum = logrec.getCulomnsNumber();
      for (int t = 0; t < colnum; t++) {
        mc = logrec.getMaskColumn(t);
        if (mc instanceof DateMask && t == logrec.getDateColumnIndex()) {
          if (dateDescriptor == null) {
            dateDescriptor = new MergeDescriptor();
            tmc = mc.cloneMaskCol();
            cols.add(0, tmc);
            maskToDescriptor.put(tmc, dateDescriptor);
          }
          dateDescriptor.setLogMappingToRecord(lbm.getId(), t);
        } else {
          tmc = mc.cloneMaskCol();
          cols.add(tmc);
          MergeDescriptor temp = new MergeDescriptor();
          temp.setLogMappingToRecord(lbm.getId(), t);
          maskToDescriptor.put(tmc, temp);
        }
      }
    }
    RecordMask mergemask = new RecordMask();
    MaskColumn[] colsArr = new MaskColumn[cols.size()];
    colsArr = (MaskColumn[]) cols.toArray(colsArr);
    mergemask.setColumns(colsArr);
    MergeIndexing mergeIndexing = new MergeIndexing();
    MergeDescriptor[] descriptors = new MergeDescriptor[colsArr.length];
    // Descriptors are looked up by the cloned column object, so their order follows the column
    // order, including the date column moved to the front.
    for (int i = 0; i < colsArr.length; i++) {
      descriptors[i] = (MergeDescriptor) maskToDescriptor.get(colsArr[i]);
    }
    mergeIndexing.setDescriptors(descriptors);
    return new BuildersColumnsInfo(mergemask, mergeIndexing);
  }

  /**
   * Maps each physical column to the same virtual column: 3 columns give [0,1,2] for both arrays.
   */
  protected MergeCustomizationManager initCustomizationManager(int numColumns) {
    MergeCustomizationManager mcm = new MergeCustomizationManager();
    int[] physical = new int[numColumns];
    int[] virtual = new int[numColumns];
    for (int i = 0; i < numColumns; i++) {
      physical[i] = i;
      virtual[i] = i;
    }
    mcm.setCustomizationColumns(physical, virtual);
    return mcm;
  }

  public MergeCustomizationManager initCustomizationManager(RecordMask mergemask) {
    return initCustomizationManager(mergemask.getCulomnsNumber());
  }

  public MergedLogBrowserManager getMergeLogBrowser() {
    return this.logbow;
  }

  public void setMergeLogBrowserManager(MergedLogBrowserManager logbow) {
    this.logbow = logbow;
  }

  public static void main(String[] args) {
    new MergedLogBrowserBuilder();
  }

  public HashSet getApplicationsIds() {
    return applicationsIds;
  }

  public void setApplicationsIds(HashSet applicationsIds) {
    this.applicationsIds = applicationsIds;
  }

  public LogBrowsingManager[] getExternalLbms() {
    return externalLbms;
  }

  public void setExternalLbms(LogBrowsingManager[] externalLbms) {
    this.externalLbms = externalLbms;
  }

  /**
   * Runs the full naive build first, then swaps in the folded mask. The folded descriptors are
   * written into the indexing obtained from the manager through MergeAdminHelper rather than into
   * a new data source, and the customization manager is rebuilt to the folded column count.
   */
  public void updateAutomaticBuilder() throws Exception {
    updateBuilder();
    MergedLogBrowserManager mergeLbm = getMergeLogBrowser();
    BuildersColumnsInfo info = initAutomaticMergeRecordMask();
    mergeLbm.setRecordMask(info.getRecordMask());

    MergeIndexing indexing = MergeAdminHelper.getMergeIndexing(mergeLbm);
    int size = info.getMergeIndexing().getDescriptorCount();
    MergeDescriptor[] mds = new MergeDescriptor[size];
    for (int i = 0; i < mds.length; i++) {
      mds[i] = info.getMergeIndexing().getDescriptorAt(i);
    }
    indexing.setDescriptors(mds);

    MergeCustomizationManager mcm = initCustomizationManager(info.getRecordMask());
    mergeLbm.setCustomizationManager(mcm);

    DefaultColorConfig defc = Configuration.getInstance().getDefColorMgr();
    String[] mc = defc.getDefMergeBgColors();
    String[] logIds = mergeLbm.getLogBrowsersIds();
    // Colors pair with log ids by position up to the shorter array: 5 colors and 3 logs use the
    // first 3 colors, while logs beyond the color count get none here.
    int number = mc.length <= logIds.length ? mc.length : logIds.length;
    for (int i = 0; i < number; i++) {
      mcm.setLogColor(logIds[i], mc[i]);
    }
    mergeLbm.updateLegend();
  }
}
