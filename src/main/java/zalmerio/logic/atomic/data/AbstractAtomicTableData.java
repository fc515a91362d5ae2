/*
 * Base table data model that holds a string payload and an optional object payload, and turns the
 * cells a subclass reports through getRowCount, getColumnCount and getValueAt into a key string.
 */
package zalmerio.logic.atomic.data;

import zalmerio.logic.atomic.model.AtomicTableDataModel;
import zalmerio.logic.common.DataModel;

/**
 * Abstract Logic Data Model
 *
 */
public abstract class AbstractAtomicTableData implements AtomicTableDataModel {
	
	static final long serialVersionUID = -5612513726397556874L;

	protected String data;
	
	protected Object dataObj;
	
	public AbstractAtomicTableData() {
		
	}
	
	public String getData() {
		return data==null ? "" : data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Falls back to getData, so the result is never null; with neither payload set it is the empty
	 * string.
	 */
	public Object getDataObject() {
		if(dataObj!=null)
			return dataObj;
		return getData();
	}

	public void setDataObject(Object data) {
		this.dataObj = data;
	}
	
	public String createKey() {
		StringBuffer key = new StringBuffer();
		// Walks the cells row by row: cells "a", null, 5 give "[a]_[5]", because a null cell adds
		// nothing, not even a separator.
		for (int i = 0; i < getRowCount(); i++) {			
			for (int j = 0; j < getColumnCount(); j++) {
				Object data = getValueAt(i, j);
				addDataToKey(key, data);
			}
		}
		return key.toString();
	}

	protected void addDataToKey(StringBuffer key, Object data) {
		if(data==null)
			return;
		
		if(key.length()>0)
			key.append("_");

		key.append("[");
		key.append(data.toString());
		key.append("]");
	}

	/*
	 * (non-Javadoc)
	 * @see zalmerio.logic.common.DataModel#merge(zalmerio.logic.common.DataModel)
	 */
	public void merge(DataModel model) {
		
	}

}
