/*
 * Turns a ';'-separated list of property keys into one column per key plus a column for the whole
 * value, and builds the PropertiesDataTransformer that fills them. setData parses the keys and
 * moves column_index past them, so the key columns sit just before the converter's own column, and
 * getPattern, setColumnIndex and getDataTransformer all rely on that offset. A key may carry a
 * type parameter, found by the matchGroup expression, that is resolved into another converter's
 * mask.
 */
package zalmerio.eye.admin.converters;

import java.util.StringTokenizer;

import zalmerio.eye.admin.parsers.SimpleZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParser;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.PropertiesDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class PropertiesZalmerioConverter extends ZalmerioConverter {

  public static final String MATCH_GROUP_KEY = "matchGroup";

  public static final String PROP_SEP_KEY = "propSep";

  public static final String KEYS_SEP_KEY = "keysSep";

  public static final String IGNORE_CASE_KEY = "ignoreCase";

  protected String[] keys;

  protected ZalmerioParser parser;

  public void setData(String data) {
    setDataPattern(data);
    if (data != null) {
      data = data.trim();
      data = updateBasicData(data);

      setDataKeys(data);
    }
  }

  /**
   * Splits on ';' only: "a;b;c" gives three keys, so a column_index of 2 on entry ends at 5 and
   * getPattern then yields "{5}".
   */
  protected void setDataKeys(String data) {
    StringTokenizer st = new StringTokenizer(data, ";");
    keys = new String[st.countTokens()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = st.nextToken();
    }
    // update the column index
    column_index += keys.length;
  }

  public MaskColumn getMaskColumn() {
    MaskColumn result = new StringMask();
    updateColumnName(result);
    return result;
  }

  public String getPattern() {
    StringBuilder result = new StringBuilder("{").append(column_index).append("}");
    return result.toString();
  }

  public String getType() {
    return "properties";
  }

  public MaskColumn[] getMaskColumns() {
    // The key masks come first, in key order, and the whole-value mask comes last, matching the
    // layout set up in setDataKeys.
    MaskColumn[] columns = new MaskColumn[keys.length + 1];
    columns[keys.length] = getMaskColumn();

    for (int i = 0; i < keys.length; i++) {
      columns[i] = getMaskColumnByKey(keys[i]);
    }

    return columns;
  }

  /**
   * An absent matchGroup falls back to the default expression, but a blank one returns null, which
   * turns off parameter lookup so each key becomes a plain StringMask named after the key.
   */
  protected String getInfoMatcher() {
    String matcher = prop.getProperty(MATCH_GROUP_KEY);
    if (matcher != null) {
      return matcher.trim().length() == 0 ? null : matcher;
    }
    matcher = "[*]";

    return matcher;
  }

  protected MaskColumn getMaskColumnByKey(String key) {
    MaskColumn result = null;
    String name = null;
    if (key != null && key.length() > 0) {
      String matcher = getInfoMatcher();
      if (matcher != null) {
        String param = ZalmerioUtil.getMatch(key, matcher);
        if (param != null && param.length() > 0) {
          result = getMaskColumnByKeyParameter(param);
          // The matcher is used here as a regular expression, and the column name is the key with
          // its first match removed.
          name = key.replaceFirst(matcher, "");
        }
      }
      if (name == null) {
        name = key;
      }
      if (result == null)
        result = new StringMask();
      if (result != null) {
        result.setName(name);
      }
    }
    if (result == null)
      result = new StringMask();

    return result;
  }

  /**
   * The parameter is "type" or "type,data": the part before the first comma picks a converter from
   * the lazily created parser, and the rest goes to its setData. A comma at position 0 is not a
   * separator, and an unknown type gives a StringMask.
   */
  protected MaskColumn getMaskColumnByKeyParameter(String key) {
    if (key == null || key.length() == 0) {
      return new StringMask();
    }
    if (parser == null)
      parser = new SimpleZalmerioParser();
    int index = key.indexOf(",");
    String data = "";
    if (index > 0) {
      data = key.substring(index + 1);
      key = key.substring(0, index);
    }
    ZalmerioConverter converter = parser.getConverterByKey(key);
    if (converter == null)
      return new StringMask();
    converter.setData(data);

    return converter.getMaskColumn();
  }

  public void setColumnIndex(int index) {
    // keys must already be set by setData, because the converter's own column is again placed
    // keys.length after the given index.
    this.column_index = index + keys.length;
  }

  public String[] getConveterExtNames() {
    return keys;
  }

  protected String getPropertySep() {
    String value = prop.getProperty(PROP_SEP_KEY);
    // An empty value counts as unset, so the transformer keeps its own separator.
    if (value != null && value.length() == 0)
      value = null;
    return value;
  }

  protected String getKeysSep() {
    String value = prop.getProperty(KEYS_SEP_KEY);
    if (value != null && value.length() == 0)
      value = null;
    return value;
  }

  protected boolean getIgnoreCase() {
    String value = prop.getProperty(IGNORE_CASE_KEY);
    if (value != null && value.length() == 0)
      value = null;
    // A missing or empty ignoreCase means true; any other value is true only if it equals "true",
    // ignoring case.
    return value == null || value.equalsIgnoreCase("true");
  }

  public DataPatternTransformer getDataTransformer() {
    if (keys == null)
      return null;
    PropertiesDataTransformer result = new PropertiesDataTransformer(getColumnIndex(),
      getColumnIndex() - keys.length, keys);
    String value = getPropertySep();
    if (value != null)
      result.setPropSep(value);
    value = getKeysSep();
    if (value != null)
      result.setKeysSep(value);
    result.setIgnoreCase(getIgnoreCase());

    return result;
  }

}
