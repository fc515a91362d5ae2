/*
 * Keeps a user's main-view tabs. Tabs shown through showTab go to the front of an ordered online
 * list, an id map gives direct lookup, and the selected tab is kept by id. Adding a tab selects it
 * when nothing is selected yet. Every add then trims the online list to maxTabs by dropping the
 * least recently used tabs, ordered by lastUsed. showTab is the main entry: it either reuses the
 * online tab with the same data id or inserts the given tab at the front.
 */
package zalmerio.eye.site.main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.site.UserContext;

public class MainViewModel {
	
	// Orders tabs from most to least recently used
	static class TabsDateComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			MainViewTabModel tab1 = (MainViewTabModel) o1;
			MainViewTabModel tab2 = (MainViewTabModel) o2;

			// Maps the sign of the difference to -1, 0 or 1, putting larger lastUsed values first;
			// for example 200 against 100 gives diff 100 and returns -1.
			long diff = tab1.lastUsed - tab2.lastUsed;
			return 	diff > 0 ? -1 : (diff < 0 ? 1 : 0);
		}
		
	}
	
	protected static final Comparator tabsDateComp = new TabsDateComparator();
	protected ArrayList onlineTabs = new ArrayList();
	protected ArrayList offlineTabs = new ArrayList();
	protected HashMap idsToTabs = new HashMap();
	protected UserContext userContext;
	protected String selectedTabId;
	/**
	 * Read from view.mainView.maxTabs; removeOldTabs only acts when this is above 1, so -1, 0 and
	 * 1 all leave the count unlimited.
	 */
	protected int maxTabs = -1;
	protected static final Logger log = Logger.getLogger(MainViewModel.class);
	public MainViewModel() {
		maxTabs = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("view.mainView.maxTabs", -1);
	}
	
	public MainViewTabModel getSelectedTab() {
		// Returns null if the selected id belongs to a tab that has since been removed from the
		// map.
		return selectedTabId == null ? null : (MainViewTabModel) idsToTabs.get(selectedTabId);
	}
	
	
	public void setSelectedTab(MainViewTabModel tab) {
		if (tab == null) {
			return;
		}
		setSelectedTabId(tab.getId());
	}
	
	/**
	 * If there are no online tabs, the previous selection is kept.
	 */
	public MainViewTabModel updateFirstSelectedTab() {
		MainViewTabModel [] onlineTabs = getAllOnlineTabs();
		if(onlineTabs != null && onlineTabs.length > 0) {
			setSelectedTab(onlineTabs[0]);
		} 
		return getSelectedTab();
	}
	
	public MainViewTabModel[] getAllTabs() {
		ArrayList result = new ArrayList(); 
		result.addAll(onlineTabs);
		result.addAll(offlineTabs);
		return (MainViewTabModel[]) result.toArray(new MainViewTabModel[result.size()]);
	}

	public MainViewTabModel[] getAllOnlineTabs() {
		 return (MainViewTabModel[]) onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
	}

	public MainViewTabModel[] getAllOfflineTabs() {
		 return (MainViewTabModel[]) offlineTabs.toArray(new MainViewTabModel[offlineTabs.size()]);
	}


	public String getSelectedTabId() {
		return selectedTabId;
	}

	public void setSelectedTabId(String selectedTabId) {
		this.selectedTabId = selectedTabId;
	}

	public void addTab(MainViewTabModel tab) {
		addOnlineTab(tab);

	}
	
	public void addOnlineTab(MainViewTabModel tab) {
		addOnlineTab(tab, -1);
	}

	/**
	 * -1 appends to the end; any other index inserts and shifts later tabs, and an index past the
	 * list size throws IndexOutOfBoundsException.
	 */
	public void addOnlineTab(MainViewTabModel tab, int index) {
		if (index == -1) {
			onlineTabs.add(tab);
		} else {
			onlineTabs.add(index,tab);
		}
		idsToTabs.put(tab.getId(), tab);

		// Only the first tab added while nothing is selected becomes selected here.
		if (selectedTabId == null || selectedTabId.length() == 0) {
			setSelectedTabId(tab.getId());
			tab.updateUseStatus();
		}
		removeOldTabs();
	}

	/**
	 * Unlike addOnlineTab, a non-negative index replaces the tab at that position, so the list
	 * length does not change.
	 */
	public void setOnlineTab(MainViewTabModel tab, int index) {
		if (index == -1) {
			onlineTabs.add(tab);
		} else {
			onlineTabs.set(index,tab);
		}
		idsToTabs.put(tab.getId(), tab);

		if (selectedTabId == null || selectedTabId.length() == 0) {
			setSelectedTabId(tab.getId());
			tab.updateUseStatus();
		}
		removeOldTabs();
	}


	public void removeOldTabs() {
		if (maxTabs > 1 && onlineTabs.size() > maxTabs) { 
			// Sorting a copy leaves the display order of onlineTabs untouched; with maxTabs 3 and
			// five tabs, the two least recently used copies at sorted indexes 3 and 4 are removed
			// and disposed.
			MainViewTabModel [] tabs = (MainViewTabModel[]) onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
			if (tabs.length > 1) {
				Arrays.sort(tabs, tabsDateComp);
			}
			
			for (int i = maxTabs; i < tabs.length; i++) {
				removeTab(tabs[i]);
				tabs[i].dispose();				
			}
		}
	}




	public void dispose() {
		MainViewTabModel [] tabs = getAllTabs();
		if (tabs != null) {
			for (int i = 0; i < tabs.length; i++) {
				// Each tab gets its own try block, so one failing tab does not stop the rest from
				// being disposed.
				try {
					removeTab(tabs[i]);
					tabs[i].dispose();
				} catch (Throwable t) {
					// The failure is reported, at error level, only when debug logging is enabled.
					if (log.isDebugEnabled()) 
						log.error("Failed to dispose tab " + tabs[i].displayName, t);
				}
			}
		}
	}

	public int getOnlineTabsCount() {
		return onlineTabs.size();
	}

	public MainViewTabModel getOnlineTabAt(int index) {
		if (index < 0 || index >= getOnlineTabsCount()) {
			return null;
		}
		return (MainViewTabModel) onlineTabs.get(index);
	}

	public int getOnlineTabIndexByDataId(String dataId) {
		MainViewTabModel [] tabs = getAllOnlineTabs();
		for (int i = 0; i < tabs.length; i++) {
			// Scans in list order and returns the first match; tabs with a null data id never
			// match, and -1 means no match.
			if (tabs[i].getDataId() != null && tabs[i].getDataId().equals(dataId)) {
				return i;
			}
		}
		return -1;
	}

	public MainViewTabModel getOnlineTabByDataId(String dataId) {
		int index = getOnlineTabIndexByDataId(dataId);
		if (index >= 0) {
			return getOnlineTabAt(index);
		}
		return null;
	}


	public MainViewTabModel getTabById(String id) {
		return (MainViewTabModel) idsToTabs.get(id);
	}

	public void removeTab(MainViewTabModel tab) {
		if (tab == null) {
			return;
		}
		// The selected id is not cleared here, so getSelectedTab may return null afterwards.
		onlineTabs.remove(tab);
		idsToTabs.remove(tab.getId());
	}


	public void moveTabToFirst(MainViewTabModel tab) {
		if (tab == null) {
			return;
		}

		int index = onlineTabs.indexOf(tab);
		// A tab not yet in the list is appended to the end by addOnlineTab rather than placed
		// first; a tab already at index 0 is left where it is.
		if (index == -1) {
			addOnlineTab(tab);								
		} else if (index > 0) {
			onlineTabs.remove(index);
			onlineTabs.add(0, tab);
		}
	}

	public MainViewTabModel showTab(MainViewTabModel tab,  boolean makeNew, boolean override) {
		if (tab == null) {
			return null;
		}
		MainViewTabModel result = tab;
		// The user context is set before any lookup, so the tab has it whether it is added or only
		// used to override.
		tab.setUserContext(userContext);
		if (!makeNew) {
			result = getOnlineTabByDataId(tab.getDataId());
			if (result != null) {				
				moveTabToFirst(result);
				// With override, the tab passed in replaces the existing one at index 0, but the
				// existing tab is still what gets returned.
				if (override) {
					setOnlineTab(tab,0);
				}
			} else {
				result = tab;
				addOnlineTab(tab ,0);				
			}
		} else {
			addOnlineTab(tab ,0);
		}

		// Selection always uses the id of the tab passed in, even when an existing tab with the
		// same data id is returned.
		setSelectedTab(tab);
		tab.updateUseStatus();
		return result;
	}



	public UserContext getUserContext() {
		return userContext;
	}

	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}

	public int getMaxTabs() {
		return maxTabs;
	}

	public void setMaxTabs(int maxTabs) {
		this.maxTabs = maxTabs;
	}

	public void verify() {
		// Iterates a copy so that removing a tab from onlineTabs does not disturb the loop; each
		// tab whose verify() fails is removed and disposed.
		MainViewTabModel [] tabs = (MainViewTabModel[]) onlineTabs.toArray(new MainViewTabModel[onlineTabs.size()]);
		for (int i = 0; i < tabs.length; i++) {
			if (!tabs[i].verify()) {
				removeTab(tabs[i]);
				tabs[i].dispose();				
			}
		}		
	}
}
