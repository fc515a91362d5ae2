/*
 * Base class for items that hold an ordered list of child display items and pass most operations
 * on to them. setConfiguration reads the container's own attributes, then creates each child from
 * an HtmlDisplayItem element through Configurator and configures the child from that same element.
 * getConfiguration writes the children back as nested elements in list order. update, addToList
 * and clone all walk the same list.
 */
package zalmerio.eye.util.ui.html;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public abstract class HtmlDisplayItemContainer extends HtmlDisplayItem{

	
	public static final String HTML_DISPLAY_ITEM_CONTAINER_TAG = "HtmlDisplayItemContainer";
	
	protected List displayItems = new LinkedList();
	
	
	
	/**
	 * Unlike the base class, this does not call updateValue for the container itself. Only the
	 * children are updated, in list order.
	 */
	public void update(HtmlDisplayItemRepresentationRequest repRequest){
		if(displayItems != null){
			for(int i = 0; i < displayItems.size(); i++){
				HtmlDisplayItem displayItem = (HtmlDisplayItem)displayItems.get(i);
				displayItem.update(repRequest);
			}
		}
	}
	
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		//Read displayItems from XML
		List displayItemsElements = XMLUtil.getChildsElementsByTagName(elem, HTML_DISPLAY_ITEM_TAG);
		if(displayItemsElements != null){
			for(int i = 0; i< displayItemsElements.size(); i++){
				Element e = (Element)displayItemsElements.get(i);
				Object o = Configurator.createInstance(e);
				// An element whose created object is null or is not an HtmlDisplayItem is skipped
				// without notice.
				if(o != null && o instanceof HtmlDisplayItem){
					HtmlDisplayItem displayItem = (HtmlDisplayItem)o;
					displayItem.setConfiguration(e);
					addDisplayItem(displayItem);
				}
			}
		}
	}//eof
	
	
	public Element getConfiguration(Document doc){
		// Child elements come after the ScriptItems and CssItems elements that super adds.
		Element elem = super.getConfiguration(doc);
		if(elem != null && displayItems != null){
			for(int i = 0; i < displayItems.size(); i++){
				HtmlDisplayItem displayItem = (HtmlDisplayItem)displayItems.get(i);
				Element e = displayItem.getConfiguration(doc);
				if(e != null)elem.appendChild(e);
			}
		}
		return elem;
	}//eof
	
	
	public void addToList(List list){
		super.addToList(list);
		if(displayItems != null){
			for(int i = 0; i < displayItems.size(); i++){
				HtmlDisplayItem displayItem = (HtmlDisplayItem)displayItems.get(i);
				displayItem.addToList(list);
			}
		}
	}//eof
	
	
	
	
	/**
	 * Each child is copied through its own clone, so nested containers are copied recursively into
	 * a new list for the copy. Any exception is logged and null is returned.
	 */
	public Object clone(){
		HtmlDisplayItemContainer container = null;
		try{
			container = (HtmlDisplayItemContainer)super.clone();
			List list = new LinkedList();
			for(int i = 0; i < displayItems.size(); i++){
				HtmlDisplayItem item = (HtmlDisplayItem)displayItems.get(i);
				list.add(item.clone());
			}
			container.setDisplayItems(list);
		}
		catch(Exception e){
			log.error("Failed to clone container " + this.toString(), e);
		}
		return container;
	}//eof

	
	
	///////////////////////////////
	///////////////////////////////
	public void addDisplayItem(HtmlDisplayItem displayItem){
		// When the list is null, the item is dropped without notice.
		if(displayItems != null)displayItems.add(displayItem);
	}
	
	public List getDisplayItems(){
		return this.displayItems;
	}
	
	/**
	 * Returns null when the list is null; an empty list gives an array of length 0.
	 */
	public HtmlDisplayItem[] getDisplayItemsArray(){
		if(displayItems != null){
			HtmlDisplayItem[] itemsArr = new HtmlDisplayItem[displayItems.size()];
			return (HtmlDisplayItem[])displayItems.toArray(itemsArr);
		}
		return null;
	}

	public void setDisplayItems(List displayItems) {
		this.displayItems = displayItems;
	}
}//eoc
