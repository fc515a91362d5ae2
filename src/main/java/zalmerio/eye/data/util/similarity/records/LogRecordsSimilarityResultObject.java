/*
 * Holds one log record as a similarity result value, together with the mask and the column include
 * and exclude sets used to render it, plus the filter strings, pattern words and result info that
 * LogRecordsSimilarityResult supplies. Rendering walks the mask's columns, formats each field
 * through its MaskColumn and joins the non-null values with " | ", optionally tagging each with
 * its column name. Descriptions can place a main column first. Filter strings are computed lazily
 * from the columns that pass LogRecordsSimilarityComputation.checkColumn. Objects are ordered by
 * the size of their word sets.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;

public class LogRecordsSimilarityResultObject extends SimilarityResultObject{
  protected RecordMask recordMask;
  
  protected Set includeColumns;
  protected Set excludeColumns;
  
  /**
   * Null means not computed yet; getFilterStrings fills it on first access.
   */
  protected String filterStrings []  = null;
  
  protected HashSet wordsSet = null;
  
  public LogRecordsSimilarityResultObject() {
    super();
  }

  
  public LogRecordsSimilarityResultObject(Object value){
    super(value);
  }
  
  public LogRecordsSimilarityResultObject(LogRecord record, RecordMask recordMask, Set includeColumns, Set excludeColumns){
    this(record, recordMask, includeColumns, excludeColumns, null, null, null);
  }
  
  public LogRecordsSimilarityResultObject(LogRecord record, RecordMask recordMask, Set includeColumns, Set excludeColumns, String[] filterStrings, 
      HashSet wordsSet, SimilarityResultInfo info){
    super(record);
    this.recordMask = recordMask;
    
    this.includeColumns = includeColumns;
    this.excludeColumns = excludeColumns;
    
    this.filterStrings = filterStrings;
    this.wordsSet = wordsSet;
    this.info = info;
  }
  
  protected LogRecord getRecord(){
    return (LogRecord)getValue();
  }
  
  public String getStringRepresentation(){
    return getRecordAsString();
  }
  
  protected String getRecordAsString(){
    return getRecordAsString(false, false);
  }
  
  protected String getRecordAsString(boolean getAllColumns, boolean addColNames){
    return getRecordAsString(getAllColumns, addColNames, null, null);
  }
  
  /**
   * The parameters shadow the fields, so the shorter overloads pass null sets and do not use this
   * object's include and exclude columns. Date and number columns are dropped unless getAllColumns
   * is true. A null or empty include set allows every index, and the exclude set removes the
   * indices it lists. For example, include {2} keeps only column 2. A field that formats to null
   * is dropped without a separator.
   */
  protected String getRecordAsString(boolean getAllColumns, boolean addColNames, HashSet includeColumns, HashSet excludeColumns){
    StringBuffer sb = new StringBuffer();
    
    for(int i=0; i<recordMask.getCulomnsNumber(); i++){
      MaskColumn col = recordMask.getMaskColumn(i);
      if(!getAllColumns && (col.getType().equals("date") || col.getType().equals("number")))
        continue;
      // checkColumn is consulted only when getAllColumns is false; the explicit include and
      // exclude checks apply in both cases.
      if(getAllColumns || LogRecordsSimilarityComputation.checkColumn(col, i, includeColumns, excludeColumns))
        if(includeColumns==null || includeColumns.isEmpty() || includeColumns.contains(new Integer(i))){
          if(excludeColumns==null || excludeColumns.isEmpty() || (!excludeColumns.contains(new Integer(i)))){
            String s = (String)col.format(getRecord().getFieldAt(i));
            if(s!=null){
              if(sb.length()>0) sb.append(" | ");
              if(addColNames)
                sb.append("[**"+col.getName()+"**] ");
              sb.append(s);
            }
          }
        }
    }
    return sb.toString();
  }
  
  public String getDescription(){
    return getRecordAsString(true, true);
  }
  
  /**
   * With a main column, its value is rendered alone first, then "[::]" and the remaining columns;
   * for example, a main column 3 gives "[**msg**] text[::][**host**] h1". The separator is added
   * only if other columns produced text.
   */
  public String getDescription(SimilarityResultInfo info){
    if(info == null)
      return getDescription();
    if(info instanceof LogRecordSimilarityResultInfo){
      LogRecordSimilarityResultInfo recSimInfo = (LogRecordSimilarityResultInfo)info;
      if(recSimInfo.getMainColumn()==-1)
        return getDescription();
      else{
        HashSet columns = new HashSet();
        columns.add(new Integer(recSimInfo.getMainColumn()));
        String desc = getRecordAsString(true, true, columns, null); 
        String descRest = getRecordAsString(true, true, null, columns);
        if(descRest != null && descRest.length()>0)
          desc += "[::]" + descRest;
        return desc;
      }
    }
    return getDescription();
  }
  
  /**
   * Truncates to 250 characters plus "...", then cuts at the first newline. The similarity suffix
   * is omitted when similarity is -1.0.
   */
  public String toString(){
    int  maxStringLength = 250;

    String s = getRecordAsString(true, false);
    if(maxStringLength != -1 && s.length() > maxStringLength)
      s = s.substring(0, 250) + "...";
    
    if(s.indexOf("\n") != -1)
      s = s.substring(0, s.indexOf("\n"));
    return s + (similarity!=-1.0 ? "(similarity:"+getSimilarity()+")" : "");
  }

  public Set getExcludeColumns(){
    return excludeColumns;
  }
  
  public void setExcludeColumns(Set excludeColumns){
    this.excludeColumns = excludeColumns;
  }
  
  public Set getIncludeColumns(){
    return includeColumns;
  }
  
  public void setIncludeColumns(Set includeColumns){
    this.includeColumns = includeColumns;
  }


  public RecordMask getRecordMask(){
    return recordMask;
  }
  
  public void setRecordMask(RecordMask recordMask){
    this.recordMask = recordMask;
  }
  
  public String[] getFilterStrings() {
    if(filterStrings==null)
      updateFilterStrings();
    return filterStrings;
  }


  public void setFilterStrings(String []filterStrings) {
    this.filterStrings = filterStrings;
  }


  /**
   * Iterates up to the record's size but looks columns up in the mask by the same index. Unlike
   * rendering, it uses this object's include and exclude sets. If the record is null,
   * filterStrings stays null and the next getFilterStrings call tries again.
   */
  public void updateFilterStrings(){
    LogRecord record = getRecord();
    
    if(record!=null){
      List list = new LinkedList();
      for(int i=0; i<record.getSize(); i++){
        MaskColumn col = recordMask.getMaskColumn(i);
        if(LogRecordsSimilarityComputation.checkColumn(col, i, includeColumns, excludeColumns)){
          String s = (String)col.format(record.getFieldAt(i));
          if(s!=null)
            list.add(s);
        }
      }
      setFilterStrings((String[])list.toArray(new String[list.size()]));
    }
  }
  
  
  /**
   * Rebuilds filterStrings by the same column walk as updateFilterStrings and leaves the info
   * untouched.
   */
  public void updateSimilarityResultInfo(){
    LogRecord record = getRecord();
    
    if(record!=null){
      List list = new LinkedList();
      for(int i=0; i<record.getSize(); i++){
        MaskColumn col = recordMask.getMaskColumn(i);
        if(LogRecordsSimilarityComputation.checkColumn(col, i, includeColumns, excludeColumns)){
          String s = (String)col.format(record.getFieldAt(i));
          if(s!=null)
            list.add(s);
        }
      }
      setFilterStrings((String[])list.toArray(new String[list.size()]));
    }
  }


  public HashSet getWordsSet() {
    return wordsSet;
  }


  public void setWordSet(HashSet wordsSet) {
    this.wordsSet = wordsSet;
  }
  
  
  /**
   * Orders by the number of distinct words; for example, sizes 5 and 3 give 1. Both objects need
   * non-null word sets, which the four-argument constructor does not provide.
   */
  public int compareToResultObject(Object otherObject){
    LogRecordsSimilarityResultObject ro = (LogRecordsSimilarityResultObject) otherObject;
    int wsSize = getWordsSet().size(); 
    int woWsSize = ro.getWordsSet().size();
    if(wsSize == woWsSize)
      return 0;
    return wsSize > woWsSize ? 1 : -1;
  }
  
  
  /**
   * Null sorts before any object, and the same reference compares equal without reading the word
   * sets.
   */
  public Comparator getComparator(){
    return new Comparator(){ 
      public int compare(Object first, Object second){
        if(first == second)
          return 0;
        if(first == null)
          return -1;
        if(second == null)
          return 1;
        
        LogRecordsSimilarityResultObject ro0 = (LogRecordsSimilarityResultObject)first;
        LogRecordsSimilarityResultObject ro1 = (LogRecordsSimilarityResultObject)second;
      
        return ro0.compareToResultObject(ro1);
      }
    };
  }
  
  
  /**
   * Returns null when the info is absent or of another type.
   */
  protected LogRecordSimilarityResultInfo getLogRecordSimilarityResultInfo(){
    SimilarityResultInfo info = getInfo();
    if(info!=null && info instanceof LogRecordSimilarityResultInfo)
      return (LogRecordSimilarityResultInfo) info;
    return null;
  }

  
  /**
   * Merges this object's info into the argument, not the reverse. The call does nothing if either
   * side is null or the argument is not a LogRecordSimilarityResultInfo.
   */
  public void updateSimilarityResultInfo(SimilarityResultInfo similarityResultInfo){
    LogRecordSimilarityResultInfo objInfo = getLogRecordSimilarityResultInfo();
    
    if(objInfo == null || similarityResultInfo==null)
      return;
      
    if(similarityResultInfo instanceof LogRecordSimilarityResultInfo){
      LogRecordSimilarityResultInfo logRecSimResultInfo = (LogRecordSimilarityResultInfo) similarityResultInfo;
      logRecSimResultInfo.mergeSimilarityResultInfo(objInfo);
    }
  }
}
