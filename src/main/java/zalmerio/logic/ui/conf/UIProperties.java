/*
 * Holds UI properties in a two-level map from type to an inner map keyed by either property id or
 * property key, chosen at construction. A lookup that misses falls back to the default collection
 * of the UIPreferences singleton while checkForDefaults is set, and it is set by both
 * constructors. Collection views are built as new HashSets, so callers can change those sets
 * without changing the store.
 */
package zalmerio.logic.ui.conf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UIProperties implements Cloneable {

	protected HashMap uiProperties = new HashMap();
	
	
	/**
	 * When true, entries are indexed by getId, otherwise by getKey; getProperty and
	 * removeGlobalProperty then expect that same identifier.
	 */
	protected boolean useKeyById;
	
	protected boolean checkForDefaults;
	
	
	
	public UIProperties() {
		this(false);
	}
	
	public UIProperties(boolean useKeyById) {
		this.useKeyById = useKeyById;
		checkForDefaults = true;
	}
	

	/**
	 * Null properties, null types and null keys are skipped silently; an entry with the same type
	 * and identifier replaces the earlier one.
	 */
	public void addProperty(UIProperty property) {
		
		if(property!=null) {
			String type = property.getType();
			if(type!=null) {
				HashMap map = (HashMap) uiProperties.get(type);
				if(map==null) {
					map = new HashMap();
					uiProperties.put(type, map);
				}
				
				String key = (useKeyById) ? property.getId() : property.getKey();
				if(key!=null) 
					map.put(key, property);
			}
		}
		
		
		
	}
	
	public UIProperty getProperty(String type, String key) {
		
		UIProperty result = null;
		
		if(type!=null && key!=null) {
			
			HashMap map = (HashMap) uiProperties.get(type);
			
			if(map!=null) {
				result = (UIProperty) map.get(key);
			}			
			
		}
		
		// A miss, including one caused by a null type or key, goes to the singleton's default
		// collection, which must already be set.
		if(result==null && checkForDefaults) {
			result = UIPreferences.getInstance().getDefaultProperies().getProperty(type, key);
		}
		
		return result;
	
	}
	
	
	public void removeGlobalProperty(String type, String key) {
		
		if(type!=null && key!=null) {
			
			HashMap map = (HashMap) uiProperties.get(type);
			
			if(map!=null) {
				map.remove(key);
			}			
			
		}
		
	}
	
	public Collection  getAllProperties() {
		
		HashSet set = new HashSet();
				
		Iterator iter = uiProperties.values().iterator();
		while(iter.hasNext()) {
			HashMap map = (HashMap) iter.next();
			set.addAll(map.values());
		}
		
		return set;


	}
	
	
	public Collection  getAllProperties(String type) {
		
		if(type==null) return getAllProperties();
		
		HashSet set = new HashSet();
					
			HashMap map = (HashMap) uiProperties.get(type);
			if(map!=null)
				set.addAll(map.values());
		
		return set;

	}
	

	/**
	 * Filters by getKey even when entries are indexed by id, so several can match: ids "1" and "2"
	 * both keyed "color" give two results. Each property in the type's map must have a non-null
	 * key.
	 */
	public Collection  getAllProperties(String type, String key) {
		
		if(key==null) return getAllProperties(type);
		
		HashSet set = new HashSet();
			
		HashMap map = (HashMap) uiProperties.get(type);
		
		if(map!=null) {
			Iterator iter = map.values().iterator();
			while(iter.hasNext()) {
				UIProperty property = (UIProperty) iter.next();
				if(property.getKey().equals(key)) {
					set.add(property);
				}
			}
		}else
			return set;
		
		return set;

	}
	

	

	@Override
	public Object clone() throws CloneNotSupportedException{
		
		// The flags are copied, and the outer map is copied too, but the inner per-type maps are
		// shared, so adding to an existing type in the clone also changes the original.
		UIProperties result = (UIProperties)super.clone();
	
		result.uiProperties = (HashMap)uiProperties.clone();
		
		return result;
	}


	
	public UIProperty[] getSortedProperties(Collection col) {
	
		// Sorting uses UIProperty's natural ordering.
		UIProperty[] properties = (UIProperty[]) col.toArray(new UIProperty[col.size()]);
		
		Arrays.sort(properties);
		
		return properties;
	}

	public boolean isCheckForDefaults() {
		return checkForDefaults;
	}

	public void setCheckForDefaults(boolean checkForDefaults) {
		this.checkForDefaults = checkForDefaults;
	}


}
