/*
 * Builds the search page's time charts and the query box's auto-complete suggestions, and also
 * shortens highlighted result columns and expands saved-search references. The four generate*Chart
 * entry points share one pipeline: a dataset builder turns each result element's per-step
 * frequencies into series, then a time axis, value axis, plot and renderer are created and styled,
 * and doFinalChart either writes a PNG or keeps the chart object and can build a merged HTML image
 * map. Auto-complete parses the lowercased query around the caret, picks a suggestion source, and
 * reads lists through a per-session HashMap of timestamped entries that expire per type. Which
 * names are offered is decided by includeInAutocomplete, which remembers per-id answers in a map
 * passed down its recursive calls.
 */
package zalmerio.eye.search.ui;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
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
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.AutoCompleteCacheObject;
import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchHistory;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.CustomDateAxis;
import zalmerio.eye.site.ui.charts.CustomDateFormat;
import zalmerio.eye.site.ui.charts.CustomURLTagFragmentGenerator;
import zalmerio.eye.site.ui.charts.CustomXYPlot;
import zalmerio.eye.site.ui.charts.ZoomInURLGenerator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;

public class SearchViewHelper {

	protected static final Logger log = Logger.getLogger(SearchViewHelper.class);
	
	/**
	 * createBarDataSet raises bars whose value is below this percentage of the largest value; a
	 * configured value of -1 turns that off. It is read once, when the class loads.
	 */
	public static final double MIN_BAR_PERCENTAGE = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("zalmerio.eye.search.ui.minBarPercentage",5.0);
	
	public static final String SEARCH_GRAPH_IAMGE_PATH = Configuration.getInstance().getPropertiesManager().getProperty(
			"zalmerio.eye.search.ui.lineGraphImage", 
			"zalmerio/eye/search/ui/images/lineGraphimg.gif");
	
	public static final String AUTO_COMPLETE_DATA_DELIMITER = "*XPLG*";
	
	/**
	 * Marks a saved-search suggestion; updateModelBySavedSearch strips it off again, ignoring
	 * case, to look the search up by name.
	 */
	public static final String AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX = "search."; 
	
	/**
	 * Session attribute under which createAutoCompleteCache stores the HashMap of
	 * AutoCompleteCacheObject entries, keyed by the type names declared below.
	 */
	public static final String AUTO_COMPLETE_CACHE = "AutoCompleteCache";
	
	public static final String AUTO_COMPLETE_CACHE_SEARCH_HISTORY = "SearchHistory";
	
	public static final String AUTO_COMPLETE_CACHE_SAVED_SEARCHES = "SavedSearches";
	
	public static final String AUTO_COMPLETE_CACHE_LOGS = "Logs";
	
	public static final String AUTO_COMPLETE_CACHE_FOLDERS = "Folders";
	
	public static final String AUTO_COMPLETE_CACHE_APPLICATIONS = "Applications";
	
	public static final String AUTO_COMPLETE_CACHE_SERVERS = "Servers";

	/**
	 * Stands in for every apostrophe in the suggestion pieces and history terms that
	 * getAutoCompleteString returns.
	 */
	public static final String AUTO_COMPLETE_APOS_MASK = "XPLG_APOS";
	
	protected static final String MAP_OPENING_TAG = "<MAP";
	
	protected static final String MAP_CLOSING_TAG = "</MAP>";
	
	protected static final String AREA_OPENING_TAG = "<AREA";
	
	/**
	 * Only the attribute name is case-insensitive. The greedy group runs to the last double quote
	 * on the line, but getAreaFirstCoords reads only the first two comma-separated fields of it.
	 */
	protected static final Pattern coordsPattern = Pattern.compile("[Cc][Oo][Oo][Rr][Dd][Ss]=\"(.+)\"");
	
	/**
	 * Matches the hover handler in an AREA line. Groups 1 to 5 are its five quoted arguments, and
	 * group 3, the name, may be empty. mergeMapAreas rewrites the match in place.
	 */
	protected static final Pattern onMouseOverPattern = Pattern.compile("onMouseOver=\"javascript:onMouseOverDashboardGraphNode\\(this,event,'(.+)','(.+)','(.*)','(.+)','(.+)'\\)\"");
	
	public static final String TOTALS = "[Total Events]";
	
	/**
	 * Pixel tolerance, checked on each axis separately and inclusive, within which two image-map
	 * areas count as the same point and are merged.
	 */
	private static int COORDS_DIFF = 6;
	
	/**
	 * Most characters of context getShortColumn gathers before and after each highlight before
	 * extending to a word boundary.
	 */
	protected static final int NUMBER_OF_PADDING_CHARS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfPaddingChars",20);
	
	/**
	 * Most leading characters getPaddingString copies from the value before extending to the end
	 * of the current word.
	 */
	protected static final int NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.numberOfCharsInBeginingOfColumn",20);
	
	/**
	 * When true, getShortColumn's failure log also contains the whole input value.
	 */
	protected static final boolean DO_PRINT_LONG_VALUE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.doPrintLongValue",false);
	
	static Class classCache;
	
	/**
	 * Draws one filled line for the root element's totals. Data comes from createTotalDataSet,
	 * hover links from createURLGenerator with isTotal set, and a SearchXYItemRenderer that also
	 * receives the parallel types series. Returns null for a null result; otherwise returns the
	 * SearchGraphResult that doFinalChart fills.
	 */
	public static SearchGraphResult generateTotalXYChart(SearchResult viewResult, SearchGraphQuery query)
	{	    
		if(viewResult==null)
		{
			return null;
		}
		
		SearchGraphResult result = new SearchGraphResult();
		
		// The root element alone becomes series 0, which the paint and stroke settings below
		// target.
		SearchResultElement[] elements = new SearchResultElement[] {viewResult.getRootNodeResultElement()};
		
		XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult,query,elements);
		
		long step = wrapper.getStep();
	
		// When the query hides tooltips this is null, and the renderer gets no URL generator.
		SearchViewURLGenerator urlg = createURLGenerator(query, viewResult,wrapper,elements,true);
		
		CustomDateAxis timeAxis = createTimeAxis();
		
		NumberAxis valueAxis = createNumberAxis();
		
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		
		SearchXYItemRenderer render = new SearchXYItemRenderer(3,null,urlg);
		// The types collection marks each point 1.0 for a real bucket and -1.0 for a filler or
		// trailing point added by createTotalDataSet, index for index with the data collection.
		render.setPlotItemsTypesCol(((XYSeriesCollection)wrapper.getTypesCollection()));
		
		plot.setRenderer(render);

        JFreeChart chart = new JFreeChart("",plot);
        // The theme is applied first. The axis, plot and renderer settings that follow are set
        // afterwards, so they are the ones left on the chart.
        ChartUtilities.applyCurrentTheme(chart);
        
        updateTimeAxis(timeAxis,viewResult,query, step);
        
        updateValueAxis(valueAxis,viewResult,query,wrapper.getCollection());
        
        updatePlot(plot,viewResult,query,true,true);
        
        plot.setAxisOffset(new RectangleInsets(0,0,0,query.isShowZoom() ? 25 : 3));
        
        render.setBaseOutlinePaint(Color.black);
        render.setBaseFillPaint(Color.white);
        render.setPlotImages(true);
        render.setBaseShapesVisible(false);
        
        render.setSeriesPaint(0, Color.decode("#4686f2"));
        // Series 0 gets a 7-pixel round stroke. Shapes are hidden, so only the line and its filled
        // area are drawn.
        render.setSeriesStroke(0,new BasicStroke(7.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        
        render.setAreaVisible(true);
        render.setAreaLinesVisible(true);
        
		updateChart(chart,viewResult,query);
		
		doFinalChart(result, viewResult, query, chart);
		
		return result;
		
	}

	/**
	 * Draws up to ten lines, one for each element returned by getTopResultElements(10), each in
	 * its element's colour with a 3-pixel stroke. Series index i in the dataset, in the URL map
	 * and in the renderer all refer to elements[i], because createTotalDataSet and
	 * createURLGenerator keep the array order.
	 */
	public static SearchGraphResult generateSplitXYChart(SearchResult viewResult, SearchGraphQuery query)
	{
		if(viewResult==null)
		{
			return null;
		}
		
		SearchGraphResult result = new SearchGraphResult();
		
		List list = viewResult.getTopResultElements(10);
		// toArray into a typed array requires every list item to be a SearchResultElement; any
		// other object raises ArrayStoreException.
		SearchResultElement[] elements = (SearchResultElement[]) list.toArray(new SearchResultElement[list.size()]);
		
		XYSeriesCollectionWrapper wrapper = createTotalDataSet(viewResult,query,elements);
		
		long step = wrapper.getStep();

		
		SearchViewURLGenerator urlg = createURLGenerator(query, viewResult,wrapper,elements,false);
		
		CustomDateAxis timeAxis = createTimeAxis();
		
		NumberAxis valueAxis = createNumberAxis();
		
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		
		SearchXYItemRenderer render = new SearchXYItemRenderer(3,null,urlg);
		render.setPlotItemsTypesCol(((XYSeriesCollection)wrapper.getTypesCollection()));
		
		render.setSpaceCalculation(true);

		plot.setRenderer(render);

        JFreeChart chart = new JFreeChart("",plot);
        ChartUtilities.applyCurrentTheme(chart);
        
        updateTimeAxis(timeAxis,viewResult,query, step);
        
        updateValueAxis(valueAxis,viewResult,query,wrapper.getCollection());
        
        // The three-argument updatePlot passes true for both zoom and previous/next, the same
        // flags the total charts pass explicitly.
        updatePlot(plot,viewResult,query);
        
        for(int i=0;i<elements.length;i++)
        {
        	render.setSeriesStroke(i,new BasicStroke(3.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        	render.setSeriesPaint(i, elements[i].getColor());
        }
        
        render.setBaseOutlinePaint(Color.black);
        render.setBaseFillPaint(Color.white);
        
        render.setBaseShapesVisible(false);
        render.setPlotImages(true);
        
		updateChart(chart,viewResult,query);
		
		doFinalChart(result, viewResult, query, chart);
		
		return result;
		
	}
	
	/**
	 * Bar version of the total chart. It uses one series from the root element, built by
	 * createBarDataSet with padding off (-1), and a plain XYBarRenderer with flat bars, no outline
	 * and no shadow.
	 */
	public static SearchGraphResult generateTotalBarChart(SearchResult viewResult, SearchGraphQuery query)
	{	    
		if(viewResult==null)
		{
			return null;
		}
		
		SearchGraphResult result = new SearchGraphResult();
		
		SearchResultElement[] elements = new SearchResultElement[] {viewResult.getRootNodeResultElement()};
		
		XYSeriesCollectionWrapper wrapper = createBarDataSet(viewResult,query,elements,-1);
		
		long step = wrapper.getStep();
	
		SearchViewURLGenerator urlg = createURLGenerator(query, viewResult,wrapper,elements,true);
		
		CustomDateAxis timeAxis = createTimeAxis();
		
		NumberAxis valueAxis = createNumberAxis();
		
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		
		XYBarRenderer render = new XYBarRenderer();
		render.setURLGenerator(urlg);
		
		plot.setRenderer(render);

        JFreeChart chart = new JFreeChart("",plot);
        ChartUtilities.applyCurrentTheme(chart);
        
        updateTimeAxis(timeAxis,viewResult,query, step);
        
        updateValueAxis(valueAxis,viewResult,query,wrapper.getCollection());
        
        updatePlot(plot,viewResult,query,true,true);
        
        plot.setAxisOffset(new RectangleInsets(0,0,0,query.isShowZoom() ? 25 : 3));
        
        // units is the number of steps in the shown range, using long integer division. getSteps()
        // must be non-zero, or this throws ArithmeticException.
        int units = (int)((viewResult.getEndTime()-viewResult.getStartTime())/viewResult.getSteps());
        // The margin works out to 1.0 - 0.025 * units, so fewer buckets give thinner bars. For
        // example, 4 units give 0.9, 12 give 0.7 and 24 give 0.4; from 40 units on the value
        // reaches 0 or goes negative.
        double margin = 0.7 + (0.3 - ((units/12.0)*0.3));
        render.setMargin(margin);
        
        render.setSeriesPaint(0, Color.decode("#4686f2"));
        
        render.setShadowVisible(false);
        render.setDrawBarOutline(false);
        render.setBarPainter(new StandardXYBarPainter());
        
        updateChart(chart,viewResult,query);
        
        doFinalChart(result, viewResult, query, chart);

		return result;
		
	}
	
	/**
	 * Clustered bars for up to ten top elements, each series coloured from its element and given a
	 * thin white outline. createBarDataSet pads the dataset to ten series, so the clustered
	 * renderer always divides each interval among ten slots, whatever the element count.
	 */
	public static SearchGraphResult generateSplitBarChart(SearchResult viewResult, SearchGraphQuery query)
	{	    
		if(viewResult==null)
		{
			return null;
		}
		
		SearchGraphResult result = new SearchGraphResult();
		
		
		List list = viewResult.getTopResultElements(10);
		SearchResultElement[] elements = (SearchResultElement[]) list.toArray(new SearchResultElement[list.size()]);
		
		
		XYSeriesCollectionWrapper wrapper = createBarDataSet(viewResult,query,elements,10);
		
		long step = wrapper.getStep();
	
		SearchViewURLGenerator urlg = createURLGenerator(query, viewResult,wrapper,elements,false);
		
		CustomDateAxis timeAxis = createTimeAxis();
		
		NumberAxis valueAxis = createNumberAxis();
		
		CustomXYPlot plot = createPlot(wrapper.getCollection(), timeAxis, valueAxis, null);
		
		// A margin of 0.2 trims each bar group. The false argument means bars are not centred on
		// the start x value.
		ClusteredXYBarRenderer render = new ClusteredXYBarRenderer(0.2,false);
	
		render.setShadowVisible(false);
		render.setDrawBarOutline(true);
		
		render.setURLGenerator(urlg);
		
		plot.setRenderer(render);
		
		plot.setInsets(new RectangleInsets(0,0,0,0));

        JFreeChart chart = new JFreeChart("",plot);
        ChartUtilities.applyCurrentTheme(chart);
        
        updateTimeAxis(timeAxis,viewResult,query, step);
        
        updateValueAxis(valueAxis,viewResult,query,wrapper.getCollection());
        
        updatePlot(plot,viewResult,query);
        
        render.setShadowVisible(false);
        render.setDrawBarOutline(true);
        
        for(int i=0;i<elements.length;i++)
        {
        	render.setSeriesPaint(i, elements[i].getColor());
        	
        	render.setSeriesOutlineStroke(i,new BasicStroke(0.2f));
        	render.setSeriesOutlinePaint(i, Color.white);
        }

		updateChart(chart,viewResult,query);
		
		doFinalChart(result, viewResult, query, chart); 

		return result;
		
	}
	
	/**
	 * Builds one XYSeries per element, named after the element, plus a parallel types series with
	 * the same x values (1.0 for a real point, -1.0 for a filler). Missing steps between results
	 * are filled with zeros and the range is carried on to endTime. Indexes of series that
	 * received a trailing point go into the wrapper's add-last set, which createURLGenerator
	 * passes on through setIgnoreLastValuesSet. The query argument is not read.
	 */
	public static XYSeriesCollectionWrapper createTotalDataSet(SearchResult searchResult,  SearchGraphQuery query, SearchResultElement[] elements)
	{
		XYSeriesCollection xyDataset = new XYSeriesCollection() ;
		
		XYSeriesCollection xyTypesDataset = new XYSeriesCollection() ;
		
		long startTime = searchResult.getStartTime();
		long endTime = searchResult.getEndTime();
		
		// DateUtil derives the bucket length from the range and the result's steps value; every
		// gap and end-of-range check below compares against it.
		long calStep = DateUtil.getSteps(startTime, endTime, searchResult.getSteps(),-1);
		
		double maxValue = -1;
		
		HashSet dataMembers = new HashSet();
		
		XYSeries dataSeries;
		XYSeries dataTypesSeries;
		
		HashSet addLastSet = new HashSet();
		
		for(int i=0;i<elements.length;i++)
		{
			boolean addLastValue = false;
			SearchResultElement childViewResults = elements[i];
			
			String name = childViewResults.getName();
			
			dataSeries = new XYSeries(name);
			dataTypesSeries = new XYSeries(name);
			
			SearchResultElement[] overTimeResults = childViewResults.getResultsOverTime();
				
			// Starting one step before the step-based start means a first result at that start is
			// not treated as a gap, while a first result later in the range gets filler points in
			// front of it.
			long lastStartTime = DateUtil.getStartTimeByStep(startTime,calStep) - calStep;
			long lastEndTime = DateUtil.getEndTimeByStep(startTime, calStep) - calStep;
			
			for(int j=0;j<overTimeResults.length;j++)
			{
				long currentStartTime = overTimeResults[j].getStartTime();
				// A gap exists only when the next result starts more than one step after the
				// previous one and does not begin at the previous end or one unit after it.
				// Example: step 10, previous start 10 and end 19, next start 40. Zeros are added
				// at 20 and 30; then 40-30 equals the step, and filling stops.
				if(currentStartTime-lastStartTime>calStep) 
				{
					if(currentStartTime!=lastEndTime && (currentStartTime != lastEndTime+1))
					{
						// fill the gap with empty points
						while(currentStartTime-lastStartTime>calStep && currentStartTime!=lastEndTime && (currentStartTime != lastEndTime+1))
						{
							// steps longer than two weeks advance by calendar months
							if(calStep > 1209600000L) {
								
								// For month-sized steps, the month count is the step divided by
								// 2592000000 and floored, with a minimum of 1. Both bounds then
								// move by calendar months through DateUtil instead of by a fixed
								// length.
								int monthsToAdd = Math.max(1, (int) (calStep / 2592000000L));
								
								lastStartTime = DateUtil.getMonthStartTime(lastStartTime, monthsToAdd);
								lastEndTime = DateUtil.getMonthStartTime(lastEndTime, monthsToAdd);
								
							} else {
								
								lastStartTime += calStep;
								lastEndTime += calStep;
							}
								
							// A filler is 0 in the data series and -1 in the types series, so the
							// renderer and URL generator can tell it apart from a real zero.
							dataSeries.add(lastStartTime,0.0f);
							dataTypesSeries.add(lastStartTime,-1.0f);					
						}
					}
				}
				
				double total = overTimeResults[j].getSearchTermFrequency();
				
				dataSeries.add(currentStartTime,total);
				
				double type = 1.0;
				dataTypesSeries.add(currentStartTime,type);
				
				lastStartTime = currentStartTime;
				lastEndTime = overTimeResults[j].getEndTime();
				
				// When a non-zero point is the last bucket before endTime, a copy of its value is
				// added one step later with type -1, so the line runs on to the end of the range;
				// addLastValue records that this series got the extra point. A zero last bucket
				// gets no copy.
				if((total > 0) && ((lastStartTime + calStep) >= endTime)) {

					dataSeries.add(lastStartTime + calStep, total);

					type = -1.0;
					dataTypesSeries.add(lastStartTime + calStep, type);
					
					addLastValue = true;
				}

				
				
			}
			
			// If the results stop early, zeros continue one step at a time until the next step
			// would reach endTime, where one closing zero is placed a step further. This loop
			// always advances by calStep, even for month-sized steps. Example: step 10, end 100,
			// last start 60 gives zeros at 70, 80 and 90 and a closing zero at 100.
			if(!addLastValue && (endTime - lastStartTime) > calStep) {
			
				while((endTime - lastStartTime) > calStep) {
					
					lastStartTime += calStep;
					lastEndTime += calStep;
					
					dataSeries.add(lastStartTime, 0.0f);
					dataTypesSeries.add(lastStartTime, -1.0f);
					
					if((lastStartTime + calStep) >= endTime) {

						dataSeries.add(lastStartTime + calStep, 0.0f);

						dataTypesSeries.add(lastStartTime + calStep, -1.0f);
						
						addLastValue = true;
					}
				}
			}
			
			xyDataset.addSeries(dataSeries);
			xyTypesDataset.addSeries(dataTypesSeries);
			
			if(addLastValue) {
				
				// The set holds the series index as an Integer.
				addLastSet.add(new Integer(i));
			}
		}
		
		XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(xyDataset,xyTypesDataset,
				calStep, dataMembers,maxValue);
		wrapper.setAddLastValuesSet(addLastSet);
		
		return wrapper;
		
	}
	
	
	/**
	 * Builds a TimeTableXYDataset of time periods per element for the bar charts. A first pass
	 * finds the smallest and largest frequency across all elements and counts repeated names. A
	 * second pass adds each bucket as a period from its start to one step later, capped at
	 * endTime; it fills missing steps with NaN and lifts small values to a minimum bar height.
	 * When seriesNum is positive and larger than the element count, empty NaN series are appended
	 * up to that count.
	 */
	public static XYSeriesCollectionWrapper createBarDataSet(SearchResult searchResult,  SearchGraphQuery query, SearchResultElement[] elements,int seriesNum)
	{
		TimeTableXYDataset dataset = new TimeTableXYDataset();
		
		long startTime = searchResult.getStartTime();
		long endTime = searchResult.getEndTime();
		
		long calStep = DateUtil.getSteps(startTime, endTime, searchResult.getSteps(),-1);
		
		double maxValue = -1;
		
		// Counts how often each element name occurs, so the second pass can tell same-named
		// elements apart.
		HashMap elementNameCount = new HashMap();
				
		double maxTotal = -1;		
		double minTotal = -1;		
		
		for (int i = 0; i < elements.length; i++) {
			
			SearchResultElement childViewResults = elements[i];
			
			String name = childViewResults.getName();
			if (name != null) {
				Integer countInteger = (Integer) elementNameCount.get(name);
				int count = 0;
				if (countInteger != null) {
					count = countInteger.intValue();
				}
				count++;
				elementNameCount.put(name, new Integer(count));
			}
			
			SearchResultElement[] overTimeResults = childViewResults.getResultsOverTime();
			
			for (int j = 0; j < overTimeResults.length; j++) {
				
				double total = overTimeResults[j].getSearchTermFrequency();
				
				if ((minTotal == -1) || (minTotal > total)) {
					minTotal = total;
				}
				
				if (maxTotal < total) {
					maxTotal = total;
				}
			}
		}
		
		boolean ceilToMinBarPercentage = false;
		double minValue = -1;
		if ((minTotal != -1) && (maxTotal != -1)) {
			
			minTotal = new Double(minTotal).doubleValue();
			maxTotal = new Double(maxTotal).doubleValue();
			// Smallest frequency as a percentage of the largest. Example: min 10 and max 1000 give
			// 1%, below the default 5, so minValue = ceil(5% of 1000) = 50. When the largest value
			// is 0 the ratio is NaN, the comparison is false, and nothing is lifted.
			double percentage = minTotal / maxTotal * 100;
			
			if ((MIN_BAR_PERCENTAGE != -1) && (percentage < MIN_BAR_PERCENTAGE)) {
				
				ceilToMinBarPercentage = true;
				
				minValue = Math.ceil(((MIN_BAR_PERCENTAGE / (double) 100) * maxTotal));
			}
		}		
		
		HashSet dataMembers = new HashSet();
		
		long lastStartTime = -1;
		
		for(int i=0;i<elements.length;i++)
		{
			SearchResultElement childViewResults = elements[i];
			
			String name = childViewResults.getName();
			
			Integer count = (Integer) elementNameCount.get(name);
			// TimeTableXYDataset keys series by name, so a repeated name gets the element id
			// appended to keep the series separate.
			if ((count != null) && (count.intValue() > 1)) {
				
				name = name + " (" + childViewResults.id + ")";
			}	
			
			SearchResultElement[] overTimeResults = childViewResults.getResultsOverTime();
			
			// Reset for each element to one step before the step-based start, as in
			// createTotalDataSet, so a first bucket at that start is not a gap.
			lastStartTime = DateUtil.getStartTimeByStep(startTime,calStep) - calStep;
									
			for(int j=0;j<overTimeResults.length;j++)
			{
				if(overTimeResults[j].getStartTime()-lastStartTime>calStep) 
				{					
					// Every missing step gets a NaN cell, so the table holds a period there
					// without a visible bar. Unlike the line version, only the step distance is
					// tested, not adjacency to the previous end time.
					while(overTimeResults[j].getStartTime()-lastStartTime>calStep )
					{
						// steps longer than two weeks advance by calendar months
						if(calStep > 1209600000L) {
							
							int monthsToAdd = Math.max(1, (int) (calStep / 2592000000L));
							
							lastStartTime = DateUtil.getMonthStartTime(lastStartTime, monthsToAdd);
							
						} else {
							
							lastStartTime += calStep;
						}
							
						long tmpEndTime = lastStartTime + calStep;
						if(tmpEndTime > endTime) {
							tmpEndTime = endTime;
						}
						// Period ends are capped at endTime, so the last bar does not reach past
						// the shown range.
						dataset.add(new SimpleTimePeriod(lastStartTime, tmpEndTime), Double.NaN, name);
					}
				}
				
				lastStartTime = overTimeResults[j].getStartTime();
				
				long tmpStartTime = lastStartTime;
				// For the first bucket only, the period end is measured from
				// DateUtil.getStartTimeByStep of its start, while the period itself still begins
				// at the bucket's own start.
				if(j == 0) {
					tmpStartTime = DateUtil.getStartTimeByStep(lastStartTime,calStep);
				}

				double total = overTimeResults[j].getSearchTermFrequency();
				
				// Every bucket under the threshold, zeros included, is drawn at minValue. For
				// example, with minValue 50 and max 1000, a bucket of 20 (2%) is drawn as 50.
				if (ceilToMinBarPercentage) {
					
					double currentPercentage = total / maxTotal * 100;
					
					if(currentPercentage < MIN_BAR_PERCENTAGE)
					{
						total = minValue;
					}
				}

				long tmpEndTime = tmpStartTime + calStep;
				if(tmpEndTime > endTime) {
					tmpEndTime = endTime;
				}				
				dataset.add(new SimpleTimePeriod(lastStartTime, tmpEndTime), total, name);				
				
				lastStartTime = overTimeResults[j].getStartTime();
			}
		}

		// Each padding series, named 'empty series ' plus its index, holds one NaN period at the
		// last start time seen: the last element's last bucket, or -1 when there are no elements.
		if((seriesNum > 0) && (elements.length < seriesNum)) {
			
			for(int i=elements.length; i < seriesNum; i++) {
				
				dataset.add(new SimpleTimePeriod(lastStartTime, lastStartTime + calStep), Double.NaN, "empty series " + i);
			}
		}
		
		// Bar charts have no types dataset, and the wrapper's add-last set stays at its empty
		// default.
		XYSeriesCollectionWrapper wrapper = new XYSeriesCollectionWrapper(dataset,null,
				calStep, dataMembers,maxValue);
		
		return wrapper;
		
	}
	
	
	/**
	 * Returns null when the query hides tooltips. Otherwise it builds a SearchViewURLGenerator
	 * from a map of series index to element id (index 0 maps to an empty string for totals), the
	 * wrapper's step, add-last set and graph-type map, and the result's end time. Timestamps are
	 * formatted as yyyy-MM-dd HH:mm:ss.
	 */
	protected static SearchViewURLGenerator createURLGenerator(SearchGraphQuery query, SearchResult viewResult,XYSeriesCollectionWrapper wrapper,SearchResultElement[] elements, boolean isTotal) 
	{
		if(!query.isShowTooltip())
		{
			return null;
		}
		
		// A map already carried by the wrapper is used as it is; one is built from the element
		// order only when none is set.
		HashMap map = wrapper.getSeriesToIds();

		if(map == null) {
			
			map = new HashMap();
			
			if(!isTotal) {
				
				for(int i=0;i<elements.length;i++)
				{
					SearchResultElement searchResultElement = elements[i];
					// Keys are series indexes, which match the order in which the dataset builders
					// added one series per element.
					map.put(new Integer(i), searchResultElement.getId());
				}
			}
			else {
				
				map.put(new Integer(0), "");
			}
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		SearchViewURLGenerator urlg = null;
		
		urlg = new SearchViewURLGenerator(sdf,"other.jsp","series","time",wrapper.getStep());
		urlg.setDisplayTotals(true);
		urlg.setCreateUrl(false);
		
		urlg.setIgnoreLastValuesSet(wrapper.getAddLastValuesSet());
		
		long modelTimestamp = -1;
		
		urlg.setModelTimestamp(modelTimestamp);
		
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
	 * Forwards the result's start, end and getSteps() value to the long-based overload.
	 */
	protected static void updateTimeAxis(CustomDateAxis timeAxis, SearchResult viewResult,SearchGraphQuery query,long steps)
	{
    	updateTimeAxis(timeAxis, viewResult.getStartTime(), viewResult.getEndTime(), query, viewResult.getSteps());
	}
	
	protected static void updateTimeAxis(CustomDateAxis timeAxis, LogSearchResult result,SearchGraphQuery query,long steps)
	{
    	updateTimeAxis(timeAxis, result.getStartTime(), result.getEndTime(), query, result.getSteps());
	}
	
	/**
	 * Styles the date axis, pins it exactly to startTime..endTime with no margins, and picks a
	 * tick unit and label format from the step length. The tick unit uses the step doubled on
	 * charts 650 pixels wide or less; the label format uses the undoubled steps value.
	 */
	protected static void updateTimeAxis(CustomDateAxis timeAxis, long startTime, long endTime, SearchGraphQuery query,long steps)
	{		
        timeAxis.setLowerMargin(0);
        timeAxis.setUpperMargin(0);
        timeAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
        timeAxis.setTickMarkStroke(new BasicStroke(1));
        timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
        timeAxis.setTickMarkOutsideLength(5);
        timeAxis.setTickLabelPaint(Color.decode("#5A5A5A"));
        timeAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,10));
        RectangleInsets ins = timeAxis.getTickLabelInsets();
        // The top tick-label inset grows by 7, moving the labels further from the plot; the left
        // inset is set to 0.
        timeAxis.setTickLabelInsets(new RectangleInsets(ins.getTop() + 7,0,ins.getBottom(),ins.getRight()));
        timeAxis.setAxisLineVisible(false);
 
        long step = steps;
        timeAxis.setStep(steps);
        
		// On narrow charts the tick spacing doubles, so ticks appear half as often.
		if(query.getWidth()<= 650)
		{
			step*=2;
		}
		
        DateFormat tickDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
        
        // The unit is the largest of the month, day, hour and minute thresholds the step reaches,
        // times how many whole units fit. Example: a 7200000 step gives HOUR x2, or HOUR x4 on a
        // 600-pixel-wide chart. Steps under 60000 keep MINUTE x1.
        long multiple = 1;
        DateTickUnitType type = DateTickUnitType.MINUTE;
        if(step>=2592000000L)
        {
        	type = DateTickUnitType.MONTH;
        	multiple = step/2592000000L;
        }
        else if(step>=86400000L)
        {
        	type = DateTickUnitType.DAY;
        	multiple = step/86400000L;
        }
        else if(step>=3600000L)
        {
        	type = DateTickUnitType.HOUR;
        	multiple = step/3600000L;
        }
        else if(step>=60000L)
        {
        	type = DateTickUnitType.MINUTE;
        	multiple = step/60000L;
        }
        
        // multiple is cast to int; the minor tick unit is one unit of the same type.
        timeAxis.setTickUnit(new DateTickUnit(type,(int)multiple,type,1,tickDateFormat));
        
        long timeLowerBound = startTime;
        long timeUpperBound = endTime;

        timeAxis.setLowerBound(timeLowerBound);
        timeAxis.setUpperBound(timeUpperBound);
        
        // The label format depends on steps alone. At or above the largest threshold only dates
        // are shown; from 86400000 upward, day and time; below that, a CustomDateFormat that also
        // carries a dd-MMM HH:mm second format.
        if(steps>=1471228928L)
        {
        	timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM-yyyy",Locale.ENGLISH));
        }
        else if(steps>=86400000L)
        {        
        	timeAxis.setDateFormatOverride(new SimpleDateFormat("dd-MMM HH:mm",Locale.ENGLISH));
        }
        else
        {
			CustomDateFormat dateFormat = new CustomDateFormat("HH:mm",Locale.ENGLISH);
        	dateFormat.setSecondDateFormat(new SimpleDateFormat("dd-MMM HH:mm",Locale.ENGLISH));
        	timeAxis.setDateFormatOverride(dateFormat);
        }
	}
	
	protected static NumberAxis createNumberAxis()
	{
	    return new NumberAxis("");
	}
	
	/**
	 * The result argument is not read; this applies the shared value-axis styling and recalculates
	 * the tick unit.
	 */
	protected static void updateValueAxis(NumberAxis valueAxis,SearchResult viewResult, SearchGraphQuery query,XYDataset dataset)
	{
    	updateValueAxis(valueAxis, query, dataset);
	}
	
	protected static void updateValueAxis(NumberAxis valueAxis,SearchGraphQuery query,XYDataset dataset)
	{
		updateValueAxis(valueAxis, query, dataset, true);
	}
	
	/**
	 * Sets 0.3 margins, hides the axis line, styles labels and dashed tick marks, and fixes the
	 * lower bound at 0.1. The upper margin must be set before updateTickUnitValueAxis, which reads
	 * it.
	 */
	protected static void updateValueAxis(NumberAxis valueAxis,SearchGraphQuery query,XYDataset dataset, boolean updateTickUnit)
	{
    	valueAxis.setUpperMargin(0.3);
    	valueAxis.setLowerMargin(0.3);
        valueAxis.setAutoRangeIncludesZero(false);
        valueAxis.setTickLabelPaint(Color.decode("#2452D7"));
        valueAxis.setTickLabelFont(new Font("Tahoma",Font.PLAIN,9));
        valueAxis.setTickMarkPaint(Color.decode("#DBDBDB"));
        valueAxis.setTickMarkStroke(new BasicStroke(1));
        float[] dash = new float[]{2.0f};
        valueAxis.setTickMarkStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f, dash, 0.0f));
        valueAxis.setTickMarkOutsideLength(5);
        valueAxis.setAxisLineVisible(false);
    	
    	// Setting a bound on a ValueAxis turns auto-range off, so the range stays fixed by this
    	// value and by the upper bound set in updateTickUnitValueAxis.
    	valueAxis.setLowerBound(0.1);
    	
    	if(updateTickUnit) {
    		
    		updateTickUnitValueAxis(valueAxis, dataset);
    	}
		
	}
	
	/**
	 * Finds the largest Y value across all series, truncated to int (NaN cells give 0 through
	 * intValue), and raises it to at least 5. It adds the axis upper margin and picks the smallest
	 * integer tick unit that is at least a tenth of the result. The upper bound is then rounded
	 * down to a multiple of the tick and raised by half a tick.
	 */
	protected static void updateTickUnitValueAxis(NumberAxis valueAxis, XYDataset dataset)
	{
		double maxTick = -1;
		
		int seriesCount = dataset.getSeriesCount();
		
		for(int i=0;i<seriesCount;i++)
		{
			int itemsCount = dataset.getItemCount(i);
			
			for(int j=0;j<itemsCount;j++)
			{
				Number result = dataset.getY(i, j);
				if(result!=null)
				{
					int tick = result.intValue();
					
					if(tick>maxTick) {
						maxTick = tick;
					}
				}
			}
		}
		
		if(maxTick <= 5)
		{
			maxTick = 5;
		}
		
		double upperMargin = valueAxis.getUpperMargin();
		
		// Example: a largest value of 47 with margin 0.3 gives 61.1. A tenth is 6.11, whose
		// ceiling integer unit is 10, so the upper bound is 61.1 - 1.1 + 5 = 65. With all values
		// at most 5, the bound is 6.5 with a tick of 1.
		maxTick += maxTick*upperMargin;
		
		TickUnitSource source = NumberAxis.createIntegerTickUnits();
		
		double tick = maxTick/10;
		
		TickUnit tickUnit = source.getCeilingTickUnit(tick);
		
		// If no unit is returned, the axis keeps its previous tick unit and upper bound.
		if(tickUnit!=null)
		{
			valueAxis.setTickUnit((NumberTickUnit)tickUnit);
			tick = tickUnit.getSize();
			
			valueAxis.setUpperBound(maxTick-maxTick%tick+tick/2.0d);
		}
		
	}
	
	
	protected static CustomXYPlot createPlot(XYDataset dataset,ValueAxis domainAxis,ValueAxis rangeAxis,XYItemRenderer renderer)
	{
		return new CustomXYPlot(dataset,domainAxis,rangeAxis,renderer);
	}
	
	protected static void updatePlot(CustomXYPlot plot,SearchResult viewResult,SearchGraphQuery query)
	{
		updatePlot(plot, query,viewResult.getSteps());
	}
	
	protected static void updatePlot(CustomXYPlot plot,SearchResult viewResult,SearchGraphQuery query, boolean showZoom, boolean showPrevNext)
	{
		updatePlot(plot, query,viewResult.getSteps(), showZoom, showPrevNext);
	}
	
	protected static void updatePlot(CustomXYPlot plot,LogSearchResult result,SearchGraphQuery query)
	{
		updatePlot(plot, query,result.getSteps());
	}
	
	protected static void updatePlot(CustomXYPlot plot,SearchGraphQuery query,long steps)
	{
		updatePlot(plot, query, steps, true, true);
	}
	
	/**
	 * Attaches a ZoomInURLGenerator only when the query shows zoom and at least one of zoom or
	 * previous/next is wanted. Zoom itself is enabled only for steps above 300000 (5*60*1000). The
	 * method then clears the insets, sets light-grey gridlines on white, and hides the outline.
	 */
	protected static void updatePlot(CustomXYPlot plot,SearchGraphQuery query,long steps, boolean showZoom, boolean showPrevNext)
	{
		if(query.isShowZoom() && (showZoom || showPrevNext)) 
		{
			ZoomInURLGenerator ziug = new ZoomInURLGenerator(-1,showZoom && steps>5*60*1000,showPrevNext);
			ziug.setTooltips("searchTooltips");
			
			plot.setZoomInUrlGenerator(ziug);
		}
        
		plot.setInsets(new RectangleInsets(0,0,0,0));
		
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
		plot.setBackgroundPaint(Color.white);
        
        plot.setOutlineVisible(false);

	}
	
	protected static void updateChart(JFreeChart chart,SearchResult viewResult,SearchGraphQuery query)
	{
		updateChart(chart, query);
	}
	
	protected static void updateChart(JFreeChart chart,LogSearchResult result,SearchGraphQuery query)
	{
		updateChart(chart, query);
	}
	
	/**
	 * Every chart built here gets a white background and has its legend removed.
	 */
	protected static void updateChart(JFreeChart chart,SearchGraphQuery query)
	{
		chart.setBackgroundPaint(Color.white);
		
		chart.removeLegend();
	}
	
    protected static void doFinalChart(SearchGraphResult result, SearchResult viewResult, SearchGraphQuery query, JFreeChart chart) {
    	
    	doFinalChart(result, query, chart);
    }
    
    protected static void doFinalChart(SearchGraphResult result, LogSearchResult logResult, SearchGraphQuery query, JFreeChart chart) {

    	doFinalChart(result, query, chart);
    }
    
    
    /**
     * Either renders the chart to a PNG under the site's temp/images folder and stores the
     * relative path, or stores the chart object itself. ChartRenderingInfo is filled only while
     * rendering, so the image map built afterwards has entity areas only when an image was
     * generated. A map is built only when the query names one, and its areas are then merged by
     * updateImageMap.
     */
    protected static void doFinalChart(SearchGraphResult result, SearchGraphQuery query, JFreeChart chart) {
    	
		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		
		if(query.isGenerateImage()) {
			
			// The file name is the current time in milliseconds plus SearchModel.getCounter(),
			// written as a .png under the site root.
			long id = System.currentTimeMillis() + SearchModel.getCounter();
			
			String name = id + ".png";
			
			String path = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + name;
			
			generateImageToLocation(chart,path,query.getWidth(),query.getHeight(),info);
			
			// The path is stored even if writing failed, because generateImageToLocation does not
			// rethrow the IOException.
			result.setImagePath("temp/images/" + name);
		}
		else {
			
			result.setChart(chart);
		}
				
		StandardToolTipTagFragmentGenerator toolTipTagFragmentGen = new StandardToolTipTagFragmentGenerator();
        CustomURLTagFragmentGenerator urlTagFragmentGen = new CustomURLTagFragmentGenerator();
        
        boolean showImageMap = query.getImageMapName() != null && query.getImageMapName().length() > 0;
        
        if(showImageMap) {
	        
	        String imageMap = ChartUtilities.getImageMap(query.getImageMapName(), info, toolTipTagFragmentGen, urlTagFragmentGen);
	        
	        // A null map is stored as null; otherwise nearby areas are merged before storing.
	        if(showImageMap && (imageMap != null)) {
		        
	        	imageMap = updateImageMap(imageMap);
	        }
	        
	        result.setMapStr(imageMap);
        }    			
        
    }
		
	
	/**
	 * Renders at the given size, filling info with the chart's entities, and writes the image as
	 * PNG to the path. An IOException is printed to standard error and not rethrown.
	 */
	public static void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height, ChartRenderingInfo info)
	{
		try
		{
			BufferedImage image = chart.createBufferedImage(width,height,info);
			
			File file = new File(fileStr);
			ImageIO.write(image, "png", file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads the map line by line. MAP opening and closing lines are kept as they are; each AREA
	 * line goes to addToAreaList, which may merge it with a nearby earlier area; any other line is
	 * dropped. Lines are joined back with \n, with no trailing newline. Returns null for null
	 * input or when any line fails, such as an area with non-numeric coordinates.
	 */
	public static String updateImageMap(String imageMap) {
		
		if(imageMap == null) {
			
			return null;
		}
		
		List list = new LinkedList();
		BufferedReader br = null;
		
		try {
			
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(imageMap.getBytes())));
			
			String line;
			
			while((line = br.readLine()) != null) { 
				
				// Tags are recognised only at the start of a line and only in all upper case or
				// all lower case.
				if(line.startsWith(MAP_OPENING_TAG) || line.startsWith(MAP_OPENING_TAG.toLowerCase()) || line.startsWith(MAP_CLOSING_TAG) || 
						line.startsWith(MAP_CLOSING_TAG.toLowerCase())) {
					
					list.add(line);
				}
				else if(line.startsWith(AREA_OPENING_TAG) || line.startsWith(AREA_OPENING_TAG.toLowerCase())) {
					
					addToAreaList(list, line);
				}
			}
			
		} catch(Exception e) { 
		    
			log.error("Failed to update image map", e); 
			
			return null;
		}
		finally {
			
			if(br != null) {
				
				try {
					
					br.close();
				} catch (IOException e) {
					
					log.error("Failed to close buffered reader", e);
				}				
			}
		}
			
		StringBuffer sb = new StringBuffer();
		
	    for(int i=0; i<list.size();i++)
	    {
	    	if(i>0)
	    	{
	    		sb.append("\n");
	    	}
	    	
	    	sb.append((String)list.get(i));
	    }
	    
	    return sb.toString();
	}

	
	/**
	 * Appends an area, or merges it into the first earlier entry whose first coordinate pair lies
	 * within COORDS_DIFF pixels on both axes. Example: an earlier area at 100,50 and a new one at
	 * 104,47 differ by 4 and 3, so they merge; one at 108,50 differs by 8 in x and is appended. An
	 * area with no readable coordinate pair is dropped unless the list is empty.
	 */
	protected static void addToAreaList(List list, String area) {
		
		if(list == null) {
			
			return;
		}
		
		if(list.size() == 0) {
			
			list.add(area);
		} else {
			
			int[] coords = getAreaFirstCoords(area);
			
			if((coords == null) || (coords.length != 2)) {
				
				return;
			}
			
			String ar = null;
			int i=0;
			boolean matchFound = false;
			
			// Entries without coordinates, such as the MAP opening line, never match, because
			// coordsNear rejects null.
			for(;i<list.size();i++) {
				
				ar = (String) list.get(i);

				int[] cs = getAreaFirstCoords(ar);

				if(coordsNear(cs, coords)) {
					
					ar = mergeMapAreas(ar, area);
					
					// If the two hover handlers cannot be merged, matchFound stays false and the
					// new area is appended instead.
					matchFound = ar != null;
					
					break;
				}								
			}
			
			if(matchFound) {
				
				// The merged text replaces the old entry at the same index, so the area order in
				// the map is kept.
				list.remove(i);
				list.add(i, ar);
			} else {

				list.add(area);				
			}
		}
	}
	
	/**
	 * Returns the first two comma-separated fields of the coords attribute as trimmed integers, or
	 * null when there is no coords attribute or it has fewer than two fields. A non-numeric field
	 * throws NumberFormatException to the caller.
	 */
	private static int[] getAreaFirstCoords(String area) {
		
		if(area == null) {
			
			return null;
		}
		
		Matcher m = coordsPattern.matcher(area);
		
		if(m.find()) {
			
			String g = m.group(1);
			
			if(g != null) {
				
				String[] coords = g.split(",");
				
				if((coords != null) && (coords.length >= 2)) {
					
					String xStr = coords[0];
					String yStr = coords[1];
					
					int x = Integer.parseInt(xStr.trim());
					int y = Integer.parseInt(yStr.trim());
					
					return new int[] { x, y };
				}
			}
		}
		
		return null;
	}
	
	/**
	 * True only for two non-null, two-element arrays whose x values and y values each differ by at
	 * most COORDS_DIFF.
	 */
	private static boolean coordsNear(int[] coords1, int[] coords2) {
		
		if((coords1 == null) || (coords2 == null) || (coords1.length != 2) || (coords2.length != 2)) {
			
			return false;
		}
		
		int diffx = Math.abs(coords1[0] - coords2[0]);
		int diffy = Math.abs(coords1[1] - coords2[1]);
		
		if((diffx <= COORDS_DIFF) && (diffy <= COORDS_DIFF)) {
			
			return true;
		}
		else {
			
			return false;
		}
		
	}
	
	/**
	 * Merges two areas by rewriting the first area's hover handler. From, to, timestamp and graph
	 * type come from area1; the name is area1's name, or both names joined by | when they differ.
	 * An onMouseOut handler is appended. Returns null when either area lacks the hover handler,
	 * and the caller then keeps the areas apart.
	 */
	private static String mergeMapAreas(String area1, String area2) {
	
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
			
			if((name1 == null) || (name2 == null)) {
				
				return null;
			}
			
			if(matchedNameIndex == -1) {
				
				String name = name1.equals(name2) ? name1 : (name1 + "|" + name2);
				
				result = "onMouseOver=\"javascript:onMouseOverDashboardGraphNode(this," +
						"event,'" + from + "','" + to + "','" +
						name + "','" + timestamp + "','" + graphType + "')\" " + 
						"onMouseOut=\"javascript:onMouseOutDashboardGraphNode()\"";

				// replaceAll restarts the matcher and replaces each match in area1 with the new
				// handler text; the rest of area1's line, including its coords, is kept.
				result = m1.replaceAll(result);
			}
			else {
				
				StringBuffer titleSb = new StringBuffer();
				
				for(int i=0; titles != null && i<titles.length; i++) {
					
					if(i > 0) {
						
						titleSb.append(",");
					}
					
					titleSb.append(titles[i]);
				}
				
				StringBuffer valueSb = new StringBuffer();
				
				for(int i=0; values != null && i<values.length; i++) {
					
					if(i > 0) {
						
						valueSb.append(",");
					}
					
					valueSb.append(values[i]);
				}
				
				result = "onmouseover=\"javascript:onMouseOverDashboardGraphNode(this," +
						"event,'" + from + "','" + to + "','" +
						name1 + "','" + timestamp + "','" + graphType + 
						"')\" " + 
						"onmouseout=\"javascript:onMouseOutDashboardGraphNode()\"";

				result = m1.replaceAll(result);
			}
			
			return result;
		}
		
		return null;
		
	}
	
    /**
     * Carries a dataset from the builders to the chart code, together with the step length, the
     * types dataset (line charts only), the set of series indexes that received a trailing point,
     * and optional maps from series index to ids and to graph types.
     */
    public static class XYSeriesCollectionWrapper {
    	
    	AbstractIntervalXYDataset collection;
    	
    	AbstractIntervalXYDataset typesCollection;
    	
    	long step;
    	
    	HashSet dataMembers = new HashSet();
    	
    	double maxValue;
    	
    	/**
    	 * Starts empty; createTotalDataSet replaces it with its own set.
    	 */
    	HashSet addLastValuesSet = new HashSet();
    	
    	HashMap seriesToGraphTypes = new HashMap();
    	
    	/**
    	 * Null by default, in which case createURLGenerator builds the map from the element order.
    	 */
    	HashMap seriesToIds = null;
    	
    	public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection, long step, HashSet dataMembers,double maxValue) {
    		
    		this(collection, null, step, dataMembers, maxValue);
    	}
    	
    	public XYSeriesCollectionWrapper(AbstractIntervalXYDataset collection, AbstractIntervalXYDataset typesCollection, long step, HashSet dataMembers,double maxValue) {
    		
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

		public HashSet getAddLastValuesSet() {
			return addLastValuesSet;
		}

		public void setAddLastValuesSet(HashSet addLastValuesSet) {
			this.addLastValuesSet = addLastValuesSet;
		}

		public HashMap getSeriesToGraphTypes() {
			return seriesToGraphTypes;
		}

		public void setSeriesToGraphTypes(HashMap seriesToGraphTypes) {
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
     * Returns the start of the last occurrence of value that begins before caretPosition, or -1 if
     * there is none. Each round cuts the string at the current match and searches again from
     * value.length() in the cut string, skipping overlapping hits, then converts the hit back to a
     * position in query. Example: query 'a in b in c', value ' in ', caret 10 finds hits at 1 and
     * 6 and returns 6.
     */
    private static int getCurrentIndexOf(String query, String value, int caretPosition) {
    	
    	String tmpQuery = query;
    	
    	int index = tmpQuery.indexOf(value);
    	int prevIndex = -1;
    	int tmpIndex = index;
    	
    	try {
    		
    		while((index != -1) && (index < caretPosition)) {
    			
    			prevIndex = index;
    			
    			tmpQuery = tmpQuery.substring(tmpIndex);
    			
    			// Searching from value.length() skips the match at position 0 of the cut string;
    			// adding prevIndex turns the relative hit back into an absolute position.
    			index = tmpQuery.indexOf(value, value.length());
    			tmpIndex = index;
    			
    			if(index != -1) {
    			
    				index += prevIndex;
    			}
    		}

    	} catch(Exception e) {
    		
    		log.error("Failed to get current index of " + value + " in " + query + ", caretPosition=" + caretPosition, e);
    	}
    	
    	index = prevIndex;
    	
    	return index;
    }
    
    /**
     * Same as the full overload, with no owner context.
     */
    public static String[] getAutoCompleteString(String query, int caretPosition, UserContext userContext, 
    		boolean includeSearchHistory, boolean includeSavedSearches, String delimiter, String wrapper, 
    		HashMap autoCompleteCache) {
    	
    	return getAutoCompleteString(query, caretPosition, userContext, null, includeSearchHistory, includeSavedSearches, delimiter, wrapper, autoCompleteCache);
    }

    
    /**
     * Builds auto-complete suggestions for a query and caret position and returns four strings.
     * The first two are the suggestions and the full replacement queries, each item wrapped in
     * wrapper and joined by delimiter so positions line up. The third is 'true' or 'false' for
     * whether the caret is in a keyword value, and the fourth is the text typed after the keyword.
     * With auto-complete disabled, the lists are empty, the flag is 'false' and the text is empty.
     * The substring calls need caretPosition between 0 and the query length.
     */
    public static String[] getAutoCompleteString(String query, int caretPosition, UserContext userContext, UserContext ownerUserContext, 
    		boolean includeSearchHistory, boolean includeSavedSearches, String delimiter, String wrapper, 
    		HashMap autoCompleteCache) {

        List autoCompleteSuggestionsList = new ArrayList();
        List autoCompleteDataList = new ArrayList();
        
    	// The query is lowercased once; candidate names are compared lowercased or come already
    	// lowercased from the list builders.
    	query = query.toLowerCase();
    	
    	String autocompletePrefix  = "";
    	String autocompleteMiddle = "";
    	String autocompleteSuffix  = "";
    	
    	boolean inAutocomplete = false;
    	
    	boolean enableAutoComplete = SearchHistoryManager.ENABLE_AUTO_COMPLETE;
    	
    	if(enableAutoComplete) {
    		
    		boolean useAutoCompleteCache = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useAutoCompleteCache",true);
    		
        	// Finds the first double quote not preceded by a backslash. A quote at index 0 is
        	// taken as it is, since there is no character before it to test.
        	int quatationIndex = query.indexOf("\"");
        	
        	if(quatationIndex != -1 && quatationIndex > 0) {
        		
        		boolean isLiteral = query.charAt(quatationIndex - 1) == '\\';
        		
        		while(quatationIndex != -1 && isLiteral) {
        			
                	quatationIndex = query.indexOf("\"",quatationIndex + 1);

                	if(quatationIndex != -1) {
                		
                    	isLiteral = query.charAt(quatationIndex - 1) == '\\';        				
                	}
        		}        		
        	}

        	int nextQuatationIndex = -1;
        	
        	if(quatationIndex != -1) {
        	
	        	// Then finds the next unescaped quote after it; -1 means the quoted text is still
	        	// open. Only this first quoted pair is used by the clause tests below.
	        	nextQuatationIndex = query.indexOf("\"",quatationIndex + 1);
	        	
	        	if(nextQuatationIndex != -1) {
	        		
	        		boolean isLiteral = query.charAt(nextQuatationIndex - 1) == '\\';
	        		
	        		while(nextQuatationIndex != -1 && isLiteral) {
	        			
	        			nextQuatationIndex = query.indexOf("\"", nextQuatationIndex + 1);
	                	if(nextQuatationIndex != -1) {
	                		
	                		isLiteral = query.charAt(nextQuatationIndex - 1) == '\\';
	                	}	        			
	        		}	        		
	        	}
        	}

        	boolean isLog = false;
        	
        	boolean isFolder = false;
        	
        	boolean isApp = false;
        	
        	boolean isApplication = false;
        	
        	boolean isHost = false;
        	
        	boolean isServer = false;
        	
        	boolean isComplexFunction = false;
        	
        	// Each keyword prefix is completed from a name list; ' | ' starts a function clause,
        	// completed from getComplexFunctionsAutoCompleteList.
        	String LOG_STRING = "log.";
        	String FOLDER_STRING = "folder.";
        	String APP_STRING = "app.";
        	String APPLICATION_STRING = "application.";
        	String HOST_STRING = "host.";
        	String SERVER_STRING = "server.";
        	String COMPLEX_STRING = " | ";
        	
        	int minIndex = -1;
        	String minIndexType = "";
        	int length = 0;
        	
        	// Both hold the last occurrence before the caret, so an earlier ' in ' or pipe still
        	// counts while the caret is past it.
        	int inIndex = getCurrentIndexOf(query, " in ", caretPosition);
        	int pipeIndex = getCurrentIndexOf(query, " | ", caretPosition);
        	// A pipe does not count while a quote is open, or when the pipe or the caret lies
        	// inside the first quoted pair, ends included.
        	boolean inPipeClause = pipeIndex != -1;
        	if(inPipeClause) {
        		
        		if(quatationIndex != -1) {
        			
        			if(nextQuatationIndex == -1) {
        				
        				inPipeClause = false;
        			} else {
         
	        			if((pipeIndex >= quatationIndex && pipeIndex <= nextQuatationIndex) 
	        					|| (caretPosition >= quatationIndex && caretPosition <= nextQuatationIndex)) {
	        				
	        				inPipeClause = false;
	        			}        				
        			}        		
        		}
        	}
    		
        	// Example of the ' in ' path: for 'error in log.we' with the caret at the end, ' in '
        	// is at 5 and 'log.' at 9. The type becomes log., the middle is 'we', and log names
        	// starting with 'we' are offered.
        	if(inIndex != -1) {
        		
            	boolean inInClause = true;
            	
            	if(quatationIndex != -1) {
	            	
	            	if(nextQuatationIndex == -1) {
	            		
	            		inInClause = false;
	            	} else {
    
		            	if	((inIndex >= quatationIndex && inIndex <= nextQuatationIndex) || 
		            			(caretPosition >= quatationIndex && caretPosition <= nextQuatationIndex)) {
		            		
		            		inInClause = false;
		            	}
	            	}
            	}
            	
            	if(inInClause) {
            		
            		if(inPipeClause) {
            			
            			// A pipe that follows an ' in ' clause switches to function completion;
            			// handleCustomAutocompleteState applies the same quote test used for
            			// inPipeClause.
            			boolean result = handleCustomAutocompleteState(query, pipeIndex, quatationIndex, nextQuatationIndex, caretPosition);
            			
            			if(result) {
            				
							minIndex = pipeIndex;
							minIndexType = COMPLEX_STRING;
							
							length = COMPLEX_STRING.length();
							
							inAutocomplete = true;
							isComplexFunction = true;
							
							isLog = false;
							isFolder = false;
							isApp = false;
							isApplication = false;
							isHost = false;
							isServer = false;
            			}
            		} else {
	            	
	            		// Each keyword's last position before the caret is searched over the whole
	            		// query.
	            		int logIndex = getCurrentIndexOf(query, LOG_STRING, caretPosition);
		            	int folderIndex = getCurrentIndexOf(query, FOLDER_STRING, caretPosition);
		            	int appIndex = getCurrentIndexOf(query, APP_STRING, caretPosition);
		            	int applicationIndex = getCurrentIndexOf(query, APPLICATION_STRING, caretPosition);
		            	int hostIndex = getCurrentIndexOf(query, HOST_STRING, caretPosition);
		            	int serverIndex = getCurrentIndexOf(query, SERVER_STRING, caretPosition);
		            	
		            	if(logIndex != -1 || folderIndex != -1 || appIndex != -1 || applicationIndex != -1 
		            			|| hostIndex != -1 || serverIndex != -1) {
			            	
			            	// log. is taken first, and each later keyword replaces the choice when
			            	// it sits further right. minIndex therefore ends at the rightmost
			            	// keyword before the caret, and only that keyword's flag is set.
			            	// Example: 'log.a host.b' with the caret at the end picks host.
			            	if(logIndex != -1) {
			            		
			            		if((minIndex == -1) || (minIndex > logIndex)) {
			            		
					            	minIndex = logIndex;
					            	minIndexType = LOG_STRING;
					            	length = LOG_STRING.length();
					            	isLog = true;
					            	inAutocomplete = true;
					            	isFolder = false;
									isApp = false;
									isApplication = false;
									isHost = false;
									isServer = false;
			            		}
			            	}
			            	
			            	if(folderIndex != -1) {
			            		
			            		if(minIndex < folderIndex) {
			            		
					            	minIndex = folderIndex;
					            	minIndexType = FOLDER_STRING;
					            	length = FOLDER_STRING.length();
					            	isFolder = true;
					            	inAutocomplete = true;
						        	isLog = false;
									isApp = false;
									isApplication = false;
									isHost = false;
									isServer = false;
			            		}
			            	}
			
			            	if(appIndex != -1) {
			            		
			            		if(minIndex < appIndex) {
			            		
					            	minIndex = appIndex;
					            	minIndexType = APP_STRING;
					            	length = APP_STRING.length();
					            	isApp = true;
					            	inAutocomplete = true;
						        	isLog = false;
									isFolder = false;
									isApplication = false;
									isHost = false;
									isServer = false;
			            		}
			            	}
	            	
			            	if(applicationIndex != -1) {
			            		
			            		if(minIndex < applicationIndex) {
			            		
					            	minIndex = applicationIndex;
					            	minIndexType = APPLICATION_STRING;
					            	length = APPLICATION_STRING.length();
					            	isApplication = true;
					            	inAutocomplete = true;
						        	isLog = false;
									isFolder = false;
									isApp = false;
									isHost = false;
									isServer = false;
			            		}
			            	}
			
			            	if(hostIndex != -1) {
			            		
			            		if(minIndex < hostIndex) {
			            		
					            	minIndex = hostIndex;
					            	minIndexType = HOST_STRING;
					            	length = HOST_STRING.length();
					            	isHost = true;
					            	inAutocomplete = true;
						        	isLog = false;
									isFolder = false;
									isApp = false;
									isApplication = false;
									isServer = false;
			            		}
			            	}
			
			            	if(serverIndex != -1) {
			            		
			            		if(minIndex < serverIndex) {
			            		
					            	minIndex = serverIndex;
					            	minIndexType = SERVER_STRING;
					            	length = SERVER_STRING.length();
					            	isServer = true;
					            	inAutocomplete = true;
						        	isLog = false;
									isFolder = false;
									isApp = false;
									isApplication = false;
									isHost = false;
			            		}
			            	}
		            	}			
	            	}
            	} else if(inPipeClause) {
            		
        			boolean result = handleCustomAutocompleteState(query, pipeIndex, quatationIndex, nextQuatationIndex, caretPosition);
        			
        			if(result) {
        				
						minIndex = pipeIndex;
						minIndexType = COMPLEX_STRING;
						
						length = COMPLEX_STRING.length();
						
						inAutocomplete = true;
						isComplexFunction = true;
						
						isLog = false;
						isFolder = false;
						isApp = false;
						isApplication = false;
						isHost = false;
						isServer = false;
        			}            		
            	}
            	   
        	} else if(inPipeClause) {
        		
    			boolean result = handleCustomAutocompleteState(query, pipeIndex, quatationIndex, nextQuatationIndex, caretPosition);
    			
    			if(result) {
    				
						minIndex = pipeIndex;
						minIndexType = COMPLEX_STRING;
						
						length = COMPLEX_STRING.length();
						
						inAutocomplete = true;
						isComplexFunction = true;
						
						isLog = false;
						isFolder = false;
						isApp = false;
						isApplication = false;
						isHost = false;
						isServer = false;
    			}            		
        	}
        	
        	// If the caret is still inside the keyword itself, nothing is completed. Otherwise the
        	// query is split into a prefix up to the end of the keyword, a middle from there to
        	// the caret, and a suffix after the caret, with apostrophes masked in all three.
        	if(minIndexType.length() > 0 && (minIndex + length) > caretPosition) {
        		
        		inAutocomplete = false;
        	} else if(minIndexType.length() > 0) {
        		
        		autocompletePrefix = query.substring(0,minIndex + length);
        		autocompleteMiddle = query.substring(minIndex + length,caretPosition);
        		autocompleteSuffix = query.substring(caretPosition);
        		
        		autocompletePrefix = ZalmerioUtil.replaceAll(autocompletePrefix, "'", AUTO_COMPLETE_APOS_MASK);
        		autocompleteMiddle = ZalmerioUtil.replaceAll(autocompleteMiddle, "'", AUTO_COMPLETE_APOS_MASK);
        		autocompleteSuffix = ZalmerioUtil.replaceAll(autocompleteSuffix, "'", AUTO_COMPLETE_APOS_MASK);
        	}
        		
        	if(inAutocomplete) {
        		
        		List autoCompleteList = null;
        		
        		// Each source is read from the cache first and built fresh only on a miss, and a
        		// fresh non-empty list is written back. Fresh lists are built for the owner
        		// context when one is given, while the cache lookup and its refresh use
        		// userContext.
        		if(isLog) {
        			
        			if(useAutoCompleteCache && (autoCompleteCache != null)) {
        				
        				autoCompleteList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_LOGS, userContext);
        			}
        			
        			if(autoCompleteList == null) {
        			
	        			UserContext tmpUserContext = ownerUserContext == null ? userContext : ownerUserContext;
	        			autoCompleteList = getLogsAutoCompleteList(tmpUserContext, new HashSet());
	        			
	        			if((autoCompleteList != null) && (autoCompleteList.size() > 0)) {

	        				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_LOGS, autoCompleteList);
	        			}
        			}
        		} else if(isFolder) {
        			
        			if(useAutoCompleteCache && (autoCompleteCache != null)) {
        				
        				autoCompleteList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_FOLDERS, userContext);
        			}
        			
        			if(autoCompleteList == null) {
	        			UserContext tmpUserContext = ownerUserContext == null ? userContext : ownerUserContext;	        			
	        			autoCompleteList = getModulesAutoCompleteList(tmpUserContext, new HashSet());
	        			
	        			if((autoCompleteList != null) && (autoCompleteList.size() > 0)) {

	        				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_FOLDERS, autoCompleteList);
	        			}
        			}
        		} else if(isApp || isApplication) {
        			
        			if(useAutoCompleteCache && (autoCompleteCache != null)) {
        				
        				autoCompleteList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_APPLICATIONS, userContext);
        			}
        			
        			if(autoCompleteList == null) {
	        			UserContext tmpUserContext = ownerUserContext == null ? userContext : ownerUserContext;
	        			autoCompleteList = getMetaDatasAutoCompleteList(tmpUserContext, new HashSet());
	        			
	        			if((autoCompleteList != null) && (autoCompleteList.size() > 0)) {

	        				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_APPLICATIONS, autoCompleteList);
	        			}
        			}
        		} else if(isHost || isServer) {
        			
        			if(useAutoCompleteCache && (autoCompleteCache != null)) {
        				
        				autoCompleteList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_SERVERS, userContext);
        			}
        			
        			if(autoCompleteList == null) {
	        			UserContext tmpUserContext = ownerUserContext == null ? userContext : ownerUserContext;
	        			autoCompleteList = getHostsAutoCompleteList(tmpUserContext, new HashSet());
	        			
	        			if((autoCompleteList != null) && (autoCompleteList.size() > 0)) {

	        				addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SERVERS, autoCompleteList);
	        			}
        			}
        		} else if(isComplexFunction) {
        			
        			// Currently not cached
        			autoCompleteList = getComplexFunctionsAutoCompleteList(userContext);
        		}
            	
    			if(autoCompleteList != null) {
    				
    				String autoCompleteValue = null;
    				
    				for(int i=0; i<autoCompleteList.size(); i++) {
    					
    					autoCompleteValue = (String) autoCompleteList.get(i);
    					
    					// Prefix match: a value is offered only if it starts with the typed
    					// middle, and its replacement query is prefix + value + suffix.
    					if(autoCompleteValue.toLowerCase().indexOf(autocompleteMiddle) == 0) {
    						
    	                    autoCompleteSuggestionsList.add(autoCompleteValue);

    	                    autoCompleteDataList.add(autocompletePrefix + autoCompleteValue + autocompleteSuffix);    						
    					}    					
    				}
    			}
        	}
        	
        	// History and saved searches are matched against the whole query up to the caret, not
        	// only the keyword value, and use the unmasked text after the caret as their suffix.
        	autocompletePrefix = query.substring(0,caretPosition);
    		autocompleteSuffix = query.substring(caretPosition);
    	    
        	SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
        	
            List searchHistoryList = null;
            
            // History is read for userContext only. When an owner context with a different name is
            // given, a freshly read list is reduced by getSearchHistoryListByOwner to terms that
            // parse for the owner.
            if(useAutoCompleteCache && (autoCompleteCache != null)) {
            	
            	searchHistoryList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, userContext);
            }            
            
            if(searchHistoryList == null) {
            	
                UserContext tmpUserContext = userContext;            	
	            searchHistoryList = searchHistoryManager.getSearchHistoryList(tmpUserContext);
	            
	        	if((searchHistoryList != null) && (searchHistoryList.size() > 0) && 
	        			(ownerUserContext != null) && ((userContext == null) || !UserContext.userContextsNamesEquals(userContext, ownerUserContext))) {
	
	        		searchHistoryList = getSearchHistoryListByOwner(searchHistoryList, ownerUserContext);
	        	}
	            
	        	if((searchHistoryList != null) && (searchHistoryList.size() > 0)) {

	        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, searchHistoryList);
	        	}	        	
            }	            

            // Search history and then saved searches are added after any keyword suggestions,
            // always to both lists together, so the two lists keep the same order.
            boolean addSearchHistory = enableAutoComplete && includeSearchHistory && (searchHistoryList != null) && 
        	 	   (searchHistoryList.size() > 0);
            
            if(addSearchHistory) {
                
        	    SearchHistory searchHistory = null;
                
        	    for(int i=0;i<searchHistoryList.size();i++)
        	    {
        		    searchHistory = (SearchHistory)searchHistoryList.get(i);
         		  
        		    if(searchHistory.getSearchTerm().toLowerCase().indexOf(autocompletePrefix)==0)
        		    {
        		    	String searchTerm = searchHistory.getSearchTerm();
        		    	searchTerm = ZalmerioUtil.replaceAll(searchTerm, "'", AUTO_COMPLETE_APOS_MASK);
        		    	
        			    autoCompleteSuggestionsList.add(searchTerm);

        			    autoCompleteDataList.add(searchTerm + autocompleteSuffix);
        		    }        		  
        	    }            	
            }
        	
            List savedSearchesList = null;
            
            if(useAutoCompleteCache && (autoCompleteCache != null)) {
            	
            	savedSearchesList = getAutoCompleteListFromCache(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, userContext);
            }
            	
        	if(savedSearchesList == null) {
        		
        		UserContext tmpUserContext = ownerUserContext == null ? userContext : ownerUserContext;
        		savedSearchesList = searchHistoryManager.getSavedSearchesList(tmpUserContext);
	        	
	        	if((savedSearchesList != null) && (savedSearchesList.size() > 0)) {
	
	        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, savedSearchesList);
	        	}	        	
        	}        		
    		
            boolean addSavedSearches = enableAutoComplete && includeSavedSearches && (savedSearchesList != null) && (savedSearchesList.size() > 0);
            
            if(addSavedSearches) {
            	
	        	SavedSearch savedSearch = null;
	        	
	        	for(int i=0;i<savedSearchesList.size();i++) {
	        		
	        	    savedSearch = (SavedSearch)savedSearchesList.get(i);
	        	    
	        	    String searchName = savedSearch.getName();  	    
	        	    
	        	    // A saved search is offered as 'search.' plus its name when that text,
	        	    // lowercased, starts with the text before the caret; its replacement keeps the
	        	    // text after the caret.
	        	    if((AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + searchName).toLowerCase().indexOf(autocompletePrefix)==0) {        	    
	        		    
	        	    	autoCompleteSuggestionsList.add(AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + savedSearch.getName());
	
	        		    autoCompleteDataList.add(AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX + savedSearch.getName() + autocompleteSuffix);
	        	    }        		  	    
	        	}            	        		
            }            	
            
    	} // end of enableAutoComplete
    	
    	String autocompleteSuggestions = "";
    	String autocompleteData = "";
    	
        // Suggestions and data are joined index by index, so the i-th suggestion and the i-th
        // replacement query line up in the two returned strings.
        if(autoCompleteSuggestionsList.size()>0)
        {
        	for(int i=0;i<autoCompleteSuggestionsList.size();i++)
        	{
        		if(i > 0) {
        			autocompleteSuggestions+=delimiter;
        			autocompleteData+=delimiter;
        		}
        		
        		autocompleteSuggestions += wrapper;
        		autocompleteSuggestions += (String)autoCompleteSuggestionsList.get(i);
        		autocompleteSuggestions += wrapper;
            
        		autocompleteData += wrapper;
        		autocompleteData += (String)autoCompleteDataList.get(i);
        		autocompleteData += wrapper;
        	}
        } 
        
        String[] result = new String[4];
        
        result[0] = autocompleteSuggestions;
        
        result[1] = autocompleteData;
        
        result[2] = String.valueOf(inAutocomplete);

        result[3] = autocompleteMiddle;
        
        return result;
        
    }
    
    /**
     * True unless the first quote is unclosed or the pipe or the caret falls inside the first
     * quoted pair, ends included. Example: with quotes at 2 and 8, a pipe at 5 gives false; a pipe
     * at 10 with the caret at 13 gives true.
     */
    public static boolean handleCustomAutocompleteState(String query, int pipeIndex, int quatationIndex, int nextQuatationIndex, int caretPosition) {
    	
		boolean inPipeClause = true;
		
		if(quatationIndex != -1) {
			
			if(nextQuatationIndex == -1) {
				
				inPipeClause = false;
			}
			else {

    			if((pipeIndex >= quatationIndex && pipeIndex <= nextQuatationIndex) 
    					|| (caretPosition >= quatationIndex && caretPosition <= nextQuatationIndex)) {
    				
    				inPipeClause = false;
    			}        				
			}        			
		}        			
		
		return inPipeClause;
    }
    
    /**
     * Returns the lowercased names of logs visible to userContext, in name order, that pass the
     * Log test in includeInAutocomplete (indexing on and a log type other than MergeLog). Names
     * already in logIncludes are skipped and new ones are added to it. Any exception while listing
     * logs yields an empty list.
     */
    public static List getLogsAutoCompleteList(UserContext userContext, HashSet logIncludes) {
 
		List autoCompleteList = new ArrayList();
		
        ModuleMember[] logs = null;
        
        try {

        	logs = SiteManagment.getInstance().getAllLogBrowsersIds(userContext,false);
        }
        catch(Exception e) {}
        
        if ((logs != null) && (logs.length > 0)) {
        
	        // Sorting by lowercased name gives a case-insensitive alphabetical order.
	        Arrays.sort(logs, new Comparator() {
	    			public int compare(Object o1, Object o2) {
	    				ModuleMember l1 = (ModuleMember) o1;
	    				ModuleMember l2 = (ModuleMember) o2;
	    				return l1.getName().toLowerCase().compareTo(l2.getName().toLowerCase());
	    			}
	        });
	        
	        HashMap includes = new HashMap();
	        
	        String name = null;
	       
	        for (int i = 0; i < logs.length; i++) {
	        	
	        	if(includeInAutocomplete("Log", logs[i], userContext, includes)) {
	        		
	        		name = logs[i].getName().toLowerCase();
	        		
		        	// logIncludes belongs to the caller, so a set shared across several calls
		        	// keeps a name from appearing twice; the callers shown pass a fresh set.
		        	if(!logIncludes.contains(name)) {

		        		logIncludes.add(name);
		        		
		        		autoCompleteList.add(name);
		        	}	        		
	        	}	        	
	        }
	        
	        return autoCompleteList;
	        
        } else {
	        
	        return autoCompleteList;
        }    
    }
    
    /**
     * Same shape as the log list, for modules: a module is kept when it, directly or through
     * nested modules, has at least one log that passes the Log test. Only an IOException from the
     * listing is swallowed.
     */
    public static List getModulesAutoCompleteList(UserContext userContext, HashSet moduleIncludes) {
    	
		List autoCompleteList = new ArrayList();
		
		Module[] modules = null;
		try {

			modules = SiteManagment.getInstance().getAllModules(userContext == null ? null : userContext.getUser());
		}
        catch(IOException e) {}            

        if (modules != null && modules.length > 0) {
        
	        Arrays.sort(modules, new Comparator() {
	    			public int compare(Object o1, Object o2) {
	    				Module m1 = (Module) o1;
	    				Module m2 = (Module) o2;
	    				return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
	    			}
	        });
	        
	        // One includes map serves every module in this call, so answers recorded for
	        // sub-modules are reused when they come up again.
	        HashMap includes = new HashMap();
	        
	        String name = null;
	       
	        for (int i = 0; i < modules.length; i++) {
	        	
	        	if(includeInAutocomplete("Module", modules[i], userContext, includes)) {
	        	
	        		name = modules[i].getName().toLowerCase();
	        		
		        	if(!moduleIncludes.contains(name)) {
		
		        		moduleIncludes.add(name);
		        		
		        		autoCompleteList.add(name);
		        	}	        		
	        	}	        	
	        }
	        
	        return autoCompleteList;
	        
        } else {
	        
	        return autoCompleteList;
        }    
    }
    
    /**
     * Names of the system metadata entries for userContext that are linked to at least one
     * qualifying module or log. An exception from the listing call is not caught here.
     */
    public static List getMetaDatasAutoCompleteList(UserContext userContext, HashSet metaDataIncludes) {
    	
		List autoCompleteList = new ArrayList(); 
		
        MetaData[] metaDatas = SiteManagment.getInstance().getMetaDataMgr().getAllSystemMetaDatas(userContext);
        
        if (metaDatas != null && metaDatas.length > 0) {
        
	        Arrays.sort(metaDatas, new Comparator() {
	    			public int compare(Object o1, Object o2) {
	    				MetaData m1 = (MetaData) o1;
	    				MetaData m2 = (MetaData) o2;
	    				return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
	    			}
	        });
	        
	        HashMap includes = new HashMap();
	        
	        String name = null;
	       
	        for (int i = 0; i < metaDatas.length; i++) {
	        	
	        	if(includeInAutocomplete("MetaData", metaDatas[i], userContext, includes)) {
	        	
	        		name = metaDatas[i].getName().toLowerCase();
	        		
		        	if(!metaDataIncludes.contains(name)) {
		
		        		metaDataIncludes.add(name);
		        		
		        		autoCompleteList.add(name);
		        	}	        		
	        	}	        	
	        }
	        
	        return autoCompleteList;
	        
        } else {
	        
	        return autoCompleteList;
        }
    }
    
    /**
     * Names of the known hosts that have at least one qualifying log. The host list itself comes
     * from HostsManager without a user context.
     */
    public static List getHostsAutoCompleteList(UserContext userContext, HashSet hostIncludes) {
        
		List autoCompleteList = new ArrayList(); 
		
        HostInfo[] hostInfos = HostsManager.getInstance().getAllHostInfos();
        
        if (hostInfos != null && hostInfos.length > 0) {
        
	        Arrays.sort(hostInfos, new Comparator() {
	    			public int compare(Object o1, Object o2) {
	    				HostInfo m1 = (HostInfo) o1;
	    				HostInfo m2 = (HostInfo) o2;
	    				return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
	    			}
	        });

	        HashMap includes = new HashMap();
	        
	        String name = null;
	       
	        for (int i = 0; i < hostInfos.length; i++) {
	        	
	        	if(includeInAutocomplete("Host", hostInfos[i], userContext, includes)) {
	        		
	        		name = hostInfos[i].getName().toLowerCase();
	        		
		        	if(!hostIncludes.contains(name)) {

		        			hostIncludes.add(name);
		        		
		        			autoCompleteList.add(name);
		        	}		        		
	        	}	        	
	        }
	        
	        return autoCompleteList;
	        
        } else {
	        
	        return autoCompleteList;
        }    
    }
    
    /**
     * Fixed list of function names offered after ' | '. It is built on every call and not placed
     * in the cache.
     */
    public static List getComplexFunctionsAutoCompleteList(UserContext userContext) {
    	
		List autoCompleteList = new ArrayList();
		
		autoCompleteList.add("avg");
		autoCompleteList.add("count");
		autoCompleteList.add("execute");
		autoCompleteList.add("time");
		autoCompleteList.add("max");
		autoCompleteList.add("min");
		autoCompleteList.add("sum");
		
		return autoCompleteList;
    }
    
    
    /**
     * Decides whether an object has something searchable. A Log qualifies with indexing on and a
     * log type other than MergeLog. A Module qualifies if any member does, a member being a log or
     * another module checked recursively. A MetaData qualifies if a linked module qualifies, or
     * else a linked log. A Host qualifies if any of its logs does. includes caches results as
     * 'true'/'false' strings by id for one list build. Any other type gives false.
     */
    private static boolean includeInAutocomplete(String type, Object obj, UserContext userContext, HashMap includes) {
    	
    	boolean includeInAutocomplete = false;
	    
		SiteManagment siteManagment = SiteManagment.getInstance();
    	
    	if(type.equals("Log")) {
    		
    		includeInAutocomplete = ((ModuleMember)obj).isUseIndexing() && 
					((ModuleMember)obj).getLogType() != null && !((ModuleMember)obj).getLogType().equals("MergeLog");
    		
    	} else if(type.equals("Module")) {
    		
    		if(obj instanceof Module) {

    			Module module = (Module)obj;
    			
	        	// A module already decided in this build is answered from the map without walking
	        	// its members again.
	        	String includesValue = (String) includes.get(module.getId());
	        	
	        	if(includesValue != null) {
	        		
	        		includeInAutocomplete = includesValue.equals("true");
	        	} else {
	        	
		    		List moduleMembers = module.getModuleMembers(userContext);
		    		if((moduleMembers != null) && (moduleMembers.size() > 0))  { 
		    			
		    			ModuleMember moduleMember = null;
		    			
		    			boolean currentIncludeInAutocomplete = false;
		    			
		    			for(int i=0; i<moduleMembers.size(); i++) {
		    				
		    				moduleMember = (ModuleMember) moduleMembers.get(i);
		    				
		    				// Members are passed with type 'Module' and routed by their own
		    				// getType() in the ModuleMember branch; the first qualifying member
		    				// ends the walk.
		    				currentIncludeInAutocomplete = includeInAutocomplete("Module", moduleMember, userContext, includes);
		    				
		    				includes.put(moduleMember.getId(), String.valueOf(currentIncludeInAutocomplete));
		    				
		    				if(currentIncludeInAutocomplete) {
		    					
		    					includeInAutocomplete = true;
		    					
		    					break;
		    				}
		    			}
		    		}
	        	}
	    		
    		} else if(obj instanceof ModuleMember) {

    			ModuleMember moduleMember = (ModuleMember)obj;

    			if(moduleMember.getType().equals("Module")) {
    				
	    			try {
	    				
						Module module = siteManagment.getModuleFromId(moduleMember.getId());
		    			
		    			if(module != null) {
		    				
		    	        	String includesValue = (String) includes.get(module.getId());
		    	        	
		    	        	if(includesValue != null) {
		    	        		
		    	        		includeInAutocomplete = includesValue.equals("true");
		    	        	} else {
	    				
	    						includeInAutocomplete = includeInAutocomplete("Module", module, userContext, includes);
	    						// The answer is recorded under the member's id, the same id used
	    						// to fetch the module.
	    						includes.put(moduleMember.getId(), String.valueOf(includeInAutocomplete));
		    	        	}
		    			}						
					} catch (IOException e) {
						// Ignore
					}
				} else if(moduleMember.getType().equals("Log")) {
					
					includeInAutocomplete = includeInAutocomplete("Log", moduleMember, userContext, includes);
				}
    		}
    		
    	} else if(type.equals("MetaData")) {
    		
    		MetaData metaData = (MetaData)obj;

    		boolean currentIncludeInAutocomplete = false;
    		
			String[] moduleIds = siteManagment.getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Module");
    		if((moduleIds != null) && (moduleIds.length > 0)) {
    			
    			Module module = null;
    			
    			for(int i=0; i<moduleIds.length; i++) {
    				
	    			try {
	    				
		    			module = siteManagment.getModuleFromId(moduleIds[i]);
		    			
		    			if(module != null) {
		    				
		    	        	String includesValue = (String) includes.get(module.getId());
		    	        	
		    	        	if(includesValue != null) {
		    	        		
		    	        		includeInAutocomplete = includesValue.equals("true");
		    	        	} else {
		    	        		
			    				currentIncludeInAutocomplete = includeInAutocomplete("Module", module, userContext, includes);
			    				includes.put(module.getId(), String.valueOf(currentIncludeInAutocomplete));
			    				

			    				if(currentIncludeInAutocomplete) {
			    					
			    					includeInAutocomplete = true;
			    					
			    					break;
			    				}	        		
		    	        	}
		    			}
	    			} catch (IOException e) {
	    				// Ignore
	    			}
    			}
    		}
    		
    		if(!includeInAutocomplete) {

    			// Linked logs are checked only when no linked module qualified, and logs that fail
    			// to load are skipped.
    			String[] logIds = siteManagment.getMetaDataMgr().getXplgObjectIdsByMetaDataAndType(metaData.getId(), "Log");
        		if((logIds != null) && (logIds.length > 0)) {
        			
        			ModuleMember log = null;
        			
        			for(int i=0; i<logIds.length; i++) {
        				
    	    			try {
    		    				
		    				log = siteManagment.getModuleMember(logIds[i]);
		    			} catch (Exception e) {
		    				continue;
		    			}
    		    			
		    			if(log != null) {
		    				
		    				currentIncludeInAutocomplete = includeInAutocomplete("Log", log, userContext, includes);
			    				
		    				if(currentIncludeInAutocomplete) {
		    					
		    					includeInAutocomplete = true;
		    					
		    					break;
		    				}	        		
		    			}
        			}
        		}    			
    		}
    		
    	} else if(type.equals("Host")) {
    		
    		HostInfo hostInfo = (HostInfo)obj;
    		
    		boolean currentIncludeInAutocomplete = false;

    		List logIds = hostInfo.getLogIds();
    		if((logIds != null) && (logIds.size() > 0)) {
    			
    			ModuleMember log = null;
    			
    			for(int i=0; i<logIds.size(); i++) {
    				
	    			try {
	    				
		    			log = siteManagment.getModuleMember((String) logIds.get(i));
	    			} catch (Exception e) {
	    				continue;
	    			}
		    			
	    			if(log != null) {
	    				
	    				currentIncludeInAutocomplete = includeInAutocomplete("Log", log, userContext, includes);
	    				
	    				if(currentIncludeInAutocomplete) {
	    					
	    					includeInAutocomplete = true;
	    					
	    					break;
	    				}	        		
	    			}
    			}
    		}
    	}
    	
    	return includeInAutocomplete;
    }
    
    public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext) {
    	
    	return createAutoCompleteCache(session, userContext, null);
    }
    
    /**
     * Requests every list type for userContext. The optional owner context filters the history and
     * supplies the other lists.
     */
    public static HashMap createAutoCompleteCache(HttpSession session, UserContext userContext, UserContext ownerUserContext) {
    
    	AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
    	autoCompleteCacheRequest.setUserContext(userContext);
    	autoCompleteCacheRequest.setOwnerUserContext(ownerUserContext);
    	autoCompleteCacheRequest.setIncludeSearchHistory(true);
    	autoCompleteCacheRequest.setIncludeSavedSearches(true);
    	autoCompleteCacheRequest.setIncludeLogs(true);
    	autoCompleteCacheRequest.setIncludeFolders(true);
    	autoCompleteCacheRequest.setIncludeApplications(true);
    	autoCompleteCacheRequest.setIncludeServers(true);
    	
    	return createAutoCompleteCache(session, autoCompleteCacheRequest);
    }
    
    /**
     * Builds fresh lists and merges them into the session's cache map, replacing entries of the
     * same types and keeping the others; the map is stored back only if it holds something.
     * Returns null when the property zalmerio.eye.search.ui.useAutoCompelteCache is false;
     * getAutoCompleteString reads the separate key zalmerio.eye.search.ui.useAutoCompleteCache.
     */
    public static HashMap createAutoCompleteCache(HttpSession session, AutoCompleteCacheRequest autoCompleteCacheRequest) {

    	HashMap autoCompelteCache = null;
    	
		boolean useAutoCompelteCache = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.ui.useAutoCompelteCache",true);
		
		if(useAutoCompelteCache) {
    	
	    	HashMap tmp = createAutoCompleteCache(autoCompleteCacheRequest);
	    	
	    	autoCompelteCache = (HashMap) session.getAttribute(AUTO_COMPLETE_CACHE);
	    	if(autoCompelteCache == null) {
	    		
	    		autoCompelteCache = new HashMap();
	    	}
	    	
	    	if(autoCompelteCache != null) {
	    		
		    	if(tmp != null) {
		    	
		    		autoCompelteCache.putAll(tmp);
		    	}
		    	
		    	if(autoCompelteCache.size() > 0) {
		    	
		    		session.setAttribute(AUTO_COMPLETE_CACHE, autoCompelteCache);
		    	}
	    	}
		}

    	return autoCompelteCache;
    }
    
    /**
     * Returns the list unchanged for a null or admin owner or a null list. Otherwise it keeps only
     * the entries whose search term SearchUtil parses for the owner without an error message.
     */
    private static List getSearchHistoryListByOwner(List searchHistoryList, UserContext ownerUserContext) {
		
    	if((ownerUserContext == null) || ownerUserContext.isAdmin() || (searchHistoryList == null)) {
    		
    		return searchHistoryList;
    	}
    	
    	List result = new ArrayList();

    	SearchHistory searchHistory = null;
    	String searchTerm = null;
    	SearchQueryParseResponse response = null;
    	
    	for(int i=0; i<searchHistoryList.size(); i++) {
    		
    		searchHistory = (SearchHistory)searchHistoryList.get(i);
    		
    		searchTerm = searchHistory.getSearchTerm();
    		
        	response = SearchUtil.getSearchQueryParseResponse(ownerUserContext, searchTerm);
        	
        	if((response != null) && (response.getErrorMessage() == null)) {
        		
        		result.add(searchHistory);
        	}
    	}

		return result;			
    }
    
	/**
	 * Builds a map with one AutoCompleteCacheObject for each requested, non-empty list. History is
	 * read for the user context and, when an owner is set, filtered to terms valid for the owner.
	 * Saved searches, logs, folders, applications and servers are read for the owner when one is
	 * set, otherwise for the user.
	 */
	public static HashMap createAutoCompleteCache(AutoCompleteCacheRequest request) {

		HashMap autoCompleteCache = new HashMap();
	
		if(request.isIncludeSearchHistory()) {
		
			UserContext userContext = request.getUserContext();
			
			SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
			
			List searchHistoryList = searchHistoryManager.getSearchHistoryList(userContext);

        	if((searchHistoryList != null) && (searchHistoryList.size() > 0)) {

        		if(request.getOwnerUserContext() != null) {
        		
        			searchHistoryList = getSearchHistoryListByOwner(searchHistoryList, request.getOwnerUserContext());
        		}
        		
        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SEARCH_HISTORY, searchHistoryList);
        	}				
		}
	
		if(request.isIncludeSavedSearches()) {
			
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
			
			SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
			
			List savedSearchesList = searchHistoryManager.getSavedSearchesList(userContext);

        	if((savedSearchesList != null) && (savedSearchesList.size() > 0)) {

        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SAVED_SEARCHES, savedSearchesList);
        	}				
		}
	
		if(request.isIncludeLogs()) {
			
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
	
			List logsList = getLogsAutoCompleteList(userContext, new HashSet());

        	if((logsList != null) && (logsList.size() > 0)) {

        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_LOGS, logsList);
        	}				
		}
		
		if(request.isIncludeFolders()) {
			
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
	
			List foldersList = getModulesAutoCompleteList(userContext, new HashSet());

        	if((foldersList != null) && (foldersList.size() > 0)) {

        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_FOLDERS, foldersList);
        	}				
		}
		
		if(request.isIncludeApplications()) {
			
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
	
			List applicationsList = getMetaDatasAutoCompleteList(userContext, new HashSet());

        	if((applicationsList != null) && (applicationsList.size() > 0)) {

        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_APPLICATIONS, applicationsList);
        	}				
		}
		
		if(request.isIncludeServers()) {
			
			UserContext userContext = request.getOwnerUserContext() == null ? request.getUserContext() : request.getOwnerUserContext();
	
			List serversList = getHostsAutoCompleteList(userContext, new HashSet());

        	if((serversList != null) && (serversList.size() > 0)) {

        		addAutoCompleteCacheObject(autoCompleteCache, AUTO_COMPLETE_CACHE_SERVERS, serversList);
        	}				
		}
	
		return autoCompleteCache;		
	}
	
	/**
	 * Wraps the list with its type and the current time as its last-updated stamp, replacing any
	 * earlier entry of that type. A null cache is left untouched.
	 */
	private static void addAutoCompleteCacheObject(HashMap autoCompleteCache, String type, List autoCompleteCacheList) {
		
		if(autoCompleteCache == null) {
			
			return;
		}
		
		AutoCompleteCacheObject obj = new AutoCompleteCacheObject();
		obj.setType(type);
		obj.setLastUpdated(System.currentTimeMillis());
		obj.setAutoCompleteList(autoCompleteCacheList);
	
		autoCompleteCache.put(type, obj);		
	}
   
	/**
	 * Returns the cached list for a type, or null when the cache or entry is missing. An entry
	 * older than its type's configured period (by default 15 minutes for history and saved
	 * searches, 5 for the name lists) is rebuilt through createAutoCompleteCache for userContext
	 * only. If the rebuild yields nothing for the type, the old list is returned and keeps its old
	 * stamp, so it is tried again on the next call.
	 */
	public static List getAutoCompleteListFromCache(HashMap autoCompleteCache, String type, UserContext userContext) {
		
		if(autoCompleteCache == null) {
			
			return null;
		}
		
		List autoCompleteList = null;
		
		AutoCompleteCacheObject obj = (AutoCompleteCacheObject) autoCompleteCache.get(type);
		
		if(obj != null) {
		
			long lastUpdated = obj.getLastUpdated();
			
			long autoCompleteCacheExpirationPeriod = -1;
			
			// The expiration periods are read from configuration on every call.
			long autoCompleteCacheExpirationPeriodDefault = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.default",15 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodSearchHistory = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.searchHistory",15 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodSavedSearches = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.savedSearches",15 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodLogs = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.logs",5 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodFolders = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.folders",5 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodApplications = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.applications",5 * 60 * 1000);
			long autoCompleteCacheExpirationPeriodServers = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.autoCompleteCacheExpirationPeriod.servers",5 * 60 * 1000);

			if(type.equals(AUTO_COMPLETE_CACHE_SEARCH_HISTORY)) {

				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodSearchHistory;
			} else if(type.equals(AUTO_COMPLETE_CACHE_SAVED_SEARCHES)) {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodSavedSearches;
			} else if(type.equals(AUTO_COMPLETE_CACHE_LOGS)) {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodLogs;
			} else if(type.equals(AUTO_COMPLETE_CACHE_FOLDERS)) {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodFolders;
			} else if(type.equals(AUTO_COMPLETE_CACHE_APPLICATIONS)) {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodApplications;
			} else if(type.equals(AUTO_COMPLETE_CACHE_SERVERS)) {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodServers;
			} else {
				
				autoCompleteCacheExpirationPeriod = autoCompleteCacheExpirationPeriodDefault;
			}
			
			if((System.currentTimeMillis() - lastUpdated) > autoCompleteCacheExpirationPeriod) {
				
	    		AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
	    		autoCompleteCacheRequest.setUserContext(userContext);

				if(type.equals(AUTO_COMPLETE_CACHE_SEARCH_HISTORY)) {

					autoCompleteCacheRequest.setIncludeSearchHistory(true);
				} else if(type.equals(AUTO_COMPLETE_CACHE_SAVED_SEARCHES)) {
					
					autoCompleteCacheRequest.setIncludeSavedSearches(true);
				} else if(type.equals(AUTO_COMPLETE_CACHE_LOGS)) {
					
					autoCompleteCacheRequest.setIncludeLogs(true);
				} else if(type.equals(AUTO_COMPLETE_CACHE_FOLDERS)) {
					
					autoCompleteCacheRequest.setIncludeFolders(true);
				} else if(type.equals(AUTO_COMPLETE_CACHE_APPLICATIONS)) {
					
					autoCompleteCacheRequest.setIncludeApplications(true);
				} else if(type.equals(AUTO_COMPLETE_CACHE_SERVERS)) {
					
					autoCompleteCacheRequest.setIncludeServers(true);
				}
	    		
				HashMap tmpAutoCompleteCache = createAutoCompleteCache(autoCompleteCacheRequest);
				
				if((tmpAutoCompleteCache != null) && (tmpAutoCompleteCache.size() > 0)) {

					obj = (AutoCompleteCacheObject) tmpAutoCompleteCache.get(type); 

					if(obj != null) {
						
						autoCompleteCache.put(type, obj);					
					}					
				}				
			}
			
			if(obj != null) {
				
				autoCompleteList = obj.getAutoCompleteList();
			}
		}
		
		return autoCompleteList;
	}
	
	public static void main(String[] args) {
	}

	/**
	 * Shortens a column value containing SEARCH_AND_FILTER_COLOR highlight spans to one snippet
	 * per highlight. Each snippet holds the highlight markup plus up to NUMBER_OF_PADDING_CHARS of
	 * context on each side, stretched to whole words and stopped at newlines; snippets are joined
	 * with '...'. If the first snippet does not start at the beginning, getPaddingString's start
	 * of the value goes in front. A value without highlights becomes just its beginning. An
	 * out-of-range index or any exception logs an error and returns the value unchanged.
	 */
	public static String getShortColumn(String value) {
		
		StringBuffer result = new StringBuffer();
		
		String tmp = value;
		String beforeTmp = null;
		
		try {
			
			int index = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
			
			if(index != -1) {
				
				int firstBeforeIndex = -1;
				
				while(index != -1) {
					
					StringBuffer beforeStrBuffer = new StringBuffer();
					
					int beginIndex = index;
					int origBeginIndex = beginIndex;
					
					// Walk back to the previous space so the word the highlight is attached to
					// stays whole; these characters start the before text.
					while((beginIndex > 0) && (tmp.charAt(beginIndex - 1) != ' ')) {
						
						beginIndex--;
						
						beforeStrBuffer.insert(0, tmp.charAt(beginIndex));
					}
						
					beforeTmp = "";
					
					if((beginIndex < 0) || (beginIndex >= tmp.length())) {
						
						log.error("Failed to get short column value of string " + value);
						
						return value;
					}
					beforeTmp = tmp.substring(0, beginIndex);
					
					int prevBeginIndex = beforeTmp.lastIndexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
					
					int prevBeginKnowledgeIndex = beforeTmp.lastIndexOf("<span class=\"KNOWLEDGE_");
					int prevEndIndex = beforeTmp.lastIndexOf("</span>");
					
					// If a KNOWLEDGE_ span opened after the last highlight span and before this
					// word is still open, the before text is widened back to its opening tag,
					// keeping that tag together with its closing one.
					if((prevEndIndex == -1 || prevEndIndex < prevBeginKnowledgeIndex) && prevBeginKnowledgeIndex > prevBeginIndex) {
						
						if((prevBeginKnowledgeIndex < 0 || prevBeginKnowledgeIndex > beginIndex) || (beginIndex >= tmp.length())) {
					
							log.error("Failed to get short column value of string " + value);
					
							return value;
						}
						
						beforeStrBuffer.insert(0, tmp.substring(prevBeginKnowledgeIndex, beginIndex));
						beginIndex = prevBeginKnowledgeIndex;
					}
					
					StringBuffer afterStrBuffer = new StringBuffer();
					
					// The highlight ends at its first closing tag. If another closing tag comes
					// before the next highlight opens, the end moves past that one too, closing a
					// span opened in front.
					int endIndex = tmp.indexOf("</span>", origBeginIndex);
					endIndex += "</span>".length();  

					int nextBeginIndex = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">", endIndex);
					int nextEndIndex = tmp.indexOf("</span>", endIndex);
					if((nextEndIndex != -1) && ((nextEndIndex < nextBeginIndex) || nextBeginIndex == -1)) {
						
						endIndex = nextEndIndex + "</span>".length();
					}

					int origEndIndex = endIndex;

					// Then the rest of the word after the highlight, up to a space, stopping one
					// character short of the end of the string.
					while((endIndex < (tmp.length()) - 1) && (tmp.charAt(endIndex) != ' ')) {
						
						afterStrBuffer.append(tmp.charAt(endIndex));
						
						endIndex++;
					}
					
						
					String beforeStr = "";
					
					if((beginIndex < 0) || (beginIndex >= tmp.length())) {
						
						log.error("Failed to get short column value of string " + value);
						
						return value;
					}
					
					beforeStr = tmp.substring(0, beginIndex);
					
					int beforeIndex = beforeStr.length() - 1;
					
					if(beginIndex > 0) {
						
						// Before context: up to NUMBER_OF_PADDING_CHARS characters going
						// backwards, stopping at a newline; if the limit is reached first, the
						// walk continues to the start of that word.
						while((beforeIndex > 0) && (beforeStr.charAt(beforeIndex) != '\n') && 
							  (beforeStrBuffer.length() < NUMBER_OF_PADDING_CHARS)) {

							beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
							
							beforeIndex--;
						}
						
						if(beforeIndex > 0) {
						
							while((beforeIndex > 0) && (beforeStr.charAt(beforeIndex) != '\n') && (beforeStr.charAt(beforeIndex) != ' ')) {
	
								beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
		
								beforeIndex--;
							}
						} else {
							
							beforeStrBuffer.insert(0, beforeStr.charAt(beforeIndex));
						}
						
						if(result.length() == 0) {
							
							// Only the first snippet's start is kept, as the point up to which
							// getPaddingString shows the beginning of the value.
							firstBeforeIndex = beforeIndex;
						}
					} else {
						
						firstBeforeIndex = 0;
					}

					String afterStr = "";
					
					if((endIndex < 0) || (endIndex >= tmp.length())) {
						
						log.error("Failed to get short column value of string " + value);
						
						return value;
					}
					
					afterStr = tmp.substring(endIndex, tmp.length());
					
					int afterIndex = 0;
					
					if(endIndex < (tmp.length()) - 1) {
						
						// After context: up to the padding limit, stopping at a newline or at the
						// start of any <span, then continued to the end of the word.
						while((afterIndex < afterStr.length()) && (afterStr.charAt(afterIndex) != '\n') &&
								(afterIndex < afterStr.indexOf("<span", afterIndex) || afterStr.indexOf("<span", afterIndex) == -1) &&  
								(afterStrBuffer.length() < NUMBER_OF_PADDING_CHARS)) {

							afterStrBuffer.append(afterStr.charAt(afterIndex));
							
							afterIndex++;
						}
						
						if(afterIndex < afterStr.length()) {
						
							while((afterIndex < afterStr.length()) && (afterStr.charAt(afterIndex) != '\n') &&
									(afterIndex < afterStr.indexOf("<span", afterIndex) || afterStr.indexOf("<span", afterIndex) == -1) &&  
									(afterStr.charAt(afterIndex) != ' ')) {

								afterStrBuffer.append(afterStr.charAt(afterIndex));
		
								afterIndex++;
							}
						}
					}

					String before = beforeStrBuffer.toString();
					String inside = tmp.substring(origBeginIndex, origEndIndex);
					String after = afterStrBuffer.toString();
					
					// '...' goes before a snippet that is not the first and does not reach back to
					// the start, and after a snippet that stops before the end of the string.
					if(before.length() > 0) {
						
						if(beforeIndex > 0 && result.length() > 0) {
							
							result.append("...");
						}
						
						result.append(before);
					}
					
					result.append(inside);
					
					if(after.length() > 0) {
						
						result.append(after);
						
						if(endIndex < (tmp.length() - 1)) {
						
							result.append("...");
						}
					}
					
					if((endIndex < 0) || (endIndex >= tmp.length())) {
						
						log.error("Failed to get short column value of string " + value);
						
						return value;
					}
					
					// The next round continues after this snippet's word end; its indexes are
					// relative to this shortened string.
					tmp = tmp.substring(endIndex);
					
					index = tmp.indexOf("<span class=\"SEARCH_AND_FILTER_COLOR\">");
				}
				
				// firstBeforeIndex comes from the first round, when tmp was still the whole value,
				// so it indexes value directly.
				if(firstBeforeIndex > 0) {
					
					result.insert(0, getPaddingString(value, firstBeforeIndex));
				}
			} else {

				result.append(getPaddingString(value, value.length()));
			}
			
		} catch(Exception e) {
			
			String message = "Failed to get short column value";
			
			if(DO_PRINT_LONG_VALUE) {
				
				message += ", long value is:\n" + value;
			}
			
			log.error(message, e);
			
			return value;
		}

		return result.toString();
	}
	
	/**
	 * Returns the start of originalString up to referenceIndex: at most
	 * NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN characters, extended to the end of a cut word plus one
	 * space, with '...' when it still stops short. Example with the default 20 and 'abcdefghij
	 * klmnopqrstuvwxyz more' (32 characters, reference 32): 20 characters end inside the second
	 * word, which is completed with its space to index 28, giving 'abcdefghij klmnopqrstuvwxyz
	 * ...'.
	 */
	private static String getPaddingString(String originalString, int referenceIndex) {
		
		StringBuffer result = new StringBuffer();
		
		StringBuffer beginingBuffer = new StringBuffer();
		
		int beginingIndex = 0;
		
		while((beginingIndex < originalString.length()) && (beginingIndex < referenceIndex) && 
				(beginingBuffer.length() < NUMBER_OF_CHARS_IN_BEGINING_OF_COLUMN)) {
			
			beginingBuffer.append(originalString.charAt(beginingIndex));
			
			beginingIndex++;
		}

		if(beginingIndex < originalString.length()) {
			
			if(beginingIndex < referenceIndex) {

				while((beginingIndex < originalString.length()) && (originalString.charAt(beginingIndex) != '\n') &&
						(originalString.charAt(beginingIndex) != ' ')) {

					beginingBuffer.append(originalString.charAt(beginingIndex));

					beginingIndex++;
				}
				
				if((beginingIndex < originalString.length()) && (originalString.charAt(beginingIndex) == ' ')) {
					
					beginingBuffer.append(originalString.charAt(beginingIndex));
					
					beginingIndex++;
				}
			}
		}
			
		result.append(beginingBuffer.toString());
			
		if(beginingIndex < referenceIndex) {
			
			result.append("...");
		}
		
		return result.toString();
		
	}
	
	/**
	 * If the term starts with 'search.' in any case, the rest is used as a saved-search name for
	 * userContext. A found search replaces the term with its stored term and applies its fixed
	 * interval to the model: 'custom' sets a custom time filter from the saved DateFilter's min
	 * and max dates, and any other non-empty value sets that interval. Otherwise the term is
	 * returned unchanged; a null term throws NullPointerException.
	 */
	public static String updateModelBySavedSearch(String searchTerm, UserContext userContext, SearchModel model) {

        if((searchTerm.toLowerCase()).startsWith(SearchViewHelper.AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX)) {
        	
        	String searchName = searchTerm.substring(SearchViewHelper.AUTO_COMPLETE_DATA_SAVED_SEARCH_PREFIX.length());
        	
        	if(searchName.length() > 0) {
        		
        		SearchHistoryManager searchHistoryManager = SearchHistoryManager.getInstance();
        		
        		SavedSearch savedSearch = searchHistoryManager.getSavedSearch(userContext, null, searchName, false);
        		
        		if(savedSearch != null) {
        			
        			searchTerm = savedSearch.getSearchTerm();
        			
                    String fixedInterval = savedSearch.getFixedInterval();
                    
                	if(fixedInterval != null && fixedInterval.length() > 0) {
                		
                		if(fixedInterval.equals("custom")) {
                    		// expecting time filter
                    		DateFilter timeFilter = savedSearch.getTimeFilter();
                    		if(timeFilter != null) {
                    			
                            	model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate(), true); 
                    		}
                    	}
                    	else {
            
                        	model.setFixedInterval(fixedInterval, true);
                    	}
                	}        			
        		}
        	}
        }
		
		return searchTerm;
	}
}
