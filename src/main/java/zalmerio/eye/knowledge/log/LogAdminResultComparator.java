package zalmerio.eye.knowledge.log;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator which build order to templates, accuracy is most important.
 */
public class LogAdminResultComparator implements Comparator, Serializable {
  static final long serialVersionUID = -4503990066668889259L;

  /**
   * Sort in order biggest to least.
   */
  public int compare(Object o1, Object o2) {
    // Objects that are not LogAdminResults are ordered by the difference of their hash codes.
    if (o1 == o2)
      return 0;
    if (o1 == null)
      return 1;
    if (o2 == null)
      return 1;
    if ((o1 instanceof LogAdminResult) && (o2 instanceof LogAdminResult)) {
      LogAdminResult r1 = (LogAdminResult) o1;
      LogAdminResult r2 = (LogAdminResult) o2;
      return compare(r1, r2);
    }
    return o1.hashCode() - o2.hashCode(); }

  
  /**
   * The ranking keys, in order: the date preference, accuracy (descending, with -1 last), results
   * with a template ahead of those without, line accuracy (descending), column count (descending),
   * then source name. For example, accuracies 80 and 60 give 60 - 80 = -20, which returns -1, so
   * 80 comes first.
   */
  public int compare(LogAdminResult r1, LogAdminResult r2){
    
    if(r1.isUseDate() != r2.isUseDate() && (r1.getAccuracyLevel() > 20.) && (r2.getAccuracyLevel() > 20.)
            && (r1.getZalmerioPattern() != null) && (r2.getZalmerioPattern() != null)){
      // both templates result gives more than 20% accuracy and both are zalmerio patterns 
      // and one of them contains {date} token and second one not, we should prefer one with date
     return r1.isUseDate() ? -1 : 1;
    }
    
    if(r2.getAccuracyLevel() == -1)
      return (r1.getAccuracyLevel() == -1)? 0 : -1;
    if(r1.getAccuracyLevel() == -1)
      return  1;
    double result = r2.getAccuracyLevel() - r1.getAccuracyLevel();
    if(result != 0)
      return (result > 0)? 1: -1; // in other case we need to sort in descending order
    
      
    // This is a reference comparison, and it decides only when exactly one of the two templates is
    // null.
    if(r1.getXmlLogTemplate() != r2.getXmlLogTemplate()){
      if(r1.getXmlLogTemplate() == null)
        return 1;
      if(r2.getXmlLogTemplate() == null)
        return -1;
    }
    
    
    result = r2.getAccuracyLinesLevel() - r1.getAccuracyLinesLevel();
    if(result != 0)
      return (result > 0)? 1: -1; // in other case we need to sort in descending order
    
    result = r2.getNumColumns() - r1.getNumColumns();
    if(result != 0)
      return (result > 0)? 1: -1; // in other case we need to sort in descending order
    
    
    String source1 = r1.getSourceName();
    String source2 = r2.getSourceName();
    if(source1 == source2)
      return 0;
    if(source1 == null)
      return 1;
    if(source2 == null)
      return -1;
    if(source1.equals(source2))
      return 0;
    
    // Between different non-null source names, a result from "Automatic Suggestion" sorts after
    // the other one.
    if(source2.equals("Automatic Suggestion"))
      return -1;
    return 1;
    
    
  }
  
}
