/*
 * Supplies a new THead with no attributes for each table render.
 */
package omega.ui.html.table;

import org.apache.ecs.html.THead;

public class ODefaultHeaderRenderer implements OHeaderRenderer{
    public ODefaultHeaderRenderer() {
    }
    
    public THead createHeader() {
	return new THead();
    }

}
