/*
 * Builds one flat RecordsResult from the log records of each routine paradigm, then, for any
 * record whose EXPANDABLE columns hold multi-line text, appends one cloned sub-record per line
 * directly after it. Sub-records carry the source id "<id>_sub", and the first time it is needed a
 * cloned mask and a derived CustomizationManager are registered under that id in the inherited
 * maskers and customMgrs maps, so later lookups by getRowSourceId find matching settings.
 * getCustom splits the columns between the two ids and changes the parent's manager as well as
 * building the sub one.
 */
package zalmerio.eye.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.linear.LinearDataQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.logic.transaction.data.Transaction;

/*
 * This is a viewing helper for expanded events feature.
 */
public class ExpandedEventViewHelper extends TransactionLogViewHelper  {
	/*
	 * constructor for default ViewHelper 
	 */
	public ExpandedEventViewHelper() {
		super();
	}
	
	/*
	 * Constructor for viewing this helper 
	 */
	public ExpandedEventViewHelper
		(Transaction trans, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
		super(trans, routineLogs, routineParadigmIdsToLbms);
	}

	public ExpandedEventViewHelper
		(Transaction[] transactions, HashMap routineLogs, HashMap routineParadigmIdsToLbms) {
		super(transactions, routineLogs, routineParadigmIdsToLbms);
	}

	/*
	 * creates merged records result 
	 */
	public RecordsResult mergeRecordResults() {
		RecordsResult records = new RecordsResult();
		
		
		for (int i = 0; i < routineParadigms.length; i++) {
			String rpId = routineParadigms[i].getId();
			LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms.get(rpId);
			if (lbm != null) {
				// One query per paradigm; only the records of that single result are merged.
				LinearDataQuery query = lbm.createQuery(100, 2); 
				RecordsResult recs = lbm.getRecordsResult(query);
				Iterator it = recs.getRecords().iterator();
				while (it.hasNext()) {
					LogRecord rec = (LogRecord) it.next();
					// The paradigm id is stamped on the record so getRowSourceId and the maskers
					// and customMgrs lookups can find its settings.
					rec.setSourceID(rpId);
					records.getRecords().add(rec);
					
					// Sub-records are added straight after their parent, keeping them adjacent in
					// the result order.
					addSubRecords(records, rec);
				}
			}
		}
		
		return records;
	}
	
	/*
	 * returns rowSourceId. Used in model. 
	 */
	public String getRowSourceId(Record rec) {
		return ((LogRecord) rec).getSourceID();
	}
	
	/*
	 * Splits multi-line values of expandable columns into sub records added after the record. 
	 */
	private void addSubRecords(RecordsResult records, LogRecord rec) {
		String sourceId = getRowSourceId(rec);
		String subSourceId = sourceId + "_sub";
		
		// If no mask is registered, the clone below throws and is swallowed, and
		// getExpandableColumns returns null, so the method returns early.
		RecordMask mask = (RecordMask) maskers.get(sourceId);
		RecordMask subRecordMask = (RecordMask) maskers.get(subSourceId);
		
		try {
			if (subRecordMask == null) {
				// The sub mask is cloned once per source id and reused for every later record of
				// that source.
				maskers.put(subSourceId, (RecordMask) mask.clone());
			}
		} catch (Exception e) {
			// don't care
		}
		
		CustomizationManager custMgr = (CustomizationManager) customMgrs.get(sourceId);
		CustomizationManager subCustMgr = (CustomizationManager) customMgrs.get(subSourceId);
		
		ArrayList valuesArr = new ArrayList();
		
		int[] colsRefs = getExpandableColumns(mask);
		if (colsRefs == null || colsRefs.length == 0) {
			return;
		}
		
		int subRecordsCount = 0;
		for (int i = 0; i < colsRefs.length; i++) {
			// Each value is formatted and split on newlines; "a\nb\nc" gives three values, so
			// subRecordsCount becomes 3 unless another column has more. A null value adds an empty
			// array, keeping valuesArr aligned with colsRefs.
			Object obj = (colsRefs[i] == -1) ? null :
				mask.getMaskColumn(colsRefs[i]).format(rec.getFieldAt(colsRefs[i]));
			if (obj != null) {
				String val = obj.toString();
				String whitespace = "\n";
				String[] values = val.split(whitespace);
				valuesArr.add(values);
				if (values.length > subRecordsCount) {
					subRecordsCount = values.length;
				}
			} else {
				valuesArr.add(new String[0]);
			}
		}
		
		// Built only once a record really has several lines; a null result from getCustom is
		// stored, so a later call tries again.
		if (subCustMgr == null && subRecordsCount > 1) {
			subCustMgr = getCustom(custMgr, colsRefs);
			customMgrs.put(subSourceId, subCustMgr);
		}
		
		// Single-line or empty values produce no sub-records; the parent row alone shows them.
		if (subRecordsCount <= 1) {
			return;
		}
		
		try {
			LogRecord[] newRecords = new LogRecord[subRecordsCount];
			
			for (int i = 0; i < newRecords.length; i++) {
				// Each sub-record starts as a clone of the parent, so non-expandable fields repeat
				// the parent's values; only expandable columns get line i, or null when that
				// column has fewer lines, e.g. columns with 3 and 1 lines leave null in the second
				// for sub-records 1 and 2.
				newRecords[i] = (LogRecord) rec.clone();
				
				
				Object[] logRecFields = newRecords[i].getAllFields();
				for (int j = 0; j < colsRefs.length; j++) {
					String[] verticalValues = (String[]) valuesArr.get(j);
					logRecFields[colsRefs[j]] = (i < verticalValues.length) ? verticalValues[i] : null;
					newRecords[i].setSourceID(subSourceId);
				}
				records.getRecords().add(newRecords[i]);
			}
		} catch (Exception ex) {
			return;
		}
	}
	
	/*
	 * This is main method for getting proper customization for one subtable.
	 */
	private CustomizationManager getCustom(CustomizationManager custMgr, int[] cols) {
		try {
			if (custMgr == null) {
				return null;
			}
			
			// The clone becomes the sub view, and custMgr itself is rewritten below, so the parent
			// rows lose the expandable columns from then on.
			CustomizationManager mgr = (CustomizationManager) custMgr.clone();
			int total = custMgr.getNumberOfColumns();
			
			int[] _indexToPlace = new int[total]; 
			Arrays.fill(_indexToPlace, -1);
			
			int[] _visibleToIndex = new int[total];
			Arrays.fill(_visibleToIndex, -1);
			
			int[] indexToPlace = new int[total];
			Arrays.fill(indexToPlace, -1);
			
			int[] visibleToIndex = new int[total];
			Arrays.fill(visibleToIndex, -1);
			
			int _logical = -1;
			int logical = -1;
			
			// For total 4 and cols {1,3}: the sub manager gets indexToPlace [-1,0,-1,1] and
			// visibleToIndex [-1,1,-1,3]; the parent gets [0,-1,1,-1] and [0,-1,2,-1].
			for (int i = 0; i < total; i++) {
				boolean found = false;
				for (int j = 0; j < cols.length; j++) {
					if (i == cols[j]) {
						found = true;
						break;
					}
				}
				
				if (found) {
					logical++;
					_indexToPlace[i] = -1;
					_visibleToIndex[i] = -1;
					
					indexToPlace[i] = logical;
					visibleToIndex[i] = i;
				} else {
					_logical++;
					_indexToPlace[i] = _logical;
					_visibleToIndex[i] = i;

					indexToPlace[i] = -1;
					visibleToIndex[i] = -1;
				}
			}

			mgr.setCustomizationColumns(visibleToIndex, indexToPlace);
			custMgr.setCustomizationColumns(_visibleToIndex, _indexToPlace);
			
			return mgr;
		} catch (Exception ex) {
		}
		
		return null;
	}
	
	/**
	 * Returns the positions, in mask order, of columns typed MaskColumn.EXPANDABLE; an empty array
	 * when there are none and null only for a null mask.
	 */
	public int[] getExpandableColumns(RecordMask mask) {
		if (mask == null) {
			return null;
		}
		
		MaskColumn[] cols = mask.getMaskColumns();
		List list = new LinkedList();
		for (int i = 0; i < cols.length; i++) {
			MaskColumn mc = cols[i];
			if (mc.getTypeInfo() == MaskColumn.EXPANDABLE) {
				list.add(new Integer(i));
			}
		}
		
		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			result[i] = ((Integer)list.get(i)).intValue();
		}
		
		return result;
		
	}

}
