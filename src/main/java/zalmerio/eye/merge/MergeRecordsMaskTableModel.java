package zalmerio.eye.merge;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;

/**
 * This table model class is used by the Log Merging Browser. It displays records
 * from multiple logs with combined log IDs. 
 */
public class MergeRecordsMaskTableModel extends RecordsMaskTableModel{


	/**
	 * The customization manager for records colours,
	 * and record mask.
	 */
    MergeCustomizationManager mergecust = null;
    String lastBgColor = null;
    int lastRow = -1;
    
    /**
     * Construct a new empty table model with input records result, data mask, customization manager
     * and filter manager.
     */
    public MergeRecordsMaskTableModel(RecordsResult _records, RecordMask mask, MergeCustomizationManager custom, FilterManager filterman) {
        super(_records, mask, custom, filterman);
        mergecust = custom;
    }

    /**
     * Get the title for the table.
     */
    @Override
	public String getTitle() {
    	//TODO set the title of the table
       return null;
    }


    /**
     * Get the background color of the specified row.
     */
    @Override
	public String getBackgroundColorForRecord(int row) {
		if(lastRow == row){
			return lastBgColor;
		}
		Record rec = getRecordAt(row);
		if(rec == null){
			lastBgColor = super.getBackgroundColorForRecord(row);
			return lastBgColor;
		}
    	// Rows are coloured by their source log ID. A null or empty colour falls back to the
    	// default row colour.
    	String logid = getRecordAt(row).getSourceID();    	
    	lastBgColor = mergecust.getLogColor(logid);
    	if(lastBgColor == null || lastBgColor.equals("")){
    		lastBgColor = super.getBackgroundColorForRecord(row);
        }
        return lastBgColor;
    }
    
    @Override
	public String getBackgroundColorForRecord(int row, int colIndex) {
        String color = super.getBackgroundColorForRecord(row,colIndex);
        // A specific cell colour wins. An empty colour or the default cell colour lets the per-log
        // row colour show through.
        if(color == null || color.length() == 0 || color.equals(DEF_CELL_COLOR)){
			return getBackgroundColorForRecord(row);
        }
        return color;
    }

	/**
	 * -1 means no percent is available.
	 */
	public double getFilePercent() {
		// XX: should return weighted avarege of the "percent" of the 
		// logs map to this data model.
		return -1;
	}
}
