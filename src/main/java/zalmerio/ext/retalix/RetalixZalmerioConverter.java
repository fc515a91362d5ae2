/*
 * Configures the "retalix" pattern field. getDataTransformer turns the keys and separators kept by
 * the base properties converter into a RetalixDataTransformer that covers the columns of those
 * keys.
 */
package zalmerio.ext.retalix;

import zalmerio.eye.admin.converters.PropertiesZalmerioConverter;
import zalmerio.eye.data.util.DataPatternTransformer;

/**
 * The "retalix" field of a log pattern: properties-style Retalix fields, one column per key, read
 * by a RetalixDataTransformer (separators ",;" and "=").
 */
public class RetalixZalmerioConverter extends PropertiesZalmerioConverter {

  public String getType() {
    return "retalix";
  }

  public DataPatternTransformer getDataTransformer() {
    // With no keys there is nothing to split into columns, so no transformer is made.
    if (keys == null)
      return null;
    // The transformer gets the converter's column index and that index minus the number of keys.
    // With index 10 and 3 keys, it gets 10 and 7.
    RetalixDataTransformer result = new RetalixDataTransformer(getColumnIndex(),
      getColumnIndex() - keys.length, keys);
    // Each separator overrides the transformer's default only when one was configured.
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
