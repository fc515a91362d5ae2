/*
 * Subclasses decide how an id becomes a registry value name through createRegKeyName, and which
 * values they write or remove. The two protected helpers do the shared lookup: they map a property
 * name to a key id through the keys configuration of the KiwiConfigurationManager singleton, and
 * act under its rules path. Both do nothing when the property is not configured.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;

import zalmerio.eye.tools.WinRegistryReader;

/**
 * An entry of the Kiwi syslog configuration kept in the Windows registry (a rule, or a filter or
 * action of a rule). keyFormat is the MessageFormat of its registry key names.
 */
public abstract class KiwiRegistryEntry extends SyslogConfEntry {

	/**
	 * Format pattern kept for subclasses; nothing in this class applies it.
	 */
	protected String keyFormat;

	public KiwiRegistryEntry() {
		super();
	}

	public KiwiRegistryEntry(int type) {
		super(type);
	}

	public abstract String createRegKeyName(String id);

	protected abstract void writeToRegistry(WinRegistryReader winRegReader);

	protected abstract void removeFromRegistry(WinRegistryReader winRegReader);

	/**
	 * Writes the value under the registry name of the key the Kiwi keys configuration gives for
	 * keyProperty (for example "ruleNameKey" -> "RuleName" -> "R005-RuleName"), in the rules path.
	 */
	protected void writeToRegistry(WinRegistryReader winRegReader, String keyProperty, String value) {
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		String keyId = mgr.getKiwiKeysConf().getProperty(keyProperty);
		// A null value writes nothing, so any existing registry value stays in place.
		if (keyId == null || value == null) {
			return;
		}
		winRegReader.writeRegistryKeyData(mgr.getKiwiRulesRegPath(), createRegKeyName(keyId), value);
	}

	protected void removeFromRegistry(WinRegistryReader winRegReader, String keyProperty) {
		KiwiConfigurationManager mgr = KiwiConfigurationManager.getInstance();
		String keyId = mgr.getKiwiKeysConf().getProperty(keyProperty);
		if (keyId == null) {
			// An unconfigured property removes nothing.
			return;
		}
		winRegReader.removeRegistryKey(mgr.getKiwiRulesRegPath(), createRegKeyName(keyId));
	}

	public String getKeyFormat() {
		return keyFormat;
	}

	public void setKeyFormat(String keyFormat) {
		this.keyFormat = keyFormat;
	}
}
