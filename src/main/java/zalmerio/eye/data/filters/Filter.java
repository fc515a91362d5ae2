package zalmerio.eye.data.filters;


import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.RecordFilter;

/**
 * <p>A single filter of a filter collection.</p>
 * It is stored in the log configuration as a <code>Filter</code> element whose class attribute
 * is the filter's name.
 */
public interface Filter extends RecordFilter {

	/**
	 * @return the filter name (the class attribute of its configuration element)
	 */
	public String getName();

	/**
	 * @return the mask column types this filter can be used for
	 */
	public String[] forMaskType();

	/**
	 * @param obj an object to check (usually a record)
	 * @return whether the object passes this filter
	 */
	public boolean accept(Object obj);

	/**
	 * @param ignoreListFilter whether <code>filter(List)</code> should keep the list as it is
	 */
	public void setIgnoreListFilter(boolean ignoreListFilter);

	/**
	 * @return the column index this filter checks
	 */
	public int getColIndex();

	/**
	 * reads the filter settings from its configuration element
	 * @param elem the filter element
	 * @param indexing maps the filter column to the record field
	 * @param fman the filter manager holding this filter
	 */
	public void setConfiguration(Element elem, Indexing indexing, FilterManager fman);

	/**
	 * @param doc the owner document
	 * @return the configuration element of this filter
	 */
	public Element getConfiguration(Document doc);
}
