/*
 * Contract for producing the THead element of an HTML table.
 */
package omega.ui.html.table;

import org.apache.ecs.html.THead;

/**
 * Creates the header of a rendered table.
 */
public interface OHeaderRenderer
{
	public THead createHeader();
}
