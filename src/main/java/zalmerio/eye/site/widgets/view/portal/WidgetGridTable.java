/*
 * Bean that carries one grid table model, set through the constructor or the setter.
 */
package zalmerio.eye.site.widgets.view.portal;

import zalmerio.eye.site.ui.grid.GridTableModel;

public class WidgetGridTable {
	protected GridTableModel model;

	public WidgetGridTable(){
	}
	
	public WidgetGridTable(GridTableModel model){
		this.model = model;
	}

	public GridTableModel getModel() {
		return model;
	}

	public void setModel(GridTableModel model) {
		this.model = model;
	}
}
