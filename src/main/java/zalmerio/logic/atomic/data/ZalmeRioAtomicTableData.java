package zalmerio.logic.atomic.data;

import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.logic.atomic.model.AtomicTableDataModel;

public class ZalmeRioAtomicTableData extends AbstractAtomicTableData implements AtomicTableDataModel{
	
	private static final long serialVersionUID = 6943989627976322012L;
	
	/**
	 * Not serialized: a deserialized instance has a null model, and every accessor below needs it.
	 */
	transient RecordsMaskTableModel model = null;
	
	public ZalmeRioAtomicTableData(RecordsMaskTableModel _model) {
		 model = _model;
	}
	
	

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getColumnCount()
	 */
	public int getColumnCount() {
		return model.getTotalColumnCount();
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getColumnName(int)
	 */
	public String getColumnName(int coulmnIndex) {
		return model.getColumnName(coulmnIndex);
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getRowCount()
	 */
	public int getRowCount() {
		return model.getRowCount();
	}


	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getRowColumns(int)
	 */
	public Object[] getRowColumns(int rowIndex) {
		return model.getRowColumns(rowIndex);
	}




	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Returns the real value, which getColumnClass also looks at.
		return model.getRealValueAt(rowIndex,columnIndex);
	}



	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModel#getColumnClass(int)
	 */
	public Class getColumnClass(int columnIndex) {
		// returns the class of the value in the first row of the column
		Object obj = model.getRealValueAt(0,columnIndex);
		// The class comes from row 0, so the model needs a row; a null first value gives null
		// instead of a class.
		if(obj==null){
			return null;
		}
		return obj.getClass();
	}


	public RecordsMaskTableModel getModel() {
		return model;
	}
}
