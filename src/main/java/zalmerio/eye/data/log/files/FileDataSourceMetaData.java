/*
 * Metadata for one file: its name, length, last-modified time, optional file type and the sampled
 * byte blocks that identify its content. FileDataSource.getMetaData fills it in, and
 * metaDataMatches and compareTo check a file against it by comparing those blocks byte for byte.
 */
package zalmerio.eye.data.log.files;

import java.util.Arrays;

import zalmerio.eye.data.inputs.io.BlockInfo;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class FileDataSourceMetaData extends DataSourceMetaData {

  private static final long serialVersionUID = -8721307448661244522L;

  public static int BLOCK_SIZE = 500;

  private String fileName;

  private long length;

  private long lastModified;

  private BlockInfo[] blocks;
  
  protected String fileType;

  public FileDataSourceMetaData() {
    super();
    
  }

  /**
   * The file name also becomes the data-source name, which FileDataSource.metaDataMatches compares
   * for static files.
   */
  public FileDataSourceMetaData(String fileName, BlockInfo[] blocks, long length, long lastModified) {
    setDsName(fileName);
    this.fileName = fileName;
    this.blocks = blocks;
    this.length = length;
    this.lastModified = lastModified;
  }

  /**
   * Returns 0 when name, modified time and length all agree, and -1 when lengths differ. When both
   * sides have blocks, fewer blocks gives -1 and more gives 1; with equal counts it returns 0 only
   * if every block's bytes are equal and at least one block exists. Missing blocks on either side
   * give -1, as does any other type.
   */
  public int compareTo(Object o) {
    int result = -1;

    if (o != null && o instanceof FileDataSourceMetaData) {
      FileDataSourceMetaData fdsmd = (FileDataSourceMetaData) o;
      if (fdsmd.fileName.equals(fileName) && fdsmd.lastModified == lastModified && fdsmd.length == length)
        return 0;

      if (fdsmd.length != length) return -1;

      if (blocks != null && fdsmd.blocks != null) {
        if (blocks.length < fdsmd.blocks.length) return -1;

        if (blocks.length > fdsmd.blocks.length) return 1;

        for (int i = 0; i < blocks.length; i++) {
          BlockInfo thisBlock = blocks[i];
          BlockInfo otherBlock = fdsmd.blocks[i];
          if (!Arrays.equals(thisBlock.getBytes(), otherBlock.getBytes())) return -1;
          else
            result = 0;
        }
      }
      else {
        return result;
      }
    }
    return result;
  }

  /**
   * Valid only with at least one block and no null entries.
   */
  public boolean isValid() {
    if (blocks != null && blocks.length > 0) {
      for (int i = 0; i < blocks.length; i++) {
        if (blocks[i] == null) return false;
      }
      return true;
    }
    else
      return false;
  }

  public String getMetaDataFileName() {
    return fileName;
  }

  public int compareToDataSource(DataSource ds) {
    // Always reports no match against a data source.
    return -1;
  }

  /**
   * @return Returns the fileName.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * @param fileName The fileName to set.
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * @return Returns the lastModified.
   */
  public long getLastModified() {
    return lastModified;
  }

  /**
   * @param lastModified The lastModified to set.
   */
  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * @return Returns the length.
   */
  public long getLength() {
    return length;
  }

  /**
   * @param length The length to set.
   */
  public void setLength(long length) {
    this.length = length;
  }

  /**
   * @return Returns the blocks.
   */
  public BlockInfo[] getBlocks() {
    return blocks;
  }

  /**
   * @param blocks The blocks to set.
   */
  public void setBlocks(BlockInfo[] blocks) {
    this.blocks = blocks;
  }

  public String toString() {
    return "file name:" + fileName + "; modified:" + lastModified + "; length:" + length;
  }

  /**
   * Size is the stored length, not a separate value.
   */
  public long getSize() {
    return getLength();
  }
  
  public String getFileType() {
	    return fileType;
	  }
  
  public void setFileType(String fileType) {
	    this.fileType = fileType;
	  }
}
