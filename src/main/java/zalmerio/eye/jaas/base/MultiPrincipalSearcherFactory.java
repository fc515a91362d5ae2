/*
 * Combines several principal searcher factories, each configured as a child element, and uses only
 * those named in a comma-separated selectedIds attribute. setConfiguration creates each child from
 * its class attribute and configures it from that element. updateConfiguration writes the children
 * and the selection back. createPrincipalSearcher asks each selected factory for a searcher and
 * returns null, the single searcher, or a MultiPrincipalSearcher wrapping them all.
 */
package zalmerio.eye.jaas.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.jaas.search.PrincipalSearcher;
import zalmerio.eye.jaas.search.PrincipalSearcherFactory;
import zalmerio.eye.util.XMLUtil;

public class MultiPrincipalSearcherFactory extends AbstractPrincipalSearcheFactory{

	protected static Logger log = Logger.getLogger(MultiPrincipalSearcherFactory.class);
	
	public static final String SELECTED_IDS_ATT = "selectedIds";	
	
	
	/**
	 * Empty by default, so selection and toString work before any configuration.
	 */
	protected PrincipalSearcherFactory[] factories = new PrincipalSearcherFactory[0];
	protected String selectedIds ="";	
	
	
	public PrincipalSearcher createPrincipalSearcher(CallbackHandler callbackHandler) {
		PrincipalSearcherFactory[] selectedfactories = getSelectedFactories();		
		ArrayList list = new ArrayList();
		for(int i=0;i<selectedfactories.length;i++){
			PrincipalSearcher searcher = selectedfactories[i].createPrincipalSearcher(callbackHandler);
			if(searcher!=null)
				list.add(searcher);
		}
		// A single searcher is returned unwrapped; null means no selected factory produced a
		// searcher.
		if(list.size()==0)
			return null;
		else if(list.size()==1)
			return (PrincipalSearcher)list.get(0);
		else{
			return new MultiPrincipalSearcher((PrincipalSearcher[])list.toArray(new PrincipalSearcher[list.size()]));
		}							
	}

	/**
	 * Ids match case-insensitively after trimming, and the result follows the order of
	 * selectedIds. Example: factories with ids "A" and "b" and selectedIds " B ,a,x" give [b, A],
	 * and "x" is dropped. A null or empty selection gives an empty array, not all the factories.
	 */
	public PrincipalSearcherFactory[] getSelectedFactories(){
		PrincipalSearcherFactory[] selectedfactories = factories;
		if(this.selectedIds!=null && this.selectedIds.length()>0){
			ArrayList list = new ArrayList();
			HashMap map = new HashMap();
			for(int i=0;i<selectedfactories.length;i++){
				// Each factory needs a non-null id; if two ids differ only in case, the later
				// factory wins. A repeated id in selectedIds adds the same factory twice.
				map.put(selectedfactories[i].getId().toLowerCase(), selectedfactories[i]);
			}
			
			String []ids = this.selectedIds.split(","); 
			for(int i=0;i<ids.length;i++){
				PrincipalSearcherFactory factory = (PrincipalSearcherFactory)map.get(ids[i].trim().toLowerCase());
				if(factory!=null)
					list.add(factory);
			}
			selectedfactories = (PrincipalSearcherFactory[])list.toArray(new PrincipalSearcherFactory[list.size()]);
		}else{
			selectedfactories = new PrincipalSearcherFactory[0] ;
		}
		return selectedfactories;
	}

	public void setConfiguration(Element elem)
	{
		super.setConfiguration(elem);
		List l = XMLUtil.getChildsElementsByTagName(elem, "PrincipalSearcherFactory");
		ArrayList list = new ArrayList();
		for(int i=0;i<l.size();i++)
		{
			Element e = (Element)l.get(i);
			if(e!=null)
			{
				try{
					// A child that fails to load is logged and skipped, so the remaining children
					// still load.
					PrincipalSearcherFactory factory = (PrincipalSearcherFactory)ClassResourceManager.createObject(e.getAttribute("class"));
					if(factory!=null){
						factory.setConfiguration(e);					
						list.add(factory);
					}
				}catch(Exception exc){
					log.error("Failed to load validator"+ e.getAttribute("class"),exc);
				}
			}
		}		
		this.factories = (PrincipalSearcherFactory[])list.toArray(new PrincipalSearcherFactory[list.size()]);
		// Read after the children, with "" when absent; an empty selection uses no factory.
		this.selectedIds = XMLUtil.getAttribute(elem, SELECTED_IDS_ATT, "");
	}



	public void updateConfiguration(Document doc, Element elem)
	{
		// Children are appended without removing existing ones, so pass a fresh element.
		super.updateConfiguration(doc, elem);
		if(this.factories!=null)
		{
			for(int i=0; i<this.factories.length;i++)
			{
				Element e = doc.createElement("PrincipalSearcherFactory");
				// Stores the runtime class name so that setConfiguration can recreate this
				// factory.
				e.setAttribute("class", this.factories[i].getClass().getName());
				this.factories[i].updateConfiguration(doc,e);			 
				elem.appendChild(e);
			}
		}
		if(this.selectedIds != null)
			elem.setAttribute(SELECTED_IDS_ATT, this.selectedIds);
	}

	public PrincipalSearcherFactory[] getFactories() {
		return factories;
	}

	public void setFactories(PrincipalSearcherFactory[] factories) {
		this.factories = factories;
	}

	public String getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(String selectedIds) {
		this.selectedIds = selectedIds;
	}
	
	
	public String toString(){
		StringBuffer buffer = new StringBuffer("Multi Searcher "+getName());
		// Lists only the selected factories, for example "Multi Searcher main[A,b]";
		// getSelectedFactories never returns null.
		PrincipalSearcherFactory []selectedfactories = getSelectedFactories();
		if(selectedfactories!=null){
			buffer.append("[");
			for(int i=0;i<selectedfactories.length;i++){
				if(i>0)
					buffer.append(",");
				buffer.append(selectedfactories[i].getName());
			}
			buffer.append("]");		
		}
		return buffer.toString();
	}
	
	
	/**
	 * Unlike the selection, this searches all configured factories, selected or not, matching the
	 * id case-insensitively; a null or empty id gives null.
	 */
	public PrincipalSearcherFactory getSearcherFactoryById(String id){
		if(id==null || id.length()==0){
			return null;
		}
		if(factories!=null){
			for(int i=0;i<factories.length;i++){
				if(id.equalsIgnoreCase(factories[i].getId())){
					return factories[i];
				}
			}			
			return null;			
		}		
		return null;
	}
}
