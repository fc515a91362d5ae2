/*
 * Maps one widget's id, column and row to and from a DOM element, so a layout can be saved and
 * restored. setConfiguration overwrites all three fields. getConfiguration builds a new element in
 * the given document without attaching it anywhere.
 */
package zalmerio.eye.site.widgets.view;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * The place of one widget in a widgets view layout, read from and written to a "WidgetLayout"
 * element: the widget id and its column and row.
 */
public class WidgetLayout
{
  public static final String WIDGET_LAYOUT_ELE = "WidgetLayout";
  public static final String WIDGET_ID_ATT = "widgetId";
  public static final String COLUMN_ATT = "column";
  public static final String ROW_ATT = "row";
  
  protected String widgetId = null;
  protected int column = 0;
  protected int row = 0;
  
  public WidgetLayout() {}
  
  public void setConfiguration(Element elem)
  {
    // Each attribute falls back to the given default when it is absent, leaving a null id and
    // column and row 0.
    widgetId = XMLUtil.getAttribute(elem, WIDGET_ID_ATT, null);
    column = XMLUtil.getAttribute(elem, COLUMN_ATT, 0);
    row = XMLUtil.getAttribute(elem, ROW_ATT, 0);
  }
  
  public Element getConfiguration(Document doc)
  {
    Element elem = doc.createElement(WIDGET_LAYOUT_ELE);
    // The id is omitted when null, so reading the element back gives null again and the round trip
    // keeps the value.
    if (widgetId != null)
    {
      elem.setAttribute(WIDGET_ID_ATT, widgetId);
    }
    // Column and row are always written, even when they are 0.
    elem.setAttribute(COLUMN_ATT, String.valueOf(column));
    elem.setAttribute(ROW_ATT, String.valueOf(row));
    return elem;
  }
  
  public String getWidgetId()
  {
    return widgetId;
  }
  
  public void setWidgetId(String widgetId)
  {
    this.widgetId = widgetId;
  }
  
  public int getColumn()
  {
    return column;
  }
  
  public void setColumn(int column)
  {
    this.column = column;
  }
  
  public int getRow()
  {
    return row;
  }
  
  public void setRow(int row)
  {
    this.row = row;
  }
}
