/*
 * Holds the shared state the log admin adapter matches against: a pattern inventory plus two
 * lists, in insertion order, one of handlers run on each request and one of path templates tested
 * against a file's name and folder. The list getters return the live lists, not copies.
 */
package zalmerio.eye.knowledge.log;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.knowledge.log.pattern.PatternInventory;
import zalmerio.eye.knowledge.log.template.InventoryPathInfo;

public class LogAdminInventory {
  protected PatternInventory patternInventory;
  protected ArrayList patternsHandlers = new ArrayList();
  protected ArrayList pathesHandlers = new ArrayList();

  /**
   * @return the patternInventory
   */
  public PatternInventory getPatternInventory() {
    return patternInventory;
  }

  /**
   * @param patternInventory
   *          the patternInventory to set
   */
  public void setPatternInventory(PatternInventory patternInventory) {
    this.patternInventory = patternInventory;
  }

  public List getPatternHandlers() {
    return patternsHandlers;
  }
  
  public void addPatternHandler(LogAdminHandler handler){
    patternsHandlers.add(handler);
  }

  public List getPathesHandlersList() {
    return pathesHandlers;
  }
  
  public InventoryPathInfo[] getPathesHandlers() {
    // Returns a new array, so later additions do not show up in it.
    return (InventoryPathInfo[]) pathesHandlers.toArray(new InventoryPathInfo[pathesHandlers.size()]);
  }
  
  public void addPathHandler(InventoryPathInfo info){
    pathesHandlers.add(info);
  }
}
