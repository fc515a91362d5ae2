package zalmerio.eye.data;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import omega.ui.models.OTableModel;

import zalmerio.config.Configuration;
import zalmerio.eye.CustomizationManager;
import zalmerio.eye.common.DataStatus;
import zalmerio.eye.data.filters.FilterManager;

/**
 * Shows records through a RecordMask. Visible column indexes are mapped to mask column indexes by
 * the CustomizationManager before any field is read.
 */
public class RecordsMaskTableModel implements OTableModel{
	protected String DEF_CELL_COLOR="";
	protected static final DecimalFormat dc=new DecimalFormat();
	static{
		dc.setMaximumFractionDigits(2);
		dc.setMinimumFractionDigits(2);
	}
	protected List records=null;
	protected RecordMask masker=null;
	protected CustomizationManager custom=null;
	protected RecordsResult recResult;
	protected FilterManager filterManager;
	protected DataStatus dsStatus=null;
	/**
	 * Creates model from given records result and masking rule
	 * @param recResult - result holding the records to use
	 * @param masking - rule for ecords masking
	 *  
	 */
	public RecordsMaskTableModel(RecordsResult recResult,RecordMask masking,
										CustomizationManager _custom,FilterManager filterManager){
		this.records=recResult.getRecords();
		
		this.recResult=recResult;
		if(recResult!=null) dsStatus=recResult.getDsStatus();
		this.masker=masking;
		this.custom=_custom;
		this.filterManager=filterManager;
		Properties prop=Configuration.getInstance().getUIData();
		// The cell background is the configured "logview.cell.bgcolor" value with "#" put in
		// front.
		DEF_CELL_COLOR="#"+prop.getProperty("logview.cell.bgcolor");
	}
	/**
	 * Retruns count of columns in model(depends on customization)
	 * @return model columns count
	 */
	public int getColumnCount(){
		return custom.getTotalVisibleCols();
	}
	/**
	 * Retruns column count of columns in model ignoring customization
	 * @return model columns count
	 */
	public int getTotalColumnCount(){
		return masker.getCulomnsNumber();
	}
	/**
	 * Returns column name for specified column
	 * @param coulmnIndex - index of culumn
	 * @return string with column name
	 */
	public String getColumnName(int coulmnIndex){
		// A visible column with no mask column (-1) gets an empty name instead of a lookup.
		int in=custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in==-1) return "";
		return masker.getMaskColumn(in).getName();	
	}
	
	public String getColumnType(int coulmnIndex){
		int in=custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in==-1) return "";		
	
		return masker.getMaskColumn(in).getType();
		
	}
	
	/**
	 * Returns records count in model
	 * @return number of records in model
	 */
	public int getRowCount(){
		if(records==null) return 0;
		return records.size();
	}
	/**
	 * Returns record at specified row index
	 * @param rowIndex - index of record to return
	 * @return record at the given index
	 */
	public Record getRecordAt(int rowIndex){
		return (Record)records.get(rowIndex);
	}
	
	/**
	 * Returns default background color for a record
	 * @param row - row of record
	 * @return color string
	 */
	public String getBackgroundColorForRecord(int row){
		return DEF_CELL_COLOR;
	}
	
	public String getBackgroundColorForRecord(int row,int coulmnIndex){
		int in=custom.getIndexFromCustomizedCol(coulmnIndex);
		if(in==-1) return DEF_CELL_COLOR;
		return custom.getBackgroundColorForCell(in);
	}
	
	public String getForgroundColorForRecord(int row){
		return custom.getColorForRecord(this.getRecordAt(row).getAllFields());
	}
	/**
	 * Returns null when the row is out of range or the column is not below the visible count. The
	 * column is then mapped to its mask index.
	 */
	public Object getValueAt(int rowIndex, int columnIndex){
		if(rowIndex>=0 && rowIndex<getRowCount() && columnIndex<getColumnCount()){
			Record rec= (Record)records.get(rowIndex);
			columnIndex=custom.getIndexFromCustomizedCol(columnIndex);
			if(columnIndex==-1) return null;
			Object result=rec.getFieldAt(columnIndex);
			// A record with no similar records formats its own field. Otherwise all similar values
			// of that column are formatted together.
			if(rec.getSimilarSize()==0)
				result=masker.getMaskColumn(columnIndex).format(result);
			else
				result=masker.getMaskColumn(columnIndex).formatSimilar(rec.getAllSimilarFields(columnIndex));
		    return result;
		}else{
			return null;
		}
	}
	/**
	 * Here the column is a raw mask index, bounded by the total column count, so customization is
	 * bypassed and similar records are ignored.
	 */
	public Object getRealValueAt(int rowIndex,int columnIndex){
		if(rowIndex>=0 && rowIndex<getRowCount() && columnIndex<getTotalColumnCount()){
			Record rec= (Record)records.get(rowIndex);
			Object result=rec.getFieldAt(columnIndex);
			result=masker.getMaskColumn(columnIndex).format(result);
		    return result;
		}else{
			return null;
		}
	}
	
	public Object[] getRowColumns(int rowIndex){
		if(rowIndex>=0 && rowIndex<getRowCount()){
			return ((Record)records.get(rowIndex)).getAllFields();
		}else
			return null;
	}
	
	
	
	/**
	 * Performs soring in records collection for given column index
	 * with the greatest values first
	 * @param columnIndex - index of column to sort
	 */
	public void sortGreatFirst(int columnIndex){
		if(columnIndex>=getColumnCount() || columnIndex<0) return;
		columnIndex=custom.getIndexFromCustomizedCol(columnIndex);
		// Sorting works on a copy. Afterwards records refers to a new list holding the sorted
		// array's elements, not the list taken from the RecordsResult.
		Object []arr=records.toArray();
		// The flag is false here and true in sortGreatLast, and the model itself is handed to the
		// comparator.
		Arrays.sort(arr,masker.getComparatorForCulomn(columnIndex,false,this));
		records=new ArrayList(Arrays.asList(arr));
	}
	
	protected Object extractDataForRecord(int columnIndex,Record rec){
		return rec.getFieldAt(columnIndex);
	}
	
	public void sortGreatLast(int columnIndex){
		if(columnIndex>=getColumnCount() || columnIndex<0) return;
		columnIndex=custom.getIndexFromCustomizedCol(columnIndex);
		Object []arr=records.toArray();
		Arrays.sort(arr,masker.getComparatorForCulomn(columnIndex,true,this));
		records=new ArrayList(Arrays.asList(arr));
	}
	
	/**
	 * Returns null for a visible column outside the range.
	 */
	public Comparator getColumnComparator(int columnIndex,boolean asceding){
		if(columnIndex>=getColumnCount() || columnIndex<0) return null;
		columnIndex=custom.getIndexFromCustomizedCol(columnIndex);
		if(columnIndex==-1) return null;
		return masker.getMaskColumn(columnIndex).getComparator(asceding);
	}
	public void setValueAt(Object aValue,int rowIndex,int columnIndex){
	}
	
	/**
	 * The title is the source ID of the first record. It is null when there are no records.
	 */
	public String getTitle(){
		if(records!=null && records.size()>0){
			Record rec=(Record)records.get(0);
			return rec.getSourceID();
		}
		return null;
	}
	
	/**
	 * A filter counts as in use only when a manager exists and it has an active filter id.
	 */
	public boolean isUseFilter(){
		if(filterManager==null)return false;
		if(filterManager.getActiveFilterId()==null)return false;
		return true;
	}
	public void addRecords(List newRecords){
		records.addAll(newRecords);
	}
	public List getRecords(){
		return records;
	}
	
	/**
	 * The sub-model shares the mask, customization and filter manager. Its records are a subList
	 * view (fromIndex inclusive, toIndex exclusive) of this model's records, and its DataStatus
	 * comes from the new, empty RecordsResult.
	 */
	public RecordsMaskTableModel subModel(int fromIndex, int toIndex){
		RecordsResult recordsResult=new RecordsResult();
		recordsResult.setRecords(records.subList(fromIndex, toIndex));
		RecordsMaskTableModel result= new RecordsMaskTableModel(
				recordsResult, masker,custom, filterManager);
		return result;			
	}
	public RecordsResult getRecResult() {
		return recResult;
	}
	
	public DataStatus getDsStatus(){
		return dsStatus;
	}
	public void setDsStatus(DataStatus status){
		dsStatus=status;
	}
	
	/**
	 * Replaces the contents in place, so the held list must allow clear and addAll.
	 */
	public void setRecords(List newRecords){
		records.clear();
		records.addAll(newRecords);
	}
	public FilterManager getFilterManager() {
		return filterManager;
	}
}
