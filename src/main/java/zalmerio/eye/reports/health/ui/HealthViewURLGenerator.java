/*
 * Builds, for each point of a time-series chart, the text JFreeChart writes into an image map
 * area. That text is a javascript:genericChartCall(...) link, then a "|" separator, then script
 * attributes that HealthViewURLTagFragmentGenerator splits off. generateURL picks one of two
 * builders by anomaliesMode. Both builders resolve the series name through seriesToIds, escape it
 * with escapeJsString and take the point's x value as its start time in milliseconds. The setters
 * hold shared state that every call reads afresh, so a change applies to later renders: step,
 * end-time cap, per-series ids and types, and series whose last point gets no link.
 */
package zalmerio.eye.reports.health.ui;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.jfree.chart.urls.TimeSeriesURLGenerator;
import org.jfree.data.xy.XYDataset;

import zalmerio.config.Configuration;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class HealthViewURLGenerator extends TimeSeriesURLGenerator {
    
    /**
     * These constants are the default for graphType and reach the tooltip script unchanged as its
     * last argument; seriesToTypes can override the value per series.
     */
    public static final int SIMPLE_GRAPH_TYPE = 0;
    public static final int MEASURMENTS_CPU_GRAPH_TYPE = 1;
    public static final int MEASURMENTS_MEMORY_GRAPH_TYPE = 2;
    
    private static final long serialVersionUID = 2069144066216367558L;
    protected DateFormat df;
    /**
     * Width in milliseconds of the interval each point stands for; both builders use it to get the
     * point's end time.
     */
    protected long step;
    protected boolean displayTotals = false;
    protected boolean createUrl = true;
    protected boolean anomaliesMode = false;
    /**
     * Passed as the fourth tooltip argument; stays -1 until setModelTimestamp is called.
     */
    protected long modelTimestamp = -1;
    /**
     * Keys are either "series_item" strings, checked first, or Integer series indexes; values are
     * the names written into link and tooltip. It may be set to null, and the builders then fall
     * back to the dataset's series key.
     */
    protected HashMap seriesToIds = new HashMap();
    /**
     * Maps an Integer series index to an Integer graph type; a missing entry falls back to
     * graphType.
     */
    protected HashMap seriesToTypes = new HashMap();
    /**
     * Caps end times in the risk/total builder only when positive, so the default -1 leaves them
     * uncapped.
     */
    protected long resultEndTime = -1;
    /**
     * Integer series indexes whose last item gets null instead of link text; may be null.
     */
    protected HashSet ignoreLastValuesSet = new HashSet();
    protected int graphType = SIMPLE_GRAPH_TYPE;
    
    public HealthViewURLGenerator() {
        super();
    }
    
    /**
     * Creates a new instance.
     * @param sdf the formatter to use to create the parameters.
     * @param prefix URL prefix.
     */
    public HealthViewURLGenerator(SimpleDateFormat sdf, String prefix, String seriesParameterName, String itemParameterName,
            long step) {
        // Delegates with anomaliesMode false, so generateURL uses the risk/total builder.
        this(sdf, prefix, seriesParameterName, itemParameterName, step, false);
    }
    
    public HealthViewURLGenerator(SimpleDateFormat sdf, String prefix, String seriesParameterName, String itemParameterName,
            long step, boolean anomaliesMode) {
        
        super(sdf, prefix, seriesParameterName, itemParameterName);
        
        // Kept as df, but the builders format dates with a fresh SimpleDateFormat built from the
        // htmlInputDateFormat property.
        this.df = sdf;
        this.step = step;
        this.anomaliesMode = anomaliesMode;
    }
    
    /**
     * Generates the url fragment for the specified data item.
     * @param dataset the dataset.
     * @param series the series index (zero-based).
     * @param item the item index (zero-based).
     * @return The url.
     */
    public String generateURL(XYDataset dataset, int series, int item) {
        // Both modes link to genericChartCall. Anomalies mode passes formatted dates and uses the
        // showtip tooltip; otherwise the link gets raw millisecond times.
        if (anomaliesMode) {
            return generateAnomaliesURL(dataset, series, item, "javascript:genericChartCall(");
        } else {
            return this.generateRiskOrTotalURL(dataset, series, item, "javascript:genericChartCall(");
        }
    }
    
    /**
     * Produces link text whose time arguments are raw milliseconds, plus a dashboard tooltip. The
     * link's five arguments are name, start, end, y as a long, and end again. The tooltip gets
     * start, end, the trimmed name, modelTimestamp and the type.
     */
    public String generateRiskOrTotalURL(XYDataset dataset, int series, int item, String linkName) {
        // Read on every call, so a property change applies from the next point; "MM/dd/yyyy
        // HH:mm:ss" is the fallback.
        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
                "MM/dd/yyyy HH:mm:ss");
        
        StringBuffer result = new StringBuffer();
        
        if (this.isIgnoreLast(series)) {
            // Only the last item of a series listed in ignoreLastValuesSet returns null; earlier
            // items still get text.
            if (item == dataset.getItemCount(series) - 1) {
                // skip the last item
                return null;
            }
        }
        
        long startTime = dataset.getX(series, item).longValue();
        
        String datestr1 = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        // The end is what DateUtil.getStartTimeByStep returns plus one step. Example: with
        // resultEndTime 1000 and a computed end of 1200, the end becomes 1000; with resultEndTime
        // 0 or -1 no cap applies.
        long endTime = DateUtil.getStartTimeByStep(startTime, step) + step;
        if (resultEndTime > 0 && endTime > resultEndTime) {
            endTime = resultEndTime;
        }
        String datestr2 = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
        
        // Lookup order is the exact point key, such as "2_5" for series 2 item 5, then the series
        // index, then the dataset's series key.
        String seriesName = seriesToIds != null ? (String) seriesToIds.get(series + "_" + item) : null;
        seriesName = seriesName == null && seriesToIds != null ? (String) seriesToIds.get(new Integer(series)) : seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString() : seriesName;
        
        if (seriesName != null) {
            // Double quotes are removed outright, while escapeJsString still covers the other
            // special characters.
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
        }
        
        Integer typeInt = (Integer) seriesToTypes.get(new Integer(series));
        int type = typeInt == null ? graphType : typeInt.intValue();
        
        // With createUrl false nothing precedes the "|", so the result starts with it and the
        // fragment generator returns only the script attributes.
        if (createUrl) {
            result.append(linkName);
            
            result.append("'" + escapeJsString(seriesName) + "'" + ",");
            result.append("'" + startTime + "'" + ",");
            result.append("'" + endTime + "'" + ",");
            result.append("'" + dataset.getY(series, item).longValue() + "'" + ",");
            result.append("'" + endTime + "'" + ")");
        }
        
        // The trimming below changes only the tooltip name, because the link was already appended.
        // Example: "host-[Total Events]cpu" becomes "[Total Events]cpu" after the first hyphen,
        // then "cpu". A hyphen as the last character leaves the name whole.
        int ind = -1;
        boolean totalEvents = false;
        if (seriesName != null) {
            if (seriesName.startsWith("[Total Events]")) {
                totalEvents = true;
            }
            ind = seriesName.indexOf("-");
            if (ind != -1 && ind < seriesName.length() - 1) {
                seriesName = seriesName.substring(ind + 1);
            }
            
            if (seriesName.startsWith("[Total Events]")) {
                seriesName = seriesName.substring("[Total Events]".length());
            }
        }
        
        String x = String.valueOf(dataset.getY(series, item).intValue());
        String text = "'" + startTime + "','" + endTime + "','" + escapeJsString(seriesName) + "','" + modelTimestamp + "','" + type + "'";
        result.append("|" + "onMouseOver=\"javascript:" + "onMouseOverDashboardGraphNode" + "(this,event," + text + ")\""
                + " onMouseOut=\"javascript:" + "onMouseOutDashboardGraphNode" + "()\"");
        
        return result.toString();
    }
    
    /**
     * Produces link text whose time arguments are formatted date strings, plus a showtip tooltip
     * reporting the anomaly level.
     */
    public String generateAnomaliesURL(XYDataset dataset, int series, int item, String linkName) {
        String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat",
                "MM/dd/yyyy HH:mm:ss");
        
        StringBuffer result = new StringBuffer();
        long startTime = dataset.getX(series, item).longValue();
        String startTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(startTime));
        
        // End is start plus step with no alignment and no resultEndTime cap. This builder also
        // consults neither ignoreLastValuesSet nor seriesToTypes.
        long endTime = startTime + this.step;
        
        String endTimeStr = new SimpleDateFormat(dateFormatStr).format(new Date(endTime));
        
        String seriesName = seriesToIds != null ? (String) seriesToIds.get(series + "_" + item) : null;
        seriesName = seriesName == null && seriesToIds != null ? (String) seriesToIds.get(new Integer(series)) : seriesName;
        seriesName = seriesName == null ? dataset.getSeriesKey(series).toString() : seriesName;
        
        if (seriesName != null) {
            seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
        }
        
        if (createUrl) {
            result.append(linkName);
            
            result.append("'" + escapeJsString(seriesName) + "'" + ",");
            result.append("'" + startTimeStr + "'" + ",");
            result.append("'" + endTimeStr + "'" + ",");
            result.append("'" + dataset.getY(series, item).longValue() + "'" + ")");
        } else {
            // Keeps a non-empty URL part before the "|", so the fragment generator still receives
            // a URL when links are disabled.
            result.append("javascript:void(0)");
        }
        
        double value = dataset.getY(series, item).doubleValue();
        String y;
        // Values above 100 show as "100+" and others are truncated by the int cast, so 42.9 shows
        // as "42" and 150.2 as "100+".
        if (value > 100.0) {
            y = "100+";
        } else {
            y = String.valueOf((int) value);
        }
        String text = "'" + escapeJsString(seriesName) + "','" + startTimeStr + "','" + endTimeStr + "','" + "Anomaly level (in %)" + "','" + y
                + "'";
        result.append("|" + "onmouseover=\"javascript:" + "showtip" + "(this,event," + text + ")\"");
        result.append(" onmouseout=\"javascript:" + "hidetip()\"");
        
        return result.toString();
    }
    
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '&' || c == '<' || c == '>' || c == '|' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                // toHexString drops leading zeros, so this pads to four digits; a Java char never
                // exceeds 0xFFFF, so four always suffice.
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * @return the displayTotals
     */
    public boolean isDisplayTotals() {
        return displayTotals;
    }
    
    /**
     * @param displayTotals the displayTotals to set
     */
    public void setDisplayTotals(boolean displayTotals) {
        this.displayTotals = displayTotals;
    }
    
    /**
     * @return the createUrl
     */
    public boolean isCreateUrl() {
        return createUrl;
    }
    
    /**
     * @param createUrl the createUrl to set
     */
    public void setCreateUrl(boolean createUrl) {
        this.createUrl = createUrl;
    }
    
    /**
     * @return the anomaliesMode
     */
    public boolean isAnomaliesMode() {
        return anomaliesMode;
    }
    
    /**
     * @param anomaliesMode the anomaliesMode to set
     */
    public void setAnomaliesMode(boolean anomaliesMode) {
        this.anomaliesMode = anomaliesMode;
    }
    
    /**
     * @return the modelTimestamp
     */
    public long getModelTimestamp() {
        return modelTimestamp;
    }
    
    /**
     * @param modelTimestamp the modelTimestamp to set
     */
    public void setModelTimestamp(long modelTimestamp) {
        this.modelTimestamp = modelTimestamp;
    }
    
    /**
     * @return the seriesToIds
     */
    public HashMap getSeriesToIds() {
        return seriesToIds;
    }
    
    /**
     * @param seriesToIds the seriesToIds to set
     */
    public void setSeriesToIds(HashMap seriesToIds) {
        this.seriesToIds = seriesToIds;
    }
    
    /**
     * @return the resultEndTime
     */
    public long getResultEndTime() {
        return resultEndTime;
    }
    
    /**
     * @param resultEndTime the resultEndTime to set
     */
    public void setResultEndTime(long resultEndTime) {
        this.resultEndTime = resultEndTime;
    }
    
    /**
     * @return the ignoreLastValuesSet
     */
    public HashSet getIgnoreLastValuesSet() {
        return ignoreLastValuesSet;
    }
    
    /**
     * @param ignoreLastValuesSet the ignoreLastValuesSet to set
     */
    public void setIgnoreLastValuesSet(HashSet ignoreLastValuesSet) {
        this.ignoreLastValuesSet = ignoreLastValuesSet;
    }
    
    /**
     * A null set means no series has its last item skipped.
     */
    public boolean isIgnoreLast(int series) {
        if (this.ignoreLastValuesSet != null && this.ignoreLastValuesSet.contains(new Integer(series))) {
            return true;
        }
        return false;
    }
    
    /**
     * @return the graphType
     */
    public int getGraphType() {
        return graphType;
    }
    
    /**
     * @param graphType the graphType to set
     */
    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }
    
    /**
     * @return the seriesToTypes
     */
    public HashMap getSeriesToTypes() {
        return seriesToTypes;
    }
    
    /**
     * @param seriesToTypes the seriesToTypes to set
     */
    public void setSeriesToTypes(HashMap seriesToTypes) {
        this.seriesToTypes = seriesToTypes;
    }
    
}
