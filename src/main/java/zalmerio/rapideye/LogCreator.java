/*
 * Builds a log browsing manager over an in-memory array of text lines. Text is split into at most
 * max trimmed lines. The caller either gives a record pattern or takes the first result of a
 * PatternDetector run over the lines. A SimpleLogBrowserBuilder is then fed that pattern and a
 * StringsDataSource over the same lines. getMatchingPatterns returns the detector's results in
 * both of its formats instead of a single pattern.
 */
package zalmerio.rapideye;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.XMLLogBrowserBuilder;
import zalmerio.eye.data.log.StringsDataSource;
import zalmerio.eye.smart.patternrec.PatternDetector;
import zalmerio.eye.smart.patternrec.PatternInput;
import zalmerio.eye.smart.patternrec.PatternOutput;

/** creates a log using pattern deduction
 *
 */
public class LogCreator {

    /** keep maximum number of strings
     *
     */
    public int max = 200;

    /** creates a new instance of LogCreator
     *
     */
    public LogCreator() {
    }


    /** gets strings and return array or less than max
     * @param str
     * @return
     */
    public String[] getArrayFromString(String str) {
        ArrayList list = new ArrayList();
        if (str == null) return new String[0];
        String sep = "\n";
        // Consecutive newlines count as one separator, so empty lines vanish, but blank-only lines
        // stay as empty strings after trim: "a\r\n\r\nb" gives tokens a\r, \r and b, which become
        // a, "" and b.
        StringTokenizer token = new StringTokenizer(str, sep);
        String s = "";
        // Lines after the first max are ignored, so with the default of 200 a 500-line text yields
        // 200 entries.
        while (token.hasMoreTokens() && list.size() < max) {
            s = token.nextToken();
            s = s.trim();
            list.add(s);

        }


        String[] array = new String[list.size()];
        return (String[]) list.toArray(array);
    }


    /** general creator use pattern detector
     * @param name
     * @param data
     * @return
     */
    public LogBrowsingManager createLogBrowsing(String name, String[] data) {
        SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
        builder.setName(name);
        builder.setLogDescription("Rapid Log");
        // Falls back to the {string} pattern when there is no data or the detector finds nothing.
        String pattern = getFirstMatchPattern(data);
        builder.addRecordPattern(pattern);
        StringsDataSource source = new StringsDataSource(data);
        builder.setLogDataSource(source);

        // Any exception from updating the builder or fetching the manager is printed and becomes a
        // null return, so callers must check for null.
        try {
            builder.updateBuilder();
            LogBrowsingManager lbn = builder.getLogBrowserManager();
            lbn.setUsingProxy(false);
            return lbn;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * create using existing pattern
     * @param name
     * @param data
     * @param _pattern
     * @return
     */
    public LogBrowsingManager createLogBrowsing(String name, String[] data, String _pattern) {
        SimpleLogBrowserBuilder builder = new SimpleLogBrowserBuilder();
        builder.setName(name);
        builder.setLogDescription("Rapid Log");
        // The caller's pattern goes to the builder as given, with no detection and no {string}
        // fallback.
        String pattern = _pattern;
        builder.addRecordPattern(pattern);
        StringsDataSource source = new StringsDataSource(data);
        builder.setLogDataSource(source);

        try {
            builder.updateBuilder();
            LogBrowsingManager lbn = builder.getLogBrowserManager();
            lbn.setUsingProxy(false);
            return lbn;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    protected String getFirstMatchPattern(String[] data) {
        if (data == null || data.length == 0)
            return "{string}";
        PatternInput input = new PatternInput(data);
        PatternDetector prec = new PatternDetector();
        PatternOutput out = prec.process(input);
        List pl = out != null ? out.getResult() : null;
        if (pl == null || pl.size() < 1)
            return "{string}";
        // Only the first detected pattern is used, trimmed of surrounding whitespace.
        return pl.get(0).toString().trim();
    }

    public List getMatchingPatterns(String[] data) {
        if (data == null || data.length == 0)
            return new LinkedList();
        PatternInput input = new PatternInput(data);
        PatternDetector prec = new PatternDetector();
        PatternOutput[] out = prec.processAndGetBothFormats(input);
        // The returned list holds exactly two entries, the result of each output format in the
        // order the detector returns them.
        ArrayList pl = new ArrayList();
        pl.add(out[0].getResult());
        pl.add(out[1].getResult());
        return pl;
    }


    /**
     * xml log creation is not implemented; always returns null
     * @param name
     * @param data
     * @return
     */
    public LogBrowsingManager createXMLLogBrowsing(String name, String[] data) {
        XMLLogBrowserBuilder builder = new XMLLogBrowserBuilder();
        builder.setName(name);
        builder.setLogDescription("Rapid Log");
        return null;
    }


}
