/*
 * Marks a search result shown as a table; it adds nothing to its parent.
 */
package zalmerio.eye.search.ui.model.result;

public class UISearchTableDataResult extends UISearchDataResult {

	private static final long serialVersionUID = -6692631790287046119L;
}
