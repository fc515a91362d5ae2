/*
 * Keeps three long query-timing settings and converts them to and from a QueryTimeConfiguration
 * XML element, with setConfiguration reading the attributes into the fields and getConfiguration
 * writing the fields back out.
 */
package zalmerio.eye.site.widgets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class QueryTimeConfiguration {
  public static final String QUERY_TIME_CONFIGURATION_TAG = "QueryTimeConfiguration";
  public static final String QUERY_TIME_RANGE_ATT = "queryTimeRange";
  public static final String EXECUTION_FREQUENCY_ATT = "executionFrequency";
  public static final String EXPIRATION_PERIOD_ATT = "expirationPeriod";
  
  protected long queryTimeRange;
  protected long executionFrequency;
  protected long expirationPeriod;
  
  /**
   * The range attribute is read with a default of 0, and only a nonzero range causes the other two
   * attributes to be read; e.g. queryTimeRange="0" with executionFrequency="5" leaves all three
   * fields unchanged.
   */
  public void setConfiguration(Element elem) {
    long queryTimeRange = XMLUtil.getAttribute(elem, QUERY_TIME_RANGE_ATT, 0);
    if(queryTimeRange != 0) {
      this.queryTimeRange = queryTimeRange;
      this.executionFrequency = XMLUtil.getAttribute(elem, EXECUTION_FREQUENCY_ATT, 0);
      this.expirationPeriod = XMLUtil.getAttribute(elem, EXPIRATION_PERIOD_ATT, 0);
    }
  }
  
  /**
   * All three fields are written, zeros included, so a never-set configuration serializes with a
   * range of "0", which setConfiguration then ignores.
   */
  public Element getConfiguration(Document doc) {
    Element elem = doc.createElement(QUERY_TIME_CONFIGURATION_TAG);
    elem.setAttribute(QUERY_TIME_RANGE_ATT, String.valueOf(queryTimeRange));
    elem.setAttribute(EXECUTION_FREQUENCY_ATT, String.valueOf(executionFrequency));
    elem.setAttribute(EXPIRATION_PERIOD_ATT, String.valueOf(expirationPeriod));
    return elem;
  }

  public long getQueryTimeRange() {
    return queryTimeRange;
  }

  public void setQueryTimeRange(long queryTimeRange) {
    this.queryTimeRange = queryTimeRange;
  }

  public long getExecutionFrequency() {
    return executionFrequency;
  }

  public void setExecutionFrequency(long executionFrequency) {
    this.executionFrequency = executionFrequency;
  }

  public long getExpirationPeriod() {
    return expirationPeriod;
  }

  public void setExpirationPeriod(long expirationPeriod) {
    this.expirationPeriod = expirationPeriod;
  }
}
