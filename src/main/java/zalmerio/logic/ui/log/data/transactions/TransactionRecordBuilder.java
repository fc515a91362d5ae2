/*
 * Turns results read from a transaction data source into LogRecord objects, and round-trips its
 * own XML configuration. setConfiguration reads the paradigm id, the routine paradigm column
 * ranges and the column mapping. It then builds the data source named by a DataSource child and
 * hands it the routine paradigms that still have mapped columns. getConfiguration writes the same
 * settings back. buildNextRecord and buildPrevRecord read from the data source and wrap each
 * result with createRecord, while setColsMapping recomputes the used paradigms and pushes them to
 * the data source.
 */
package zalmerio.logic.ui.log.data.transactions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.logic.FromTo;
import zalmerio.eye.util.XMLUtil;

public class TransactionRecordBuilder extends LinearRecordBuilder {
  public static final String ZALMERIO_PATTERN_ATT = "zalmerioPattern";
  public static final String HELPER_ATT = "helper";
  public static final String TRANSACTION_PARADIGM_ID_ATT="transParadigmId";
  public static final String COL_MAPPING_ATT="colMapping";

  public static final String ROUTINE_PARADGIM_TAG="RoutineParadigm";
  public static final String ID_ATT="id";
  public static final String FROM_ATT="from";
  public static final String TO_ATT="to";

  protected TransactionDataSource ds;
  protected String zalmerioPattern;
  protected String transactionDataSourceHelperClass;
  protected String transactionParadigmId;
  /**
   * Holds the mapped place for each log column index; -1 marks a column that is not used. It stays
   * null until a colMapping attribute or setColsMapping supplies it.
   */
  private int[] colsMapping;
  
  
  /**
   * Map of routine paradigm id to its FromTo range of log column indexes
   */
  private HashMap routinesToMaskColumns = new HashMap();

  /**
   * index of 'paradgim id' column
   *
   */
  public static int PARADIGM_ID_COLUMN_INDEX = 0;


  public TransactionRecordBuilder() {
    super();
    this.routinesToMaskColumns = new HashMap();
  }



  public void setConfiguration(Element elem) {
    super.setConfiguration(elem);
    setTransactionParadigmId(elem.getAttribute(TRANSACTION_PARADIGM_ID_ATT));

    // init routines paradigms
    NodeList list = elem.getElementsByTagName(ROUTINE_PARADGIM_TAG);
    for (int i = 0; i < list.getLength(); i++) {
      Element e = (Element) list.item(i);
      String id = e.getAttribute(ID_ATT);
      int from = Integer.parseInt(e.getAttribute(FROM_ATT));
      int to = Integer.parseInt(e.getAttribute(TO_ATT));
      FromTo fromTo = new FromTo(from, to);
      routinesToMaskColumns.put(id, fromTo);
    }


    Element dataElem = XMLUtil.getFirstElementByTagName(elem,"DataSource");
    // set ColMapping
    String cols = elem.getAttribute(COL_MAPPING_ATT);
    if (cols != null && cols.length() > 0) {
      String[] colsStr = cols.split(",");
      this.colsMapping = new int[colsStr.length];
      for (int i = 0; i < colsStr.length; i++) {
        colsMapping[i] = Integer.parseInt(colsStr[i]);
      }
    }

    if( dataElem != null){
      // get ref on data source
      TransactionDataSource tds = (TransactionDataSource) Configuration.getInstance().getClassResourceManager()
          .createObjectByKey("DATA_SOURCE", dataElem.getAttribute("classKey"));
      if( tds!=null ){
        tds.setConfiguration(dataElem);
  
        tds.setUsedRoutineParadigms(getUsedRoutineParadigms());

        // An empty or missing paradigm id attribute leaves the data source's own id untouched.
        if(transactionParadigmId !=null && !transactionParadigmId.equals("") )
          tds.setTransParadigmId(transactionParadigmId);

        setDataSource(tds);
      }else{
        log.error("Can't find log data source for element "+dataElem);
      }
    }
  }


  public Element getConfiguration(Document doc) {
    Element elem = super.getConfiguration(doc);
    elem.setAttribute(TRANSACTION_PARADIGM_ID_ATT,getTransactionParadigmId());
    if(colsMapping!= null){
      // Entries are joined with commas and no trailing separator, so {0, -1, 2} gives "0,-1,2",
      // the same form setConfiguration parses.
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < colsMapping.length; i++) {
         sb.append((sb.length()>0 ? ",":"")+colsMapping[i]);
      }
      elem.setAttribute(COL_MAPPING_ATT, sb.toString());
    }
    if(ds!=null){
      Element dsElem = ds.getConfiguration(doc);
      if( dsElem!=null ){
        elem.appendChild(dsElem);
      }
    }

    // Writes one RoutineParadigm element per map entry; their order follows HashMap iteration, so
    // it is not stable between runs.
    for (Iterator iterator = routinesToMaskColumns.keySet().iterator(); iterator.hasNext();) {
      String id = (String) iterator.next();
      FromTo fromTo = (FromTo) routinesToMaskColumns.get(id);
      if(fromTo!=null){
        Element e = doc.createElement(ROUTINE_PARADGIM_TAG);
        e.setAttribute(ID_ATT,id);
        e.setAttribute(FROM_ATT,String.valueOf(fromTo.getFrom()));
        e.setAttribute(TO_ATT,String.valueOf(fromTo.getTo()));
        elem.appendChild(e);
      }
      }
    return elem;
  }

  public void setDataSource(TransactionDataSource ds) {
    this.ds = ds;
  }

  public LinearDataSource getLinearDataSource() {
    return ds;
  }


  protected LogRecord createRecord(LogDataSourceResult result){
    // The result value must be an Object[] holding the row's columns; any other type fails with
    // ClassCastException.
    Object[] data = (Object[]) result.getValue();
    LogRecord rec = new LogRecord(data);
    rec.setDataReference(result.getDataReference());
    rec.setLineNumber(result.getLineNumber());
    rec.setPercent(result.getPercent());
    rec.setSourceID(result.getID());
    return (rec);

  }


  public Record buildNextRecord() {
    try {
      // Returns null both when the source has no more results and when reading fails; failures are
      // only logged, so callers cannot tell the two apart.
      LogDataSourceResult result =  ds.nextLogResult();
      if(result!=null)
        return createRecord(result);
      return(null);
    } catch (Exception e) {
      log.error("Error on build Next record",e);
      e.printStackTrace();
      return(null);
    }
  }

   public Record buildPrevRecord() {
     try {
       LogDataSourceResult result =  ds.prevLogResult();
       if(result!=null)
         return createRecord(result);
       return(null);
     } catch (Exception e) {
       log.error("Error on build Next record",e);
       e.printStackTrace();
       return(null);
     }
   }


  /**
   * Builds, for each routine paradigm, the list of column indexes inside its inclusive range whose
   * mapping is not -1, and leaves out paradigms with no such column. With range 2..4 and
   * colsMapping {0, 1, -1, 3, 4} the list is [3, 4]. Every from..to index must fall inside
   * colsMapping. The result is a new map, so editing it leaves routinesToMaskColumns unchanged.
   */
  public HashMap getUsedRoutineParadigms() {
    HashMap result = new HashMap();
    if(routinesToMaskColumns==null)
      return result;
    for (Iterator iterator = routinesToMaskColumns.keySet().iterator(); iterator.hasNext();) {
      String id = (String) iterator.next();
      FromTo fromTo = (FromTo) routinesToMaskColumns.get(id);
      if(fromTo!=null){
        int from = fromTo.getFrom();
        int to = fromTo.getTo();
        List list = new LinkedList();
        for (int i=from; i <=to ; i++) {
          // The list stores the column index i, not the mapped value colsMapping[i].
          if( colsMapping[i]!=-1){
            list.add(new Integer(i));
          }
        }
        if(! list.isEmpty()){
          result.put(id,list);
        }
      }
    }
    return result;
  }


  public TransactionDataSource getDs() {
    return ds;
  }

  public String getZalmerioPattern() {
    return zalmerioPattern;
  }

  public void setZalmerioPattern(String zalmerioPattern) {
    this.zalmerioPattern = zalmerioPattern;
  }


  public Record buildRecordFromStringData(String stringData) {
    // Records come only from the data source; building one from string data throws.
    throw new UnsupportedOperationException();
  }

  public String getTransactionParadigmId() {
    return transactionParadigmId;
  }

  public void setTransactionParadigmId(String transactionParadigmId) {
    this.transactionParadigmId = transactionParadigmId;
  }


  /**
   * Returns the live map, not a copy. Changes made through it or through the setter are not sent
   * to the data source until setColsMapping runs.
   */
  public HashMap getRoutinesToMaskColumns() {
    return routinesToMaskColumns;
  }

  public void setRoutinesToMaskColumns(HashMap routinesToMaskColumns) {
    this.routinesToMaskColumns = routinesToMaskColumns;
  }


  /**
   * sets the column mapping (-1 marks an unused column) and updates
   * the routine paradigms used by the data source
   * @param indexToPlace
   */
  public void setColsMapping(int[] indexToPlace) {
    this.colsMapping = indexToPlace;
    // A data source must already be set, since the recomputed paradigms are pushed to it at once.
    ds.setUsedRoutineParadigms(getUsedRoutineParadigms());
  }


  public int[] getColsMapping() {
    return colsMapping;
  }
}
