/*
 * Reads log configuration XML and groups log ids by the pattern text of their record builders, so
 * logs with identical patterns share one PatternToLogInfo. Two maps are kept in step:
 * patternsToLogs maps the joined pattern text to a group, and idstoPatterns maps a log id to its
 * group. addLog and removeLog change both maps under this object's lock. init scans the
 * configuration directory on a background thread, so the maps can stay empty for a while after it
 * returns. The two bulk readers hand out clones, while getPatternToLogInfo returns the stored
 * group itself.
 */
package zalmerio.eye;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;

public class PatternToLogManager
{
    /**
     * Read once per instance from the patternToLog.enable property, defaulting to true. When it is
     * false, init0 and every addLog overload return without changing anything.
     */
    protected boolean USE_LOG_PATTERN = Configuration.getInstance().getPropertiesManager().
            getPropertyAsBoolean("patternToLog.enable", true);
    protected HashMap patternsToLogs = new HashMap();
    protected HashMap idstoPatterns = new HashMap();
    /**
     * Directory that init0 scans; each .xml file in it is treated as one log's configuration.
     */
    protected File dir = new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf/").getAbsoluteFile();
    protected FileWatcher dirWatcher = new FileWatcher(dir);
    public PatternToLogManager()
    {
    }
    public void init()
    {
        // Any Throwable from the scan is swallowed, so a failed startup scan leaves the maps
        // partly filled or empty with no report.
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    init0();
                } catch (Throwable e) {}
            }
        }).start();
    }
    /**
     * Returns early when the feature is off, the directory is missing, or listFiles gives null
     * (not a directory, or an I/O error).
     */
    public synchronized void init0()
    {
        if (!USE_LOG_PATTERN || !dir.exists())
            return;
        File files[] = dir.listFiles();
        if (files == null)
            return;
        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];
            String name = file.getName();
            // The file name minus ".xml" becomes the log id, so "web.xml" maps to "web". A file
            // named exactly ".xml" is skipped by the length check.
            if (!name.endsWith(".xml") || name.length() <= 4)
                continue;
            name = name.substring(0, name.length() - 4);
            addLog(name, file);
        }
    }
    /**
     * Values are cloned so that callers changing id lists cannot reach the shared groups; a null
     * clone is left out.
     */
    public synchronized PatternToLogInfo[] getPatternsToLogsArr()
    {
        ArrayList list = new ArrayList();
        for (Iterator iterator = patternsToLogs.values().iterator(); iterator.hasNext();)
        {
            PatternToLogInfo info = (PatternToLogInfo)iterator.next();
            info = (PatternToLogInfo) info.clone();
            if (info != null)
                list.add(info);
        }

        return (zalmerio.eye.PatternToLogInfo[])list.toArray(new PatternToLogInfo[list.size()]);
    }
    /**
     * Keys are the joined pattern strings, and values are cloned groups.
     */
    public synchronized HashMap getPatternsToLogs()
    {
        HashMap map = new HashMap();
        for (Iterator iterator = patternsToLogs.entrySet().iterator(); iterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
            PatternToLogInfo info = (PatternToLogInfo)entry.getValue();
            info = (PatternToLogInfo) info.clone();
            if (info != null)
                map.put(entry.getKey(), info);
        }

        return map;
    }
    /**
     * Builds the path from SiteManagment.LOGS_CONF_DIR rather than from dir. When that file is
     * missing, nothing happens and any existing mapping for logId is kept.
     */
    public synchronized void addLog(String logId)
    {
        if (!USE_LOG_PATTERN)
            return;
        String file = (new StringBuilder()).append(SiteManagment.LOGS_CONF_DIR).append(
                logId).append(".xml").toString();
        File f = (new File(file)).getAbsoluteFile();
        if (f.exists())
        {
            addLog(logId, f);
        }
    }
    /**
     * Unmaps logId before parsing. A file that fails to parse, has no root, or yields no usable
     * patterns therefore leaves the log unmapped, and exceptions are dropped.
     */
    public synchronized void addLog(String logId, File file)
    {
        if (USE_LOG_PATTERN)
        {
            try
            {
                removeLog(logId);
                Document doc = XMLUtil.parseXML(file.getAbsolutePath());
                if (doc != null)
                {
                    Element elem = doc.getDocumentElement();
                    if (elem != null)
                        addLog(logId, elem);
                }
            }
            catch (Exception e) {}
        }
    }
    /**
     * Only the two listed builder class keys that also have a MultiPatternsParser child are
     * grouped; anything else returns without touching the maps.
     */
    public synchronized void addLog(String logId, Element elem)
    {
        if (!USE_LOG_PATTERN)
            return;
        Element builderElem = XMLUtil.getElementByTagName(elem, "RecordBuilder");
        if (builderElem == null)
            return;
        String classKey = XMLUtil.getAttribute(builderElem, "classKey", "");
        if (!classKey.equals("zalmerio.eye.data.log.LogRecordBuilder") && !classKey.equals(
                "zalmerio.eye.data.xml.XMLRecordBuilder"))
            return;
        Element multiPatternElem = XMLUtil.getElementByTagName(builderElem, "MultiPatternsParser");
        if (multiPatternElem == null)
            return;
        // Joins each PatternsParser's zalmerioPattern attribute with newlines, so attributes "{a}"
        // and "{b}" give "{a}\n{b}". A missing attribute adds an empty string.
        List list = XMLUtil.getElementsByTagName(multiPatternElem, "PatternsParser");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
        {
            if (i > 0)
                buffer.append("\n");
            Element e = (Element)list.get(i);
            String zalmerioPattern = XMLUtil.getAttribute(e, "zalmerioPattern", "");
            buffer.append(zalmerioPattern);
        }

        // An empty result, or the single pattern "{string}", is not grouped.
        if (buffer.length() == 0 || buffer.toString().equals("{string}"))
            return;
        String patterns = buffer.toString();
        // When logId already belongs to a group with the same text, nothing changes, and its mask
        // is not refreshed. When the text differs, logId leaves the old group. Unlike removeLog,
        // this path does not drop the old group from patternsToLogs when its list becomes empty.
        PatternToLogInfo info = (PatternToLogInfo)idstoPatterns.get(logId);
        if (info != null)
        {
            if (info.getPatterns().equals(patterns))
                return;
            info.getLogsIds().remove(logId);
        }
        RecordMask masker = null;
        // The mask comes from the root element, not from the builder element, and is tagged with
        // this log id.
        Element maskerElem = XMLUtil.getElementByTagName(elem, "RecordMask");
        if (maskerElem != null)
        {
            masker = new RecordMask();
            masker.setConfiguration(maskerElem);
            masker.setLogBrowserID(logId);
        }
        // An existing group for the same text is reused. Its builder element and mask stay those
        // of the log that created it, and the mask built above is discarded.
        info = (PatternToLogInfo)patternsToLogs.get(patterns);
        if (info == null)
        {
            info = new PatternToLogInfo();
            info.setLinearBuilderElem(builderElem);
            info.setPatterns(patterns);
            info.setMask(masker);
            patternsToLogs.put(patterns, info);
        }
        info.getLogsIds().add(logId);
        idstoPatterns.put(logId, info);
    }
    /**
     * A group is dropped from patternsToLogs when its last id leaves, so later lookups by that
     * pattern text find nothing.
     */
    public synchronized void removeLog(String logId)
    {
        if (idstoPatterns.containsKey(logId))
        {
            PatternToLogInfo info = (PatternToLogInfo)idstoPatterns.get(logId);
            if (info != null)
            {
                ArrayList list = info.getLogsIds();
                list.remove(logId);
                if (list.size() == 0)
                    patternsToLogs.remove(info.getPatterns());
            }
            idstoPatterns.remove(logId);
        }
    }
    /**
     * Not synchronized, and it returns the live shared group, so changes made by callers affect
     * the maps' contents.
     */
    public PatternToLogInfo getPatternToLogInfo(String logId)
    {
        return (PatternToLogInfo)idstoPatterns.get(logId);
    }
}
