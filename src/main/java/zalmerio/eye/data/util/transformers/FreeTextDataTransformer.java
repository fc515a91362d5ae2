/*
 * Writes one fixed text into a chosen column of every record it transforms; that column is the one
 * extra column beyond the line's own fields. The column index and the text are read from the
 * configuration element's colIndex and text attributes, and written back to them.
 */
package zalmerio.eye.data.util.transformers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

/**
 * Puts a fixed text (given with the log pattern) in a column of every record: a column the
 * lines do not hold.
 */
public class FreeTextDataTransformer extends DataPatternTransformer {
	public static final String COL_INDEX_ATT = "colIndex";
	public static final String TEXT_ATT = "text";

	protected int colIndex = -1;
	protected String text = "";

	public FreeTextDataTransformer() {
	}

	public FreeTextDataTransformer(int colIndex, String text) {
		this.colIndex = colIndex;
		this.text = text;
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		colIndex = XMLUtil.getAttribute(elem, COL_INDEX_ATT, -1);
		text = XMLUtil.getAttribute(elem, TEXT_ATT, "");
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(COL_INDEX_ATT, String.valueOf(colIndex));
		elem.setAttribute(TEXT_ATT, text == null ? "" : text);
		return elem;
	}

	/**
	 * the free text is one column more than the line fields
	 */
	public int getExtraColumns() {
		return 1;
	}

	public Object[] transformDataPattern(Object[] data) {
		// A negative index (the default -1, used when colIndex is missing) or an index at or past
		// the record's end leaves the record unchanged. Otherwise the array is filled in place and
		// the same array is returned.
		if (data != null && colIndex >= 0 && colIndex < data.length)
			data[colIndex] = text;
		return data;
	}
}
