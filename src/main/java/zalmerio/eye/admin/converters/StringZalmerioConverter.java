/*
 * Configures a plain string column named either at construction or by the text left after basic
 * data in setData. Its mask may carry a display length taken from the uiMessageLength property.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;

public class StringZalmerioConverter extends ZalmerioConverter {

  public StringZalmerioConverter() {
  }

  public StringZalmerioConverter(String columnName) {
    setColumnName(columnName);
  }

  public String getPattern() {
    StringBuilder result = new StringBuilder("{").append(column_index).append("}");
    return result.toString();
  }

  public void setData(String data) {
    if (data != null && data.length() > 0) {
      data = data.trim();
      setDataPattern(data);
      // Whatever updateBasicData leaves becomes the column name; an empty remainder keeps the
      // current name.
      String name = updateBasicData(data);
      if (name.length() > 0)
        setColumnName(name);
    }
  }

  public String getType() {
    return "string";
  }

  public MaskColumn getMaskColumn() {
    int length = -1;
    String property = prop.getProperty("uiMessageLength");
    if (property != null) {
      try {
        // A value that does not parse, or one that is not positive, leaves the mask's default
        // length.
        length = Integer.parseInt(property);
      }
      catch (Exception ex) {
      }
    }
    if (columnName != null) {
      StringMask mask = new StringMask(columnName);
      if (length > 0)
        mask.setUiMessageLength(length);

      return mask;
    }

    StringMask result = new StringMask();
    updateColumnName(result);
    if (length > 0)
      result.setUiMessageLength(length);
    return result;
  }

}
