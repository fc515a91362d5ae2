/*
 * Turns aggregated report results (case totals, dimension contexts and function values) into
 * charts, either as chart model objects (PieChart, XYChart) for the site UI or as PNG images drawn
 * with JFreeChart. Most chart kinds follow the same path: a private create method reads the
 * runtime or result objects and builds a dataset, a gen method wraps it in a chart, and the image
 * variants render it through generateImageToLocation and return the relative path
 * "temp/images/<name>.png" under the site root. Time-based charts take their bucket size from the
 * sub-report's default frame key ("day", "hour" or "minute"), which sets the series period class,
 * axis label, date format, step and range widening. Function charts first compute one averaged
 * unit per format so that every plotted point is scaled the same way. The only shared mutable
 * state is the static image-name counter, guarded by the synchronized getUniqueImageName.
 */
package zalmerio.eye.reports.agg.result;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;
import zalmerio.eye.data.aggregate.admin.DataExpressionAggConf;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.data.util.functions.DataExpressionHelper;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormat;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatQuery;
import zalmerio.eye.data.util.functions.formats.ZalmeRioFunctionFormatResult;
import zalmerio.eye.reports.agg.admin.LogAggCaseTask;
import zalmerio.eye.site.ui.charts.view.data.PieChartData;
import zalmerio.eye.site.ui.charts.view.data.PieChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.XYChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.util.DateUtil;

/**
 * Holds only static members; the settings below are read once when the class loads, so changing
 * the properties afterwards has no effect until restart.
 */
public class AggReportHelper {
	protected static Logger log = Logger.getLogger(AggReportHelper.class);

	
	/**
	 * Read once from configuration with a default of -1; showAllResults treats exactly -1 as "show
	 * everything", so any other value, even another negative one, counts as a limit.
	 */
	public static int TOP_RESULTS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.topResults", -1);  //-1 means show all results
	/**
	 * Read once from configuration; defaults to true when the property is absent.
	 */
	public static boolean SHOW_COL_AGG_TABLE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("reports.agg.showTable", true); 
	
	/**
	 * Millisecond sizes of the three frame keys, used as the step in OverTimeChartInfo and to
	 * widen zero-length or reversed windows; for example DAY = 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public final static long MINUTE = 1 * 60 * 1000;
	public final static long HOUR = 60 * MINUTE;
	public final static long DAY = 24 * HOUR;
	/**
	 * Label length above which line-series labels are shortened to the first 10 chars, "..." and
	 * the last 15; a 40-char label becomes 10 + 3 + 15 = 28 chars, exactly this limit.
	 */
	public final static int MAX_KEY_CHAR = 28;
	/**
	 * Label length above which pie and bar labels become the first 10 chars, "..." and the last
	 * 10; a 30-char label becomes 10 + 3 + 10 = 23 chars.
	 */
	public final static int MAX_SHORT_KEY_CHAR = 23;
	
	/**
	 * Shared by all callers and only incremented inside the synchronized getUniqueImageName, which
	 * keeps image names distinct within one millisecond.
	 */
	public static long imageNameCounter = 0;
	
	/**
	 * Carries what a create...LineDataset method produces to the matching create...LineChart: the
	 * JFreeChart dataset, the resolved time window used for the domain range, and the frame key
	 * that picks axis label and date format.
	 */
	static class LineDatasetInfo{
		XYDataset dataset;
		long startTime;
		long endTime;
		String frameKey;
	}
	
	/**
	 * Result of the gen...XYChartInfo methods: the chart model plus the time window and bucket
	 * size the UI needs to lay out the x axis. Fields are set directly by this class and exposed
	 * read-only through the getters.
	 */
	public static class OverTimeChartInfo{
		XYChart chart;
		long startTime; 
		long endTime; 
		long step; //in milliseconds
		
		public XYChart getChart() {
			return chart;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public long getStep() {
			return step;
		}
	}

	
	/**
	 * Wraps a pie chart model; the chart field is null when no entry has a positive total.
	 */
	public static class PieChartInfo{
		PieChart chart;

		public PieChart getChart() {
			return chart;
		}
	}
	
	
	
	/**
	 * Always returns a non-null holder; callers must check getChart() for null, which happens when
	 * no case has a positive total.
	 */
	public static PieChartInfo genCasesPieChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int height){
		PieChartInfo result = new PieChartInfo();
		PieChart chart = genCasesPieChart(reportRuntime, runtime, width, height);
		result.chart = chart; 
		
		return result;
	}
	
	
	/**
	 * Returns null instead of an empty chart when createCasesPieDataSet finds no positive total.
	 */
	public static PieChart genCasesPieChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int hight){
		PieChartDataSet dataset = createCasesPieDataSet(runtime);
		if(dataset == null){
			return null;
		}
		PieChart result = new PieChart();
		result.addDataSet(dataset);
		
		return result;
	}

	/**
	 * Works on a copy of the runtime's case list, so sorting here leaves the runtime's own order
	 * untouched. Takes at most the first ten cases, and only sorts by LogAggCaseTask.caseCompare
	 * when there are more than ten to choose from; with ten or fewer, the runtime's order is kept.
	 */
	private static PieChartDataSet createCasesPieDataSet(AggSubReportRuntime runtime){
		List<AggCaseResult> list = new ArrayList<AggCaseResult>(runtime.getCasesList());
		// Sorting is only needed when the list will be cut to ten, so that the ten kept are the
		// first by caseCompare.
		if(list != null && list.size() > 10){
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}
		
		PieChartDataSet dataset = new PieChartDataSet();
		PieChartData data = null;
		boolean find = false;
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = list.get(i);
			// The slice label is the case name, followed by the report name in parentheses when
			// the case's source unit has a report, e.g. name "Errors" and report "Daily" give
			// "Errors (Daily)".
			String key = tcase.getName();
			String reportName = "";
			if (tcase.getSourceUnit() != null &&  tcase.getSourceUnit().getReport() != null) {
				reportName = tcase.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			long l = tcase.getTotal();
			double res = l;
			// At least one positive total is needed; if every one of the chosen cases is zero the
			// method returns null, so no pie is drawn for an all-zero result.
			if(l > 0){
				find = true;
			}
			data = new PieChartData();
			data.setLabel(key);
			// Zero totals are stored as NaN here, while createCasesPieDataset stores them as 0 for
			// JFreeChart.
			data.setValue(new Double(res == 0 ? Double.NaN : res));
			dataset.addChartData(data);
		}
		
		if(!find){
			return null;
		}
		return dataset;
	}
	
	
	/**
	 * Returns null when bgColor is null or when no chosen case has a positive total; otherwise
	 * writes a PNG and returns its path relative to the site root. colors must hold at least one
	 * entry, since section colors are picked by index modulo its length.
	 */
	public static String genCasesPie(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, 
			Color bgColor, Color[] colors, int width, int hight){
		if(bgColor == null){
			return null;
		}
		PieDataset dataset = createCasesPieDataset(runtime);
		if(dataset == null){
			return null;
		}
		
		// Title is empty and legend, tooltips and URLs are all turned off; the slice labels carry
		// the names.
		JFreeChart chart = ChartFactory.createPieChart("", dataset , false, false, false);
		chart.setBackgroundPaint(bgColor);

		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(bgColor);
		plot.setBaseSectionOutlinePaint(bgColor);
		plot.setOutlinePaint(bgColor);
		plot.setSectionOutlinePaint(Color.BLACK);
		plot.setShadowPaint(bgColor); //'remove' the shadow
		plot.setLabelFont(new Font("verdana", Font.PLAIN, 8));
		// Zero-valued sections are not drawn or labelled, which matters because
		// createCasesPieDataset stores zero totals as 0.
		plot.setIgnoreZeroValues(true);

		int itemCount = dataset.getItemCount();
		for(int i = 0; i < itemCount; i++){
			// Colors repeat when there are more slices than colors: with 3 colors and 10 slices,
			// slice 3 reuses colors[0], slice 4 colors[1], and so on.
			plot.setSectionPaint(i, colors[i % colors.length]);
		}

		// The file goes under ZALMERIO_SITE_ROOT, but the returned path omits the root so it can
		// be used relative to the site.
		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName;
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}
	
	/**
	 * Same case selection as createCasesPieDataSet (copy, sort only above ten, keep the first ten,
	 * label with report name) but fills a JFreeChart DefaultPieDataset. Since
	 * DefaultPieDataset.setValue replaces the value of an existing key, two cases with the same
	 * name and report end up as one slice holding the later total.
	 */
	private static PieDataset createCasesPieDataset(AggSubReportRuntime runtime){
		List<AggCaseResult> list = new ArrayList<AggCaseResult>(runtime.getCasesList());
		if(list != null && list.size() > 10){
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}
		DefaultPieDataset dataset = new DefaultPieDataset();
		
		boolean find = false;
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = list.get(i);
			String key = tcase.getName();
			String reportName = "";
			if (tcase.getSourceUnit() != null &&  tcase.getSourceUnit().getReport() != null) {
				reportName = tcase.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			long l = tcase.getTotal();
			double res = l;
			if(l > 0){
				find = true;
			}
			dataset.setValue(key, new Double(res == 0 ? 0 : res));
		}
		if(!find){
			return null;
		}
		
		return dataset;
	}

	/**
	 * Window comes from the report runtime; the step starts as DateUtil.getSteps over that window
	 * and is replaced by the fixed size of a known frame key, e.g. "hour" gives 3,600,000. Any
	 * other or null key keeps the DateUtil step.
	 */
	public static OverTimeChartInfo genCasesXYChartInfo(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int hight){
		OverTimeChartInfo result = new OverTimeChartInfo();
		result.startTime = reportRuntime.getStartTime();
		result.endTime = reportRuntime.getEndTime();
		long step = DateUtil.getSteps(result.startTime, result.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey != null){
			if(frameKey.equals("day")){
				step = DAY;  
			}else if(frameKey.equals("hour")){
				step = HOUR; 
			}else if(frameKey.equals("minute")){
				step = MINUTE; 
			}	
		}
		
		result.step = step;
		// The chart is built after the step is decided, but genCasesXYChart reads its own data and
		// does not use the step.
		XYChart chart = genCasesXYChart(reportRuntime, runtime, width, hight);
		result.chart = chart;
		return result;
	}
	
	/**
	 * Adds the case datasets to the chart in list order, so legend order follows the case
	 * selection.
	 */
	public static XYChart genCasesXYChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, int width, int hight){
		List<XYChartDataSet> dataSetList = createCasesXYDataSet(reportRuntime, runtime);
		if(dataSetList == null){
			return null;
		}
		XYChart result = new XYChart();
		XYChartDataSet dataset = null;
		for (int i = 0; i < dataSetList.size(); i++) {
			dataset = dataSetList.get(i);
			result.addDataSet(dataset);
		}
		return result;
	}
	
	
	
	/**
	 * Picks cases exactly like the pie datasets (first ten, sorted only above ten) and makes one
	 * "line" dataset per case, with a point at each frame's start time whose value is that frame's
	 * total. A case with no frames for the key still adds an empty dataset, so there is one
	 * dataset per chosen case.
	 */
	private static List<XYChartDataSet> createCasesXYDataSet(AggReportRuntime reportRuntime, AggSubReportRuntime runtime){
		List<AggCaseResult> list = new ArrayList<AggCaseResult>(runtime.getCasesList());
		if(list != null && list.size() > 10){
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}
		String frameKey = runtime.getDefaultFrameKey();
		// A null frame key is replaced with an empty string so the equals checks and the frame
		// lookup do not receive null.
		if(frameKey == null){
			frameKey = "";
		}
		List<XYChartDataSet> result = new ArrayList<XYChartDataSet>();
		XYChartDataSet dataset = null;
		XYChartData data = null;
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = list.get(i);
			String key = tcase.getName();
			String reportName = "";
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				reportName = tcase.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			dataset = new XYChartDataSet();
			dataset.setName(key);
			dataset.setChartType("line");
			List<AggTimeCaseResult> caseList = tcase.getFramesList(frameKey);
			if(caseList != null){
				for (int k = 0; k < caseList.size(); k++) {
					AggTimeCaseResult caseResult = caseList.get(k);
					data = new XYChartData(new Date(caseResult.getStartTime()), new Long(caseResult.getTotal()));
					dataset.addChartData(data);
				}
			}
			
			result.add(dataset);
		}
		
		return result;
	}
	
	
	
	/**
	 * Builds the time-series dataset, styles it into a chart and writes the PNG, returning its
	 * relative path. Unlike genCasesPie there is no null check on bgColor, and the chart
	 * background set here replaces the white one set inside createCasesLineChart.
	 */
	public static String genCasesLineGraph(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, Color bgColor, Color[] colors, int width, int hight){
		LineDatasetInfo datasetInfo = createCasesLineDataset(reportRuntime, runtime);
		JFreeChart chart = createCasesLineChart(datasetInfo, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName;
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}

	/**
	 * Takes the frame key from the dataset info; for any key other than the three known ones the
	 * x-axis label stays empty and the date format is left to the axis.
	 */
	private static JFreeChart createCasesLineChart(LineDatasetInfo datasetInfo, Color bg, Color[] colors){
		String frameKey = datasetInfo.frameKey;
		String xlabel = "";
		if(frameKey.equals("day")){
			xlabel = "Time (Days)";
		}else if(frameKey.equals("hour")){
			xlabel = "Time (Hours)";
		}else if(frameKey.equals("minute")){
			xlabel = "Time (Minutes)";
		}
		
		// Legend on, tooltips and URLs off; the legend lists one entry per case series.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", xlabel, "Occurrences", datasetInfo.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);
		final LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		// get a reference to the plot for further customization...
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);

		// Crosshairs snap to data points on both axes.
		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		// The cast holds because createTimeSeriesChart sets up an XYLineAndShapeRenderer; it is
		// then told to draw filled markers and value labels on each point.
		XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) plot.getRenderer();
		r.setBaseShapesVisible(true);
		r.setBaseShapesFilled(true);
		r.setBaseItemLabelsVisible(true);
		// Value labels sit above each point (the OUTSIDE12 anchor) and are rotated by PI / 4, i.e.
		// 45 degrees, so neighbouring labels overlap less.
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4);
		r.setPositiveItemLabelPosition(position);

		int serieCount = datasetInfo.dataset.getSeriesCount();
		for (int i = 0; i < serieCount; i++) {
			// Series colors cycle through the palette by index modulo its length, so colors must
			// not be empty.
			r.setSeriesPaint(i, colors[i % colors.length]);
		}
		
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		// Integer tick units, because the values plotted are occurrence counts.
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);  // to leave a bit of space below 0
		rangeAxis.setUpperMargin(0.10);  // to leave a bit of space above y-range

		DateAxis domain = (DateAxis) plot.getDomainAxis();
		domain.setAutoTickUnitSelection(true);
		domain.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		// Ten percent margins on both ends of the time axis keep the first and last points off the
		// plot edge.
		domain.setLowerMargin(0.1);
		domain.setUpperMargin(0.1);
		
		// Tick labels follow the bucket size: "MM/dd" for days, "HH" for hours, "HH:mm" for
		// minutes.
		if(frameKey.equals("day")){
			domain.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		}else if(frameKey.equals("hour")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH"));
		}else if(frameKey.equals("minute")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}
		
        // Auto range is the fallback; setRange is used only for a proper window (both ends
        // positive, start before end), and setting an explicit range turns auto range off in
        // JFreeChart.
        domain.setAutoRange(true);
        if(datasetInfo.startTime > 0 && datasetInfo.endTime > 0 &&
        		datasetInfo.startTime != datasetInfo.endTime && datasetInfo.startTime < datasetInfo.endTime){
        	domain.setRange(datasetInfo.startTime, datasetInfo.endTime);
        }
   	
		return chart;
	}
	
	
	/**
	 * Resolves the window from the report runtime, falling back to the sub-report runtime for each
	 * end that is zero or negative, then builds one JFreeChart TimeSeries per chosen case with the
	 * period class matching the frame key.
	 */
	private static LineDatasetInfo createCasesLineDataset(AggReportRuntime reportRuntime, AggSubReportRuntime runtime){
		List<AggCaseResult> list = new ArrayList<AggCaseResult>(runtime.getCasesList());
		if(list != null && list.size() > 10){
			Collections.sort(list, LogAggCaseTask.caseCompare);
		}
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		// The array is sized to the whole case list, but only the first ten slots are filled by
		// the loop below.
		TimeSeries[] series = new TimeSeries[list.size()];
		
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			AggCaseResult tcase = list.get(i);
			String key = tcase.getName();
			String reportName = "";
			if (tcase.getSourceUnit() != null && tcase.getSourceUnit().getReport() != null) {
				reportName = tcase.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			// The series period class follows the frame key, so each frame start is rounded to its
			// day, hour or minute.
			if(frameKey.equals("day")){
				series[i] = new TimeSeries(key, Day.class);
			}else if(frameKey.equals("hour")){
				series[i] = new TimeSeries(key, Hour.class);
			}else if(frameKey.equals("minute")){
				series[i] = new TimeSeries(key, Minute.class);
			}
			// Reset for each case so at most one failure per case is logged, instead of one per
			// frame.
			boolean error = false;
			List<AggTimeCaseResult> caseList = tcase.getFramesList(frameKey);
			if(caseList == null){
				// A case with no frames list is skipped before addSeries, so it gets no series at
				// all, unlike createCasesXYDataSet, which still adds an empty dataset.
				continue;
			}
			for (int k = 0; k < caseList.size(); k++) {
				AggTimeCaseResult caseResult = caseList.get(k);
				try{
					if(frameKey.equals("day")){
						// addOrUpdate replaces an existing value, so two frames whose start times
						// round to the same period leave only the later total.
						series[i].addOrUpdate(new Day(new Date(caseResult.getStartTime())), caseResult.getTotal());
					}else if(frameKey.equals("hour")){
						series[i].addOrUpdate(new Hour(new Date(caseResult.getStartTime())), caseResult.getTotal());
					}else if(frameKey.equals("minute")){
						series[i].addOrUpdate(new Minute(new Date(caseResult.getStartTime())), caseResult.getTotal());
					}
				}catch(Exception e){
					if(!error){
						log.error("Failed to add time data in createCasesLineDataset", e);
						error = true;
					}
				}
			}
			dataset.addSeries(series[i]);
		}
		
		dataset.setDomainIsPointsInTime(true);
		LineDatasetInfo result = new LineDatasetInfo();
		// A zero-length or reversed window is widened to one bucket after the start: start = end =
		// 1,000,000 with "hour" gives end = 1,000,000 + 3,600,000 = 4,600,000. With an unknown
		// frame key it stays as is, and createCasesLineChart then keeps auto range because start
		// is not before end.
		if(startTime > 0 && endTime > 0){
			if(startTime == endTime || endTime < startTime){
				if(frameKey.equals("day")){
					endTime = startTime + DAY;  
				}else if(frameKey.equals("hour")){
					endTime = startTime + HOUR; 
				}else if(frameKey.equals("minute")){
					endTime = startTime + MINUTE; 
				}
			}
		}
		result.dataset = dataset;
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		return result;
	}
	
	

	
	/**
	 * Draws the chart into an image of the given size, creates any missing parent folders and
	 * writes a PNG. An IOException is only logged, so callers still return the path even when no
	 * file was written.
	 */
	public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int hight){
		BufferedImage chartImage = chart.createBufferedImage(width, hight);
		File file = null;
		try {
			file = new File(fileStr);
			File parentDir = file.getParentFile();
			if(parentDir != null && !parentDir.exists()){
				parentDir.mkdirs();
			}
			ImageIO.write(chartImage, "png", file);
			
		} catch (IOException e) {
			log.error("Failed to generateImageToLocation " + fileStr, e);
		}
	}
	
	/**
	 * Returns null when the result has no contexts; otherwise draws a bar chart of up to
	 * maxZoomContexts contexts, writes it as PNG and returns its relative path.
	 */
	public static String genDimsBar(AggDimsResult dimResult,
			Color bgColor, Color[] colors, int width, int hight, int maxZoomContexts){
		
		CategoryDataset dataset = createDimsDataset(dimResult, maxZoomContexts);
		if(dataset == null){
			return null;
		}
		
		// The chart background is set after genDimsBarChart, which only paints the plot area.
		JFreeChart chart = genDimsBarChart(dataset, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName;
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}
	
	/**
	 * Always returns a holder; its chart is null when no context in the first ten has a positive
	 * total.
	 */
	public static PieChartInfo genDimsPieChartInfo(AggDimsResult dimResult, int width, int hight, int maxZoomContexts){
		PieChartInfo result = new PieChartInfo();
		PieChart chart = genDimsPieChart(dimResult, width, hight, maxZoomContexts);
		result.chart = chart; 
		
		return result;
	}
	
	
	/**
	 * Returns null instead of an empty chart when createDimsPieDataSet finds no positive total.
	 */
	public static PieChart genDimsPieChart(AggDimsResult dimResult, int width, int hight, int maxZoomContexts){
		PieChartDataSet dataset = createDimsPieDataSet(dimResult, maxZoomContexts);
		if(dataset == null){
			return null;
		}
		PieChart result = new PieChart();
		result.addDataSet(dataset);
		
		return result;
	}

	/**
	 * Takes the first ten contexts in the order the result gives them, without sorting. Zero
	 * totals become 0, unlike NaN in the case pie, and the method returns null when none of those
	 * ten is positive.
	 */
	private static PieChartDataSet createDimsPieDataSet(AggDimsResult dimResult, int maxZoomContexts){
		List<DimResult> list = dimResult.getContexts();
		
		PieChartDataSet dataset = new PieChartDataSet();
		PieChartData data = null;
		boolean find = false;
		for (int i = 0; i < Math.min(10, list.size()); i++) {
			DimResult result = list.get(i);
			String context = result.getContext();
			String reportName = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				reportName = result.getSourceUnit().getReport().getReportName();
				context += " (" + reportName + ")";
			}
			// Every "*^*" sequence in the label is replaced by "_" before display.
			context = context.replaceAll("\\*\\^\\*", "_");
			
			long l = result.getTotal();
			double res = l;
			if(l > 0){
				find = true;
			}
			data = new PieChartData();
			data.setLabel(context);
			data.setValue(new Double(res == 0 ? 0 : res));
			dataset.addChartData(data);
		}
		if(!find){
			return null;
		}
		return dataset;
	}
	/**
	 * Returns null when bgColor is null or the result has no contexts; otherwise draws up to
	 * maxZoomContexts slices with cycled colors, writes a PNG and returns its relative path.
	 * colors must not be empty.
	 */
	public static String genDimsPie(AggDimsResult dimResult, 
			Color bgColor, Color[] colors, int width, int hight, int maxZoomContexts){
		if(bgColor == null){
			return null;
		}
		PieDataset dataset = createDimsPieDataset(dimResult, maxZoomContexts);
		if(dataset == null){
			return null;
		}
		
		JFreeChart chart = ChartFactory.createPieChart("", dataset , false, false, false);
		chart.setBackgroundPaint(bgColor);

		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setBackgroundPaint(bgColor);
		plot.setBaseSectionOutlinePaint(bgColor);
		plot.setOutlinePaint(bgColor);
		plot.setSectionOutlinePaint(Color.BLACK);
		plot.setShadowPaint(bgColor); //'remove' the shadow
		plot.setLabelFont(new Font("verdana", Font.PLAIN, 8));
		plot.setIgnoreZeroValues(true);
		
		int itemCount = dataset.getItemCount();
		for(int i = 0; i < itemCount; i++){
			plot.setSectionPaint(i, colors[i % colors.length]);
		}

		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName;
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}
	
	/**
	 * Returns null only when there are no contexts; a maxZoomContexts of zero or less gives an
	 * empty dataset instead. Labels get the report name, have "*^*" replaced by "_" and are
	 * shortened above 23 chars; because DefaultPieDataset replaces values for an existing key,
	 * contexts that shorten to the same label merge into one slice holding the later total.
	 */
	private static PieDataset createDimsPieDataset(AggDimsResult dimResult, int maxZoomContexts){
		DefaultPieDataset dataset = new DefaultPieDataset();
		List<DimResult> list = dimResult.getContexts();
		if(list.size() == 0){
			return null;
		}
		String context = "";
		DimResult result = null;
		for (int i = 0; i < list.size() && i < maxZoomContexts; i++) {
			result = list.get(i);
			context = result.getContext();
			String reportName = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				reportName = result.getSourceUnit().getReport().getReportName();
				context += " (" + reportName + ")";
			}
			
			context = context.replaceAll("\\*\\^\\*", "_");
			if(context != null && context.length() > MAX_SHORT_KEY_CHAR){
				// Keeps the first 10 chars and the last 10: for a 30-char label, indexes 0-9, then
				// "...", then indexes 20-29.
				int start = context.length() - 10;
				context = context.substring(0, 10) + "..." + context.substring(start);
			}
			dataset.setValue(context, result.getTotal());
		}
		return dataset;
	}
	
	/**
	 * Vertical bar chart with an empty title and category label, no legend, tooltips on and URLs
	 * off; the range axis label is "Occurrences".
	 */
	private static JFreeChart genDimsBarChart(CategoryDataset dataset, Color bgColor, Color[] colors){
		JFreeChart chart = ChartFactory.createBarChart(
				"",
				"",
				"Occurrences",
				dataset,
				PlotOrientation.VERTICAL,
				false, true, false
				);
		
		CategoryPlot plot = chart.getCategoryPlot();
		plot.setBackgroundPaint(bgColor);
		plot.setDomainGridlinePaint(Color.white);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinePaint(Color.white);
		
		// Column count is the number of context categories, read before the renderer is styled;
		// above five columns the x labels are turned 90 degrees downward to fit.
		int colCount = plot.getDataset().getColumnCount();
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);  // to leave a bit of space below 0
		rangeAxis.setUpperMargin(0.10);  // to leave a bit of space above y-range
		
		BarRenderer r = (BarRenderer) plot.getRenderer();
		r.setDrawBarOutline(false);
		
		// Colors are set per series; createDimsDataset puts every bar in one series keyed "", so
		// only colors[0] shows on the bars.
		if(colors != null){
			for (int i = 0; i < colors.length; i++) {
				r.setSeriesPaint(i, colors[i]);
			}
		}
		
		CategoryAxis xAxis = plot.getDomainAxis();
		xAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		if(colCount > 5){
			xAxis.setCategoryLabelPositions(CategoryLabelPositions.createDownRotationLabelPositions(Math.PI / 2.0));
		}
		
		return chart;
	}
	
	/**
	 * Builds a category dataset with a single series "" and one column per context (up to
	 * maxZoomContexts), using the same label rewriting and 23-char shortening as the dims pie.
	 * Returns null when there are no contexts.
	 */
	private static CategoryDataset createDimsDataset(AggDimsResult dimResult, int maxZoomContexts){
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		List<DimResult> dimsList = dimResult.getContexts();
		if(dimsList.size() == 0){
			return null;
		}
		String context = "";
		DimResult result = null;
		for (int i = 0; i < dimsList.size() && i < maxZoomContexts; i++) {
			result = dimsList.get(i);
			context = result.getContext();
			String reportName = "";
			if (result.getSourceUnit() != null && result.getSourceUnit().getReport() != null) {
				reportName = result.getSourceUnit().getReport().getReportName();
				context += " (" + reportName + ")";
			}
			context = context.replaceAll("\\*\\^\\*", "_");
			if(context != null && context.length() > MAX_SHORT_KEY_CHAR){
				int start = context.length() - 10;
				context = context.substring(0, 10) + "..." + context.substring(start);
			}
			dataset.addValue(result.getTotal(), "" , context);
		}
		
		//pad the dataset to at least two categories with 0 values
		for (int i = dimsList.size(); i < 2; i++) {
			// Since an empty list returns earlier, this runs at most once, for a single context,
			// adding a zero bar with the empty column key.
			dataset.addValue(0, "", "");
		}
		return dataset;
	}
	

	
	/**
	 * Same window and step rules as genCasesXYChartInfo: fixed step for a known frame key,
	 * otherwise the DateUtil.getSteps value for the report window.
	 */
	public static OverTimeChartInfo genDimsXYChartInfo(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggDimsResult dimResult, int width, int hight, int maxZoomContexts){
		OverTimeChartInfo result = new OverTimeChartInfo();
		result.startTime = reportRuntime.getStartTime();
		result.endTime = reportRuntime.getEndTime();
		long step = DateUtil.getSteps(result.startTime, result.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey != null){
			if(frameKey.equals("day")){
				step = DAY;  
			}else if(frameKey.equals("hour")){
				step = HOUR; 
			}else if(frameKey.equals("minute")){
				step = MINUTE; 
			}	
		}
		
		result.step = step;
		XYChart chart = genDimsXYChart(reportRuntime, runtime, dimResult, width, hight, maxZoomContexts);
		result.chart = chart;
		return result;
	}
	
	/**
	 * Adds the context datasets to the chart in the order createDimsXYDataSet returns them.
	 */
	public static XYChart genDimsXYChart(AggReportRuntime reportRuntime, AggSubReportRuntime runtime, 
			AggDimsResult dimResult, int width, int hight, int maxZoomContexts){
		List<XYChartDataSet> dataSetList = createDimsXYDataSet(reportRuntime, runtime, dimResult, maxZoomContexts);
		if(dataSetList == null){
			return null;
		}
		XYChart result = new XYChart();
		XYChartDataSet dataset = null;
		for (int i = 0; i < dataSetList.size(); i++) {
			dataset = dataSetList.get(i);
			result.addDataSet(dataset);
		}
		return result;
	}
	
	
	
	/**
	 * Makes one "line" dataset per context, up to maxZoomContexts, named with the context plus
	 * report name. Points come from frame lists: the plain frames when the context has no report,
	 * or the report's merged frames otherwise, and each frame is looked up by the unmodified
	 * context so the label changes do not break the match.
	 */
	private static List<XYChartDataSet> createDimsXYDataSet(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggDimsResult dimResult, int maxZoomContexts){
		List<DimResult> dimsList = dimResult.getContexts();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		List<XYChartDataSet> result = new ArrayList<XYChartDataSet>();
		XYChartDataSet dataset = null;
		XYChartData data = null;
		for (int i = 0; i < dimsList.size() && i < maxZoomContexts; i++) {
			DimResult dimR = dimsList.get(i);
			String origkey = dimR.getContext(); //is used to get the frames data which is not fixed.
			String key = origkey;
			String reportName = "";
			if (dimR.getSourceUnit() != null && dimR.getSourceUnit().getReport() != null) {
				reportName = dimR.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			String shortKey = key;
			shortKey = shortKey.replaceAll("\\*\\^\\*", "_");
			if(shortKey != null && shortKey.length() > MAX_KEY_CHAR){
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..." + shortKey.substring(startInd);
			}
			
			dataset = new XYChartDataSet();
			dataset.setName(key);
			dataset.setChartType("line");
			
			List<AggTimeDimsResult> framesList = null;
			// The report name decides the frame source: empty means the result's own frames for
			// the key, otherwise getMergedFramesList for that report.
			if(reportName == null || reportName.length() == 0){
				framesList = dimResult.getFramesList(frameKey);
			}else{
				framesList = dimResult.getMergedFramesList(reportName, frameKey);
			}
			
			if(framesList != null){
				for (int k = 0; k < framesList.size(); k++) {
					AggTimeDimsResult t = framesList.get(k);
					// A frame is plotted only if it holds this context. The point's value is the
					// context's total in that frame.
					DimResult r = t.getDimResultByContext(origkey);   
					if(r != null){
						data = new XYChartData(new Date(t.getStartTime()),
								new Long(r.getTotal()));
						dataset.addChartData(data);
					}
				}
			}
			
			result.add(dataset);
		}
		
		return result;
	}
	
	
	
	
	/**
	 * Builds the context time series, styles them into a chart, writes the PNG and returns its
	 * relative path; the chart background set here replaces the white one from
	 * createDimsLineChart.
	 */
	public static String genDimsLineGraph(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggDimsResult dimResult, Color bgColor, Color[] colors, int width, int hight, int maxZoomContexts){
		LineDatasetInfo datasetInfo = createDimsLineDataset(reportRuntime, runtime, dimResult, maxZoomContexts);
		JFreeChart chart = createDimsLineChart(datasetInfo, bgColor, colors);
		chart.setBackgroundPaint(bgColor);
		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName; 
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}




	/**
	 * Same styling as createCasesLineChart with two differences: no margins on the time axis, and
	 * the explicit range is applied whenever both ends are positive and differ, without checking
	 * their order.
	 */
	private static JFreeChart createDimsLineChart(LineDatasetInfo datasetInfo, Color bg, Color[] colors){
		String frameKey = datasetInfo.frameKey;
		String xlabel = "";
		if(frameKey.equals("day")){
			xlabel = "Time (Days)";
		}else if(frameKey.equals("hour")){
			xlabel = "Time (Hours)";
		}else if(frameKey.equals("minute")){
			xlabel = "Time (Minutes)";
		}
		
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", xlabel, "Occurrences", datasetInfo.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);
		final LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		// get a reference to the plot for further customization...
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);

		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) plot.getRenderer();
		r.setBaseShapesVisible(true);
		r.setBaseShapesFilled(true);
		r.setBaseItemLabelsVisible(true);
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4);
		r.setPositiveItemLabelPosition(position);

		int serieCount = datasetInfo.dataset.getSeriesCount();
		for (int i = 0; i < serieCount; i++) {
			r.setSeriesPaint(i, colors[i % colors.length]);
		}
		
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);  // to leave a bit of space below 0
		rangeAxis.setUpperMargin(0.10);  // to leave a bit of space above y-range

		DateAxis domain = (DateAxis) plot.getDomainAxis();
		domain.setAutoTickUnitSelection(true);
		domain.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		
		if(frameKey.equals("day")){
			domain.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		}else if(frameKey.equals("hour")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH"));
		}else if(frameKey.equals("minute")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}
		
        domain.setAutoRange(true);
        if(datasetInfo.startTime > 0 && datasetInfo.endTime > 0
        		&& datasetInfo.startTime != datasetInfo.endTime){
        	domain.setRange(datasetInfo.startTime, datasetInfo.endTime);
        }
   	
		return chart;
	}
	
	/**
	 * Resolves the window like the case version, then builds a JFreeChart TimeSeries per context,
	 * up to maxZoomContexts. The array is sized to that smaller count, so a negative
	 * maxZoomContexts makes the array allocation throw.
	 */
	private static LineDatasetInfo createDimsLineDataset(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggDimsResult dimResult, int maxZoomContexts){
		List<DimResult> dimsList = dimResult.getContexts();
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[dimsList.size() > maxZoomContexts ? maxZoomContexts :dimsList.size() ];
		
		for (int i = 0; i < dimsList.size() && i < maxZoomContexts; i++) {
			DimResult dimR = dimsList.get(i);
			String origkey = dimR.getContext(); //is used to get the frames data which is not fixed.
			String key = origkey;
			String reportName = "";
			if (dimR.getSourceUnit() != null && dimR.getSourceUnit().getReport() != null) {
				reportName = dimR.getSourceUnit().getReport().getReportName();
				key += " (" + reportName + ")";
			}
			String shortKey = key;
			shortKey = shortKey.replaceAll("\\*\\^\\*", "_");
			if(shortKey != null && shortKey.length() > MAX_KEY_CHAR){
				// Series labels are cut to 10 chars, "..." and the last 15, so a 40-char label
				// becomes 28 chars; contexts that shorten to the same label then share a legend
				// name.
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..." + shortKey.substring(startInd);
			}
			
			if(frameKey.equals("day")){
				series[i] = new TimeSeries(shortKey, Day.class);
			}else if(frameKey.equals("hour")){
				series[i] = new TimeSeries(shortKey, Hour.class);
			}else if(frameKey.equals("minute")){
				series[i] = new TimeSeries(shortKey, Minute.class);
			}
			// One error log per context at most, however many frames fail.
			boolean error = false;
			List<AggTimeDimsResult> framesList = null;
			if(reportName == null || reportName.length() == 0){
				framesList = dimResult.getFramesList(frameKey);
			}else{
				framesList = dimResult.getMergedFramesList(reportName, frameKey);
			}
			if(framesList == null){
				// A context with no frames list gets no series, so later colors shift down by one.
				continue;
			}
			for (int k = 0; k < framesList.size(); k++) {
				AggTimeDimsResult t = framesList.get(k);
				// Only frames that hold this context contribute a point; the value is that
				// context's total in the frame, and addOrUpdate keeps the later value when two
				// frames round to one period.
				DimResult r = t.getDimResultByContext(origkey);
				if(r != null){
					try{
						if(frameKey.equals("day")){
							series[i].addOrUpdate(new Day(new Date(t.getStartTime())), r.getTotal());
						}else if(frameKey.equals("hour")){
							series[i].addOrUpdate(new Hour(new Date(t.getStartTime())), r.getTotal());
						}else if(frameKey.equals("minute")){
							series[i].addOrUpdate(new Minute(new Date(t.getStartTime())), r.getTotal());
						}
					}catch(Exception e){
						if(!error){
							log.error("Failed to add time data in createDimsLineDataset", e);
							error = true;
						}
					}
				}
			}
			dataset.addSeries(series[i]);
		}
		
		dataset.setDomainIsPointsInTime(true);
		LineDatasetInfo result = new LineDatasetInfo();
		result.dataset = dataset;
		// Zero-length or reversed windows are widened to one bucket past the start for known frame
		// keys, e.g. a "day" window starting at 0 + 1 ms ends at 1 + 86,400,000.
		if(startTime > 0 && endTime > 0){
			if(startTime == endTime || endTime < startTime){
				if(frameKey.equals("day")){
					endTime = startTime + DAY;  
				}else if(frameKey.equals("hour")){
					endTime = startTime + HOUR; 
				}else if(frameKey.equals("minute")){
					endTime = startTime + MINUTE; 
				}
			}
		}
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		return result;
	}
	
	


	
	/**
	 * Unlike the case and dims versions, this widens a zero-length or reversed window on the
	 * result itself before choosing the step. The result is then passed into genFunctionXYChart,
	 * which reads its startTime and step to pad gaps, so both must be set before that call.
	 */
	public static OverTimeChartInfo genFunctionXYChartInfo(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggFunctionResult dimResult, int width, int hight, ZalmeRioFunctionFormat format){
		OverTimeChartInfo result = new OverTimeChartInfo();
		result.startTime = reportRuntime.getStartTime();
		result.endTime = reportRuntime.getEndTime();
		
		long step = DateUtil.getSteps(result.startTime, result.endTime);
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey != null){
			if(result.startTime > 0 && result.endTime > 0){
				if(result.startTime == result.endTime || result.endTime < result.startTime){
					if(frameKey.equals("day")){
						result.endTime = result.startTime + DAY;  
					}else if(frameKey.equals("hour")){
						result.endTime = result.startTime + HOUR; 
					}else if(frameKey.equals("minute")){
						result.endTime = result.startTime + MINUTE; 
					}
				}
			}
			if(frameKey.equals("day")){
				step = DAY;  
			}else if(frameKey.equals("hour")){
				step = HOUR; 
			}else if(frameKey.equals("minute")){
				step = MINUTE; 
			}	
		}
		
		result.step = step;
		XYChart chart = genFunctionXYChart(reportRuntime, runtime, dimResult, width, hight, format, result);
		result.chart = chart;
		return result;
	}
	
	/**
	 * Builds the datasets with the given chart info and adds them in order; returns null when no
	 * function qualifies for the format.
	 */
	public static XYChart genFunctionXYChart(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggFunctionResult dimResult, int width, int hight, ZalmeRioFunctionFormat format, OverTimeChartInfo chartInfo){
		List<XYChartDataSet> dataSetList = createFunctionXYDataSet(reportRuntime, runtime, dimResult, format, chartInfo);
		if(dataSetList == null){
			return null;
		}
		XYChart result = new XYChart();
		XYChartDataSet dataset = null;
		for (int i = 0; i < dataSetList.size(); i++) {
			dataset = dataSetList.get(i);
			result.addDataSet(dataset);
		}
		return result;
	}
	
	

	/**
	 * Draws one outer dataset per function that is shown over time and matches the format; the
	 * filter is applied twice, once to count and once to build. Functions whose format yields top
	 * keys get an inner dataset per key; others get a single series scaled with the averaged unit
	 * from getFunctionFormatUnit. Gaps between frames longer than the step are padded with zero
	 * points starting from the window start.
	 */
	private static List<XYChartDataSet> createFunctionXYDataSet(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggFunctionResult dimResult, ZalmeRioFunctionFormat format, OverTimeChartInfo chartInfo){
		ZalmeRioFunctionFormatResult avgUnit = getFunctionFormatUnit(runtime, dimResult, format);
		
		List<FunctionResult> functionList = dimResult.getFunctions();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		// Number of functions drawn for this format; when more than one, inner key labels get a
		// numeric suffix so series from different functions can be told apart.
		int functionPerFormat = 0;
		for (int i = 0; i < functionList.size(); i++) {
			FunctionResult r = functionList.get(i);
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			// A function counts when it has info and is shown over time and, if a format is given,
			// either its own format equals it, or it has no format and the given format's type is
			// "default". With no format every function shown over time counts.
			if(info != null && info.isShowOverTime() && !(format != null && (info.getFormat() == null && !format.getType().equals("default")))
					&& !(format != null && info.getFormat() != null && !info.getFormat().equals(format))){
				functionPerFormat++;
			}
		}
		
		List<XYChartDataSet> result = new ArrayList<XYChartDataSet>();
		XYChartDataSet dataset = null;
		XYChartData data = null;
		boolean findData = false;
		for (int i = 0; i < functionList.size(); i++) {
			FunctionResult r = functionList.get(i);
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			if(info == null || !info.isShowOverTime() ||
					(format != null && (info.getFormat() == null && !format.getType().equals("default"))) ||
					(format != null && info.getFormat() != null && !info.getFormat().equals(format))
					){
				continue;
			}
			findData = true;
			String key = info == null ? functionKey : info.getDisplayName();
			String shortKey = key;
			// Outer labels are shortened like line-series labels: first 10, "...", last 15.
			if(shortKey != null && shortKey.length() > MAX_KEY_CHAR){
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..." + shortKey.substring(startInd);
			}
			
			dataset = new XYChartDataSet();
			dataset.setName(shortKey);
			dataset.setChartType("line");
			
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(r.getData());
			// Up to ten key names the format finds in the function's overall data; with no format
			// there are no top keys and the function is plotted as a single series.
			String[] topKeys = format == null ? null : format.getTopKeysNames(query, 10);
			Map<String, XYChartDataSet> allKeysDatasets = new HashMap<String, XYChartDataSet>();
			Map<String, Long> allKeysLastStartTimes = new HashMap<String, Long>(); //map between a key name and the last time we entered a value to the data set
			if(topKeys != null){
				for (int k = 0; k < topKeys.length; k++) {
					// The suffix uses the function's position in the full list, counting from 1,
					// e.g. "(3)" for the third function, even when earlier functions were skipped.
					String functionExt = functionPerFormat > 1 ? "(" + (i + 1) + ")" : "";
					String innerKey = topKeys[k] + functionExt; 
					if(innerKey.length() > MAX_KEY_CHAR){
						// Inner labels keep only the last 10 chars after "...", so a 30-char label
						// shrinks to 23 even though the check is against 28.
						int startInd = innerKey.length() - 10;
						innerKey = innerKey.substring(0, 10) + "..." + innerKey.substring(startInd);
					}
					XYChartDataSet innerDataset = new XYChartDataSet();
					innerDataset.setName(innerKey);
					innerDataset.setChartType("line");
					dataset.addInnerChartDataSet(innerDataset);
					allKeysDatasets.put(topKeys[k], innerDataset);
					// Each key starts at the window start so that padding for the first frame
					// begins there.
					allKeysLastStartTimes.put(topKeys[k], new Long(chartInfo.startTime));
				}	
			}
			
			
			// The same frame list is walked for every function; each frame is asked for this
			// function's result by key, and frames without one are skipped.
			List<AggTimeFunctionResult> framesList = dimResult.getFramesList(frameKey);
			if(framesList != null){
				long currentStartTime = chartInfo.startTime;
				for (int k = 0; k < framesList.size(); k++) {
					AggTimeFunctionResult t = framesList.get(k);
					FunctionResult fault = t.getFunctionResultByKey(functionKey);
					if(fault == null){
						continue;
					}
					if(topKeys != null){
						query = new ZalmeRioFunctionFormatQuery(fault.getData());
						Map<String, String> keyValues = format.getKeysValues(query);
						for (int j = 0; j < topKeys.length; j++) {
							// A key missing from a frame, or a value that does not parse as a
							// number, is skipped without a point or any padding for that frame.
							if(!keyValues.containsKey(topKeys[j])){
								continue;
							}
							double res = -1.0;
							try{
								String data1 = keyValues.get(topKeys[j]);
								data1 = data1.trim();
								res = Double.parseDouble(data1);
							}catch(Exception e){
								continue;
							}
							data = new XYChartData(new Date(t.getStartTime()), new Double(res));
							XYChartDataSet innerDataSet = allKeysDatasets.get(topKeys[j]);
							if(innerDataSet != null){
								long time = t.getStartTime();
								Long lastKeyTime = allKeysLastStartTimes.get(topKeys[j]);
								long lastStartTime = lastKeyTime == null ? chartInfo.startTime : lastKeyTime.longValue(); 
								// Padding is added only when the gap since the key's last point
								// exceeds the step; the key's last time then becomes this frame's
								// start, not the last padding point.
								lastStartTime = addEmptyTimeData(innerDataSet, time, lastStartTime, chartInfo.step, 0);
								innerDataSet.addChartData(data);
								allKeysLastStartTimes.put(topKeys[j], new Long(time));
							}
						}
						
					}else{
						double res = -1.0;
						try{
							String data1 = fault.getData();
							data1 = data1.trim();
							res = Double.parseDouble(data1);
							// For non-default formats each value is reformatted with the unit of
							// the averaged result, so all points of one chart are in the same
							// unit; if the format returns null the raw number is kept, and any
							// failure drops the point.
							if(format != null && !format.getType().equals("default")){
								String unit = avgUnit == null ? null : avgUnit.getUnit();
								query = new ZalmeRioFunctionFormatQuery(new Double(res), unit);
								ZalmeRioFunctionFormatResult fr = format.format(query);
								if(fr != null){
									Double d = (Double) fr.getResult();
									res = d.doubleValue();
								}
							}
						}catch(Exception e){
							continue;
						}
						long time = t.getStartTime();
						// Pads from the last plotted time, or the window start for the first
						// point, up to this frame before adding it.
						currentStartTime = addEmptyTimeData(dataset, time, currentStartTime, chartInfo.step, 0);
						data = new XYChartData(new Date(t.getStartTime()), new Double(res));
						dataset.addChartData(data);
						currentStartTime = time;
					}
				}
			}
			
			result.add(dataset);
		}
		
		// Null only when no function passed the filter; a qualifying function with no frames still
		// yields an empty dataset.
		if(!findData){
			return null;
		}
		return result;
	}
	
	/**
	 * Adds zero points between lastTime and currentTime and returns the last time reached. With
	 * step = HOUR, lastTime = 0 and currentTime = 3 * HOUR, the gaps 3h and 2h exceed the step,
	 * giving points at 1h and 2h; the 1h gap stops the loop. step must be positive, since
	 * otherwise lastTime never catches up when there is a gap.
	 */
	private static long addEmptyTimeData(XYChartDataSet dataset, long currentTime, long lastTime, long step, double value){
		if((currentTime - lastTime) > step){
			while((currentTime - lastTime) > step){
				// Steps longer than two weeks are treated as months, so padding points land on
				// month starts from DateUtil rather than on fixed 30-day offsets. For example,
				// step = 60 * DAY gives monthsToAdd = 2, and a step of 15-29 days gives 1.
				if(step > 14 * DAY){
					//each 30 days
					int monthsToAdd = Math.max(1, (int)(step / (30 * DAY)));
					lastTime = DateUtil.getMonthStartTime(lastTime, monthsToAdd);
				}else{
					lastTime = lastTime + step;
				}
				// Padding points get their x value as a Long in milliseconds, while real points
				// are built from a Date.
				XYChartData data = new XYChartData();
				data.setXAxis(new Long(lastTime));
				data.setYAxis(new Double(0));
				dataset.addChartData(data);
			}
		}
		return lastTime;
	}
	
	/**
	 * Computes the averaged unit first, because both the dataset values and the y-axis label
	 * depend on it; returns null when no function qualifies for the format.
	 */
	public static String genFunctionLineGraph(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggFunctionResult dimResult, Color bgColor, Color[] colors, int width, int hight, ZalmeRioFunctionFormat format){
		
		ZalmeRioFunctionFormatResult avgUnit = getFunctionFormatUnit(runtime, dimResult, format); 
		LineDatasetInfo datasetInfo = createFunctionLineDataset(reportRuntime, runtime, dimResult, avgUnit, format);
		if(datasetInfo == null){
			return null;
		}
		JFreeChart chart = createFunctionLineChart(datasetInfo, bgColor, colors, avgUnit, format);
		chart.setBackgroundPaint(bgColor);
		String imageName = getUniqueImageName() + ".png";
		String fileLocation = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + imageName; 
		generateImageToLocation(chart, fileLocation, width, hight);
		return "temp/images/" + imageName;
	}

	/**
	 * Averages every parsable frame value of every function whose own format equals the given one,
	 * then formats that average; the result's unit is what the charts scale all points to. Values
	 * 2, 4 and 9 average to 5, which is then formatted. Returns null when the format is null or no
	 * value was found; functions with no format are never counted here.
	 */
	public static ZalmeRioFunctionFormatResult getFunctionFormatUnit(AggSubReportRuntime runtime, 
			AggFunctionResult dimResult, ZalmeRioFunctionFormat format){
		if(format == null){
			return null;
		}
		ZalmeRioFunctionFormatResult result = null;
		List<FunctionResult> functionList = dimResult.getFunctions();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		List<Double> avgList = new ArrayList<Double>(); 
		
		for (int i = 0; i < functionList.size(); i++) {
			FunctionResult r = functionList.get(i);
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			if(info == null){
				continue;
			}
			ZalmeRioFunctionFormat iformat = info.getFormat();
			if(iformat == null || !iformat.equals(format)){
				continue;
			}
			
			// Fetched again for each matching function; values that fail to parse are skipped and
			// do not count toward the average.
			List<AggTimeFunctionResult> framesList = dimResult.getFramesList(frameKey);
			if(framesList == null){
				continue;
			}
			for (int k = 0; k < framesList.size(); k++) {
				AggTimeFunctionResult t = framesList.get(k);
				FunctionResult fault = t.getFunctionResultByKey(functionKey);
				if(fault == null){
					continue;
				}
				try{
					String data1 = fault.getData();
					Double res = new Double(data1.trim());
					avgList.add(res);
				}catch(Exception e){
					continue;
				}
			}
		}
		
		double total = 0;
		double totNum = 0;
		for (int i = 0; i < avgList.size(); i++) {
			Double d = avgList.get(i);
			total += d.doubleValue();
			totNum++;
		}
		
		// Guards the division, so an empty list leaves the result null.
		if(totNum > 0){
			double avgD = total / totNum;
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(avgD));
			result = format.format(query);
		}
		return result;
	}
	
	
	/**
	 * Same averaging as the list overload but limited to the single function r, so one function's
	 * values are not mixed with others of the same format.
	 */
	public static ZalmeRioFunctionFormatResult getFunctionFormatUnit(AggSubReportRuntime runtime, 
			AggFunctionResult dimResult, ZalmeRioFunctionFormat format, FunctionResult r){
		if(format == null){
			return null;
		}
		ZalmeRioFunctionFormatResult result = null;
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		List<Double> avgList = new ArrayList<Double>(); 
		{
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			if(info != null){
				ZalmeRioFunctionFormat iformat = info.getFormat();
				if(iformat != null && iformat.equals(format)){
					List<AggTimeFunctionResult> framesList = dimResult.getFramesList(frameKey);
					if(framesList != null){
						for (int k = 0; k < framesList.size(); k++) {
							AggTimeFunctionResult t = framesList.get(k);
							FunctionResult fault = t.getFunctionResultByKey(functionKey);
							if(fault != null){
								try{
									String data1 = fault.getData();
									Double res = new Double(data1.trim());
									avgList.add(res);
								}catch(Exception e){
								}
							}
						}
					}
				}
			}
		}	
			
		
		// Averages the collected values; no value means a null result.
		double total = 0;
		double totNum = 0;
		for (int i = 0; i < avgList.size(); i++) {
			Double d = avgList.get(i);
			total += d.doubleValue();
			totNum++;
		}
		
		if(totNum > 0){
			double avgD = total / totNum;
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(new Double(avgD));
			result = format.format(query);
		}
		return result;
	}
	
	/**
	 * Same styling as the other line charts, except that the y-axis label comes from the averaged
	 * unit's display unit, then the format's name, then "Value", and that no integer tick units
	 * are set since function values may be fractional.
	 */
	private static JFreeChart createFunctionLineChart(LineDatasetInfo datasetInfo, Color bg, Color[] colors, ZalmeRioFunctionFormatResult avgUnit, ZalmeRioFunctionFormat format){
		String frameKey = datasetInfo.frameKey;
		
		String xlabel = "";
		if(frameKey.equals("day")){
			xlabel = "Time (Days)";
		}else if(frameKey.equals("hour")){
			xlabel = "Time (Hours)";
		}else if(frameKey.equals("minute")){
			xlabel = "Time (Minutes)";
		}
		
		String ylabel = avgUnit == null ? null : avgUnit.getDisplayUnit();
		if(ylabel == null || ylabel.length() == 0){
			if(format != null){
				ylabel = format.getName();
			}else{
				ylabel = "Value";
			}
		}
		
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", xlabel, ylabel, datasetInfo.dataset, true, false, false);
		chart.setBackgroundPaint(Color.white);
		final LegendTitle legend = chart.getLegend();
		legend.setVisible(true);

		// get a reference to the plot for further customization...
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.white);
		plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
		plot.setDomainGridlinePaint(Color.darkGray);
		plot.setRangeGridlinePaint(Color.darkGray);

		plot.setDomainCrosshairLockedOnData(true);
		plot.setDomainCrosshairVisible(true);
		plot.setRangeCrosshairLockedOnData(true);
		plot.setRangeCrosshairVisible(true);
		
		XYLineAndShapeRenderer r = (XYLineAndShapeRenderer) plot.getRenderer();
		r.setBaseShapesVisible(true);
		r.setBaseShapesFilled(true);
		r.setBaseItemLabelsVisible(true);
		ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
				TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4);
		r.setPositiveItemLabelPosition(position);

		int serieCount = datasetInfo.dataset.getSeriesCount();
		for (int i = 0; i < serieCount; i++) {
			r.setSeriesPaint(i, colors[i % colors.length]);
		}
		
		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		rangeAxis.setLowerMargin(0.10);  // to leave a bit of space below 0
		rangeAxis.setUpperMargin(0.10);  // to leave a bit of space above y-range

		DateAxis domain = (DateAxis) plot.getDomainAxis();
		domain.setAutoTickUnitSelection(true);
		domain.setTickLabelFont(new Font("verdana", Font.PLAIN, 8));
		
		if(frameKey.equals("day")){
			domain.setDateFormatOverride(new SimpleDateFormat("MM/dd"));
		}else if(frameKey.equals("hour")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH"));
		}else if(frameKey.equals("minute")){
			domain.setDateFormatOverride(new SimpleDateFormat("HH:mm"));
		}
		
        domain.setAutoRange(true);
        // Applies the window whenever both ends are positive and differ, without checking that
        // start comes first.
        if(datasetInfo.startTime > 0 && datasetInfo.endTime > 0 &&
        		datasetInfo.startTime != datasetInfo.endTime){
        	domain.setRange(datasetInfo.startTime, datasetInfo.endTime);
        }
   	
		return chart;
	}
	
	
	/**
	 * Mirrors createFunctionXYDataSet for JFreeChart: same function filter, the same
	 * functionPerFormat suffix rule and the same unit scaling, but with one TimeSeries per
	 * function or per top key and no zero padding. Returns null when no function qualifies.
	 */
	private static LineDatasetInfo createFunctionLineDataset(AggReportRuntime reportRuntime, 
			AggSubReportRuntime runtime, AggFunctionResult dimResult, ZalmeRioFunctionFormatResult avgUnit, ZalmeRioFunctionFormat format){
		List<FunctionResult> functionList = dimResult.getFunctions();
		long startTime = reportRuntime.getStartTime() <= 0 ? runtime.getStartTime() : reportRuntime.getStartTime();
		long endTime = reportRuntime.getEndTime() <= 0 ? runtime.getEndTime() : reportRuntime.getEndTime();
		String frameKey = runtime.getDefaultFrameKey();
		if(frameKey == null){
			frameKey = "";
		}
		
		//count the functions that are drawn for this format
		int functionPerFormat = 0;
		for (int i = 0; i < functionList.size(); i++) {
			FunctionResult r = functionList.get(i);
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			if(info != null && info.isShowOverTime() && !(format != null && (info.getFormat() == null && !format.getType().equals("default"))) &&
					!(format != null && info.getFormat() != null && !info.getFormat().equals(format))){
				functionPerFormat++;
			}
		}
		
		
		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		// Sized to the whole function list and indexed by function position; with top keys the
		// slot is overwritten per key, so the per-key series are reached through allKeysSeries
		// instead.
		TimeSeries[] series = new TimeSeries[functionList.size()];
		
		boolean findData = false;
		TimeSeries serie = null;
		
		for (int i = 0; i < functionList.size(); i++) {
			FunctionResult r = functionList.get(i);
			String functionKey = r.getFunctionKey();
			LogFunctionExpressionInfo info = dimResult.getFunctionInfo(functionKey);
			if(info == null || !info.isShowOverTime() ||
					(format != null && (info.getFormat() == null && !format.getType().equals("default"))) ||
					(format != null && info.getFormat() != null && !info.getFormat().equals(format))
					){
				continue;
			}
			findData = true;
			String key = info == null ? functionKey : info.getDisplayName();
			String shortKey = key;
			if(shortKey != null && shortKey.length() > MAX_KEY_CHAR){
				int startInd = shortKey.length() - 15;
				shortKey = shortKey.substring(0, 10) + "..." + shortKey.substring(startInd);
			}
			
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(r.getData());
			String[] topKeys = format == null ? null : format.getTopKeysNames(query, 10);
			Map<String, TimeSeries> allKeysSeries = new HashMap<String, TimeSeries>();
			if(topKeys != null){
				for (int k = 0; k < topKeys.length; k++) {
					
					String functionExt = functionPerFormat > 1 ? "(" + (i + 1) + ")" : "";
					String innerKey = topKeys[k] + functionExt; 
					if(innerKey.length() > MAX_KEY_CHAR){
						int startInd = innerKey.length() - 10;
						innerKey = innerKey.substring(0, 10) + "..." + innerKey.substring(startInd);
					}
						
					if(frameKey.equals("day")){
						series[i] = new TimeSeries(innerKey, Day.class);
					}else if(frameKey.equals("hour")){
						series[i] = new TimeSeries(innerKey, Hour.class);
					}else if(frameKey.equals("minute")){
						series[i] = new TimeSeries(innerKey, Minute.class);
					}
					
					// Each series is added to the collection as soon as it is created, so a
					// function whose frame list is null still shows empty series in the legend.
					dataset.addSeries(series[i]);
					allKeysSeries.put(topKeys[k], series[i]);
				}
			}else{
				if(frameKey.equals("day")){
					series[i] = new TimeSeries(shortKey, Day.class);
				}else if(frameKey.equals("hour")){
					series[i] = new TimeSeries(shortKey, Hour.class);
				}else if(frameKey.equals("minute")){
					series[i] = new TimeSeries(shortKey, Minute.class);
				}
				dataset.addSeries(series[i]);
			}
			
			// One error log per function at most.
			boolean error = false;
			List<AggTimeFunctionResult> framesList = dimResult.getFramesList(frameKey);
			if(framesList == null){
				continue;
			}
			for (int k = 0; k < framesList.size(); k++) {
				AggTimeFunctionResult t = framesList.get(k);
				FunctionResult fault = t.getFunctionResultByKey(functionKey);
				if(fault == null){
					continue;
				}
				
				if(topKeys != null){
					query = new ZalmeRioFunctionFormatQuery(fault.getData());
					Map<String, String> keyValues = format.getKeysValues(query);
					for (int j = 0; j < topKeys.length; j++) {
						if(!keyValues.containsKey(topKeys[j])){
							continue;
						}
						double res = -1.0;
						try{
							String data1 = keyValues.get(topKeys[j]);
							data1 = data1.trim();
							res = Double.parseDouble(data1);
						}catch(Exception e){
							continue;
						}
						try{
							// Points go to the series created for this key; addOrUpdate keeps the
							// later value when two frames round to the same period.
							serie = allKeysSeries.get(topKeys[j]);
							if(frameKey.equals("day")){
								serie.addOrUpdate(new Day(new Date(t.getStartTime())), res);
							}else if(frameKey.equals("hour")){
								serie.addOrUpdate(new Hour(new Date(t.getStartTime())), res);
							}else if(frameKey.equals("minute")){
								serie.addOrUpdate(new Minute(new Date(t.getStartTime())), res);
							}
						}catch(Exception e){
							if(!error){
								log.error("Failed to add time data in createDimsLineDataset", e);
								error = true;
							}
						}
					}
					
				}else{
					double res = -1.0;
					try{
						String data1 = fault.getData();
						data1 = data1.trim();
						res = Double.parseDouble(data1);
						// Non-default formats convert the raw value with the averaged unit; a
						// failed parse or conversion drops the point.
						if(format != null && !format.getType().equals("default")){
							String unit = avgUnit == null ? null : avgUnit.getUnit();
							query = new ZalmeRioFunctionFormatQuery(new Double(res), unit);
							ZalmeRioFunctionFormatResult fr = format.format(query);
							if(fr != null){
								Double d = (Double) fr.getResult();
								res = d.doubleValue();
							}
						}
					}catch(Exception e){
						continue;
					}
					try{
						if(frameKey.equals("day")){
							series[i].addOrUpdate(new Day(new Date(t.getStartTime())), res);
						}else if(frameKey.equals("hour")){
							series[i].addOrUpdate(new Hour(new Date(t.getStartTime())), res);
						}else if(frameKey.equals("minute")){
							series[i].addOrUpdate(new Minute(new Date(t.getStartTime())), res);
						}
					}catch(Exception e){
						if(!error){
							log.error("Failed to add time data in createDimsLineDataset", e);
							error = true;
						}
					}
				}
			}
			
		}
		
		if(!findData){
			return null;
		}
		
		dataset.setDomainIsPointsInTime(true);
		LineDatasetInfo result = new LineDatasetInfo();
		result.dataset = dataset;
		// Zero-length or reversed windows are widened to one bucket after the start for known
		// frame keys.
		if(startTime > 0 && endTime > 0){
			if(startTime == endTime || endTime < startTime){
				if(frameKey.equals("day")){
					endTime = startTime + DAY;  
				}else if(frameKey.equals("hour")){
					endTime = startTime + HOUR; 
				}else if(frameKey.equals("minute")){
					endTime = startTime + MINUTE; 
				}
			}
		}
		result.startTime = startTime;
		result.endTime = endTime;
		result.frameKey = frameKey;
		return result;
	}
	
	/**
	 * Formats a raw function result string with the function's own format; null when the string is
	 * null or empty, info is null, or the function has no format. multipleKey is passed to the
	 * query as its table-model flag.
	 */
	public static ZalmeRioFunctionFormatResult getFormatedFunctionResult(String res, LogFunctionExpressionInfo info, boolean multipleKey){
		if(res == null || res.length() == 0 || info == null){
			return null;
		}
		ZalmeRioFunctionFormat format = info.getFormat();
		if(format != null){
			ZalmeRioFunctionFormatQuery query = new ZalmeRioFunctionFormatQuery(res);
			query.setTableModel(multipleKey);
			return format.format(query);
		}
		return null;
	}
	
	
	/**
	 * True only when the configured limit is exactly -1.
	 */
	public static boolean showAllResults(){
		if(TOP_RESULTS == -1){
			return true;
		}
		return false;
	}
	
	
	public static int getTopResults(){
		return TOP_RESULTS;
	}
	
	public static boolean showColAggTable(){
		return SHOW_COL_AGG_TABLE;
	}
	
	//only dataExpConf's expression is tested; testExpressionList is not used
	static public boolean testExpression(DataExpressionAggConf dataExpConf, DataExpressionAggConf[] testExpressionList) throws Exception {
		// Only the expression of dataExpConf is passed on; any exception from DataExpressionHelper
		// reaches the caller.
		DataExpression exp = dataExpConf.getExp();
		return DataExpressionHelper.testExpression(exp);
	}
	
	
	/**
	 * Name is the current time in milliseconds, "_" and the counter, e.g. "<millis>_5"; the
	 * counter keeps names apart within one millisecond and the class-level lock makes the read and
	 * increment a single step.
	 */
	public static synchronized String getUniqueImageName(){
		return System.currentTimeMillis() + "_" + (imageNameCounter++);
	}
	
}
