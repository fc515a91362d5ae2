/*
 * Builds one record list from each routine paradigm's log and puts sub-records right after their
 * parent row. Records are tagged with their paradigm id first, because addSubRecords looks up the
 * mask and customization manager in the inherited maskers and customMgrs maps by that id.
 * Sub-records use the id plus "_sub". Under that key the parent's mask is cloned and a
 * customization manager is built by getCustom, which also rewrites the parent manager's column
 * mapping.
 */
package zalmerio.ext.retalix;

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
import zalmerio.eye.logic.TransactionLogViewHelper;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Merges the records of each routine paradigm's log and adds sub-records after any record whose
 * expandable columns hold a value, one sub-record per line.
 */
public class RetalixEventViewHelper extends TransactionLogViewHelper
{
	public RetalixEventViewHelper()
	{
		
	}
	public RetalixEventViewHelper(Transaction trans,
								  HashMap routineLogs,
								  HashMap routineParadigmIdsToLbms)
	{
		super(trans, routineLogs, routineParadigmIdsToLbms);
	}
			
	public RecordsResult mergeRecordResults()
	{
		RecordsResult records = new RecordsResult();
		
		for (int i = 0; i < routineParadigms.length; i++)
		{
			String rpId = routineParadigms[i].getId();
			LogBrowsingManager lbm = (LogBrowsingManager)routineParadigmIdsToLbms.get(rpId);
			if (lbm != null)
			{
				LinearDataQuery query = lbm.createQuery(100,2);
				RecordsResult recs = lbm.getRecordsResult(query);
				Iterator it = recs.getRecords().iterator();
				while (it.hasNext())
				{
					LogRecord rec = (LogRecord)it.next();
					// The source id must be set before addSubRecords, which reads it back through
					// getRowSourceId.
					rec.setSourceID(rpId);
					records.getRecords().add(rec);
					addSubRecords(records, rec);
				}
			}
		}
		
		records.getRecords();
		
		return records;
		
	}
	
	
	
	public String getRowSourceId(Record rec)
	{
		return ((LogRecord)rec).getSourceID();
	}
	
	/**
	 * The expandable field values of rec are split on newlines, and the i-th line of each such
	 * column goes into the i-th clone of rec. The parent's mask and customization manager are
	 * found by its source id.
	 */
	private void addSubRecords(RecordsResult records, LogRecord rec)
	{
		String sourceId = getRowSourceId(rec);
		String subSourceId = sourceId + "_sub";
		
		RecordMask mask = (RecordMask)maskers.get(sourceId);
		RecordMask subRecordMask = (RecordMask)maskers.get(subSourceId);
		try
		{	
			// The "_sub" mask is cloned only once per source. A failing clone, such as on a null
			// mask, is ignored, and a null mask then ends the method when getExpandableColumns
			// returns null.
			if (subRecordMask == null)
			{
				maskers.put(subSourceId, (RecordMask)mask.clone());
			}
		}
		catch (Exception e)
		{}
		CustomizationManager custMgr = (CustomizationManager)customMgrs.get(sourceId);
		CustomizationManager subCustMgr = (CustomizationManager)customMgrs.get(subSourceId);
		ArrayList valuesArr = new ArrayList();
		int[] colsRefs = getExpandableColumns(mask);
		if (colsRefs == null ||	colsRefs.length == 0)
		{
			return;
		}
		int subRecordsCount = 0;
		for (int i = 0; i < colsRefs.length; i ++)
		{
			
			// Adding an empty array for a null value keeps valuesArr aligned index for index with
			// colsRefs.
			Object obj = colsRefs[i] == -1 ? null : mask.getMaskColumn(colsRefs[i]).format(rec.getFieldAt(colsRefs[i]));
			if (obj != null)
			{
				String val = obj.toString();
			
				// For example, "a\nb\nc" in one column and "x" in another gives a subRecordsCount
				// of 3, the longest split.
				String[] values = val.split("\n");
				valuesArr.add(values);
				if (values.length > subRecordsCount)
				{
					subRecordsCount = values.length;
				}
			}
			else
			{
				valuesArr.add(new String[0]);
			}
		}
		// The sub customization manager is built once, and only when an expandable column holds a value.
		if (subCustMgr == null && subRecordsCount > 0)
		{
			// getCustom also changes custMgr in place, so the parent source stops showing the
			// expandable columns.
			subCustMgr = getCustom(custMgr, colsRefs);
			customMgrs.put(subSourceId, subCustMgr);
		}
		
		// The parent row hides the expandable columns, so every value goes to a sub-record.
		if (subRecordsCount < 1) 
		{	
			
			return;
		}
		try
		{
			// Each sub-record is a clone of the parent in which only the expandable fields are
			// replaced. In the example above, row 2 gets "c" and "" because the shorter column has
			// run out.
			LogRecord[] newRecords = new LogRecord[subRecordsCount];		
			for (int i = 0; i < newRecords.length; i ++)
			{
				newRecords[i] = (LogRecord)rec.clone();
				Object[] logRecFields = newRecords[i].getAllFields();
				for (int j = 0; j < colsRefs.length; j ++)
				{
					String[] verticalValues = (String[])valuesArr.get(j);
					logRecFields[colsRefs[j]]  = i < verticalValues.length ? verticalValues[i] : "";
				    // The "_sub" source id makes the sub-record use the cloned mask and the sub
				    // customization manager.
				    newRecords[i].setSourceID(subSourceId);
				}
				records.getRecords().add(newRecords[i]);
			}
		}
		catch (Exception e)
		{
			// If a clone fails, the sub-records already added stay in the list, and the rest are
			// dropped.
			return;
		}
	}

	/**
	 * Splits the columns between two managers. Columns in cols go to the returned clone, and the
	 * rest stay with custMgr. For example, with 4 columns and cols {1,3}, custMgr gets visible
	 * {0,-1,2,-1} and place {0,-1,1,-1}, and the clone gets visible {-1,1,-1,3} and place
	 * {-1,0,-1,1}. The result is null for a null custMgr or on any exception.
	 */
	private CustomizationManager getCustom(CustomizationManager custMgr, int[] cols)
	{
		try
		{
		if (custMgr == null)
		{
			return null;
		}
		CustomizationManager mgr = (CustomizationManager)custMgr.clone();
		int total = custMgr.getNumberOfColumns();
		int[] _indexToPlace = new int[total]; // logical to _visible
		Arrays.fill(_indexToPlace, -1);
		
		int[] _visibleToIndex = new int[total];	//_visible to logical
		Arrays.fill(_visibleToIndex, -1);

		int[] indexToPlace = new int[total]; // logical to _visible
		Arrays.fill(indexToPlace, -1);
		
		int[] visibleToIndex = new int[total];	//_visible to logical
		Arrays.fill(visibleToIndex, -1);
		
		int _logical = -1;
		int logical = -1;
		
		for (int i = 0; i < total; i ++)
		{
			boolean found = false;
			for (int j = 0; j < cols.length; j ++)
			{
				if (i == cols[j])
				{
					found = true;
					break;
				}
			}
			if (found)
			{
				logical++;
				// if we have this column
				_indexToPlace[i] = -1;
				_visibleToIndex[i] = -1;
				indexToPlace[i] = logical;
				visibleToIndex[i] = i;
				
			}
			else
			{
				_logical++;
				// if we skip this column
				_indexToPlace[i] = _logical;
				_visibleToIndex[i] = i;
				indexToPlace[i] = -1;
				visibleToIndex[i] = -1;
				
			}
			
		}
		mgr.setCustomizationColumns(visibleToIndex, indexToPlace);
		custMgr.setCustomizationColumns(_visibleToIndex, _indexToPlace);
		return mgr;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	/**
	 * Returns the positions in the mask's column array whose type is EXPANDABLE, in ascending
	 * order. The result is an empty array when there are none and null for a null mask.
	 */
	public int[] getExpandableColumns(RecordMask mask)
	{
		if (mask == null)
		{
			return null;
		}
		MaskColumn[] cols = mask.getMaskColumns();
		List list = new LinkedList(); 
		for (int i = 0; i < cols.length; i ++)
		{
			MaskColumn mc = cols[i];
			if (mc.getTypeInfo() == MaskColumn.EXPANDABLE)
			{
				list.add(new Integer(i));
			}
		}
		int[] result = new int[list.size()];
		for (int i = 0; i < list.size(); i ++)
		{
			result[i] = ((Integer)list.get(i)).intValue();
		}
		return result;
		
	}
	}
