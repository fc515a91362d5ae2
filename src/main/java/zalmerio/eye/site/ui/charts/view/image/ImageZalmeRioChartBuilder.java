/*
 * Turns an XYChart from the chart model into a JFreeChart. It then either renders that chart to a
 * PNG under the site's temp/images folder or keeps the chart object, and can also build an HTML
 * image map for it. createChartView stores the query, chart and a fresh view in fields.
 * setXYImageDataSetsFromChart then turns each data set into a wrapper holding a JFreeChart
 * dataset, and setXYImageDataFromChart builds axes, plot and renderers from those wrappers before
 * doFinalChart produces the output. The image map pass keeps MAP lines and merges AREA entries
 * whose first coordinates lie within a few pixels of each other.
 */
package zalmerio.eye.site.ui.charts.view.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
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
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomDateFormat;
import zalmerio.eye.site.ui.charts.CustomURLTagFragmentGenerator;
import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartBuilder;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartImageQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartView;
import zalmerio.eye.site.ui.charts.view.axis.TimeChartAxis;
import zalmerio.eye.site.ui.charts.view.data.XYChartData;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;
import zalmerio.eye.site.ui.charts.view.types.XYChart;
import zalmerio.eye.util.DateUtil;

/**
 * Subclasses can swap the axes, plot or renderers through the protected create and update methods,
 * which setXYImageDataFromChart calls in a fixed order.
 */
public class ImageZalmeRioChartBuilder extends ZalmeRioChartBuilder {
	
	protected static final String MAP_OPENING_TAG = "<MAP";
	protected static final String MAP_CLOSING_TAG = "</MAP>";
	protected static final String AREA_OPENING_TAG = "<AREA";
	
	/**
	 * Because .+ is greedy, the group runs from the quote after coords= to the last quote on the
	 * line. getAreaFirstCoords reads only the first two comma-separated values, so the trailing
	 * text is ignored as long as the coordinates lead the capture.
	 */
	protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
	/**
	 * Group 3, a name, may be empty, while the other four groups need at least one character.
	 * mergeMapAreas reads all five groups from this match.
	 */
	protected static final Pattern onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");
	
	/**
	 * Largest pixel distance on each axis for two areas to count as one point. (100,50) and
	 * (104,55) differ by 4 and 5 and so merge; (108,50) differs from (100,50) by 8 in x and does
	 * not.
	 */
	private static int COORDS_DIFF = 6;
	
	/**
	 * Read by updateTimeAxis for the width, and by doFinalChart for the image, path and map
	 * settings.
	 */
	protected ZalmeRioChartImageQuery query = null;
	protected ZalmeRioChart chart = null;
	protected ZalmeRioChartImageView result = null;
	/**
	 * Holds one entry per data set of the current chart, in the chart's order. Index 0 supplies
	 * the plot's dataset and main renderer.
	 */
	protected XYDataSetWrapper[] wrappers = null;
	
	@Override
	public ZalmeRioChartView createChartView(ZalmeRioChartQuery query) {
		
		// The query must be an ZalmeRioChartImageQuery. Query, chart, result and wrappers are
		// instance fields overwritten on every call, so one builder must not serve two calls at
		// once.
		this.query = (ZalmeRioChartImageQuery)query;
		ZalmeRioChartModel model = query.getChartModel();
		
		this.chart = model.getChart();
		this.result = new ZalmeRioChartImageView();

		if(chart != null) {
			this.setImageDataFromChart();
		}
		
		return result;
	}
	
	/**
	 * setXYImageDataSetsFromChart must run first, because setXYImageDataFromChart reads the
	 * wrappers it fills. A chart that is not an XYChart leaves the view empty.
	 */
	public void setImageDataFromChart() {
		
		if(chart instanceof XYChart) {
			setXYImageDataSetsFromChart((XYChart)chart);
			setXYImageDataFromChart((XYChart)chart);
		}
	}

	public void setXYImageDataFromChart(XYChart chart) {
		
		if(wrappers == null) {
			return;
		}

		// Only the first wrapper's dataset is passed to the plot. With no data sets, the plot gets
		// a null dataset.
		XYDataset xyDataset = wrappers.length == 0 ? null : wrappers[0].xyDataset;

		CustomDateAxis timeAxis = createTimeAxis();
		NumberAxis valueAxis = createNumberAxis();
		CustomXYPlot plot = createPlot(xyDataset, timeAxis, valueAxis, null);
		for (int i = 0; i < wrappers.length; i++) {
			XYDataSetWrapper wrapper = wrappers[i];
			// Only the first renderer is set on the plot, but every wrapper keeps its own renderer
			// for the updateRenderer loop below.
			addRenderer(chart, wrapper, plot, i == 0);
		}
		Plot mainPlot = plot;
		JFreeChart jchart = new JFreeChart("", mainPlot);
		// The theme is applied before the update calls, so the colours and fonts they set override
		// the theme's defaults.
		ChartUtilities.applyCurrentTheme(jchart);
		updateTimeAxis(chart, timeAxis);
		// Passing false skips updateTickUnitValueAxis, so the value axis keeps its own tick
		// choice.
		updateValueAxis(valueAxis, xyDataset, false);
		updatePlot(chart, plot, chart.isShowZoomIn(), chart.isShowNextPrev());
		for (int i = 0; i < wrappers.length; i++) {
			XYDataSetWrapper wrapper = wrappers[i];
			updateRenderer(chart, wrapper, plot);
		}
		updateChart(jchart);
		doFinalChart(jchart);
	}
	
	protected void addRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot, boolean isMain) {
		
		XYItemRenderer render = null;
		// A type other than line or bar leaves render null. When this is the main wrapper, that
		// also clears the plot's renderer, and updateRenderer later skips the wrapper.
		String dataChartType = wrapper.ds.getChartType();
		
		if (dataChartType.equals("line")) {
			render = createLineRenderer(chart, wrapper, plot);
		} else if (dataChartType.equals("bar")) {
			render = createBarRenderer(chart, wrapper, plot);
		}
		
		if (isMain) {
			plot.setRenderer(render);
		}
		wrapper.render = render;
	}

	protected XYItemRenderer createLineRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		
		// A line data set with inner data sets is drawn as clustered bars with a bar margin of
		// 0.2. updateLineRenderer then leaves this renderer as it is.
		if (wrapper.ds.getInnerDatasets().size() > 0) {
			ClusteredXYBarRenderer render = new ClusteredXYBarRenderer(.2, false);
			render.setShadowVisible(false);
			render.setDrawBarOutline(true);
			return render;
		}
		
		CustomXYItemRenderer render = new CustomXYItemRenderer(3,null,null);
		render.setSpaceCalculation(true);
		return render;
	}
	
	protected XYItemRenderer createBarRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		
		XYBarRenderer render = new XYBarRenderer();
		render.setURLGenerator(null);
		return render;
	}

	protected void updateRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		
		if(wrapper.render == null) {
			return;
		}

		String dataChartType = wrapper.ds.getChartType();
		
		if (dataChartType.equals("line")) {
			updateLineRenderer(chart, wrapper, plot);
		} else if (dataChartType.equals("bar")) {
			updateBarRenderer(chart, wrapper, plot);
		}
	}


	protected void updateLineRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {
		
		// The clustered bar renderer for inner datasets is fully set up in createLineRenderer.
		if (!(wrapper.render instanceof CustomXYItemRenderer)) {
			return;
		}
		CustomXYItemRenderer render = (CustomXYItemRenderer)wrapper.render;
		
		render.setBaseOutlinePaint(Color.black);
		render.setBaseFillPaint(Color.white);
		render.setBaseShapesVisible(false);
		
		render.setPlotImages(true);
	}
	
	protected void updateBarRenderer(XYChart chart, XYDataSetWrapper wrapper, CustomXYPlot plot) {

		// With inner data sets, the loop styles one series index per inner set: index 0 is red and
		// every later index is blue, each with a thin white outline.
		if(wrapper.ds.getInnerDatasets().size() > 0) {
			XYBarRenderer render = (XYBarRenderer)wrapper.render;
			render.setShadowVisible(false);
			render.setDrawBarOutline(true);
			render.setBarPainter(new StandardXYBarPainter());

			List innerList = wrapper.ds.getInnerDatasets();
			for (int i=0; i<innerList.size(); i++) {
				ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet) innerList.get(i);
				Color col = (i == 0) ? Color.RED : Color.BLUE;
				render.setSeriesPaint(i, col);
				render.setSeriesOutlineStroke(i, new BasicStroke(0.2f));
				render.setSeriesOutlinePaint(i, Color.white);
			}
			return;
		}

		XYBarRenderer render = (XYBarRenderer)wrapper.render;
		TimeChartAxis chartTimeXAxis = (TimeChartAxis)chart.getxAxis();
		// Counts the whole time slots on the axis. The margin below works out to 1.0 -
		// units*0.025, so 12 slots give 0.7 and 6 slots give 0.85; a higher margin makes the bars
		// thinner.
		int units = (int)((chartTimeXAxis.getEndTime() - chartTimeXAxis.getStartTime())/chartTimeXAxis.getStep());
		double margin = 0.7 + (0.3 - (units/12.0)*0.3); 
		render.setMargin(margin);
		render.setSeriesPaint(0, Color.decode("#4686f2"));
		render.setShadowVisible(false);
		render.setDrawBarOutline(false);
		render.setBarPainter(new StandardXYBarPainter());
	}
	

	public void setXYImageDataSetsFromChart(XYChart chart) {
		
		// An unknown chart type still gets an empty wrapper, so the array has one entry per data
		// set and every entry knows its data set.
		List sets = chart.getDataSets();
		wrappers = new XYDataSetWrapper[sets.size()];
		
		for (int i=0; i<sets.size(); i++) {
			ZalmeRioChartDataSet dataset = (ZalmeRioChartDataSet) sets.get(i);
			wrappers[i] = updateXYDataSet(chart, dataset);
			if (wrappers[i] == null) {
				wrappers[i] = new XYDataSetWrapper();
			}
			wrappers[i].ds = dataset;
		}
	}
	
	public XYDataSetWrapper updateXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {
		
		if(set.getChartType().equals("line")) {
			return updateLineXYDataSet(chart, set);
		} if (set.getChartType().equals("bar")) {
			return updateBarXYDataSet(chart, set);
		}
		
		return null;
	} 

	public XYDataSetWrapper updateLineXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {
		
		XYSeriesCollection xyDataset = new XYSeriesCollection();
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection();
		// Builds one series named after the set. xyTypesDataset stays empty and is only carried in
		// the wrapper.
		XYSeries dataSeries = new XYSeries(set.getName());
		
		List dataList = set.getDataset();
		
		for (int i=0; i<dataList.size(); i++) {
			
			XYChartData data = (XYChartData)dataList.get(i);
			Object obj = data.getXAxis();
			Number xAxis = null;
			
			// Points whose x value is not a Number are dropped. y is cast to Number, so a
			// non-numeric y throws ClassCastException.
			if(obj instanceof Number) {
				xAxis = (Number)obj;
			}
			if (xAxis != null) {
				dataSeries.add(xAxis, (Number)data.getYAxis());
			}
		}
		
		xyDataset.addSeries(dataSeries);
		
		return new XYDataSetWrapper(xyDataset, xyTypesDataset);		
	}
	
	public XYDataSetWrapper updateBarXYDataSet(XYChart chart, ZalmeRioChartDataSet set) {

		TimeChartAxis timeAxis = (TimeChartAxis)chart.getxAxis();
		TimeTableXYDataset dataset = new TimeTableXYDataset();

		// The main set and each inner set are added to the same table dataset, each as a series
		// keyed by its name.
		updateBarXYDataSet(chart, set, timeAxis, dataset);

		List innerList = set.getInnerDatasets();	
		for (int i=0; i<innerList.size(); i++) {
			ZalmeRioChartDataSet innerSet = (ZalmeRioChartDataSet) innerList.get(i);		
			updateBarXYDataSet(chart, innerSet, timeAxis, dataset);
		}

		return new XYDataSetWrapper(dataset, null);
	}
	
	protected void updateBarXYDataSet(XYChart chart, ZalmeRioChartDataSet set,
			TimeChartAxis timeAxis, TimeTableXYDataset dataset) {

		List dataList = set.getDataset();
		
		for (int i=0; i<dataList.size(); i++) {
			
			XYChartData data = (XYChartData)dataList.get(i);
			Object obj = data.getXAxis();
			long startTime = -1;
			
			// Only Long x values of zero or more are kept. Each becomes the start of a period
			// ending where the axis says that slot ends, and adding the same period again for one
			// series name replaces the earlier value; false suppresses change events while
			// loading.
			if(obj instanceof Long) {
				startTime = (Long)obj;
			}
			if (startTime >= 0) {
				long endTime = timeAxis.getEndTimeForSlot(startTime);
				dataset.add(new SimpleTimePeriod(startTime, endTime),  (Number)data.getYAxis(), set.getName(), false);
			}
		}
	}


	protected static CustomXYPlot createPlot(
			XYDataset dataset,
			ValueAxis domainAxis,
			ValueAxis rangeAxis,
			XYItemRenderer renderer
    ) {
        return new CustomXYPlot(dataset, domainAxis, rangeAxis, renderer);
    }

    protected CustomDateAxis createTimeAxis() {
    	return new CustomDateAxis();
    }

    protected NumberAxis createNumberAxis() {
        return new NumberAxis("");
    }
    
    protected static void updateChart(JFreeChart chart) {
		chart.setBackgroundPaint(Color.white);
		chart.removeLegend();
    }
    
    protected static void updatePlot(XYChart chart, CustomXYPlot plot, boolean showZoom, boolean showPrevNext) {

    	// Zoom and prev/next links need the chart's zoom-in flag plus at least one of the two
    	// options.
    	if (chart.isShowZoomIn() && (showZoom || showPrevNext)) {
    		TimeChartAxis chartXAxis = (TimeChartAxis)chart.getxAxis();
    		long step = chartXAxis.getStep();
    		// zooming is offered only when a step is longer than five minutes
    		ZoomInURLGenerator ziug = new ZoomInURLGenerator(-1, (showZoom && step > 300000L), showPrevNext);
    		ziug.setTooltips("searchTooltips");
    		plot.setZoomInUrlGenerator(ziug);
    	}

		// Zero insets let the plot fill the whole chart area.
		plot.setInsets(new RectangleInsets(0.0, 0.0, 0.0, 0.0));

		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setBackgroundPaint(Color.white);
		
		plot.setOutlineVisible(false);
    }
    
    protected void updateTimeAxis(XYChart chart, CustomDateAxis timeAxis) {

    	TimeChartAxis chartXAxis = (TimeChartAxis)chart.getxAxis();
		timeAxis.setLowerMargin(0.0);
		timeAxis.setUpperMargin(0.0);
		timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		timeAxis.setTickMarkStroke(new BasicStroke(1.0f));
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickMarkOutsideLength(5.0f);
		timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
		timeAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 10));

		RectangleInsets ins = timeAxis.getTickLabelInsets();
		// Adds 7 to the top inset and clears the left one, which pushes the tick labels further
		// from the axis.
		timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop()+7.0, 0.0, ins.getBottom(), ins.getRight()));
		timeAxis.setAxisLineVisible(false);

		long step = chartXAxis.getStep();
    	// The axis gets the real step. Only the local copy is doubled for narrow charts, and that
    	// copy affects just the tick unit chosen below.
    	timeAxis.setStep(chartXAxis.getStep());

    	// narrow charts get half as many ticks
    	if (query.getWidth() <= 650) {
    		step *= 2;
    	}

		DateFormat tickDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
		long multiple = 1;
		DateTickUnitType type = DateTickUnitType.MINUTE;
		// Picks the largest unit the step reaches and a whole, truncated multiple of it. A step of
		// two HOUR_UNITs gives HOUR x 2, or HOUR x 4 on a narrow chart, while a step below
		// MIN_UNIT keeps MINUTE x 1.
		if (step >= DateUtil.MONTH_UNIT) {
			type = DateTickUnitType.MONTH;
			multiple = step / DateUtil.MONTH_UNIT;
		} else if (step >= DateUtil.DAY_UNIT) {
			type = DateTickUnitType.DAY;
			multiple = (step / DateUtil.DAY_UNIT);
		} else if (step >= DateUtil.HOUR_UNIT) {
			type = DateTickUnitType.HOUR;
			multiple = (step / DateUtil.HOUR_UNIT);
		} else if (step >= DateUtil.MIN_UNIT) {
			type = DateTickUnitType.MINUTE;
			multiple = (step / DateUtil.MIN_UNIT);
		}      	   	
		// tickDateFormat belongs to the tick unit, but the override set below decides the labels
		// actually shown.
		timeAxis.setTickUnit(new DateTickUnit(type, (int)multiple, type, 1, tickDateFormat));


        long timeLowerBound = chartXAxis.getStartTime();
        long timeUpperBound = chartXAxis.getEndTime();
        timeAxis.setLowerBound(timeLowerBound);
        timeAxis.setUpperBound(timeUpperBound);

    	// The format follows the undoubled axis step. Steps of a day or longer show day and month
    	// with the time; shorter steps show the time through CustomDateFormat, which is given a
    	// second day-month format.
    	if(chartXAxis.getStep() >= 1471228928L) {
    		timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH));
    	} else if(chartXAxis.getStep() >= DateUtil.DAY_UNIT) {
    		timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH));
    	} else {
    		CustomDateFormat dateFormat = new CustomDateFormat("HH:mm", Locale.ENGLISH);
    		dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm", Locale.ENGLISH));
    		timeAxis.setDateFormatOverride(dateFormat);
    	}
    }
    
	protected void updateValueAxis(NumberAxis valueAxis, XYDataset dataset, boolean updateTickUnit) {

		// Adds 0.3 of the data range above and below.
		valueAxis.setUpperMargin(0.3);
		valueAxis.setLowerMargin(0.3);
		valueAxis.setAutoRangeIncludesZero(false);
		valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
		valueAxis.setTickLabelFont(new Font("Tahoma", Font.PLAIN, 9));

		valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
		valueAxis.setTickMarkStroke(new BasicStroke(1.0f));
		float[] dash = new float[1]; dash[0] = 2.0f;
		// This dashed stroke, with 2-unit dashes, replaces the solid one set two lines above.
		valueAxis.setTickMarkStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, dash, 0.0f));
		valueAxis.setTickMarkOutsideLength(5.0f);
		valueAxis.setAxisLineVisible(false);

		valueAxis.setLowerBound(0.1);
		
		if (updateTickUnit) {
			updateTickUnitValueAxis(valueAxis, dataset);
		}
	}
	
	/**
	 * Chooses an integer tick so that about ten ticks cover the data. For example, a maximum y of
	 * 40 grows to 52 with a 0.3 upper margin; 52/10 = 5.2 rounds up to a tick of 10, and the upper
	 * bound becomes 52 - 2 + 5 = 55.
	 */
	protected void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset) {

		double maxTick = -1;
		
		int seriesCount = dataset.getSeriesCount();
		for(int i=0; i<seriesCount; i++) {
			int itemsCount = dataset.getItemCount(i);
			for(int j=0; j<itemsCount; j++) {
				Number result = dataset.getY(i,j);
				if(result == null) {
					continue;
				}
				// Values are truncated to int before comparing. A maximum of 5 or less, including
				// -1 when there is no data, is raised to 5.
				int tick = result.intValue(); 
				if(tick > maxTick) {
					maxTick = tick;
				}
			}
		}
		if(maxTick <= 5) {
			maxTick = 5;
		}
		double upperMargin = valueAxis.getUpperMargin();
		maxTick = maxTick+maxTick*upperMargin;

		TickUnitSource source = NumberAxis.createIntegerTickUnits();
		double tick = maxTick / 10;
		
		TickUnit tickUnit = source.getCeilingTickUnit(tick);
		if(tickUnit != null) {
			valueAxis.setTickUnit((NumberTickUnit)tickUnit);
			
			tick = tickUnit.getSize();
			// round the upper bound down to a whole tick, plus half a tick of headroom
			valueAxis.setUpperBound(maxTick - (maxTick%tick) + tick/2.0);
		}
	}
	
	protected void doFinalChart(JFreeChart chart) {
		
		// The rendering info is filled only when generateImageToLocation draws the chart, and the
		// image map areas are read from it.
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		if (query.isGenerateImage()) {
			// The file name is the current time in milliseconds plus SearchModel's counter, with
			// .png appended. The view gets the path relative to the site root.
			long id = System.currentTimeMillis() + SearchModel.getCounter();
			
			String name = id  + ".png"; 
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
			
			generateImageToLocation(chart, path, query.getWidth(), query.getHeight(), info);
			result.setImagePath("temp/images/" + name);
		} else {
			result.setChart(chart);
		}
		
		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator(); 
		CustomURLTagFragmentGenerator urlTagFragmentGen = new CustomURLTagFragmentGenerator();
		// A map is built only when the map name is non-empty.
		boolean showImageMap = (query.getImageMapName() != null) && (query.getImageMapName().length() > 0);
		if (showImageMap) {
			String imageMap = ChartUtilities.getImageMap(query.getImageMapName(), info, toolTipTagFragmentGen, urlTagFragmentGen);
			if (showImageMap && imageMap != null)
				imageMap = updateImageMap(imageMap);
			result.setMapStr(imageMap);
		}
	}
	
	public void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height, ChartRenderingInfo info) {

    	try {
    		BufferedImage image = chart.createBufferedImage(width, height, info);
    		
    		File file = new File(fileStr); 
    		// A failed write is only printed, so doFinalChart still records the image path.
    		ImageIO.write(image, "png", file);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps MAP opening and closing lines as they are, passes AREA lines to addToAreaList and
	 * drops every other line. Prefixes match only in upper case or all lower case. Any exception,
	 * including a non-numeric coordinate, makes the result null.
	 */
	public String updateImageMap(String imageMap) {
		
		if (imageMap == null) {
			return null;
		}
		
		List list = new LinkedList();
		BufferedReader br = null;
        try {
			// getBytes and InputStreamReader both use the platform default charset.
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(imageMap.getBytes())));
			String line;
			while((line = br.readLine())!=null) {

				if(line.startsWith(MAP_OPENING_TAG) || line.startsWith(MAP_OPENING_TAG.toLowerCase()) ||
						line.startsWith(MAP_CLOSING_TAG) || line.startsWith(MAP_CLOSING_TAG.toLowerCase())) {
					list.add(line);
				} else if(line.startsWith(AREA_OPENING_TAG) || line.startsWith(AREA_OPENING_TAG.toLowerCase())) {
					addToAreaList(list, line);
				}
			}
        
        } catch (Exception e) {
        	log.error("Failed to update image map", e);
            return null;
        } finally {
			if(br != null) {
				try {
					br.close();				
				} catch (IOException e) {
					log.error("Failed to close buffered reader", e);
				}
			}
		}

		// Joins the lines with \n and adds no trailing newline.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list.size();i++) {
			if(i>0)
				sb.append("\n");
			sb.append((String)list.get(i));
		}

		return sb.toString();
	}
	
	// an area whose first coordinates lie near an already listed one is merged into it
	protected void addToAreaList(List list, String area) {
		
		// A new area is compared in list order with every entry, MAP lines included, though those
		// have no coordinates and never match. It merges into the first near entry, replacing that
		// entry in place. If merging gives null the area is appended instead, and an area without
		// parsable first coordinates is dropped.
		if(list == null) {
			return;
		}
		
		if(list.size() == 0) {
			list.add(area);
		} else {
			
			int[] coords = getAreaFirstCoords(area);
			if(coords == null || coords.length != 2) {
				return;
			}
			
			String ar = null;
			boolean matchFound = false;
			int i=0;
			for(; i<list.size(); i++) {
				ar = (String)list.get(i);
				int[] cs = getAreaFirstCoords(ar);
				if(coordsNear(cs, coords)) {
					ar = mergeMapAreas(ar, area);
					matchFound = (ar != null);
					break;	
				}
			}
			
			if(matchFound) {
				list.remove(i);
				list.add(i, ar);
			} else {
				list.add(area);
			}
		}
	}
	
	/**
	 * Returns the first two comma-separated values after coords= as ints. It returns null when
	 * there is no coords attribute or fewer than two values, and Integer.parseInt throws on
	 * non-numeric text.
	 */
	private int[] getAreaFirstCoords(String area) {
		
		if(area == null) {
			return null;
		}
		
		Matcher m = coordsPattern.matcher(area);
		
		if(m.find()) {
			String g = m.group(1);
			if(g != null) {
				String[] coords = g.split(",");
				if(coords != null && coords.length >= 2 ) {
					String xStr = coords[0];
					String yStr = coords[1];
					int x = Integer.parseInt(xStr.trim());
					int y = Integer.parseInt(yStr.trim()); 
					return new int[]{x,y};
				}
			}
		}
		
		return null;
	}
	
	private boolean coordsNear(int[] coords1, int[] coords2) {
		
		if(coords1 == null || coords2 == null || coords1.length != 2 || coords2.length != 2) {
			return false;
		}
		int diffx = Math.abs(coords1[0]-coords2[0]);
		int diffy = Math.abs(coords1[1]-coords2[1]);
		if(diffx <= COORDS_DIFF && diffy <= COORDS_DIFF) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds a new handler from area1's from, to, timestamp and graph type plus both names, kept
	 * once when equal and otherwise joined as name1|name2 (for example cpu|mem). It swaps this in
	 * for area1's onMouseOver attribute and adds an onMouseOut. Returns null unless both areas
	 * match onMouseOverPattern.
	 */
	private String mergeMapAreas(String area1, String area2) {
		
		Matcher m1 = onMouseOverPattern.matcher(area1);
		Matcher m2 = onMouseOverPattern.matcher(area2);
		if(m1.find() && m2.find()) {
			String from = m1.group(1);
			String to = m1.group(2);
			String name1 = m1.group(3);
			String name2 = m2.group(3);
			String timestamp = m1.group(4);
			String graphType = m1.group(5);
			
			String[] titles = null;
			String[] values = null;
			int matchedNameIndex = -1;
			
			String result = null;
			if(name1 != null && name2 != null) {
				if(matchedNameIndex == -1) {
					String name = (name1.equals(name2)) ? name1 : name1 + "|" + name2;
					result = "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this,event," +  		
							"'"+from+"'," +
							"'"+to+"'," +
							"'"+name+"'," +
							"'"+timestamp+"'," +
							"'"+graphType+"'" +
							")\" onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";
					result = m1.replaceAll(result);
				} else {
					StringBuffer titleSb = new StringBuffer();
					for(int i=0;titles!=null && i<titles.length;i++) {
						if(i>0)
							titleSb.append(",");
						titleSb.append(titles[i]);
					}
					StringBuffer valueSb = new StringBuffer();
					for(int i=0;values!=null && i<values.length;i++) {
						if(i>0)
							valueSb.append(",");
						valueSb.append(values[i]);
					}
					result = "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this,event," +  		
					"'"+from+"'," +
					"'"+to+"'," +
					"'"+name1+"'," +
					"'"+timestamp+"'," +
					"'"+graphType+"'" +
					")\" onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";
					result = m1.replaceAll(result);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * For each data set, holds the source set, the JFreeChart dataset built from it, the renderer
	 * addRenderer assigned, and an extra dataset that is an empty collection for lines and null
	 * for bars.
	 */
	class XYDataSetWrapper {

		ZalmeRioChartDataSet ds = null;
		XYDataset xyDataset = null;
		XYDataset xyTypesDataset = null;
		XYItemRenderer render = null;
		
		public XYDataSetWrapper() {}
		
		public XYDataSetWrapper(XYDataset xyDataset, XYDataset xyTypesDataset) {
			this.xyDataset = xyDataset;
			this.xyTypesDataset = xyTypesDataset;
		}
	}
}
