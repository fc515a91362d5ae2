/*
 * Runs one aggregation for each configured status key on one station and scales each sum by that
 * entry's factor. It reports the per-key counts and sums to the sub-report runtime behind a
 * leading total entry, together with an overall status. run drives the entries in order, and
 * createSummaryDealStatusInfo limits each conf to the station, aggregates and reads the totals.
 * stop can interrupt the aggregation in progress through the shared mgr field. Entries come from
 * addSummaryAggregation or setConfiguration, and getConfiguration writes them back along with the
 * factor attribute.
 */
package zalmerio.ext.delek.stationReport;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationConf;
import zalmerio.eye.data.aggregate.admin.AggregationConfBuilder;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.reports.tasks.ReportTask;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ui.aggregators.TransactionAggregationManager;
import zalmerio.logic.ui.aggregators.admin.RoutineAggregationConf;
import zalmerio.logic.ui.aggregators.admin.TransactionAggregationConf;

public class DealSummaryStatusReportTask extends ReportTask{
  public static final String SUMMARY_AGGREGATION = "SummaryAggregation";
  public static final String KEY_ATT = "key";
  public static final String PRODUCT_ATT = "product";

  protected ArrayList summaryAggregations = new ArrayList();

  protected TransactionAggregationManager mgr ;
  public DealSummaryStatusReportTask() {
  }

  public void run(JobStatus jobStatus) {

      DealSummaryStatusSubReportRuntime runtime = (DealSummaryStatusSubReportRuntime)getSubReportRuntime();
      // The total is added to the runtime before the per-key entries, so it sits first there,
      // which is the entry the pie dataset skips.
      SummaryDealStatusInfo totalInfo = new SummaryDealStatusInfo();
      totalInfo.setKey("total");
      SummaryDealStatusInfo[] statuses = new SummaryDealStatusInfo[summaryAggregations.size()];
      for (int i = 0 ; !isCanceled && i < summaryAggregations.size(); i++){
          SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
          statuses[i] = createSummaryDealStatusInfo(info);
          if (statuses[i] != null){
              // The total adds up the already scaled sums, so factors carry into it. For example,
              // sums of 100 and 40 with factors 1 and -1 give a total sum of 60.
              totalInfo.count+=statuses[i].count;
              totalInfo.sum+=statuses[i].sum;
          }
      }
      // The status is 1 unless an entry keyed NotValid, in any case, has a count above 0, which
      // makes it 2. A canceled run adds nothing to the runtime yet still sets status 1.
      int status = 1 ;
      if (!isCanceled){
          runtime.addSummaryDealInfo(totalInfo);
          for (int i = 0 ; i < statuses.length; i++){
              if (statuses[i] != null){
                  runtime.addSummaryDealInfo(statuses[i]);
                  if (statuses[i].key.equalsIgnoreCase("NotValid")){
                        if (statuses[i].count>0)
                            status = 2 ;
                  }
              }

          }
      }

      runtime.setStatus(status);
        mgr = null;

  }
  protected SummaryDealStatusInfo  createSummaryDealStatusInfo(SummaryAggsInfo aggInfo) {

      SummaryDealStatusInfo result = new SummaryDealStatusInfo();
       result.setKey( aggInfo.getKey());
       // the transactions of the task's station only
       FilterCollection rule = DealSummarryReportHelper.limitToStation(aggInfo.conf, this);
       TransactionAggregationManager manager;
       try {
       manager = new TransactionAggregationManager( aggInfo.conf);
       // The manager is stored in mgr before aggregating so that stop can reach it while aggregate
       // runs.
       mgr = manager;
       manager.aggregate();
       } finally {
         // Restores the conf's own rule even when aggregation throws, so the station filter does
         // not stay on the stored conf.
         aggInfo.conf.setTimeRule(rule);
       }
       TimeFramesAggregatorResults timeFramesResults = manager
           .getTaresult();
       TimeFrameAggregatorResult timeFrameResult =
           timeFramesResults == null ? null : timeFramesResults.getAllTimeFrameResult();
       // The conf must be a TransactionAggregationConf. Values come from result key 0 and from the
       // first numeric column of the first routine data conf, and any missing stage leaves zeros.
       TransactionAggregationConf tranConf = (TransactionAggregationConf)aggInfo.conf;
       if (timeFrameResult != null) {
         FilterAggregationResult filterResult = manager.getRoutineDataResult(timeFrameResult);
         if (filterResult != null) {

           AggregationResultData data = filterResult.getResultData(String.valueOf(0));
           if (data != null) {

             RoutineAggregationConf dataConf = tranConf.getRoutinesDataConf()[0];
             ColumnAggregationResult colResult = (ColumnAggregationResult) data.getResultParameter(
                 "NUMBER_AGGREGATOR");
             AggregationResultData columnData = colResult.getResultData(String.valueOf(dataConf.
                 getNumericIndexToAgg()[0]));

              // get the calc parameters
            long total = columnData.getResultParameter("TOTAL_COUNT_LONG") == null ? 0:
                ( (Long) columnData.getResultParameter(
                    "TOTAL_COUNT_LONG")).longValue();
            // A missing count or sum reads as 0.
            double sum = columnData.getResultParameter("TOTAL_SUM_LONG") == null ? 0:
                ( (Double) columnData.getResultParameter(
                    "TOTAL_SUM_LONG")).doubleValue();

                // Only the sum is scaled. A sum of 200.0 with factor 0.5 becomes 100.0, while the
                // count stays as aggregated.
                sum = sum * aggInfo.sumProduct;

                result.count = total;
                result.sum =  sum ;
          }
        }
      }
    return result ; }


  /**
   * A null conf is dropped; the factor is stored as given.
   */
  public void addSummaryAggregation(String key , AggregationConf conf, double product){
    if (conf == null )
      return ;
    SummaryAggsInfo info = new SummaryAggsInfo();
    info.key = key ; info.conf = conf;info.sumProduct = product;
    summaryAggregations.add(info);
  }

  protected AggregationConfBuilder getAggregationConfBuilder(String className){
    return (AggregationConfBuilder)ClassResourceManager.createObject(className);
  }

  /**
   * A conf that cannot be built from the element comes back null and adds nothing.
   */
  public void addSummaryAggregation(String key ,Element e, double product){
    addSummaryAggregation(key,AggregationConfBuilder.createAggregationConf(e),product);
  }

  public SummaryAggsInfo[] getSummaryAggsInfo(){
    return (SummaryAggsInfo[])summaryAggregations.toArray(new SummaryAggsInfo[summaryAggregations.size()]);
  }

  /**
   * The factor is written only when it is not 1. A factor that is not written reads back as
   * the default 1.0.
   */
  public Element getConfiguration(Document doc) {
    Element e = super.getConfiguration(doc);
    for (int i = 0 ; i < summaryAggregations.size(); i++){
      SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
      Element elem = doc.createElement(SUMMARY_AGGREGATION);
      elem.setAttribute(KEY_ATT,info.key);
        if (info.sumProduct!=1)
            elem.setAttribute(PRODUCT_ATT,String.valueOf(info.sumProduct));
      Element confElem = AggregationConfBuilder.createAggregationConfElement(info.conf,doc);
      if (confElem != null)
        elem.appendChild(confElem);
      e.appendChild(elem);
    }
    return e ;
  }

  /**
   * Takes the factor from the product attribute, using 1.0 when it is absent, and reads only the
   * first AggregationConf child. Children without a key or a buildable conf are skipped, and the
   * rest are appended to the entries already held.
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    List list = XMLUtil.getChildsElementsByTagName(elem,SUMMARY_AGGREGATION);
    if (list == null)
      return ;
    for (int i = 0 ; i < list.size(); i++){
      Element e = (Element)list.get(i);
      String key = XMLUtil.getAttribute(e,KEY_ATT,null);
      double sumProduct = XMLUtil.getAttribute(e,PRODUCT_ATT,1.0);
      Element confElem = XMLUtil.getFirstElementByTagName(e,"AggregationConf");
      AggregationConf conf = confElem == null ? null :
          AggregationConfBuilder.createAggregationConf(confElem);
      if (key !=null && conf != null )
        addSummaryAggregation(key,conf,sumProduct);
    }

  }

    /**
     * Stops the parent first, then the aggregation in progress if there is one. Exceptions from
     * stopping the manager are ignored, and mgr is cleared only when its stop returns normally.
     */
    @Override
    public void stop() {
        super.stop();
        if (mgr != null){
            try{
                mgr.stop();
                mgr = null;

            }catch(Exception e){}
        }
    }

    /**
     * Inner class; sumProduct is the factor multiplied into the aggregated sum, and it is 1.0 when
     * read from configuration without a product attribute.
     */
    public class SummaryAggsInfo {
        String key;
        double sumProduct;
        AggregationConf conf;


        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }


        public AggregationConf getConf() {
            return conf;
        }

        public void setConf(AggregationConf conf) {
            this.conf = conf;
        }
    }
}
