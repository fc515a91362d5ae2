/*
 * Keeps several xy sub-plots on one shared domain axis and passes a zoom-in url generator down to
 * them. Each CustomXYPlot sub-plot then adds its own zoom areas.
 */
package zalmerio.eye.site.ui.charts;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;

/**
 * Several xy plots sharing one (time) domain axis.
 */
public class CustomCombinedDomainXYPlot extends CombinedDomainXYPlot {

	private static final long serialVersionUID = -7290185286893456152L;

	protected ZoomInURLGenerator zoomInUrlGenerator = null;

	public CustomCombinedDomainXYPlot(ValueAxis domainAxis) {
		super(domainAxis);
	}

	public ZoomInURLGenerator getZoomInUrlGenerator() {
		return zoomInUrlGenerator;
	}

	/**
	 * The zoom-in (and previous/next) areas are drawn by each sub-plot that is a CustomXYPlot
	 */
	public void setZoomInUrlGenerator(ZoomInURLGenerator zoomInUrlGenerator) {
		this.zoomInUrlGenerator = zoomInUrlGenerator;
		// The generator reaches only the sub-plots added before this call. A sub-plot added later
		// keeps whatever generator it had, and sub-plots of other types are skipped.
		java.util.List plots = getSubplots();
		for (int i = 0; i < plots.size(); i++) {
			if (plots.get(i) instanceof CustomXYPlot) {
				((CustomXYPlot)plots.get(i)).setZoomInUrlGenerator(zoomInUrlGenerator);
			}
		}
	}
}
