package zalmerio.eye.logic;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.Record;
import zalmerio.eye.logview.LogEyeModel;

/**
 * LogEyeModel extension in which most calls are delegated to the
 * internal MultiRecordsMaskTableModel. 
 */
public class MultiHeaderLogEyeModel extends LogEyeModel {
	/**
	 * The same object handed to the superclass as its model; calls that need its specific API go
	 * through this reference.
	 */
	MultiRecordsMaskTableModel mrModel;
	
	public MultiHeaderLogEyeModel(String baseDirectory, MultiRecordsMaskTableModel model) {
		super(baseDirectory, null, model);
		mrModel = model;
		resetExternal();
	}
	
	/*
	 * Disables the external and line number columns. Called from constructor 
	 */
	private void resetExternal() {
		showExternal = false;
		showLineNumber = false;
		extraTypes = new int[0];
	}
	
    public int getColumnCount() {
        int result = model.getColumnCount();
        result+= extraTypes.length;
        return result;
    }    

	/**
	 * If row is already cached, use cached values. Otherwise compute the row color, cache it and return;
	 */
	public String getColorForRecord(int row) {
		CustomizationManager custMgr = mrModel.getCurrentCustom();
		if (lastRow == row) {
			return lastColor;
		}
		if (custMgr == null) {
			return null;
		}
		lastColor = custMgr.getColorForRecord(model.getRowColumns(row));
		lastRow = row;		
		return lastColor;
	}
	
	/**
	 * The same one-row cache as getColorForRecord, for the background color.
	 */
	public String getBackgroundColorForRecord(int row) {
		if (lastBackRow == row) {
			return lastBackColor;
		}
		lastBackColor = mrModel.getBackgroundColorForRecord(row);
		lastBackRow = row;		
		return lastBackColor;
	}
	
	/**
	 *  No cell has an extra type.
	 */
	public int getCellExtraType(int columnIndex) {
		return -1;
	}
	
	public int getMinColumnCount() {
		return mrModel.getMinColumnCount();
	}
	
	public int getMaxColumnCount() {
		return mrModel.getMaxColumnCount();
	}
	
	public String getRowSourceId(Record rec) {
		return mrModel.getRowSourceId(rec);
	}
	
	/*
	 * Switches the current values to the given source.
	 */
	public void setCurrentValues(String type) {
		mrModel.setCurrentValues(type);
	}
	
	public int getCurrentColumnCount() {
		return mrModel.getCurrentColumnCount();
	}
	
	public String getCurrentMaskerColumnName(int columnIndex) {
		return mrModel.getCurrentMaskerColumnName(columnIndex);
	}
	
}
