/*
 * Accumulates per-column token statistics for a record-level similarity result in a map keyed by
 * column index. Entries can be set outright, added to when a column already exists, or merged from
 * another instance column by column. getMainColumn then picks the column with the largest token
 * value, provided that value clears the configured minimum.
 */
package zalmerio.eye.data.util.similarity.records;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.similarity.result.SimilarityResultInfo;

/**
 * Object that represents the similarity information at the record level to be included in the result.
 * It describes information like the main identified column and simple tokens statistics
 */

public class LogRecordSimilarityResultInfo extends SimilarityResultInfo {
	private static final long serialVersionUID = -361642411249024002L;
	
	/**
	 * Read from similarity.minMainColumnSize, default 3; a column qualifies as main only if its
	 * token value is strictly greater than this value minus one.
	 */
	public final static int MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN=Configuration.getInstance().getPropertiesManager().
		getPropertyAsInt("similarity.minMainColumnSize", 3);
	
	/**
	 * Maps an Integer column index to its LogRecordFieldSimilarityResultInfo, one entry per
	 * column; a put for an existing column replaces it.
	 */
	protected HashMap fieldSimilarityResultInfoMap=new HashMap();
	
	protected void setFieldSimilarityInfo(LogRecordFieldSimilarityResultInfo info) {
		if (info!=null) {
			fieldSimilarityResultInfoMap.put(new Integer(info.getCol()), info);
		}
	}
	
	protected void setFieldSimilarityInfo(int col, int languageTokens) {
		fieldSimilarityResultInfoMap.put(new Integer(col), new LogRecordFieldSimilarityResultInfo(col, languageTokens));
	}
	
	/**
	 * For an existing column the token counts are summed, so 4 followed by 3 leaves 7.
	 */
	protected void addFieldSimilarityInfo(int col, int languageTokens) {		
		Integer column=new Integer(col);
		
		LogRecordFieldSimilarityResultInfo infoInMap=(LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(column);
				
		if (infoInMap==null) {
			LogRecordFieldSimilarityResultInfo newInfo=new LogRecordFieldSimilarityResultInfo(col, languageTokens);
			setFieldSimilarityInfo(newInfo);
		} else {
			infoInMap.setLanguageTokens(infoInMap.getLanguageTokens()+languageTokens);
		}
	}
	
	/**
	 * Unlike the int overload, an existing entry is changed through update(1, tokens) rather than
	 * by summing, and a missing column gets a newly built entry, not the passed object.
	 */
	protected void addFieldSimilarityInfo(LogRecordFieldSimilarityResultInfo info) {
		if (info==null)
			return;
				
		Integer col=new Integer(info.getCol());
		
		double langTokens=info.getLanguageTokens();
		
		LogRecordFieldSimilarityResultInfo infoInMap=(LogRecordFieldSimilarityResultInfo)fieldSimilarityResultInfoMap.get(col);
		
		if (infoInMap==null) {
			LogRecordFieldSimilarityResultInfo newInfo=new LogRecordFieldSimilarityResultInfo(info.getCol(), info.getLanguageTokens());
			setFieldSimilarityInfo(newInfo);
		} else {
			infoInMap.update(1, langTokens);
		}
	}
	
	/**
	 * info must be non-null; each of its columns goes through addFieldSimilarityInfo, so shared
	 * columns are updated and new ones are copied in.
	 */
	protected void mergeSimilarityResultInfo(LogRecordSimilarityResultInfo info) {		
		HashMap fieldsMap=info.fieldSimilarityResultInfoMap;
		
		Iterator it=fieldsMap.values().iterator();
		
		while (it.hasNext()) {
			LogRecordFieldSimilarityResultInfo fieldInfo=(LogRecordFieldSimilarityResultInfo)it.next();
			addFieldSimilarityInfo(fieldInfo);
		}
	}
	
	/**
	 * With threshold 3 and columns {0: 2, 4: 5, 7: 3}, the maximum starts at 2, column 4 raises it
	 * to 5 and column 7 fails, so 4 is returned; -1 means no column qualified. Ties go to
	 * whichever column HashMap iteration reaches first.
	 */
	public int getMainColumn() {
		int result=-1;
		
		double maxLangTokens=MIN_AVG_TOKEN_NUMBER_FOR_MAIN_COLUMN-1;
		
		Iterator it=fieldSimilarityResultInfoMap.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry entry=(Map.Entry)it.next();
			Integer col=(Integer)entry.getKey();
			LogRecordFieldSimilarityResultInfo fieldInfo=(LogRecordFieldSimilarityResultInfo)entry.getValue();
			
			if (fieldInfo!=null && fieldInfo.getLanguageTokens()>maxLangTokens) {
				maxLangTokens=fieldInfo.getLanguageTokens();
				result=col;
			}
		}
		
		return result;
	}
	

}
