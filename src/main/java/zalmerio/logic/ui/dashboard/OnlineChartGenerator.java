/*
 * Shares the writing step of dashboard charts, while each subclass builds its own chart and
 * decides its file and HTTP path. Subclasses call generateImageToLocation with the built chart and
 * then return their path whether or not the write worked.
 */
package zalmerio.logic.ui.dashboard;

import java.io.File;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * Base of the dashboard and report charts: each draws its chart (over a time range, or over the
 * latest data) into a PNG image under the site's temp folder and gives its HTTP path.
 */
public abstract class OnlineChartGenerator {

	/**
	 * @return the HTTP path of the image of the latest data
	 */
	public abstract String generateImage();

	/**
	 * @return the HTTP path of the image of the time range
	 */
	public abstract String generateImage(long start, long end);

	/**
	 * Created per instance from getClass(), so log lines carry the concrete chart class.
	 */
	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Writes the chart as a PNG image. A failure is logged; the charts still return the path of the image.
	 */
	public void generateImageToLocation(JFreeChart chart, String fileStr, int width, int height) {
		try {
			File file = new File(fileStr);
			// A bare file name has no parent, so there is nothing to create.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			ChartUtilities.saveChartAsPNG(file, chart, width, height);
		} catch (Exception e) {
			log.error("Failed to create chart image " + fileStr, e);
		}
	}
}
