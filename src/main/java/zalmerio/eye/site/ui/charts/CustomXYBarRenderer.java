/*
 * Draws xy bars flat, with no gradient and no shadow, whichever constructor is used.
 */
package zalmerio.eye.site.ui.charts;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * A flat bar renderer (no gradient, no shadow) for the dashboard charts.
 */
public class CustomXYBarRenderer extends XYBarRenderer {

	private static final long serialVersionUID = 2271736281928157723L;

	public CustomXYBarRenderer() {
		super();
		// StandardXYBarPainter fills each bar with a single plain paint.
		setBarPainter(new StandardXYBarPainter());
		setShadowVisible(false);
	}

	public CustomXYBarRenderer(double margin) {
		// margin is passed straight to XYBarRenderer, which uses it to narrow each bar.
		super(margin);
		setBarPainter(new StandardXYBarPainter());
		setShadowVisible(false);
	}
}
