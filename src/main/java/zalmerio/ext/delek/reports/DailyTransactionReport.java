/*
 * Holds the settings of a multi-part daily transaction report: a list of station ids and four time
 * offsets, all read from and written back to attributes of one configuration element.
 * setBasicConfiguration reads the stations and setConfiguration reads the offsets.
 * getConfiguration writes both back onto the element the parent class builds, under the same
 * attribute names, so the two setters can read a saved element back. The main report is the first
 * of the reports the parent class holds.
 */
package zalmerio.ext.delek.reports;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.MultiReport;
import zalmerio.eye.reports.Report;

/**
 * <p>Title: DailyTransactionReport</p>
 */
public class DailyTransactionReport extends MultiReport{
  static Logger log = Logger.getLogger(DailyTransactionReport.class);
  public static final String STATIONS = "StationsList";
  public static final String FILES_TIME_OFFSET = "FilesTimeOffset";
  public static final String DB_TIME_OFFSET = "DBTimeOffset";
  public static final String FILES_TIME_LOOKUP_OFFSET = "FilesTimeLookupOffset";
  public static final String DB_START_TIME_OFFSET = "DBStartTimeOffset";
  /**
   * Station ids in configured order; null until set, and still null when the attribute was absent
   * or empty.
   */
  String[] stations = null;
  DailyTransactionReportGenerator dailyTransGenerator = null;
    long filesTimeOffset = 0;
    long dbTimeOffset = 0;
    long filesTimeLookupOffset = 0;
    long dbStartTimeOffset = 0;
  static Class classRef;
  public DailyTransactionReport() {
    super();
  }
    /**
     * Splits the comma-separated attribute with no trimming, so "A, B" gives "A" and " B". An
     * empty attribute leaves the previous list in place.
     */
    public void setBasicConfiguration(Element elem){
        super.setBasicConfiguration(elem);
        String stationsFromConf = elem.getAttribute(STATIONS);
        if (stationsFromConf != null && stationsFromConf.length()>0)
            stations = stationsFromConf.split(",");
    }
  /**
   * Reads the four offsets in a fixed order, and parseInt accepts only whole numbers in int range.
   * The first value that fails is logged and stops the rest from being read, so offsets before it
   * keep their new values and those after it keep their old ones. A null element leaves everything
   * unchanged, the parent's settings included.
   */
  public void setConfiguration(Element elem) {
    if (elem ==null)
      return;
      super.setConfiguration(elem);

      String offset="";
      try {
          offset = elem.getAttribute(FILES_TIME_OFFSET);
          if (offset != null && offset.length() > 0)
              filesTimeOffset = Integer.parseInt(offset);
          offset = elem.getAttribute(DB_TIME_OFFSET);
          if (offset != null && offset.length() > 0)
              dbTimeOffset = Integer.parseInt(offset);
          offset = elem.getAttribute(FILES_TIME_LOOKUP_OFFSET);
          if (offset != null && offset.length() > 0)
              filesTimeLookupOffset = Integer.parseInt(offset);
          offset = elem.getAttribute(DB_START_TIME_OFFSET);
          if (offset != null && offset.length() > 0)
              dbStartTimeOffset = Integer.parseInt(offset);
      }catch(Exception e){
          log.error("Error reading time offset "+offset, e );
      }
  }
  /**
   * Joins the stations back with commas, so {"A","B"} gives "A,B", and leaves the attribute out
   * when there are none. The four offsets are always written, zero included.
   */
  public Element getConfiguration(Document doc){
    Element elem = super.getConfiguration(doc);

    String stationsList = "";
    if (stations != null && stations.length != 0 ){
      for (int i = 0 ; i < stations.length; i++){
        if (i > 0)stationsList +=",";
        stationsList+=stations[i];
      }
      elem.setAttribute(STATIONS, stationsList);
    }
    elem.setAttribute(FILES_TIME_OFFSET,String.valueOf( filesTimeOffset) );
    elem.setAttribute(DB_TIME_OFFSET,String.valueOf(dbTimeOffset) );
    elem.setAttribute(FILES_TIME_LOOKUP_OFFSET,String.valueOf( filesTimeLookupOffset) );
    elem.setAttribute(DB_START_TIME_OFFSET,String.valueOf( dbStartTimeOffset) );
    return elem;
  }
  public String[] getStations() {
    return stations;
  }
  public void setStations(String[] stations) {
    this.stations = stations;
  }
  public DailyTransactionReportGenerator getDailyTransGenerator() {
    return dailyTransGenerator;
  }
  public void setDailyTransGenerator(DailyTransactionReportGenerator
                                     dailyTransGenerator) {
    this.dailyTransGenerator = dailyTransGenerator;
  }
  /**
   * Returns null when the parent holds no reports; otherwise the order of the parent's list
   * decides which report counts as main.
   */
  public Report getMainReport(){
    List list = getReports();
    if (list == null || list.size() == 0 )
      return null ;
    return (Report)list.get(0);
  }

    public long getDbTimeOffset() {
        return dbTimeOffset;
    }

    public void setDbTimeOffset(long dbTimeOffset) {
        this.dbTimeOffset = dbTimeOffset;
    }

    public long getFilesTimeOffset() {
        return filesTimeOffset;
    }

    public void setFilesTimeOffset(long filesTimeOffset) {
        this.filesTimeOffset = filesTimeOffset;
    }

    public long getFilesTimeLookupOffset() {
        return filesTimeLookupOffset;
    }

    public void setFilesTimeLookupOffset(long filesTimeLookupOffset) {
        this.filesTimeLookupOffset = filesTimeLookupOffset;
    }

    public long getDbStartTimeOffset() {
        return dbStartTimeOffset;
    }

    public void setDbStartTimeOffset(long dbStartTimeOffset) {
        this.dbStartTimeOffset = dbStartTimeOffset;
    }
}
