/*
 * Returns a new TBody with no attributes on each call.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TBody;

public class ODefaultBodyRenderer implements OBodyRenderer{

    
    public ODefaultBodyRenderer() {
    }
    
    public TBody createTableBody() {
	return new TBody();
    }
    
    
    
}
