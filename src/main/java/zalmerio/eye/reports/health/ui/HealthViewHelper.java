/*
 * Builds the dashboard's JFreeChart charts from health-view results, cleans up their HTML image
 * maps, and offers helpers for alerts, text and request filters. Chart building follows one path:
 * a create*DataSet method walks each element's results over time into a value series plus a
 * parallel risk-type series, held in an XYSeriesCollectionWrapper. A generate*Chart method wires
 * these to axes, plots and renderers, applies the current theme, restyles through the update*
 * methods, and hands off to doFinalChart. updateImageMap then merges image-map areas that overlap
 * on screen. getHealthViewContextFilter turns request parameters into a filter, expanding starred
 * entries.
 */
package zalmerio.eye.reports.health.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.AbstractIntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.MultiComputationResult;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.monitoring.ComputationVerifier;
import zalmerio.eye.computation.conf.monitoring.DashboardMonitorAlert;
import zalmerio.eye.computation.impl.AverageComputationResult;
import zalmerio.eye.computation.impl.HostComputationResults;
import zalmerio.eye.computation.impl.MaxComputationResult;
import zalmerio.eye.computation.impl.MinComputationResult;
import zalmerio.eye.computation.impl.MultiHostComputationResults;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.CustomCombinedDomainXYPlot;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomSymbolTickUnit;
import zalmerio.eye.site.ui.charts.CustomXYBarRenderer;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.site.ui.tree.ModuleMemberRenderer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals;

 public class HealthViewHelper { 
	
    public static final String DASHBOARD_IMAGE_DIR = "images/dashboard/";
    public static final String COLOR_DIR = "colors/";

    public static final String APP_IMG = "app.gif";
    public static String MODULE_CLOSED_IMG = "module.gif";
    public static final String MODULE_OPEN_IMG = "module.gif";
    public static final String LOG_IMG = "logicon.gif";

    public static final String FILTER_IMG = "filter.gif";
    public static final String ANALYTICS_IMG = "analytics.gif";


    public static String APP_STYLE = "font-weight:bold;";

    protected static String APP_IMG_WIDTH="11";
    protected static String APP_IMG_HEIGHT="11";

    protected static String MODULE_CLOSED_IMG_WIDTH="12";
    protected static String MODULE_CLOSED_IMG_HEIGHT="11";

    protected static String MODULE_OPEN_IMG_WIDTH="13";
    protected static String MODULE_OPEN_IMG_HEIGHT="11";

    protected static String LOG_IMG_WIDTH="8";
    protected static String LOG_IMG_HEIGHT="9";
    
    protected static final String MAP_OPENING_TAG = "<MAP";
    protected static final String MAP_CLOSING_TAG = "</MAP>";

    protected static final String AREA_OPENING_TAG = "<AREA";

    /**
     * Case-insensitive match on a coords attribute; the group is greedy and may run to the last
     * quote on the line, but getAreaFirstCoords only uses the first two comma-separated numbers,
     * so the extra text does no harm.
     */
    protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
    /**
     * Captures the five quoted arguments of the dashboard mouse-over call; mergeMapAreas reads
     * them as from, to, names, timestamp and graph type, and only the third may be empty.
     */
    protected static final Pattern 
	onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverDashboardGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");

    public static final String TOTALS = "[Total Events]";

    // the maximum number of charts in the legend
    public static final int MAX_LEGEND_ITEMS = 10;

    public static final int RESULTS_PER_PAGE = 100;
    public static final int NUMBER_OF_PAGE_LINKS = 20;

    /**
     * Measurement percentages are scaled so that 100% plots at this value; createMeasurmentsAxis
     * puts the labels "", "50%" and "100%" at 0, 1 and 2 to match.
     */
    public static final double MAX_MEASURMENTS_AXIS = 2;

    /**
     * Page size read once at class load from the configuration property, falling back to
     * RESULTS_PER_PAGE when the property is absent.
     */
    public static final int resultsPerPage = Configuration.getInstance().getPropertiesManager().getPropertyAsInt(
	    "dashoboards.resultsPerPage", RESULTS_PER_PAGE);
    /**
     * Pixel tolerance in both x and y within which coordsNear treats two image-map areas as the
     * same spot.
     */
    private static int COORDS_DIFF = 6;

    protected static final Logger log = Logger.getLogger(HealthViewHelper.class);

    public static CompuationResultsComparator compResultsComparator = new CompuationResultsComparator();
    
    /**
     * Orders verifier property files by the number after the first underscore in the name;
     * getRecentAlerts sorts with it and then walks from the end.
     */
    public static final PropsFilesDateComparator propsFilesDataComparator = new PropsFilesDateComparator();
    
    /**
     * Returns null when the query hides tooltips, so the renderer gets no URL generator. The
     * series-to-id map comes from the wrapper when it has one (createMeasurmentsDataSet sets it);
     * otherwise it maps each element index to its id, or, for a totals chart, maps the single
     * series 0 to an empty id.
     */
    protected static HealthViewURLGenerator createURLGenerator(HealthViewGraphQuery query, HealthViewResult viewResult, 
    		XYSeriesCollectionWrapper wrapper, HealthViewResultElement[] elements, boolean isTotal)
    {
	if (!query.isShowTooltip())
	{
	    return null;
	}
	HashMap map = wrapper.getSeriesToIds();
	if (map==null)
	{
	    map = new HashMap();
	    if (!isTotal)
	    {
	        for (int i=0; i<elements.length; i++)
		    {
		        HealthViewResultElement healthViewResultElement = elements[i];    
		        map.put(new Integer(i), healthViewResultElement.getId());
		    }
	    }
	    else
	    {
		map.put(new Integer(0), "");
	    }
	}

	// Timestamps in the generator's URLs and tooltips use this fixed pattern, whatever the axis
	// labels show.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	long maxStep = wrapper.step;
	HealthViewURLGenerator urlg = new HealthViewURLGenerator(sdf,
			"other.jsp","series", "time", wrapper.getStep());
	urlg.setDisplayTotals(true);
	urlg.setCreateUrl(false);
	// Hands over the indexes of series that got an extra trailing point at the result's end time,
	// so the generator can treat that synthetic point apart from real data.
	urlg.setIgnoreLastValuesSet(wrapper.getAddLastValuesSet());	
	urlg.setModelTimestamp( viewResult.getModelUpdateTime() );
	urlg.setSeriesToIds(map);
	urlg.setSeriesToTypes(wrapper.getSeriesToGraphTypes());
	urlg.setResultEndTime(viewResult.getEndTime());
	return urlg;
    }

    protected static CustomDateAxis createTimeAxis()
    {
	return new CustomDateAxis();
    }
   
    /**
     * Takes the bounds and the step count from the view result itself and forwards to the main
     * overload.
     */
    protected static void updateTimeAxis(CustomDateAxis timeAxis, HealthViewResult viewResult, HealthViewGraphQuery query, 
						long steps)
    {
	updateTimeAxis(timeAxis, viewResult.getStartTime(), viewResult.getEndTime(), query, viewResult.getSteps());
    }

    /**
     * Same as the view-result overload, but reads the bounds and step count from a raw
     * ComputationResults.
     */
    protected static void updateTimeAxis(CustomDateAxis timeAxis, ComputationResults result, HealthViewGraphQuery query, 
						long steps)
    {
	updateTimeAxis(timeAxis, result.getStartTime(), result.getEndTime(), query, result.getSteps());
    }

    /**
     * Styles the shared time axis and picks a tick unit from the step length. The step is doubled
     * on narrow charts so ticks don't crowd, then matched against the largest calendar unit it
     * reaches. Example: steps of two hours on a 600-pixel-wide chart become four hours, giving
     * HOUR ticks with multiple 4. Below a minute the tick stays at one MINUTE. The label format
     * depends on the undoubled step.
     */
    protected static void updateTimeAxis(CustomDateAxis timeAxis, 
				  long startTime, 
				  long endTime, 
				  HealthViewGraphQuery query, 
				  long steps)
    {
	    timeAxis.setLowerMargin(0);
	    timeAxis.setUpperMargin(0);
	    timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
	    timeAxis.setTickMarkStroke(new BasicStroke(1f));
	    timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
	    timeAxis.setTickMarkOutsideLength(5f);
	    timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
	    timeAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,10));
	    // Adds 7 to the top tick-label inset and zeroes the left one, which pushes the date labels
	    // down away from the plot area.
	    RectangleInsets ins = timeAxis.getTickLabelInsets();
	    timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop() + 7, 0,
		    ins.getBottom(), ins.getRight()));
	    timeAxis.setAxisLineVisible(false);
	    long step = steps;
	    // The axis keeps the raw step; only the local copy is doubled below for tick spacing.
	    timeAxis.setStep(steps); 

	    if (query.getWidth()<=650)
	    {
	        step *=2;
	    }
	    DateFormat tickDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
	    long multiple = 1;
	    DateTickUnitType type = DateTickUnitType.MINUTE;
	    // The branches are checked from the largest unit down, so the first unit the step reaches
	    // wins and multiple is the whole number of those units, truncated. For example, 90 minutes
	    // gives HOUR with multiple 1.
	    if (step>=DateUtil.MONTH_UNIT)
	    {
		type = DateTickUnitType.MONTH;
		multiple = step/DateUtil.MONTH_UNIT;
	    }
	    else if (step>=DateUtil.DAY_UNIT)
	    {
		type = DateTickUnitType.DAY;
		multiple = step/DateUtil.DAY_UNIT;
	    }
	    else if (step>=DateUtil.HOUR_UNIT)
	    {
		type = DateTickUnitType.HOUR;
		multiple = step/DateUtil.HOUR_UNIT;
	    }
	    else if (step>=DateUtil.MIN_UNIT)
	    {
		type = DateTickUnitType.MINUTE;
		multiple = step/DateUtil.MIN_UNIT;
	    }

	    // The multiple is cast to int; the same unit type is used for the minor ticks, with a
	    // minor count of 1.
	    DateTickUnit tick = new DateTickUnit(type,(int)multiple,type,1,tickDateFormat);
	    timeAxis.setTickUnit(tick);

	    long timeLowerBound = startTime; 
	    long timeUpperBound = endTime ; 

	    // Bounds are set after the tick unit and are exactly the result's start and end, since
	    // both margins were set to zero above.
	    timeAxis.setLowerBound(timeLowerBound);
	    timeAxis.setUpperBound(timeUpperBound);
	    // At or above a fixed large step only the day, month and year are shown; day-sized steps
	    // show day-month plus time; shorter steps show just hours and minutes.
	    if (steps>=1471228928L)
	    {
	        timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH));
	    }
	    else if (steps>=DateUtil.DAY_UNIT)
	    {
	        timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH));
	    }
	    else
	    {
	        // Short steps use the dashboard's own format with a secondary day-month pattern handed
	        // to it alongside the hour:minute one.
	        DashboardDateFormat dateFormat = new DashboardDateFormat("HH:mm", Locale.ENGLISH);
	        dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH));
	        timeAxis.setDateFormatOverride(dateFormat);
	    }
    }

    protected static NumberAxis createNumberAxis()
    {
	return new NumberAxis("");
    }

    protected static void updateValueAxis(NumberAxis valueAxis, HealthViewResult viewResult, HealthViewGraphQuery query, XYDataset dataset)
    {	
	updateValueAxis(valueAxis, query, dataset);
    }

    protected static void updateValueAxis(NumberAxis valueAxis, ComputationResults result, HealthViewGraphQuery query, XYDataset dataset)
    {	
	updateValueAxis(valueAxis, query, dataset);
    }

    protected static void updateValueAxis(NumberAxis valueAxis, HealthViewGraphQuery query, XYDataset dataset)
    {
	updateValueAxis(valueAxis, query, dataset, true);
    }

    /**
     * Styles a value axis with 30% margins, blue tick labels and dashed tick marks, and sets its
     * lower bound to 0.1. When updateTickUnit is true it also recomputes the tick unit and upper
     * bound from the data through updateTickUnitValueAxis.
     */
    protected static void updateValueAxis(NumberAxis valueAxis, HealthViewGraphQuery query, XYDataset dataset, boolean updateTickUnit)
    {	
	valueAxis.setUpperMargin(0.3);
	valueAxis.setLowerMargin(0.3);
	valueAxis.setAutoRangeIncludesZero(false);
	valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
	valueAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,9));
	valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
	valueAxis.setTickMarkStroke(new BasicStroke(1f));
	// This dashed stroke replaces the solid one set just above; the dash array {2} draws two-pixel
	// dashes with two-pixel gaps.
	float[] dash = {2f};
	valueAxis.setTickMarkStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER, 2,dash,0));
	valueAxis.setTickMarkOutsideLength(5f);
	valueAxis.setAxisLineVisible(false);
	valueAxis.setLowerBound(0.1);

	if (updateTickUnit)
	{
	    updateTickUnitValueAxis(valueAxis, dataset);
	}
    }
    
    /**
     * Sizes the integer tick unit and upper bound from the largest Y value in the dataset. Each Y
     * is truncated to int before comparing. A maximum below 5, or an empty dataset, is raised to
     * 5. The maximum is grown by the axis upper margin, and a tenth of that is rounded up to the
     * next integer tick unit. Example: a peak of 42 with margin 0.3 gives 54.6 and a target tick
     * of 5.46; if the ceiling unit is 10, the upper bound becomes 54.6 - 4.6 + 5 = 55.
     */
    protected static void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset)
    {
	double maxTick = -1;
	int seriesCount = dataset.getSeriesCount();
	for (int i=0; i<seriesCount ; i++)
   	{
	    int itemsCount = dataset.getItemCount(i);
	    for (int j=0; j<itemsCount; j++)
	    {
		Number result = dataset.getY(i,j);
		// getY is read through intValue, so fractions are dropped: a peak of 4.9 counts as 4 and
		// is then raised to the floor of 5.
		int tick = result.intValue();
		if (tick > maxTick)
		{
	    	    maxTick = tick;
		}
	    }
	}
 
	if (maxTick<=5)
	{
	    maxTick = 5;
	}
	double upperMargin = valueAxis.getUpperMargin();
	maxTick += (maxTick) * upperMargin;

	TickUnitSource source = NumberAxis.createIntegerTickUnits();
	double tick = maxTick/10;
	// getCeilingTickUnit returns null when no unit is large enough; the axis then keeps its
	// current tick unit and upper bound.
	TickUnit tickUnit = source.getCeilingTickUnit(tick);
	if (tickUnit!=null) {
	    valueAxis.setTickUnit((NumberTickUnit)tickUnit);
	    tick = tickUnit.getSize();
	    // Trims the bound down to a whole multiple of the tick and adds half a tick, so the top
	    // label sits just inside the plot.
	    valueAxis.setUpperBound(maxTick-(maxTick%tick)+(tick/2));
	}	    
    } 

    protected static CustomXYPlot createPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer)
    {
	CustomXYPlot plot= 
	    new CustomXYPlot(dataset, domainAxis, rangeAxis, renderer);
	return plot;
    }

   
    protected static void updatePlot(CustomXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query)
    {
	updatePlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps());
    }

    protected static void updatePlot(CustomXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query, 
					boolean showZoom, boolean showPrevNext)
    {
	updatePlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps(), showZoom, showPrevNext);
    }

    protected static void updatePlot(CustomXYPlot plot, ComputationResults result, HealthViewGraphQuery query)
    {
	// A ComputationResults has no model update time, so -1 is passed to the zoom URL generator.
	updatePlot(plot, query, -1, result.getSteps());
    }

    protected static void updatePlot(CustomXYPlot plot, HealthViewGraphQuery query, long updateModelTime, long steps)
    {
	updatePlot(plot, query, updateModelTime, steps, true, true);
    }

    /**
     * Installs the zoom URL generator only when the query enables zoom and the caller wants zoom
     * or previous/next links. Zoom-in itself is offered only when steps exceed 300000. The charts
     * pass showPrevNext only to the bottom-most plot: the main plot gets it when no measurements
     * plot is shown, and otherwise the combined plot gets it. Then it clears insets and outline
     * and sets a white background with light grey gridlines.
     */
    protected static void updatePlot(CustomXYPlot plot, HealthViewGraphQuery query, long updateModelTime, long steps,
					boolean showZoom, boolean showPrevNext)
    {
        if (query.isShowZoom() && (showZoom || showPrevNext))
        {
            plot.setZoomInUrlGenerator(new ZoomInURLGenerator(updateModelTime, 
            						showZoom && (steps>300000L), showPrevNext));
        }
        plot.setInsets(new RectangleInsets(0, 0, 0, 0));
	plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
      
    }

    protected static void updateCombinedPlot(CustomCombinedDomainXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query, 
						boolean showZoom, boolean showPrevNext)
    {
	updateCombinedPlot(plot, query, viewResult.getModelUpdateTime(), viewResult.getSteps(), showZoom, showPrevNext);
    }
    
    /**
     * Same as updatePlot, but for the combined parent plot; the generate* methods call it with
     * zoom off and previous/next on, so those links sit on the stacked chart as a whole.
     */
    protected static void updateCombinedPlot(CustomCombinedDomainXYPlot plot, HealthViewGraphQuery query, long updateModelTime, long steps,
						boolean showZoom, boolean showPrevNext)
    {
        if (query.isShowZoom() && (showZoom || showPrevNext))
        {
            plot.setZoomInUrlGenerator(new ZoomInURLGenerator(updateModelTime, showZoom &&(steps>300000L), showPrevNext));
        }
        plot.setInsets(new RectangleInsets(0, 0, 0, 0));
	plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        plot.setBackgroundPaint(Color.white);
        plot.setOutlineVisible(false);
    }

    
    /**
     * Styles the right-hand totals axis like updateValueAxis, but hides tick marks and always
     * recomputes the tick unit from the totals dataset.
     */
    protected static void updateTotalValueAxis(NumberAxis valueAxis, HealthViewResult viewResult, HealthViewGraphQuery query, XYDataset dataset)
    {
	valueAxis.setUpperMargin(0.3);
	valueAxis.setLowerMargin(0.3);
	valueAxis.setAutoRangeIncludesZero(false);
	valueAxis.setTickMarksVisible(false);
	valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
	valueAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,9));
	valueAxis.setAxisLineVisible(false);
	valueAxis.setLowerBound(0.1);
	updateTickUnitValueAxis(valueAxis,dataset);	
    }

    /**
     * The risk axis labels each integer level with a name from the risk model and colours the
     * labels with the model's risk paints.
     */
    protected static CustomSymbolTickUnit createRiskAxis()
    {
	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	String[] names = riskModel.getRiskGraphNames();
	CustomSymbolTickUnit valueAxis = new CustomSymbolTickUnit("", names);
	valueAxis.setSymbolsPaint(riskModel.getRiskPaints());
	return valueAxis;
    }

    /**
     * Shows the risk levels from just below the first named level up to the last. Example: symbols
     * {"-", "", "Low", "High"} give an upper bound of 3 and a lower bound of 1, so empty or "-"
     * levels below the first named level stay hidden except one. When the first symbol is already
     * named, lowerBound stays -1 and the axis lower bound is left unset.
     */
    protected static void updateRiskAxis(CustomSymbolTickUnit valueAxis, HealthViewResult viewResult, HealthViewGraphQuery query)
    {
	valueAxis.setAutoRangeIncludesZero(false);
	valueAxis.setUpperBound(valueAxis.getSymbols().length-1);
	String[] names = valueAxis.getSymbols();
	int lowerBound = -1;
	for (int i=0; i<names.length; i++)
	{
	    if (names[i]!=null && names[i].length()>0 && !names[i].equals("-"))
	    {
		lowerBound = i-1; 
		break;
	    }
	}
	if (lowerBound>=0)
	{
	    valueAxis.setLowerBound(lowerBound);
	}
	valueAxis.setAxisLineVisible(false);	
	valueAxis.setTickMarksVisible(false);
	valueAxis.setVerticalTickLabels(true);
	RectangleInsets ins = valueAxis.getTickLabelInsets();
	valueAxis.setTickLabelInsets(new RectangleInsets(ins.getTop(), 0, ins.getBottom(), ins.getRight()));
	valueAxis.setGridBandsVisible(false);
    }

    /**
     * Three labels at 0, 1 and 2; with MAX_MEASURMENTS_AXIS at 2, these mark 0%, 50% and 100% of
     * the scaled CPU and memory values.
     */
    protected static CustomSymbolTickUnit createMeasurmentsAxis()
    {
	return new CustomSymbolTickUnit("", new String[]{"","50%","100%"});
    }

    protected static void updateMeasurmentsAxis(CustomSymbolTickUnit valueAxis )
    {
	valueAxis.setAutoRangeIncludesZero(false);
	// The extra 0.2 keeps a 100% line from touching the top edge of the small plot.
	valueAxis.setUpperBound(MAX_MEASURMENTS_AXIS + 0.2);
	valueAxis.setLowerBound(0);
	valueAxis.setAxisLineVisible(false);
	valueAxis.setTickMarksVisible(false);
	RectangleInsets ins = valueAxis.getTickLabelInsets();
	valueAxis.setTickLabelInsets(new RectangleInsets(ins.getTop(), 0, ins.getBottom(), ins.getRight()));
	valueAxis.setGridBandsVisible(false);
	valueAxis.setShiftSymbol(0);
	valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
	valueAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,10));
    }

   
    protected static void updateChart(JFreeChart chart, HealthViewResult viewResult, HealthViewGraphQuery query)
    {
	updateChart(chart, query);
    }

    protected static void updateChart(JFreeChart chart, ComputationResults result, HealthViewGraphQuery query)
    {
	updateChart(chart, query);	
    }

    /**
     * Removes the legend; callers build charts with an empty title, so none is shown.
     */
    protected static void updateChart(JFreeChart chart, HealthViewGraphQuery query)
    {
	chart.setBackgroundPaint(Color.white);
	chart.removeLegend();
    }

    /**
     * Builds one total-events series per element, plus a parallel series of risk types at the same
     * x values. A cursor starts one step before the step-aligned start time. Each gap longer than
     * a step is filled with value 0 and type -1, but only for steps the execution info covers. The
     * last real bucket, or the last filler, adds one more point at its end time so the line
     * reaches the right edge; that series index goes into the add-last set. The series keys are
     * the element names.
     */
    public static XYSeriesCollectionWrapper createTotalDataSet(HealthViewResult healthViewResult, 
																			HealthViewGraphQuery query, HealthViewResultElement[] elements )
    {
	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	XYSeriesCollection xyDataset = new XYSeriesCollection();
	XYSeriesCollection xyTypesDataset = new XYSeriesCollection();
	long startTime = healthViewResult.getStartTime();
	long endTime = healthViewResult.getEndTime();
	long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
	double maxValue = -1;
	ComputationResults result = healthViewResult.getRootNodeResultElement().getComputationResults();
	ComputationConfiguration compConfig = ComputationConfiguration
		.getInstance();
	HashSet dataMembers = new HashSet();
	HashSet addLastSet = new HashSet();
	
	for (int i=0; i<elements.length; i++)
	{

	    boolean addLastValue = false;
	    HealthViewResultElement childViewResults = elements[i];
	    ComputationResults childResults = childViewResults.getComputationResults();


            String name = childResults.getName();	
    	    XYSeries dataSeries = new XYSeries(name);
	
	    XYSeries dataTypesSeries = new XYSeries(name);

	    ComputationResults[] overTimeResults = childResults.getResultsOverTime();
	    // Starting one step early lets the gap test below fill from the aligned start itself.
	    // Example: if the aligned start is S and the step is 60000, a first result at S+120000
	    // adds filler points at S and S+60000, then the real point.
	    long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
	    // With a search term, buckets with weight 0 count as having no risk (type -1), so only
	    // buckets at real risk get coloured.
	    boolean ignoreOK = healthViewResult.getSearchTerm()!=null;
	    for (int j=0; j<overTimeResults.length; j++)
	    {
	        if (overTimeResults[j].getStartTime() - lastStartTime > calStep)
	        {
		    while (overTimeResults[j].getStartTime() - lastStartTime > calStep)
		    {
	    	        lastStartTime += calStep;
	    	        // Filler points go only where there is no execution info or it covers the
	    	        // step, so periods with no execution are left as gaps rather than drawn as
	    	        // zero.
	    	        if (childResults.getExecutionInfo()==null || 
				childResults.getExecutionInfo().isContainsPoint(lastStartTime, lastStartTime + calStep))
	    	        {
			    dataSeries.add(lastStartTime, 0);

			    dataTypesSeries.add(lastStartTime, -1);
	    		}
   		    }
    	        }
	        double total = overTimeResults[j].getTotal();
	        dataSeries.add( overTimeResults[j].getStartTime(), total);
	        // A bucket with events but weight -1 is treated as weight 0, so it still gets a risk
	        // type from the model; weight -1 is kept only for empty buckets. The search-term rule
	        // below can then turn weight 0 back into -1.
	        double weight = overTimeResults[j].getWeight(); 
		if (total>0 && weight==-1)
		{
		    weight = 0;
		}
		if (ignoreOK && weight==0) 
		{
		    weight = -1;
		}
		double type = (weight==-1)?-1:riskModel.getRiskType(weight);
	        dataTypesSeries.add( overTimeResults[j].getStartTime(), type);
    		lastStartTime = overTimeResults[j].getStartTime();
		// When a non-empty bucket reaches the end time, its total is repeated one step later with
		// type -1, and the flag stops the tail filling below.
		if (total>0 && lastStartTime + calStep >= endTime)
		{
		    dataSeries.add(lastStartTime + calStep, total);
		    dataTypesSeries.add(lastStartTime + calStep, -1);
		    addLastValue = true;
	        }
	    }
	    // Fills the rest of the range up to endTime with zeros; the element's execution info is
	    // used, or the root result's info when the element has none.
	    if (!addLastValue && (endTime - lastStartTime > calStep) )
	    {
    		ExecutionInfo execInfo = childResults.getExecutionInfo();
    		if (execInfo== null )
    		{
		    execInfo = result.getExecutionInfo();
    		}
    		while (endTime - lastStartTime > calStep) 
		{
		    lastStartTime += calStep;
		    if (execInfo == null
			    || execInfo.isContainsPoint(lastStartTime, lastStartTime
				    + calStep)) {
			    dataSeries.add(lastStartTime, 0);
			    dataTypesSeries.add(lastStartTime, -1);
		
			    // The last filler step that reaches endTime also gets a closing point one step
			    // later, matching the trailing point added for real data.
			    if (lastStartTime + calStep >= endTime)
			    {
				dataSeries.add(lastStartTime + calStep,0);
				dataTypesSeries.add(lastStartTime + calStep,-1);
				addLastValue = true;
			    }
		    }
		}
	    }

	    
	    xyDataset.addSeries(dataSeries);
	    xyTypesDataset.addSeries(dataTypesSeries);
	    // The set holds element indexes, which equal series indexes because each element adds
	    // exactly one series, in order.
	    if (addLastValue)
	    {
		addLastSet.add(new Integer(i));
	    }

      	}


	XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, xyTypesDataset, calStep, dataMembers, maxValue);
	wrapper.setAddLastValuesSet(addLastSet);
	return wrapper;
    }

    /**
     * Builds a CPU series and a memory series for each element from host measurement totals, with
     * percentages scaled onto the 0..2 measurements axis. Gap filling, tail filling and trailing
     * points follow createTotalDataSet. Each series gets a risk type from the weight for its own
     * measurement type, a graph type (1 for cpu, 2 for memory) and an id. These maps let the URL
     * generator tell the two lines apart.
     */
    public static XYSeriesCollectionWrapper createMeasurmentsDataSet(HealthViewResult healthViewResult,
															HealthViewGraphQuery query, HealthViewResultElement[] elements )
    {
	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	XYSeriesCollection xyDataset = new XYSeriesCollection();
	XYSeriesCollection xyTypesDataset = new XYSeriesCollection();
	long startTime = healthViewResult.getStartTime();
	long endTime = healthViewResult.getEndTime();
	long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
	double maxValue = -1;
	ComputationResults result = healthViewResult.getRootHostResultElement().getComputationResults();
	ComputationConfiguration compConfig = ComputationConfiguration.getInstance    ();

	HashSet dataMembers = new HashSet();
	HashSet addLastSet = new HashSet();
	HashMap seriesToGraphTypes = new HashMap();
	HashMap seriesToIds = new HashMap();
	
	for (int i=0; i<elements.length; i++)
	{
	    HealthViewResultElement childViewResults = elements[i];
	    ComputationResults childResults = childViewResults.getComputationResults();

            String name = childResults.getName();	
    
	    String[] types = new String[]{ "cpu", "memory"};
	    int[] graphTypes = new int[]{ 1, 2};
   	    for (int k=0; k<types.length; k++)
	    {
		boolean addLastValue = false;
		String measureType = types[k];
    		XYSeries dataSeries = new XYSeries(name+"_"+measureType);
    		XYSeries dataTypesSeries = new XYSeries(name+"_"+measureType);

		ComputationResults[] overTimeResults = childResults.getResultsOverTime();
		long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
		boolean ignoreOK = healthViewResult.getSearchTerm() != null;
		for (int j = 0; j < overTimeResults.length; j++) 
		{
	    	    // Every bucket here is cast to HostComputationResults, so the elements passed in
	    	    // must carry host results; any other type throws ClassCastException.
	    	    HostComputationResults hostOverTimeResult = (HostComputationResults) overTimeResults[j];
		    if (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
		        while (overTimeResults[j].getStartTime() - lastStartTime > calStep) {
		            lastStartTime += calStep;
		            if (childResults.getExecutionInfo() == null
			    		|| childResults.getExecutionInfo().isContainsPoint(lastStartTime, lastStartTime + calStep)) {
			            dataSeries.add(lastStartTime, 0);
			            dataTypesSeries.add(lastStartTime, -1);
			    	}
		        }
	    	    }

		    HostMeasurementTotals totals = hostOverTimeResult.getHostMeasurementTotals(measureType);
		    double val = (totals==null)?0:totals.getValue();
		    // A missing total plots as 0; otherwise the percentage is scaled, so 50% becomes
		    // (50/100)*2 = 1.0 and 100% becomes 2.0.
		    double value = (totals==null)?0:((val/100.0)*MAX_MEASURMENTS_AXIS);
	    	    dataSeries.add(overTimeResults[j].getStartTime(), value);

		    double weight = overTimeResults[j].getWeight();
	            // Multi-host buckets carry a separate weight for each measurement group, so CPU
	            // and memory can get different risk colours for the same time.
	            if (hostOverTimeResult instanceof MultiHostComputationResults)
		    {
	    		MultiHostComputationResults multiHostResults = (MultiHostComputationResults)hostOverTimeResult;
			weight = multiHostResults.getWeightByGroupType(measureType);
	    	    }
		    // Weight -1 is mapped to 0, so measurement buckets always get a model risk type rather
		    // than "no risk".
		    if (weight==-1) {
		        weight = 0;
		    }
		    double type = (weight==-1)?-1:riskModel.getRiskType(weight);
        	    dataTypesSeries.add(overTimeResults[j].getStartTime(), type);
    		    lastStartTime = overTimeResults[j].getStartTime();

		    if ((value>0) && ( lastStartTime + calStep >= endTime)) 
		    {
			dataSeries.add(lastStartTime + calStep, value);
			dataTypesSeries.add(lastStartTime + calStep, -1);
			addLastValue = true;
		    }
		}
	        if (!addLastValue && (endTime - lastStartTime > calStep) )
		{
    		    ExecutionInfo execInfo = childResults.getExecutionInfo();
		    if (execInfo== null )
		    {
		        execInfo = result.getExecutionInfo();
		    }
	    	    while (endTime - lastStartTime > calStep) {
	                lastStartTime += calStep;
            		if (execInfo == null
			    	    || execInfo.isContainsPoint(lastStartTime, lastStartTime
					    + calStep)) {
			    		dataSeries.add(lastStartTime, 0);
			    		dataTypesSeries.add(lastStartTime, -1);

			    	    	if (lastStartTime + calStep >= endTime)
			    	    	{
						dataSeries.add(lastStartTime + calStep,0);
						dataTypesSeries.add(lastStartTime + calStep,-1);
						addLastValue = true;
			    	    	}
			    	}
		    }
		}

	    
	    	xyDataset.addSeries(dataSeries);
	    	xyTypesDataset.addSeries(dataTypesSeries);
	    	if (addLastValue)
		{
		    // Keys are i+k; with the single root element that createMeasurmentsPlot passes, cpu is
		    // series 0 and memory series 1, matching the series order added to the dataset.
		    addLastSet.add(new Integer(i+k));
		}
		seriesToGraphTypes.put(new Integer(i+k), new Integer(graphTypes[k]));
   		// The root host element maps to an empty id, as the totals chart's single series does in
   		// createURLGenerator.
   		if (childViewResults == healthViewResult.getRootHostResultElement())
		{
		    seriesToIds.put(new Integer(i+k), "");
		}
		else
		{
		    seriesToIds.put(new Integer(i+k), childViewResults.getId());
		}
	   }

    	}

	XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, xyTypesDataset, calStep, dataMembers, maxValue);
	wrapper.setAddLastValuesSet(addLastSet);
	wrapper.setSeriesToGraphTypes(seriesToGraphTypes);
	wrapper.setSeriesToIds(seriesToIds);
	return wrapper;
    } 

    protected static void doFinalChart(HealthViewGraphResult result, HealthViewResult viewResult, HealthViewGraphQuery query, 
					JFreeChart chart)
    {
	doFinalChart(result, query, chart);
    }

    protected static void doFinalChart(HealthViewGraphResult result, ComputationResults compResult, HealthViewGraphQuery query, 
					JFreeChart chart)
    {
	doFinalChart(result, query, chart);
    }

    /**
     * Either draws the chart to a PNG under the site's temp/images folder and records its relative
     * path, or stores the chart object for the caller to draw. It then builds the named HTML image
     * map from the rendering info and merges overlapping areas. Chart entities are collected only
     * while drawing, and in this method drawing happens only in the image branch.
     */
    protected static void doFinalChart(HealthViewGraphResult result, HealthViewGraphQuery query, JFreeChart chart)
    {

	ChartRenderingInfo info = new ChartRenderingInfo
		(new StandardEntityCollection());

	if (query.isGenerateImage())
	{
	    // The file name adds the model counter to the current time, so two images generated in the
	    // same millisecond get different names as long as the counter differs.
	    long id = System.currentTimeMillis() + HealthViewModel.getCounter();
	    String name = id + ".png";
	    String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/"
				+ name;
	    generateImageToLocation(chart, path, query.getWidth(),
				query.getHeight(), info);

	    result.setImagePath("temp/images/" + name);
	}
	else
	{
	    result.setChart(chart);
	   
	}

	StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator();
	HealthViewURLTagFragmentGenerator urlTagFragmentGen = new HealthViewURLTagFragmentGenerator();

	// The image map is built only when the query names one; otherwise the result's map string
	// stays unset.
	boolean showImageMap = query.getImageMapName()!=null && query.getImageMapName().length() > 0;
	if (showImageMap)
	{
	    String imageMap = ChartUtilities.getImageMap
			    (query.getImageMapName(), info, 
				    toolTipTagFragmentGen, urlTagFragmentGen);
	    if (showImageMap && imageMap!=null)
	    {
		imageMap = updateImageMap(imageMap);
	    }
	    result.setMapStr(imageMap);
	}	  
    }

    /**
     * Stacks the main plot over the optional bottom plot on one shared time axis. With weights 7
     * and 2, the main plot gets 7/9 of the height, and the 3-pixel gap separates them.
     */
    protected static CustomCombinedDomainXYPlot createCombinedPlot(HealthViewResult viewResult, HealthViewGraphQuery query, 
								CustomDateAxis timeAxis, CustomXYPlot mainPlot, CustomXYPlot bottomPlot)
    {
	CustomCombinedDomainXYPlot cplot = new CustomCombinedDomainXYPlot(timeAxis);
	cplot.add(mainPlot,7);
	if (bottomPlot!=null)
	{
	    cplot.add(bottomPlot,2);
	}
	cplot.setGap(3);
	cplot.setDomainGridlinePaint(Color.white);
	cplot.setDomainGridlinesVisible(true);
	cplot.setDomainPannable(true);
	return cplot;
    }

    /**
     * Draws the root node's total events as one thick blue area line, with risk types coloured
     * through the types collection. A small CPU/memory plot goes underneath when the query asks
     * for measurements. Returns null for a null view result.
     */
    public static HealthViewGraphResult generateTotalXYChart(
							HealthViewResult viewResult, HealthViewGraphQuery query)
    {
	if (viewResult == null) {
		return null;
	}

	HealthViewGraphResult result = new HealthViewGraphResult();
	HealthViewResultElement[] elements = new HealthViewResultElement[]{viewResult.getRootNodeResultElement()};
	XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult,query, elements);

	AbstractIntervalXYDataset xyDataset = wrapper.collection;
		long step = wrapper.getStep();
		HealthViewURLGenerator urlg = createURLGenerator(query,viewResult, wrapper, elements,true);

	CustomDateAxis timeAxis = createTimeAxis();
	NumberAxis valueAxis = createNumberAxis();
	CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
	// The renderer gets the URL generator built from the same wrapper, so tooltip URLs line up
	// with series indexes and trailing points.
	DashboardXYItemRenderer render = new DashboardXYItemRenderer(3,null, urlg);
	render.setPlotItemsTypesCol((XYSeriesCollection)wrapper.getTypesCollection());
	plot.setRenderer(render);
	
	// createMeasurmentsPlot returns null when the result has no root host element, and then the
	// chart falls back to the single plot.
	CustomXYPlot measurmentsPlot = (query.isShowMeasurments())?createMeasurmentsPlot(viewResult, query):null;
	CustomCombinedDomainXYPlot cplot = null;

	Plot mainPlot = plot;
	if (measurmentsPlot != null ) 
        {
    	    cplot = createCombinedPlot(viewResult,query, timeAxis, plot,measurmentsPlot);
    	    mainPlot = cplot;
	}
	   
	JFreeChart chart = new JFreeChart("", mainPlot);

	// The theme is applied before the update* calls because applying it resets fonts and paints;
	// styling afterwards keeps the dashboard's own colours.
	ChartUtilities.applyCurrentTheme(chart);

	updateTimeAxis(timeAxis, viewResult, query, step);
	updateValueAxis(valueAxis, viewResult, query,wrapper.getCollection());

	updatePlot(plot, viewResult, query,true,!query.isShowMeasurments());
        // Leaves 25 pixels on the right for the zoom controls when zoom is shown, otherwise 3.
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, query.isShowZoom()?25:3));
	render.setBaseOutlinePaint(Color.black);
        render.setBaseFillPaint(Color.white);
	render.setPlotImages(true);

        render.setBaseShapesVisible(false);
        render.setSeriesPaint(0, Color.decode("#4686f2"));
        render.setSeriesStroke(0, new BasicStroke(7f, 1,1));
        render.setAreaVisible(true);
        render.setAreaLinesVisible(true);

		if (measurmentsPlot != null) {
    		updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
	    	if (query.isShowTooltip())
		{
		    measurmentsPlot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
		}

	    	if (cplot !=null)
		{
		    updateCombinedPlot(cplot, viewResult, query,false,true);
		    cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
		}
	       	updateChart(chart, viewResult, query);
		doFinalChart(result,viewResult,query,chart);
		return result;

	}

    /**
     * Draws one coloured line per element on the current page against the left axis. Behind them,
     * the root node's totals appear as a pale area on a second axis at the right. Both datasets
     * come from createTotalDataSet, so they share the same step and gap filling. Returns null for
     * a null view result.
     */
    public static HealthViewGraphResult generateTotalSplitXYChart(
							HealthViewResult viewResult, HealthViewGraphQuery query) 
    {
	if (viewResult == null) {
	    return null;
	}
	HealthViewGraphResult result = new HealthViewGraphResult();
	List list = viewResult.getCurrentPageVisibleResultElements();
	XYSeriesCollectionWrapper totalWrapper = null;
	HealthViewResultElement[] elements = new HealthViewResultElement[]{viewResult.getRootNodeResultElement()};
	// The root totals are built first from a one-element array; elements is then reused for the
	// page's visible elements, whose series indexes drive the colours and URLs below.
	totalWrapper = createTotalDataSet(viewResult,query, elements);
	elements = (HealthViewResultElement[])list.toArray
		(new HealthViewResultElement[list.size()]);

	XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult,query,elements);
	AbstractIntervalXYDataset xyDataset = wrapper.collection;
	long step = wrapper.getStep();
	HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, false);
	CustomDateAxis timeAxis = createTimeAxis();
	NumberAxis valueAxis = createNumberAxis();
	NumberAxis valueAxis2 = createNumberAxis();
	CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);

	DashboardXYItemRenderer render = new DashboardXYItemRenderer(3,null, urlg);
	render.setPlotItemsTypesCol((XYSeriesCollection)wrapper.getTypesCollection());
	render.setSpaceCalculation(true);
	plot.setRenderer(render);

	// Dataset 1 is the totals on its own right-hand axis, so a large total does not flatten the
	// per-element lines on axis 0.
	plot.setRangeAxis(1, valueAxis2);
	plot.setRangeAxisLocation(1,AxisLocation.BOTTOM_OR_RIGHT);			
		
	XYDataset dataset2 = totalWrapper.getCollection();
	plot.setDataset(1,dataset2);
	plot.mapDatasetToRangeAxis(1,1);

	DashboardXYItemRenderer render2 = new DashboardXYItemRenderer();
	plot.setRenderer(1,render2);
	
	CustomXYPlot measurmentsPlot = (query.isShowMeasurments())?createMeasurmentsPlot(viewResult, query):null;
	CustomCombinedDomainXYPlot cplot = null;

	Plot mainPlot = plot;
	if (measurmentsPlot != null ) 
	{
		cplot = createCombinedPlot(viewResult,query,timeAxis, plot,measurmentsPlot);
		mainPlot = cplot;
	}
		
	JFreeChart chart = new JFreeChart("", mainPlot);

	ChartUtilities.applyCurrentTheme(chart);

	updateTimeAxis(timeAxis, viewResult, query,  step);
	updateValueAxis(valueAxis, viewResult, query,wrapper.getCollection());
	updateTotalValueAxis(valueAxis2, viewResult, query,totalWrapper.getCollection());

	updatePlot(plot, viewResult, query,true,!query.isShowMeasurments());

	// Series i takes the colour of element i, which holds because createTotalDataSet adds series
	// in element order.
	for (int i=0; i<elements.length; i++)
	{
	    render.setSeriesStroke(i,new BasicStroke(3,1,1));
	    render.setSeriesPaint(i, elements[i].getColor());
	}
	render.setBaseOutlinePaint(Color.black);
	render.setBaseFillPaint(Color.white);
	render.setBaseShapesVisible(false);
	render.setPlotImages(true);

	render2.setSeriesPaint(0, new Color(232, 232, 232));
	render2.setSeriesStroke(0, new BasicStroke(6f));
	render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
	render2.setAreaBaseAlpha(0.08f);
	render2.setAreaVisible(true);
	render2.setAreaLinesVisible(true);
	
	if (measurmentsPlot!=null)
	{
		updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
	}
		    
	if (cplot !=null)
	{
		updateCombinedPlot(cplot, viewResult, query,false,true);
		cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
	}
	updateChart(chart, viewResult, query);
	doFinalChart(result,viewResult,query,chart);
	return result;
    }

    /**
     * Builds risk bars with one time period per bucket, valued by the bucket's risk type. Positive
     * types are lowered by 0.5, so a bar for type 3 tops out at 2.5, between the axis labels. Gaps
     * between buckets become NaN periods, which draw no bar. When seriesNum is positive and larger
     * than the number of elements, empty NaN series pad the dataset. No types collection is
     * produced.
     */
    public static XYSeriesCollectionWrapper createRiskDataSet(HealthViewResult healthViewResult, 
																			HealthViewGraphQuery query,HealthViewResultElement[] elements, int seriesNum )
    {
	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	TimeTableXYDataset dataset = new TimeTableXYDataset();
	long startTime = healthViewResult.getStartTime();
	long endTime = healthViewResult.getEndTime();
	long calStep = ReportHelper.getSteps(startTime, endTime, healthViewResult.getSteps(), -1);
	double maxValue = -1;
	ComputationResults result = healthViewResult.getRootNodeResultElement().getComputationResults();
	ComputationConfiguration compConfig = ComputationConfiguration
			.getInstance();
	HashSet dataMembers = new HashSet();
	long lastStartTime = -1;

	for (int i=0; i<elements.length; i++)
	{
	    HealthViewResultElement childViewResults = elements[i];
	    ComputationResults childResults = childViewResults.getComputationResults();

            String name = childResults.getName();	
	
	    ComputationResults[] overTimeResults = childResults.getResultsOverTime();
	    // The cursor is reset for each element; at -1 the gap test is skipped for the first bucket
	    // by the j>0 guard.
	    lastStartTime = -1;
	    for (int j=0; j<overTimeResults.length; j++)
	    {
		if (j>0 && overTimeResults[j].getStartTime() - lastStartTime > calStep)
		{
		    while (overTimeResults[j].getStartTime() - lastStartTime > calStep)
		    {
			lastStartTime += calStep;

			dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime + calStep),Double.NaN,name);
	
		    }
		}
			
		double weight = overTimeResults[j].getWeight();
		double type = riskModel.getRiskType(weight);
	
		lastStartTime = overTimeResults[j].getStartTime();	
	
		long tmpStartTime = lastStartTime;
		// The first bucket's period starts at its real start time but ends one step after its
		// aligned start, so a bucket that starts late does not spill past its step.
		if(j==0)
		{
		    tmpStartTime = DateUtil.getStartTimeByStep(lastStartTime, calStep);
		}
				 
		dataset.add(new SimpleTimePeriod(lastStartTime, tmpStartTime + calStep),
							(type>0)?(type-0.5):type,name);
	    }

        }
	// Padding makes the dataset report seriesNum series, so the clustered renderer splits each
	// interval into the same number of slots whatever the page size. The padding periods reuse the
	// last element's final cursor.
	if (seriesNum>0 && elements.length<seriesNum)
	{
		for (int i=elements.length;i<seriesNum;i++)
		{
			dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime + calStep),
							Double.NaN,"empty series " + i);
		}
	}
	XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(dataset, null, calStep, dataMembers, maxValue);
	
	return wrapper; 
 
    }


    /**
     * Draws the root node's risk as blue bars on the left-hand risk axis. The root totals are
     * drawn twice on the right axis as pale areas, one with a thicker translucent line and one
     * outlined. Both area renderers are shifted half a step so their points sit in the middle of
     * the bars. Returns null for a null view result.
     */
    public static HealthViewGraphResult generateRiskXYChart(
							HealthViewResult viewResult, HealthViewGraphQuery query) 
    {

	if (viewResult == null) {
	    return null;
	}

	HealthViewGraphResult result = new HealthViewGraphResult();
	XYSeriesCollectionWrapper totalWrapper = null;
	XYSeriesCollectionWrapper totalWrapper2 = null;
	List list = viewResult.getCurrentPageVisibleResultElements();
	HealthViewResultElement[] elements = new HealthViewResultElement[]{viewResult.getRootNodeResultElement()};
	totalWrapper = createTotalDataSet(viewResult,query, elements);
	// A second, separate copy of the totals is built because datasets 0 and 2 are drawn by two
	// different renderers.
	totalWrapper2 = createTotalDataSet(viewResult,query, elements);
	XYSeriesCollectionWrapper wrapper = createRiskDataSet(viewResult, query, elements,-1);
        
	AbstractIntervalXYDataset xyDataset = wrapper.collection;

	long step = wrapper.getStep();
	HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, true);	

	CustomDateAxis timeAxis = createTimeAxis();
	CustomSymbolTickUnit valueAxis = createRiskAxis();
	NumberAxis valueAxis2 = createNumberAxis();
	
	CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis,
							valueAxis, null);

	XYBarRenderer render = new CustomXYBarRenderer();
		
	render.setURLGenerator(urlg);
	plot.setRenderer(render);
	DashboardXYItemRenderer render2 = new DashboardXYItemRenderer();
		
	DashboardXYItemRenderer render3 = new DashboardXYItemRenderer();

	// Integer division of the step, then widened: a 60000 step gives an offset of 30000.
	double offset = step/2;
	render2.setLineOffset(offset);
	render3.setLineOffset(offset);

	render2.setLineBaseAlpha(0.7f);
	// The plot was created with the risk dataset at index 0; it is moved to index 1 here, and
	// index 0 is then reused for the totals, so the risk bars are drawn on top of the totals
	// areas.
	plot.setRangeAxis(1,valueAxis);
	plot.setRangeAxisLocation(1,AxisLocation.BOTTOM_OR_LEFT);			
		
	plot.setDataset(1, wrapper.getCollection());
	plot.mapDatasetToRangeAxis(1, 1);
	plot.setRenderer(1,render);
			

	plot.setRangeAxis(0,valueAxis2);
	plot.setRangeAxisLocation(0,AxisLocation.BOTTOM_OR_RIGHT);
	plot.setDataset(0, totalWrapper.getCollection());
	plot.mapDatasetToRangeAxis(0, 0);
	plot.setRenderer(0, render2);

	plot.setDataset(2,totalWrapper2.getCollection());
	plot.mapDatasetToRangeAxis(2,0);
	plot.setRenderer(2,render3);
	plot.setMainRangeAxis(1);
		

	CustomXYPlot measurmentsPlot = (query.isShowMeasurments())?createMeasurmentsPlot(viewResult, query):null;
	CustomCombinedDomainXYPlot cplot = null;

	Plot mainPlot = plot;
	if (measurmentsPlot != null ) 
	{
	    cplot = createCombinedPlot(viewResult,query, timeAxis, plot,measurmentsPlot);
	    mainPlot = cplot;
	}
	JFreeChart chart = new JFreeChart("", mainPlot);

	ChartUtilities.applyCurrentTheme(chart);
	updateTimeAxis(timeAxis, viewResult,query, step);
	updateRiskAxis(valueAxis, viewResult, query);
	updateTotalValueAxis(valueAxis2, viewResult, query,totalWrapper.getCollection());
	updatePlot(plot, viewResult, query,true, !query.isShowMeasurments());

	// Narrows bars as the number of steps grows: margin = 1.0 - units * 0.025, so 4 units give 0.9
	// and 12 units give 0.7. setMargin trims that fraction from each bar's width.
	int units = (int) ((viewResult.getEndTime()-viewResult.getStartTime())/viewResult.getSteps());
	double margin = 0.7 + ( 0.3 - ((double)units)/12 * 0.3);
	render.setMargin(margin);
	render.setSeriesPaint(0, Color.decode("#4686f2"));

	render.setShadowVisible(false);
	render.setDrawBarOutline(false);
	render.setBarPainter(new StandardXYBarPainter());
	
	render2.setSeriesPaint(0, new Color(232, 232, 232));
	render2.setSeriesStroke(0, new BasicStroke(6.0f));
	render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
	render2.setAreaBaseAlpha(0.08f);
	render2.setAreaVisible(true);
	render2.setAreaLinesVisible(false);

	render3.setSeriesPaint(0, new Color(232, 232, 232));
	render3.setSeriesStroke(0, new BasicStroke(0.0f));
	render3.setSeriesAreaPaint(0, new Color(242, 242, 242));
	render3.setAreaBaseAlpha(0.08f);
	render3.setAreaVisible(true);
	render3.setAreaLinesVisible(true);

	if (measurmentsPlot!=null)
	{
	    updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
	}
	
	if (cplot !=null)
	{
	    updateCombinedPlot(cplot, viewResult, query,false,true);
	    cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
	}
	updateChart(chart, viewResult, query);
	doFinalChart(result,viewResult,query,chart);
	return result;	 

    }

    /**
     * Same layout as generateRiskXYChart, but with one clustered bar per visible element in each
     * step, coloured by the element's colour. The risk dataset is padded to 10 series so bar
     * widths stay fixed. Returns null for a null view result.
     */
    public static HealthViewGraphResult generateRiskSplitXYChart(
							HealthViewResult viewResult, HealthViewGraphQuery query) 
    {
	if (viewResult == null) {
	    return null;
	}

	HealthViewGraphResult result = new HealthViewGraphResult();
	XYSeriesCollectionWrapper totalWrapper = null;
	XYSeriesCollectionWrapper totalWrapper2 = null;

	List list = viewResult.getCurrentPageVisibleResultElements();
	HealthViewResultElement[] elements = new HealthViewResultElement[]{viewResult.getRootNodeResultElement()};
	totalWrapper = createTotalDataSet(viewResult,query, elements);
	totalWrapper2 = createTotalDataSet(viewResult,query, elements);
	elements = (HealthViewResultElement[])list.toArray
		(new HealthViewResultElement[list.size()]);

	XYSeriesCollectionWrapper wrapper = createRiskDataSet(viewResult, query, elements, 10);
        
	AbstractIntervalXYDataset xyDataset = wrapper.collection;

	long step = wrapper.getStep();
	HealthViewURLGenerator urlg = createURLGenerator(query, viewResult, wrapper, elements, false);	

	CustomDateAxis timeAxis = createTimeAxis();
	CustomSymbolTickUnit valueAxis = createRiskAxis();
	NumberAxis valueAxis2 = createNumberAxis();
	CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis,
							valueAxis, null);

	// A margin of 0.2 trims a fifth of each cluster's width; false leaves bars uncentred on the x
	// value, so they fill the bucket's period from its start.
	ClusteredXYBarRenderer render = new ClusteredXYBarRenderer(0.2,false);
		
	render.setShadowVisible(false);
	render.setDrawBarOutline(true);
	render.setURLGenerator(urlg);
	plot.setRenderer(render);
	plot.setInsets(new RectangleInsets(0,0,0,0));

	DashboardXYItemRenderer render2 = new DashboardXYItemRenderer();
		
	DashboardXYItemRenderer render3 = new DashboardXYItemRenderer();
		
	double offset = step/2;
	render2.setLineOffset(offset);
	render3.setLineOffset(offset);

	render2.setLineBaseAlpha(0.7f);
	plot.setRangeAxis(1,valueAxis);
	plot.setRangeAxisLocation(1,AxisLocation.BOTTOM_OR_LEFT);			
		
	plot.setDataset(1, wrapper.getCollection());
	plot.mapDatasetToRangeAxis(1, 1);
	plot.setRenderer(1,render);
			

	plot.setRangeAxis(0,valueAxis2);
	plot.setRangeAxisLocation(0,AxisLocation.BOTTOM_OR_RIGHT);
	plot.setDataset(0, totalWrapper.getCollection());
	plot.mapDatasetToRangeAxis(0, 0);
	plot.setRenderer(0, render2);

	plot.setDataset(2,totalWrapper2.getCollection());
	plot.mapDatasetToRangeAxis(2,0);
	plot.setRenderer(2,render3);
	plot.setMainRangeAxis(1);
		

	CustomXYPlot measurmentsPlot = (query.isShowMeasurments())?createMeasurmentsPlot(viewResult, query):null;
	CustomCombinedDomainXYPlot cplot = null;

	Plot mainPlot = plot;
	if (measurmentsPlot != null ) 
	{
	    cplot = createCombinedPlot(viewResult,query, timeAxis, plot,measurmentsPlot);
	    mainPlot = cplot;
	}
	JFreeChart chart = new JFreeChart("", mainPlot);

	ChartUtilities.applyCurrentTheme(chart);

	updateTimeAxis(timeAxis, viewResult,query, step);
	updateRiskAxis(valueAxis, viewResult, query);
	updateTotalValueAxis(valueAxis2, viewResult, query,totalWrapper.getCollection());	
	updatePlot(plot, viewResult, query, true,  !query.isShowMeasurments());

	
	render.setShadowVisible(false);
	render.setDrawBarOutline(true);

	// White 0.2-width outlines separate the adjacent bars inside each cluster.
	for (int i=0; i<elements.length; i++)
	{
	    render.setSeriesPaint(i, elements[i].getColor());
	    render.setSeriesOutlineStroke(i, new BasicStroke(0.2f));
	    render.setSeriesOutlinePaint(i, Color.white);
	}

	render2.setSeriesPaint(0, new Color(232, 232, 232));
	render2.setSeriesStroke(0, new BasicStroke(6.0f));
	render2.setSeriesAreaPaint(0, new Color(242, 242, 242));
	render2.setAreaBaseAlpha(0.08f);
	render2.setAreaVisible(true);
	render2.setAreaLinesVisible(false);

	render3.setSeriesPaint(0, new Color(232, 232, 232));
	render3.setSeriesStroke(0, new BasicStroke(0.0f));
	render3.setSeriesAreaPaint(0, new Color(242, 242, 242));
	render3.setAreaBaseAlpha(0.08f);
	render3.setAreaVisible(true);
	render3.setAreaLinesVisible(true);

	if (measurmentsPlot!=null)
	{
	    updateMeasurmentsPlot(measurmentsPlot, viewResult, query, step);
	}
	
	if (cplot !=null)
	{
	    updateCombinedPlot(cplot, viewResult, query,false,true);
	    cplot.setAxisOffset(new RectangleInsets(0, 0, 0, 25));
	}
	updateChart(chart, viewResult, query);
	doFinalChart(result,viewResult,query,chart);
	return result;	

    } 
	
    /**
     * Builds average and maximum series for one computation result, taken from the average, max
     * and min parts of each bucket's MultiComputationResult. Parts that are missing stay -1.
     * Buckets whose first result is not a MultiComputationResult add no point, and the cursor does
     * not move, so the next gap fill or tail fill covers them with zeros. Only the average and
     * maximum series go into the dataset, as series 0 and 1. The types series is built but not
     * passed to the wrapper.
     */
    public static XYSeriesCollectionWrapper createAverageDataSet(ComputationResults result, HealthViewGraphQuery query )
    {
	HealthViewRiskModel riskModel = HealthViewRiskModel.getInstance();
	XYSeriesCollection xyDataset = new XYSeriesCollection();
	XYSeriesCollection xyTypesDataset = new XYSeriesCollection();
	long startTime = result.getStartTime();
	long endTime = result.getEndTime();
	long calStep = ReportHelper.getSteps(startTime, endTime, result.getSteps(), -1);
	double maxValue = -1;
	ComputationConfiguration compConfig = ComputationConfiguration.getInstance    ();
	HashSet dataMembers = new HashSet();
	HashSet addLastSet = new HashSet();
	boolean addLastValue = false;

        String name = result.getName();
       
	XYSeries dataSeriesAvg = new XYSeries("Average");
	XYSeries dataSeriesMax = new XYSeries("Maximum");
	XYSeries dataSeriesMin = new XYSeries("Minimum");
	XYSeries dataTypesSeries = new XYSeries("Average");
	
	ComputationResults[] overTimeResults = result.getResultsOverTime();
	// Same early-start cursor as createTotalDataSet, so filling starts at the aligned start time.
	long lastStartTime = DateUtil.getStartTimeByStep(startTime, calStep)-calStep;
	for (int j=0; j<overTimeResults.length; j++)
	{
	    if (overTimeResults[j].getStartTime() - lastStartTime > calStep)
	    {
		while (overTimeResults[j].getStartTime() - lastStartTime > calStep)
		{
		    lastStartTime += calStep;
		    if (result.getExecutionInfo()==null || 
			result.getExecutionInfo().isContainsPoint(lastStartTime, lastStartTime + calStep))
		    {
			dataSeriesAvg.add(lastStartTime, 0);
			dataSeriesMax.add(lastStartTime, 0);
			dataSeriesMin.add(lastStartTime, 0);
			dataTypesSeries.add(lastStartTime, -1);
		    }
		}
	    }
	    ComputationResult[] results = overTimeResults[j].getResults();
	
	    if (results.length!=0 && results[0] instanceof MultiComputationResult)
	    {
		
		MultiComputationResult multiResult = (MultiComputationResult)results[0];
		results = multiResult.getResults(); 
	
		double avg = -1;
		double max = -1;
		double min = -1;
		
		for (int i=0; i<results.length; i++)
		{
		    ComputationResult computationResult = results[i];
		    if (computationResult instanceof AverageComputationResult)
		    {
			avg =((AverageComputationResult)computationResult).getAvg();	
	
		    }
		    else if (computationResult instanceof MaxComputationResult)
		    {
			max =((MaxComputationResult)computationResult).getMax();	
	
		    }
		    else if (computationResult instanceof MinComputationResult)
		    {
			min =((MinComputationResult)computationResult).getMin();	
	
		    }
		}

		dataSeriesAvg.add(overTimeResults[j].getStartTime(), avg);
		dataSeriesMax.add(overTimeResults[j].getStartTime(), max);
		dataSeriesMin.add(overTimeResults[j].getStartTime(), min);
		
		// Weight 0 is treated as no risk here, the opposite of the totals chart, which keeps 0 as
		// a real weight unless a search term is set.
		double weight = overTimeResults[j].getWeight();
		if (weight==0)
		{
		    weight = -1;
		}
		double type = (weight==-1)?-1:riskModel.getRiskType(weight);
		dataTypesSeries.add(overTimeResults[j].getStartTime(), type);
		lastStartTime = overTimeResults[j].getStartTime();
		// The trailing point is added only when the average is positive, and it repeats all three
		// values one step later.
		if (avg>0 && lastStartTime + calStep >= endTime)
		{
		    dataSeriesAvg.add(lastStartTime + calStep, avg);
		    dataSeriesMax.add(lastStartTime + calStep, max);
		    dataSeriesMin.add(lastStartTime + calStep, min);
		    dataTypesSeries.add(lastStartTime + calStep, -1);
		    addLastValue = true;
		}
		System.out.println("avg = " + avg + " , max = " + max + " , min = " + min );
	    }
	}

	if (!addLastValue && (endTime - lastStartTime > calStep))
	{
	    ExecutionInfo execInfo = result.getExecutionInfo();
	    if (execInfo == null)
	    {
		execInfo = result.getExecutionInfo();
	    }
	    while (endTime - lastStartTime > calStep)
	    {
		lastStartTime += calStep;
		if (execInfo == null
			|| execInfo.isContainsPoint(lastStartTime, lastStartTime + calStep))
		{
		    dataSeriesAvg.add(lastStartTime, 0);
		    dataSeriesMax.add(lastStartTime, 0);
		    dataSeriesMin.add(lastStartTime, 0);
		    dataTypesSeries.add(lastStartTime, -1);

		    if (lastStartTime + calStep >= endTime)
		    {
			dataSeriesAvg.add(lastStartTime + calStep, 0);
			dataSeriesMax.add(lastStartTime + calStep, 0);
			dataSeriesMin.add(lastStartTime + calStep, 0);
			dataTypesSeries.add(lastStartTime + calStep, -1);
			addLastValue = true;
		    }
		}
	    }
	}

	xyDataset.addSeries(dataSeriesAvg);
	xyDataset.addSeries(dataSeriesMax);
	xyTypesDataset.addSeries(dataTypesSeries);
	if (addLastValue)
	{
	    addLastSet.add(new Integer(0));
	    addLastSet.add(new Integer(1));
	}
	// Indexes 0 and 1 are marked together because average and maximum always receive the trailing
	// point at the same time.
	XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset, null, calStep, dataMembers, maxValue);
	wrapper.setAddLastValuesSet(addLastSet);
	return wrapper;
    }

     
    /**
     * Draws the average (blue, series 0) and maximum (red, series 1) as plain 3-pixel lines
     * without areas. There is no URL generator, so the chart has no tooltips. Returns null for a
     * null result.
     */
    public static HealthViewGraphResult generateStatisticsXYChart(
	    ComputationResults compResult, HealthViewGraphQuery query) {
	if (compResult == null) {
	    return null;
	}

	HealthViewGraphResult result = new HealthViewGraphResult();
	XYSeriesCollectionWrapper wrapper = createAverageDataSet(compResult,
		query);

	AbstractIntervalXYDataset xyDataset = wrapper.collection;

	long step = wrapper.getStep();

	CustomDateAxis timeAxis = createTimeAxis();
	NumberAxis valueAxis = createNumberAxis();
	CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis,
		valueAxis, null);

	DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, null);
	plot.setRenderer(render);

	JFreeChart chart = new JFreeChart("", plot);

	ChartUtilities.applyCurrentTheme(chart);

	updateTimeAxis(timeAxis, compResult, query, step);
	updateValueAxis(valueAxis, compResult, query, wrapper.getCollection());

	updatePlot(plot, compResult, query);
	plot.setAxisOffset(new RectangleInsets(0, 0, 0,
                query.isShowZoom() ? 25 : 3));

	render.setBaseOutlinePaint(Color.black);
	render.setBaseFillPaint(Color.white);
	render.setBaseShapesVisible(false);

	render.setSeriesPaint(0, Color.decode("#4686f2"));
	render.setSeriesStroke(0, new BasicStroke(3f, 1, 1));

	render.setSeriesPaint(1, Color.RED);
	render.setSeriesStroke(1, new BasicStroke(3f, 1, 1));

	render.setAreaVisible(false);
	render.setAreaLinesVisible(false);

	updateChart(chart, compResult, query);
	doFinalChart(result, compResult, query, chart);
	return result;
    }

    /**
     * Builds the CPU/memory subplot from the root host element only and leaves styling to
     * updateMeasurmentsPlot. Returns null when there is no host element, which callers take as "no
     * measurements plot".
     */
    protected static CustomXYPlot createMeasurmentsPlot(HealthViewResult viewResult, HealthViewGraphQuery query)
    {
       if (viewResult.getRootHostResultElement()==null){ return null; }
        HealthViewResultElement[] elements = new HealthViewResultElement[]{viewResult.getRootHostResultElement()};
	XYSeriesCollectionWrapper wrapper = createMeasurmentsDataSet(viewResult, query, elements);
        AbstractIntervalXYDataset xyDataset = wrapper.collection;
        DateAxis timeAxis = createTimeAxis();
        CustomSymbolTickUnit valueAxis = createMeasurmentsAxis();
        CustomXYPlot plot = createPlot(xyDataset, timeAxis, valueAxis, null);
	HealthViewURLGenerator urlg = createURLGenerator(query,
				viewResult, wrapper, elements, true);
	DashboardXYItemRenderer render = new DashboardXYItemRenderer(3, null, urlg);
	render.setPlotItemsTypesCol((XYSeriesCollection) wrapper.getTypesCollection());
        plot.setRenderer(render);

        return plot;
    }

    /**
     * Restyles a plot made by createMeasurmentsPlot; it casts the domain axis, range axis and
     * renderer back to the types that method installs. It draws on a dark background, with CPU
     * (series 0) in green and memory (series 1) in orange, using small images. Zoom and
     * previous/next are turned off because the parent combined plot carries them.
     */
    protected static void updateMeasurmentsPlot(CustomXYPlot plot, HealthViewResult viewResult, HealthViewGraphQuery query, long step)
    {
	XYDataset dataset = plot.getDataset();
	CustomDateAxis timeAxis = (CustomDateAxis)plot.getDomainAxis();
	CustomSymbolTickUnit valueAxis = (CustomSymbolTickUnit)plot.getRangeAxis();
	DashboardXYItemRenderer render = (DashboardXYItemRenderer)plot.getRenderer();
	render.setSmallImages(true);

   	updateTimeAxis(timeAxis, viewResult, query,step);
	updateMeasurmentsAxis(valueAxis);
	updatePlot(plot, viewResult, query,false,false);
	plot.setAxisOffset(new RectangleInsets(0, 0, 0,0));
	plot.setBackgroundPaint(Color.decode("#656e78"));
	render.setBaseOutlinePaint(Color.black);
	render.setBaseFillPaint(Color.white);
	render.setBaseShapesVisible(false);
	render.setPlotImages(true);
	render.setSpaceCalculation(true);
	render.setSpaceYGap(8);
	
	render.setSeriesPaint(0, Color.decode("#81ff3d"));
	render.setSeriesStroke(0, new BasicStroke(2f,1,1));

	render.setSeriesPaint(1, Color.decode("#da9520"));
	render.setSeriesStroke(1, new BasicStroke(2f,1,1));
				plot.setAreaGridVisible(true);
	 
    }


    /**
     * Rebuilds an image map line by line. MAP opening and closing lines are kept as they are, AREA
     * lines go through addToAreaList to merge overlapping areas, and all other lines are dropped.
     * The kept lines are joined with newlines. Any exception, including a non-integer coordinate,
     * is logged and turns the whole result into null.
     */
    public static String updateImageMap(String imageMap)
    {
	if (imageMap==null){return null;}
	    List list = new LinkedList();
	    BufferedReader br = null;
	
	    try{
		// The string is turned into bytes and back with the platform default charset, so
		// characters outside that charset may not survive the round trip.
		br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(imageMap.getBytes())));
		String line ;
		while ((line = br.readLine())!=null)
		{
		    // Tags are matched in upper or all-lower case only; a mixed-case tag such as "<Map"
		    // falls into neither branch and is dropped.
		    if (line.startsWith(MAP_OPENING_TAG) || line.startsWith(MAP_OPENING_TAG.toLowerCase()) ||
			    line.startsWith(MAP_CLOSING_TAG) || line.startsWith(MAP_CLOSING_TAG.toLowerCase()))
		    {
			list.add(line);
		    }
		    else if (line.startsWith(AREA_OPENING_TAG) || line.startsWith(AREA_OPENING_TAG.toLowerCase()) )
		    {
			addToAreaList(list, line);
		    }
		}
	    } 
	    catch(Exception e)
	    {
		log.error("Failed to update image map",e);
		return null;
	    }
	    finally{
		if (br!=null)
		{
		    try { br.close();}catch(IOException e){ log.error("Failed to close buffered reader",e);}
		}
	
	    }
	    StringBuffer sb = new StringBuffer();
	    for (int i=0 ; i<list.size() ; i++)
	    {
		if (i>0)
		{
		    sb.append("\n");
		}
		sb.append((String)list.get(i));
	    }
	    return sb.toString();
    }

    /**
     * Adds an area to the list, or merges it into an existing entry whose first coordinate pair
     * lies within COORDS_DIFF pixels. The MAP opening line is usually already in the list; it has
     * no coords, so it never matches. An area whose coords can't be read is not added at all.
     */
    protected static void addToAreaList(List list, String area)
    {
	if (list == null)
	{
	    return;	
	}
	// Only when no MAP line came first does an area go straight into an empty list without a
	// coordinate check.
	if (list.size() == 0)
	    list.add(area);
	else
	{
	    int[] coords = getAreaFirstCoords(area);
	    if (coords != null && coords.length == 2)
	    {
		int[] cs;
		String ar = null;
		int i = 0;
		boolean matchFound = false;
			
		for (i = 0; i < list.size(); i++)
		{
		    ar = (String) list.get(i);
		    cs = getAreaFirstCoords(ar); 
		    
		    // Only the first near entry is tried; if merging it fails, the loop still stops and
		    // the area is appended as a separate entry.
		    if (coordsNear(cs, coords)) 
			{
			    ar = mergeMapAreas(ar, area);
				    
			    matchFound = (ar != null);
			    break;
			}
		    }			
	
		// After the break, i still points at the matched entry, which is replaced in place so area
		// order is kept.
		if (matchFound)
		{		    
		    list.remove(i);
		    list.add(i, ar);
		    return;
		}
		else
		    list.add(area);			
	    } 
	}
    }
    
    /**
     * Returns the first two numbers of the coords attribute as {x, y}, or null when the attribute
     * is missing or has fewer than two values. For coords="10, 20,30,40" it returns {10, 20}. A
     * non-numeric value throws NumberFormatException to the caller.
     */
    private static int[] getAreaFirstCoords(String area)
    {
	if (area == null)
	    return null;
	    
	Matcher m = coordsPattern.matcher(area);
	if (m.find())
	{
	    String g = m.group(1);
	    if (g!= null)
	    {
		String[] coords = g.split(",");
		if (coords != null && coords.length >= 2)
		{
		    String xStr = coords[0];
		    String yStr = coords[1];
	    
		    int x = Integer.parseInt(xStr.trim());
		    int y = Integer.parseInt(yStr.trim());
	    
		    return new int[]{x, y};
		}
	    }
	}
	
	return null;
    }

    /**
     * True only when both pairs exist and differ by at most COORDS_DIFF in each axis: (100,40) and
     * (104,45) are near, while (100,40) and (107,40) are not.
     */
    private static boolean coordsNear(int[] coords1, int[] coords2)
    {
	if (coords1 == null || coords2 == null ||
	    coords1.length != 2 || coords2.length != 2)
	    return false;
	
	int diffx = Math.abs( coords1[0] - coords2[0] ) ,
	    diffy = Math.abs( coords1[1] - coords2[1] ) ;
				
	if ( diffx <= COORDS_DIFF && diffy <= COORDS_DIFF )
	    return true;
	else
	    return false;	 
    }

    /**
     * Merges two areas' mouse-over calls into one, keeping from, to, timestamp and graph type from
     * the first area and combining the name lists. Returns null when either area lacks a matching
     * mouse-over call, which makes addToAreaList keep both areas.
     */
    private static String mergeMapAreas(String area1, String area2)
    {
	Matcher m1 = onMouseOverPattern.matcher(area1),
	    	m2 = onMouseOverPattern.matcher(area2);
	    
	if ( m1.find() && m2.find())
	{
	    String from = m1.group( 1 ),
		   to = m1.group( 2 ),
		   name1 = m1.group( 3 ),
	    	   name2 = m2.group( 3 ),
	       	   timestamp  = m1.group( 4 ),
	       	   graphType  = m1.group( 5 ); 
	    
	    String[] names = (name1 != null) ? name1.split(",") : null; 
	    
	    String[] titles = null,
	    	     values = null;
	    
	    int matchedNameIndex = -1;
		
	    String result = null;
	    
	    if (name1 != null && name2 != null)
	    {
	            if ( matchedNameIndex == -1 )
		    {
			//merge			
			String name = name1.equals(name2) ? 
					   name1 : ( name1 + "|" + name2 );
	
			// Equal names are kept once, and different names are joined with "|". Merging "A" with
			// "B" gives "A|B", and merging "C" into that entry gives "A|B|C". An onMouseOut
			// handler is appended after the call.
			result = 
			    "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event,'" 
				+ from + 
				"','" 
				+ to + 
				"','" 
				+ name +
				"','" + timestamp + "','" + graphType + "')\" onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";
		
			// replaceAll on the first area's matcher swaps only the matched mouse-over text, so
			// the rest of the area (shape, coords, href) is kept.
			result = m1.replaceAll(result);
		    }
		    else
		    {		
			StringBuffer titleSb = new StringBuffer();
			for(int i = 0 ; titles != null && i < titles.length ; i ++)
			{
			    if (i > 0)
			    {
				titleSb.append(",");		
			    }
			    titleSb.append(titles[i]); 
			}
			String title1 = titleSb.toString();
	
			StringBuffer valueSb = new StringBuffer();
			for (int i = 0 ; values != null && i < values.length ; i ++)
			{
			    if (i > 0)
			    {
				valueSb.append(",");		
			    }
			    valueSb.append(values[i]); 
			}
			String value1 = valueSb.toString();
	
			result = 
			    "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this,event,'" 
				+ from + 
				"','" 
				+ to + 
				"','" 
				+ name1 +
				"','" + timestamp + "','" + graphType + "')\" onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";
			result = m1.replaceAll(result);
		    }			

		return result;
	    }
	}
	
	return null;	
    }

    /**
     * Draws the chart at the given size into a buffered image, filling info with chart entities
     * for the image map, then writes it as PNG. A write failure is printed and not rethrown, so
     * the caller still records the image path.
     */
    public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height,ChartRenderingInfo info)
    {
	BufferedImage image = chart.createBufferedImage(width, height, info);
	try {
		File file = new File(fileStr);
		ImageIO.write(image, "png", file);
	} catch (IOException e) {
		e.printStackTrace();

	}
    }

    /**
     * Carries a chart dataset together with what the renderers and URL generator need. This
     * includes a parallel types dataset, whose series follow the same order and x values, the step
     * length, and the set of series indexes that got a trailing point. It also holds optional maps
     * from series index to graph type and to id. seriesToIds starts as null, so createURLGenerator
     * builds its own map unless a builder sets one. Every builder in this class passes an empty
     * data-member set and a max value of -1.
     */
    public static class XYSeriesCollectionWrapper
    {
	AbstractIntervalXYDataset collection;
	AbstractIntervalXYDataset typesCollection;
	long step;
	HashSet dataMembers = new HashSet();
	double maxValue;
	HashSet addLastValuesSet = new HashSet();
	HashMap seriesToGraphTypes = new HashMap();
	HashMap seriesToIds = null;
	public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection,
			long step, HashSet dataMembers, double maxValue) {
		this.collection = collection;
		this.step = step;
		this.dataMembers = dataMembers;
		this.maxValue = maxValue;
	}

	public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection,
			AbstractIntervalXYDataset typesCollection, long step, HashSet dataMembers, 
			double maxValue) {
		this.collection = collection;
		this.typesCollection = typesCollection;
		this.step = step;
		this.dataMembers = dataMembers;
		this.maxValue = maxValue;
	}
	public AbstractIntervalXYDataset getCollection() {
		return collection;
	}
	public void setCollection(AbstractIntervalXYDataset collection) {
		this.collection = collection;
	}
	public long getStep() {
		return step;
	}
	public void setStep(long step) {
		this.step = step;
	}
	public HashSet getDataMembers() {
		return dataMembers;
	}
	public void setDataMembers(HashSet dataMembers) {
		this.dataMembers = dataMembers;
	}
	public double getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public AbstractIntervalXYDataset getTypesCollection() {
		return typesCollection;
	}

	public void setTypesCollection(AbstractIntervalXYDataset typesCollection) {
		this.typesCollection = typesCollection;
	}

	public HashSet getAddLastValuesSet() 
	{
	    return addLastValuesSet;
	}
	
	public void setAddLastValuesSet(HashSet addLastValuesSet) 
	{
	    this.addLastValuesSet = addLastValuesSet;
	}
	
	public HashMap getSeriesToGraphTypes()
	{
	    return seriesToGraphTypes;
	}
	
	public void setSeriesToGraphTypes(HashMap seriesToGraphTypes)
	{
	    this.seriesToGraphTypes = seriesToGraphTypes;
	}
	
	public HashMap getSeriesToIds() {
		return seriesToIds;
	}

	public void setSeriesToIds(HashMap seriesToIds) {
		this.seriesToIds = seriesToIds;
	}

    }

    /**
     * Compares two File objects by the number after the first underscore in their names; nulls
     * sort first. A name with no underscore, or text that is not a plain number, counts as 0. So
     * "a_200" sorts after "b_150", while "x_12_3" counts as 0.
     */
    private static class PropsFilesDateComparator implements Comparator, Serializable
    {
	private static final long serialVersionUID = -6284172110822400650L;

	PropsFilesDateComparator ()
	{ }
	
	public int compare (Object o1, Object o2)
	{
	    if (o1 == o2)
		return 0;
	
	    if (o1 == null)
		return -1;
	
	    if (o2 == null)
		return 1;
	
	    File f1 = (File) o1, f2 = (File) o2;
	    
	    String tmstmp1 = null,
	    	   tmstmp2 = null;
	    
	    long t1 = 0, t2 = 0;
	    
	    int ind = f1.getName().indexOf("_");
	    if (ind != -1 )
	    {
		tmstmp1 = f1.getName().substring(ind + 1);		
		try{
		    t1 = Long.parseLong(tmstmp1);
		}catch(Throwable t)
		{}
	    }
	    
	    ind = f2.getName().indexOf("_");
	    if (ind != -1 )
	    {
		tmstmp2 = f2.getName().substring(ind + 1);
		
		try{
		    t2 = Long.parseLong(tmstmp2);
		}catch(Throwable t)
		{}
	    }
	    
	    if (t1 > t2)
		return 1;
	    else if (t1 < t2)
		return -1;
	    else 
		return 0;		
	}    
    } 

    /**
     * Returns alerts built from the newest verifier property files, newest first, or null when the
     * properties directory is missing. Files that yield no alert are skipped without counting. The
     * loop runs while n <= numOfAlerts, so it can collect numOfAlerts + 1 alerts.
     */
    public static DashboardMonitorAlert[] getRecentAlerts(int numOfAlerts)
    {
	File dashboardVerifierPropsDir = new File(ComputationVerifier.DASHBOARD_VERIFIERS_PROP_DIR);
	
	if (!dashboardVerifierPropsDir.exists())
	    return null;
	
	List alertsList = new LinkedList();
	
	File[] propFiles = dashboardVerifierPropsDir.listFiles();
		
	Arrays.sort(propFiles, propsFilesDataComparator);
	
	int n = 0;
	for ( int i  = (propFiles.length - 1); n <= numOfAlerts && i >= 0 ; i --)
	{  	    
	    DashboardMonitorAlert alert = null; 
	    
	    alert = (DashboardMonitorAlert) ComputationVerifier.createXpoAlertFromVerifierProp(propFiles[i] );
	    
	    if (alert != null)
	    {
		alertsList.add(alert);
		n++;
	    }
	}
		
	DashboardMonitorAlert[] alerts = null;
	alerts =  (DashboardMonitorAlert[]) alertsList.toArray(new DashboardMonitorAlert[alertsList.size()]);
		
	return alerts;	
    }

    public static String formatString(String str)
    {
	return formatString(str, 2000, 40);
    } 

    /**
     * Wraps long text for HTML by inserting "<br>" every maxNameCharsPerLine characters. It stops
     * once the output reaches maxNameChars, a count that includes the tags. Text no longer than
     * one line is returned unchanged. Example with limits 50 and 40 on 100 characters: after the
     * second chunk the output is 84 long, so the loop stops, and since 84 < 100, "..." is
     * appended, showing 80 of the 100 characters.
     */
    public static String formatString(String str, int maxNameChars, int maxNameCharsPerLine)
    {
	if (str.length() > maxNameCharsPerLine)
	{
	    StringBuffer sb = new StringBuffer();
	    String s = str;
	    while (sb.length() < maxNameChars && s.length() > 0) 
	    {
	        if (sb.length() > 0) 
	            sb.append("<br>");
	        int len = Math.min(s.length(), maxNameCharsPerLine);
	        sb.append(s.substring(0, len));
	        s = s.substring(len);
	    }
	    // The check compares output length, tags included, with input length, so it only adds
	    // "..." when the wrapped output is shorter than the original.
	    if (sb.length() < str.length()) 
	        sb.append("...");
	    str = sb.toString();
	}
	return str;		
    }

    /**
     * Returns the ids of missing executions as a list. Without old missing executions, only ids
     * also present in the large-missing-data list are kept, removed through the key set returned
     * by getMissingExecutions(). With old ones, every id is returned.
     */
    public static List getMissingExecutions(HealthViewModel model, HealthViewResultMissingExecutions missingExecutions)	
    {
	List result = new ArrayList();
	boolean isCustomTimeInterval = model.getFixedInterval().equals( "custom" );
	
	Set missingExecutionsSet = null;
	if (!missingExecutions.hasOldMissingExecutions())
	{
	    missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
	    List largeMisingData = missingExecutions.getLargeMisingData();
	    List missingExecutionsToRemove = new ArrayList();
	    for (Iterator it = missingExecutionsSet.iterator(); it.hasNext();)
	    {
		String id = (String)it.next();
		if (!largeMisingData.contains(id))
		{
		    missingExecutionsToRemove.add(id);
		}
	    }
	    missingExecutionsSet.removeAll(missingExecutionsToRemove);
	    if (missingExecutionsSet.size() > 0 && !isCustomTimeInterval)
	    {
	        missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
	    }
	}
	else
	{
	    missingExecutionsSet = missingExecutions.getMissingExecutions().keySet();
	}
	result.addAll(missingExecutionsSet);
	return result;		
    }

    /**
     * Builds a context filter from the filterLogs, filterModules, filterApplications and
     * filterServers request parameters, each a comma-separated id list. An "ext@id" entry keeps id
     * and, depending on filterBy, records ext as an application or a server. An id ending in "*"
     * is expanded into the logs beneath it. Expanded logs that are not already listed are appended
     * to the log list. HashMaps serve as sets, with key and value equal. Modules are handled first
     * so the application and server steps can check parent modules.
     */
    public static HealthViewContextFilter getHealthViewContextFilter(HttpServletRequest request,
    			UserContext userContext, String filterBy)
    {
    	HealthViewContextFilter contextFilter = new HealthViewContextFilter();
    	
		HashMap apps = new HashMap();
		HashMap servers = new HashMap();
		
		//logs
		String logsList = request.getParameter("filterLogs");
		String[] logsArr = null;
		if (logsList != null && logsList.length()>0)
		{
		    logsArr = logsList.split(",");
		}
		if (logsArr == null)
		{
		    logsArr = new String[0];
		}
		
		//if the log id is of type #server@log_id
		String filterLog = null;
		int index = 0;
		String extId = null;
		for (int i=0; i<logsArr.length; i++)
		{
		    filterLog = logsArr[i];
		    
		    // Example: "srv1@log7" with filterBy "servers" becomes log id "log7" and adds "srv1"
		    // to the servers.
		    index = filterLog.indexOf("@");
		    if (index != -1)
		    {
			extId = filterLog.substring(0, index);
			filterLog = filterLog.substring(index + 1);
			logsArr[i] = filterLog;
			
			if (filterBy != null)
			{
			    if (filterBy.equals("applications"))
			    {
			        apps.put(extId, extId); //external id will be the application id
			    }
			    else if (filterBy.equals("servers"))
			    {
				servers.put(extId, extId); //external id will be the server id
			    }
			}
		    }
		}
		
		HashMap logs = new HashMap();
		//modules
	
		HashMap mods = new HashMap();
		String[] modsArr = null;
		String modsList = request.getParameter("filterModules");
		if (modsList != null && modsList.length()>0)
		{
	    	    modsArr = modsList.split(",");
		}
	
		
		if (modsArr != null)
		{
		    String filterModule = null;
		    for (int i=0; i<modsArr.length; i++)
		    {
			filterModule = modsArr[i];
			
			index = filterModule.indexOf("@");
			if (index != -1)
			{
			    extId = filterModule.substring(0, index);
			    filterModule = filterModule.substring(index + 1);
			    modsArr[i] = filterModule;
			    
			    if (filterBy != null)
			    {
				if (filterBy.equals("applications"))
				{
	                	    apps.put(extId, extId); //external id will be the application id
	            		}
	            		else if (filterBy.equals("servers"))
	            		{
				    servers.put(extId, extId); //external id will be the server id
	    			}
			    }
			}
		    }
		}
		
		//hash the log id's by the module id's and after that hash again by the filtered logs id's.
		//find the set difference between the modules logs and the filtered logs as these are implicitly added to the filter.	
		if (modsArr != null)
		{
	    	    // Explicit modules are recorded in a separate pass first, so the star expansion
	    	    // below sees every explicit module whatever its position in the list.
	    	    for (int i=0; i<modsArr.length; i++)
	    	    {
	        	if (!modsArr[i].endsWith("*"))
	        	{
	            	    mods.put(modsArr[i], modsArr[i]);
	        	}
		    }
		}
	
		if (modsArr != null)
		{
	    	    for (int i=0; i<modsArr.length; i++)
		    {
			String id = modsArr[i];
		        if (modsArr[i].endsWith("*"))
		        {
	            	    id = id.substring(0, id.length() - 1);
			    //check first if a module is not in the filter then add all module children. The second stage would still check if there are no more children as this
			    //may be called to folders.
	        
			    boolean foundMember = false;
			    try
			    {
				// A starred module is expanded only when none of its members is selected
				// explicitly; otherwise the explicit choice wins. A lookup failure is logged and
				// treated as "no member found", so expansion still happens.
				Module module = SiteManagment.getInstance().getModuleFromId(id);
				if (module!=null)
				{
				    List members = module.getModuleMembers();
				    ModuleMember member = null;
				    for (int j=0; j<members.size(); j++)
				    {
					member = (ModuleMember)members.get(j);
					if (mods.containsKey(member.getId()))
					{
					    foundMember = true;
					}
				    }
				}
			    }
			    catch (IOException e)
			    {
				log.error("Failed to get module from id " + id, e);
			    }
	
			    if (!foundMember)
			    {
	    		        // Children of the starred module are added into mods and logs; the logs
	    		        // map collects the implicit logs merged into the list below.
	    		        ModuleMemberRenderer.addAllModuleChildren(id,mods, logs);
			    }
		    	}
	    	    	mods.put(id, id);
		    }
		}
			
		//add the "not in filter" logs
		if (logs!=null && logs.size()>0)
		{
		    // Logs already named in the request are removed from the implicit set, so each log
		    // appears in the final list once per stage.
		    for (int i=0 ; i<logsArr.length ; i++)
		    {
			if (logs.containsKey(logsArr[i])) {
				logs.remove(logsArr[i]);
		    	}
	    	    }
		    if (logs.size()>0)//the rest of the logs are new.
		    {
		        String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
		        String[] tmp = new String[logsArr.length + implicitLogs.length];
	    		System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
	    		System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);	
			logsArr = tmp;
		    }
		}
		
		// A new map per stage keeps each stage's implicit logs separate, so only that stage's
		// additions are compared against the growing log list.
		logs = new HashMap();
		//applications
		String[] appsArr = null;
		String appsList = request.getParameter("filterApplications");
		if (appsList != null && appsList.length()>0)
		{
		    appsArr = appsList.split(",");
		}
		
		if (appsArr != null)
		{
	    	    for (int i=0; i<appsArr.length; i++)
		    {
	        	if (!appsArr[i].endsWith("*"))
	        	{
	            	    apps.put(appsArr[i],appsArr[i]);
	        	}
		    }
		}
		
		if (appsArr != null)
		{
	    	    for (int i=0; i<appsArr.length; i++)
	    	    {
			String id =  appsArr[i];
			if (appsArr[i].endsWith("*"))
		        {
			    id = id.substring(0, id.length() - 1);
			    List metaDataLogs = HealthViewModelHelper.getApplicationLogIds(userContext,id);
			    String logId = null;
	        	    for (int j=0; j<metaDataLogs.size(); j++)
		    	    {
			    	logId = (String)metaDataLogs.get(j);
			    
			    
			    	try 
			    	{
			            Module parent = SiteManagment.getInstance().getParentModule(logId);
			            // A log of a starred application is added only when its parent module is
			            // not already selected, or it has no parent. A parent lookup failure is
			            // logged and that log is skipped.
			            if (parent==null || (!mods.containsKey(parent.getId())))
			            {
				    	logs.put(logId, logId);
				    }
		    		} 
				catch (IOException e) 
				{
		        	    log.error("Failed to get parent module of log " + id, e);
		    		}
			    }
		    	}
			apps.put(id, id);
		    }
		}
		
		if (logs!=null && logs.size()>0)
		{
		    for (int i=0 ; i<logsArr.length ; i++)
		    {
			if (logs.containsKey(logsArr[i]))
			{
			    logs.remove(logsArr[i]);
		    	}
	    	    }
		    if (logs.size()>0)//the rest of the logs are new.
		    {
	    		String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
			String[] tmp = new String[logsArr.length + implicitLogs.length];
			System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
			System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);	
			logsArr = tmp;
	    	    }   
		}

		//servers
		logs = new HashMap();

		String[] serversArr = null;
		String serversList = request.getParameter("filterServers");
		if (serversList != null && serversList.length()>0)
		{
		    serversArr = serversList.split(",");
		}
		
		if (serversArr != null)
		{
	    	    for (int i=0; i<serversArr.length; i++)
		    {
			if (!serversArr[i].endsWith("*"))
		        {
				servers.put(serversArr[i], serversArr[i]);
		        }
		    }   
		}
		 	
		if (serversArr != null)
		{
            	    HostsManager hostsManager = HostsManager.getInstance();
		    for (int i=0; i<serversArr.length; i++)
		    {
			String id =  serversArr[i];
	        	if (serversArr[i].endsWith("*"))
        		{
			    id = id.substring(0, id.length() - 1);
			    // Server expansion works like application expansion, using the host manager's log
			    // set; a server with no known logs adds nothing but is still recorded.
			    Set hostLogs = hostsManager.getHostLogs(id);
			    if (hostLogs != null)
			    {
				Iterator it = hostLogs.iterator();
				String logId = null;
				while (it.hasNext())
                		{
			    	    logId =(String) it.next();
			    
		            	    try 
			    	    {
                    		        Module parent = SiteManagment.getInstance().getParentModule(logId);
                   		        if (parent==null || (!mods.containsKey(parent.getId())) ) 
                        		{
					    logs.put(logId, logId);		
				        }
			            } 
			    	    catch (IOException e) 
			    	    {
                        		log.error("Failed to get parent module of log " + id, e);
			    	    }
			    	}
			    }
		        }
			servers.put(id, id);
		    }
		}
		
		if (logs!=null && logs.size()>0)
		{
		    for (int i=0 ; i<logsArr.length ; i++) {
			if (logs.containsKey(logsArr[i])) {
			    logs.remove(logsArr[i]);
			}
		    }
		    if (logs.size()>0)//the rest of the logs are new.
		    {
			String[] implicitLogs = (String[])logs.keySet().toArray(new String[logs.size()]);
			String[] tmp = new String[logsArr.length + implicitLogs.length];
			System.arraycopy(logsArr, 0, tmp, 0, logsArr.length);
			System.arraycopy(implicitLogs, 0, tmp, logsArr.length, implicitLogs.length);	
			logsArr = tmp;
		    }
		}
			
		// Each final log id is added both as a log and as a log id.
		for (int i=0; i<logsArr.length; i++)
		{
		    contextFilter.addLog(logsArr[i]);
		    contextFilter.addLogId(logsArr[i]);
		}
			
		for (Iterator it = mods.keySet().iterator(); it.hasNext();)
		{
		    contextFilter.addModule((String)it.next());
		}  
	
		for (Iterator it = apps.keySet().iterator(); it.hasNext();)
		{
			contextFilter.addApplication((String)it.next());      
		}
	
		for (Iterator it = servers.keySet().iterator(); it.hasNext();) {
			contextFilter.addServer((String) it.next());
		}    
	return contextFilter;
    }

    /**
     * Shortens names longer than 45 characters to 42 characters plus "...", so the result is
     * exactly 45 long. A 50-character name keeps its first 42. Null and short names are returned
     * unchanged.
     */
    public static String adjustTooltipName(String name)
    {
        String result = name;
        int maxLength = 45;
        if(result != null && result.length() > maxLength)
        {
            result = result.substring(0, maxLength - 3) + "...";
        }
        return result;
    }
 }
