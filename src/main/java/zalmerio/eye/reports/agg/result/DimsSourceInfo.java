/*
 * Adds the index of the counted column to the source info, stored as one more attribute on the
 * same SourceInfo element.
 */
package zalmerio.eye.reports.agg.result;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Source of a group-by-column case: also the index of the column that was counted.
 */
public class DimsSourceInfo extends AggSourceInfo
{
	public static final String COLUMN_INDEX_ATT = "columnIndex";

	/**
	 * The value is -1 both initially and when the attribute is missing on read.
	 */
	protected int columnIndex = -1;

	public void setConfiguration(Element elem)
	{
		// The base attributes are read first; this class adds only columnIndex.
		super.setConfiguration(elem);
		setColumnIndex(XMLUtil.getAttribute(elem, COLUMN_INDEX_ATT, -1));
	}

	public Element getConfiguration(Document doc)
	{
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(COLUMN_INDEX_ATT, String.valueOf(getColumnIndex()));
		return elem;
	}

	public int getColumnIndex()
	{
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex)
	{
		this.columnIndex = columnIndex;
	}
}
