/*
 * Answers a log admin request by collecting results from every pattern handler in the inventory.
 * When the request has a file, it also collects from every path template whose formats accept that
 * file. Results without a type get the factory's type, the combined results are sorted best-first
 * by LogAdminResultComparator, and only the first of each set of equal results is kept.
 * initWithFactory must run first, since every processing method reads the inventory it sets.
 */
package zalmerio.eye.knowledge.log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.knowledge.KnowledgeAdapter;
import zalmerio.eye.knowledge.KnowledgeAdapterFactory;
import zalmerio.eye.knowledge.KnowledgeAdapterResponse;
import zalmerio.eye.knowledge.common.BasicKnowledgeResult;
import zalmerio.eye.knowledge.log.template.InventoryPathInfo;
import zalmerio.eye.knowledge.log.template.TemplateLogAdminHandler;

/**
 * <code>KnowledgeAdapter</code> implementation for log admin requests.
 */
public class LogAdminKnowledgeAdapter extends KnowledgeAdapter {

  protected LogAdminInventory inventory = null;

  protected Comparator resultComparator = new LogAdminResultComparator();

  /**
   * Initializes with the factory and takes the inventory from it.
   */
  public void initWithFactory(KnowledgeAdapterFactory factory) {
    if (factory == null)
      return;
    super.initWithFactory(factory);
    // The cast requires a LogAdminKnowledgeAdapterFactory, and the inventory taken is the
    // factory's own object, shared by every adapter it creates.
    LogAdminKnowledgeAdapterFactory adminFactory = (LogAdminKnowledgeAdapterFactory) factory;
    inventory = adminFactory.getInventory();
  }

  /**
   * Looking for matchings for syntax through pattern handlers and path templates. Results are sorted
   * with the help of <code>LogAdminResultComparator</code> and duplicates are removed.
   * 
   * @return Response with all possible results
   * 
   * @see LogAdminResultComparator#compare(Object, Object)
   */
  public KnowledgeAdapterResponse processKnowledgeRequest(LogAdminRequest req) {
    KnowledgeAdapterResponse result = new KnowledgeAdapterResponse(getFactoryType());
    // request is an inherited field, separate from req; if either is null, the empty response is
    // returned.
    if (request == null || req == null)
      return result;
    String type = getFactoryType();

    File file = req.getFile();
    processKnowledgeRequestPatterns(req, result, inventory, type);

    // Templates need a file name and folder, so they are skipped when the request has no file.
    if (file != null) {
      processKnowledgeRequestTemplates(req, file, result, inventory, type);
    }

    List list = result.getResults(); // we need to process list and remove duplicates

    BasicKnowledgeResult[] results = (BasicKnowledgeResult[]) list.toArray(new BasicKnowledgeResult[list.size()]);
    // With zero or one result, nothing is sorted or de-duplicated.
    if (results.length > 1) {
      Arrays.sort(results, resultComparator);

      // removing duplicates
      HashSet set = new HashSet();

      ArrayList list1 = new ArrayList();

      // Equality comes from LogAdminResult.equals and hashCode, under which results sharing a
      // pattern or template string count as equal. Since the array is already sorted, the copy
      // kept is the one ranked highest.
      for (int i = 0; i < results.length; i++) {
        if (!set.contains(results[i])) {
          list1.add(results[i]);
          set.add(results[i]);
        }
      }
      result.setResults(list1);
      return result;
    }

    return result;
  }

  protected void processKnowledgeRequestPatterns(LogAdminRequest req, KnowledgeAdapterResponse result,
      LogAdminInventory inventory, String type) {
    List list = inventory.getPatternHandlers();
    for (int i = 0; i < list.size(); i++) {
      LogAdminHandler handler = (LogAdminHandler) list.get(i);

      LogAdminResult results[] = handler.processSyntax(sharedData, inventory, req);
      if (results == null)
        continue;
      for (int j = 0; j < results.length; j++) {
        // A null or empty type is replaced by the factory type, while a type set by the handler is
        // kept.
        if (results[j].getType() == null || results[j].getType().length() == 0) {
          results[j].setType(type);
        }
        result.addResult(results[j]);
      }

    }
  }

  protected void processKnowledgeRequestTemplates(LogAdminRequest req, File file,
      KnowledgeAdapterResponse result, LogAdminInventory inventory, String type) {
    InventoryPathInfo[] pathInfo = inventory.getPathesHandlers();
    for (int i = 0; i < pathInfo.length; i++) {
      boolean suc = false;
      // A template matches only if its name format parses the file name; a null name format or a
      // parse exception leaves it unmatched. The folder format is then tried only if it is present
      // and the file has a parent, so a bare name like app.log matches on its name alone.
      if (pathInfo[i].getNameFormat() != null) {
        try {
          suc = (pathInfo[i].getNameFormat().parse(file.getName()) != null);
        } catch (Exception e) {
        }
      }
      if (suc && pathInfo[i].getPathFormat() != null && file.getParentFile() != null) {
        try {
          suc = (pathInfo[i].getPathFormat().parse(file.getParentFile().getPath()) != null);
        } catch (Exception e) {
          suc = false;
        }
      }
      if (suc) {
        TemplateLogAdminHandler handler = pathInfo[i].getHandler();
        LogAdminResult results[] = handler.processSyntax(sharedData, inventory, req, pathInfo[i]);
        if (results == null)
          continue;
        for (int j = 0; j < results.length; j++) {
          if (results[j].getType() == null || results[j].getType().length() == 0) {
            results[j].setType(type);
          }
          result.addResult(results[j]);
        }
      }
    }
  }
  
  public DetectionLogAdminResponse[] processDetectionRequest(DetectionLogAdminRequest req){
    // Results are concatenated in handler order with no typing, sorting or de-duplication, and
    // null arrays from a handler are skipped.
    List list = inventory.getPatternHandlers();
    ArrayList result = new ArrayList();
    for (int i = 0; i < list.size(); i++) {
      LogAdminHandler handler = (LogAdminHandler) list.get(i);
       DetectionLogAdminResponse[] arr = handler.processDetectionRequest(req);
       if(arr != null)
         for(int j = 0; j < arr.length; j++)
           result.add(arr[j]);
    }
    
    return (DetectionLogAdminResponse[]) result.toArray(new DetectionLogAdminResponse[result.size()]);
    
  }

}
