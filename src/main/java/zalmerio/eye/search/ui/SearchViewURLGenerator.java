/*
 * Builds the per-point link text for time-series charts. For each data point it returns a
 * JavaScript call that carries the series name, the point's time bucket and its value, followed by
 * a '|' and a mouse-over and mouse-out handler pair. The bucket end is the step-aligned start plus
 * step, capped by resultEndTime when that is positive. The series name comes from the id map, or
 * else from the dataset's series key. Every string placed inside the quoted JavaScript arguments
 * goes through escapeJsString.
 */
package zalmerio.eye.search.ui;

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

/**
 * URL generator for search graphs, which also adds mouse over and mouse out
 * handlers to each graph node.
 */
public class SearchViewURLGenerator extends TimeSeriesURLGenerator {

	public static final int SIMPLE_GRAPH_TYPE = 0;		 
	
	private static final long serialVersionUID = 2069144066216367558L;

	protected DateFormat df;

	/**
	 * Only the five-argument constructor sets this; otherwise it stays 0 and each bucket ends at
	 * its aligned start.
	 */
	protected long step;

	protected boolean displayTotals = false;

	/**
	 * When false, the result holds only the mouse-over part, starting with '|'.
	 */
	protected boolean createUrl = true;

	/**
	 * -1 until set; passed unchanged to the mouse-over handler.
	 */
	protected long modelTimestamp = -1;

	// Links series (by "series_item" or series index) to model result ids
	protected HashMap seriesToIds = new HashMap();

	protected HashMap seriesToTypes = new HashMap();

	/**
	 * Values of 0 or less turn off the cap on bucket ends.
	 */
	protected long resultEndTime = -1;

	/**
	 * Series indexes, stored as Integer, whose last point gets no link at all.
	 */
	protected HashSet ignoreLastValuesSet = new HashSet();

	protected int graphType = SIMPLE_GRAPH_TYPE;
	
	@SuppressWarnings("deprecation")
	public SearchViewURLGenerator() {

	}

	@SuppressWarnings("deprecation")
	public SearchViewURLGenerator(SimpleDateFormat sdf, String prefix,
			String seriesParameterName, String itemParameterName, long step) {
		super(sdf, prefix, seriesParameterName, itemParameterName);
		this.df = sdf;
		this.step = step;
	}

	public String generateURL(XYDataset dataset, int series,
			int item) {
		return generateRiskOrTotalURL(dataset, series, item,
				"javascript:genericChartCall(");
	}

	public String generateRiskOrTotalURL(XYDataset dataset,
			int series, int item, String linkName) {
		String dateFormatStr = Configuration.getInstance()
				.getPropertiesManager().getProperty("htmlInputDateFormat",
						"MM/dd/yyyy HH:mm:ss");
		StringBuffer result = new StringBuffer();
		// Returning null leaves the point without a link, and the check runs before any value is
		// read from the dataset.
		if (isIgnoreLast(series) && item == dataset.getItemCount(series) - 1) {
			return null;
		}
		long startTime = dataset.getX(series, item).longValue();
		String startTimeStr = new SimpleDateFormat(dateFormatStr)
				.format(new Date(startTime));
		// With a one-hour step, if getStartTimeByStep aligns a 10:20 point to 10:00, the bucket
		// ends at 11:00, or at resultEndTime if that is earlier and positive.
		long endTime = DateUtil.getStartTimeByStep(startTime, step) + step;
		if (resultEndTime > 0 && endTime > resultEndTime) {
			endTime = resultEndTime;
		}
		String endTimeStr = new SimpleDateFormat(dateFormatStr)
				.format(new Date(endTime));

		// Looks up the name by the "series_item" key first, then by the series index; both lookups
		// are skipped if the map is null.
		String seriesName = seriesToIds != null ? (String) seriesToIds
				.get(new StringBuilder(String.valueOf(series)).append("_").append(
						item).toString()) : null;
		seriesName = seriesName == null && seriesToIds != null ? (String) seriesToIds
				.get(new Integer(series))
				: seriesName;
		seriesName = seriesName == null ? dataset.getSeriesKey(series).toString()
				: seriesName;
		if (seriesName != null) {
			// Double quotes are removed before the name is embedded, because the whole result sits
			// inside a double-quoted onMouseOver attribute.
			seriesName = ZalmerioUtil.replaceAll(seriesName, "\"", "");
		}

		Integer typeInt = (Integer) seriesToTypes.get(new Integer(series));
		int type = typeInt != null ? typeInt.intValue() : graphType;

		// The call takes five single-quoted arguments: name, start, end, value, and the end time a
		// second time.
		if (createUrl) {
			result.append(linkName);
			result.append(new StringBuilder("'").append(
					escapeJsString(seriesName)).append("',").toString());
			result.append(new StringBuilder("'").append(startTime).append("',")
					.toString());
			result.append(new StringBuilder("'").append(endTime).append("',")
					.toString());
			result.append(new StringBuilder("'").append(
					dataset.getY(series, item).longValue()).append("',")
					.toString());
			result.append(new StringBuilder("'").append(endTime).append("')")
					.toString());
		}

		// The name is trimmed only after the link part has been written, so the link keeps the
		// full name while the mouse-over gets the shorter one. The text up to the first '-' is
		// dropped when something follows it, and then a leading "[Total Events]" is removed; for
		// example, "3-[Total Events]Login" becomes "Login".
		int ind = -1;
		boolean totalEvents = false;
		if(seriesName != null) {
			if(seriesName.startsWith("[Total Events]")) {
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
		String evCount = String.valueOf(dataset.getY(series, item).intValue());
		// Handler arguments are start, end, the trimmed name, the model timestamp and the graph
		// type, each single-quoted.
		String text = (new StringBuilder("'"))
				.append(startTime).append("','")
				.append(endTime).append("','")
				.append(escapeJsString(seriesName)).append("','")
				.append(modelTimestamp).append("','")
				.append(type).append("'")
				.toString();
		result
				.append(new StringBuilder("|onMouseOver=\"javascript:onMouseOverSearchGraphNode(this,event,")
						.append(text).append(")\" onMouseOut=\"javascript:onMouseOutSearchGraphNode()\"").toString());

		return result.toString();
	}

	/**
	 * Escapes a string for a single-quoted JavaScript literal inside an HTML attribute. Quotes,
	 * angle brackets, ampersand and percent become \xNN escapes so they cannot close the literal
	 * or the attribute; backslash is doubled, and line breaks, including U+2028 and U+2029, become
	 * escapes. A null value yields the text "null".
	 */
	private static String escapeJsString(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\x27"); break;
			case '"': sb.append("\\x22"); break;
			case '<': sb.append("\\x3C"); break;
			case '>': sb.append("\\x3E"); break;
			case '&': sb.append("\\x26"); break;
			case '%': sb.append("\\x25"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean isDisplayTotals() {
		return displayTotals;
	}

	public void setDisplayTotals(boolean displayTotals) {
		this.displayTotals = displayTotals;
	}

	public boolean isCreateUrl() {
		return createUrl;
	}

	public void setCreateUrl(boolean createUrl) {
		this.createUrl = createUrl;
	}

	public long getModelTimestamp() {
		return modelTimestamp;
	}

	public void setModelTimestamp(long modelTimestamp) {
		this.modelTimestamp = modelTimestamp;
	}

	public HashMap getSeriesToIds() {
		return seriesToIds;
	}

	public void setSeriesToIds(HashMap seriesToIds) {
		this.seriesToIds = seriesToIds;
	}

	public long getResultEndTime() {
		return resultEndTime;
	}

	public void setResultEndTime(long resultEndTime) {
		this.resultEndTime = resultEndTime;
	}

	public HashSet getIgnoreLastValuesSet() {
		return ignoreLastValuesSet;
	}

	public void setIgnoreLastValuesSet(HashSet ignoreLastValuesSet) {
		this.ignoreLastValuesSet = ignoreLastValuesSet;
	}

	/**
	 * A null set means no series skips its last point.
	 */
	public boolean isIgnoreLast(int series) {
		if (ignoreLastValuesSet != null
				&& ignoreLastValuesSet.contains(new Integer(series))) {
			return true;
		}
		return false;
	}

	public int getGraphType() {
		return graphType;
	}

	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}

	public HashMap getSeriesToTypes() {
		return seriesToTypes;
	}

	public void setSeriesToTypes(HashMap seriesToTypes) {
		this.seriesToTypes = seriesToTypes;
	}
}
