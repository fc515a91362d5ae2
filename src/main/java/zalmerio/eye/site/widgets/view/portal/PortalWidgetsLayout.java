/*
 * A named layout holding an ordered array of PortalGadget, read from and written to a
 * "PortalWidgetsLayout" XML element. setConfiguration creates, configures and initializes one
 * gadget per Gadget child, all sharing the caller's user context. The add and remove methods swap
 * in a newly sized copy of the array instead of editing it in place. Lookups compare gadget ids
 * with equals called on the stored id, so stored gadgets need non-null ids.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.XMLUtil;

public class PortalWidgetsLayout {

	public static final String PORTAL_WIDGETS_LAYOUT_ELE   = "PortalWidgetsLayout";
	public static final String ID_ATT 					   = "id";
	public static final String STYLE_ATT 				   = "style";
	public static final String REFRESH_ON_DRAG_TO_ATT 	   = "refreshOnDragTo";
	
	/**
	 * Null until configured or first added to. Because add and remove replace the array, an array
	 * taken earlier from getGadgets keeps its old contents.
	 */
	protected PortalGadget[] gadgets  = null;
	protected String id;
	protected String style = "";
	protected String refreshOnDragTo = "";
		
	public PortalWidgetsLayout() {
	}

	/**
	 * Gadgets are built in document order and each runs init, which may query its data handler.
	 * The previous gadget array is discarded.
	 */
	public void setConfiguration(Element elem, UserContext userContext){
		List list = XMLUtil.getChildsElementsByTagName(elem, PortalGadget.PORTAL_GADGET_ELE);
		ArrayList gadgetsList = new ArrayList();
		for(int i=0; i<list.size(); i++){
			PortalGadget gadget = new PortalGadget();
			gadget.setUserContext(userContext);
			gadget.setConfiguration((Element)list.get(i));
			gadget.init();
			gadgetsList.add(gadget);
		}
		gadgets = (PortalGadget[])gadgetsList.toArray(new PortalGadget[gadgetsList.size()]);
		
		setId(XMLUtil.getAttribute(elem, ID_ATT, ""));
		setStyle(XMLUtil.getAttribute(elem, STYLE_ATT, ""));
		setRefreshOnDragTo(XMLUtil.getAttribute(elem, REFRESH_ON_DRAG_TO_ATT, ""));
	}
	
	public Element getConfiguration(Document doc){
		Element elem = doc.createElement(PORTAL_WIDGETS_LAYOUT_ELE);
		
		if(gadgets != null){
			for(int i=0; i<gadgets.length; i++){
				Element e = gadgets[i].getConfiguration(doc);
				if(e != null){
					elem.appendChild(e);
				}
			}
		}
		
		// id has no default, so it is null before configuration and the attribute is then omitted.
		if(getId() != null){
			elem.setAttribute(ID_ATT, getId());
		}
		
		if(getStyle() != null){
			elem.setAttribute(STYLE_ATT, getStyle());
		}
		
		if(getRefreshOnDragTo() != null){
			elem.setAttribute(REFRESH_ON_DRAG_TO_ATT, getRefreshOnDragTo());
		}
		return elem;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getRefreshOnDragTo() {
		return refreshOnDragTo;
	}

	public void setRefreshOnDragTo(String refreshOnDragTo) {
		this.refreshOnDragTo = refreshOnDragTo;
	}
	
	public PortalGadget[] getGadgets() {
		return gadgets;
	}

	public int getNumberOfGadgets(){
		return gadgets == null ? 0 : gadgets.length;
	}
	
	public void setGadgets(PortalGadget[] gadgets) {
		this.gadgets = gadgets;
	}
		
	/**
	 * Linear search that returns the first gadget with this id, or null.
	 */
	public PortalGadget getGadget(String gadgetId){
		if(gadgets != null){
			for(int i=0; i<gadgets.length; i++){
				if(gadgets[i].getId().equals(gadgetId)){
					return gadgets[i];
				}
			}
			return null;
		}
		else{
			return null;
		}
	}	
	
	/**
	 * Compares spec URLs with exact string equality, so a relative and an absolute URL for the
	 * same spec do not match.
	 */
	public boolean containsGadgets(String specUrl){
		if(gadgets != null){
			for(int i=0; i<gadgets.length; i++){
				if(gadgets[i].getSpecUrl().equals(specUrl)){
					return true;
				}
			}
			return false;
		}
		else{
			return false;
		}		
	}
	
	/**
	 * Removes the first gadget with this id by copying the others into an array one slot shorter.
	 * It returns the removed gadget, or null with the array untouched when no id matches. Example:
	 * removing B at i=1 from [A,B,C] copies A, then C into slot 1, giving [A,C]. Removing the only
	 * gadget leaves an empty array, not null.
	 */
	public PortalGadget removeGadget(String gadgetId){
		PortalGadget gadget = null;
		
		if(gadgets != null){
			outer: for(int i=0; i<gadgets.length; i++){
				if(gadgets[i].getId().equals(gadgetId)){
					gadget = gadgets[i];
					
					PortalGadget[] tmpArr = new PortalGadget[gadgets.length-1];
					if(tmpArr.length > 0){
						if(i > 0){
							System.arraycopy(gadgets, 0, tmpArr, 0, i);
						}
						// Skipped when the removed gadget was last, since nothing follows it.
						if(i<tmpArr.length){
							System.arraycopy(gadgets, i+1, tmpArr, i, tmpArr.length - i);
						}
					}
					gadgets = tmpArr;
					break outer;
				}
			}
		}
		return gadget;
	}
	
	public void addGadget(PortalGadget gadget){
		addGadget(gadget, false);
	}
	
	public void addGadget(PortalGadget gadget, boolean addFirst){
		if(addFirst){
			addGadget(gadget, 0);
		}
		else{
			// Appending uses the current length as the index, which selects the end-copy branch
			// below.
			addGadget(gadget, gadgets == null ? 0 : gadgets.length);
		}
	}
	
	/**
	 * Valid indexes run from 0 to the current length. An index outside that range makes
	 * System.arraycopy throw, but the index is ignored when the layout is empty. Ids are not
	 * checked for duplicates.
	 */
	public void addGadget(PortalGadget gadget, int index){
		if(gadgets == null || gadgets.length == 0){
			gadgets = new PortalGadget[]{gadget};				
		}
		else{
			PortalGadget[] tmpArr = new PortalGadget[gadgets.length + 1];
			if(index == 0){
				System.arraycopy(gadgets, 0, tmpArr, 1, gadgets.length);
				tmpArr[index] = gadget;
			}
			else if(index == gadgets.length){
				System.arraycopy(gadgets, 0, tmpArr, 0, gadgets.length);
				tmpArr[index] = gadget;
			}
			else{
				// Note: The length of the destination array must be at least the specified length 
				// plus the given offset for the source array. 
				
				// Added the following to array: [1st, 2nd, 3rd]
				// New element at index 1 will be: [1st, gadget, 2nd, 3rd]
				// First part: System.arraycopy(gadgets, 0, tmpArr, 0, index); // finishes with tmpArr: [1st]
				// Second part: System.arraycopy(gadgets, index, tmpArr, index + 1, gadgets.length - index);
				// finishes with tmpArr: [1st, null, 2nd, 3rd]
				// Third part: tmpArr[index] = gadget; // the empty slot is filled with the new one , so we get tmpArr: [1st, gadget, 2nd, 3rd]
				System.arraycopy(gadgets, 0, tmpArr, 0, index);
				System.arraycopy(gadgets, index, tmpArr, index + 1, gadgets.length - index);
				tmpArr[index] = gadget;				
			}
			gadgets = tmpArr;
		}
	}
	
	public boolean containsGadget(String gadgetId){
		if(gadgets == null || gadgets.length == 0){
			return false;
		}
		else{
			for(int i=0; i<gadgets.length; i++){
				if(gadgets[i].getId().equals(gadgetId)){
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * The loop does not stop at a match, so with duplicate ids the last matching index is
	 * returned. It returns -1 when the id is null or absent.
	 */
	public int indexOf(String gadgetId){
		int index = -1;
		if(gadgetId != null && gadgets != null && gadgets.length != 0){
			for(int i=0; i<gadgets.length; i++){
				if(gadgets[i].getId().equals(gadgetId)){
					index = i;
				}
			}		
		}
		return index;
	}
}
