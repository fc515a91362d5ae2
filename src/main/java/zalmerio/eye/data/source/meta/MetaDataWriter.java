/*
 * Saves and removes DataSourceMetaData as Java-serialized files inside a directory, each named
 * from the sanitized dsName plus META_DATA_EXTENSION. For instance use, construct with the
 * metadata and the directory, which creates the directory if it is missing; writeMetaData and
 * deleteMetaData then act on that pair. The static variants take the pair as arguments and never
 * create the directory. Failures are logged rather than thrown, so callers cannot tell whether a
 * write or delete succeeded.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

import zalmerio.eye.util.ZalmerioUtil;

public class MetaDataWriter {

  static Logger log = Logger.getLogger(MetaDataWriter.class);

  private File directory;

  private DataSourceMetaData dsMetaData;

  /**
   * Leaves both the directory and the metadata unset and creates no directory; set the metadata
   * with setDsMetaData before writing.
   */
  public MetaDataWriter() {
  }

  public MetaDataWriter(DataSourceMetaData dsMetaData, File directory) {
    this.dsMetaData = dsMetaData;
    this.directory = directory;
    createMetaDataDir();
  }

  public void writeMetaData() {
    // Uses the same naming as deleteMetaData and the static methods, so the file written here is
    // the one they delete.
    String dsName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + DataSourceMetaData.META_DATA_EXTENSION;
    File f = new File(directory, dsName);
    writeMetaData(f);
  }

  /**
   * A null file is ignored, and an existing file is overwritten; write errors are logged, and any
   * failure while closing is swallowed.
   */
  public void writeMetaData(File f) {
    if (f==null) return;
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new FileOutputStream(f));
      out.writeObject(dsMetaData);
    } catch (Exception e) {
      log.error("Failed to write meta data", e);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
      }
    }
  }

  public void deleteMetaData() {
    try {
      String dsName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + DataSourceMetaData.META_DATA_EXTENSION;
      File f = new File(directory, dsName);
      // File.delete returns false both when the file is absent and when it can't be removed, and
      // either case is logged as an error.
      if (!f.delete()) {
        log.error("Failed to delete meta data");
      }
    } catch (Exception e) {
      log.error("Failed to delete meta data", e);
    }
  }

  /**
   * Does not create the directory; if it is missing, opening the stream throws and the error is
   * only logged.
   */
  public static void writeMetaData(DataSourceMetaData dsMetaData, File directory) {
    try {
      String dsName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + DataSourceMetaData.META_DATA_EXTENSION;
      File f = new File(directory, dsName);
      ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
      out.writeObject(dsMetaData);
      out.close();
    } catch (Exception e) {
      log.error("Failed to write meta data", e);
    }
  }

  public static void deleteMetaData(DataSourceMetaData dsMetaData, File directory) {
    deleteMetaData(dsMetaData, directory, true);
  }

  /**
   * Passing writeToLog as false silences both the failed-delete message and the exception log,
   * which suits deletes of files that may not exist.
   */
  public static void deleteMetaData(DataSourceMetaData dsMetaData, File directory, boolean writeToLog) {
    try {
      String dsName = ZalmerioUtil.replaceSpecialCharecters(dsMetaData.getDsName()) + DataSourceMetaData.META_DATA_EXTENSION;
      File f = new File(directory, dsName);
      if (!f.delete() && writeToLog) {
        log.error("Failed to delete meta data");
      }
    } catch (Exception e) {
      if (writeToLog) {
        log.error("Failed to delete meta data", e);
      }
    }
  }

  /**
   * A failed mkdirs is only logged; later writes into the missing directory then fail and log
   * their own errors.
   */
  private void createMetaDataDir() {
    if (!directory.getAbsoluteFile().exists()) {
      if (!directory.mkdirs()) {
        log.error("Failed to create directory " + directory.getPath());
      }
    }
  }


  public DataSourceMetaData getDsMetaData() {
    return dsMetaData;
  }

  public void setDsMetaData(DataSourceMetaData dsMetaData) {
    this.dsMetaData = dsMetaData;
  }
}
