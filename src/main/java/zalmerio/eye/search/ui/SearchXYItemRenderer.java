/*
 * Renders search-graph points, choosing per point whether the search graph image is drawn.
 */
package zalmerio.eye.search.ui;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.urls.XYURLGenerator;

import zalmerio.eye.site.ui.charts.CustomXYItemRenderer;

/**
 * Renderer of the search graph: a point typed 0 or more in the types collection (a time slot
 * with hits) is drawn with the search graph image; a point typed -1 gets none.
 */
public class SearchXYItemRenderer extends CustomXYItemRenderer {

	private static final long serialVersionUID = -2271036318203532402L;

	public SearchXYItemRenderer(int type, XYToolTipGenerator toolTipGenerator, XYURLGenerator urlGenerator) {
		super(type, toolTipGenerator, urlGenerator);
	}

	/**
	 * Any negative type gives no image, not only -1. Every other point gets
	 * SEARCH_GRAPH_IAMGE_PATH.
	 */
	protected String getImagePath(int series, int item) {
		if (getPlotItemType(series, item) < 0) {
			return null;
		}
		return SearchViewHelper.SEARCH_GRAPH_IAMGE_PATH;
	}
}
