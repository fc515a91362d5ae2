/*
 * Holds a portal view's columns (layouts) and layout containers, both read from child XML elements
 * and written back in the same order. It also places, moves and removes gadgets across the
 * layouts. The layouts array is the shared state of every gadget method and stays null until
 * setConfiguration or setLayouts fills it. Removing a gadget also asks the widgets manager's data
 * cache to drop that gadget's data.
 */
package zalmerio.eye.site.widgets.view.portal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.util.XMLUtil;

public class PortalWidgetsViewContainer extends WidgetsViewContainer  {
	private static final Logger log = Logger.getLogger(PortalWidgetsViewContainer.class);
	
	/**
	 * Layouts in document order; movePortalGadget treats a position in this array as the target
	 * layout index.
	 */
	protected PortalWidgetsLayout[] layouts = null;
	protected PortalWidgetsLayoutContainer[] layoutContainers = null;
	
	static Class loadedClass;

	
	public PortalWidgetsViewContainer() {
	}
	
	
	
	/**
	 * Calls super first, then builds one layout per PortalWidgetsLayout child and one container
	 * per PortalWidgetsLayoutContainer child, in document order. Both arrays are replaced; with no
	 * matching children they become empty arrays, not null.
	 */
	public void setConfiguration(Element elem, UserContext userContext) {
		super.setConfiguration(elem, userContext);
		List list = XMLUtil.getChildsElementsByTagName(elem, "PortalWidgetsLayout");
		ArrayList layoutsList = new ArrayList();
		for (int i=0;i<list.size();i++){
			PortalWidgetsLayout layout = new PortalWidgetsLayout();
			layout.setConfiguration((Element)list.get(i), userContext);
			layoutsList.add(layout);
		}
		layouts = ((PortalWidgetsLayout[])layoutsList.toArray(new PortalWidgetsLayout[layoutsList.size()]));
		
		list = XMLUtil.getChildsElementsByTagName(elem, "PortalWidgetsLayoutContainer");
		ArrayList layoutContainersList = new ArrayList();
		for (int i=0;i<list.size();i++){
			PortalWidgetsLayoutContainer layoutContainer = new PortalWidgetsLayoutContainer();
			layoutContainer.setConfiguration((Element)list.get(i), userContext);
			layoutContainersList.add(layoutContainer);
		}
		layoutContainers = ((PortalWidgetsLayoutContainer[])layoutContainersList.toArray(new PortalWidgetsLayoutContainer[layoutContainersList.size()]));
	}
	
	
	/**
	 * Appends layouts before containers, the same order setConfiguration reads them back in; a
	 * child that returns null is skipped.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		Element e = null;
		if (this.layouts != null){
			for (int i = 0;i<this.layouts.length;i++){
				e = this.layouts[i].getConfiguration(doc);
				if (e != null){
					elem.appendChild(e);
				}
			}
		}
		if (this.layoutContainers != null){
			for (int i = 0;i<this.layoutContainers.length;i++){
				e = this.layoutContainers[i].getConfiguration(doc);
				if (e != null){
					elem.appendChild(e);
				}
			}
		}
		return elem;
	}
	

	public PortalWidgetsLayout[] getLayouts() {
		return layouts;
	}

	/**
	 * Linear search that returns the first layout whose id matches, or null; id must be non-null
	 * whenever layouts is non-empty.
	 */
	public PortalWidgetsLayout getLayout(String id) {
		if (layouts == null || layouts.length == 0){
			return null;
		}
		for (int i = 0;i<layouts.length;i++){
			if (id.equals(layouts[i].getId())){
				return layouts[i];
			}
		}
		return null;
	}
	
	public void setLayouts(PortalWidgetsLayout[] layouts) {
		this.layouts = layouts;
	}


	public PortalWidgetsLayoutContainer[] getLayoutContainers() {
		return layoutContainers;
	}

	/**
	 * Flattens gadgets layout by layout, so gadgets of layout 0 come first; with no layouts the
	 * result is an empty array, never null.
	 */
	public PortalGadget[] getAllGadgets(){
		ArrayList list = new ArrayList();
		PortalGadget[] gadgets = null;
		PortalGadget portalGadget = null;
		if (layouts != null){
			for (int i = 0;i<layouts.length;i++){
				gadgets = layouts[i].getGadgets();
				if (gadgets != null){
					for (int j = 0;j<gadgets.length;j++){
						portalGadget = gadgets[j];
						list.add(portalGadget);
					}
				}
			}
		}
		return (PortalGadget[])list.toArray(new PortalGadget[list.size()]);
	}
	
	
	public void addPortalGadget(PortalGadget gadget){
		addPortalGadget(gadget, false);
	}
	
	/**
	 * find the first empty column to insert the gadget
	 * @param gadget
	 * @return layout id to where the gadget has been added
	 */
	public String addPortalGadget(PortalGadget gadget, boolean addFirst){
		// Stays empty, and the gadget is not added, when there are no layouts.
		String layoutId = "";
		boolean addedGadget = false;
		if (layouts != null && layouts.length > 0){
			// The first layout without gadgets wins; with gadget counts 2, 0, 0 the gadget goes to
			// the second layout.
			for (int i = 0;i<layouts.length;i++){
				if (layouts[i].getGadgets() == null || layouts[i].getGadgets().length == 0){
					layouts[i].addGadget(gadget, addFirst);
					layoutId = layouts[i].getId();
					addedGadget = true;
					break;
				}
			}
			// Every layout already has gadgets, so the first layout takes it.
			if (!addedGadget){
				layouts[0].addGadget(gadget, addFirst);
				layoutId = layouts[0].getId();
			}
		}else{
			return layoutId;
		}
		return layoutId;
	}
	
	/**
	 * Moves the gadget into the layout at the given index, before the given next gadget
	 * @return true if the moved gadget should be refreshed
	 */
	public boolean movePortalGadget(String gadgetId, String layoutId, String nextGadgetId){
		// layoutId is parsed as an index into layouts, not matched against layout ids; a parse
		// failure leaves -1, so nothing moves and false is returned.
		boolean refreshGadget = false;
		PortalGadget gadget = null;
		int layoutIndex = -1;
		String refreshOnDragTo = "";
		int gadgetIndex = 0;
		try{
			layoutIndex = Integer.parseInt(layoutId);
		}catch(Exception e){
			log.error("Failed to parse target layut index from " + layoutId, e);
		}
		if (layoutIndex > -1){
			for (int i = 0;i<layouts.length;i++){
				if (layouts[i].containsGadget(gadgetId)){
					gadget = layouts[i].removeGadget(gadgetId);
					// The source layout's refresh list is kept so the check below can compare it
					// with the target layout.
					refreshOnDragTo = layouts[i].getRefreshOnDragTo();
					break;
				}
			}
			if (gadget != null && layoutIndex < layouts.length){
				int targetIndex = 0;
				targetIndex = layouts[layoutIndex].indexOf(nextGadgetId);
				//they did not specify the next gadget id, might have dropped colum empty to the end, we will add to the end
				//or the layout that we are trying to add already has gadgets
				if (targetIndex == -1){
					// The next gadget was not found in the target, so the gadget is appended; with
					// 3 gadgets it goes to index 3, with none to index 0.
					int size = layouts[layoutIndex].getNumberOfGadgets();
					if (size == 0){
						targetIndex = 0;
					}else{
						targetIndex = size;
					}
				}
				layouts[layoutIndex].addGadget(gadget, targetIndex);
				// Substring test on the source's refresh list: a list "1,2" and target id "2"
				// gives true.
				if (refreshOnDragTo.length() > 0 && refreshOnDragTo.indexOf(layouts[layoutIndex].getId()) != -1){
					refreshGadget = true;
				}
			}
		}
		return refreshGadget;

	}
	
	/**
	 * Every layout holding the id is searched, and the last gadget removed is returned; null when
	 * none matched.
	 */
	public PortalGadget removePortalGadget(String gadgetId){

		PortalGadget gadget = null;
		// The cache comes from the manager singleton and may be null, in which case only the
		// layouts change.
		WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
		if (this.layouts != null){
			for (int i = 0;i<this.layouts.length;i++){
				if (layouts[i].containsGadget(gadgetId)){
					gadget = layouts[i].removeGadget(gadgetId);
					//found the gadget, and requested for the gadget data to be removed from the data cache
					if (cache != null){
						cache.removeGadget(gadget);
					}
				}
			}
		}
		return gadget;
	}
}
