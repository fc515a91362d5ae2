/*
 * Gives admin code static read and write access to the file-based log source behind a
 * LogBrowsingManager, holding no state beyond its logger. Most methods walk one chain: the
 * manager's linear data builder yields an XMLElementDataSource, and its inner LogDataSource is
 * checked for MultiFilesDataSource, or ZipMultiFilesDataSource, before a setting is read or
 * changed. When that check fails, they return a neutral default such as "", null, an empty list or
 * true. The record readers rewind a source the manager keeps and then put its saved position back.
 * Parser, transformer and virtual-column access goes instead through the default linear data
 * builder's XMLRecordBuilder.
 */
package zalmerio.eye.admin.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.virtual.VirtualColumnsBuilder;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.files.FileDSHeaderBuilder;
import zalmerio.eye.data.log.files.MultiFileLocationInfo;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.data.xml.ElementPatternsParser;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.eye.util.XMLUtil;

/**
 * Every method that casts the builder's data source to XMLElementDataSource needs it to be one;
 * otherwise a ClassCastException is thrown, except in readLines, which catches it.
 */
public class XMLLogAdminHelper {

    /**
     * Used by readLines, getFirstElementRecord and getElementPatternsParser to report failures
     * they swallow rather than rethrow.
     */
    private static Logger log = Logger.getLogger(XMLLogAdminHelper.class);

    /**
     * Returns the multi-file source's location list as that source gives it; any other inner
     * source, or none, yields a new empty ArrayList.
     */
    public static final ArrayList getLogLocations(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource)
            return ((MultiFilesDataSource)lgds).getLocationsInfoList();
        else
            return new ArrayList();
    }
    
    /**
     * Does nothing when the inner source is not multi-file, so the caller gets no sign of whether
     * the directory was applied.
     */
    public static final void setLogDirectory(LogBrowsingManager manager, String directory) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            ((MultiFilesDataSource)lgds).setDirectory(directory);
        }
    }

    public static final String getLogDirectory(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        // Only the first location entry is consulted: with entries under /a and /b the result is
        // /a. Returns "" when there are no locations, the first entry is null, or it has no name
        // expression.
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            ArrayList locationList = ((MultiFilesDataSource)lgds).getLocationsInfoList();
            if(locationList != null && locationList.size() != 0) {
                MultiFileLocationInfo info = (MultiFileLocationInfo)locationList.get(0);
                NameExpression nexpr = info == null ? null : info.getNexpr();
                if(nexpr == null) return "";
                return nexpr.getDirectory();
            }
            return "";
        }else 
            return "";
    }
    /**
     * Builds a new list holding each location's name expression in location order, so index i here
     * matches index i of getLogLocations.
     */
    public static final ArrayList getLogNexprList(LogBrowsingManager manager) {
        ArrayList nexprList = new ArrayList();
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            ArrayList locationList = ((MultiFilesDataSource)lgds).getLocationsInfoList();
            if(locationList != null && locationList.size() != 0) {
                for(int i= 0; locationList != null && i < locationList.size() ; i++ ) {
                        nexprList.add(i,((MultiFileLocationInfo)locationList.get(i)).getNexpr());
                }
                return nexprList;
            }
            return nexprList;
        }else 
            return new ArrayList();
    }
    /**
     * A source that is not multi-file reports true.
     */
    public static boolean isDynamicFiles(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            return ((MultiFilesDataSource)lgds).isDynamicFile();
        } else
            return true;
    }
    /**
     * Null stands for a source that is not multi-file.
     */
    public static AuthenticationAccount getAuthenticationAccount(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            return ((MultiFilesDataSource)lgds).getAuthAcc();
        } else
            return null;
    }
    /**
     * Like setLogDirectory, this is a silent no-op for a source that is not multi-file.
     */
    public static void setAuthenticationAccount(LogBrowsingManager manager,AuthenticationAccount authAcc) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            ((MultiFilesDataSource)lgds).setAuthAcc(authAcc);
        }
    }
    /**
     * Defaults to true, as isDynamicFiles does, when the inner source is not multi-file.
     */
    public static boolean isSortByLastUpdate(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            return ((MultiFilesDataSource)lgds).isSortByLastUpdate();
        } else
            return true;
    }
    /**
     * Returns 0 only when there is no inner source; a non-null inner source is cast straight to
     * MultiFilesDataSource with no type check, so a multi-file source is expected whenever one is
     * present.
     */
    public static int fileBehavior(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null) {
            return ((MultiFilesDataSource)lgds).getFileBehavior();
        } else
            return 0;
    }
    public static String getFileSizeOp(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            // getFileSizeOp and getFileSize read the same NumberFilter from the file filter
            // configuration, one taking its operation and the other its string value; "" is
            // returned for a missing configuration or filter.
            String fileSizeOp = "";
            if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null){
                NumberFilter numberFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getNumberFilter();
                if(numberFilter != null) fileSizeOp = numberFilter.getOperation();
            }
            return fileSizeOp;
        } else
            return "";
    }
    public static String getFileSize(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            String fileSize = "";
            if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null){
                NumberFilter numberFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getNumberFilter();
                if(numberFilter != null) fileSize = numberFilter.getStringValue();
            }
            return fileSize;
        } else
            return "";
    }
    public static String getFilesLimit(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            String filesLimitStr = "";
            if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null){
                int filesLimit = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getFilesLimit();
                // -1 marks an unset limit and becomes "", while any other value is printed as is:
                // a limit of 200 gives "200" and 0 gives "0".
                if(filesLimit !=  -1) filesLimitStr = Integer.toString(filesLimit);
            }
            return filesLimitStr;
        } else
            return "";
    }
    /**
     * Null when the source is not multi-file, has no file filter configuration, or that
     * configuration has no date filter.
     */
    public static DateFilter getDateFilter(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            DateFilter dateFilter = null;
            if(((MultiFilesDataSource)lgds).getFileFilterConfiguration() != null){
                dateFilter = ((MultiFilesDataSource)lgds).getFileFilterConfiguration().getDateFilter();
            }
            return dateFilter;
        } else
            return null;
    }
    
    /**
     * Writes directoryList[i] into the i-th name expression of the source, in place, so the list
     * must be ordered as getLogDirectoryList returns it.
     */
    public static final void setLogDirectoryList(LogBrowsingManager manager, ArrayList directoryList) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (ds != null && lgds instanceof MultiFilesDataSource) {
            ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
            // Nothing changes when either list is null or the sizes differ: three directories for
            // two expressions are ignored entirely.
            if( nexprList != null && directoryList != null && directoryList.size() == nexprList.size()) {
                for(int i =0; i < nexprList.size();i++ ) {
                    ((NameExpression)nexprList.get(i)).setDirectory((String)directoryList.get(i));
                }
            }
        }
    }

    
    /**
     * Collects one directory per name expression, in list order, so the result lines up index by
     * index with setLogDirectoryList.
     */
    public static final ArrayList getLogDirectoryList(LogBrowsingManager manager) {
        ArrayList logDirectoryList = new ArrayList();
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (ds != null && lgds instanceof MultiFilesDataSource) {
            ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
            for(int i =0; i < nexprList.size();i++ ) {
                logDirectoryList.add(i,((NameExpression)nexprList.get(i)).getDirectory());
            }
            return logDirectoryList;
        }
        return logDirectoryList;
    }

    /**
     * Merges the zalmerio patterns of all name expressions, keeping first-seen order and dropping
     * repeats.
     */
    public static final List getLogFilesPattern(LogBrowsingManager manager) {
        List patternsList = new ArrayList();
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (ds != null && lgds instanceof MultiFilesDataSource) {
            ArrayList nexprList = ((MultiFilesDataSource)lgds).getNameExpressionList();
            for(int i = 0; nexprList != null && i < nexprList.size(); i++ ) {
                NameExpression nexp = (NameExpression) nexprList.get(i);
                // Null expressions and expressions with no patterns are skipped.
                if(nexp != null && nexp.getZalmerioPatternList() != null && nexp.getZalmerioPatternList().size() > 0) {
                    List list = nexp.getZalmerioPatternList();
                    for(int j = 0; list != null && j < list.size(); j++) {
                        String pattern = (String)list.get(j);
                        // The contains check removes duplicates across expressions: expressions
                        // with [a, b] and [b, c] give [a, b, c].
                        if(!patternsList.contains(pattern)) patternsList.add(pattern);
                    }
                }
            }
            return patternsList;
        }
        return new ArrayList();
    }
    /**
     * Only the zip variant of the multi-file source carries a password; every other source gets
     * "".
     */
    public static final String getZipPassword(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        if (ds != null && lgds instanceof ZipMultiFilesDataSource) {
            return ((ZipMultiFilesDataSource)lgds).getZipPassword();
        }
        return "";
    }

    /**
     * Reads up to number raw records from the start of the inner multi-file source, turning XML
     * elements into text through XMLUtil and other values through toString. A number of 0 or less
     * gives an empty array.
     */
    public static final String[] readLines(LogBrowsingManager manager, int number) {
        ArrayList list = new ArrayList();
        try {
            MultiFilesDataSource ds = ((XMLElementDataSource) manager.getLinearDataBuilder().
                                                              getDataSource()).
                getDataSource();
            DataReference ref = ds.getRef();
            // The position is saved before goStart rewinds the source; without the later restore,
            // the next read of this source would continue after the last record taken here.
            ds.goStart();
            for (int i = 0; i < number; i++) {
                DataSourceResult result = ds.next();
                // A null result means the source is exhausted, so fewer than number lines may come
                // back.
                if(result == null) break;
                if (result.getValue() instanceof Element) {
                    String xml = XMLUtil.getXml((Element) result.getValue(), true);
                    if(xml != null) list.add(xml);
                } else {
                    list.add(result.getValue().toString());
                }
            }
            // With no saved reference, the source is left just after the records read here.
            if (ref != null)
                ds.goToByRef(ref);
        } catch (Throwable t) {
            log.error(t);
        }
        return (String[]) list.toArray(new String[list.size()]);
    }
    public static final String getTagName(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        // "" is returned only when the builder holds no data source at all.
        if(ds != null) return ds.getElementTagName();
        return "";
    }
    /**
     * Uses the rewind-and-restore steps of readLines, but on the XMLElementDataSource itself and
     * for a single record.
     */
    public static final String getFirstElementRecord(LogBrowsingManager manager){
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        try {
            DataReference ref = ds.getRef();
            ds.goStart();
            DataSourceResult result = ds.next();
            // The position is put back before the record is converted, so a failure inside
            // XMLUtil.getXml cannot leave the source rewound.
            if (ref != null)
                ds.goToByRef(ref);
            // A missing record, a null serialization or any caught exception all produce "".
            if(result != null) {
                if (result.getValue() instanceof Element) {
                    String xml = XMLUtil.getXml((Element) result.getValue(), true);
                    if(xml != null) return xml;
                    return "";
                } else {
                    return result.getValue().toString();
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            log.error("Failed to read First element record",e);
        }
        return "";
    }
    public static final boolean isFilesExists(LogBrowsingManager manager){
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        // The result is true only for a non-empty array of files.
        File[] files =  ds.getDataAsFiles();
        if(files.length > 0)
            return true;
        else
            return false;
    }
    /**
     * Reaches the parser through getDefaultLinearDataBuilder rather than getLinearDataBuilder; its
     * records builder's record builder must be an XMLRecordBuilder. With toCopy the caller gets a
     * clone instead of the parser in use, and a failed clone is logged and returns null.
     */
    public static final ElementPatternsParser getElementPatternsParser(LogBrowsingManager manager, boolean toCopy) {
        XMLRecordBuilder builder = (XMLRecordBuilder)((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).
            getLinearRecordsBuilder().getLinearRecordBuilder();
        if(toCopy) {
            try {
                return (ElementPatternsParser) builder.getElementPatternsParser().clone();
            }catch(CloneNotSupportedException e) {
                log.error("Failed to clone ElementPatternsParser",e);
                return null;
            }
        }else
            return builder.getElementPatternsParser();
    }

    /**
     * Same builder chain as getElementPatternsParser, with no copy made.
     */
    public static XMLRecordBuilder getXMLRecordBuilder(LogBrowsingManager manager) {
        return (XMLRecordBuilder) ((DefaultLinearDataBuilder) manager.getDefaultLinearDataBuilder()).
                    getLinearRecordsBuilder().getLinearRecordBuilder();
    }

    /**
     * Prefers the record builder's own transformer and falls back to the transformer of the parser
     * in use; null is returned when neither place supplies one.
     */
    public static VirtualColumnsBuilder getVirtualColumnsBuilder(LogBrowsingManager manager) {
        XMLRecordBuilder recBuilder = getXMLRecordBuilder(manager);
        if (recBuilder == null)
            return null;
        DataPatternTransformer tran = recBuilder.getTransformer();
        if (tran == null) {
            // Passing false hands over the parser in use rather than a clone.
            ElementPatternsParser parser = getElementPatternsParser(manager, false);
            if (parser == null)
                return null;
            tran = parser.getTransformer();
        }
        if (tran == null)
            return null;
        // A new builder is made on each call and filled from the transformer together with the
        // manager's record mask.
        VirtualColumnsBuilder builder = new VirtualColumnsBuilder();
        builder.buildFromTransformer(tran, manager.getRecordMask());
        return builder;
    }
    public static FileDSHeaderBuilder getHeaderBuilder(LogBrowsingManager manager) {
        XMLElementDataSource ds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource lgds = ds.getDataSource();
        // Null stands for a source that is not multi-file.
        if (lgds != null && lgds instanceof MultiFilesDataSource) {
            return ((MultiFilesDataSource)lgds).getHeaderBuilder();
        }
        return null;
    }
    /**
     * Wraps one file pattern and one zalmerio pattern in single-item lists to form one
     * NameExpression under the given directory, then passes it with the multi-file source to
     * LogAdminHelper.addNewLogNexpr. A source that is not multi-file is left unchanged.
     */
    public static final void updateLogDirectoryAndPattern(LogBrowsingManager manager, String directory, String pattern,String zalmerioPattern) {
        
        XMLElementDataSource xmlds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource ds = xmlds.getDataSource();
        if (ds != null && ds instanceof MultiFilesDataSource){
            ArrayList namePatternList = new ArrayList();
            namePatternList.add(pattern);
            ArrayList zalmerioNamePatternList = new ArrayList();
            zalmerioNamePatternList.add(zalmerioPattern);
            NameExpression nexpr = new NameExpression(directory, namePatternList, zalmerioNamePatternList);
            LogAdminHelper.addNewLogNexpr((MultiFilesDataSource)ds,nexpr);
        }
    }
    /**
     * Inputs are aligned by index: patterns[i], zalmerioPatterns[i] and dynamicTypes[i] together
     * describe one expression, and all of them share the same directory.
     */
    public static final void updateLogDirectoryAndPatterns(LogBrowsingManager manager, String directory, List patterns,List zalmerioPatterns,int [] dynamicTypes) {
                
        XMLElementDataSource xmlds = (XMLElementDataSource) manager.getLinearDataBuilder().getDataSource();
        LogDataSource ds = xmlds.getDataSource();
        // Every check must pass or nothing changes: three patterns with three zalmerio patterns
        // but two dynamic types are rejected as a whole, as is an empty pattern list.
        if (ds != null && ds instanceof MultiFilesDataSource && patterns != null && patterns.size() >0 && zalmerioPatterns != null && zalmerioPatterns.size() == patterns.size() && dynamicTypes != null && dynamicTypes.length == patterns.size()){
            String pattern = null;
            for(int i = 0; i < patterns.size();i++) {
                pattern  = (String)patterns.get(i);
                ArrayList namePatternList = new ArrayList();
                namePatternList.add(pattern);
                String zalmerioPattern = (String)zalmerioPatterns.get(i);
                ArrayList zalmerioNamePatternList = new ArrayList();
                zalmerioNamePatternList.add(zalmerioPattern);
                NameExpression nexpr = new NameExpression(directory,namePatternList,zalmerioNamePatternList); 
                nexpr.setLogDynamicType(dynamicTypes[i]);
                // the first expression replaces the existing ones, the rest are appended
                if(i == 0) {
                     // This overload takes the manager, while updateLogDirectoryAndPattern passes
                     // the multi-file source.
                     LogAdminHelper.addNewLogNexpr(manager, nexpr);
                } else {
                    LogAdminHelper.addLogNexpr(manager, nexpr);
                }
             }
        }
    }
}
