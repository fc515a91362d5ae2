/*
 * Keeps an ordered syslog configuration as entries stored in a map by their key, plus a list of
 * those keys that gives their order. Lookups by key go through the map. getEntries, getSize and
 * getEntryAt walk the list and resolve each key in the map, so an entry shows up in order only
 * when both the list and the map hold its key.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SyslogConfData {
	// entries by key; the list keeps the keys in order
	protected HashMap confEntriesMap = new HashMap();
	protected List syslogConfEntries = new LinkedList();
	
	public void addEntry(SyslogConfEntry entry) {
		addEntry(entry,-1);
	}
	
	public void addEntry(SyslogConfEntry entry, boolean updateMapOnly) {
		addEntry(entry,-1,updateMapOnly);
	}
	
	public void addEntry(SyslogConfEntry entry, int index) {
		addEntry(entry,index,false);
	}
	
	/**
	 * An index of -1 appends; any other index inserts before that position. With updateMapOnly the
	 * list is left alone, so an entry whose key is already listed replaces the old one in place.
	 * Adding the same key twice without it lists the key twice, and getEntries then returns that
	 * entry twice.
	 */
	public void addEntry(SyslogConfEntry e, int index, boolean updateMapOnly) {
		if (e != null) {
			if (!updateMapOnly) {
				if (index != -1)
					syslogConfEntries.add(index,e.getKey());
				else
					syslogConfEntries.add(e.getKey());
			}
			confEntriesMap.put(e.getKey(), e);
		}
	}
	
	/**
	 * Removes only the key from the order list; the map keeps the entry, so getEntry(key) still
	 * finds it. Out-of-range indexes are ignored.
	 */
	public void removeEntry (int index) {
		if (index != -1 && index < syslogConfEntries.size())
			syslogConfEntries.remove(index);
	}
	
	/**
	 * Returns the key's former position, or -1 when it was not listed; only the first occurrence
	 * is removed from the list.
	 */
	public int removeEntry (String key) {
		confEntriesMap.remove(key);
		int index = syslogConfEntries.indexOf(key);
		syslogConfEntries.remove(key);
		return index;
	}
	
	public SyslogConfEntry[] getEntries() {
		return getEntries(SyslogConfEntry.NA, false);
	}

	public SyslogConfEntry[] getZalmerioEntries() {
		return getZalmerioEntries(SyslogConfEntry.NA);
	}
	
	public SyslogConfEntry[] getZalmerioEntries(int type) {
		return getEntries(type, true);
	}
	public SyslogConfEntry[] getEntries(int type) {
		return getEntries(type, false);
	}

	/**
	 * NA matches every entry type. zalmerioOnly keeps only entries flagged isZalmerioEntry. Listed
	 * keys with no map entry are skipped.
	 */
	public SyslogConfEntry[] getEntries(int type, boolean zalmerioOnly) {
		List entries = new LinkedList();
		for (int i=0; i < syslogConfEntries.size(); i++) {
			String key = (String)syslogConfEntries.get(i);
			SyslogConfEntry entry = (SyslogConfEntry)confEntriesMap.get(key);
			if (entry != null && (type == SyslogConfEntry.NA || entry.getEntryType() == type) && (!zalmerioOnly || entry.isZalmerioEntry()))
				entries.add(entry);
		}
		return (SyslogConfEntry[])entries.toArray(new SyslogConfEntry[entries.size()]);
	}
	
	public SyslogConfEntry getEntry(String key) {
		if (key == null)
			return null;
		
		return (SyslogConfEntry)confEntriesMap.get(key);
	}
	
	
	public int getSize() {
		return syslogConfEntries.size();
	}
	
	/**
	 * Throws if index is outside 0..getSize()-1.
	 */
	public SyslogConfEntry getEntryAt (int index) {
		return (SyslogConfEntry)confEntriesMap.get(syslogConfEntries.get(index));
	}
	
	public int getIndexByEntryKey(String key) {
		for (int i=0; i < syslogConfEntries.size(); i++) {
			String k = (String)syslogConfEntries.get(i);
			if (k.equals(key))
				return i;
		}
		return -1;
	}
	
}
