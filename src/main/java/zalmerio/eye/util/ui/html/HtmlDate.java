/*
 * Renders a date-range selector for the user portal as HTML and script text. update copies the
 * time filter of the last user portal request into string fields that hold "checked" or "selected"
 * markers, unit counts and formatted dates. representItem and getInlineScript read template and
 * script files under the configured root, and readFromFile passes each line through
 * setPlaceHolders, which swaps bracketed tokens for those fields. update must run before rendering
 * for the output to reflect a filter; otherwise the field defaults are used. setPlaceHolders also
 * assigns minDate and maxDate when they are null, so the first line processed fixes them for every
 * later line and call.
 */
package zalmerio.eye.util.ui.html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.helpers.DateFilterHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.site.portal.UserPortalHelper;
import zalmerio.eye.site.portal.UserPortalLbmRequest;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the form state as ready-to-insert strings, one per template token, plus the min and max
 * dates that the user portal tokens are derived from; an instance keeps this state between update
 * and the rendering calls.
 */
public class HtmlDate extends HtmlDisplayItem {

    /**
     * Paths are resolved against the configured root; when a file is missing, readFromFile returns
     * null instead of content.
     */
    protected static final String DEFAULT_DATE_TEMPLATE_FILE =
            Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/dateTemplate.txt";

    protected static final String DEFAULT_DATE_JS_FILE =
            Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/date.js";

    protected static final String DEFAULT_DATE_INLINE_JS_FILE =
            Configuration.ZALMERIO_ROOT_PATH + "conf/ui/portal/dateInline.js";

    /**
     * Literal tokens searched for in template and script text; setPlaceHolders replaces each one
     * with the field of the same meaning, and a token whose field is null stays in the output as
     * written.
     */
    public static final String PREFIX = "[PREFIX]";
    public static final String FORM_NAME = "[FORM_NAME]";
    public static final String ALL_DATA_CHECKED = "[ALL_DATA_CHECKED]";
    public static final String TIME_LIM_RADIO_CHECKED = "[TIME_LIM_RADIO_CHECKED]";
    public static final String TIME_UNIT_RADIO_CHECKED = "[TIME_UNIT_RADIO_CHECKED]";
    public static final String MIN_STAT_CHECKED = "[MIN_STAT_CHECKED]";
    public static final String MIN_DATE_STR = "[MIN_DATE_STR]";
    public static final String MAX_STAT_CHECKED = "[MAX_STAT_CHECKED]";
    public static final String MAX_DATE_STR = "[MAX_DATE_STR]";
    public static final String DATE_FORMAT = "[DATE_FORMAT]";
    public static final String DATE_FORMAT_MS = "[DATE_FORMAT_MS]";
    public static final String IS_LAST_SELECTED = "[IS_LAST_SELECTED]";
    public static final String IS_PREVIOUS_SELECTED = "[IS_PREVIOUS_SELECTED]";
    public static final String IS_FROM_SELECTED = "[IS_FROM_SELECTED]";
    public static final String TIME_TYPE_1_DIV_STYLE = "[TIME_TYPE_1_DIV_STYLE]";
    public static final String TIME_UNIT = "[TIME_UNIT]";
    public static final String MIN_STAT_SEL_1 = "[MIN_STAT_SEL_1]";
    public static final String HOUR_STAT_SEL_1 = "[HOUR_STAT_SEL_1]";
    public static final String DAY_STAT_SEL_1 = "[DAY_STAT_SEL_1]";
    public static final String TIME_TYPE_2_DIV_STYLE = "[TIME_TYPE_2_DIV_STYLE]";
    public static final String DAY_STAT_SEL_2 = "[DAY_STAT_SEL_2]";
    public static final String WEEK_STAT_SEL_2 = "[WEEK_STAT_SEL_2]";
    public static final String MONTH_STAT_SEL_2 = "[MONTH_STAT_SEL_2]";
    public static final String TIME_TYPE_3_DIV_STYLE = "[TIME_TYPE_3_DIV_STYLE]";
    public static final String HOUR_STAT_SEL_3 = "[HOUR_STAT_SEL_3]";
    public static final String DAY_STAT_SEL_3 = "[DAY_STAT_SEL_3]";
    public static final String FROM_LAST_DAYS_AT_DIV_STYLE = "[FROM_LAST_DAYS_AT_DIV_STYLE]";
    public static final String FROM_LAST_DAYS_AT = "[FROM_LAST_DAYS_AT]";
    public static final String TIME_FORMAT = "[TIME_FORMAT]";
    public static final String TIME_WINDOW_SIZE_DIV_STYLE = "[TIME_WINDOW_SIZE_DIV_STYLE]";
    public static final String TIME_WINDOW_SIZE = "[TIME_WINDOW_SIZE]";
    public static final String HOURS_WINDOW_SIZE_SEL = "[HOURS_WINDOW_SIZE_SEL]";
    public static final String DAYS_WINDOW_SIZE_SEL = "[DAYS_WINDOW_SIZE_SEL]";

    /**
     * These tokens are filled from minDate and maxDate after setPlaceHolders has given both a
     * value, not from the strings set by update.
     */
    public static final String USER_PORTAL_MIN_DATE = "[USER_PORTAL_MIN_DATE]";
    public static final String USER_PORTAL_MIN_DATE_SHORT_STRING = "[USER_PORTAL_MIN_DATE_SHORT_STRING]";
    public static final String USER_PORTAL_MIN_DATE_STR = "[USER_PORTAL_MIN_DATE_STR]";
    public static final String USER_PORTAL_MIN_TIME = "[USER_PORTAL_MIN_TIME]";
    public static final String USER_PORTAL_MAX_DATE = "[USER_PORTAL_MAX_DATE]";
    public static final String USER_PORTAL_MAX_DATE_SHORT_STRING = "[USER_PORTAL_MAX_DATE_SHORT_STRING]";
    public static final String USER_PORTAL_MAX_DATE_STR = "[USER_PORTAL_MAX_DATE_STR]";
    public static final String USER_PORTAL_MAX_TIME = "[USER_PORTAL_MAX_TIME]";
    public static final String USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK = "[USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK]";
    public static final String USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY = "[USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY]";
    public static final String USER_PORTAL_TIME_INTERVAL_OPTIONS = "[USER_PORTAL_TIME_INTERVAL_OPTIONS]";
    public static final String DATE_PATTERN = "[DATE_PATTERN]";
    public static final String MS_SEPERATOR = "[MS_SEPERATOR]";

    /**
     * Replaced only in getInlineScript, after both script files have been joined, and never in
     * setPlaceHolders.
     */
    public static final String BASE_DIRECTORY = "[BASE_DIRECTORY]";

    protected static final Logger log = Logger.getLogger(HtmlDate.class);

    /**
     * Each value is inserted into the HTML as is, so it is either empty or an attribute word;
     * before update runs, the all-data option is checked and nothing else is marked.
     */
    protected String prefix = "";
    protected String formName = "access";
    protected String allDataChecked = "checked";
    protected String timeLimRadioChecked = "";
    protected String timeUnitRadioChecked = "";
    protected String minStatChecked = "";
    protected String minDateStr = "";
    protected String maxStatChecked = "";
    protected String maxDateStr = "";
    /**
     * Field initializers run in declaration order, so dateFormat and millisecondsSeperator are
     * already set when dateFormatMS is built; with the defaults it becomes "MM/dd/yyyy
     * HH:mm:ss.SSS".
     */
    protected String dateFormat = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
    protected String millisecondsSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
    protected String dateFormatMS = dateFormat + millisecondsSeperator + "SSS";
    protected String timeFormat = "HH:mm:ss";
    protected String isLastSelected = "";
    protected String isPreviousSelected = "";
    protected String isFromSelected = "";
    protected String timeType1DivStyle = "";
    protected String timeunit = "";
    protected String isTimeLim = "";
    protected String minstatsel1 = "";
    protected String hourstatsel1 = "";
    protected String daystatsel1 = "";

    /**
     * Attribute text that keeps a div hidden; nothing in this class changes these styles, so they
     * stay hidden unless a subclass or caller changes them.
     */
    protected String timeType2DivStyle = "style=\"display:none\"";
    protected String daystatsel2 = "";
    protected String weekstatsel2 = "";
    protected String monthstatsel2 = "";

    protected String timeType3DivStyle = "style=\"display:none\"";
    protected String hourstatsel3 = "";
    /**
     * Days is the preselected unit of the third group until update chooses hours for op type 3.
     */
    protected String daystatsel3 = "selected";

    protected String fromLastDaysAtDivStyle = "style=\"display:none\"";
    protected String fromlastdaysat = "";

    protected String timeWindowSizeDivStyle = "style=\"display:none\"";
    protected String timeWindowSize = "0";
    protected String hourswindowsizesel = "";
    protected String dayswindowsizesel = "";

    /**
     * Offset passed to DateFilterHelper for dates taken from the filter; nothing in this class
     * assigns it, so it stays 0 unless set from elsewhere in the package.
     */
    long timeDiff = 0;

    /**
     * True until update finds a filter; update resets it at the start of each call.
     */
    boolean isAllData = true;
    protected Date minDate = null;
    protected Date maxDate = null;

    protected long userPortalMinDate = 0;
    protected String minDateString = "";
    protected String minDateShortString = "";
    protected String minTimeString = "";

    protected long userPortalMaxDate = 0;
    protected String maxDateString = "";
    protected String maxDateShortString = "";
    protected String maxTimeString = "";

    protected String userPortalTimeIntervalCustomTextLink = "";

    /**
     * Reads the same property as millisecondsSeperator. datePattern is a JavaScript regex literal
     * written into the template: with "." it becomes /^\-?\d+(\.\d+)*$/, which accepts "-12" or
     * "3.5.1" but not "3." or "a".
     */
    protected String msSeperator = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormatMillisecondsSeperator", ".");
    protected String datePattern = "/^\\-?\\d+(\\" + msSeperator + "\\d+)*$/";

    protected DateFilter fc = null;

    /**
     * Set from the last request in update; setPlaceHolders marks the fixed-interval option equal
     * to it, and the value "custom" shows the custom-range link.
     */
    protected String timeIntervalStr = null;

    /**
     * Method update:
     * <p/>
     * Initializes the date selection state of this item from the time filter of the last user portal request.
     *
     * @param request - HtmlDisplayItemRepresentationRequest - request containing server accessibility for this item presentation.
     */
    @Override
    public void update(HtmlDisplayItemRepresentationRequest request) {

        // A null request or missing last request leaves datefl null, so isAllData stays true and
        // no marker field changes.
        UserPortalLbmRequest lastUserPortalLbmRequest = request != null ? request.getLastUserPortalLbmRequest() : null;

        DateFilter datefl = null;

        // The time filter is preferred; the display time filter is used only when the time filter
        // is null.
        if (lastUserPortalLbmRequest != null) {
            datefl = lastUserPortalLbmRequest.getTimeFilter();
            if (datefl == null) {
                // fall back to the display time filter
                datefl = lastUserPortalLbmRequest.getDisplayTimeFilter();
            }
        }

        // Only isAllData is reset here; the marker and date fields keep whatever an earlier call
        // set, and later branches only switch markers on.
        isAllData = true;
        if (datefl != null) {

            datefl.setColIndex(0);

            isAllData = false;

            // A time type of -1 takes the explicit min/max dates from the filter; any other type
            // is handled by the op-type branches below.
            if (datefl.getTimeType() == -1) {

                minDate = datefl.getMinDate();
                maxDate = datefl.getMaxDate();

            } else if (datefl.getTimeOpType() == 1) {
                // Op type 1 marks the "last" option and stores the gap count; the unit is days,
                // hours or, when neither flag is set, minutes in group 1.
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isLastSelected = "selected";
                timeunit = String.valueOf(datefl.getTimeGap());
                if (datefl.isDays()) {
                    daystatsel1 = "selected";
                } else if (datefl.isHours()) {
                    hourstatsel1 = "selected";
                } else {
                    minstatsel1 = "selected";
                }
            } else if (datefl.getTimeOpType() == 2) {
                // Op type 2 marks the "previous" option; the unit is days, weeks or months, and
                // when none of the three flags is set no unit in group 2 is marked.
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isPreviousSelected = "selected";
                timeunit = String.valueOf(datefl.getTimeGap());
                if (datefl.isDays()) {
                    daystatsel2 = "selected";
                } else if (datefl.isWeeks()) {
                    weekstatsel2 = "selected";
                } else if (datefl.isMonths()) {
                    monthstatsel2 = "selected";
                }
            } else if (datefl.getTimeOpType() == 3) {
                // Op type 3 marks the "from" option and clears the other unit, because days starts
                // out selected and both must not be marked at once.
                timeUnitRadioChecked = "checked";
                isTimeLim = "checked";
                isFromSelected = "selected";
                timeunit = String.valueOf(datefl.getTimeGap());
                if (datefl.isDays()) {
                    daystatsel3 = "selected";
                    hourstatsel3 = "";
                } else if (datefl.isHours()) {
                    hourstatsel3 = "selected";
                    daystatsel3 = "";
                }
            }
            // When no relative branch set isTimeLim (the explicit range or an op type other than 1
            // to 3), the time-limit radio is checked instead.
            if (!isAllData) {
                if (isTimeLim.length() == 0) {
                    timeLimRadioChecked = "checked";
                }
            }
            // The from gap is read as milliseconds since the epoch and formatted in GMT as
            // HH:mm:ss, which yields a time of day; for example 30,600,000 ms gives "08:30:00".
            Date at = new Date(datefl.getFromGap());
            SimpleDateFormat simpleFormat = new SimpleDateFormat(timeFormat);
            simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            fromlastdaysat = simpleFormat.format(at);


            long windowSize = 0;
            // A nonzero window that is not a whole number of DAY_UNITs is shown in hours, and
            // everything else, zero included, in days; if DAY_UNIT is 24 HOUR_UNITs, a 36-hour
            // window gives "36" with hours selected and 48 hours gives "2" with days.
            if (datefl.getTimeWindowSize() != 0 && datefl.getTimeWindowSize() % DateUtil.DAY_UNIT != 0) {
                windowSize = datefl.getTimeWindowSize() / DateUtil.HOUR_UNIT;
                hourswindowsizesel = "selected";
            } else {
                windowSize = datefl.getTimeWindowSize() / DateUtil.HOUR_UNIT / 24;
                dayswindowsizesel = "selected";
            }
            timeWindowSize = String.valueOf(windowSize);


            // A date the filter did not supply, as with relative filters, becomes the current time
            // cut to whole seconds with no offset (t = 1,234,567 becomes 1,234,000); an explicit
            // range instead marks its min or max checkbox.
            long minTimeDiff = timeDiff;
            if (minDate == null) {
                minDate = new Date();
                long t = minDate.getTime();
                minDate.setTime(t - t % 1000);
                minTimeDiff = 0;
            } else if (datefl.getTimeType() == -1) {
                minStatChecked = "checked";
            }
            long maxTimeDiff = timeDiff;
            if (maxDate == null) {
                maxDate = new Date();
                long t = maxDate.getTime();
                maxDate.setTime(t - t % 1000);
                maxTimeDiff = 0;
            } else if (datefl.getTimeType() == -1) {
                maxStatChecked = "checked";
            }

            // Both formats are passed so that DateFilterHelper can produce the string with or
            // without milliseconds.
            minDateStr = DateFilterHelper.transformDateToString(minDate, minTimeDiff, dateFormat, dateFormatMS);
            maxDateStr = DateFilterHelper.transformDateToString(maxDate, maxTimeDiff, dateFormat, dateFormatMS);

            // request is not null here, because datefl could only be set from its last request.
            timeIntervalStr = request.getLastUserPortalLbmRequest() == null ? null : request.getLastUserPortalLbmRequest().getTimeIntervalStr();


        }
    }

    /**
     * Method representItem:
     * <p/>
     * Generates the HTML representation of the item from the date template file.
     *
     * @param request - HtmlDisplayItemRepresentationRequest - request containing server accessibility for this item presentation.
     * @return HtmlDisplayItemRepresentation
     */
    @Override
    public HtmlDisplayItemRepresentation representItem(HtmlDisplayItemRepresentationRequest request) {
        // shouldDisplay comes from HtmlDisplayItem; when it fails, callers get null rather than an
        // empty representation.
        if (!shouldDisplay(request)) {
            return null;
        }
        HtmlDisplayItemRepresentation result = new HtmlDisplayItemRepresentation();
        // A missing template file leaves the result without HTML set, but the result itself is
        // still returned.
        String file = DEFAULT_DATE_TEMPLATE_FILE;
        String html = readFromFile(file);
        if (html != null) {
            result.setHtml(html);
        }
        return result;
    }

    /**
     * Method getInlineScript:
     * <p/>
     * This method adds a script attached to the relevant html sub form for this HtmlDisplayItem
     *
     * @return String
     */
    @Override
    public String getInlineScript(String baseDirectory) {

        // Both files go through setPlaceHolders; when the first is missing or empty the second is
        // used alone, otherwise the two are joined with a newline.
        String script = readFromFile(DEFAULT_DATE_JS_FILE);
        String inlineScript = readFromFile(DEFAULT_DATE_INLINE_JS_FILE);
        if (script == null || script.length() == 0) {
            script = inlineScript;
        } else if (inlineScript != null && inlineScript.length() > 0) {
            script += "\n" + inlineScript;
        }
        if (script != null && baseDirectory != null) {
            script = ZalmerioUtil.replaceAll(script, BASE_DIRECTORY, baseDirectory);
        }

        return script;
    }

    /**
     * Method readFromFile:
     * <p/>
     * Reads the given file line by line, replacing the placeholders in each line.
     *
     * @return String - the file content, or null if the file does not exist
     */
    public String readFromFile(String fileName) {

        // null is returned only when the file is missing; a read error is logged and whatever
        // lines were already read are returned.
        File templateFile = new File(fileName);
        if (!templateFile.exists()) {
            return null;
        }

        BufferedReader br = null;
        StringBuffer sb = new StringBuffer();
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(templateFile)));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Tokens are replaced line by line, so a token split across two lines is never
                // matched.
                line = setPlaceHolders(line);
                // Lines are joined with "\n" and no trailing newline, so the original line endings
                // are not kept.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (Exception e) {
            log.error("Failed to create html date from file " + templateFile, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        String html = sb.toString();

        return html;
    }

    protected String setPlaceHolders(String line) {

        // A null line is returned unchanged, without any replacement or date defaulting.
        if (line == null) {
            return line;
        }
        // Each replacement runs only for a non-null field, so setting a field to null leaves its
        // token literal in the output.
        if (prefix != null) {
            line = ZalmerioUtil.replaceAll(line, PREFIX, prefix);
        }
        if (formName != null) {
            line = ZalmerioUtil.replaceAll(line, FORM_NAME, formName);
        }
        if (allDataChecked != null) {
            line = ZalmerioUtil.replaceAll(line, ALL_DATA_CHECKED, allDataChecked);
        }
        if (timeLimRadioChecked != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_LIM_RADIO_CHECKED, timeLimRadioChecked);
        }
        if (minStatChecked != null) {
            line = ZalmerioUtil.replaceAll(line, MIN_STAT_CHECKED, minStatChecked);
        }
        if (minDateStr != null) {
            line = ZalmerioUtil.replaceAll(line, MIN_DATE_STR, minDateStr);
        }
        if (maxStatChecked != null) {
            line = ZalmerioUtil.replaceAll(line, MAX_STAT_CHECKED, maxStatChecked);
        }
        if (maxDateStr != null) {
            line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
        }

        if (maxDateStr != null) {
            line = ZalmerioUtil.replaceAll(line, MAX_DATE_STR, maxDateStr);
        }

        if (dateFormat != null) {
            line = ZalmerioUtil.replaceAll(line, DATE_FORMAT, dateFormat);
        }

        if (dateFormatMS != null) {
            line = ZalmerioUtil.replaceAll(line, DATE_FORMAT_MS, dateFormatMS);
        }

        if (timeUnitRadioChecked != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_UNIT_RADIO_CHECKED, timeUnitRadioChecked);
        }

        if (isLastSelected != null) {
            line = ZalmerioUtil.replaceAll(line, IS_LAST_SELECTED, isLastSelected);
        }

        if (isPreviousSelected != null) {
            line = ZalmerioUtil.replaceAll(line, IS_PREVIOUS_SELECTED, isPreviousSelected);
        }

        if (isFromSelected != null) {
            line = ZalmerioUtil.replaceAll(line, IS_FROM_SELECTED, isFromSelected);
        }

        if (timeType1DivStyle != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_TYPE_1_DIV_STYLE, timeType1DivStyle);
        }

        if (minstatsel1 != null) {
            line = ZalmerioUtil.replaceAll(line, MIN_STAT_SEL_1, minstatsel1);
        }
        if (hourstatsel1 != null) {
            line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_1, hourstatsel1);
        }
        if (daystatsel1 != null) {
            line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_1, daystatsel1);
        }

        if (timeType2DivStyle != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_TYPE_2_DIV_STYLE, timeType2DivStyle);
        }
        if (daystatsel2 != null) {
            line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_2, daystatsel2);
        }

        if (weekstatsel2 != null) {
            line = ZalmerioUtil.replaceAll(line, WEEK_STAT_SEL_2, weekstatsel2);
        }
        if (monthstatsel2 != null) {
            line = ZalmerioUtil.replaceAll(line, MONTH_STAT_SEL_2, monthstatsel2);
        }

        if (timeType3DivStyle != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_TYPE_3_DIV_STYLE, timeType3DivStyle);
        }

        if (timeunit != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_UNIT, timeunit);
        }
        if (hourstatsel3 != null) {
            line = ZalmerioUtil.replaceAll(line, HOUR_STAT_SEL_3, hourstatsel3);
        }
        if (daystatsel3 != null) {
            line = ZalmerioUtil.replaceAll(line, DAY_STAT_SEL_3, daystatsel3);
        }

        if (fromLastDaysAtDivStyle != null) {
            line = ZalmerioUtil.replaceAll(line, FROM_LAST_DAYS_AT_DIV_STYLE, fromLastDaysAtDivStyle);
        }

        if (fromlastdaysat != null) {
            line = ZalmerioUtil.replaceAll(line, FROM_LAST_DAYS_AT, fromlastdaysat);
        }

        if (timeFormat != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_FORMAT, timeFormat);
        }

        if (timeWindowSizeDivStyle != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_WINDOW_SIZE_DIV_STYLE, timeWindowSizeDivStyle);
        }

        if (timeWindowSize != null) {
            line = ZalmerioUtil.replaceAll(line, TIME_WINDOW_SIZE, timeWindowSize);
        }

        if (hourswindowsizesel != null) {
            line = ZalmerioUtil.replaceAll(line, HOURS_WINDOW_SIZE_SEL, hourswindowsizesel);
        }
        if (dayswindowsizesel != null) {
            line = ZalmerioUtil.replaceAll(line, DAYS_WINDOW_SIZE_SEL, dayswindowsizesel);
        }


        if (datePattern != null) {
            line = ZalmerioUtil.replaceAll(line, DATE_PATTERN, datePattern);
        }
        if (msSeperator != null) {
            line = ZalmerioUtil.replaceAll(line, MS_SEPERATOR, msSeperator);
        }

        // When update supplied no dates, min becomes one hour before now and max becomes now, both
        // cut to whole seconds; because the fields are assigned, these values hold for all later
        // lines and calls.
        long now = System.currentTimeMillis();
        if (minDate == null) {
            minDate = new Date(now - DateUtil.HOUR_UNIT);
            long t = minDate.getTime();
            minDate.setTime(t - t % 1000);
        }
        if (maxDate == null) {
            maxDate = new Date(now);
            long t = maxDate.getTime();
            maxDate.setTime(t - t % 1000);
        }

        // The formatted date is split at its first space into date and time parts; the string must
        // contain a space, since indexOf returns -1 otherwise and substring then throws.
        userPortalMinDate = minDate.getTime();
        minDateString = UserPortalHelper.transformDateToString(minDate);
        int minIndex = minDateString.indexOf(" ");
        minDateShortString = minDateString.substring(0, minIndex);
        minTimeString = minDateString.substring(minIndex + 1);
        // Two colons mean seconds are present, so they are dropped: "14:05:33" becomes "14:05",
        // while "14:05" stays as it is.
        if (minTimeString.indexOf(":") != minTimeString.lastIndexOf(":")) {
            minTimeString = minTimeString.substring(0, minTimeString.lastIndexOf(":"));
        }

        userPortalMaxDate = maxDate.getTime();
        maxDateString = UserPortalHelper.transformDateToString(maxDate);
        int maxIndex = maxDateString.indexOf(" ");
        maxDateShortString = maxDateString.substring(0, maxIndex);
        maxTimeString = maxDateString.substring(maxIndex + 1);
        if (maxTimeString.indexOf(":") != maxTimeString.lastIndexOf(":")) {
            maxTimeString = maxTimeString.substring(0, maxTimeString.lastIndexOf(":"));
        }

        // Gives text such as the min date part, a space, "14:05", " - ", then the max date part, a
        // space and "15:05".
        userPortalTimeIntervalCustomTextLink = minDateShortString + " " + minTimeString + " - " +
                maxDateShortString + " " + maxTimeString;

        // The epoch milliseconds are inserted only when nonzero; after the defaulting above that
        // holds for any date except the epoch itself.
        if (userPortalMinDate != 0) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MIN_DATE, String.valueOf(userPortalMinDate));
        }
        if (minDateString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MIN_DATE_STR, minDateString);
        }
        if (minDateShortString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MIN_DATE_SHORT_STRING, minDateShortString);
        }
        if (minTimeString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MIN_TIME, minTimeString);
        }
        if (userPortalMaxDate != 0) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MAX_DATE, String.valueOf(userPortalMaxDate));
        }
        if (maxDateString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MAX_DATE_STR, maxDateString);
        }
        if (maxDateShortString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MAX_DATE_SHORT_STRING, maxDateShortString);
        }
        if (maxTimeString != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_MAX_TIME, maxTimeString);
        }
        if (userPortalTimeIntervalCustomTextLink != null) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK, userPortalTimeIntervalCustomTextLink);
        }

        // The two arrays are read in parallel by index, so the names array must be at least as
        // long as the values array.
        String[] fixedIntervals = DateUtil.FIXED_INTERVALS;

        String[] fixedIntervalsNames = DateUtil.FIXED_INTERVALS_NAMES;

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < fixedIntervals.length; i++) {
            // Builds, for example, <option value=X selected>Name</option> when X equals
            // timeIntervalStr, and the same tag without "selected" otherwise; the value is not
            // quoted.
            buffer.append("<option value=" + fixedIntervals[i] + " " + ((timeIntervalStr != null && timeIntervalStr.equals(fixedIntervals[i])) ? "selected" : "") + ">" + fixedIntervalsNames[i] + "</option>");
        }
        line = ZalmerioUtil.replaceAll(line, USER_PORTAL_TIME_INTERVAL_OPTIONS, buffer.toString());
        // Only the value "custom" makes the custom-range link display as a block; every other
        // value, null included, hides it.
        if (timeIntervalStr != null && timeIntervalStr.equals("custom")) {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY, "block");
        } else {
            line = ZalmerioUtil.replaceAll(line, USER_PORTAL_TIME_INTERVAL_CUSTOM_TEXT_LINK_DISPLAY, "none");
        }


        return line;
    }

    /**
     * Renders the template with a null request and no update call, so the dates default to the
     * last hour; the result can be null when shouldDisplay rejects the null request.
     */
    public static void main(String[] args) {
        HtmlDate htmlDate = new HtmlDate();
        HtmlDisplayItemRepresentation rep = htmlDate.representItem(null);
        System.out.println(rep.getHtml());
    }
}
