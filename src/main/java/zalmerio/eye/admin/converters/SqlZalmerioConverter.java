/*
 * Configures a column filled by an SQL query run against a named account. setData parses "[basic
 * data,]account,sql" and rejects input that lacks either part. getDataTransformer rewrites the
 * query's 1-based bracketed parameters into 0-based {n} placeholders before it creates an
 * SqlDataTransformer. The column adds nothing to the line pattern.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.masks.StringMask;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.SqlDataTransformer;
import zalmerio.eye.util.ZalmerioUtil;

public class SqlZalmerioConverter extends ZalmerioConverter {

  protected String sql;

  protected String account;

  public SqlZalmerioConverter() {
  }

  public SqlZalmerioConverter(String sql, String account) {
    setSql(sql);
    setAccount(account);
  }

  public void setData(String data) {
    setDataPattern(data);

    // Example: "name=id,db1,select a from t where b=[1]" consumes "name=id" as basic data, sets
    // the account to "db1" and the sql to the rest; commas inside the sql are kept.
    int index = data.indexOf(",");
    if (index > 0) {
      String basicPart = data.substring(0, index);
      int equalsIndex = basicPart.indexOf("=");
      if (equalsIndex > 0) {
        // Only the segment before the first comma is passed, and the return value is not needed
        // because data is cut past that segment.
        updateBasicData(basicPart);
        // skip the consumed basic data part
        data = data.substring(index + 1);
        index = data.indexOf(",");
      }
      if (index > 0) {
        String account = data.substring(0, index).trim();
        if (account.length() == 0) {
          throw new IllegalArgumentException("no account was defined");
        }
        setAccount(account);

        String sql = data.substring(index + 1).trim();
        if (sql.length() == 0) {
          throw new IllegalArgumentException("no sql was defined");
        }
        setSql(sql);
      }
      else {
        throw new IllegalArgumentException("no sql or account was defined");
      }
    }
    else {
      throw new IllegalArgumentException("no sql and account was defined");
    }
  }

  public MaskColumn getMaskColumn() {
    StringMask mask = new StringMask();

    updateColumnName(mask);

    return mask;
  }

  public String getPattern() {
    return "";
  }

  public String getType() {
    return "sql";
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  /**
   * Copies text up to each '[', and replaces a bracketed integer n with {n-1}, so "b=[2]" becomes
   * "b={1}". Non-numeric bracket contents are kept verbatim, and after a '[' with no closing ']'
   * the rest is appended unchanged.
   */
  public String getMessageFormatPattern(String sql) {
    StringBuffer buffer = new StringBuffer();
    String data = sql;
    int index = data.indexOf("[");

    while (index >= 0) {
      if (index > 0) {
        buffer.append(data.substring(0, index));
        data = data.substring(index);
        index = 0;
      }

      // Searching from index + 2 requires at least one character between the brackets.
      int closeIndex = data.indexOf("]", index + 2);
      if (closeIndex > 0) {
        String numberText = data.substring(index + 1, closeIndex);

        try {
          final int num = Integer.parseInt(numberText);
          buffer.append(new StringBuilder("{").append(num - 1).append("}").toString());
        }
        catch (Exception ex) {
          buffer.append(data.subSequence(index, closeIndex + 1));
        }
        data = data.substring(closeIndex + 1);
      }
      else {
        // no closing bracket: the rest is appended as is
        break;
      }

      index = data.indexOf("[");

    }
    buffer.append(data);
    return buffer.toString();
  }

  public DataPatternTransformer getDataTransformer() {
    String query = getSql();
    query = getMessageFormatPattern(query);
    // In java.text.MessageFormat syntax a lone single quote opens a quoted section, while ''
    // stands for one literal quote.
    query = ZalmerioUtil.replaceAll(query, "'", "''");
    return new SqlDataTransformer(getAccount(), query, getColumnIndex());
  }

}
