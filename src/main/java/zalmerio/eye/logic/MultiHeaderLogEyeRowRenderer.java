/*
 * Builds one TR per rendered row: header rows start hidden and carry an id that the column-0
 * opener image targets, while data rows take the record colour and a focus click handler. Records
 * of special type 1 are bolded in both.
 */
package zalmerio.eye.logic;

import org.apache.ecs.html.TR;

import zalmerio.eye.data.Record;
import zalmerio.eye.logview.LogEyeModel;
import zalmerio.eye.logview.LogEyeRowRenderer;

/**
 * Row renderer for tables with a header row per record.
 */
public class MultiHeaderLogEyeRowRenderer extends LogEyeRowRenderer {
	/**
	 * Prefix of header row ids; the cell renderer builds the matching "ID" + row + hash id.
	 */
	public final static String deid = "ID";
	
	public MultiHeaderLogEyeRowRenderer(LogEyeModel model) {
		super(model);
	}
	
    public TR createRow(int rowIndex, Object[] columns, boolean isHeader) {
        TR tr= new TR();
		String fontcolor= model.getColorForRecord(rowIndex);
		Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
		
		String style = "color:" + fontcolor;
		if (isHeader) {
			// Replaces the colour style, so header rows ignore the record colour; bold is still
			// appended after.
			style = "display:none;position:block;";
			tr.setID(deid + String.valueOf(rowIndex) + model.getRecordAt(rowIndex).hashCode());
		}
		
		if (rec != null && rec.isSpecialType(1)) {
			style += ";font-weight:bold;";
		}
		tr.setStyle(style);
		if (!isHeader) {
			tr.setOnClick("javascript:setRowInFocus(this)");
		}
		return tr;
    }

}
