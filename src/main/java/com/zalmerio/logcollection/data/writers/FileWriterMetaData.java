/*
 * Writer metadata whose target is limited to a FileLocationInfo, plus the size of the written
 * file. A size of -1 means it was never set.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;

public class FileWriterMetaData extends PacketWriterMetaData {
  private static final long serialVersionUID = -2500551699799712616L;
  
  protected long fileSize = -1L;
  
  public FileLocationInfo getFileLocationInfoTarget() {
    LocationInfo target = super.getTarget();
    if (target != null && target instanceof FileLocationInfo)
      return (FileLocationInfo)target; 
    return null;
  }
  
  /**
   * Reads the inherited target through the typed getter, so a target of any other LocationInfo
   * type reads as null.
   */
  public LocationInfo getTarget() {
    return (LocationInfo)getFileLocationInfoTarget();
  }
  
  public void setFileLocationInfoTarget(FileLocationInfo target) {
    this.target = target;
  }
  
  /**
   * A target that is not a FileLocationInfo, including null, is ignored and the previous target
   * stays.
   */
  public void setTarget(LocationInfo target) {
    if (target instanceof FileLocationInfo)
      setFileLocationInfoTarget((FileLocationInfo)target); 
  }
  
  /**
   * Prints "target: NA" when there is no file target, and otherwise the target followed by its
   * size.
   */
  public String toString() {
    return "target: " + ((
      getFileLocationInfoTarget() != null) ? (getFileLocationInfoTarget().toString() + ", size: " + getFileSize()) : "NA");
  }
  
  public long getFileSize() {
    return this.fileSize;
  }
  
  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }
}
