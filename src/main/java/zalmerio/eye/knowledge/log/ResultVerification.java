/*
 * Scores how well a pattern parses a set of lines. The first getResultForNode builds a record
 * parser from the lines and pattern, stores its record mask, and passes the parser to the second
 * overload, which counts valid and invalid records and turns the counts into two percentages on a
 * new LogAdminResult. The mask field links the two, so calling the second directly checks against
 * whatever mask was last stored or set.
 */
package zalmerio.eye.knowledge.log;

import java.io.BufferedReader;
import java.io.StringReader;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.masks.MaskColumn;

/**
 * Measures how well an zalmerio pattern parses a set of lines and wraps the scores in a
 * LogAdminResult.
 */
public class ResultVerification {
  
  protected ResultVerificationInfo info = null;

  protected String sourceName = "";
  
  protected RecordMask mask = null;
  
  public ResultVerification(){
    
  }

  public ResultVerification(String sourceName, ResultVerificationInfo info){
    this.sourceName = sourceName;
    this.info = info;
  }

  
  
  public LogAdminResult getResultForNode(String lines[], String zalmerioPattern) {
    try {
      StringSimpleBuilder builder = new StringSimpleBuilder();
      builder.setEvents(lines);
      builder.addRecordPattern(zalmerioPattern);
      builder.updateBuilder();

      LogBrowsingManager lbm = builder.getLogBrowserManager();
      if (lbm == null)
        return null;
      
      // Stored before scoring, because isRecordValid reads this field for each column check.
      mask = lbm.getRecordMask();
      
      LogRecordBuilder recBuilder = LogAdminHelper.getLogRecordBuilder(lbm);

      LogAdminResult result = getResultForNode(lines, zalmerioPattern, recBuilder);
      if (result != null)
        result.setNumColumns(lbm.getRecordMask().getCulomnsNumber());
      return result;
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Any exception in building or scoring is printed and gives null, not a zero-accuracy result.
    return null;

  }

  public LogAdminResult getResultForNode(String[] lines, String zalmerioPattern, LogRecordBuilder recBuilder) {
    double accuracy = 0;
    double accuracyLines = 0;

    try {
      if (recBuilder != null) {
        recBuilder.setAddOrigDataToResult(true);
        double suc = 0.0, fail = 0.0, total = 0.0, sucLines = 0.0;
        Record rec = null;

        while ((rec = recBuilder.buildNextRecord()) != null) {
          if(isRecordValid(rec)){
            suc++;
            // A valid record's original text counts one line per text line; a record without
            // original text counts as one line.
            String origMsg = (rec.getOriginalData() == null)? null : rec.getOriginalData().toString();
            if(origMsg != null && origMsg.length() > 0){
              BufferedReader reader = new BufferedReader(new StringReader(origMsg));
              while(reader.readLine() != null)
                sucLines++;
              reader.close();
            }
            else
              sucLines++;
          }
          else
            fail++;
          total++;
        }
        if (total > 0) {
          // Accuracy is valid records over all records, and line accuracy is valid records over
          // the lines they span plus invalid records. Example: 3 valid records spanning 2, 1 and 1
          // lines plus 1 invalid record give 3/4 = 75 and 3/(4+1) = 60. With no records, both stay
          // 0, since the outer check skips the -1 branches.
          accuracy = (total == 0) ? -1 : (suc / total) * 100.;
          accuracyLines = (total == 0) ? -1 : (suc / (sucLines + fail)) * 100.;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

    LogAdminResult result = new LogAdminResult();
    result.setZalmerioPattern(zalmerioPattern);
    result.setAccuracyLevel(accuracy);
    result.setAccuracyLinesLevel(accuracyLines);
    result.setSourceName(getSourceName());
    result.setUseDate(isDateIncludeInPattern(zalmerioPattern));
    
    return result;

  }
  
  /**
   * Any occurrence of {date or {timestamp counts. LogAdminResultComparator prefers such results
   * when both compared results have a pattern and accuracy above 20.
   */
  protected boolean isDateIncludeInPattern(String pattern){
    if(pattern == null)
      return false;
    if(pattern.indexOf("{date") < 0 && pattern.indexOf("{timestamp") < 0)
      return false;
    return true;
  }

  public boolean isRecordValid(Record rec){
    // Special type 2 records are always invalid. Without info, with mask verification off, or with
    // no mask, any other record is valid.
    if(rec.isSpecialType(2))
      return false;
    if(info == null || !info.isMaskVerification() || mask == null)
      return true;
    
    MaskColumn columns[] = mask.getMaskColumns();
    // Field i is checked against mask column i.
    for(int i = 0; i < columns.length; i++){
      if(!isDataValid(columns[i], rec.getFieldAt(i)))
        return false;
    }
    
    
    return true;
  }
  
  public boolean isDataValid(MaskColumn col, Object data){
    if(col == null)
      return false;
    String type = col.getType();
    // Only number columns are checked: null, blank or double-parsable values pass, and other text
    // must match the empty pattern, so "-" passes only if the empty pattern accepts it.
    if(type.equals("number")){
      if(data == null)
        return true;
      String str = data.toString();
      if(str != null)
        str = str.trim();
      if(str.length() > 0){
        try{
          Double.parseDouble(str);
          return true;
        }
        catch(Exception e){
         return isEmptyValue(str);
        }
      }
    }
    return true;
  }


  protected boolean isEmptyValue(String str){
    // With no info or no empty pattern, any non-numeric text is accepted.
    if(info == null ||  info.getEmptyPattern() == null)
      return true;
    return info.getEmptyPattern().matcher(str).matches();
  }

  /**
   * @return the sourceName
   */
  public String getSourceName() {
    return sourceName;
  }

  /**
   * @param sourceName
   *          the sourceName to set
   */
  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }


  
/**
 * @return the mask
 */
public RecordMask getMask() {
  return mask;
}

/**
 * @param mask the mask to set
 */
public void setMask(RecordMask mask) {
  this.mask = mask;
}


/**
 * @return the info
 */
public ResultVerificationInfo getInfo() {
  return info;
}


/**
 * @param info the info to set
 */
public void setInfo(ResultVerificationInfo info) {
  this.info = info;
}


}
