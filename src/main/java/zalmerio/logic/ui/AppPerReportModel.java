/*
 * Builds report output for a transaction time window. One DbTransactionHandler and one
 * TransactionStatisticsModel, both built from the same data session, are shared by two chart
 * generators. Chart methods hand off to those generators, and count methods query the handler
 * directly. Every result comes back as a String.
 */
package zalmerio.logic.ui;

import java.util.Map;

import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.data.DbTransactionHandler;
import zalmerio.logic.ui.reports.TranSLAReportChart;
import zalmerio.logic.ui.reports.TransactionReportChart;

public class AppPerReportModel {
  TranSLAReportChart    tslc =  null;
  TransactionReportChart  trc = null;
  DbTransactionHandler handler = null;
  TransactionStatisticsModel smodel = null;
  /**
   * The handler and statistics model must exist before the charts, because both chart constructors
   * take them.
   */
  public AppPerReportModel(DataSessionRuntime dataSession){
    handler = new DbTransactionHandler(dataSession);
    smodel  = new TransactionStatisticsModel(dataSession);
    tslc = new TranSLAReportChart(handler, smodel);
    trc  = new TransactionReportChart(handler, smodel);
  
  }
  public String createSLAForTransaction(String tranParadigmId, long start, long end){
    return tslc.generateImage(tranParadigmId, start, end);
    
  }
  public String createSLAForAllTransaction(long start, long end){
    return tslc.generateImage(start, end);
    
  }
  public String   createChartForTransaction(String tranParadigmId, long start, long end){
    return trc.generateImage(tranParadigmId, start, end);
    
  }
  
  public String   createChartForAllTransaction(long start, long end){
    return trc.generateImage(start, end);
    
  }
  public String getCountForTransaction(String tranParadigmId, long start, long end){
    // Queries state 1 for a single paradigm id and expects the returned map to hold an Integer
    // under that same id.
    Map map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{tranParadigmId},start, end,1);
    return (((Integer) map.get(tranParadigmId)).intValue())+"";
  }
  public String getCountForAllTransaction(long start, long end){
    
    return handler.getCountForTransactionInState(start, end,1)+"";
  }
  public String getErrorCountForTransaction(String tranParadigmId, long start, long end){
    // Same lookup as the plain count, but for state 3 instead of state 1.
    Map map = handler.getPeriodicTotalTrannsactionCountForState(new String[]{tranParadigmId},start, end,3);
    return (((Integer) map.get(tranParadigmId)).intValue())+"";
  }
  public String getErrorCountForAllTransaction(long start, long end){
    
    return handler.getCountForTransactionInState(start, end,3)+"";
  }

  /**
   * Both arguments are parsed with Long.parseLong, so a non-numeric string throws
   * NumberFormatException. The bad count is added once into tranCnt and again in the denominator.
   * For example, "8" and "2" give 2/12*100 = 16.67, which rounds to 17 and returns "83.0". Two
   * zeros skip the division and return "100.0".
   */
  public String createSLANumberForTransaction(String s_good, String s_bad){
    long good = Long.parseLong(s_good);
    long bad  = Long.parseLong(s_bad);
    double value = 0;
    long tranCnt = good; tranCnt+=bad;
    long tranErr = bad;
    if(tranCnt + tranErr!=0){
        value = (((double)tranErr)/(tranCnt+tranErr));
        value*=100;
    }
    value = 100 - Math.round(value);
    return String.valueOf(value);
  }
}
