/*
 * Contract for producing the outer Table element of an HTML table.
 */
package omega.ui.html.table;

import org.apache.ecs.html.Table;

/**
 * Creates the table element of a rendered table.
 */
public interface OTableRenderer
{
	public Table createTable();
}
