/*
 * Builds the HTML row element for a log row from a LogEyeModel, with bold text for special type 1
 * records, a font color taken from the model's customization, alternating EVEN_ROW/ODD_ROW
 * classes, and a click handler plus id "row<index>" that page scripts use to focus the row.
 */
package zalmerio.eye.logview;

import omega.ui.html.table.ORowRenderer;

import org.apache.ecs.html.TR;

import zalmerio.eye.data.Record;

public class LogEyeRowRenderer implements ORowRenderer {
	protected LogEyeModel model;

	public LogEyeRowRenderer(LogEyeModel model){
		this.model = model;
	}
	
	public TR createHeaderRow() {
		return new TR();
	}
	
	public TR createRow(int rowIndex) {
		return new TR();
	}

	public TR createRow(int rowIndex, Object[] columns) {
		TR tr = new TR();
		String fontcolor = model.getColorForRecord(rowIndex);
		Record rec = model.getRecordsMaskTableModel().getRecordAt(rowIndex);
		// Each style piece starts with ';' so the pieces can be combined in any order; the style
		// stays empty when neither applies.
		String style = "";
		if (rec != null && rec.isSpecialType(1)) {
			style += ";font-weight:bold";
		}

		if (fontcolor != null && fontcolor.length() > 0) {
			style += ";color:" + fontcolor;
		}
		
		tr.setStyle(style);
		
		if (rowIndex % 2 == 0) {
			tr.addAttribute("class", "EVEN_ROW");
		} else {
			tr.addAttribute("class", "ODD_ROW");
		}

		tr.setOnClick("javascript:setRowInFocus(this,event," + rowIndex+ ")");
		tr.setID("row" + rowIndex);
		return tr;
	}

	public void setModel(LogEyeModel _model) {
		this.model = _model;
	}

}
