/*
 * Builds line charts of hourly transaction volume and failures, writes them as PNG images and
 * returns their web path. Each dataset builder walks back from end in one-hour windows and asks
 * the DbTransactionHandler for counts in states 1 and 2 (succeeded) and 3 (failed). Failures and
 * successes are plotted as two series against an hour counter where 1 is the newest hour. The
 * two-argument generateImage uses overall counts; the three-argument one uses per-id count maps
 * for a single transaction. Both chart methods apply the same styling and save into the site's
 * temp folder.
 */
package zalmerio.logic.ui.reports;

import java.awt.Color;
import java.util.Map;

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
import zalmerio.logic.ui.dashboard.OnlineChartGenerator;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * <p/>
 * This chart contructs a given transaction report
 */
public class TransactionReportChart extends OnlineChartGenerator {
    /**
     * Supplies every count plotted here; it must be non-null before either generateImage overload
     * with bounds is called.
     */
    DbTransactionHandler handler = null;
    TransactionStatisticsModel smodel = null;

    public TransactionReportChart(DbTransactionHandler hand, TransactionStatisticsModel smod) {
        handler = hand;
        smodel = smod;
    }

    @Override
    public String generateImage(long start, long end) {
        return genLineChart(start, end);

    }

    public String generateImage(String transactionPrdgm, long start, long end) {
        // The id goes straight into the per-id count queries, and every map they return must
        // contain it.
        return genLineChart(transactionPrdgm, start, end);
    }

    @Override
    public String generateImage() {
        // Returns an empty string instead of a path; no image is produced.
        return "";
    }

    /**
     * bullding chart from the given periodic counts
     */

    private XYDataset createLineDataset(long startBound, long end) {
        // One hour in milliseconds, which is the width of every plotted window.
        final long hour = 3600000;
        long start = end - hour;

        // Series order sets legend order: Error is series 0 and Transactions is series 1.
        final XYSeries series1 = new XYSeries("Error");
        final XYSeries series2 = new XYSeries("Transactions");

        int counter = 1;


        // With startBound 0 and end 10,800,000 this yields x = 1, 2, 3; start then becomes
        // -3,600,000 and end 0, which is not above startBound, so the loop ends.
        while (start >= startBound) {
            //getting the transaction execution stats (states 1 and 2 succeeded, 3 failed)

            long lasten = handler.getCountForTransactionInState(start, end, 1);
            long online = handler.getCountForTransactionInState(start, end, 2);
            long err = handler.getCountForTransactionInState(start, end, 3);
            series1.add(counter, err);
            // States 1 and 2 are summed, so 40 and 50 plot as 90 on Transactions at this x, beside
            // err on Error.
            series2.add(counter, lasten + online);

            counter++;
            // The old start becomes the next window's end, so the windows share boundaries.
            end = start;
            start -= hour;

            //handle the last entries
            if (start < 0 && end > startBound)
                start = startBound;

        }

        //error and active transactions
        final XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);
        dataset.addSeries(series2);

        return dataset;
    }

    //building a chart over all transactions
    private String genLineChart(long start, long end) {
        XYDataset dataset = createLineDataset(start, end);
        // create the chart...
        final JFreeChart chart = ChartFactory.createXYLineChart(
                "Transaction Graph", // chart title
                "Time (hours)", // x axis label
                "Transaction", // y axis label
                dataset, // data
                PlotOrientation.VERTICAL,
                true, // include legend
                true, // tooltips
                false // urls
        );

        // A later lightGray call replaces this, so only the plot area stays white.
        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
        final LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        final XYPlot plot = chart.getXYPlot();
        // Leaves a 5-unit gap between the axes and the plot area on every side.
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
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
        // Item labels are switched on with the renderer's default position, since none is set
        // here.
        renderer.setBaseItemLabelsVisible(true);

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // The counts are whole numbers, so integer tick units fit this axis.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);

        new ChartPanel(chart);

        // One name serves both the file written below and the web path returned.
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        generateImageToLocation(chart, path, 500, 500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
    }

    /**
     * Uses the same hourly windows as the overall builder, but makes three single-state queries
     * per hour for a one-element id array.
     */
    private XYDataset createLineDataset(String id, long startBound, long end) {
        final long hour = 3600000;
        long start = end - hour;

        final XYSeries series1 = new XYSeries("Error");
        final XYSeries series2 = new XYSeries("Transactions");
        Map map;

        int counter = 1;


        while (start >= startBound) {
            //getting the transaction execution stats (states 1 and 2 succeeded, 3 failed)

            map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id}, start, end, 1);
            // Unboxing needs an entry for id; a missing entry throws NullPointerException.
            int lasten = (Integer) map.get(id);
            map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id}, start, end, 2);
            int online = (Integer) map.get(id);
            map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{id}, start, end, 3);
            int err = (Integer) map.get(id);
            series1.add(counter, err);
            // Succeeded is state 1 plus state 2 for this id; failures go to the Error series.
            series2.add(counter, lasten + online);

            counter++;
            // Shift the window one hour back, reusing its start as the new end.
            end = start;
            start -= hour;

            //handle the last entries
            if (start < 0 && end > startBound)
                start = startBound;

        }

        //error and active transactions
        final XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);
        dataset.addSeries(series2);

        return dataset;
    }

    //building a chart for te given transaction
    private String genLineChart(String id, long start, long end) {
        // The title and series names match the overall chart, so the image itself does not show
        // the id.
        XYDataset dataset = createLineDataset(id, start, end);
        // create the chart...
        final JFreeChart chart = ChartFactory.createXYLineChart(
                "Transaction Graph", // chart title
                "Time (hours)", // x axis label
                "Transaction", // y axis label
                dataset, // data
                PlotOrientation.VERTICAL,
                true, // include legend
                true, // tooltips
                false // urls
        );

        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
        final LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        final XYPlot plot = chart.getXYPlot();
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setBackgroundPaint(Color.white);

        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);

        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);


        StandardXYItemRenderer renderer = new StandardXYItemRenderer();
        plot.setRenderer(renderer);
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setBaseItemLabelsVisible(true);

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);

        new ChartPanel(chart);

        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        // Writes a 500 by 500 PNG under the site root; the returned path points at the same name
        // under the HTTP root.
        generateImageToLocation(chart, path, 500, 500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
    }
}
