package zalmerio.eye.logic;

import omega.ui.html.table.OHtmlTable;

import org.apache.ecs.html.TBody;
import org.apache.ecs.html.TD;
import org.apache.ecs.html.TR;
import org.apache.ecs.html.Table;

import zalmerio.eye.data.Record;

/**
 * Table that renders a hidden header row before each record row.
 * It uses API from OHtmlTable.
 */
public class MultiHeaderOHtmlTable extends OHtmlTable  {
	//Specific Model:
	private MultiHeaderLogEyeModel mhLogEyeModel;
	
    //Table properties:
    private int maxColumnCount = -1;
    
    private String baseDir; 

    /**
     * @param _model Specific LogEyeModel which is used with this table.
     */
    public MultiHeaderOHtmlTable(MultiHeaderLogEyeModel _model, String baseDir) {
		super(_model);
		mhLogEyeModel = _model;
		// Read once at construction. Every row is padded to this width, whatever its own column
		// count.
		maxColumnCount = mhLogEyeModel.getMaxColumnCount();
		this.baseDir = baseDir;
		
	}

	public MultiHeaderOHtmlTable(MultiHeaderLogEyeModel _model) {
		super(_model);
		mhLogEyeModel = _model;
		maxColumnCount = mhLogEyeModel.getMaxColumnCount();
		
	}
    
    /**
     * Redefined method. Renders the Table object into the current table. See description and call sequence in OHtmlTable.
     * This method is based on calling specific methods which are overriden in this class.
     */
    public void render() { 
        Table table = trender.createTable();
        if (getID() != null && getID().trim().length() > 0) {
            table.setID(getID());
        }
        
        int rowcount = model.getRowCount();
        // Rows without a source id keep the column count of the previous source, or the minimum
        // count for leading rows.
        int colcount = mhLogEyeModel.getMinColumnCount();
        TBody tbody = brender.createTableBody();
        TR trow = null;
        for (int t = 0; t < rowcount; t++) {
        	//Set current values (cols); 
        	//                    titles; 
        	//                    CustomizationManager
        	Record rec = mhLogEyeModel.getRecordAt(t);
        	String sourceId = mhLogEyeModel.getRowSourceId(rec);
        	// The source is switched before rows are built, since column names, values and
        	// customization depend on it.
        	if (sourceId != null && !sourceId.equals("")) {
        		mhLogEyeModel.setCurrentValues(sourceId);
        		colcount = mhLogEyeModel.getCurrentColumnCount();
        	} 
        	
            // Each record emits its hidden header row and then its data row, both with the same
            // row index, so their ids line up.
            trow = ((MultiHeaderLogEyeRowRenderer)rrender).createRow(t, mhLogEyeModel.getRowColumns(t), true);
            addHeaderCells(trow, t, colcount);
            tbody.addElement(trow);
            trow = ((MultiHeaderLogEyeRowRenderer)rrender).createRow(t, mhLogEyeModel.getRowColumns(t), false);
            addCells(trow, t, colcount);
            tbody.addElement(trow);
        }
        table.addElement(tbody);
        // The table is built outside the lock and only published under it.
        synchronized (this) {
            currentTable = table;
        }
    }

    /**
	 * @param trow
	 * Modified body. Fills up to maxColumnCount cells, empty ones past colcount. 
	 */
	protected void addCells(TR trow, int row, int colcount) {
		TD dcell = null;
    	// A cell's colspan moves the index on: colspan 3 at i=2 goes to i=5, and a cell without
    	// one goes on by one. Positions at colcount and beyond get empty cells.
    	for (int i = 0; i < maxColumnCount; ) {
        	if (i < colcount) {
        		dcell= ((MultiHeaderLogEyeCellRenderer)crender).createTableCell(row, i, mhLogEyeModel.getValueAt(row, i), false);
        	} else {
        		dcell= ((MultiHeaderLogEyeCellRenderer)crender).createTableCell(row, i , "", false);
        	}
                trow.addElement(dcell);
                String str = dcell.getAttribute("colspan");
                if(str != null && str.length()>0) {
                    i=i+Integer.parseInt(str);
                }else {
                    i++;
                }
        }
	}
	
	/**
	 * @param trow
	 * Added body to render column header. Uses mhLogEyeModel.getCurrentMaskerColumnName(i);
	 */
	protected void addHeaderCells(TR trow, int row, int colcount) {
		// Same walk as addCells, filled with the current source's column names.
		TD dcell = null;
    	for (int i = 0; i < maxColumnCount; ) {
        	if (i < colcount) {
        		dcell= ((MultiHeaderLogEyeCellRenderer)crender).createTableCell(row, i, mhLogEyeModel.getCurrentMaskerColumnName(i), true);
        	} else {
        		dcell= ((MultiHeaderLogEyeCellRenderer)crender).createTableCell(row, i , "", true);
        	}
                trow.addElement(dcell);
                String str = dcell.getAttribute("colspan");
                if(str != null && str.length()>0) {
                    i=i+Integer.parseInt(str);
                }else {
                    i++;
                }
        }
	}
	
	
    
}
