/*
 * Configures a column tied to one or more ';'-separated terms and supplies a TermZalmerioFormat
 * built from them. setData strips basic data and a trailing ",suffix" before splitting the terms,
 * and getTerm rejoins them with ';'. The mask is named after the column or, when there is no name,
 * after the joined terms.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.NumberMask;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.formats.TermZalmerioFormat;
import zalmerio.eye.data.util.formats.ZalmerioFormat;
import zalmerio.eye.util.ZalmerioUtil;

public class TermZalmerioConverter extends ZalmerioConverter {

  protected String[] terms;

  public TermZalmerioConverter() {
    this("");
  }

  public TermZalmerioConverter(String term) {
    super();
    setTerm(term);
  }

  public String getPattern() {
    StringBuilder result = new StringBuilder("{").append(column_index).append("}");
    return result.toString();
  }

  public void setData(String data) {
    setDataPattern(data);
    if (data != null && data.length() > 0) {
      data = updateBasicData(data);
      // A comma at position 0 or at the very end is kept; "foo;bar,x" becomes the terms foo and
      // bar.
      final int index = data.lastIndexOf(",");
      if (index > 0 && index < data.length() - 1)
        data = data.substring(0, index);
      setTerm(data);
    }

  }

  public String getTerm() {
    if (terms == null)
      return "";
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < terms.length; i++) {
      if (i > 0)
        buffer.append(";");
      buffer.append(terms[i]);
    }
    return buffer.toString();
  }

  public void setTerm(String term) {
    this.terms = ZalmerioUtil.split(term, ";");
  }

  public String[] getTerms() {
    return terms;
  }

  public void setTerms(String[] terms) {
    this.terms = terms;
  }

  public String getType() {
    return "term";
  }

  public MaskColumn getMaskColumn() {
    String name = getColumnName();
    name = ((name == null || name.length() == 0) ? getTerm() : name);
    MaskColumn mask = new StringMask(name);

    String columnType = prop.getProperty("columnType");
    if (columnType != null && columnType.length() > 0) {

      // Only number and choice change the mask type; any other non-empty columnType keeps the
      // StringMask but still applies the name.
      if (columnType.equalsIgnoreCase("number")) {
        mask = new NumberMask();
      }
      else if (columnType.equalsIgnoreCase("choice")) {
        mask = new ChoiceMask(terms == null ? new String[0] : terms);
      }
      mask.setName(name);
    }
    // Reached only when there is no column name and the term text is empty too.
    if (name == null || name.length() == 0)
      updateColumnName(mask);

    return mask;
  }

  public ZalmerioFormat getZalmerioFormat() {
    // The base class's format, if there is one, is kept as the reference format of the term
    // format.
    ZalmerioFormat refFormat = super.getZalmerioFormat();
    TermZalmerioFormat result = new TermZalmerioFormat(getColumnIndex(), getTerm());
    if (refFormat != null)
      result.setRefFormat(refFormat);

    return result;
  }
}
