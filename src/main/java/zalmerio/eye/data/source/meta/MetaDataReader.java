/*
 * Reads back one DataSourceMetaData object that was serialized to a file by MetaDataWriter.
 */
package zalmerio.eye.data.source.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.log4j.Logger;

public class MetaDataReader {

  static Logger log = Logger.getLogger(MetaDataReader.class);


  /**
   * Returns null when the file can't be opened or read, or when it holds an object that isn't a
   * DataSourceMetaData; the cause is logged with the file's absolute path.
   */
  public static DataSourceMetaData readMetaData(File metaDataFile) {
    DataSourceMetaData result = null;
    try {
      ObjectInputStream in = new ObjectInputStream(new FileInputStream(metaDataFile));
      result = (DataSourceMetaData) in.readObject();
      in.close();
    } catch (Exception e) {
      log.error("can't read meta data file " + metaDataFile.getAbsolutePath(), e);
    }
    return result;
  }

  public void createDataSourceMapping() {

  }
}
