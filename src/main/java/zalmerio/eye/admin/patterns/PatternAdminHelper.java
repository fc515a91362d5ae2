/*
 * Builds log record patterns interactively: sample events go to the log-admin knowledge engine,
 * its pattern suggestions are ranked by accuracy, and the field-builder lists that make up each
 * pattern are edited. getNextFieldSuggestion swaps the builder's record pattern for one ending in
 * a {string:DUMMY} field and reads the unparsed tail of upcoming records through
 * getNextTextToParse. It then asks the engine for suggestions on that text and restores the
 * original pattern before returning. Several helpers treat a trailing field named DUMMY as a
 * placeholder, keeping, replacing or removing it by the type of the field before it. Field
 * builders are created from configuration elements looked up by type.
 */
package zalmerio.eye.admin.patterns;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SimpleLogBrowserBuilder;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.builders.ZalmerioBuilderException;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.knowledge.KnowledgeResponse;
import zalmerio.eye.knowledge.common.KnowledgeResponseData;
import zalmerio.eye.knowledge.log.KnowledgeLogAdminProcessing;
import zalmerio.eye.knowledge.log.LogAdminRequest;
import zalmerio.eye.knowledge.log.LogAdminResult;
import zalmerio.eye.util.Configurator;

public class PatternAdminHelper {

    /**
     * Stateless, so one shared instance serves every sort in getPatternSuggestions.
     */
    public static ResultsAccuracyComparator comp = new ResultsAccuracyComparator();

    /**
     * No builder is passed, so updateResultList filters nothing.
     */
    public static List getPatternSuggestions(String events[]) {
        return getPatternSuggestions(events, null);
    }

    public static List getPatternSuggestions(String events[], StringSimpleBuilder builder) {
        List result = new LinkedList();
        // Null or empty input yields null, not an empty list, so callers must check for null.
        if (events == null || events.length == 0)
            return null;

        // The request names only the "logAdmin" knowledge type and lets the engine detect the
        // format itself.
        LogAdminRequest req = new LogAdminRequest();
        req.setKnowledgeTypes(new String[]{"logAdmin"});
        req.setEvents(events);
        req.setDoAutomaticDetection(true);
        KnowledgeLogAdminProcessing process = new KnowledgeLogAdminProcessing();

        KnowledgeResponse res = process.processRequest(req, new JobStatus());
        KnowledgeResponseData data[] = res.getAllResultsData();
        // Results from every non-null data entry are concatenated in the engine's order before
        // ranking.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == null) {
                continue;
            }
            result.addAll(data[i].getAllResponseResults());
        }
        // Runs before ranking, so suggestions that reduce to a single string or text field are
        // dropped first.
        updateResultList(result, builder);
        if (result != null && result.size() > 0) {
            // Results of equal accuracy keep the reverse of the engine's order.
            Collections.reverse(result);
            // Orders by descending accuracy; for example accuracies [a=3, b=7, c=7] reversed to
            // [c, b, a] stay [c, b, a], since the sort keeps equal items in place.
            Collections.sort(result, comp);
        }

        return result;
    }

    public static String getPatternSuggestionsAsStr(String events[],
                                                    List patternSuggestionsList) {
        // A caller-supplied non-empty list is used as is; otherwise the engine is queried without
        // filtering.
        List list = patternSuggestionsList != null && patternSuggestionsList.size() > 0 ?
            patternSuggestionsList :
            getPatternSuggestions(events, null);

        String result = "";
        // The output holds one line per result with a non-empty pattern, each ending in "\n"; it
        // is empty when there are none.
        for (int i = 0; list != null && i < list.size(); i++) {
            LogAdminResult res = (LogAdminResult)list.get(i);
            if (res == null)
                continue;
            // Results that carry only an XML template contribute nothing.
            if (res.getZalmerioPattern() != null && res.getZalmerioPattern().length() > 0)
                result += res.getZalmerioPattern() + "\n";
            else if (res.getXmlLogTemplate() != null && res.getXmlLogTemplate().length() > 0)
                result += "";

        }
        return result;
    }

    public static String getPatternSuggestionsAsStr(String events[]) {
        return getPatternSuggestionsAsStr(events, null);
    }

    /***
    * Appends a {string:DUMMY} field to the pattern so that the unparsed rest of the
    * next events can be passed to the suggestion engine, and returns the first
    * suggested field.
    */
    public static FieldBuilder getNextFieldSuggestion
         (SimpleLogBrowserBuilder builder, int patternIndx, int number) {

        List filedBuilders = new LinkedList();

        // The builder needs a log browsing manager, because the DUMMY parse below reads records
        // through it.
        if (builder == null || builder.getLogBrowserManager() == null) {
            return null;
        }

        PatternManager patternMgr = builder.getPatternManager();
        List patternBuildersList = patternMgr.getPatternBuilders();
        PatternBuilder patternBuilder = null;
        // When the index names an existing pattern builder, a pending suggestion from its handler
        // is returned at once without querying the engine.
        if (patternBuildersList != null && patternBuildersList.size() > patternIndx) {
            patternBuilder = (PatternBuilder)patternBuildersList.get(patternIndx);
            if (patternBuilder != null) {
                PatternSuggestionHandler pattSuggestionHandler = patternBuilder.getPattSuggestionHandler();
                if (pattSuggestionHandler != null) {
                    FieldBuilder nextSuggestedField = pattSuggestionHandler.getNextSuggestedField();
                    if (nextSuggestedField != null) {
                        return nextSuggestedField;
                    }
                }
                filedBuilders = patternBuilder.getFieldBuilders();

            }
        }
        else
            filedBuilders = patternMgr.getFiledBuildersByPatternIndx(patternIndx);

        LogBrowsingManager lbm = builder.getLogBrowserManager();

        String xpoPattern = patternMgr.getPatternsAsString(patternIndx);
        // The manager's full pattern is saved here and restored on every path that reaches
        // setRecordPattern below.
        String originalXpoPattern = patternMgr.getMgrZalmerioPattern();

        // A lone "{string}" becomes the DUMMY field; a DUMMY is appended after a null, date,
        // literal, EOE, EOL or IP last field; an empty pattern or field list becomes just the
        // DUMMY field.
        if (xpoPattern != null && xpoPattern.length() != 0) {
            if (xpoPattern.equals("{string}")) {
                xpoPattern = "{string:DUMMY}";
            }
            else if (filedBuilders != null && filedBuilders.size() != 0) {
                FieldBuilder lastField = (FieldBuilder)filedBuilders.get(filedBuilders.size() - 1);
                if (lastField == null ||
                    lastField instanceof DateFieldBuilder ||
                    lastField instanceof LiteralFieldBuilder ||
                    lastField instanceof EOEFieldBuilder ||
                    lastField instanceof EOLFieldBuilder ||
                    lastField instanceof IPFieldBuilder) {
                    xpoPattern += "{string:DUMMY}";
                }
            }
            else
                xpoPattern = "{string:DUMMY}";
        }
        else
            xpoPattern = "{string:DUMMY}";

        // Any other last field type gets no DUMMY, and the method returns before the builder is
        // changed.
        if (xpoPattern.indexOf("DUMMY") < 0) {
            return null;
        }
        // Rebuilding with the DUMMY pattern makes each record's last field hold the unparsed rest
        // of the event, which getNextTextToParse reads.
        builder.setRecordPattern(xpoPattern);
        try {
            builder.updateBuilder();
        }
        catch (ZalmerioBuilderException e) {
            // A failed rebuild is only printed; the method goes on with whatever state the builder
            // has.
            e.printStackTrace();
        }

        // Fetched again because updateBuilder may have replaced the manager.
        lbm = builder.getLogBrowserManager();

        String[] events = getNextTextToParse(lbm, number);
        String xpoPatternSuggested = getPatternSuggestionsAsStr(events);
        if (xpoPatternSuggested != null && xpoPatternSuggested.length() > 0) {
            // Only the first, most accurate suggestion line is used.
            String[] suggestedPatternArr = xpoPatternSuggested.split("\n");
            if (suggestedPatternArr != null && suggestedPatternArr.length > 0)
                xpoPatternSuggested = suggestedPatternArr[0];
            // Loading the suggestion into the manager lets its first field be read as a built
            // FieldBuilder from pattern 0.
            patternMgr.update(xpoPatternSuggested);
            List list = patternMgr.getFiledBuildersByPatternIndx(0);
            if (list != null && list.size() > 0) {
                if (patternBuilder != null && patternBuilder.getPattSuggestionHandler() != null)
                    patternBuilder.getPattSuggestionHandler().setLastSuggestedPattern(list);

                FieldBuilder suggField = (FieldBuilder)list.get(0);
                // The first event's text is attached to the returned field.
                if (suggField != null && events != null && events.length > 0)
                    suggField.setTxtToParse(events[0]);
                // The original pattern is put back before returning, so the suggestion is not
                // applied to the builder.
                builder.setRecordPattern(originalXpoPattern);
                try {
                    builder.updateBuilder();
                }
                catch (ZalmerioBuilderException e) {
                    e.printStackTrace();
                }

                return suggField;
            }
        }
        builder.setRecordPattern(originalXpoPattern);
        try {
            builder.updateBuilder();
        }
        catch (ZalmerioBuilderException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects up to number event strings, each the string form of the last field of a parsed
     * record.
     */
    public static String[] getNextTextToParse(LogBrowsingManager lbm, int number) {
        // A null manager or a manager with no record builder yields null rather than an empty
        // array.
        if (lbm == null)
            return null;
        LogRecordBuilder recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);
        if (recBuilder == null)
            return null;

        String txtToParse = "";
        Record rec = null;
        int indx = 0;

        int eventsIndx = 0;
        String events[] = new String[number];

        // A record with no fields still counts toward number but adds no event; for number 3 and
        // records with fields, none, fields, two events are returned.
        while ((rec = recBuilder.buildNextRecord()) != null && indx < number) {
            indx++;
            Object[] objArr = rec.getAllFields();
            if (objArr != null && objArr.length > 0) {
                try {
                    txtToParse = objArr[objArr.length - 1].toString();
                }
                catch (Exception e) {
                    // A failing toString stores an empty string for that record instead of
                    // skipping it.
                    txtToParse = "";
                }
                if (txtToParse != null) {
                    events[eventsIndx] = txtToParse;
                    eventsIndx++;
                }
            }
        }

        // Trims the array to the events actually found, so no slot is left null.
        String[] tmp = new String[eventsIndx];
        System.arraycopy(events, 0, tmp, 0, eventsIndx);

        return tmp;
    }

    private static class ResultsAccuracyComparator implements Comparator {
        ResultsAccuracyComparator() {
        }

        /**
         * Null sorts before any result; otherwise higher accuracy comes first and equal accuracy
         * returns 0.
         */
        public int compare(Object o1, Object o2) {

            if (o1 == o2)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;

            LogAdminResult h1 = (LogAdminResult)o1;
            LogAdminResult h2 = (LogAdminResult)o2;

            return h1.getAccuracyLevel() > h2.getAccuracyLevel() ? -1 :
                (h1.getAccuracyLevel() < h2.getAccuracyLevel() ? 1 : 0);
        }
    }

    /**
     * Finds the configuration element for the type, instantiates the class it names, configures
     * it, then applies the pattern info map; null when the type is unknown or creation fails.
     */
    public static FieldBuilder createFieldBuilder(String type, Map pattInfoMap) {
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = null;

        el = filedsConfiguration.getFieldBuilderByType(type);
        if (el == null)
            return null;

        Object obj = Configurator.createInstance(el);
        if (obj == null)
            return null;

        FieldBuilder builder = (FieldBuilder)obj;

        builder.setConfiguration(el);

        builder.updatePatternFromMap(pattInfoMap);

        return builder;
    }

    /**
     * Expects a non-null builder with a pattern manager; a null field list counts as zero fields.
     */
    public static int getPatternsLength(SimpleLogBrowserBuilder builder, int patternIndx) {
        PatternManager patternMgr = builder.getPatternManager();
        List filedBuilders = patternMgr.getFiledBuildersByPatternIndx(patternIndx);
        return filedBuilders == null ? 0 : filedBuilders.size();
    }

    /**
     * Returns an empty string to allow adding field after the chosen predecessor, or an HTML
     * message to refuse it.
     */
    public static String fieldPermission(List fieldsList, FieldBuilder field, int prevBuilderIndx) {
        String ok = "";
        if (fieldsList == null || fieldsList.isEmpty())
            return ok;

        // Appending after a placeholder DUMMY is always allowed.
        if (hasDummyBuilder(fieldsList) && prevBuilderIndx < 0)
            return ok;

        // New fields of these types bound themselves, so they may follow anything.
        if (field instanceof DateFieldBuilder ||
            field instanceof EOLFieldBuilder ||
            field instanceof EOEFieldBuilder ||
            field instanceof RegExpFieldBuilder ||
            field instanceof LiteralFieldBuilder ||
            field instanceof IPFieldBuilder ||
            field instanceof TermFieldBuilder ||
            field instanceof FreeTextBuilder ||
            field instanceof ExpressionFieldBuilder)
            return ok;

        // A non-negative prevBuilderIndx picks that field as predecessor and must be below the
        // list size; otherwise the last field is used.
        int lastBuilderIndx = prevBuilderIndx < 0 ? fieldsList.size() - 1 : prevBuilderIndx;
        FieldBuilder lastBuilder = (FieldBuilder)fieldsList.get(lastBuilderIndx);
        if(lastBuilder.isOptional()) return ok;
        String delimiter = lastBuilder.getDelimiterChars();
        String charLength = lastBuilder.getCharsLength();
        // An optional predecessor, or one with delimiter characters or a fixed character length,
        // ends cleanly, so any field may follow it.
        if ((delimiter != null && delimiter.length() > 0) ||
            (charLength != null && charLength.length() > 0))
            return ok;

        if (lastBuilder instanceof FreeTextBuilder) {
            // Free text in a list of two or fewer fields, or at index 0, is allowed; otherwise the
            // field before it is checked instead.
            if (fieldsList.size() <= 2 || lastBuilderIndx < 1) return ok;
            lastBuilder = (FieldBuilder)fieldsList.get(lastBuilderIndx - 1);
        }

        if (lastBuilder instanceof DateFieldBuilder ||
            lastBuilder instanceof EOLFieldBuilder ||
            lastBuilder instanceof EOEFieldBuilder ||
            lastBuilder instanceof RegExpFieldBuilder ||
            lastBuilder instanceof LiteralFieldBuilder ||
            lastBuilder instanceof IPFieldBuilder ||
            lastBuilder instanceof TermFieldBuilder ||
            lastBuilder instanceof FreeTextBuilder ||
            lastBuilder instanceof ExpressionFieldBuilder)

            return ok;

        // For example, [date, string] with prevBuilderIndx -1 and a new field of none of the
        // listed types is refused, since the string predecessor has no delimiter or length.
        if(field != null && lastBuilder != null) {
            return "You are trying to add a " + field.getType() + " field after a " +
                lastBuilder.getType() + " field.<br>This is an incorrect pattern";
        }
        return "This is an incorrect pattern";
    }

    /**
     * Builds a configured builder only to read its URL; the instance is discarded.
     */
    public static String getUrlByType(String type) {
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = null;

        el = filedsConfiguration.getFieldBuilderByType(type);
        if (el == null)
            return null;

        Object obj = Configurator.createInstance(el);
        if (obj == null)
            return null;

        FieldBuilder builder = (FieldBuilder)obj;

        builder.setConfiguration(el);

        return builder.getUrl();
    }

    /**
     * Like createFieldBuilder but without applying pattern info.
     */
    public static FieldBuilder getFieldBuilderByType(String type) {
        PatternFieldConfiguration filedsConfiguration = PatternFieldConfiguration.getInstance();
        Element el = null;

        el = filedsConfiguration.getFieldBuilderByType(type);
        if (el == null)
            return null;

        Object obj = Configurator.createInstance(el);
        if (obj == null)
            return null;

        FieldBuilder builder = (FieldBuilder)obj;

        builder.setConfiguration(el);

        return builder;
    }

    public static int getPatternsQuantity(String xpoPattern) {

        if (xpoPattern == null || xpoPattern.length() == 0)
            return 0;

        // split drops trailing empty strings, so "a\nb\n" counts 2 patterns.
        String[] patternsArr = xpoPattern.split("\n");
        return patternsArr.length;

    }

    /**
     * Without a trailing DUMMY the new field is appended and fieldIndx is ignored.
     */
    public static void addNewField(List list, int fieldIndx, FieldBuilder newBuilder) {

        if (list == null)
            list = new LinkedList();

        FieldBuilder lastBuilder = list.isEmpty() ? null : (FieldBuilder)list.get(list.size() - 1);

        boolean lastIsDummy = lastBuilder != null &&
            lastBuilder.getName().equals("DUMMY");

        if (lastIsDummy) {
            // Date, IP and literal fields are inserted at fieldIndx so the DUMMY stays last; any
            // other field type replaces the DUMMY.
            if (newBuilder instanceof DateFieldBuilder ||
                newBuilder instanceof IPFieldBuilder ||
                newBuilder instanceof LiteralFieldBuilder)
                list.add(fieldIndx, newBuilder);
            else {
                list.remove(list.size() - 1);
                list.add(newBuilder);
            }
        }
        else
            list.add(newBuilder);
    }

    /**
     * Drops a trailing DUMMY from each pattern unless the field before it is a date, IP or literal
     * field.
     */
    public static void removeDummyBuilder(List list) {

        if (list == null || list.isEmpty())
            return;

        for (int i = 0; i < list.size(); i++) {
            PatternBuilder patternBuilder = (PatternBuilder)list.get(i);
            if (patternBuilder == null || patternBuilder.getFieldBuilders().isEmpty())
                continue;

            List fieldBulders = patternBuilder.getFieldBuilders();

            // A pattern with fewer than two fields keeps a lone DUMMY.
            if (fieldBulders.size() < 2)
                continue;

            FieldBuilder dummy = (FieldBuilder)fieldBulders.get(fieldBulders.size() - 1);

            boolean isDummy = dummy != null &&
                dummy.getName().equals("DUMMY");

            if (isDummy) {
                FieldBuilder lastBuilder = (FieldBuilder)fieldBulders.get(fieldBulders.size() - 2);

                if (lastBuilder instanceof DateFieldBuilder ||
                    lastBuilder instanceof IPFieldBuilder ||
                    lastBuilder instanceof LiteralFieldBuilder)
                    continue;

                fieldBulders.remove(fieldBulders.size() - 1);
            }
        }
    }

    /**
     * True only when the last field builder of the pattern at patternIndx is named DUMMY.
     */
    public static boolean hasDummyBuilder(PatternManager mgr, int patternIndx) {

        if (mgr == null)
            return false;

        List fieldBuildersList = mgr.getFiledBuildersByPatternIndx(patternIndx);

        if (fieldBuildersList == null || fieldBuildersList.isEmpty())
            return false;

        FieldBuilder lastBuilder = (FieldBuilder)
            fieldBuildersList.get(fieldBuildersList.size() - 1);

        if (lastBuilder != null &&
            lastBuilder.getName().equals("DUMMY"))
            return true;

        return false;
    }

    /**
     * Same test on a list directly; a null or empty list gives false.
     */
    public static boolean hasDummyBuilder(List fieldBuildersList) {

        FieldBuilder lastBuilder = fieldBuildersList != null &&
            fieldBuildersList.size() > 0 ?
            (FieldBuilder)fieldBuildersList.get(fieldBuildersList.size() - 1)
            :
            null;

        if (lastBuilder != null &&
            lastBuilder.getName().equals("DUMMY"))
            return true;

        return false;
    }

    /**
        return pattern builders index in the array in the order they follows
        -1 means no such builder
    */
    public static int getPatternIndexById(SimpleLogBrowserBuilder builder, String id) {
        if (builder == null || builder.getPatternManager() == null)
            return -1;
        return builder.getPatternManager().getPatternIndexById(id);
    }

    /**
     * An unknown id (-1) or an index beyond the builder list yields null.
     */
    public static PatternBuilder getPatternBuilderByBuilderId(SimpleLogBrowserBuilder builder, String id) {

        if (builder == null || builder.getPatternManager() == null)
            return null;

        int patternIndex = getPatternIndexById(builder, id);

        List patternBuilders = builder.getPatternManager().getPatternBuilders();

        if (patternBuilders == null)
            return null;

        return patternIndex != -1 && patternIndex < patternBuilders.size() ?
            (PatternBuilder)patternBuilders.get(patternIndex) :
            null;
    }

    public static String validateFieldFormat(FieldBuilder builder) {
        String ok = "";
        // A null builder counts as valid.
        if (builder == null)
            return ok;
        return builder.validateFormat();
    }

    /**
     * Returns a new list of clones; an element whose clone throws, including a null element, is
     * left out, so the copy can be shorter.
     */
    public static List copyList(List fieldsBuilderList) {
        List list = new LinkedList();

        if (fieldsBuilderList == null || fieldsBuilderList.isEmpty())
            return list;

        Iterator iter = fieldsBuilderList.iterator();

        while (iter.hasNext()) {
            FieldBuilder builder = (FieldBuilder)iter.next();
            try {
                list.add(builder.clone());
            }
            catch (Exception e) {}
        }

        return list;
    }

    /**
     * Null entries are skipped but still counted, so the index matches the list position; -1 when
     * no type matches.
     */
    public static int getFirstFieldIndexByType(List list, String type) {

        int result = -1;
        if (list == null || list.isEmpty())
            return result;

        int index = 0;
        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            FieldBuilder builder = (FieldBuilder)iter.next();
            if (builder != null && builder.getType().equals(type))
                return index;
            index++;
        }
        return result;
    }

    /**
     * Loads each suggestion into builder and removes it when its pattern parses to exactly one
     * string or text field; the builder keeps the last pattern tried.
     */
    private static void updateResultList(List list, StringSimpleBuilder builder) {

        if (builder == null || list == null || list.isEmpty())
            return;

        Iterator it = list.iterator();
        while (it.hasNext()) {
            LogAdminResult res = (LogAdminResult)it.next();
            if (res == null || res.getZalmerioPattern() == null)
                continue;

            builder.setRecordPattern(res.getZalmerioPattern());
            try {
                builder.updateBuilder();
                List buildersList = builder.getPatternManager().getFiledBuildersByPatternIndx(0);
                if (buildersList != null && buildersList.size() == 1) {
                    FieldBuilder builder1 = (FieldBuilder)buildersList.get(0);
                    if (builder1 instanceof StringFieldBuilder ||
                        builder1 instanceof TextFieldBuilder)
                        it.remove();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Falls back to "{string}" when there are no events, no suggestions, or none with a pattern.
     */
    public static String getFirstPattrernSuggestion(String events[]) {

        if (events == null || events.length == 0)
            return "{string}";
        StringSimpleBuilder builder = new StringSimpleBuilder();
        // The builder carries the events, so getPatternSuggestions filters out single-field
        // suggestions.
        builder.setEvents(events);
        List patternsList = getPatternSuggestions(events, builder);
        if (patternsList == null || patternsList.size() == 0)
            return "{string}";

        for (int i = 0; i < patternsList.size(); i++) {
            LogAdminResult result = (LogAdminResult)patternsList.get(i);
            // Returns the highest-ranked non-null pattern, even an empty one; template-only
            // results are passed over.
            if (result != null && result.getZalmerioPattern() != null)
                return result.getZalmerioPattern();
            else if (result != null &&
                result.getXmlLogTemplate() != null &&
                result.getXmlLogTemplate().length() > 0)
                ;
        }
        return "{string}";
    }

}
