/*
 * Helpers for the station summary tasks. limitToStation narrows an aggregation conf to one
 * station's transactions before a task aggregates, and genPie draws a status runtime's summary as
 * a pie chart saved as a PNG under the site root. genPie builds the dataset from the runtime,
 * styles the plot with the given colours, writes the image through generateImageToLocation, and
 * returns the path relative to the site root. limitToStation swaps the conf's rule in place, so
 * its caller must put the returned rule back once aggregation ends.
 */
package zalmerio.ext.delek.stationReport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class DealSummarryReportHelper {
      protected  static Logger log = Logger.getLogger(DealSummarryReportHelper.class);
      static Class classRef ;

      /** The column of the transactions log that holds the station of each transaction. */
      public static final String STATION_COLUMN = "Station";

      /**
       * Limits the conf to the transactions of the station the task reports on: its report's id in
       * the Station column of the conf's log, on top of the conf's own rule (an AND rule).
       * @return the conf's own rule, to put back once aggregated
       */
      public static FilterCollection limitToStation(AggregationConf conf, ReportTask task) {
        // The station filter goes on a clone of the conf's rule, or on an empty collection when
        // the conf has none. The untouched original is what gets returned for restoring.
        FilterCollection rule = conf.getTimeRule();
        FilterCollection stationRule = rule == null ? new FilterCollection() : (FilterCollection)rule.clone();
        // The conf must be a LogAggregationConf. When no browsing manager is found for its log,
        // the conf is left as it was and no station limit applies.
        LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(((LogAggregationConf)conf).getLogId(), false, false, true);
        if (lbm == null)
          return rule;
        // The station is the id of the report that the task's sub-report belongs to. For a report
        // id of S12 the filter reads Station = "S12" and is built with the log's record mask.
        String station = task.getGenerator().getSubReport().getReport().getId();
        stationRule.addFilter(new QueryFilter(STATION_COLUMN + " = \"" + station + "\"", lbm.getRecordMask()));
        // The manager is used here only for its record mask, so it is disposed before the new rule
        // is set on the conf.
        lbm.dispose();
        conf.setTimeRule(stationRule);
        return rule;
      }

      public static String genPie(DealSummaryStatusSubReportRuntime runtime , Properties names ,
                                Color  bgColor,Color[] colors, int width, int hight) {


    // A missing background colour yields no chart, no file and a null path.
    if (bgColor == null)
      return null ;
     PieDataset dataset = createPieDataset(runtime,names);
    // create a chart...
    JFreeChart chart = ChartFactory.createPieChart("",dataset, false, false, false);
    chart.setBackgroundPaint(bgColor);

    PiePlot plot = (PiePlot) chart.getPlot();
    plot.setBackgroundPaint(bgColor);
    plot.setBaseSectionOutlinePaint(bgColor);
    plot.setOutlinePaint(bgColor);
    plot.setSectionOutlinePaint(Color.BLACK);
    plot.setShadowPaint(bgColor);
    // Section i takes colors[i], so the array needs at least as many entries as the dataset has
    // sections.
    int count = dataset.getItemCount();
    for (int i = 0; i < count; i++){
      plot.setSectionPaint(i,colors[i]);
    }

    // The file is named by the current time in milliseconds, and the path returned is relative to
    // the site root.
    String name = System.currentTimeMillis()+".png";

    String path=Configuration.ZALMERIO_SITE_ROOT+"temp/images/"+name;

    generateImageToLocation(chart,path,width, hight);

        return "temp/images/"+name;
  }
  private static PieDataset createPieDataset(DealSummaryStatusSubReportRuntime runtime , Properties names) {
    Collection paradigmCollection =
        BrainConfigurationRepository.getRepository().getTransactionsParadigms();
    TransactionParadigm[] paradigms = (TransactionParadigm[]) paradigmCollection.toArray(new
        TransactionParadigm[paradigmCollection.size()]);

    String[] ids = new String[paradigms.length];
    for (int i = 0; i < paradigms.length; i++){
      ids[i] = paradigms[i].getId();
    }

    DefaultPieDataset dataset = new DefaultPieDataset();
    SummaryDealStatusInfo[] infos = runtime.getSummaryInfos();
    // the first entry is the total, it is not part of the pie
    for (int i = 0 ; i < infos.length; i++){
         if (i == 0)continue;
         String key = names.containsKey(infos[i].getKey())?names.getProperty(infos[i].getKey()) : infos[i].getKey();
         long longCount = infos[i].getCount();
         double doubleCount;
         // The long count is widened to double because the dataset holds Double values.
         doubleCount = longCount;
         dataset.setValue(key,  new Double(doubleCount) );
     }


    return dataset;
  }

    public static void generateImageToLocation(JFreeChart chart ,String fileStr,
                                                int width, int hight) {

        // The image is rendered before any file work and missing parent folders are created. A
        // write failure is only logged, so genPie still returns the path.
        BufferedImage image = chart.createBufferedImage(width, hight);
        try {
            File file = new File(fileStr);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();

            ImageIO.write(image, "png", file);
        }catch(Exception e){
            log.error("Failed to generateImageToLocation to "+fileStr);
        }
    }


}
