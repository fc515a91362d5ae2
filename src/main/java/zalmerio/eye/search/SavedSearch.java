/*
 * Holds one stored search: its id, names, search term, description, interval, time filter, a map
 * of filter computation units keyed by type, and a visibility string. A non-empty visibility marks
 * the search private. Every def-unit accessor except clear then acts as if there were no units:
 * reads give null or an empty map, and writes are ignored. Static helpers build and strip the
 * display suffix that marks a name public or private, and turn a visibility string into a list of
 * unit names. Permissions come from the site-wide metadata manager, looked up by this search's id.
 */
package zalmerio.eye.search;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;

@SuppressWarnings( { "unchecked" })
public class SavedSearch implements Serializable {

	private static final long serialVersionUID = -5110540764975749080L;

	public static SavedSearchNameComparator savedSearchNameComparator = new SavedSearchNameComparator();
	
	public static final String VISIBILITY_UNITS_SEPARATOR = "VISIBILITY_UNITS_SEPARATOR";
	public static final String VISIBILITY_SEPARATOR = "VISIBILITY_SEPARATOR";
	public static final String VISIBILITY_SUFFIX_PRIVATE = "private";
	public static final String VISIBILITY_SUFFIX_PUBLIC = "public";
	
	protected String id;
	protected String name;

	protected String origName;
	
	protected String searchTerm;
	protected String description;
	protected String fixedInterval;

	protected DateFilter timeFilter;

	protected HashMap defUnits = new HashMap();

	protected long lastRiskUpdate = -1;
	
	// Non-empty means the search is private
	protected String visibility;

	public SavedSearch() {}
	
	// Copies field by field through the setters. setDefUnits runs before setVisibility, while this
	// object's visibility is still null, so the map is accepted. A private source yields a fresh
	// empty map from getDefUnitsMap. A public source hands over its own HashMap, so a later
	// setDefUnit on either object shows in both.
	public SavedSearch(SavedSearch other) {
		this.setId(other.getId());
		this.setName(other.getName());
		this.setOrigName(other.getOrigName());
		this.setSearchTerm(other.getSearchTerm());
		this.setDescription(other.getDescription());
		this.setFixedInterval(other.getFixedInterval());
		this.setTimeFilter(other.getTimeFilter());
		this.setDefUnits(other.getDefUnitsMap());
		this.setLastRiskUpdate(other.getLastRiskUpdate());
		this.setVisibility(other.getVisibility());
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrigName() {
		return origName;
	}

	public void setOrigName(String origName) {
		this.origName = origName;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFixedInterval() {
		return fixedInterval;
	}

	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}

	// False for a private search even when the map holds entries; true only when the map is
	// non-null and non-empty.
	public boolean haveDefUnits() {
		if(this.hasVisibility()) {
			return false;
		}
		
		if(defUnits != null && defUnits.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public FilterComputationDefUnit getDefUnit(String type) {
		if(defUnits == null || this.hasVisibility()) {
			return null;
		}
		
		return (FilterComputationDefUnit)defUnits.get(type);
	}
	
	// Ignored when the map is null or the search is private, so once visibility is set, unit
	// writes are silent no-ops.
	public void setDefUnit(String type, FilterComputationDefUnit defUnit) {
		if(defUnits == null || this.hasVisibility()) {
			// Do nothing
			return;
		}
		
		defUnits.put(type, defUnit);
	}
	
	public void setDefUnits(HashMap defUnits) {
		if(this.hasVisibility()) {
			// Do nothing
			return;
		}
		
		this.defUnits = defUnits;
	}
	
	// Unlike the other def-unit methods this does not check visibility, so it also empties the
	// hidden units of a private search.
	public void clear() {
		if(defUnits != null) {
			defUnits.clear();
		}
	}
	
	// Returns the values in the map's iteration order. It gives null, not an empty array, when
	// private or when the map is null, so callers must check.
	public FilterComputationDefUnit[] getDefUnits() {
		if(defUnits != null && !this.hasVisibility()) {
			Collection collection = defUnits.values();
			return (FilterComputationDefUnit[])collection.toArray(new FilterComputationDefUnit[collection.size()]);
		} else {
			return null;
		}
	}
	
	// A private search returns a new empty map on each call, so changes to it are lost. A public
	// one returns the live field, which is null after setDefUnits(null).
	public HashMap getDefUnitsMap() {
		if(this.hasVisibility()) {
			return new HashMap();
		}
		
		return defUnits;
	}
	
	public long getLastRiskUpdate() {
		return lastRiskUpdate;
	}

	public void setLastRiskUpdate(long lastRiskUpdate) {
		this.lastRiskUpdate = lastRiskUpdate;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	// A null or zero-length visibility string means public.
	public boolean hasVisibility() {
		if(this.visibility == null || this.visibility.length() <= 0) {
			return false;
		}
		
		return true;
	}
	
	// Equality rests on id alone. With a null id the result is false, even against itself, while
	// hashCode gives 0 in that case.
	public boolean equals(Object o) {
		if(o == null) {
			return false;
		}
		
		SavedSearch other = (SavedSearch)o;
		if(this.id != null && this.id.equals(other.getId())) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return this.id == null ? 0 : this.id.hashCode();
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("id=");
		buffer.append(this.id);
		buffer.append(", name=");
		buffer.append(this.name);
		buffer.append(", origName=");
		buffer.append(this.origName);
		buffer.append(", searchTerm=");
		buffer.append(this.searchTerm);
		buffer.append(", description=");
		if(this.description != null) {
			buffer.append(this.description);
		}
		buffer.append(", fixedInterval=");
		if(this.fixedInterval != null) {
			buffer.append(this.fixedInterval);
		}
		buffer.append(", timeFilter=");
		if(this.timeFilter != null) {
			buffer.append(this.timeFilter);
		}
		
		buffer.append(", defUnits=");
		// Units are printed only for a public search with at least one entry, matching what the
		// accessors expose.
		if(this.defUnits != null && this.defUnits.size() > 0 && !this.hasVisibility()) {
			buffer.append(this.defUnits);
		}
		
		buffer.append(", visibility=");
		if(this.visibility != null && this.visibility.length() > 0) {
			buffer.append(this.visibility);
		}
		
		return buffer.toString();
	}
	
	// Orders by name ignoring case, with null entries after all others. On equal names a private
	// search sorts before a public one, and two private searches compare by visibility ignoring
	// case. For example, "Daily" with null visibility and "daily" with visibility "x" give the
	// private one first.
	static class SavedSearchNameComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {			
			if(arg0 == null && arg1 == null) {
				return 0;
			}
			
			if(arg0 == null) {
				return 1;
			}
			
			if(arg1 == null) {
				return -1;
			}
			
			SavedSearch s0 = (SavedSearch)arg0;
			SavedSearch s1 = (SavedSearch)arg1;
			
			int result = s0.getName().toLowerCase().compareTo(s1.getName().toLowerCase());
			if(result == 0) {
				// The names are equal, try to use visibility
				String v0 = s0.getVisibility();
				String v1 = s1.getVisibility();
								
				boolean public0 = v0 == null || v0.length() == 0;
				boolean public1 = v1 == null || v1.length() == 0;
				
				if(public0 && public1) {
					result = 0;
				} else if(public0) {
					result = 1;
				} else if(public1) {
					result = -1;
				} else {
					result = v0.toLowerCase().compareTo(v1.toLowerCase());
				}
			}
			
			return result;
		}
	}
	
	// Example: null or "" gives "(public)"; a visibility whose only unit displays as Ops gives
	// "(private - Ops)".
	public static String getSavedSearchSuffix(String visibility) {
		StringBuffer suffix = new StringBuffer();		
		
		if(visibility == null || visibility.length() == 0) {
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PUBLIC);
			suffix.append(")");
		} else {
			suffix.append("(");
			suffix.append(VISIBILITY_SUFFIX_PRIVATE);
			suffix.append(" - ");
			suffix.append(getVisibilityDisplay(visibility));
			suffix.append(")");
		}
		
		return suffix.toString();
	}
	
	// Cuts the name at the first "(public", or if that is absent at the first "(private", then
	// trims, so "Errors (private - Ops)" becomes "Errors". A name with neither marker comes back
	// only trimmed.
	public static String removeSavedSearchSuffix(String name) {
		String result = name;
		
		int index = result.indexOf("(" + VISIBILITY_SUFFIX_PUBLIC);
		if(index == -1) {
			index = result.indexOf("(" + VISIBILITY_SUFFIX_PRIVATE);			
		}
		
		if(index != -1) {
			result = result.substring(0, index);
		}
		
		result = result.trim();
		
		return result;
	}
	
	// Splits on the units separator and keeps, for each unit, the text after its first
	// VISIBILITY_SEPARATOR, or the whole unit when there is none. The pieces are joined with ", ".
	// Example: "7VISIBILITY_SEPARATOROpsVISIBILITY_UNITS_SEPARATOR9VISIBILITY_SEPARATORDev" gives
	// "Ops, Dev", and null or empty gives "".
	public static String getVisibilityDisplay(String visibility) {
		String visibilityStr = "";
		if(visibility != null && visibility.length() > 0) {
			String[] visibilityArr = visibility.split(VISIBILITY_UNITS_SEPARATOR);
			String currentVisibilityUnit = null;
			String currentVisibilityUnitName = null;
			
			for(int j = 0; j < visibilityArr.length; j++) {
				if(j > 0) {
					visibilityStr += ", ";
				}
				
				currentVisibilityUnit = visibilityArr[j];
				int index = currentVisibilityUnit.indexOf(VISIBILITY_SEPARATOR);
				if(index == -1) {
					currentVisibilityUnitName = currentVisibilityUnit;
				} else {
					currentVisibilityUnitName = currentVisibilityUnit.substring(index + VISIBILITY_SEPARATOR.length());
				}
				
				visibilityStr += currentVisibilityUnitName;
			}			
		}
		
		return visibilityStr;
	}
	
	// Looks up merged metadata of type "SavedSearches" for this id through the singleton site
	// manager, and returns null when none is found.
	public ModuleMemberPermissions getPermissions() {						
		MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
			
		MetaData metaData = metaDataMgr.getMergedMetaDataByXplgObjectAndType("SavedSearches", this.id, true, false);
		if(metaData != null) {								
			return metaData.getPermissions();
		} else {
			return null;
		}						
	}
}
