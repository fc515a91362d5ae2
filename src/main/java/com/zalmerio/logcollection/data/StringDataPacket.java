/*
 * Carries one string as a data packet and encodes it to bytes on request, using an optional
 * character set name.
 */
package com.zalmerio.logcollection.data;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class StringDataPacket extends DataPacket {
  protected static final Logger log = Logger.getLogger(StringDataPacket.class);
  
  protected String stringValue;
  
  protected String charSet;
  
  public Object getData() {
    return (Object)getStringValue();
  }
  
  /**
   * A value that is neither null nor a String is ignored, and the current string stays as it was.
   */
  public void setData(Object data) {
    if (data == null || data instanceof String)
      setStringValue((String)data); 
  }
  
  /**
   * Returns null when there is no string, or when the charset name is not supported; that failure
   * is logged. With no charset set, the platform default encoding is used.
   */
  public byte[] getBytes() {
    if (this.stringValue == null)
      return null; 
    try {
      return (this.charSet != null) ? this.stringValue.getBytes(this.charSet) : this.stringValue
        .getBytes();
    } catch (UnsupportedEncodingException e) {
      log.error("Failed to get bytes from string " + this.stringValue, e);
      return null;
    } 
  }
  
  public String getStringValue() {
    return this.stringValue;
  }
  
  public void setStringValue(String stringValue) {
    this.stringValue = stringValue;
  }
  
  public String getCharSet() {
    return this.charSet;
  }
  
  public void setCharSet(String charSet) {
    this.charSet = charSet;
  }
}
