/*
 * Contract for producing the TBody element of an HTML table built with the ECS library.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TBody;

/**
 * Creates the body of a rendered table.
 */
public interface OBodyRenderer
{
	public TBody createTableBody();
}
