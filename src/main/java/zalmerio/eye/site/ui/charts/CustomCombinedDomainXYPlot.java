package zalmerio.eye.site.ui.charts;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;

/**
 * Several xy plots sharing one (time) domain axis.
 */
public class CustomCombinedDomainXYPlot extends CombinedDomainXYPlot {

	private static final long serialVersionUID = -7290185286893456152L;

	public CustomCombinedDomainXYPlot(ValueAxis domainAxis) {
		super(domainAxis);
	}
}
