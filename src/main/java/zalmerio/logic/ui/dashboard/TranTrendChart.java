/*
 * Draws a line chart of transaction and error counts over the last hour in six ten-minute windows,
 * saves it as a 300 by 300 PNG in the site's temp directory and returns the web path of that
 * image. The no-argument generateImage builds the dataset through createLineDataset, which asks
 * the DbTransactionHandler for counts by state code in each window, then styles the chart and
 * writes it with the inherited generateImageToLocation. The overload taking start and end returns
 * an empty string.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TranTrendChart extends OnlineChartGenerator {

    DbTransactionHandler handler = null;

    TransactionStatisticsModel statmodel = null;

    public TranTrendChart(DbTransactionHandler dbHandler, TransactionStatisticsModel statModel) {
        handler = dbHandler;
        statmodel = statModel;
    }

    public String generateImage(long start, long end) {
        return "";
    }

    public String generateImage() {
        return genLineChart();
    }

    private XYDataset createLineDataset() {

        // six ten-minute buckets going back from now

        long end = System.currentTimeMillis();

        // Window length in milliseconds: 10 * 60 * 1000 = 600000.
        long tenmin = 10 * 60 * 1000;

        int[] transactionCount = new int[6];
        int[] tranErrCount = new int[6];

        long start = end - tenmin;

        XYSeries series1 = new XYSeries("Error");

        XYSeries series2 = new XYSeries("Transactions");

        // Walks backward one window per pass: the first covers the ten minutes up to now, and
        // after six passes the windows span one hour with no gaps, each end equal to the previous
        // start.
        for (int i = 0; i < transactionCount.length; i++) {

            int lasten = handler.getCountForTransactionInState(start, end, 1);
            int online = handler.getCountForTransactionInState(start, end, 2);

            // Counts for state codes 1 and 2 are summed into one transaction total; state code 3
            // is counted separately as errors.
            transactionCount[i] = lasten + online;

            tranErrCount[i] = handler.getCountForTransactionInState(start, end, 3);

            // The x value is minutes back from now at the window's far edge: pass 0 gives 10 and
            // pass 5 gives 60, so the most recent window sits leftmost.
            double x = 10 * i + 10;

            series1.add(x, tranErrCount[i]);
            series2.add(x, transactionCount[i]);

            end = start;
            start -= tenmin;

        }

        XYSeriesCollection dataset = new XYSeriesCollection();
        // Error is added first, so it is series 0 and Transactions is series 1, which fixes their
        // default colours and legend order.
        dataset.addSeries(series1);
        dataset.addSeries(series2);

        return dataset;

    }

    private String genLineChart() {
        XYDataset dataset = createLineDataset();
        JFreeChart chart = ChartFactory.createXYLineChart("Transaction Trend (hour)", "Time", "Transaction", dataset,
                PlotOrientation.VERTICAL, true, true, false);

        chart.setBackgroundPaint(Color.white);
        LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(5.0D, 5.0D, 5D, 5D));
        plot.setBackgroundPaint(Color.white);

        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);

        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);

        // The lines are drawn by a StandardXYItemRenderer in place of the factory's renderer.
        StandardXYItemRenderer renderer = new StandardXYItemRenderer();
        plot.setRenderer(renderer);
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setBaseItemLabelsVisible(true);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the count axis from showing fractional steps.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // This later call wins, so the area around the plot ends up light gray while the plot
        // itself stays white.
        chart.setBackgroundPaint(Color.lightGray);

        ChartPanel chartPanel = new ChartPanel(chart);

        // The same generated name is used for the file on disk and for the returned web path, so
        // both refer to one image.
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        generateImageToLocation(chart, path, 300, 300);

        // The returned value is the HTTP path, not the file-system path the image was written to.
        path = Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;

        return path;
    }
}
