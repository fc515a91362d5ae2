/*
 * Builds a log pattern from tabular command output, in which a header line of column names sits
 * above a line of dash runs that give the column widths. processSyntax finds that header block,
 * which ends at the first blank line, and turns each name/dash pair into text blocks through
 * processSqlPattern. When sample rows follow the blank line, updatePatternDates uses them to swap
 * timestamp columns for date blocks, and updateReplacePattern is then applied. The single result
 * carries full accuracy and, when file replace statements are configured, a file name expression;
 * updatePatternKLANT can append extra regexp blocks for a KLANT_ID column.
 */
package zalmerio.eye.knowledge.log.prepattern.impl.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.log.LogAdminInventory;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.knowledge.log.prepattern.impl.SimplePatternLogAdminHandler;

/**
 * Pattern handler that builds a pattern from column based HP NonStop output:
 * a line of column names followed by a line of dashes giving each column width.
 */
public class HPNonStopPatternAdminHandler extends SimplePatternLogAdminHandler 
{
    @Override
    public LogAdminResult[] processSyntax ( KnowledgeSharedData sharedData,
            LogAdminInventory inventory, LogAdminRequest request ) 
    {
        // Each early return yields an empty array, never null, so callers can always iterate the
        // result.
        if (!request.isDoPatternTemplatesDetection()) {
            return new LogAdminResult[0];
        }
        ArrayList list = new ArrayList();
        String[] events = request.getEvents();
        if (events == null) {
            return new LogAdminResult[0];
        }
        // The signature check runs only when signatures are configured, and a mismatch rejects the
        // whole event set.
        if (signatures != null && signatures.length > 0) {
            if (!isSignatureValid(signatures, events)) { 
                return new LogAdminResult[0];
            }
        }
        int startIndex = -1;
        int endIndex = -1;
        for (int i = 0; i < events.length; i++) {
            // The header is the line above the first line containing four dashes; with events
            // {"NAME  VALUE", "----  -----", "", "abc   12345"} the dash line is index 1, so
            // startIndex is 0.
            if (startIndex == -1 && events[i].indexOf("----") >= 0) {
                startIndex = i - 1;
            }
            // The block ends at the first blank line after the header, which is index 2 in the
            // example; without a blank line no pattern is produced.
            if (startIndex >= 0 && events[i].trim().length() == 0) {
                endIndex = i;
                break;
            }
        }
        if (startIndex != -1 && endIndex != -1) {
            // Copies the header block without the blank line, so tmp holds only name/dash pairs
            // (two lines in the example).
            String[] tmp = new String[endIndex - startIndex];
            System.arraycopy ( events, startIndex, tmp, 0, tmp.length);
            String pattern = processSqlPattern( tmp ); 
            // Lines after the blank one are sample rows (one row in the example), and date
            // detection and replacement run only when such rows exist.
            if (endIndex < events.length - 1) {
                tmp = new String[events.length - (endIndex+1)];
                System.arraycopy ( events, endIndex + 1, tmp, 0, tmp.length);
                pattern = updatePatternDates ( pattern, tmp );
                pattern = updateReplacePattern ( pattern );
            }
            if (pattern != null) {
                LogAdminResult result = new LogAdminResult();
                result.setZalmerioPattern ( pattern );
                result.setSourceName ( getSourceName() );
                result.setAccuracyLevel ( 100.0 );
                result.setUseDate ( isDateIncludeInPattern(pattern) );
                File file = request.getFile();
                if (file != null) {
                    // A name expression is set only when the request has a file and replace
                    // statements exist.
                    if (fileReplaceStatments != null && fileReplaceStatments.length > 0) {
                        result.setNameExpression(updateFileName ( file ));
                    }
                }
                list.add ( result );
            } //if pattern not null
        }
        // The array holds zero or one result.
        LogAdminResult[] result = new LogAdminResult[list.size()];
        result = (LogAdminResult[])list.toArray(result);
        return result;
    }
    
    /**
     * Find sql pattern in events.
     * Lines come in pairs: a line of column names followed by
     * a line of dashes whose lengths give the column widths
     *  text text ...
     * ---- ---- ---- .... 
     * @param events String[] data events
     * @return String templatized pattern
     */
    protected String processSqlPattern ( String[] events ) 
    {
        // Each name/dash pair becomes one pattern line, and successive lines are joined by {eol}.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < events.length; i++) {
            if (i > 0) {
                buffer.append ( "{eol}");
            }
            // The post-increment moves i onto the dash line and the loop increment then skips it,
            // so i advances by two per pair; names and widths are matched by column index.
            String[] names = events[i++].split("\\s+");
            String[] colLengths = events[i].split("\\s+");
            boolean useExpr = false;
            //replace column names with {text:name} blocks
            for (int j = 0; j < colLengths.length; j++) {
                if (j > 0) {
                    // Columns are separated by two spaces in the pattern.
                    buffer.append ( "  " );
                }
                String name = names[j].trim();
                // An (EXPR) column becomes a literal ";" padded with spaces to its dash width
                // instead of a text block; useExpr makes an (EXPR) column directly after another
                // one fall through to a normal text block.
                if (useExpr == false && name.equalsIgnoreCase ( "(EXPR)")) {
                    int k = 1;
                    // After the post-increment, i is 1 only for the first pair, so only the first
                    // column of the first line gets the "$$$" prefix; k starts at 4 to count
                    // "$$$;" against the width, otherwise at 1 for ";", so a width of 10 adds 6
                    // spaces after "$$$;".
                    if (i == 1 && j == 0) {
                        buffer.append ( "$$$");
                        k = 4;
                    }
                    buffer.append ( ";" );
                    // The last column gets no padding because it has no fixed end.
                    if (j < colLengths.length - 1) {
                        for(;k<colLengths[j].length(); k++) {
                            buffer.append ( " " );
                        }
                    }
                    useExpr = true;
                } else if (name.indexOf ( "IP_ADR" ) >= 0) {
                    useExpr = false;
                    buffer.append ( "{text:");
                    buffer.append ( name );
                    buffer.append ( "}");
                } else {
                    useExpr = false;
                    buffer.append ( "{text:");
                    buffer.append ( name );
                    // Other columns take the dash run length as their width, except the last
                    // column; names "NAME VALUE" over dashes "---- -----" give
                    // {text:NAME,charsLength=4}  {text:VALUE}.
                    if (j < colLengths.length - 1) {
                        buffer.append ( ",charsLength=");
                        buffer.append ( colLengths[j].length() );
                    }
                    buffer.append ( "}");
                }
            } //end for j
        } //end for i
        return buffer.toString();
    }
    
    /**
     * Update pattern with date if detected
     * @param pattern String origin pattern
     * @param events String[] data events
     * @return String updated pattern
     */
    protected String updatePatternDates ( String pattern, String[] events ) 
    {
        String result = pattern;
        try {
            // Sample row i is paired with pattern line i, so there must be at least as many sample
            // rows as pattern lines; otherwise the pattern is returned unchanged.
            String[] patLines = result.split("\\{eol\\}");
            if (events.length >= patLines.length) {
                StringBuffer resultBuffer = new StringBuffer();
                // The timestamp is a four-digit year, month and day, then hour, minute and second
                // joined by colons: 19 characters plus an optional fraction.
                Pattern datePattern = Pattern.compile ( "\\d{4}-\\d{2}\\-\\d{2}:\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?");
                // Group 2 captures the block name after the colon, and group 4 captures the
                // charsLength value.
                Pattern blockPattern = Pattern.compile ( "\\{[^}:]+(:([^,}]+))?(,charsLength=(\\d+))?[^}]*\\}");
                for (int i = 0; i < patLines.length; i++) {
                    String evt = events[i];
                    int startCount = 0;
                    // Strips a leading ";" or "$$$;", the same markers processSqlPattern writes
                    // for (EXPR) columns, before the row is split into segments at two spaces
                    // followed by ";".
                    if (evt.startsWith ( ";" )) {
                        evt = evt.substring ( 1 );
                    } else if (evt.startsWith ( "$$$;" )) {
                        evt = evt.substring ( 4 );
                    }
                    String line = "";
                    String[] blocks = evt.split("  ;");
                    Matcher matcher;
                    int endIndex = -1;
                    for (int j = 0; j < blocks.length; j++) {
                        // Each segment that contains a timestamp is mapped by its index to a block
                        // of the pattern line.
                        matcher = datePattern.matcher ( blocks[j] );
                        if (matcher.find()) {
                            String group = matcher.group();
                            matcher = blockPattern.matcher ( patLines[i] );
                            // The loop advances the matcher until it sits on the j-th block,
                            // counting from zero; found becomes false when the line has fewer
                            // blocks.
                            int count = startCount;
                            if (matcher.find()) {
                                boolean found = true;
                                while (true) {
                                    count++;
                                    if (count > j) {
                                        break;
                                    }
                                    if (!matcher.find()) {
                                        found = false;
                                        break;
                                    }
                                }
                                if (found) {
                                    matcher.group();
                                    int len = -1;
                                    try {
                                        // A missing or unparsable width leaves len at -1, so no
                                        // charsLength is written.
                                        String num = matcher.group (4);
                                        if (num != null) {
                                            len = Integer.parseInt ( num );
                                        }
                                    } catch (Exception ex) {
                                    }
                                    String name = matcher.group(2);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append ( "{date");
                                    if (name != null && name.length() > 0) {
                                        buffer.append ( ":").append ( name );
                                    }
                                    if (len > 0) {
                                        // Only three fraction digits go into the date format;
                                        // extra digits are cut from the width and matched by a
                                        // following {text:NANOSEC} block, so a 26-character
                                        // timestamp in a column of width 26 gives charsLength=23,
                                        // ".SSS" and the NANOSEC block.
                                        if (group.length() > 23) {
                                            len -= group.length() - 23;
                                        }
                                        buffer.append ( ",charsLength=").append(len);
                                    }
                                    buffer.append ( ",yyyy-MM-dd:HH:mm:ss");
                                    // A 19-character timestamp has no fraction, while a
                                    // 21-character one with a single digit yields ".S".
                                    if (group.length() > 19) {
                                        buffer.append ( ".");
                                        for (int k = 20; k < group.length(); k++) {
                                            if (k < 23) {
                                                buffer.append ( "S");
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                    buffer.append ( "}");
                                    if (group.length() > 23) {
                                        buffer.append ( "{text:NANOSEC}");
                                    }
                                    // Copies the pattern text between the previous replacement and
                                    // this block, then the date block; endIndex marks where the
                                    // next copy starts.
                                    line += patLines[i].substring(endIndex <= 0? 0: endIndex, matcher.start()) + buffer.toString();
                                    endIndex = matcher.end();
                                }
                            }
                        }
                        
                    }
                    // Appends the tail after the last replacement; a line with no replacement is
                    // kept whole.
                    if ( endIndex > 0 && endIndex < patLines[i].length()) {
                        line += patLines[i].substring(endIndex);
                    }
                    if (endIndex == -1) {
                        line = patLines[i];
                    }
                    resultBuffer.append ( line);
                    if (i < patLines.length - 1) {
                        resultBuffer.append ( "{eol}" );
                    }
                }
                result = resultBuffer.toString();
            }
        } catch (Exception ex) {
            // On any exception the original pattern is returned, because result is only reassigned
            // after the full rebuild.
            ex.printStackTrace();
        }
        return result;
    }
    
    /**
     * Update pattern with customer id 
     * @param pattern String origin pattern
     * @return String updated pattern
     */
    protected String updatePatternKLANT ( String pattern ) 
    {
        // This applies only when ":KLANT_ID" occurs after the start of the pattern. It appends
        // three regexp blocks, all referring to KLANT_ID, which capture the first 10 digits after
        // "KLID", the next 10 digits, and any digits after those 20.
        if (pattern.indexOf ( ":KLANT_ID" ) > 0) {
            pattern += "{regexp:KLID1,refName=KLANT_ID,KLID(\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d)\\d+}"+
                    "{regexp:KLID2,refName=KLANT_ID,KLID\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d(\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d)\\d+}"+
                    "{regexp:KLID3,refName=KLANT_ID,KLID\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d(\\d+)}";
        }
        return pattern;
    }
}
