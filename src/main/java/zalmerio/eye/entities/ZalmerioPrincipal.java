/*
 * Root of the principal model, holding a name, display name, description and three flags. Identity
 * rests on name alone: equals and hashCode use it, so a user and a group that share a name are
 * equal and collapse in the hash sets and maps used elsewhere. Ordering uses the lower-cased
 * display name instead.
 */
package zalmerio.eye.entities;

import java.security.Principal;

public class ZalmerioPrincipal implements Principal, Comparable, Cloneable{
	protected String name;
	protected String displayName;
	protected String desc;
	
	protected boolean isTemporery = false;
	protected boolean isDeletable = true;
	protected boolean isEditable = true;
	
	
	/**
	 * Each shorter constructor fills defaults: the display name falls back to the name and the
	 * description to an empty string.
	 */
	public ZalmerioPrincipal(){
		this("");
	}
	
	
	public ZalmerioPrincipal(String name){
		this(name, name);
	}
	
	public ZalmerioPrincipal(String name, String displayName){
		this(name, displayName, "");
	}
	
	public ZalmerioPrincipal(String name, String displayName, String description){
		setName(name);
		setDisplayName(displayName);
		setDescription(description);
	}
	
	
	public void setName(String name){
		// Renaming a principal already held in a hash set or map breaks lookup there, since
		// hashCode depends on the name.
		this.name = name;
	}

	
	public boolean equals(Object another){
		if(another instanceof ZalmerioPrincipal){
			// A null name on this principal throws NullPointerException here and in hashCode.
			return name.equals(((ZalmerioPrincipal)another).name);
		}
	    
		return false;
	}
	
	
	public String toString(){
		return getName();
	}
	
	public int hashCode(){
	    return name.hashCode();
	}

	
	public String getName(){
	    return name;
	}
	
	
	public int compareTo(Object obj){
		// Null or non-principal arguments give -1. Display names must be non-null. Example:
		// "alice" against "Bob" compares "alice" with "bob" and is negative.
		if(obj != null && obj instanceof ZalmerioPrincipal){
			ZalmerioPrincipal principal = (ZalmerioPrincipal)obj;
			return getDisplayName().toLowerCase().compareTo(principal.getDisplayName().toLowerCase());
		}
		
		return -1;
	}

	
	
	public void setDisplayName(String name){
	    displayName = name;
	}
	
	public String getDisplayName(){
	    return displayName;
	}
	
	
	public void setDescription(String desc){
		this.desc = desc;
	}
	
	public String getDescription(){
		return desc;
	}
	
	
	public void setTemporery(boolean state){
		isTemporery = state;
	}

	public boolean isTemporery(){
		return isTemporery;
	}
	
	
	
	public void setDeletable(boolean state){
		isDeletable = state;
	}

	public boolean isDeletable(){
		return isDeletable;
	}
	
	
	public void setEditable(boolean state){
		isEditable = state;
	}

	public boolean isEditable(){
		return isEditable;
	}

	public Object clone() throws CloneNotSupportedException{
		// A shallow copy; subclasses override clone to copy their own maps.
		return super.clone();
    }
    
	
	public String getType(){
		 return "";
	 }

}
