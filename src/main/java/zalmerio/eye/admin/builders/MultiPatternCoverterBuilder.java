/*
 * Converts an existing merge log, whose members all read the same directory and first file-name
 * pattern, into one simple log browser that parses those files with every member's record pattern.
 * updateBuilder gathers the members' patterns and file settings, lets the parent class build
 * logBrowser, then gives its record builder an indexing that maps each merged column to
 * per-pattern indices. It also reuses the merge log's record mask. createIndexing depends on
 * patternsCount listing, in member order, how many patterns each member added.
 */
package zalmerio.eye.admin.builders;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.admin.helpers.MergeAdminHelper;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.util.MergeDescriptor;
import zalmerio.eye.data.util.MergeIndexing;
import zalmerio.eye.merge.MergeBrowsingInfo;
import zalmerio.eye.merge.MergedLogBrowserManager;

public class MultiPatternCoverterBuilder extends SimpleLogBrowserBuilder {

  /**
   * Id of the merge log looked up through SiteManagment in updateBuilder; it must name a
   * MergedLogBrowserManager.
   */
  protected String mergeLogId = null;

  public String getMergeLogId() {
    return mergeLogId;
  }

  public void setMergeLogId(String mergeLogId) {
    this.mergeLogId = mergeLogId;
  }

  /**
   * Walks from the manager's default data builder down to its record builder, throwing
   * ClassCastException unless those layers are a DefaultLinearDataBuilder and a LogRecordBuilder.
   */
  protected LogRecordBuilder getLogBuilder(LogBrowsingManager log) {
    return (LogRecordBuilder) ((DefaultLinearDataBuilder) log.getDefaultLinearDataBuilder())
      .getLinearRecordsBuilder().getLinearRecordBuilder();
  }

  public void updateBuilder() throws ZalmerioBuilderException {
    MergedLogBrowserManager lbm;

    try {
      // Any failed lookup or a manager that is not a merge log becomes an ZalmerioBuilderException.
      lbm = (MergedLogBrowserManager) SiteManagment.getInstance().getLogBrowserManager(mergeLogId);
    } catch (Exception e) {
      throw new ZalmerioBuilderException("Failed to load merge log");
    }

    MergeBrowsingInfo mergeInfo = lbm.getMergeBrowserInfo();
    HashMap logsToPatterns = new HashMap();

    String dirPattern = null;
    String filePattern = null;

    LogBrowsingManager[] logs = mergeInfo.getLogBrowsingManagers();
    int[] patternsCount = new int[logs.length];
    // Only the first file-name pattern of each log is compared; the first log sets the directory
    // and pattern that the rest must equal.
    for (int i = 0; i < logs.length; i++) {
      if (i == 0) {
        dirPattern = LogAdminHelper.getLogDirectory(logs[i]);
        filePattern = (String) LogAdminHelper.getLogFilesPattern(logs[i]).get(0);
      } else {
        if (dirPattern.equals(LogAdminHelper.getLogDirectory(logs[i]))
            && filePattern.equals((String) LogAdminHelper.getLogFilesPattern(logs[i]).get(0))) {
        } else {
          throw new ZalmerioBuilderException("Logs are not use the same file");
        }
      }
      // One member can add several patterns, so the count is the difference taken before and after
      // the call; these counts become the offsets used by createIndexing.
      int lastCount = getPatternCount();
      addRecordPattern(LogAdminHelper.getZalmerioPattern(logs[i]));
      patternsCount[i] = getPatternCount() - lastCount;
      logsToPatterns.put(logs[i].getId(), "pattern_" + i);
    }

    setLogsDirectory(dirPattern);
    setLogsFileNamePattern(filePattern);

    // Must follow the pattern and file setters, since the parent builds logBrowser from them;
    // logBrowser is used only after this call.
    super.updateBuilder();

    MergeIndexing indexing = createIndexing(MergeAdminHelper.getMergeIndexing(lbm), logs, patternsCount);

    getLogBuilder(logBrowser).setMergeColumns(indexing);
    logBrowser.setRecordMask(lbm.getRecordMask());
    initCustomizationManager(logBrowser, logBrowser.getRecordMask()
      .getCulomnsNumber());
  }

  /**
   * Rewrites each merged column's descriptor from member-log ids to global pattern keys,
   * offsetting each member's local "pattern_k" by the patterns of earlier members. A member with
   * its own indexing contributes each of its pattern mappings; a member without one maps its
   * single offset key to its column index. Example: counts [2,1], A at index 3 with its own
   * pattern_0→3 and pattern_1→4, and B at index 5 without indexing, give pattern_0→3, pattern_1→4,
   * pattern_2→5.
   */
  protected MergeIndexing createIndexing(MergeIndexing mergeIndexing,
                                         LogBrowsingManager[] logs, int[] patternsCount) {

    String[] ids = new String[logs.length];
    MergeIndexing[] logsIndexing = new MergeIndexing[logs.length];
    for (int i = 0; i < logsIndexing.length; i++) {
      ids[i] = logs[i].getId();
      logsIndexing[i] = getLogBuilder(logs[i]).getMergeIndexing();
    }

    MergeIndexing newIndexing = new MergeIndexing();
    MergeDescriptor[] descriptors = new MergeDescriptor[mergeIndexing
      .getDescriptorCount()];

    for (int i = 0; i < mergeIndexing.getDescriptorCount(); i++) {
      MergeDescriptor mergeDesc = mergeIndexing.getDescriptorAt(i);

      descriptors[i] = new MergeDescriptor();
      int totalPatterns = 0;
      for (int j = 0; j < logs.length; j++) {
        int index = mergeDesc.getIndexForLog(ids[j]);
        if (index >= 0) {
          if (logsIndexing[j] != null) {
            MergeDescriptor logDesc = logsIndexing[j]
              .getDescriptorAt(index);
            for (int k = 0; k < patternsCount[j]; k++) {
              int logIndex = logDesc.getIndexForLog("pattern_" + k);
              if (logIndex >= 0) {
                descriptors[i].setLogMappingToRecord("pattern_"
                  + (totalPatterns + k), logIndex);
              }
            }
          } else {
            descriptors[i].setLogMappingToRecord("pattern_"
              + totalPatterns, index);
          }
        }
        // The offset advances even for members with no mapping for this column, keeping keys
        // aligned with the order in which patterns were added.
        totalPatterns += patternsCount[j];
      }
    }
    newIndexing.setDescriptors(descriptors);
    return newIndexing;
  }

}
