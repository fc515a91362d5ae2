package zalmerio.eye.site.ui.charts.view;

/**
 * The ZalmerioChartConstants holds various constants regarding the chart
 */
public class ZalmeRioChartConstants
{

	// datasets type
	public static final String DATASET_BAR_CHART = "bar";
	/**
	 * These dataset type values are the same strings as BAR_CHART and LINE_CHART.
	 */
	public static final String DATASET_LINE_CHART = "line";
	public static final String DATASET_AREA_CHART = "area";
	
	// chart types
	public static final String BAR_CHART = "bar";
	public static final String LINE_CHART = "line";
	/**
	 * Only an exact, case-sensitive match adds numVisibleLabels='12' in the flash builder.
	 */
	public static final String ZOOM_LINE_CHART = "zoomLine";
	public static final String XY_CHART = "xy";
	public static final String PIE_CHART = "pie";
	
	
	// view group types
	public static final String VIEW_GROUP_TYPE_SUMMARY = "summary";
	public static final String VIEW_GROUP_TYPE_SPLIT = "split";

}
