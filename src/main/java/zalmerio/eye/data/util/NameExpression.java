/*
 * Matches file and directory names against configured name patterns under a base directory that
 * may itself contain pattern fields, and orders matched names by the values parsed from them.
 * Configuration comes from a constructor or from an XML element through setConfiguration. Either
 * way, the directory is set first, which computes rootPath and a per-depth directory parser. Then
 * the zalmerio pattern list is set, and then the name patterns, each of which becomes a
 * PatternsParserWrapper flagged for date and number fields. accept and acceptDirForDepth test
 * names against those parsers, optionally through a FileSourceFilter on the parsed fields. The
 * comparison methods parse names with every wrapper and rank them by parsed date, then by a
 * number, then by the remaining text fields.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.admin.converters.ConvertersHelper;
import zalmerio.eye.admin.converters.ZalmerioConverter;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.admin.parsers.ZalmerioParserException;
import zalmerio.eye.data.filters.FileSourceFilter;
import zalmerio.eye.util.ZalmerioUtil;

public class NameExpression  { 
    
    /**
     * Reports parse failures in setPatternList and buildPatternSetForDir. getLogger(getClass())
     * names the logger after the runtime class, so a subclass logs under its own name.
     */
    protected transient Logger log = Logger.getLogger(getClass());

    /**
     * These attribute and element names are shared by setConfiguration and getConfiguration, so
     * changing one changes both the XML that is read and the XML that is written.
     */
    public static final String DIRECTORY_ATT = "dir";
    
    public static final String PATTERN_TAG ="Pattern";

    public static final String DYNAMIC_TYPE_ATT ="LogDynamicType";
    
    public static final String DYNAMIC_TYPE_TO_DISPLAY_ATT ="LogDynamicTypeToDisplay";

    public static final String ZALMERIO_PATTERN_ATT ="ZalmerioPattern";

    public static final String NAME_EXP_TAG ="NameExpression";

    
    /**
     * Holds the directory text as given, before environment variables are replaced.
     * getConfiguration writes this unexpanded form back out.
     */
    String dirPath;
    /**
     * Set by buildPatternSetForDir. It is the whole expanded path when that path has no fields or
     * fails to parse. Otherwise it is the leading plain segments, each followed by "/".
     */
    String rootPath;

    /**
     * Parallel to zalmerioNamePatterns: entry i of each belongs to the same pattern.
     */
    List namePatterns;

    /**
     * Entry i is parsed in setPatternList only to decide whether name pattern i gets the number
     * flag. setConfiguration fills an entry with its name pattern when the attribute is empty.
     */
    List zalmerioNamePatterns;
    
    /**
     * setConfiguration joins the entries without a leading comma, so ["a","b"] gives "a,b". The
     * constructor gives ",a,b" for the same list.
     */
    String zalmerioNamePatternsStr;

    /**
     * Holds one wrapper per name pattern, in list order. It stays null until setPatternList runs,
     * and accept and both comparison methods index into it.
     */
    PatternsParserWrapper[] parsers;

    /**
     * When non-null, accept and acceptDirForDepth hand the parsed field values to this filter
     * instead of returning the plain match result.
     */
    protected FileSourceFilter fileFilter;
    
    protected int logDynamicType;
    
    protected int logDynamicTypeToDisplay ;
    
    /**
     * True only when the expanded directory parses and has at least one field.
     */
    boolean dirPattern;

	/**
	 * Holds one sub-pattern per ancestor path of the directory, root first, so position k matches
	 * a path with k+1 components. It is built only when the directory has fields.
	 * acceptDirForDepth dereferences it.
	 */
	PatternsParser dirParser;

    /**
     * Recomputed by every setPatternList call, so a value set through setIncludeNamePattern lasts
     * only until then.
     */
    protected boolean isIncludeNamePattern;
   
    /**
     * Both dynamic types start at 0. The empty directory strings leave dirPattern false and
     * dirParser null until setDirectory receives a non-empty path.
     */
    public NameExpression() {
        
        logDynamicType          = 0;
        logDynamicTypeToDisplay = logDynamicType;
        
        dirPath = "";
        rootPath = "";

        namePatterns = null;
        zalmerioNamePatterns = null;
        zalmerioNamePatternsStr = null;
        parsers = null;
        dirParser = null;
        isIncludeNamePattern = true;
    }

    /**
     * The zalmerio list is set before setPatternList because that method indexes it. The string
     * built here starts every entry with a comma: ["a","b"] gives ",a,b".
     */
    public NameExpression(String directory, List namePatternList, List zalmerioNamePatternList) {
        this();
        setDirectory(directory);
        setZalmerioPatternList(zalmerioNamePatternList);
        
        zalmerioNamePatternsStr = "";
        // The null check is part of the loop condition, so a null zalmerio list leaves the string
        // empty.
        for (int i = 0; (zalmerioNamePatterns != null && i < zalmerioNamePatterns.size()); i++) {
            String zalmerioPattern = (String)zalmerioNamePatterns.get(i);
            zalmerioNamePatternsStr += "," + zalmerioPattern;
        }
        
        setPatternList(namePatternList);
    }
    
    public NameExpression(String directory, List namePatternList, List zalmerioNamePatternList, int logDynamicState) {        
        this(directory, namePatternList, zalmerioNamePatternList);
        setLogDynamicType(logDynamicState);
    }
    
    /**
     * Chains through the four-argument constructor, so the display type is applied last, after the
     * pattern parsers are already built.
     */
    public NameExpression(String directory, List namePatternList, List zalmerioNamePatternList, int logDynamicState, int logDynamicStateToDisplay) {
        this(directory, namePatternList, zalmerioNamePatternList, logDynamicState);
        setLogDynamicTypeToDisplay(logDynamicStateToDisplay);
    }
   
    public void setConfiguration(Element elem) {
        // Cleared first because the pattern loop below appends to it.
        this.zalmerioNamePatternsStr = "";
        // DOM getAttribute returns "" for an absent attribute, and setDirectory ignores empty
        // input, so a missing dir attribute keeps the current directory state.
        setDirectory(elem.getAttribute(DIRECTORY_ATT));
        String dynamicTypeStr = elem.getAttribute(DYNAMIC_TYPE_ATT);
        
        // An absent or empty attribute gives 0. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException, which ends the method before any pattern is read.
        int dynamicType = dynamicTypeStr != null && dynamicTypeStr.length() > 0 ? Integer.parseInt(dynamicTypeStr) : 0;
        setLogDynamicType(dynamicType);
        
        String dynamicTypeToDisplayStr = elem.getAttribute(DYNAMIC_TYPE_TO_DISPLAY_ATT);
        
        int _dynamicTypeToDisplay = dynamicTypeToDisplayStr != null && dynamicTypeToDisplayStr.length() > 0 ? Integer.parseInt(dynamicTypeToDisplayStr) : 0;
        setLogDynamicTypeToDisplay(_dynamicTypeToDisplay);
        
        LinkedList namePatternList = new LinkedList();
        // This local list shadows the field of the same name. The field receives it only at
        // setZalmerioPatternList below.
        LinkedList zalmerioNamePatterns = new LinkedList();
        

        // getElementsByTagName searches all descendants in document order, not only direct
        // children, so nested Pattern elements are collected too.
        NodeList list = elem.getElementsByTagName(PATTERN_TAG);

        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element)list.item(i);
            // Reads the trimmed text of the element's first child, so each Pattern element needs a
            // text node as its first child.
            String namePattern = e.getFirstChild().getNodeValue().trim();
            namePatternList.add(namePattern);
            
            String zalmerioPattern = e.getAttribute(ZALMERIO_PATTERN_ATT);
                /* in case of no conversions */
            if (zalmerioPattern == null || zalmerioPattern.length() == 0) {
                zalmerioPattern = namePattern;
            }
            // The comma goes before every entry but the first. Patterns "a" and "b" give "a,b".
            zalmerioNamePatternsStr += i > 0 ? "," + zalmerioPattern : zalmerioPattern;
            zalmerioNamePatterns.add(zalmerioPattern);
        }

        // Must come before setPatternList, which reads the zalmerio list by the same index.
        setZalmerioPatternList(zalmerioNamePatterns);
        
        setPatternList(namePatternList);
    }
    
    /**
     * Inverse of setConfiguration. Requires namePatterns to be set, and the zalmerio list to have an
     * entry for each name pattern.
     */
    public Element getConfiguration(Document doc) {
        Element elem = doc.createElement(NAME_EXP_TAG);

        elem.setAttribute(NameExpression.DIRECTORY_ATT, getDirectory());
        elem.setAttribute(DYNAMIC_TYPE_ATT,  String.valueOf(getLogDynamicType()));
        elem.setAttribute(DYNAMIC_TYPE_TO_DISPLAY_ATT, String.valueOf(getLogDynamicTypeToDisplay()));
        
        // Adds one Pattern child per name pattern, in list order, so setConfiguration reads the
        // pairs back in the same order.
        for (int i = 0; i < namePatterns.size(); i++) {
            elem.appendChild(getPatternConfiguration(doc, i));
        }

        return elem;
    }

    /**
     * Writes the zalmerio pattern as an attribute even when it equals the name pattern. Re-reading
     * therefore yields the same pair, with the name pattern as the element text.
     */
    protected Element getPatternConfiguration(Document doc, int index) {            
            Element elem = doc.createElement(NameExpression.PATTERN_TAG);
            elem.setAttribute(NameExpression.ZALMERIO_PATTERN_ATT, zalmerioNamePatterns.get(index)
                    .toString());
            elem.appendChild(doc.createTextNode(namePatterns.get(index).toString()));
            return elem;
    }

    public void setDirectory(String dirPath) {
        // Null or empty input returns at once and keeps the previous dirPath, rootPath, dirPattern
        // and dirParser.
        if (dirPath == null || dirPath.length() == 0)
            return;
        String path = dirPath;
        if (path != null) {
            // Environment variables are expanded only for building the patterns. dirPath below
            // keeps the original text.
            path = ZalmerioUtil.replaceWithEnvVariables(path);
        }
        // Builds from the expanded path before dirPath is stored.
        buildPatternSetForDir(path);
        this.dirPath = dirPath;
    }

    protected void buildPatternSetForDir(String dir) {
        File f = new File(dir);
        // Reset on each call, so the flag from an earlier directory does not carry over when this
        // one has no fields.
        dirPattern = false;
        if (dir == null) {
            return;
        }
        
        // The first pass parses the whole path as one pattern. Zero fields, or any exception,
        // makes the whole path the root and returns without touching dirParser.
        try {
            DefaultZalmerioParser parser = new DefaultZalmerioParser(f.getPath());
            parser.parse();
            SubPatternParser sp = new SubPatternParser(parser.getHead().getPatternToEnd());
            PatternsParser tp = new PatternsParser();
            tp.setSubPatterns(new SubPatternParser[] {sp});
            int count = tp.getTotalFieldsCount();
            if (count == 0) {
                rootPath = dir;
                return;
            }
        }
        catch (Exception e) {
            rootPath = dir;
            return;
        }
        dirPattern = true;
        
        String[] parts = breakDirIntoSubDirs(dir);
        
        // Collects plain segments until the first segment that has fields. For "/logs/app/X/y",
        // where only X has fields, the buffer becomes "/logs/app/".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            int index = 0;
            try {
                DefaultZalmerioParser parser = new DefaultZalmerioParser(parts[i]);
                parser.parse();
                SubPatternParser s = new SubPatternParser(parser.getHead().getPatternToEnd());
                PatternsParser p = new PatternsParser();
                p.setSubPatterns(new SubPatternParser[] {s});
                index = p.getTotalFieldsCount();
            }
            catch (Exception e) {
            }
            if (index > 0) {
                rootPath = buffer.toString();
                break;
            }
            else {
                // StringTokenizer drops the empty token before a leading separator, so the
                // separator is restored here as "/". A doubled leading separator gets "//".
                if (i == 0 && dir.startsWith(File.separator)) {
                	if (dir.startsWith(File.separator + File.separator)) {
                		buffer.append("/");
                	}
                    buffer.append("/");
                }
                buffer.append(parts[i]);
                buffer.append("/");
            }
        }
        // Runs whether or not the loop broke, so rootPath always ends as the buffer. If no single
        // segment has fields, the buffer holds every segment.
        rootPath = buffer.toString();
        // Lists every ancestor from the root down to the full path. On a Unix path "/a/b" this
        // gives "/", "/a", "/a/b", so list index k matches a path with k+1 components.
        File p = f;
        LinkedList subdirs = new LinkedList();
        subdirs.addFirst(p.getPath());
        while(p.getParentFile() != null) {    
            p = p.getParentFile();
            subdirs.addFirst(p.getPath());
        }
        dirParser = new PatternsParser();
        ArrayList subp = new ArrayList();
        for (int i = 0; i < subdirs.size(); i++) {
            DefaultZalmerioParser parser;
			try {
				parser = new DefaultZalmerioParser((String) subdirs.get(i));
			
            parser.parse();
            SubPatternParser sp = new SubPatternParser(parser.getHead().getPatternToEnd());
            subp.add(sp);
			} catch (ZalmerioParserException e1) {
				log.error("Failed to parse sub directories", e1);
			}
        }
        SubPatternParser[] pattern = (SubPatternParser[])subp.toArray(new SubPatternParser[subp.size()]);
        dirParser.setSubPatterns(pattern);
    }

    /**
     * Splits on the platform separator. StringTokenizer skips empty tokens, so "/a/b" gives
     * ["a","b"]. A path with no tokens, or any exception, returns the input as a single element.
     */
    protected String[] breakDirIntoSubDirs(String dir) {
        try {
            File f = new File(dir);
            StringTokenizer token = new StringTokenizer(f.getPath(), File.separator);
            int num = token.countTokens();
            if (num == 0)
                return new String[] {dir};
            String[] dl = new String[num];
            int i = 0;
            while (token.hasMoreTokens()) {
                dl[i++] = token.nextToken();
            }
            return dl;
        }
        catch (Exception e) {
        }
        return new String[] {dir};
    }

    /**
     * Builds one parser wrapper per name pattern, in list order. zalmerioNamePatterns must already
     * be set and hold at least as many entries, because it is read by the same index.
     * isIncludeNamePattern becomes true when any pattern has at least one field.
     */
    public void setPatternList(List namePatternList) {
        namePatterns = namePatternList;
        List list = new LinkedList();
        PatternsParser parser = null;
        DefaultZalmerioParser xplgParser = null;
        boolean useDateFormat = false;
        boolean useNumberFormat = false;
        // Cleared before the loop, so the flag reflects only the list being set now.
        isIncludeNamePattern = false;
        for (int i = 0; i < namePatternList.size(); i++) {
            if (namePatternList.size() > 0) {
                useDateFormat = false;
                useNumberFormat = false;
                parser = new PatternsParser();
                // Each name pattern gets its own parser holding a single sub-pattern, so each
                // parser's current sub-pattern is that pattern.
                SubPatternParser[] patterns = {new SubPatternParser((String) namePatternList.get(i))};
                parser.setSubPatterns(patterns);
                if (parser.getTotalFieldsCount() > 0 ) {
                    isIncludeNamePattern = true;
                }
                // A parse exception here leaves useNumberFormat false for this pattern.
                xplgParser = new DefaultZalmerioParser((String)zalmerioNamePatterns.get(i));
                try {
                    xplgParser.parse();
                    ZalmerioConverter conv = xplgParser.getHead(); 
                    
                    // The number flag comes from a "number" converter in the zalmerio pattern. The
                    // date flag comes from any DateFormat among the name pattern's formats. A
                    // parse error is logged and the pattern is still added.
                    useNumberFormat = 
                        ConvertersHelper.findConverterByType(conv, "number", -1) != null;
                }
                catch (Exception e) {
                   log.error("Failed to parse zalmerio pattern", e);
                }
                // The date check uses the formats of the name-pattern sub-parser, not the parsed
                // zalmerio pattern.
                Format[] formats = patterns[0].getPattern().getFormats();
                if (formats != null) {
                    for (int j = 0; j < formats.length; j++) {
                        if (formats[j] instanceof DateFormat) {
                            useDateFormat = true;
                        }
                        // useNumberFormat is already fixed before this loop, so the early exit
                        // happens at the first DateFormat only when the number flag is true.
                        if (useDateFormat && useNumberFormat) {
                            break;
                        }
                    }
                }
                list.add(new PatternsParserWrapper(parser, useDateFormat, useNumberFormat));
            }
        }
        parsers = (PatternsParserWrapper[])list.toArray(new PatternsParserWrapper[list.size()]);
    }
    
    public void setZalmerioPatternList(List zalmerioNamePatternList) {
        zalmerioNamePatterns = zalmerioNamePatternList;
    }
   
    public String getDirectory() {
        return dirPath;
    }

    public List getPatternList() {
        return namePatterns;
    }

    public List getZalmerioPatternList() {
        return zalmerioNamePatterns;
    }

    /**
     * Pairs a name-pattern parser with the two flags chosen in setPatternList. The flags decide
     * whether that parser's fields feed the date, the number or the text part of a comparison.
     */
    class PatternsParserWrapper {

        /** Creates a new instance of PatternsParserWrapper */
        PatternsParserWrapper(PatternsParser parser, boolean useDateFormat, boolean useNumberFormat) {
            super();
            this.parser = parser;
            this.useDateFormat = useDateFormat;
            this.useNumberFormat = useNumberFormat;
        }
        
        PatternsParser parser;
        
        boolean useDateFormat;
        
        boolean useNumberFormat;
    }
    
    /**
     * Needs setPatternList to have run. Without a filter, the name is accepted as soon as any
     * pattern's current sub-pattern accepts it. With a filter, each pattern's parsed fields go to
     * isFileAccepted, and the first true wins.
     */
    public boolean accept(String filename) {
    	
        boolean result = false;
        
        if (fileFilter == null) {
            for (int i = 0; i < parsers.length; i++) {
                if (parsers[i].parser.acceptForCurrentSubPattern(filename)) {
                    result = true;
                    return result;
                }
            }
            return result;
        }
        else {
            for (int i = 0; i < parsers.length; i++) {
                if (fileFilter.isFileAccepted(parsers[i].parser.getCurrentSubPatternParser().parseForPattern(filename))) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }
    
    /**
     * Summary of one name, used by the static comparison. nameIndex and date are -1 when no number
     * or date was found, and list holds the text fields.
     */
    static class FileNameComparableWrapper {
        public FileNameComparableWrapper(int nameIndex, long date, List list) {
            this.nameIndex = nameIndex;
            this.date = date;
            this.list = list;
        }
        int nameIndex;
        long date;
        List list;
    }
    
    /**
     * Parses fileName with every wrapper of nexp. Plain patterns add their non-empty string fields
     * to the list. Date patterns set the date. Number patterns set the index from the first digit
     * run of a string field that starts with a digit, and fall back to the text when no number is
     * found.
     */
    public static FileNameComparableWrapper getFileNameComparableWrapper(NameExpression nexp, String fileName) {
        
        long date = -1;
        int index = -1;
        
        LinkedList l = new LinkedList();
                        
        // Matches a run of digits, so a field "12a" yields index 12.
        Pattern p = Pattern.compile("\\d+");
        
        PatternsParserWrapper[] parsers = nexp.parsers;
        for (int i = 0; i < parsers.length; i++) {
            PatternsParser pp = parsers[i].parser;
            Object[] data = pp.getCurrentSubPatternParser().parseForPattern(fileName);
            
            if (!parsers[i].useNumberFormat && !parsers[i].useDateFormat && data != null) {
                for (int fi = 0; fi < data.length; fi++) {
                    Object o = data[fi];
                    if (o instanceof String && ((String)o).length() > 0) {
                        l.add(o);
                    }
                }
            }
                            
            if (parsers[i].useDateFormat && data != null) {
                for (int fi = 0; fi < data.length; fi++) {
                    Object o = data[fi];
                    if (o instanceof Date) {
                        // Later Date fields, and later date patterns, overwrite earlier ones, so
                        // the last Date found wins.
                        date = ((Date)o).getTime();
                    }
                }
            }
            
            String s = null;
            
            if (parsers[i].useNumberFormat ){
                if (data != null) {
                    for (int fi = 0; fi < data.length; fi++) {
                        Object o = data[fi];
                        if (o instanceof String) {
                            s = (String)o;
                            if (s.length() > 0) {
                                char c = s.charAt(0);
                                // Strings that do not start with a digit leave index unchanged,
                                // but s is still updated, so it may fall back to the text below.
                                if (Character.isDigit(c)) {
                                    try {
                                        Matcher m = p.matcher(s);
                                        if (m.find()) {
                                            s = m.group();
                                            // A digit run too large for an int makes parseInt
                                            // throw NumberFormatException. The empty catch keeps
                                            // the previous index.
                                            index = Integer.parseInt(s);
                                        }
                                        else {
                                            index = -1;
                                        }
                                    }
                                    catch (Exception e){
                                    }
                                }
                            }
                        }
                    }
                }
                 // index is shared across all patterns, so text is added only while no pattern has
                 // produced a number yet.
                 if (index == -1 && s != null) {
                l.add(s);
            }
           }
        }
                
        return new FileNameComparableWrapper(index, date, l);
    } 
            
    /**
     * Null names sort first, and two nulls are equal. Both names are parsed with this expression's
     * parsers in one pass, using the same extraction rules as getFileNameComparableWrapper.
     */
    public int compareFilesByNameAttributes(String fn1, String fn2) {
        if (fn1 == null && fn2 == null) {
            return 0;
        }
        if (fn1 == null) {
            return -1;
        }
        if (fn2 == null) {
            return 1;
        }
        long date1 = -1;
        long date2 = -1;
        
        int index1 = -1; 
        int index2 = -1;
        
        LinkedList l1 = new LinkedList();
        LinkedList l2 = new LinkedList();
        
        
        Pattern p = Pattern.compile("\\d+");
        
        for (int i = 0; i < parsers.length; i++) {
            PatternsParser pp = parsers[i].parser;
            Object[] data1 = pp.getCurrentSubPatternParser().parseForPattern(fn1);
            Object[] data2 = pp.getCurrentSubPatternParser().parseForPattern(fn2);
           
            if (!parsers[i].useNumberFormat && !parsers[i].useDateFormat) {
                if (data1 != null) {
                    for (int fi = 0; fi < data1.length; fi++) {
                        Object o = data1[fi];
                        if (o instanceof String && ((String)o).length() > 0) {
                            l1.add(o);
                        }
                    }
                }
                if (data2 != null) {
                    for (int fi = 0; fi < data2.length; fi++) {
                        Object o = data2[fi];
                        if (o instanceof String && ((String)o).length() > 0) {
                            l2.add(o);
                        }
                    }
                }
            }
            
            if (parsers[i].useDateFormat) {
                if (data1 != null) {
                    for (int fi = 0; fi < data1.length; fi++) {
                        Object o = data1[fi];
                        if (o instanceof Date) {
                            date1 = ((Date)o).getTime();
                        }
                    }
                }
                if (data2 != null) {
                    for (int fi = 0; fi < data2.length; fi++) {
                        Object o = data2[fi];
                        if (o instanceof Date) {
                            date2 = ((Date)o).getTime();
                        }
                    }
                }
            }
            
            String s1 = null;
            
            if (parsers[i].useNumberFormat ){
                if (data1 != null) {
                    for (int fi = 0; fi < data1.length; fi++) {
                        Object o = data1[fi];
                        if (o instanceof String) {
                            s1 = (String)o;
                            if (s1.length() > 0) {
                                char c1 = s1.charAt(0);
                                if (Character.isDigit(c1)) {
                                    try {
                                        Matcher m = p.matcher(s1);
                                        if (m.find()) {
                                            s1 = m.group();
                                            index1 = Integer.parseInt(s1);
                                        }
                                        else {
                                            index1 = -1;
                                        }
                                    }
                                    catch (Exception e){
                                    }
                                }
                            }
                        }
                    }
                }
                
                String s2 = null;
                if (data2 != null) {
                    for (int fi = 0; fi < data2.length; fi++) {
                        Object o = data2[fi];
                        if (o instanceof String) {
                            s2 = (String)o;
                            if (s2.length() > 0) {
                                char c2 = s2.charAt(0);
                                if (Character.isDigit(c2)) {
                                    try {
                                        Matcher m = p.matcher(s2);
                                        if (m.find()) {
                                            s2 = m.group();
                                            index2 = Integer.parseInt(s2);
                                        }
                                        else {
                                            index2 = -1;
                                        }
                                    }
                                    catch (Exception e){
                                    }
                                }
                            }
                        }
                    }
                }
            
                // Both texts are added together, and only when neither name yielded a number, so
                // l1 and l2 stay aligned pair by pair.
                if (index1 == -1 && index2 == -1 && s1 != null && s2 != null) {
                    l1.add(s1);
                    l2.add(s2);
                }
          }
        }
        
        // When neither name has a date, a number found in either name decides the order, with the
        // higher number first. For example, 5 against 3 gives -1, and 3 against none (-1) also
        // gives -1. A name with no date sorts after one with a date. Two dates sort in ascending
        // time.
        if (date1 == -1 && date2 == -1) {
            if ( (date1 == -1 || date1 == date2) && (index1 != -1 || index2 != -1) ) {
                return index1 > index2 ? -1 : (index1 < index2 ? 1 : 0);
            }
            else if ((date1 == -1 || date1 == date2) && (!l1.isEmpty() && !l2.isEmpty())) {
                int len1 = l1.size();
                int len2 = l2.size();
                int len = Math.min(len1, len2);
                // Lists of equal length are compared pair by pair with number-aware string
                // comparison. If every pair is equal the result is 0. When the lengths
                // differ the shorter list sorts first.
                if (len1 == len2) { 
            	    for (int i = 0; i < len; i++) {
            		    String s1 =  (String) l1.get(i);
            		    String s2 =  (String) l2.get(i);
                    
            		    int strComp = ZalmerioUtil.compareStringsLexicographicallyAndByNumbers(s1,s2);
                    
            		    if (strComp != 0) {
            			    return strComp;
            		    }
            	    }
            	    if (len1 > len2) {
            		    return 1;
            	    }
            	    return 0;
                }
                else {
                	if (len1 < len2) {
                		return -1;
                	}                	
            	    return 1;
                }
        		
            } 
            
            return 0;
        }
        if (date1 == -1) {
            return 1;
        }
        else if (date2 == -1) {
            return -1;
        }
        else {
            return date1 > date2 ? 1 : (date1 < date2 ? -1 : 0);
        }
    }
    
    /**
     * Summarizes each name with its own expression, so the two names may be parsed by different
     * patterns. Each name's text fallback is decided on its own, unlike the instance method, which
     * adds text only when both names lack a number.
     */
    public static int compareFilesByNameAttributes(NameExpression nexp1, String fn1, NameExpression nexp2, String fn2) {
        if (fn1 == null && fn2 == null) {
            return 0;
        }
        if (fn1 == null) {
            return -1;
        }
        if (fn2 == null) {
            return 1;
        }
        FileNameComparableWrapper fnCompWrapper1 = getFileNameComparableWrapper(nexp1, fn1);
        FileNameComparableWrapper fnCompWrapper2 = getFileNameComparableWrapper(nexp2, fn2);
                
        long date1 = fnCompWrapper1 != null ? fnCompWrapper1.date : -1;
        long date2 = fnCompWrapper2 != null ? fnCompWrapper2.date : -2;
        
        int index1 = fnCompWrapper1 != null ? fnCompWrapper1.nameIndex : - 1; 
        int index2 = fnCompWrapper2 != null ? fnCompWrapper2.nameIndex : - 1; 
            
        List l1 = fnCompWrapper1 != null ? fnCompWrapper1.list : new ArrayList();
        List l2 = fnCompWrapper2 != null ? fnCompWrapper2.list : new ArrayList();
        
        // Same ordering as the instance method. Without dates, the higher number comes first. Then
        // the text lists are compared pairwise when their lengths are equal, and the shorter list
        // comes first otherwise. A missing date sorts after a present one, and two present dates
        // sort ascending.
        if (date1 == -1 && date2 == -1) {
            if ( (date1 == -1 || date1 == date2) && (index1 != -1 || index2 != -1) ) {
                return index1 > index2 ? -1 : (index1 < index2 ? 1 : 0);
            }
            else if ((date1 == -1 || date1 == date2) && (!l1.isEmpty() && !l2.isEmpty())) {
                int len1 = l1.size();
                int len2 = l2.size();
                int len = Math.min(len1, len2);
                if (len1 == len2) { 
            	    for (int i = 0; i < len; i++) {
            		    String s1 =  (String) l1.get(i);
            		    String s2 =  (String) l2.get(i);
                    
            		    int strComp = ZalmerioUtil.compareStringsLexicographicallyAndByNumbers(s1,s2);
                    
            		    if (strComp != 0) {
            			    return strComp;
            		    }
            	    }
            	    if (len1 > len2) {
            		    return 1;
            	    }
            	    return 0;
                }
                else {
                	if (len1 < len2) {
                		return -1;
                	}                	
            	    return 1;
                }
        		
            } 
            
            return 0;
        }
        if (date1 == -1) {
            return 1;
        }
        else if (date2 == -1) {
            return -1;
        }
        else {
            return date1 > date2 ? 1 : (date1 < date2 ? -1 : 0);
        }
    } 
       
    /**
     * Only the last name component is matched. The file's parent directories play no part.
     */
    public boolean accept(File file) {
        return accept(file.getName());
    }
    
    /**
     * Requires dirParser to be built, which happens only when the directory has fields. The depth
     * is found by walking parents: "/a/b" steps to "/a", "/", then null, so c is 3 and sub-pattern
     * 2 is used. A path deeper than the directory pattern is rejected.
     */
    public boolean acceptDirForDepth(String name) {
        File f = new File(name);
        File p = f;
        int total = dirParser.getSubPatternsCount();
        int c = 0;
        while(f != null) {
            f = f.getParentFile();
            c++;
        }
        if ( c > total) {
            return false;
        }
        // Leaves dirParser positioned at this depth after the method returns.
        dirParser.setPosition(c - 1);
        boolean status = dirParser.acceptForCurrentSubPattern(p.getPath());
        Object[] data = null;
        if (status) {
             data = dirParser.getCurrentSubPatternParser().parseForPattern(p.getPath());
        }
        if (fileFilter == null) {
            return status;
        }
        else if (status && data != null) {
            // With a filter, a match is accepted only when the parsed fields pass isPathAccepted.
            // A non-match is rejected.
            return fileFilter.isPathAccepted(data);
        }
        else {
            return false;
        }
    }
    
    
    
    /**
     * True after a setDirectory call whose directory had at least one field.
     */
    public boolean isDirPatten() {
        return dirPattern;
    }
    
    public String getRootPath() {
        return rootPath;
    }
    
    /**
     * Overrides the computed root. The next non-empty setDirectory call recomputes it.
     */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }
    
    public FileSourceFilter getFileFilter() {
        return fileFilter;
    }
    
    public void setFileFilter(FileSourceFilter fileFilter) {
        this.fileFilter = fileFilter;
    }
    
    /**
     * Builds a directory parser from a fixed path in the same way as the second half of
     * buildPatternSetForDir, except that parse exceptions propagate. It then walks from the leaf
     * upward, printing each path, the sub-pattern at position total - c - 1 (the last one for the
     * leaf), and whether that sub-pattern accepts the path.
     */
    public static void main(String[] args) throws Exception {
        File p = new File("C:\\workspace\\logexamp\\{string}\\p{string}\\");
        File f = p;
        LinkedList subdirs = new LinkedList();
        subdirs.addFirst(f.getPath());
        while(f.getParentFile() != null) {    
            f = f.getParentFile();
            subdirs.addFirst(f.getPath());
        }
        PatternsParser dirParser = new PatternsParser();
        ArrayList subp = new ArrayList();
        for (int i = 0; i < subdirs.size(); i++) {
            DefaultZalmerioParser parser = new DefaultZalmerioParser((String) subdirs.get(i));
            parser.parse();
            SubPatternParser sp = new SubPatternParser(parser.getHead().getPatternToEnd());
            subp.add(sp);
        }
        SubPatternParser[] pattern = (SubPatternParser[])subp.toArray(new SubPatternParser[subp.size()]);
        dirParser.setSubPatterns(pattern);
        f = p;
        int total = dirParser.getSubPatternsCount();
        int c = 0;
        while(f != null) {
            System.out.println(f.getPath());
            dirParser.setPosition(total - c - 1); 
            System.out.println(dirParser.getSubPatternAt(total - c - 1).getPatternStr());
            System.out.println(dirParser.acceptForCurrentSubPattern(f.getPath()));
            f = f.getParentFile();
            c++;
        }
    }

    public int getLogDynamicType() {
        return logDynamicType;
    }
    
    /**
     * Stored without a range check. getConfiguration writes the value back as a decimal string.
     */
    public void setLogDynamicType(int logDynamicType) {
        this.logDynamicType = logDynamicType;
    }

    /**
     * setPatternList and setZalmerioPatternList do not rebuild this string. Only the list
     * constructors and setConfiguration do.
     */
    public String getZalmerioNamePatternsStr() {
        return zalmerioNamePatternsStr;
    }

    public void setZalmerioNamePatternsStr(String zalmerioNamePatternsStr) {
        this.zalmerioNamePatternsStr = zalmerioNamePatternsStr;
    }

    public boolean isIncludeNamePattern() {
        return isIncludeNamePattern;
    }

    public void setIncludeNamePattern(boolean isIncludeStaticNamePattern) {
        this.isIncludeNamePattern = isIncludeStaticNamePattern;
    }

    public int getLogDynamicTypeToDisplay() {
        return logDynamicTypeToDisplay;
    }

    /**
     * Stored as given. setConfiguration sets it to 0 when the attribute is absent or empty.
     */
    public void setLogDynamicTypeToDisplay(int logDynamicTypeToDisplay) {
        this.logDynamicTypeToDisplay = logDynamicTypeToDisplay;
    }
}
