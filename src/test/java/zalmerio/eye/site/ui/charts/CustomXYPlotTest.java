package zalmerio.eye.site.ui.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomXYPlotTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void drawsPngWithZoomInAreasPerSlotInTheImageMap() throws Exception {
		System.setProperty("java.awt.headless", "true");
		long hour = 3600000L;
		long start = 1700000000000L - (1700000000000L % hour);
		XYSeries series = new XYSeries("events");
		for (int i = 0; i < 6; i++) {
			series.add(start + i * hour, i * 10);
		}
		CustomDateAxis timeAxis = new CustomDateAxis();
		timeAxis.setLowerBound(start);
		timeAxis.setUpperBound(start + 6 * hour);
		timeAxis.setStep(hour);
		CustomXYPlot plot = new CustomXYPlot(new XYSeriesCollection(series), timeAxis, new NumberAxis(""), new XYLineAndShapeRenderer());
		plot.setZoomInUrlGenerator(new ZoomInURLGenerator(7, true, true));
		JFreeChart chart = new JFreeChart("", plot);

		ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
		File png = new File(tmp.getRoot(), "chart.png");
		ChartUtilities.saveChartAsPNG(png, chart, 600, 250, info);
		assertTrue(png.length() > 0);

		String map = ChartUtilities.getImageMap("chartMap", info, new StandardToolTipTagFragmentGenerator(), new CustomURLTagFragmentGenerator());
		// one zoom-in area per hour slot, its href ending before the extra mouse attributes
		Matcher m = Pattern.compile("href=\"javascript:zoomInGraph\\(this,(\\d+),(\\d+),7\\)\" onMouseOver=").matcher(map);
		int slots = 0;
		while (m.find()) {
			assertEquals(hour, Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)));
			slots++;
		}
		assertEquals(6, slots);
		assertTrue(map.contains("href=\"javascript:nextGraphTime(7)\""));
		assertTrue(map.contains("href=\"javascript:previousGraphTime(7)\""));
	}

	@Test
	public void slotEndFollowsTheStepAndStopsAtTheUpperBound() {
		CustomDateAxis axis = new CustomDateAxis();
		axis.setLowerBound(0);
		axis.setUpperBound(250);
		axis.setStep(100);
		assertEquals(200, axis.getEndTimeForSlot(150));
		assertEquals(250, axis.getEndTimeForSlot(230));
		// outside the axis range the time is returned as is
		assertEquals(300, axis.getEndTimeForSlot(300));
	}

	@Test
	public void symbolAxisWithSymbolPaintsDrawsItsLabelBesideItsTickLabels() {
		System.setProperty("java.awt.headless", "true");
		Graphics2D g2 = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
		Rectangle2D area = new Rectangle2D.Double(80, 10, 210, 180);
		double[] cursors = new double[2];
		for (int i = 0; i < 2; i++) {
			CustomSymbolTickUnit axis = new CustomSymbolTickUnit("Risk", new String[] { "low", "medium", "high" });
			axis.setRange(0, 2);
			axis.setGridBandsVisible(false);
			axis.setSymbolsPaint(i == 0 ? null : new Paint[] { Color.GREEN, Color.ORANGE, Color.RED });
			cursors[i] = axis.draw(g2, 80, area, area, RectangleEdge.LEFT, null).getCursor();
		}
		// the same room for the tick labels whether they are drawn in one paint or in each symbol's
		assertEquals(cursors[0], cursors[1], 0.01);
	}
}
