/*
 * Base chart model: builds a chart view from a type string, keeps the current chart with the user
 * context, base directory and model chart type, and gives subclasses a lenient number parser.
 * Subclasses override the empty init() to create their chart and store it with setChart; a base
 * directory set after that is pushed on to the stored chart.
 */
package zalmerio.eye.site.ui.charts;

import org.apache.log4j.Logger;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.types.PieChart;
import zalmerio.eye.site.ui.charts.view.types.XYChart;

public class ZalmeRioChartModel {

  protected Logger log=Logger.getLogger(getClass());

  protected String baseDirectory="";
  protected UserContext userContext=null;
  protected ZalmeRioChart chart=null;
  protected String chartType=null;
  public void init(){

  }


  public ZalmeRioChart getChart() {
    return chart;
  }

  public void setChart(ZalmeRioChart chart) {
    this.chart=chart;
  }


  /**
   * Matching ignores case: xy, line, zoomLine and bar all give an XYChart, pie gives a PieChart,
   * and a null or any other type returns null. The type string is stored on the chart exactly as
   * passed.
   */
  public ZalmeRioChart createChart(String type) {
    if (type==null) return null;
    ZalmeRioChart result=null;
    if (type.equalsIgnoreCase("xy")) {
      result=new XYChart();
    } else if (type.equalsIgnoreCase("line")) {
      result=new XYChart();
    } else if (type.equalsIgnoreCase("zoomLine")) {
      result=new XYChart();
    } else if (type.equalsIgnoreCase("bar")) {
      result=new XYChart();
    } else if (type.equalsIgnoreCase("pie")) {
      result=new PieChart();
    }

    if (result != null) {
      result.setChartType(type);
    }

    return result;

  }

  public String getBaseDirectory() {
    return baseDirectory;
  }

  public void setBaseDirectory(String baseDirectory) {
    this.baseDirectory=baseDirectory;


    if (chart != null) {
      chart.setBaseDirectory(baseDirectory);
    }
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public void setUserContext(UserContext userContext) {
    this.userContext=userContext;
  }


  public String getChartType() {
    return chartType;
  }

  public void setChartType(String chartType) {
    this.chartType=chartType;
  }


  /**
   * Numbers pass through unchanged; strings are trimmed, cut at the first space and parsed as a
   * Double, so "42 %" gives 42.0. Unparsable strings and any other type give null.
   */
  protected Number getNumberValue(Object obj) {
    Number result=null;

    if(obj instanceof Number){
      result =(Number)obj;
    }else if(obj instanceof String){
      String value=((String)obj).trim();
      int index=value.indexOf(" ");
      if(index!=-1){
        value=value.substring(0,index);
      }
      try{
        result=new Double(value);
      }catch(java.lang.NumberFormatException e){
      }
    }

    return result;
  }

}
