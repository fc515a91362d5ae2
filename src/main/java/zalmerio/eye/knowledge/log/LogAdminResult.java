package zalmerio.eye.knowledge.log;

import zalmerio.eye.knowledge.common.BasicKnowledgeResult;

/**
 * A candidate pattern or template for a log, together with the scores LogAdminResultComparator
 * ranks it by.
 */
public class LogAdminResult extends BasicKnowledgeResult {

  static final long serialVersionUID = 182639039944004018L;

  protected String zalmerioPattern;
  protected String xmlLogTemplate;
  protected String nameExpression;
  /**
   * Defaults to an empty string rather than null.
   */
  protected String sourceName = "";

  /**
   * -1 means not measured. The comparator sorts results like this after the measured ones.
   */
  protected double accuracyLevel = -1;
  protected double accuracyLinesLevel = -1;

  /**
   * Stays -1 until it is set from a record mask.
   */
  protected int numColumns = -1;
  
  protected boolean useDate = false;

  /**
   * @return the xmlLogTemplate
   */
  public String getXmlLogTemplate() {
    return xmlLogTemplate;
  }

  /**
   * @param xmlLogTemplate
   *          the xmlLogTemplate to set
   */
  public void setXmlLogTemplate(String xmlLogTemplate) {
    this.xmlLogTemplate = xmlLogTemplate;
  }

  /**
   * @return the zalmerioPattern
   */
  public String getZalmerioPattern() {
    return zalmerioPattern;
  }

  /**
   * @param zalmerioPattern
   *          the zalmerioPattern to set
   */
  public void setZalmerioPattern(String zalmerioPattern) {
    this.zalmerioPattern = zalmerioPattern;
  }

  /**
   * @return the nameExpression
   */
  public String getNameExpression() {
    return nameExpression;
  }

  /**
   * @param nameExpression
   *          the nameExpression to set
   */
  public void setNameExpression(String nameExpression) {
    this.nameExpression = nameExpression;
  }

  /**
   * @return the accuracyLevel
   */
  public double getAccuracyLevel() {
    return accuracyLevel;
  }

  /**
   * @param accuracyLevel
   *          the accuracyLevel to set
   */
  public void setAccuracyLevel(double accuracyLevel) {
    this.accuracyLevel = accuracyLevel;
  }

  /**
   * @return the sourceName
   */
  public String getSourceName() {
    return sourceName;
  }

  /**
   * @param sourceName
   *          the sourceName to set
   */
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  /**
   * @return the accuracyLinesLevel
   */
  public double getAccuracyLinesLevel() {
    return accuracyLinesLevel;
  }

  /**
   * @param accuracyLinesLevel
   *          the accuracyLinesLevel to set
   */
  public void setAccuracyLinesLevel(double accuracyLinesLevel) {
    this.accuracyLinesLevel = accuracyLinesLevel;
  }

  /**
   * @return the numColumns
   */
  public int getNumColumns() {
    return numColumns;
  }

  /**
   * @param numColumns
   *          the numColumns to set
   */
  public void setNumColumns(int numColumns) {
    this.numColumns = numColumns;
  }
  
  /**
   * Two results are equal when they share a non-null pattern, or share a non-null template, or
   * (see below) both lack either one.
   */
  public boolean equals(Object obj){
    if(obj == this)
      return true;
    if(!(obj instanceof LogAdminResult))
      return false;
    LogAdminResult result2 = (LogAdminResult)obj;
    
    if(zalmerioPattern != null && result2.zalmerioPattern != null){
      if(zalmerioPattern.equals(result2.zalmerioPattern))
        return true;
    }
    if(xmlLogTemplate != null && result2.xmlLogTemplate != null){
      if(xmlLogTemplate.equals(result2.xmlLogTemplate))
        return true;
    }
    
    // By this point, reference equality of both fields holds only when both results have a null
    // pattern and a null template.
    if(zalmerioPattern == result2.zalmerioPattern && xmlLogTemplate == result2.xmlLogTemplate)
      return true;
    
    
    return false;
  }
  
  /**
   * Hashes a non-empty pattern first, then a non-empty template, and otherwise falls back to the
   * superclass hash.
   */
  public int hashCode(){
    
    if(zalmerioPattern != null && zalmerioPattern.length() > 0)
      return zalmerioPattern.hashCode();
    if(xmlLogTemplate != null && xmlLogTemplate.length() > 0)
      return xmlLogTemplate.hashCode();
    
    return super.hashCode(); 
  }

  /**
   * @return the useDate
   */
  public boolean isUseDate() {
    return useDate;
  }

  /**
   * @param useDate the useDate to set
   */
  public void setUseDate(boolean useDate) {
    this.useDate = useDate;
  }
  
}
