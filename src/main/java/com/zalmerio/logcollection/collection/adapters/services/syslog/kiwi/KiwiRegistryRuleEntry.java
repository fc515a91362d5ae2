/*
 * Base for Kiwi rule entries stored as registry values under the rules path, each identified by a
 * rule seq, a seq and an entry id. update stores the two sequence numbers and has the subclass
 * rebuild keyRegExp. getValueFromRegistry then fetches values whose names match that pattern and
 * returns the one whose captured numbers equal this entry's. save and delete each open a registry
 * reader with call logging off and hand it to the subclass's writeToRegistry or
 * removeFromRegistry.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.tools.WinRegistryReader;

public abstract class KiwiRegistryRuleEntry extends KiwiRegistryEntry {

	protected String ruleSeq;
	protected String seq;
	protected String entryId;
	protected String entryName;
	protected String keyRegExp;
	
	protected static final Logger log = Logger.getLogger(KiwiRegistryRuleEntry.class);
	
    /**
     * Creates the registry entry key name of a specific entity in a Kiwi rule
     * 
     * @param entryId			The entity id
     * @return the registry key name according to KIWI's naming convension  
     */
    public String createRegKeyName(String entryId) {
    	// All three parts must be decimal integer text, or new Integer throws
    	// NumberFormatException, null included. MessageFormat then formats them as numbers, so
    	// "001" appears as 1 and 1000 may gain a grouping separator, unless keyFormat gives its
    	// own number pattern.
    	Integer[] values = new Integer[] { new Integer(getRuleSeq()), new Integer(getSeq()), new Integer(entryId) };
		return MessageFormat.format(keyFormat, values);
    }
    
    protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
        setSeq(seq);
        setRuleSeq(ruleSeq);
        // The key pattern is rebuilt last, after both sequence numbers are stored.
        updateKeyRegExp();
    }
    
    protected String getValueFromRegistry(WinRegistryReader winRegReader, String actionKey) {
        // This lookup uses the rules registry path from the configuration manager.
        return getValueFromRegistry(winRegReader, KiwiConfigurationManager.getInstance().getKiwiRulesRegPath(), actionKey);
    }
    
    protected String getValueFromRegistry(WinRegistryReader winRegReader, String registryPath, String entryKey) {
        Map.Entry[] entries = KiwiConfiguration.getValueFromRegistryByRegExp(winRegReader, registryPath, keyRegExp);
        if (entries != null) {
            // Re-matches each returned name with the same pattern to read its groups: 1 is the
            // rule seq, 2 is the seq and 3 is the entry id. The pattern must therefore be non-null
            // and have at least three groups.
            Pattern p = Pattern.compile(getKeyRegExp());
            for (int i=0; i<entries.length; i++) {
                Matcher m = p.matcher((String)entries[i].getKey());
                if (m.matches()) {
                    String ruleSeq = m.group(1);
                    String keySeq = m.group(2); 
                    String keyEntryId = m.group(3);
                    // The comparison is on exact text, so a key captured as "1" does not match a
                    // rule seq of "001". The first full match wins, and null is returned when none
                    // matches or nothing was fetched.
                    if ((ruleSeq != null) && (keySeq != null) && (keyEntryId != null) &&
                        ruleSeq.equals(getRuleSeq()) && 
                        keySeq.equals(getSeq()) &&  
                        keyEntryId.equals(entryKey)) {
                        return (String)entries[i].getValue();
                    }
                }
            }
        }
        return null;
    }
    
    public void save() {
        WinRegistryReader winRegReader = new WinRegistryReader();
        // Each call builds its own reader with call logging off. Dynamic dispatch sends it to the
        // subclass's writeToRegistry, and delete does the same with removeFromRegistry.
        winRegReader.setLogRegistryCalls(false);
        writeToRegistry(winRegReader);
    }

	public void delete() {
        WinRegistryReader winRegReader = new WinRegistryReader();
        winRegReader.setLogRegistryCalls(false);
        removeFromRegistry(winRegReader);
	}

	public String getSummary() {
        return new StringBuilder("seq: ").append(getSeq()).append(", actionId = ").append(getEntryId()).
        append(", actionName = ").append(getEntryName()).toString();
	}

	public String getShortSummary() {
	    return getSummary();
	}
  
	public abstract String getType();
	
    protected abstract void updateKeyRegExp();

	/**
	 * Entries without a single representative value return null; KiwiLogToFileAction overrides
	 * this to return its path.
	 */
	public String getValue() {
       return null;
    }
    
	public String getRuleSeq() {
		return ruleSeq;
	}
	public void setRuleSeq(String ruleSeq) {
		this.ruleSeq = ruleSeq;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public String getEntryId() {
		return entryId;
	}
	public void setEntryId(String actionId) {
		this.entryId = actionId;
	}
	public String getEntryName() {
		return entryName;
	}
	public void setEntryName(String actionName) {
		this.entryName = actionName;
	}

    public String getKeyRegExp() {
        return keyRegExp;
    }

    public void setKeyRegExp(String keyRegExp) {
        this.keyRegExp = keyRegExp;
    }
}
