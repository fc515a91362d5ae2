/*
 * Creates header rows and data rows, with a data-row variant that also receives the row's column
 * values.
 */
package omega.ui.html.table;

import org.apache.ecs.html.TR;

public interface ORowRenderer
{
  public TR createHeaderRow();
  public TR createRow(int rowIndex);
  public TR createRow(int rowIndex, Object[] cols);
  
}
