package zalmerio.eye.data.util;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.NumberFilter;
import zalmerio.eye.util.XMLUtil;

/**
 * class stores filters - preliminarily selection of files to show in log viewer
 * it is read from and written to xml configuration 
 */
public class FileFilterConfiguration {
	/** value identifies the tag name - xml tag that should stores the all file, log filters info */
	public static final String FILE_FILTER_CONFIGURATION_TAG = "FileFilterConfiguration";
	
	/** value identifies the tag name - xml tag that should stores the all filters info */
	protected final String FILTER_TAG = "Filter";
	
	/** value identifies the tag name - xml tag that should stores the limit of log files showing */
	protected final String FILES_LIMIT_TAG = "FilesLimit";
	
	/** value identifies the attribute name for files limits numbers */
	protected final String FILES_LIMIT_ATT = "filesLimit";
	
	// instances variables
	protected NumberFilter numberFilter;
	protected DateFilter dateFilter;
	/**
	 * -1 means no limit is set. getConfiguration writes no FilesLimit element for it.
	 */
	protected int filesLimit = -1;
	
	//constructs this class by the DOM Element
	public void setConfiguration(Element element) {
		// Filters already held are not cleared first. A filter class absent from the element keeps
		// its earlier value.
		List list = XMLUtil.getElementsByTagName(element, FILTER_TAG);
		Element elem = null;
		Iterator items = list.iterator();
		String filterCls = null;
		while (items.hasNext()){
			elem = (Element) items.next();
			filterCls = XMLUtil.getAttribute(elem, "class", null);
			// Filter elements without a class attribute, or with a class other than the two below,
			// are skipped. If the same class appears twice, the last element wins.
			if (filterCls == null) continue; 
			if (filterCls.equals("NumberFilter")) {
				numberFilter = new NumberFilter();
				numberFilter.setConfiguration(elem, null, null);
				continue;
			}
			if (filterCls.equals("DateFilter")) {
				dateFilter = new DateFilter();
				dateFilter.setConfiguration(elem, null, new FilterManager());
				// The max date is always switched off for this filter, both here and in
				// setDateFilter.
				dateFilter.setUseMaxDate(false);
				continue;
			}
		}

		Element filesLimitElem = XMLUtil.getFirstElementByTagName(element, FILES_LIMIT_TAG);
		// Without a FilesLimit element, filesLimit keeps its current value.
		if (filesLimitElem != null){
			String filesLimitStr = filesLimitElem.getAttribute(FILES_LIMIT_ATT);
			//try parse filesLimit value
			try {
				// A missing or non-numeric attribute makes parseInt throw, which sets the limit
				// back to -1.
				filesLimit = Integer.parseInt(filesLimitStr);
			} catch (Exception ex){	
				filesLimit = -1;
			}
		}
	}
	
	//returns the DOM Element that contains properties of this class
	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(FILE_FILTER_CONFIGURATION_TAG);
		if (numberFilter!=null){
			elem.appendChild(numberFilter.getConfiguration(doc));
		}
		if (dateFilter!=null){
			elem.appendChild(dateFilter.getConfiguration(doc));
		}
		if (filesLimit!=-1){
			Element filesLimitElem = doc.createElement(FILES_LIMIT_TAG);
			filesLimitElem.setAttribute(FILES_LIMIT_ATT, String.valueOf(filesLimit));
			elem.appendChild(filesLimitElem);
		}
		return elem;
	}

	/**
	 * @return the numberFilter
	 */
	public NumberFilter getNumberFilter() {
		return numberFilter;
	}

	/**
	 * @param numberFilter the numberFilter to set
	 */
	public void setNumberFilter(NumberFilter numberFilter) {
		this.numberFilter = numberFilter;
	}

	/**
	 * @return the dateFilter
	 */
	public DateFilter getDateFilter() {
		return dateFilter;
	}

	/**
	 * @param dateFilter the dateFilter to set
	 */
	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
		if (dateFilter != null) dateFilter.setUseMaxDate(false);
	}

	/**
	 * @return the filesLimit
	 */
	public int getFilesLimit() {
		return filesLimit;
	}

	/**
	 * @param filesLimit the filesLimit to set
	 */
	public void setFilesLimit(int filesLimit) {
		this.filesLimit = filesLimit;
	}
} // end of 'FileFilterConfiguration' class
