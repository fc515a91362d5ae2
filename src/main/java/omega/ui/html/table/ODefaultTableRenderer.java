/*
 * Creates a new full-width table with zero cell padding and zero cell spacing on each call.
 */
package omega.ui.html.table;

import org.apache.ecs.html.Table;

public class ODefaultTableRenderer implements OTableRenderer{

    public ODefaultTableRenderer() {
    }
    
    public Table createTable() {
   	Table tb= new Table();
      tb.setCellPadding(0);
      tb.setCellSpacing(0);
      tb.setWidth("100%");
      return tb;
    }

}
