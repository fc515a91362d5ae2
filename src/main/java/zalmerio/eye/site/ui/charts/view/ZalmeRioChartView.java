package zalmerio.eye.site.ui.charts.view;

/**
 * The ZalmeRioChartView is the built view of a chart, as the client shows it (see the image and
 * flash views)
 */
public abstract class ZalmeRioChartView
{
	/**
	 * Returns the type of the builder that made the view (ZalmeRioChartBuilder.FLASH_BUILDER_TYPE or IMAGE_BUILDER_TYPE)
	 */
	public abstract String getType();
}
