package com.zalmerio.logcollection.collection;

import com.zalmerio.logcollection.locations.LocationInfoWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Holds the results of a collection adapter collection process.
 *
 */
public class CollectionAdapterResult
{
	public static final String COLLECTION_ADAPTER_RESULT_TAG = "CollectionAdapterResult"; 
	public static final String ADAPTER_ID_ATT = "adapterId";
	public static final String COLLECTION_TIME_ATT = "collectionTime";
	public static final String LOCATION_INFO_WRAPPERS_TAG = "LocationInfoWrappers";
	
	protected String adapterId;
	protected long collectionTime;
	/**
	 * Holds at most one wrapper per type. Later wrappers of the same type are merged into the
	 * stored one unless override is true.
	 */
	protected HashMap wrappers = new HashMap(); //key = type 
	
	public CollectionAdapterResult()
	{
	}

	public CollectionAdapterResult(long collectionTime)
	{
		this.collectionTime = collectionTime;
	}

	/**
	 * Adds the given wrapper to the collection wrappers map, merging it with any previous wrapper of that type
	 * @param wrapper
	 */
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper)
	{
		addLocationInfoWrapper(wrapper, false);
	}
	
	/**
	 * Adds the given wrapper to the collection wrappers map. If override is true, than any previous wrapper is removed for that type. Otherwise the wrappers are merged together to a single wrapper for that type
	 * @param wrapper
	 * @param override
	 */
	public void addLocationInfoWrapper(LocationInfoWrapper wrapper, boolean override)
	{
		if(wrapper != null)
		{
			LocationInfoWrapper w = (LocationInfoWrapper)wrappers.get(wrapper.getType());
			// On a merge, the existing stored wrapper is changed and the argument itself is not
			// kept. A null wrapper is ignored.
			if(override || w == null)
				wrappers.put(wrapper.getType(), wrapper);
			else
				w.merge(wrapper);;
		}
	}

	/**
	 * Clears the result wrappers
	 */
	protected void clear()
	{
		wrappers.clear();
	}
	
	/**
	 * The map is not cleared first, so wrappers read here merge with any already present. Wrappers
	 * of the same type in the XML are also merged into one.
	 */
	public void setConfiguration(Element elem)
	{
		this.setAdapterId(XMLUtil.getAttribute(elem, ADAPTER_ID_ATT, null));
		// A missing attribute gives collectionTime 0.
		this.setCollectionTime(XMLUtil.getAttribute(elem, COLLECTION_TIME_ATT, 0L));
		Element wrappersElem = XMLUtil.getFirstElementByTagName(elem, LOCATION_INFO_WRAPPERS_TAG);
		
		if(wrappersElem == null)
			return;
		
		List list = XMLUtil.getChildsElementsByTagName(wrappersElem, "LocationInfoWrapper");
		if(list == null)
			return;
		
		for(int i = 0 ; i < list.size() ; i++)
		{
			Element e = (Element)list.get(i);
				
			LocationInfoWrapper wrapper = (LocationInfoWrapper)Configurator.createInstance(e);
			if(wrapper != null)
			{
				wrapper.setConfiguration(e);
				this.addLocationInfoWrapper(wrapper);
			}			
		}
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = doc.createElement(COLLECTION_ADAPTER_RESULT_TAG);
		
		if(adapterId != null)
			elem.setAttribute(ADAPTER_ID_ATT, adapterId);
		
		elem.setAttribute(COLLECTION_TIME_ATT, String.valueOf(this.getCollectionTime()));
			
		// The container element is always written, even when it is empty. Wrapper order follows
		// HashMap iteration, so it is unspecified.
		Element wrappersElem = doc.createElement(LOCATION_INFO_WRAPPERS_TAG);
		Iterator it = wrappers.values().iterator();
	
		while(it.hasNext())
		{
			LocationInfoWrapper w = (LocationInfoWrapper)it.next();
			Element e = w.getConfiguration(doc);
			if(e != null)
				wrappersElem.appendChild(e);
		}
		elem.appendChild(wrappersElem);
		
		return elem;
	}
	
	public String getAdapterId() {
		return adapterId;
	}

	public void setAdapterId(String adapterId) {
		this.adapterId = adapterId;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap getWrappers() {
		return wrappers;
	}

	public void setWrappers(HashMap wrappers) {
		this.wrappers = wrappers;
	}

	public long getCollectionTime() {
		return collectionTime;
	}

	public void setCollectionTime(long collectionTime) {
		this.collectionTime = collectionTime;
	}
	
}
