/*
 * Returns a new plain TR for header and data rows alike, ignoring the row index and column values
 * it receives.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TR;

public class ODefaultRowRenderer implements ORowRenderer{
    public ODefaultRowRenderer() {
    }
    public TR createHeaderRow() {
	return new TR();
    }
    
    public TR createRow(int rowIndex) {
	return new TR();
    }
    
    public TR createRow(int rowIndex, Object[] cols){
	return new TR();
    }
    
}
