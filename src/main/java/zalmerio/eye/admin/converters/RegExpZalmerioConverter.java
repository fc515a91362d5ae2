/*
 * Configures a column taken from text by a regular expression and builds the chain of transformers
 * that extract and convert it. setData stores the expression, optionally preceded by basic data,
 * and resets the reference index; a value wrapped in single quotes is taken literally. The
 * columnType property chooses both the mask shown for the column and whether a date or timestamp
 * conversion follows the regex step. When refIndex names another column, no placeholder is emitted
 * and the column is not a pattern column.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.masks.ClassMask;
import zalmerio.eye.data.masks.DateMask;
import zalmerio.eye.data.masks.IDMask;
import zalmerio.eye.data.masks.LineNumberMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.MethodMask;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.masks.ThreadMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.DateDataTransformer;
import zalmerio.eye.data.util.transformers.DateDiffTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.RegExpDataTransformer;
import zalmerio.eye.data.util.transformers.ReplaceAllDataTransformer;
import zalmerio.eye.data.util.transformers.TimestampDataTransformer;

public class RegExpZalmerioConverter extends ZalmerioConverter {

  protected String regexp = "";

  public RegExpZalmerioConverter() {
  }

  public RegExpZalmerioConverter(String regexp, int refIndex) {
    this.regexp = regexp;
    this.refIndex = refIndex;
  }

  public void setData(String data) {
    setDataPattern(data);
    // Cleared first so that a quoted value, which skips updateRefIndex, ends with -1.
    refIndex = -1;
    boolean checkForBasicData = true;
    // For a value such as 'a,b=c', the commas and the equals sign stay part of the expression and
    // are not read as basic data.
    if (data.startsWith("'") && data.endsWith("'")) {
      data = data.substring(1, data.length() - 1);
      checkForBasicData = false;
    }

    if (checkForBasicData) {
      int index = data.indexOf(",");
      // Basic data is stripped only when both a comma and an '=' occur after position 0, so an
      // expression with neither is kept whole.
      if (index > 0) {
        int equalsIndex = data.indexOf("=");
        if (equalsIndex > 0) {
          data = updateBasicData(data);
        }
      }
      updateRefIndex();
    }
    regexp = data.trim();
  }

  public MaskColumn getMaskColumn() {
    MaskColumn mask = new StringMask();

    String columnType = prop.getProperty("columnType");
    if (columnType != null && columnType.length() > 0) {
      mask = getMaskColumn(columnType);
    }

    updateColumnName(mask);

    return mask;
  }

  /**
   * Unknown types, and date or timestamp without any format, fall back to StringMask; for display,
   * dateUIFormat and localeView take precedence over dateFormat and locale.
   */
  protected MaskColumn getMaskColumn(String columnType) {
    MaskColumn mask = new StringMask();
    if (columnType.equalsIgnoreCase("number")) {
      mask = new NumberMask();
    } else if (columnType.equalsIgnoreCase("class")) {
      mask = new ClassMask();
    } else if (columnType.equalsIgnoreCase("id")) {
      mask = new IDMask();
    } else if (columnType.equalsIgnoreCase("linenumber")) {
      mask = new LineNumberMask();
    } else if (columnType.equalsIgnoreCase("method")) {
      mask = new MethodMask();
    } else if (columnType.equalsIgnoreCase("thread")) {
      mask = new ThreadMask();
    } else if (columnType.equalsIgnoreCase("date")
      || columnType.equalsIgnoreCase("timestamp")) {
      String dateFormat = prop.getProperty("dateUIFormat");
      if (dateFormat == null || dateFormat.length() == 0) {
        dateFormat = prop.getProperty("dateFormat");
      }
      if (dateFormat != null && dateFormat.length() > 0) {
        String localeStr = prop.getProperty("localeView");
        if (localeStr == null || localeStr.length() == 0) {
          localeStr = prop.getProperty("locale");
        }
        mask = new DateMask(dateFormat, localeStr);
      }
    }

    return mask;
  }

  public String getPattern() {
    updateRefIndex();
    // When refIndex points at a different column, the pattern gets no placeholder for this
    // converter.
    if (refIndex == -1 || refIndex == column_index) {
      StringBuilder result = new StringBuilder("{").append(column_index).append("}");
      return result.toString();
    }
    return "";
  }

  public String getType() {
    return "regexp";
  }

  public DataPatternTransformer getDataTransformer() {
    // Transformers run in list order: regex extraction, an optional replaceAll, then a date or
    // timestamp conversion, and last the base class's own; a single entry is returned unwrapped.
    List list = new ArrayList();
    updateRefIndex();

    RegExpDataTransformer result = getRegExpDataTransformer();
    result.setUseMultiLine(isMultiLine());
    list.add(result);

    String replaceAll = prop.getProperty("replaceAll");
    if (replaceAll != null && replaceAll.length() > 0) {
      String replaceStr = prop.getProperty("replaceWith");
      // replaceAll must be non-empty, but an empty replaceWith still counts as present.
      if (replaceStr != null) {
        ReplaceAllDataTransformer replaceAllTrans = new ReplaceAllDataTransformer(
          replaceAll, replaceStr, getColumnIndex(), getColumnIndex());
        list.add(replaceAllTrans);
      }
    }

    String columnType = prop.getProperty("columnType");
    if (columnType != null && columnType.length() > 0) {
      if (columnType.equalsIgnoreCase("date")) {
        String dateFormat = prop.getProperty("dateFormat");
        if (dateFormat != null && dateFormat.length() > 0) {
          DateDataTransformer dateTrans = new DateDataTransformer(
            getColumnIndex(), dateFormat);
          String localeStr = prop.getProperty("locale");
          if (localeStr != null && localeStr.length() > 0) {
            dateTrans.setLocale(localeStr);
          }
          list.add(dateTrans);

          String property = prop.getProperty("timeDiff");
          // A timeDiff that does not parse stays 0, so no DateDiffTransformer is added; "5000"
          // would add one built with 5000.
          long diff = 0;
          if (property != null) {
            try {
              diff = Long.parseLong(property);
            } catch (Exception e) {
            }
          }

          if (diff != 0) {
            list.add(new DateDiffTransformer(getColumnIndex(), diff, false));
          }
        }
      } else if (columnType.equalsIgnoreCase("timestamp")) {
        TimestampDataTransformer dateTrans = new TimestampDataTransformer(
          new int[] { getColumnIndex() });
        String property = prop.getProperty("timeDiff");
        // timeDiff is read twice in this branch: a positive value becomes the product, and any
        // nonzero value also adds a DateDiffTransformer.
        long product = 0;
        if (property != null) {
          try {
            product = Long.parseLong(property);
          } catch (Exception e) {
          }
        }
        if (product > 0)
          dateTrans.setProduct(product);
        list.add(dateTrans);
        property = prop.getProperty("timeDiff");
        long diff = 0;
        if (property != null) {
          try {
            diff = Long.parseLong(property);
          } catch (Exception e) {
          }
        }
        if (diff != 0)
          list.add(new DateDiffTransformer(getColumnIndex(), diff, false));
      }
    }

    // The base class's transformers go after this converter's own, so they see the already
    // converted value.
    DataPatternTransformer transformer = super.getDataTransformer();
    if (transformer != null)
      transformer.addTransformerToList(list);

    if (list.size() > 0) {
      if (list.size() == 1)
        return (DataPatternTransformer) list.get(0);
      return new MultiDataTransformer((DataPatternTransformer[]) list
        .toArray(new DataPatternTransformer[list.size()]));
    }

    return null;
  }

  protected RegExpDataTransformer getRegExpDataTransformer() {
    return new RegExpDataTransformer(regexp, getColumnIndex(), getRefIndex());
  }

  public boolean isPatternColumn() {
    if (refIndex == -1)
      return true;
    return false;
  }
}
