/*
 * Builds transaction filters, FilterManagers and FilterCollections from DOM elements and writes
 * them back as elements. The create methods instantiate or construct the object and hand the
 * element, plus an optional Indexing, to the object's own setConfiguration. The writing methods
 * record this builder's class name under filterBuilderKey and add the object's own
 * getConfiguration output. XMLDataFiltersBuilder uses that key to pick the builder when reading
 * FilterDescriptor elements back.
 */
package zalmerio.logic.brain.admin.xml.filters;

import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.data.Indexing;
import zalmerio.eye.data.filters.Filter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.filters.AtomicDataFilter;
import zalmerio.logic.filters.TransactionFilter;

public class XMLDataFilterBuilder{

	public static final String FILTER_DESCRIPTOR_ELE = "FilterDescriptor";
	
	public static final String FILTER_ELE = "TransactionFilter";
	public static final String FILTER_ID_ATT = "id";
	public static final String FILTER_ATOMIC_PARADIGM_ID_ATT = "atomicParadigmId";
	public static final String FILTER_NAME_ATT = "name";
	public static final String FILTER_DESCRIPTION_ATT = "description";
	public static final String FILTER_TYPE = "type";
	public static final String FILTER_SYSTEM_DATE = "systemDate";
	public static final String FILTER_IS_STATUS_FILTER = "statusFilter";
	public static final String FILTER_IS_DISPLAY_FILTER = "displayFilter";
	
	public static final String FILTER_CLASS_KEY = "filterKey";
	public static final String FILTER_BUILDER_KEY = "filterBuilderKey";
	
	
	public static final String ID_ATT = "id";
	
	private static Logger log = Logger.getLogger(XMLDataFilterBuilder.class);
	static Class classCache;
	
	public TransactionFilter createFilter(Element elem)
	{
		return createFilter(elem, null);
	}
	
	/**
	 * The concrete filter class comes from the filterKey attribute; the same element is then
	 * passed to its setConfiguration together with indexing (null from the one-argument overload)
	 * and a null third argument.
	 */
	public TransactionFilter createFilter(Element elem, Indexing indexing)
	{
		String filterKey = elem.getAttribute(FILTER_CLASS_KEY);
		
		TransactionFilter filter = null;

		filter = (TransactionFilter) ClassResourceManager.createObject(filterKey);
		filter.setConfiguration(elem, indexing, null);
		
		return filter;
	}
	
	public FilterManager createFilterManager(Element elem)
	{
		return createFilterManager(elem, null);
	}
	
	/**
	 * After configuration, the first FilterCollection in the manager's list becomes the active
	 * one; with an empty list no active id is set.
	 */
	public FilterManager createFilterManager(Element elem, Indexing indexing)
	{
		FilterManager filterMan = new FilterManager();
		
		filterMan.setConfiguration(elem, indexing);
		
		List list =  filterMan.getFilterCollections();
		
		if(!list.isEmpty())
			filterMan.setActiveFilterId(((FilterCollection)list.get(0)).getId());
		
		return filterMan;
	}

	/**
	 * A null doc is replaced by a fresh one from XMLUtil.buildXml; if that fails the trace is
	 * printed and null is returned. The new element is created by doc but not appended to it, so
	 * the caller must attach it.
	 */
	public Element getElementForTransactionFilter(Document doc, FilterCollection fc)
	{
		if (doc == null ) 
		{
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if (doc == null) return null;
		}

		Element elem = doc.createElement(FILTER_ELE);
		elem.setAttribute(FILTER_BUILDER_KEY, this.getClass().getName());
		elem.setAttribute (FILTER_CLASS_KEY, fc.getClass().getName());
	
		// The id attribute is left out entirely when the collection has no id.
		if(fc.getId () != null )
			elem.setAttribute(FILTER_ID_ATT, fc.getId ());		
		
		Element e = fc.getConfiguration(doc);
		if(e != null)
			elem.appendChild(e);
		
		return elem;
	}
	
	/**
	 * Here the manager produces its own element and only the builder key is added to it; a null
	 * doc is handled as in getElementForTransactionFilter.
	 */
	public Element getElementForFilterManager(Document doc, FilterManager filterMan)
	{
		if (doc == null ) 
		{
			try{
				doc = XMLUtil.buildXml();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if (doc == null) return null;
		}
		
		Element elem = filterMan.getConfiguration(doc);
		
		elem.setAttribute(FILTER_BUILDER_KEY, this.getClass().getName());
		
		return elem;
	}
	
	/**
	 * The id and name are read from elem's own attributes before setConfiguration gets the whole
	 * element, with the indexing passed through.
	 */
	public FilterCollection createTransactionFilterFromDescriptor(Element elem, Indexing indexing)
	{
		FilterCollection fc = new FilterCollection();
			
		fc.setId(elem.getAttribute(XMLDataFilterBuilder.ID_ATT));
		
		fc.setName(elem.getAttribute(XMLDataFilterBuilder.FILTER_NAME_ATT));
		fc.setConfiguration(elem, indexing, null);	
		
		return fc;
	}
	
	/**
	 * Writes a FilterDescriptor with the builder key, id, name, an optional atomicParadigmId and
	 * the collection's configuration as a child. No filterKey is written; readers choose the
	 * builder from filterBuilderKey. Exceptions are logged and the partly built element, or null,
	 * is returned.
	 */
	public Element getTransactionFilterDescriptor(Document doc, FilterCollection fc)
	{		
		Element elem = null;
		// Only the first filter, if there is one, decides whether atomicParadigmId is written.
		Filter filter = fc.getFilters().isEmpty() ? null : (Filter)fc.getFilters().get(0);
		
		try
		{
			elem = doc.createElement(FILTER_DESCRIPTOR_ELE);
			
			elem.setAttribute(FILTER_BUILDER_KEY, this.getClass().getName());

		
			elem.setAttribute(ID_ATT, fc.getId());		
			elem.setAttribute(FILTER_NAME_ATT, fc.getName());	
			
			if(filter instanceof AtomicDataFilter)
			{
				AtomicDataFilter adf = (AtomicDataFilter)filter;
				elem.setAttribute(FILTER_ATOMIC_PARADIGM_ID_ATT, adf.getAtomicParadigmId());	
			}
			
			elem.appendChild(fc.getConfiguration(doc));
			
		}
		catch(Exception e)
		{
			log.error("failed to create element from filter collection " + fc.getName(), e);
		}
		
		
		return elem;
		
	}		
}
