package zalmerio.eye.site.ui.charts.view;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;

/**
 * The ZalmeRioChartBuilder build the chart view according to the requested type
 * of the client and the ChartQuery
 */
public abstract class ZalmeRioChartBuilder
{
	protected Logger log = Logger.getLogger(getClass());
	public static final String FLASH_BUILDER_TYPE = "flash";
	public static final String IMAGE_BUILDER_TYPE = "image";
	
	/**
	 * Read from configuration each time a builder is created. It defaults to empty, and then no
	 * paletteColors attribute is written.
	 */
	public final String chartDataItemsColors = Configuration.getInstance().getPropertiesManager().getProperty("widgets.charts.chartDataItemsColors" , "");

	
	public abstract ZalmeRioChartView createChartView(ZalmeRioChartQuery query);

}
