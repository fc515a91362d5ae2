/*
 * Builds SLA line charts as PNG images and returns the web path at which each image can be
 * fetched. The public generateImage overloads choose either an all-transactions dataset or a
 * single-transaction dataset. Both datasets are built by walking back from end in one-hour windows
 * and asking the DbTransactionHandler for counts in states 1 and 2 (succeeded) and 3 (failed).
 * Each window's SLA level is 100 minus the rounded failure percentage, plotted against an hour
 * counter where 1 is the newest hour. The chart methods then style the plot, write the image into
 * the site's temp folder and return the matching HTTP path.
 */
package zalmerio.logic.ui.reports;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

import zalmerio.config.Configuration;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.ui.TransactionStatisticsModel;
import zalmerio.logic.ui.dashboard.OnlineChartGenerator;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

/**
 * <p/>
 * This chart contructs an SLA report
 */
public class TranSLAReportChart extends OnlineChartGenerator {
    /**
     * Source of every count these charts plot; the constructor sets it and both dataset builders
     * call it, so it must be non-null before any chart is generated.
     */
    DbTransactionHandler handler = null;
    TransactionStatisticsModel smodel = null;

    public TranSLAReportChart(DbTransactionHandler hand, TransactionStatisticsModel smod) {
        handler = hand;
        smodel = smod;
    }

    @Override
    public String generateImage(long start, long end) {
        // Both bounds are millisecond timestamps; end is the newest edge and start the oldest,
        // because the dataset is built by walking backwards from end.
        return genLineChart(start, end);

    }

    public String generateImage(String tranPrdgmId, long start, long end) {
        // Chart for one transaction paradigm id, whose name becomes the series label.
        return genSLATranLineChart(tranPrdgmId, start, end);
    }

    @Override
    public String generateImage() {
        // The no-argument form draws nothing and returns null, so callers get no image path from
        // it.
        return null;
    }

    /**
     * bullding chart from the given periodic counts
     */

    private XYDataset createLineDataset(long startBound, long end) {
        // One hour in milliseconds; every window is exactly this long, and the first one ends at
        // end.
        final long hour = 3600000;
        long start = end - hour;

        final XYSeries series1 = new XYSeries("SLA level");

        int counter = 1;


        // Walks back hour by hour and stops once a window would begin before startBound; with
        // startBound 1,000,000 and end 10,800,000 only the windows ending at 10,800,000 and
        // 7,200,000 are plotted, and the stretch from 1,000,000 to 3,600,000 is not.
        while (start >= startBound) {
            //getting the transaction execution stats (states 1 and 2 succeeded, 3 failed)

            int lasten = handler.getCountForTransactionInState(start, end, 1);
            int online = handler.getCountForTransactionInState(start, end, 2);
            long count = lasten + online;

            long err = handler.getCountForTransactionInState(start, end, 3);

            //getting the percentage
            double value = 0;

            // An hour with no transactions skips the division and keeps value 0, so it plots as a
            // full SLA of 100.
            if (count + err != 0) {
                // The cast keeps this from being integer division; 90 succeeded and 10 failed give
                // 10 / 100 = 0.1, which becomes 10 percent.
                value = ((double) err / (count + err));
                value = value * 100;
            }

            // Rounding happens before the inversion, so 1 failure out of 3 (33.33%) becomes 33 and
            // plots as 67.
            value = 100 - Math.round(value); //reverse it to show the SLA

            // x is the hour index, so a higher x means an older hour.
            series1.add(counter, value);


            counter++;
            // The old start becomes the new end, so neighbouring windows share a boundary and
            // leave no gap.
            end = start;
            start -= hour;

            //handle the last entries
            if (start < 0 && end > startBound)
                start = startBound;

        }

        final XYSeriesCollection dataset = new XYSeriesCollection();
        dataset.addSeries(series1);

        return dataset;
    }

    //building the SLA chart over all transactions
    private String genLineChart(long startBound, long end) {
        // The dataset holds a single series named SLA level.
        XYDataset dataset = createLineDataset(startBound, end);
        // create the chart...
        final JFreeChart chart = ChartFactory.createXYLineChart(
                "SLA Graph", // chart title
                "Time (hours)", // x axis label
                "SLA level", // y axis label
                dataset, // data
                PlotOrientation.VERTICAL,
                true, // include legend
                true, // tooltips
                false // urls
        );

        // A later lightGray call overrides this, so the outer background ends up light gray while
        // the plot area stays white.
        chart.setBackgroundPaint(Color.white);

        // get a reference to the plot for further customisation...
        final LegendTitle legend = chart.getLegend();
        legend.setVisible(true);

        final XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);

        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

        plot.setDomainGridlinePaint(Color.darkGray);
        plot.setRangeGridlinePaint(Color.darkGray);

        // Crosshairs snap to the nearest data item on both axes.
        plot.setDomainCrosshairLockedOnData(true);
        plot.setDomainCrosshairVisible(true);
        plot.setRangeCrosshairLockedOnData(true);
        plot.setRangeCrosshairVisible(true);


        // The lines are drawn by a StandardXYItemRenderer in place of the factory's renderer.
        StandardXYItemRenderer renderer = new StandardXYItemRenderer();
        plot.setRenderer(renderer);
        // Each hourly point is drawn as a filled marker with its value shown as a label.
        renderer.setBaseShapesVisible(true);
        renderer.setBaseShapesFilled(true);
        renderer.setBaseItemLabelsVisible(true);

        // Labels sit above the point (OUTSIDE12), are anchored at their bottom centre, and are
        // rotated 45 degrees (PI / 4) about their centre.
        final ItemLabelPosition p = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4.0
        );

        // Only the positive label position is set; SLA values here lie between 0 and 100.
        renderer.setPositiveItemLabelPosition(p);


        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the SLA axis on whole numbers, matching the rounded values.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);

        new ChartPanel(chart);

        // The same generated name is used for the file on disk and for the returned web path.
        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        // Writes a 500 by 500 image to the file-system path; the returned string swaps the site
        // root for the HTTP root but keeps the same temp/ name.
        generateImageToLocation(chart, path, 500, 500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;
    }

    //// Building charts for selected transactions


    private String genSLATranLineChart(String tranId, long startBound, long end) {
        // The layout matches the all-transactions chart, but the data comes from per-transaction
        // counts and the legend font is enlarged.
        XYDataset dataset = createTranSLALineDataset(tranId, startBound, end);
        // create the chart...
        final JFreeChart chart = ChartFactory.createXYLineChart(
                "Transaction SLA Graph", // chart title
                "Time (hours)", // x axis label
                "SLA level", // y axis label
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

        plot.setBackgroundPaint(Color.white);

        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));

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

        final ItemLabelPosition p = new ItemLabelPosition(
                ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, Math.PI / 4.0
        );

        renderer.setPositiveItemLabelPosition(p);


        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        chart.setBackgroundPaint(Color.lightGray);

        // Derives a 14-point version of the legend's current item font, keeping its other
        // attributes, and installs it on the legend.
        Font f = chart.getLegend().getItemFont();
        Map map = f.getAttributes();
        map.put(TextAttribute.SIZE, new Float(14));
        f = Font.getFont(map);

        chart.getLegend().setItemFont(f);


        new ChartPanel(chart);

        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        generateImageToLocation(chart, path, 500, 500);
        return Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;

    }

    /**
     * bullding chart from the given periodic counts
     */

    private XYDataset createTranSLALineDataset(String tranId, long startBound, long end) {
        final long hour = 3600000;
        long start = end - hour;
        // The handler takes an array of ids and answers with a map keyed by id; only this one id
        // is asked for.
        String[] ids = new String[]{tranId};

        Map lasten;
        Map online;
        Map errorMap;

        // The legend shows the paradigm's name, looked up once before the loop.
        final XYSeries series = new XYSeries(BrainConfigurationRepository.getRepository().getTransactionParadigmById(tranId).getName());


        int counter = 1;


        // Window walk and stopping rule are the same as in createLineDataset: whole hours back
        // from end until a window would start before startBound.
        while (start >= startBound) {
            //getting the transaction execution stats (states 1 and 2 succeeded, 3 failed)

            lasten = handler.getPeriodicTotalTrannsactionCountForState(ids, start, end, 1);
            online = handler.getPeriodicTotalTrannsactionCountForState(ids, start, end, 2);
            errorMap = handler.getPeriodicTotalTrannsactionCountForState(ids, start, end, 3);

            double tranCnt = 0, tranErr = 0;

            double value = 0;

            // Each map must hold an entry for tranId, because a missing entry unboxes null and
            // throws NullPointerException. The counts are doubles, so the division below is
            // floating-point.
            tranCnt = (Integer) lasten.get(tranId);
            tranCnt += (Integer) online.get(tranId);
            tranErr = (Integer) errorMap.get(tranId);

            if (tranCnt + tranErr != 0) {
                value = (tranErr / (tranCnt + tranErr));
                value = value * 100;
            }

            // Same inversion as the overall chart: 2 failures and 8 successes give 20 percent,
            // which plots as 80.
            value = 100 - Math.round(value); //reverse it to show the SLA


            series.add(counter, value);


            counter++;
            end = start;
            start -= hour;

            //handle the last entries
            if (start < 0 && end > startBound)
                start = startBound;

        }

        final XYSeriesCollection dataset = new XYSeriesCollection();

        dataset.addSeries(series);

        return dataset;
    }

}
