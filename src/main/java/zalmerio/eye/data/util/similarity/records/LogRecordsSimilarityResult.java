/*
 * Turns the per-column string similarity results for two log records into one record-level result
 * and a common record pattern. updateSimilarity joins every non-null field result into a single
 * whole-record StringsSimilarityResult. It concatenates each side's strings, sums their token
 * sizes and pools their blocks, then scores the whole with UnmatchedBlocksComputationLogic and the
 * dictionary. getSimilarityObject builds a LogRecord from each field's common pattern, along with
 * filter strings, a set of pattern words and per-field dictionary-word counts, and wraps them in a
 * LogRecordsSimilarityResultObject. fieldsResults and dictionary should be set before these calls,
 * and getQuery must return a LogRecordsSimilarityQuery.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.util.similarity.result.SimilarityResult;
import zalmerio.eye.data.util.similarity.result.SimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.LanguageDictionary;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputation;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityComputationLogic;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResult;
import zalmerio.eye.data.util.similarity.strings.StringsSimilarityResultObject;
import zalmerio.eye.data.util.similarity.strings.UnmatchedBlocksComputationLogic;

public class LogRecordsSimilarityResult extends SimilarityResult{
  
  /**
   * Indexed by column; a null entry marks a column that was not compared and is skipped by every
   * loop below.
   */
  protected StringsSimilarityResult[] fieldsResults;
  protected StringsSimilarityResult allRecordResult;
  protected LanguageDictionary dictionary;
  
  protected LogRecordSimilarityResultInfo info = new LogRecordSimilarityResultInfo();
  
  /**
   * If fieldsResults is null the rebuild is skipped, so any allRecordResult set earlier through
   * the setter still supplies the similarity; if both are null the similarity is left unchanged.
   */
  public void updateSimilarity(){
    updateAllRecordResult();
    
    if(allRecordResult!=null)
      setSimilarity(allRecordResult.getSimilarity());  
  }
  
  
  /**
   * Alternative scoring that averages the similarities of the non-null field results; for example
   * 0.8 and 0.4 with one null entry give 0.6.
   */
  public void _updateSimilarity(){
    // calculating similarity
    if(fieldsResults!=null){
      double similarity=0;
      int i;
      int n=0;
      for(i=0; i<fieldsResults.length; i++){
        if(fieldsResults[i]!=null){
          similarity+=fieldsResults[i].getSimilarity();;
          n++;
        }
      }
      similarity=similarity/n;
      setSimilarity(similarity);
    }
    else
      setSimilarity(0.0);
  }
  
  
  /**
   * Joins the field patterns with single spaces; a field whose pattern is null contributes the
   * placeholder "<TEXT> ". A separator is appended before the null check, so a null field entry
   * after the first still adds a space.
   */
  protected String getCommonPattern(){
    
    if(fieldsResults==null)
      return null;
    
    StringBuffer sb = new StringBuffer();
    
    for(int i=0; i<fieldsResults.length; i++){      
      if(sb.length() > 0)
        sb.append(" ");
      if(fieldsResults[i] != null){
        String s = fieldsResults[i].getCommonPattern();
        
        if(s==null)
          sb.append("<TEXT> ");
        else
          sb.append(s);
      } 
    }    
    
    String s = sb.toString();
    
    // collapse consecutive wildcards into a single one
    s = s.replaceAll("(\\.\\*)(\\s*\\.\\*)*", "$1");
    
    // For example "user .* .*.* login" becomes "user .* login".
    return s;
  }
  
  /**
   * Carries the four values getCommonLogRecord produces so getSimilarityObject can unpack them.
   */
  static class LogRecordWrapper{
    LogRecord record;
    String[] filterStrings;
    HashSet wordsSet;
    LogRecordSimilarityResultInfo simResultInfo;
    public LogRecordWrapper(LogRecord record, String[] filterStrings, HashSet wordsSet, LogRecordSimilarityResultInfo simResultInfo){
      this.record = record;
      this.filterStrings = filterStrings;
      this.wordsSet = wordsSet;
      this.simResultInfo = simResultInfo;
    }
  }

  
  /**
   * The fields array is sized by the mask's column count but indexed like fieldsResults, so
   * fieldsResults must not be longer than the mask has columns.
   */
  protected LogRecordWrapper getCommonLogRecord(){
    if(fieldsResults==null)
      return null;
    List filtersList = new LinkedList();
    LogRecord record = new LogRecord();
    String[] fields = new String[getRecordMask().getCulomnsNumber()];
    StringsSimilarityResultObject resultObj = null;
    HashSet wordsSet = new HashSet();
    LogRecordSimilarityResultInfo simResultInfo = new LogRecordSimilarityResultInfo();
    
    for(int i=0; i<fieldsResults.length; i++){
      int fieldLanguageTokens = 0;
      if(fieldsResults[i]==null)
        fields[i] = null;
      else{
        fields[i] = fieldsResults[i].getCommonPattern();
        
        if(fields[i] != null){
          // Tokens equal to "<TEXT>" or "<NUMBER>" are left out of both the word set and the
          // dictionary count.
          String[] w = StringsSimilarityComputation.replaceDigitsInString(fields[i]).split(" ");
          for(int j=0; j<w.length; j++){
            if(!w[j].equals("<TEXT>") && !w[j].equals("<NUMBER>")){
              // Words are added to the set even without a dictionary; only the per-field count
              // depends on one.
              if(dictionary != null && dictionary.checkWord(w[j]))
                fieldLanguageTokens++;
              wordsSet.add(w[j]);            
            }
          }
        }
        
        resultObj = (StringsSimilarityResultObject) fieldsResults[i].getSimilarityObject();
        if(resultObj != null){
          String f = resultObj.createFilterString();
          if(f != null)
            filtersList.add(f);
        }
      }
      
      // Runs for null entries too, recording 0 so every column index gets a count.
      simResultInfo.setFieldSimilarityInfo(i, fieldLanguageTokens);
    }
    
    String[] filters = (String[])filtersList.toArray(new String[filtersList.size()]);
    record.setAllFields(fields);
    return new LogRecordWrapper(record, filters, wordsSet, simResultInfo);
  }
  
  /**
   * Always returns null.
   */
  public FilterCollection createFilterCollection(RecordMask recordMask){
    return null;
  }
  
  /**
   * Returns null when there are no field results; the mask and the include and exclude column sets
   * come from the query.
   */
  public SimilarityResultObject getSimilarityObject(){
    LogRecordWrapper recordWrapper = getCommonLogRecord();
    if(recordWrapper == null)
      return null;
    LogRecord record = recordWrapper.record;
    String[] filterStrings = recordWrapper.filterStrings;
    HashSet wordsSet = recordWrapper.wordsSet;
    LogRecordSimilarityResultInfo simResultInfo = recordWrapper.simResultInfo;
    
    
    if(record==null)
      return null;
    
    LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery)getQuery();
    
    LogRecordsSimilarityResultObject ro = new LogRecordsSimilarityResultObject(
        record,
        q.getRecordMask(), 
        q.getIncludeColumns(), 
        q.getExcludeColumns(),
        filterStrings,
        wordsSet,
        simResultInfo);
        
    return ro;
  }
  
  public StringsSimilarityResult[] getFieldsResults(){
    return fieldsResults;
  }
  public void setFieldsResults(StringsSimilarityResult[] fieldsResults){
    this.fieldsResults = fieldsResults;
  }
  
  
  /**
   * Each side's field strings are joined with spaces in column order; for example, fields "GET"
   * and "/index" give "GET /index". Token sizes and blocks are added even when an object is null.
   */
  protected void updateAllRecordResult(){
    if(fieldsResults != null){
      allRecordResult = new StringsSimilarityResult();
      
      int len1 = 0;
      int len2 = 0;
      
      StringBuffer sb1 = new StringBuffer();
      StringBuffer sb2 = new StringBuffer();
      
      
      ArrayList stringsBlocksList = new ArrayList();
      
      StringsSimilarityResultObject o1;
      StringsSimilarityResultObject o2 = null;
      
      for(int i=0; i<fieldsResults.length; i++){
        if(fieldsResults[i]!=null){
          o1 = (StringsSimilarityResultObject)fieldsResults[i].getObj1();
          o2 = (StringsSimilarityResultObject)fieldsResults[i].getObj2();
              
          if(o1!=null){
            if(sb1.length()>0) sb1.append(" ");
            sb1.append(o1.getString());
          }
          
          if(o2!=null){
            if(sb2.length()>0) sb2.append(" ");
            sb2.append(o2.getString());
          }
          
          len1 += fieldsResults[i].getString1TokenSize();
          len2 += fieldsResults[i].getString2TokenSize();
          
          if(fieldsResults[i].getStringsBlocks() != null)
            stringsBlocksList.addAll(fieldsResults[i].getStringsBlocks());
        }
      }      
      
      allRecordResult.setObj1(new StringsSimilarityResultObject(sb1.toString()));
      allRecordResult.setObj2(new StringsSimilarityResultObject(sb2.toString()));
      
      allRecordResult.setString1TokenSize(len1);
      allRecordResult.setString2TokenSize(len2);
      
      allRecordResult.setStringsBlocks(stringsBlocksList);
      
      
      // The logic object computes the score from the pooled blocks and token sizes and stores it
      // in allRecordResult, which updateSimilarity then reads.
      StringsSimilarityComputationLogic logic = new UnmatchedBlocksComputationLogic(dictionary);
      logic.updateSimilarityWeight(allRecordResult);
    }
  }
  
  
  /**
   * obj1 and obj2 must be LogRecordsSimilarityResultObject instances; with cutLongStrings false,
   * the 150-character truncation is never applied.
   */
  public String toString(){
    boolean cutLongStrings = false;
    
    LogRecordsSimilarityResultObject o1 = (LogRecordsSimilarityResultObject)obj1;
    LogRecordsSimilarityResultObject o2 = (LogRecordsSimilarityResultObject)obj2;
    
    String s1 = o1.getRecordAsString();
    if(cutLongStrings && s1.length() > 150)
      s1 = s1.substring(0,150) + "...";

    String s2 = o2.getRecordAsString();
    if(cutLongStrings && s2.length() > 150)
      s2 = s2.substring(0,150) + "...";
    
    
    return "common pattern: "+getCommonPattern() + 
        "\ns1: "+s1+
        "\ns2: "+s2+
        "\nsimilarity = "+getSimilarity() + "\n";
  }

  public RecordMask getRecordMask(){
    LogRecordsSimilarityQuery q = (LogRecordsSimilarityQuery)getQuery();
    return q.getRecordMask();
  }
  
  /**
   * Results with the same collapsed common pattern produce the same key.
   */
  public String getSimilarityKey(){
    return getCommonPattern();
  }
  
  
  public StringsSimilarityResult getAllRecordResult() {
    return allRecordResult;
  }
  
  
  public void setAllRecordResult(StringsSimilarityResult allRecordResult) {
    this.allRecordResult = allRecordResult;
  }
  
  
  public LanguageDictionary getDictionary() {
    return dictionary;
  }
  
  
  public void setDictionary(LanguageDictionary dictionary) {
    this.dictionary = dictionary;
  }
}
