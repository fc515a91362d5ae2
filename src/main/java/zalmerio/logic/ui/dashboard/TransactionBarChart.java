/*
 * Shows the current count of online transactions as one horizontal 3D bar with no title, axis
 * labels, legend, tooltips or URLs, saves it as a 300 by 300 PNG in the site's temp directory and
 * returns the image's web path. The count fetched for the chart is also kept in the public field
 * count, so a caller can read the number after generating the image.
 */
package zalmerio.logic.ui.dashboard;

import java.awt.Color;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.ui.RectangleInsets;

import zalmerio.config.Configuration;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.util.TempHelper;

public class TransactionBarChart extends OnlineChartGenerator {

    DbTransactionHandler handler = null;

    public TransactionBarChart(DbTransactionHandler dbHandler) {
        handler = dbHandler;
    }

    public String generateImage(long start, long end) {
        return "";
    }

    public String generateImage() {
        return genBar();
    }

    public String genBar() {
        CategoryDataset dataset = createBar2Dataset();
        JFreeChart chart = ChartFactory.createStackedBarChart3D("", // Title
                "", // domain axis label
                "", // range axis label
                dataset, // data
                PlotOrientation.HORIZONTAL, // orientation
                false, // include legend
                false, // tooltips
                false // urls
                );

        // Zero insets let the single bar fill the image.
        chart.getPlot().setInsets(new RectangleInsets(0, 0, 0, 0));

        chart.setBackgroundPaint(Color.lightGray);

        ChartPanel chartPanel = new ChartPanel(chart);

        String name = TempHelper.getInstance().getTempImageFileName(".png");
        String path = Configuration.ZALMERIO_SITE_ROOT + "temp/" + name;

        generateImageToLocation(chart, path, 300, 300);

        path = Configuration.ZALMERIO_SITE_HTTP_PATH + "temp/" + name;

        return path;
    }

    private CategoryDataset createBar2Dataset() {

        count = handler.getCountForOnlineTransaction();

        // A one-by-one matrix holds one row and one column, so the chart has exactly one bar whose
        // length is the count.
        double[][] data = new double[][] { { count } };

        CategoryDataset dataset = DatasetUtilities.createCategoryDataset("", // row key prefix
                "", // column key prefix
                data);

        return dataset;
    }

    /**
     * Holds -1 until genBar has run; after that, the last count fetched from the handler.
     */
    public double count = -1;

}
