/*
 * Configures a text column whose name comes from the constructor or from whatever setData leaves
 * after basic data; its mask is a StringMask with that name.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;

public class TextZalmerioConverter extends ZalmerioConverter {

  public TextZalmerioConverter() {
  }

  public TextZalmerioConverter(String columnName) {
    setColumnName(columnName);
  }

  public String getPattern() {
    StringBuilder result = new StringBuilder("{").append(column_index).append("}");
    return result.toString();
  }

  public void setData(String data) {
    if (data != null) {
      data = data.trim();
      setDataPattern(data);
      data = updateBasicData(data);
      if (data.length() > 0) {
        setColumnName(data);
      }
    }
  }

  public String getType() {
    return "text";
  }

  public MaskColumn getMaskColumn() {
    // An explicit column name takes precedence over the name updateColumnName would assign.
    if (columnName != null)
      return new StringMask(columnName);
    StringMask result = new StringMask();
    updateColumnName(result);

    return result;
  }
}
