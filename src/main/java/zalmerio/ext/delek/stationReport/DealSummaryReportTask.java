/*
 * Runs one summary for each configured key on one station. Each summary combines a product
 * aggregation and a fuel aggregation into a count and a sum per kind, plus a combined count, and
 * is handed to the task's sub-report runtime. run walks the keyed entries in order and calls
 * createSummaryDealInfo, which runs both aggregations through getStatusResult. getStatusResult
 * limits each conf to the task's station, aggregates, restores the conf's own rule and reads the
 * totals. Entries come from addSummaryAggregation or setConfiguration, and getConfiguration writes
 * them back in the same element shape; the mgr field holds the latest aggregation manager until
 * run clears it.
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

public class DealSummaryReportTask extends ReportTask{
  public static final String SUMMARY_AGGREGATION = "SummaryAggregation";
  public static final String KEY_ATT = "key";
  /**
   * SummaryAggsInfo entries in the order they were added; this is also the order in which results
   * reach the runtime.
   */
  protected ArrayList summaryAggregations = new ArrayList();

  protected TransactionAggregationManager mgr ;
  public DealSummaryReportTask() {
  }

  public void run(JobStatus jobStatus) {

      DealSummarySubReportRuntime runtime = (DealSummarySubReportRuntime)getSubReportRuntime();
      SummaryDealInfo[] statuses = new SummaryDealInfo[summaryAggregations.size()];
      // Cancellation is checked before each entry, and entries not reached stay null. A canceled
      // task passes none of the results to the runtime, not even the finished ones.
      for (int i = 0 ; !isCanceled && i < summaryAggregations.size(); i++){
          SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
          statuses[i] = createSummaryDealInfo(info);
      }
      if (!isCanceled){
          for (int i = 0 ; i < statuses.length; i++){
              if (statuses[i] != null)
                runtime.addSummaryDealInfo(statuses[i]);
          }
      }

        mgr = null;

  }
  /**
   * Each kind is aggregated on its own, and a missing conf contributes zeros. For example, a
   * product count of 4 with no fuel conf gives a combined count of 4 and a fuel sum of 0.
   */
  protected SummaryDealInfo  createSummaryDealInfo(SummaryAggsInfo aggInfo) {

      SummaryDealInfo result = new SummaryDealInfo();
       result.setKey( aggInfo.getKey());


       // calc sum and count
       StatusResult resultProduct = getStatusResult(aggInfo.confProduct);
       result.setCountProduct(resultProduct.count);
       result.setSumProduct(resultProduct.sum);

       StatusResult resultFuel = getStatusResult(aggInfo.confFuel);
       result.setCountFuel(resultFuel.count);
       result.setSumFuel(resultFuel.sum);


       // Only the counts are combined; no combined sum is set.
       result.setCount(resultProduct.count + resultFuel.count);


    return result ; }

    /**
     * Returns a zero count and sum when the conf is null or when any stage of the result below is
     * missing.
     */
    protected StatusResult  getStatusResult(AggregationConf conf){
        StatusResult result = new StatusResult();
        if (conf == null)return result;
       // the transactions of the task's station only
       FilterCollection rule = DealSummarryReportHelper.limitToStation(conf, this);
       // The finally block puts the conf's own rule back even when aggregation throws, so the
       // stored conf does not keep the station filter between runs.
       try {
       mgr = new TransactionAggregationManager( conf);
       mgr.aggregate();
       } finally {
         conf.setTimeRule(rule);
       }
       TimeFramesAggregatorResults timeFramesResults = mgr
           .getTaresult();
       TimeFrameAggregatorResult timeFrameResult =
           timeFramesResults == null ? null : timeFramesResults.getAllTimeFrameResult();
       // The conf must be a TransactionAggregationConf. The totals come from result key 0 and from
       // the first numeric column of the first routine data conf.
       TransactionAggregationConf tranConf = (TransactionAggregationConf)conf;
       if (timeFrameResult != null) {
         FilterAggregationResult filterResult = mgr.getRoutineDataResult(timeFrameResult);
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
            // A missing count or sum reads as 0; the count is read as a Long and the sum as a
            // Double.
            double sum = columnData.getResultParameter("TOTAL_SUM_LONG") == null ? 0:
                ( (Double) columnData.getResultParameter(
                    "TOTAL_SUM_LONG")).doubleValue();

                result.count = total;
                result.sum =  sum ;
          }
        }
      }
       return result ;
  }

  /**
   * An entry with neither conf is dropped. Either conf alone may be null, and that kind then
   * reports zeros.
   */
  public void addSummaryAggregation(String key , AggregationConf confProduct , AggregationConf confFuel){
    if (confProduct == null && confFuel==null)
      return ;
    SummaryAggsInfo info = new SummaryAggsInfo();
    info.key = key ; info.confProduct = confProduct; info.confFuel = confFuel;
    summaryAggregations.add(info);
  }

  protected AggregationConfBuilder getAggregationConfBuilder(String className){
    return (AggregationConfBuilder)ClassResourceManager.createObject(className);
  }


  /**
   * Builds both confs from their elements; when both builds give null, nothing is added.
   */
  public void addSummaryAggregation(String key ,Element eProduct , Element eFuel){
    addSummaryAggregation(key,AggregationConfBuilder.createAggregationConf(eProduct),
                          AggregationConfBuilder.createAggregationConf(eFuel));

  }

  public SummaryAggsInfo[] getSummaryAggsInfo(){
    return (SummaryAggsInfo[])summaryAggregations.toArray(new SummaryAggsInfo[summaryAggregations.size()]);
  }

  /**
   * Writes one SummaryAggregation element per entry with its key. It holds a conf element tagged
   * Product and one tagged Fuel, and leaves out any conf that yields no element.
   */
  public Element getConfiguration(Document doc) {
    Element e = super.getConfiguration(doc);
    for (int i = 0 ; i < summaryAggregations.size(); i++){
      SummaryAggsInfo info = (SummaryAggsInfo)summaryAggregations.get(i);
      Element elem = doc.createElement(SUMMARY_AGGREGATION);
      elem.setAttribute(KEY_ATT,info.key);
      Element confElem = AggregationConfBuilder.createAggregationConfElement(info.confProduct,doc);
      if (confElem != null){
        confElem.setAttribute(KEY_ATT,"Product");
        elem.appendChild(confElem);
      }
       confElem = AggregationConfBuilder.createAggregationConfElement(info.confFuel,doc);
      if (confElem != null){
        confElem.setAttribute(KEY_ATT,"Fuel");
        elem.appendChild(confElem);
      }
      e.appendChild(elem);
    }
    return e ;
  }

  /**
   * Keeps a SummaryAggregation child only when it has a key and at least one conf child tagged
   * Product or Fuel in any case. Conf children with no key, another key or a conf that cannot be
   * built are skipped, and a second Product or Fuel child replaces the first. Entries are appended
   * to those already held.
   */
  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    List list = XMLUtil.getChildsElementsByTagName(elem,SUMMARY_AGGREGATION);
    if (list == null)
      return ;
    for (int i = 0 ; i < list.size(); i++){
      Element e = (Element)list.get(i);
      String key = XMLUtil.getAttribute(e,KEY_ATT,null);
      List conElements = XMLUtil.getChildsElementsByTagName(e,"AggregationConf");
      AggregationConf confProduct = null ; AggregationConf confFuel = null;
      for (int j = 0 ; j < conElements.size(); j++){
           Element confElem = (Element)conElements.get(j);
          AggregationConf conf = confElem==null?null:
              AggregationConfBuilder.createAggregationConf(confElem);
          if (conf == null) continue;
          String confKey = XMLUtil.getAttribute(confElem,KEY_ATT,null);
          if (confKey == null)continue;
          if (confKey.equalsIgnoreCase("Product"))
            confProduct = conf;
          else if (confKey.equalsIgnoreCase("Fuel"))
            confFuel= conf;
      }
      if (key !=null && (confProduct != null || confFuel != null) )
        addSummaryAggregation(key,confProduct,confFuel);
    }

  }
   /**
    * Inner class, so each instance belongs to a task; its fields are package-visible and the task
    * sets them directly.
    */
   public class SummaryAggsInfo{
    String key; AggregationConf confProduct ; AggregationConf confFuel;


    public String getKey() {
      return key;
    }
    public void setKey(String key) {
      this.key = key;
    }
    public AggregationConf getConfFuel() {
      return confFuel;
    }
    public void setConfFuel(AggregationConf confFuel) {
      this.confFuel = confFuel;
    }
    public AggregationConf getConfProduct() {
      return confProduct;
    }
    public void setConfProduct(AggregationConf confProduct) {
      this.confProduct = confProduct;
    }
  }

  /**
   * Count and sum start at 0, which is what a missing conf or result reports.
   */
  class StatusResult {
      long count ;
      double sum ;
  }
}
