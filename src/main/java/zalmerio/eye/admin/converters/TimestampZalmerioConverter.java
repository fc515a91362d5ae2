/*
 * Configures a timestamp column described by a date format pattern and an optional time zone.
 * setData requires the pattern, and createDataPattern writes it back after the base data,
 * separated by a comma. The mask is a DateMask built from the pattern and zone.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.MaskColumn;

public class TimestampZalmerioConverter extends ZalmerioConverter {

  protected String dateFormatStr;

  protected String timezoneId;

  public TimestampZalmerioConverter() {
    this("");
  }

  public TimestampZalmerioConverter(String dateFormatStr) {
    this.dateFormatStr = dateFormatStr;
  }

  public String getPattern() {
    StringBuilder result = new StringBuilder("{").append(column_index).append("}");
    return result.toString();
  }

  public void setData(String data) {
    if (data != null && data.length() > 0) {
      setDataPattern(data);
      data = updateBasicData(data);
      dateFormatStr = data;
    }
    else {
      // A null or empty value is rejected, because the text left after basic data is the date
      // format itself.
      throw new IllegalArgumentException("timestamp must have a date format pattern!");
    }
  }

  protected String createDataPattern() {
    // The date format is appended after the base pattern, with a comma only when that pattern is
    // not empty.
    StringBuffer result = new StringBuffer(super.createDataPattern());
    if (result.length() > 0)
      result.append(",");
    result.append(dateFormatStr);
    return result.toString();
  }

  public String getDateFormat() {
    return dateFormatStr;
  }

  public void setTimeZoneID(String id) {
    this.timezoneId = id;
  }

  public String getTimeZoneID() {
    return timezoneId;
  }

  public String getType() {
    return "timestamp";
  }

  public MaskColumn getMaskColumn() {
    DateMask result = new DateMask();
    if (dateFormatStr != null && dateFormatStr.length() > 0)
      result = new DateMask(dateFormatStr);
    if (timezoneId != null && timezoneId.length() > 0)
      result.setTimeZoneID(timezoneId);
    updateColumnName(result);
    return result;
  }

  public int getProduct() {
    String property = prop.getProperty("product");
    // -1 means no product: it is returned when the property is missing, empty or not an integer.
    int product = -1;

    if (property != null && property.length() > 0) {
      try {
        product = Integer.parseInt(property);
      }
      catch (Exception ex) {
      }
    }
    return product;
  }
}
