/*
 * Renders report charts with JFreeChart and writes them as PNG files. genSrcIPsBar, genDstIPsBar
 * and genLineGraph each build a dataset from a runtime object and style a chart. They save it in
 * the site root's temp/images folder under a millisecond-timestamp file name and return the path
 * relative to the site root. genPie does the same, except it returns null without drawing when
 * bgColor is null. The datasets are source or destination IP totals for the bars, per-case totals
 * for the pie, and per-hour totals for the line graph. genBar0, called from main, renders fixed
 * sample data to bar.png in the working directory.
 */
package zalmerio.ext.tehila.reports;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Hour;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;

public class TehilaReportHelper
{

	/**
	 * Returns null, without drawing, when bgColor is null. Otherwise it writes a PNG under
	 * ZALMERIO_SITE_ROOT + "temp/images/" and returns the path relative to the site root.
	 */
	public static String genPie(TehilaSecurityCasesSubReportRuntime runtime,Color bgColor,Color[] sectionColors,int widthInbytes,int heightInbytes)
	{
		if(bgColor==null)
			return null;
		
		PieDataset dataset = createPieDataset(runtime);
		
		// create a chart...
		JFreeChart chart = ChartFactory.createPieChart("",dataset,false,false,false);
		
		
		chart.setBackgroundPaint(bgColor);
		
		PiePlot	plot = (PiePlot)chart.getPlot();
		
		plot.setBackgroundPaint(bgColor);
		plot.setBaseSectionOutlinePaint(bgColor);
		plot.setOutlinePaint(bgColor);
		// Sections get a black outline, while the remaining outlines and the shadow take the
		// background color and blend into it.
		plot.setSectionOutlinePaint(Color.BLACK);
		plot.setShadowPaint(bgColor);
		
		// Colors repeat when there are more cases than colors: with 3 colors, case 4 (index 3)
		// takes sectionColors[0]. An empty sectionColors array makes the modulo throw
		// ArithmeticException.
		int count = dataset.getItemCount();
		
		for (int i = 0 ; i < count ; i++)
		{
			plot.setSectionPaint(i,sectionColors[i%sectionColors.length]);
		}
		
		String tempName = System.currentTimeMillis() + ".png";
		
		String fullPath = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + tempName;
				
		generateImageToLocation(chart, fullPath, widthInbytes, heightInbytes);
		
		return "temp/images/" + tempName;
	}
	
	
	private static PieDataset createPieDataset(TehilaSecurityCasesSubReportRuntime runtime)
	{
		// Section order follows getSortedCase, and the labels are positional ("Case 1", "Case 2",
		// …). The same case can therefore get a different label if the sort order changes.
		List<TehilaCase> list = runtime.getSortedCase();
		DefaultPieDataset result = new DefaultPieDataset();
		
		for (int i = 0; i < list.size(); i++)
		{
			TehilaCase tcase = list.get(i);
							
			String sectionName = "Case " + (i + 1);
			CaseResult cRes = runtime.getCaseResult(tcase);	
			
			
			// A case without a result gets a zero-sized section instead of being left out, which
			// keeps the numbering aligned with the sorted list.
			long quota = cRes==null?0L:cRes.getTotal();
			double quotaD = quota;
			result.setValue(sectionName,new Double(quotaD));
		}
		
		return result;
	}
	
	
	public static String genSrcIPsBar(TehilaSecuirtyIPSubReportRuntime runtime,Color bgColor,Color[] seriveColors,int widthInbytes,int heightInbytes)
	{
		// The source and destination bar charts differ only in which IPsResult of the runtime
		// feeds the dataset.
		CategoryDataset dataset = createDataset(runtime.getSrcResult());
		JFreeChart chart = createChart(dataset,bgColor,seriveColors);
		
		// Replaces the white chart background set in createChart with bgColor; the plot background
		// was already set to bgColor there.
		chart.setBackgroundPaint(bgColor);
		
		String tempName = System.currentTimeMillis() + ".png";
		
		String fullPath = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + tempName;
		
		generateImageToLocation(chart, fullPath, widthInbytes, heightInbytes);
		
		return "temp/images/" + tempName;
	}
	
	
	public static String genDstIPsBar(TehilaSecuirtyIPSubReportRuntime runtime,Color bgColor,Color[] seriveColors,int widthInbytes,int heightInbytes)
	{
		CategoryDataset dataset = createDataset(runtime.getDstResult());
		JFreeChart chart = createChart(dataset,bgColor,seriveColors);
		
		chart.setBackgroundPaint(bgColor);
		
		String tempName = System.currentTimeMillis() + ".png";
		
		String fullPath = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + tempName;
				
		generateImageToLocation(chart, fullPath, widthInbytes, heightInbytes);
		
		return "temp/images/" + tempName;
	}
	
	
	public static String genBar0()
	{
		CategoryDataset dataset = createDataset0();
		Color[] seriveColors = new Color[]{Color.blue,Color.green,Color.red};
		
		JFreeChart chart = createChart(dataset,Color.WHITE,seriveColors);
		
		// The chart background is light gray here, replacing the white set in createChart, while
		// the plot area stays white.
		chart.setBackgroundPaint(Color.lightGray);
		
		String tempName = "bar.png";
		
		// The file is written relative to the process working directory, not under the site root.
		String fullPath = tempName;
		
		generateImageToLocation(chart, fullPath, 300, 300);
			
		return tempName;
	}

	
	public static String genLineGraph(TehilaSecurityCasesSubReportRuntime runtime,Color bgColor,Color[] seriveColors,int widthInbytes,int heightInbytes)
	{
		LineDatasetInfo datasetInfo = createLineDataset(runtime);
		JFreeChart chart = createLineChart(datasetInfo,bgColor,seriveColors);
		
		chart.setBackgroundPaint(bgColor);
		
		String tempName = System.currentTimeMillis() + ".png";
		
		String fullPath = Configuration.ZALMERIO_SITE_ROOT + "temp/images/" + tempName;
				
		generateImageToLocation(chart, fullPath, widthInbytes, heightInbytes);
		
		return "temp/images/" + tempName;
	}
	
	
	////////////////
	// Helpers
	///////////////

	
	private static CategoryDataset createDataset(IPsResult ipsResults)
	{
		// The IP array must already be set; a null array throws at ipResult.length.
		IPResult[] ipResult = ipsResults.getIpsResults();
		
	    // create the dataset...
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();
	    
	    for(int i=0;i<ipResult.length; i++)
	    {
	    	 // Each IP becomes its own row (series) under a single column with an empty name. All
	    	 // bars therefore share one category, and the legend, not the axis, names the IPs. An
	    	 // IP that repeats in the array replaces its earlier value.
	    	 dataset.addValue(ipResult[i].getTotal(),ipResult[i].getIp(),"");
	    }

	    return dataset;
	}
	
	private static CategoryDataset createDataset0()
	{
		// Fixed sample labels and counts are paired by index, so the two arrays must stay the same
		// length.
		String[] strings = new String[]{"10.0.0.1","10.0.0.2","10.0.0.3","10.0.0.4","10.0.0.5","10.0.0.6","10.0.0.7","10.0.0.8","10.0.0.9","10.0.0.10"};
		double[] vals = new double[]{85,70,62,58,50,44,30,26,15,10};
		
	    // create the dataset...
	    DefaultCategoryDataset dataset = new DefaultCategoryDataset();

	    for(int i=0;i<vals.length; i++)
	    {
	    	 dataset.addValue(vals[i],strings[i],"");
	    }

	    return dataset;
	}
	
	
	/**
	 * create a chart
	 */
	private static JFreeChart createChart(CategoryDataset dataset,Color bgColor,Color[] seriveColors)
	{
		
		// create the chart...
	    JFreeChart chart = ChartFactory.createBarChart3D(
	        "",       // chart title
	        "IP",               // domain axis label
	        "",                  // range axis label
	        dataset,                  // data
	        PlotOrientation.VERTICAL, // orientation
	        true,                     // include legend
	        false,                     // tool tips
	        false                     // urls
	    );

	    
	    // NOW DO SOME OPTIONAL CUSTOMISATION OF THE CHART...
	    chart.setBackgroundPaint(Color.white);
	    
	    
	    // get a reference to the plot for further customisation...
	    CategoryPlot plot = chart.getCategoryPlot();
	    // Only the plot area takes bgColor; the outer chart background is set to white above.
	    plot.setBackgroundPaint(bgColor);
	    
	    plot.setDomainGridlinePaint(Color.BLACK);
	    plot.setRangeGridlinePaint(Color.BLACK);
	    
	    NumberAxis3D axis = (NumberAxis3D) plot.getRangeAxis();
	    // Integer tick units keep the count axis from showing fractional ticks.
	    axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	    plot.setRangeCrosshairVisible(false);
	    
	    BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();
	    
	    renderer.setDrawBarOutline(true);
	    // A zero item margin places the per-IP bars of the single category side by side with no
	    // gaps.
	    renderer.setItemMargin(0);
	    
	    renderer.setBaseOutlinePaint(Color.BLACK);
	    renderer.setOutlinePaint(Color.BLACK);
	   
	    for (int i = 0; i < dataset.getRowCount(); i++)
	    {
	    	 // Colors cycle per series, which means per IP, because createDataset makes one row
	    	 // per IP.
	    	 renderer.setSeriesPaint(i,seriveColors[i%seriveColors.length]);
	    }
	    
	 // OPTIONAL CUSTOMISATION COMPLETED.
	   
        CategoryAxis domainAxis = plot.getDomainAxis();
        
        // Category labels are tilted upward by pi/6, which is 30 degrees.
        domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6.0));
	    
	    return chart;
	}
	
	/**
	 * create a chart
	 */
	private static JFreeChart createLineChart(LineDatasetInfo datasetInfo,Color bgColor,Color[] seriveColors)
	{
		
		// create the chart...
	    JFreeChart chart = ChartFactory.createTimeSeriesChart(
	    	"Disrtribution over time",       // chart title
	        "Time (Hours)",               // domain axis label
	        "Occerences",                  // range axis label
	        datasetInfo.dataset,                  // data
	        true,                     // include legend
	        false,                     // tool tips
	        false                     // urls
	    );

	    
	    // NOW DO SOME OPTIONAL CUSTOMISATION OF THE CHART...
	    chart.setBackgroundPaint(Color.white);

	    // The legend, with one entry per case series, is forced to be visible.
	    LegendTitle l = chart.getLegend(); 
	    l.setVisible(true);	    

	    
	    // get a reference to the plot for further customisation...
	    XYPlot plot = chart.getXYPlot();
	    plot.setBackgroundPaint(Color.white);

	    plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
	     

	    plot.setDomainGridlinePaint(Color.DARK_GRAY);
	    plot.setRangeGridlinePaint(Color.DARK_GRAY);

	    // Both crosshairs snap to the nearest data point rather than following the cursor freely.
	    plot.setDomainCrosshairLockedOnData(true);
	    plot.setDomainCrosshairVisible(true);
	    plot.setRangeCrosshairLockedOnData(true);
	    plot.setRangeCrosshairVisible(true);
	    
	    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
	    
	    renderer.setShapesFilled(true);
	    
	    renderer.setItemLabelsVisible(true);
	    // Item labels sit above each point, anchored at their bottom center and rotated by pi/4,
	    // which is 45 degrees.
	    ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE12,
	                                                TextAnchor.BOTTOM_CENTER,
	                                                TextAnchor.CENTER, Math.PI / 4.0);
	    renderer.setPositiveItemLabelPosition(p);


	    NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
	
	    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
	    
	    
	    DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
	    dateAxis.setAutoTickUnitSelection(true);
	    // Ticks show only the hour of day, so points on different days share the same label.
	    dateAxis.setDateFormatOverride(new SimpleDateFormat("HH"));
	    
	    return chart;
	}
	
	private static LineDatasetInfo createLineDataset(TehilaSecurityCasesSubReportRuntime runtime)
	{
		List<TehilaCase> list = runtime.getSortedCase();
		
		long startTime = 0;
		long endTime = 0;
		
		TimeSeriesCollection lineSeries = new TimeSeriesCollection();
		TimeSeries[] series = new TimeSeries[list.size()]; 

		for (int i = 0; i < list.size(); i++)
		{
			TehilaCase tcase = list.get(i);
			
			String sectionName = "Case " + (i + 1);
		
			// Each series uses Hour periods, so totals are bucketed by hour. A second result in
			// the same hour makes add throw, and the catch below absorbs that.
			series[i] = new TimeSeries(sectionName,Hour.class);


			CaseResult[] cRes = runtime.getCaseResultHourly(tcase);
			
			boolean first = true;
			
			// A case with no hourly results is skipped entirely. Its series is never added and
			// gets no legend entry, although its "Case n" number is still used up.
			if(cRes==null)
				continue;
			
			for (int j = 0; j < cRes.length; j++)
			{
				// startTime keeps the earliest first-entry start across all cases, with 0 meaning
				// unset. For example, first entries at 1000 and 800 leave 800. Only each array's
				// first and last entries are compared, so the range is right only when the entries
				// are in time order.
				if(j==0 && (startTime==0 || cRes[j].getStartTime()<startTime))
				{
					startTime = cRes[j].getStartTime();
				}
				
				// endTime likewise keeps the latest end among the last entries of each case.
				if(j==cRes.length-1 && (endTime==0 || cRes[j].getEndTime()>endTime))
				{
					endTime = cRes[j].getEndTime();
				}

				try
				{
					series[i].add(new Hour(new Date(cRes[j].getStartTime())),cRes[j].getTotal());
				}
				catch (Exception e)
				{
					// only the first failure of each series is printed
					if(first)
					{
						e.printStackTrace();
						first = false;
					}
				}
			}

			lineSeries.addSeries(series[i]);
		}
		
		// Marks each value as an instant rather than a span, which affects how points are placed
		// along the time axis.
		lineSeries.setDomainIsPointsInTime(true);
		
		LineDatasetInfo result = new LineDatasetInfo();
		
		result.dataset = lineSeries;
		result.startTime = startTime;
		result.endTime = endTime;
		
		return result;
	}
	
	/**
	 * Bundles the time-series dataset with the overall start and end times found across cases.
	 * Both times stay 0 when no case had hourly results.
	 */
	static class LineDatasetInfo
	{
		long startTime;
		long endTime;
		XYDataset dataset;
	}
	
	
	public static void generateImageToLocation(JFreeChart chart,String floderStr,int width, int hight)
	{
		// The chart is rendered in memory first. An IOException on write is only printed, so the
		// gen methods still return a path even when no file was written.
		BufferedImage bufferedImage = chart.createBufferedImage(width,hight);
	
		try
		{
			File file = new File(floderStr);
			ImageIO.write(bufferedImage,"png",file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	

	public static void main(String[] args) throws Exception
	{	
		System.out.println(genBar0());
	}


}
