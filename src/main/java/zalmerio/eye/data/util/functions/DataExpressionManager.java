/*
 * Loads expression templates from XML files kept in two directory trees under the configured root,
 * one for user templates and one for system templates, each with a subdirectory per group.
 * getTemplatesForGroup gathers every file of one group from both trees and sorts them by priority
 * and name. getTemplatebyId resolves a single id, searching the user tree before the system tree.
 * Both go through the File overload, which parses the XML, lets the template configure itself from
 * the root element, and returns null instead of throwing. Instances hold no state, so getInstance
 * returns a new one on each call.
 */
package zalmerio.eye.data.util.functions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class DataExpressionManager {
    
    protected static final Logger log = Logger.getLogger(DataExpressionManager.class);
    
    public static final Comparator templatesComparator = new TemplateComparator();
    
    public static final String TEMPLATES_SYSTEM_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/system/templates/";
    
    public static final String TEMPLATES_USER_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/functions/user/templates/";
    
    public static synchronized DataExpressionManager getInstance() {
        return new DataExpressionManager();
    }

    /**
     * A null group lists the tree roots themselves. Subdirectories and files that do not parse are
     * skipped. The list is not deduplicated, so an id present in both trees appears twice.
     */
    public DataExpressionTemplate[] getTemplatesForGroup(String group) {
        if (group == null) {
            group = "";        
        }
        ArrayList al = new ArrayList();
        File ddir =  new File(TEMPLATES_USER_PATH + group);
        if (ddir.exists()) {
            File[] ffiles = ddir.listFiles();            
            DataExpressionTemplate area = null;
            for (int f = 0; f < ffiles.length; f++) {
                if (!ffiles[f].isFile()) {
                    continue;
                }
                area = getTemplatebyId(ffiles[f]);
                if (area == null) {
                    continue;
                }
                area.setGroup(group);
                al.add(area);
            }
        }
        ddir =  new File(TEMPLATES_SYSTEM_PATH + group);
        if (ddir.exists()) {
            File[] files = ddir.listFiles();            
            DataExpressionTemplate area = null;
            for (int n = 0; n < files.length; n++) {
                if (!files[n].isFile()) {                    
                    continue;
                }                
                area = getTemplatebyId(files[n]);
                if (area == null) {
                    continue;
                }
                area.setGroup(group);
                al.add(area);
            }        
        }
        DataExpressionTemplate[] templates = (DataExpressionTemplate[])al.toArray(new DataExpressionTemplate[al.size()]);
        // Sorting decides the final order, not the user-before-system order in which the files
        // were collected.
        if (templates.length > 1) {
            Arrays.sort(templates, templatesComparator);
        }
        return templates;
    }
    
    public DataExpressionTemplate getTemplatebyId(String id) {
        return getTemplatebyId(id, null);
    }

    /**
     * With id "sum" and no group, the lookup tries user/sum.xml, then sum.xml in each user group
     * directory in listing order, and only then the same two steps under the system tree. The
     * first hit wins, so a user template hides a system one with the same id. An empty group
     * behaves like null for the path but does not trigger the group-directory search.
     */
    public DataExpressionTemplate getTemplatebyId(String id, String group) {
        String dir = group != null && group.length() != 0 ? group + "/" : "";
        DataExpressionTemplate area = null;
        File f = new File(TEMPLATES_USER_PATH + dir + id + ".xml");
        if (f.exists()) {
            // A template found at a tree root gets no group assigned here.
            area = getTemplatebyId(f);
        } else if (group == null) {
            // no group given: look in every group directory
            f =  new File(TEMPLATES_USER_PATH);
            if (f.exists()) {
                File[] files = f.listFiles();            
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        continue;
                    }
                    f = new File(files[i], id + ".xml");
                    if (f.exists()) {
                        area = getTemplatebyId(f);
                        // A file that fails to parse does not stop the search in the remaining
                        // group directories.
                        if (area == null) {
                            continue;
                        }
                        area.setGroup(files[i].getName());
                        break;
                    }
                }                
            }
        }
        if (area == null) {
            f = new File(TEMPLATES_SYSTEM_PATH + dir + id + ".xml");
            if (f.exists()) {
                area = getTemplatebyId(f);
            } else if (group == null) {
                f =  new File(TEMPLATES_SYSTEM_PATH);
                if (f.exists()) {
                    File[] files = f.listFiles();            
                    for (int i = 0; i < files.length; i++) {
                        if (!files[i].isDirectory()) {
                            continue;
                        }
                        f = new File(files[i], id + ".xml");
                        if (f.exists()) {
                            area = getTemplatebyId(f);
                            if (area == null) {
                                continue;
                            }
                            area.setGroup(files[i].getName());
                            break;
                        }
                    }                
                }
            }
        }
        // An explicitly given group overrides the directory name recorded during the search.
        if (area != null && group != null && group.length() > 0) {
            area.setGroup(group);
        }
        return area;
    }
    
    public DataExpressionTemplate getTemplatebyId(File f) {
        // Files named void.txt, in any letter case, are never parsed.
        if (f == null || !f.getAbsoluteFile().exists() || f.getName().equalsIgnoreCase("void.txt")) {
            return null;
        }
        try {    
            Document document = XMLUtil.parseXML(f.getAbsolutePath());
            if (document == null) {
                return null;
            }
            Element elem = document.getDocumentElement();
            if (elem == null) {
                return null;
            }
            DataExpressionTemplate area = new DataExpressionTemplate();
            area.setConfiguration(elem);            
            return area;
        } catch (Exception e) {
            // Parse and configuration errors are logged and reported as null, so callers treat
            // them like a missing file.
            log.error("Failed to load expression template with file " + f, e);
        }
        return null;
    }
    
    /**
     * Orders null first, then templates with a negative priority index, then those with a
     * non-negative index in ascending order, breaking ties by name. For priorities -1 "b", 2 "a"
     * and 0 "c" the order is b, c, a.
     */
    static class TemplateComparator implements Comparator {
        
        public int compare(Object o1, Object o2) {
            if (o1 == o2) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }            
            DataExpressionTemplate t1 = (DataExpressionTemplate)o1;
            DataExpressionTemplate t2 = (DataExpressionTemplate)o2;
            int pIndex1 = t1.getPriorityIndex();
            int pIndex2 = t2.getPriorityIndex();
            int result = 0;
            if (pIndex1 >= 0 && pIndex2 >= 0) {
                result = pIndex1 > pIndex2? 1 : pIndex1 == pIndex2? 0 : -1;
            } else if (pIndex1 >= 0) {
                result = 1;
            } else if (pIndex2 >= 0) {
                result = -1;
            }
            if (result == 0) {
                result = t1.getName().compareTo(t2.getName());
            }
            return result;
        }
    }    
}
