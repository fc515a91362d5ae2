/*
 * Keeps the entries in a SyslogConfData that is created on first use and stored through
 * setConfData, so every method here works on the same data object. Every entry edit, by key or by
 * index, is forwarded to that object.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

import com.zalmerio.logcollection.collection.adapters.services.ServiceConfiguration;
import com.zalmerio.logcollection.locations.LocationInfo;

/**
 * Configuration of a syslog daemon (Unix syslogd, Windows Kiwi): its entries as SyslogConfData,
 * edited here and written back by save().
 */
public abstract class SyslogConfiguration extends ServiceConfiguration {

	public SyslogConfiguration() {
		super();
	}

	public SyslogConfiguration(LocationInfo confLocation) {
		super(confLocation);
	}

	public SyslogConfData getSyslogConfData() {
		Object data = getConfData();
		// When nothing is loaded yet, an empty data object is created and stored, so edits made
		// through it are kept.
		if (data == null) {
			data = new SyslogConfData();
			setConfData(data);
		}
		return (SyslogConfData) data;
	}

	public void addSyslogConfEntry(SyslogConfEntry entry) {
		getSyslogConfData().addEntry(entry);
	}

	/**
	 * With updateMapOnly an entry already listed under the same key is replaced in place.
	 */
	public void addSyslogConfEntry(SyslogConfEntry entry, boolean updateMapOnly) {
		getSyslogConfData().addEntry(entry, updateMapOnly);
	}

	public void addSyslogConfEntry(SyslogConfEntry entry, int index) {
		getSyslogConfData().addEntry(entry, index);
	}

	/**
	 * Puts the entry where the entry of the previous key was.
	 */
	public void replaceSyslogConfEntry(SyslogConfEntry entry, String previousKey) {
		// Removal comes first, so the index is the old entry's slot; for an unknown key the index
		// is -1 and is passed to addEntry as it is.
		int index = getSyslogConfData().removeEntry(previousKey);
		getSyslogConfData().addEntry(entry, index);
	}

	/**
	 * Returns the index the entry had, or -1.
	 */
	public int removeSyslogConfEntry(String key) {
		return getSyslogConfData().removeEntry(key);
	}

	public void removeSyslogConfEntry(int index) {
		getSyslogConfData().removeEntry(index);
	}

	public SyslogConfEntry getSyslogConfEntry(String key) {
		return getSyslogConfData().getEntry(key);
	}
}
