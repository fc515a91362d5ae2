/*
 * Builds table cells: data cells hold the value's text on a light background, and header cells
 * hold the text on a darker background with top alignment.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TD;

public class ODefaultCellRenderer implements OCellRenderer{
    public ODefaultCellRenderer() {
    }
    
    
    public TD createTableCell(int rowIndex, int columnIndex, Object value) {
	TD t = new TD();
	if ( value != null )
	    t.addElement(value.toString());
	      // The background is set whether or not the value is null, so a null value gives an empty
	      // coloured cell.
	      t.setBackground("#ffe1aa");
	      t.setBgColor("#ffe1aa");
	return t;
    }

  	public TD createTableCellHeader(int columnIndex, Object value)
  	{
  		TD t=new TD();
  		String f="";
  		if (value!=null)
  			f=value.toString();
  		t.setBgColor("#FFB13E");
  		t.setAlign("TOP");
  		t.addElement(f);
  		return t;
  	}
}
