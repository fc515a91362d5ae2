/*
 * Rewrites one column of a row array by running a compiled regular expression over a source value
 * and applying Matcher.replaceAll with the configured replacement string. Most of the work happens
 * in setRegexp. It wraps an expression that has no group in parentheses, escapes some characters,
 * and turns an [XPLG_PARAM] or [XPLG_PARAM(x)] placeholder into a capturing group before compiling
 * p. The constructor and setConfiguration both go through setRegexp, so p always matches the last
 * expression set, and transformDataPattern only reads it.
 */
package zalmerio.eye.data.util.transformers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

/**
 * Replaces all matches of a regular expression and writes the result to the
 * column colIndex. The {@link Matcher} is created on the reference column when
 * a refIndex is set, otherwise on colIndex itself.
 * 
 * @see zalmerio.eye.data.util.DataPatternTransformer
 */
public class ReplaceAllDataTransformer extends DataPatternTransformer
{

    public static final String COL_INDEX_ATT = "colIndex"; //$NON-NLS-1$
    public static final String REF_INDEX_ATT = "refIndex"; //$NON-NLS-1$
    public static final String REG_EXP_ATT = "regexp"; //$NON-NLS-1$
    public static final String REPLACE_ALL_ATT = "replaceAll"; //$NON-NLS-1$
    /**
     * Kept exactly as passed to setRegexp, before wrapping or placeholder expansion, so
     * getConfiguration writes back the configured text rather than the compiled form.
     */
    protected String regexp = ""; //$NON-NLS-1$
    protected String replaceAll = ""; //$NON-NLS-1$
    protected int colIndex;
    /**
     * -1 means there is no reference column, and the match runs on colIndex's own value.
     */
    protected int refIndex = -1;
    /**
     * Compiled form of regexp. It is null when the expression is empty, which makes
     * transformDataPattern blank the target column instead of matching.
     */
    protected Pattern p;
    /**
     * Starts at 1, and setRegexp resets it to one past the count of ')' before a placeholder. In
     * this class it is only read by the wrapping check of the next setRegexp call.
     */
    protected int groupNumber = 1;

    /**
     * Default Constructor
     */
    public ReplaceAllDataTransformer () {
        this (null, null, -1, -1);
    }

    /**
     * Constructor
     * 
     * @param regexp
     *            The regular expression pattern
     * @param replaceAll
     *            The substitution String
     * @param colIndex
     *            The column index this transformer will be applied to
     * @param refIndex
     *            The reference column index for matching
     */
    public ReplaceAllDataTransformer(
            final String regexp,
            final String replaceAll,
            final int colIndex, final int refIndex)
    {
        this.colIndex = colIndex;
        this.refIndex = refIndex;

        // Indexes are set first because setRegexp compiles p straight away. Null inputs become ""
        // so the getters start out non-null.
        setRegexp (regexp == null ? "" : regexp); //$NON-NLS-1$
        setReplaceAll (replaceAll == null ? "" : replaceAll); //$NON-NLS-1$
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#setConfiguration(org.w3c.dom.Element)
     */
    public void setConfiguration(final Element elem) {
        super.setConfiguration (elem);

        // Missing attributes fall back to -1 and "", so a configuration without a regexp leaves p
        // null.
        setColIndex (XMLUtil.getAttribute (elem, COL_INDEX_ATT, -1));
        setRefIndex (XMLUtil.getAttribute (elem, REF_INDEX_ATT, -1));
        setRegexp (XMLUtil.getAttribute (elem, REG_EXP_ATT, "")); //$NON-NLS-1$
        setReplaceAll (XMLUtil.getAttribute (elem, REPLACE_ALL_ATT, "")); //$NON-NLS-1$
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(final Document doc) {
        final Element e = super.getConfiguration (doc);
        e.setAttribute (COL_INDEX_ATT, String.valueOf (getColIndex ()));
        e.setAttribute (REF_INDEX_ATT, String.valueOf (getRefIndex ()));
        e.setAttribute (REG_EXP_ATT, getRegexp ());
        e.setAttribute (REPLACE_ALL_ATT, getReplaceAll ());
        return e;
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#transformDataPattern(java.lang.Object[])
     */
    public Object[] transformDataPattern(Object[] data) {
        // The key comes from refIndex when it is set, otherwise from colIndex. Example: regexp
        // "(\d+)" with replacement "n=$1" turns the value "ab12" into "abn=12".
        if ((p != null) && (data != null) && (colIndex >= 0)) {
            final Object key =
                data[refIndex == -1 ? colIndex : refIndex];
            // A null source value leaves the target column untouched.
            if (key != null) {
                final Matcher m = p.matcher (key.toString ());
                data[colIndex] =
                    m.replaceAll (getReplaceAll ());
            }

        }
        else if ((data != null) && (colIndex >= 0) && (data.length > colIndex)) {
            data[colIndex] = ""; //$NON-NLS-1$
        }

        return data;
    }

    /**
     * Counts every ')' in re, escaped or not, by repeating find from the end of the previous
     * match; "(a)(b)x" gives 2.
     */
    protected int getNumberOfGroups(final String re) {
        final Pattern p = Pattern.compile ("\\)"); //$NON-NLS-1$
        final Matcher m = p.matcher (re);
        int occurrences = 0;
        for (int start = 0; m.find (start); start = m.end ()) {
            occurrences++;
        }
        return occurrences;
    }

    /**
     * Returns the text between "[XPLG_PARAM(" and the last ")]", since .* is greedy, or ".*" when
     * there is no argument. For example "[XPLG_PARAM(\d+)]" gives "\d+".
     */
    protected String findWildcardString(final String re) {
        final Pattern p =
            Pattern.compile ("\\[XPLG_PARAM\\((.*)\\)\\]"); //$NON-NLS-1$
        final Matcher m = p.matcher (re);
        return m.find () ? m.group (1) : ".*"; //$NON-NLS-1$
    }

    /**
     * The default implementation returns 1 when refIndex is specified
     * 
     * @see zalmerio.eye.data.util.DataPatternTransformer#getExtraColumns()
     */
    public int getExtraColumns() {
        // Adds a column only when the match source is a separate column. refIndex -1 gives 0, and
        // refIndex equal to colIndex also gives 0.
        int result = refIndex != -1
            && refIndex != colIndex
            ? 1
            : 0;
        return result;
    }

    /**
     * @return colIndex Returns the colIndex.
     */
    public int getColIndex() {
        return colIndex;
    }

    /**
     * @param colIndex
     *            The colIndex to set.
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * @return refIndex Returns the refIndex.
     */
    public int getRefIndex() {
        return refIndex;
    }

    /**
     * @param refIndex
     *            The refIndex to set.
     */
    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    /**
     * @return regexp Returns the regexp.
     */
    public String getRegexp() {
        return regexp;
    }

    /**
     * @param regexp
     *            The regexp to set.
     */
    public void setRegexp(String regexp) {
        // The field receives the raw text; the wrapping below changes only the local copy.
        this.regexp = regexp;
        if ((regexp != null) && (regexp.length () > 0)) {
            // An expression with no "(...)" pair is wrapped so a replacement can refer to $1;
            // "abc" becomes "(abc)".
            if ((groupNumber > 0)
                && !regexp.matches (".*\\(.*\\).*")) { //$NON-NLS-1$
                regexp = "(" //$NON-NLS-1$
                    + regexp + ")"; //$NON-NLS-1$
            }

            // Each match of this pattern is replaced by itself with a backslash in front, since $0
            // is the whole match. The placeholder search and compilation below work on this
            // escaped text.
            final String re =
                regexp.replaceAll (
                    "(([\\\\\\+\\-\\!\\{\\}\\[\\]\\^\\\"\\~\\:])" //$NON-NLS-1$
                    + "|(\\&\\&)|(\\|\\|))]", "\\\\$0"); //$NON-NLS-1$ //$NON-NLS-2$
            String startRegExp = ""; //$NON-NLS-1$
            int index =
                re.indexOf ("[XPLG_PARAM"); //$NON-NLS-1$
            // The placeholder's group number is one more than the ')' count before it. For
            // "(a)x[XPLG_PARAM]", startRegExp is "(a)x", which has one ')', so groupNumber becomes
            // 2.
            if (index != -1) {
                startRegExp = re.substring (0, index);
                groupNumber =
                    getNumberOfGroups (startRegExp) + 1;
            }

            // [XPLG_PARAM(x)] becomes a capturing group of x, or of .* when no x is given
            final String wildcardString =
                "(" //$NON-NLS-1$
                    + findWildcardString (re).replaceAll ("\\\\", //$NON-NLS-1$
                        "\\\\$0") //$NON-NLS-1$
                    + ")"; //$NON-NLS-1$
            // Backslashes in the placeholder argument were doubled above because replaceAll treats
            // a backslash in its replacement as an escape. The optional "(x)" part lets both
            // placeholder forms be replaced.
            String temp =
                re.replaceAll ("\\[XPLG_PARAM(\\((.*)\\))?\\]", //$NON-NLS-1$
                    wildcardString);
            // DOTALL lets . match line breaks, so values spanning several lines are matched as a
            // whole.
            p = Pattern.compile (temp, Pattern.DOTALL);
        }
        else {
            // Null or empty input clears p, which switches transformDataPattern to blanking the
            // column.
            p = null;
        }
    }

    /**
     * @return replaceAll Returns the replaceAll.
     */
    public String getReplaceAll() {
        return replaceAll;
    }

    /**
     * @param replaceAll
     *            The replaceAll to set.
     */
    public void setReplaceAll(String replaceAll) {
        // Used as the Matcher.replaceAll replacement, so $n refers to capture groups and a
        // backslash escapes the next character.
        this.replaceAll = replaceAll;
    }

}
