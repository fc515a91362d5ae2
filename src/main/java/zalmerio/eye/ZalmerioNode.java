package zalmerio.eye;

import java.io.Serializable;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.menu.MenuData;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Base class of configurable ZalmeRio members having an id, name, description,
 * type, menu data and optional permissions.
 */

public abstract class ZalmerioNode extends Configurator implements Cloneable , Serializable {
	/**
     * @serial
     */
	static final long serialVersionUID = -590668643244722999L;
	public static final String ID_ATT = "id";
	public static final String NAME_ATT = "name";
	public static final String DESC_ATT = "description";
	public static final String TYPE_ATT = "type";
	
	
	
	/**
	 * Fields start as "" rather than null.
	 */
	protected String id = "", name="", description ="", type = ""; 
	protected MenuData menuDat = null;
	//in case we want to set permission for this member
	protected ModuleMemberPermissions permissions;
	

	public String getId(){
		return id;
	}
	
	public void setId(String _id){
		this.id = _id;
	}
	
	public String getName() {
		return name;
	}
	
	
	public String getDescription() {
		return description;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String _type) {
		this.type = _type;
	}
	
	public void setDescription(String _description) {
		this.description = _description;
	}
	
	
	public void setName(String _name) {
		this.name = _name;
	}
	
	public void setModuleId(  String _id ) {
		this.id = _id;
	}
	
	
	
	public MenuData getMenuData() {
		return menuDat;
	}
	
	public void setMenuData(MenuData _menuDat) {
		this.menuDat = _menuDat;
	}
	
	public void setConfiguration(Element elem){
		super.setConfiguration(elem);
		// DOM getAttribute returns "" for a missing attribute, so these fields never become null
		// here.
		this.id =   elem.getAttribute(ID_ATT).trim();
		this.name =   elem.getAttribute(NAME_ATT).trim();
		this.description =   elem.getAttribute(DESC_ATT).trim();
		this.type =   elem.getAttribute(TYPE_ATT).trim();
		
		//menu data
		NodeList list = elem.getElementsByTagName("MemberMenuData");
		Element mdatelem = null;
		// menuDat is always replaced, even when no MemberMenuData element exists. Every match is
		// applied in turn to the same MenuData.
		this.menuDat = new MenuData();
		for (int i = 0 ; i < list.getLength() ; i++){
			mdatelem =  (Element)list.item(i); 
			this.menuDat.setConfiguration(mdatelem);
		}
		Element permElem = XMLUtil.getFirstElementByTagName(elem, "ModuleMemberPermissions");
		// Without a permissions element, any permissions set earlier are kept.
		if (permElem!=null){
			permissions = new ModuleMemberPermissions();
			permissions.setConfiguration(permElem);
		}
	}
	 
	
	public Element getConfiguration( Document doc){
		Element elem =  super.getConfiguration(doc);
		
		//update id, name etc
		updateBasicMemberConfiguration( doc , elem);
		
		
		//menu
		if (menuDat!=null){
			Element em = menuDat.getConfiguration(doc);
			elem.appendChild(em);
		}
		return elem;
	}
	
	protected void updateBasicMemberConfiguration( Document doc, Element elem){
		elem.setAttribute(ID_ATT,getId());
		elem.setAttribute(NAME_ATT,getName());
		// An empty description is still written; only null is skipped.
		if (getDescription()!=null)
			elem.setAttribute(DESC_ATT,getDescription());
		elem.setAttribute(TYPE_ATT,getType());
	
		if (permissions!=null){
			// Permissions are appended here, so in getConfiguration they come before the menu data
			// element.
			elem.appendChild(permissions.getConfiguration(doc));
		}
	}
	
	public void setPermissions(ModuleMemberPermissions permissions) {
		this.permissions = permissions;
	}
	
	
	/**
	 * @return module member permissions
	 * logic: if permissions isn't null -> return permissions of this member
	 * 			if permissions is null -> deduce permissions from the meta datas (and their parents) of this member
	 */
	public ModuleMemberPermissions getPermissions() {
		ModuleMemberPermissions result = permissions;
		
		if (result!=null){
			// This flag is set on the stored object itself, not on a copy.
			result.setUsingMetaDataPermissions(false);
			return result;
		}
		
		//get permission from meta datas
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
		String t = type;
		// The check is case-insensitive containment, so any type that includes "verifier" counts.
		if (t.toLowerCase().indexOf(ZalmeRioObjectTypes.VERIFIER_TYPE.toLowerCase())!=-1){
			t = ZalmeRioObjectTypes.VERIFIER_TYPE;//any type containing "verifier" is treated as a verifier
		}
		HashSet mds = metaDataMgr.getMetaDatasByXplgObjectAndType(t,id,true,false) ;
		if (mds!=null){
			result = getMetaDatasPermissions(metaDataMgr, mds);
			
			if (result != null){
				result.setUsingMetaDataPermissions(true);
			}
		}
		return result;
	}

	
	protected ModuleMemberPermissions getMetaDatasPermissions(MetaDataManager metaDataMgr, HashSet mds){
		if (mds==null)
			return null;
		
		ModuleMemberPermissions result = null;
		
		//permissions of the merged meta datas, if set
		MetaData merged = metaDataMgr.mergeMetaDatas(mds);
		if (merged!=null)
			result = merged.getPermissions();
		if (result != null) 
			return result;
		
		HashSet parents =  mds;
		// Climbs one parent level per pass until some level has permissions or no parents remain.
		// A null result means no permission was set anywhere.
		while (result == null && parents!=null && parents.size() > 0){
			//only if wasn't set already
			if (result==null){
				//when out of parents - return null -> means no permission was set to this object
				parents = metaDataMgr.getMetaDatasParents(parents,false,true,null);
				result=this.getMetaDatasPermissions(metaDataMgr, parents);
			}
		}
		return result;
		
	}
	
	public String toString(){
			String sep = " , ";
			StringBuffer buf = new StringBuffer();
			buf.append(this.getTagName());
			buf.append(" [ ");
			buf.append("ID:");
			buf.append(getId());
			buf.append(sep);
			buf.append("NAME:");
			buf.append(getName());
			buf.append(sep);
			buf.append("DESCRIPTION:");
			buf.append(getDescription());
			buf.append(sep);
			buf.append("TYPE:");
			buf.append(getType());
			buf.append(" ] ");
			return buf.toString();
	}
	
	public boolean equals(Object o){
		// Only ModuleMember instances compare equal, and only by id.
		if (! (o instanceof ModuleMember) )
			return false;
		
		return ((ModuleMember)o).getId().equals(getId());
		
	}
	
	public int hashCode(){
		// Consistent with equals, which compares by id only.
		return getId() == null ? 0 : getId().hashCode();
	}
	
	/** 
	 * @return Tag name of specific module element 
	 */
	public String getTagName(){
		// Subclasses override this. The base returns null, which toString prints as "null".
		return null;
	}
	
   
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}
	
}
