/*
 * Holds two nested filter collections, one keyed by the id "file" and one by "path", and judges
 * file rows and path rows through them instead of through its own record check. setConfiguration
 * reads each FilterCollection child element and keeps the collection whose id matches a key,
 * ignoring case. getConfiguration writes both back as children of a Filter element. isFileAccepted
 * and isPathAccepted wrap a row in a Record and pass it to the matching collection, where a
 * missing collection accepts everything. Equality and column-attribute matching add a comparison
 * of both collections to the inherited checks.
 */
package zalmerio.eye.data.filters;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.util.XMLUtil;

public class FileSourceFilter extends AbstractFilter {

	private static final long serialVersionUID = -3268593289062838851L;
	/**
	 * Collection with id "file"; while it is null, every non-null file row is accepted.
	 */
	protected FilterCollection fileCol;
	/**
	 * Collection with id "path"; while it is null, every non-null path row is accepted.
	 */
	protected FilterCollection pathCol;

	public static final String FILE_FILTER_NAME = "FileSourceFilter";
	public static final String FILE_ID_ATT = "file";
	public static final String PATH_ID_ATT = "path";

	public FileSourceFilter() {
	}

	public String[] forMaskType() {
		return new String[] { "string" };
	}

	/**
	 * A null collection, or a transient one that returns no element, is left out, so the element
	 * may have no children.
	 */
	public Element getConfiguration(Document doc) {
		Element e = doc.createElement("Filter");
		e.setAttribute("class", FILE_FILTER_NAME);

		if (fileCol != null) {
			Element colElem = fileCol.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}
		if (pathCol != null) {
			Element colElem = pathCol.getConfiguration(doc);
			if (colElem != null) {
				e.appendChild(colElem);
			}
		}
		return e;
	}

	@Override
	public String getName() {
		return FILE_FILTER_NAME;
	}

	public void setConfiguration(Element elem, Indexing indexing, FilterManager _fman) {
		// The indexing and manager passed in are replaced below and never reach the nested
		// collections.
		List list = XMLUtil.getChildsElementsByTagName(elem, "FilterCollection");

		// the nested collections use an identity indexing and their own manager
		indexing = new Indexing() {
			public int getRecordIndex(Record rec, int virtualIndex) {
				return virtualIndex;
			}
		};
		_fman = new FilterManager();

		FilterCollection col;
		Element colElem;
		// When several children share an id, the last one wins; a child with any other id, or with
		// no id attribute (read as the empty string), is configured and then dropped.
		for (int i = 0; i < list.size(); i++) {
			colElem = (Element) list.get(i);
			col = new FilterCollection();

			col.setConfiguration(colElem, indexing, _fman);

			if (col.getId() != null && col.getId().equalsIgnoreCase(FILE_ID_ATT)) {
				fileCol = col;
			} else if (col.getId() != null && col.getId().equalsIgnoreCase(PATH_ID_ATT)) {
				pathCol = col;
			}
		}
	}

	/**
	 * Accepts every record; file and path checks go through isFileAccepted and isPathAccepted
	 * instead.
	 */
	public boolean isRecordAccepted(Record rec) {
		return true;
	}

	/**
	 * A missing collection accepts everything, so a side that was never configured never rejects.
	 */
	protected boolean isRecordAccepted(Record rec, FilterCollection col) {
		if (col == null) {
			return true;
		}
		return col.isRecordAccepted(rec);
	}

	public boolean isFileAccepted(Object[] data) {
		// A null row is rejected before any collection is asked, even when fileCol is null.
		if (data == null) {
			return false;
		}
		return isRecordAccepted(new Record(data), fileCol);
	}

	public boolean isPathAccepted(Object[] data) {
		if (data == null) {
			return false;
		}
		return isRecordAccepted(new Record(data), pathCol);
	}

	public FilterCollection getFileCollection() {
		return fileCol;
	}

	public void setFileCollection(FilterCollection fileCol) {
		this.fileCol = fileCol;
	}

	public FilterCollection getPathCollection() {
		return pathCol;
	}

	public void setPathCollection(FilterCollection pathCol) {
		this.pathCol = pathCol;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof FileSourceFilter)) {
			return false;
		}
		// The inherited equality must hold first; then both collections are compared.
		if (super.equals(obj)) {
			FileSourceFilter fsf = (FileSourceFilter) obj;
			return compareByFileAndPathCol(fsf);
		}
		return false;
	}

	@Override
	public boolean matchByColumnAttributes(RecordMask recMask, Filter f, RecordMask fRecMask) {
		if (f == null || !(f instanceof FileSourceFilter)) {
			return false;
		}
		if (super.matchByColumnAttributes(recMask, f, fRecMask)) {
			FileSourceFilter fsf = (FileSourceFilter) f;
			return compareByFileAndPathCol(fsf);
		}
		return false;
	}

	/**
	 * Each side matches when both references are the same, both null included, or both are
	 * non-null and FilterCollection.equals holds, which compares only their filter lists; one null
	 * and one non-null side gives false.
	 */
	private boolean compareByFileAndPathCol(FileSourceFilter fsf) {
		boolean result = true;
		if (fileCol != fsf.fileCol) {
			if (fileCol == null || fsf.fileCol == null) {
				return false;
			} else {
				result = fileCol.equals(fsf.fileCol);
			}
		}
		if (!result) {
			return false;
		}
		if (pathCol != fsf.pathCol) {
			if (pathCol == null || fsf.pathCol == null) {
				return false;
			} else {
				result = pathCol.equals(fsf.pathCol);
			}
		}
		if (!result) {
			return false;
		}
		return true;
	}

}
