/*
 * Keeps, per syslog facility name, the set of priority names that a Kiwi priority filter accepts,
 * and converts that map to and from the registry mask string. The mask has two hex digits per
 * facility, in the order SyslogConfigurationManager lists facilities, with bit 2^value set for
 * each chosen priority. update reads the mask and feeds it to updateFromMask, which calls add for
 * each set bit. writeToRegistry rebuilds the mask through getPrioritiesMask and
 * getPrioritiesAsStr, and writes nothing when no facility has an entry. getPrioritiesByFacility
 * and getShortSummary present the map in the configured priority order.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.kiwi;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.tools.WinRegistryReader;

public class KiwiPriorityFilter extends KiwiFilter {
    
    public static final String KIWI_PRIORITY_FILTER_TYPE = "PriorityFilter";
    
	/**
	 * Maps each facility name to a HashSet of priority names; add creates a facility's set on
	 * first use.
	 */
	protected HashMap facilitiesPriorities = new HashMap();
		
	public KiwiPriorityFilter() {
	    KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
		setEntryId(keysConf.getProperty("priorityFilterIdData", "030601000000001"));
	    updateKeyRegExp();
	}
	
    public String getType() {
        return KIWI_PRIORITY_FILTER_TYPE;
    }
	
    protected void update(WinRegistryReader winRegReader, String ruleSeq, String seq) {
        super.update(winRegReader, ruleSeq, seq);
        
        KiwiKeysConfiguration keysConf = KiwiConfigurationManager.getInstance().getKiwiKeysConf();
    
        String priorityFilterPrioritiesMaskKey = keysConf.getProperty("priorityFilterPrioritiesMaskKey", "03");
        String prioritiesMask = getValueFromRegistry(winRegReader, priorityFilterPrioritiesMaskKey);
        // The mask is merged into the map as it stands, and nothing is removed. A missing key
        // gives null, and updateFromMask then changes nothing.
        updateFromMask(prioritiesMask);
	}

    protected synchronized void writeToRegistry(WinRegistryReader winRegReader) {
        // A null mask means no configured facility has a map entry. In that case nothing is
        // written, not even the superclass fields.
        String prioritiesMask = getPrioritiesMask();
        if (prioritiesMask != null) {
            super.writeToRegistry(winRegReader);
            writeToRegistry(winRegReader, "priorityFilterPrioritiesMaskKey", prioritiesMask);
        }
	}

    protected synchronized void removeFromRegistry(WinRegistryReader winRegReader) {
        super.removeFromRegistry(winRegReader);
        removeFromRegistry(winRegReader, "priorityFilterPrioritiesMaskKey");
	}
	  
	public void add(Facility facility, Priority priority) {
	    // Null facility, blank facility name or null priority are ignored. Names, not objects, are
	    // stored, so adding the same priority twice leaves one entry.
	    if ((facility == null) || (facility.getName() == null) || (facility.getName().length() == 0) || (priority == null)) {
	        return;
	    }
	    HashSet priorities = (HashSet)facilitiesPriorities.get(facility.getName());
	    if (priorities == null) {
	        priorities = new HashSet();
	        facilitiesPriorities.put(facility.getName(), priorities);
	    }
	    priorities.add(priority.getName());
	}

	public boolean hasPriorityForFacility(String facility, String priority) {
	    HashSet priorities = (HashSet)facilitiesPriorities.get(facility);
	    if ((priorities != null) && priorities.contains(priority)) {
	        return true;
	    }
	    return false;
	}
	
	public Priority[] getPrioritiesByFacility(String facility) {
	    // Walks the configured priority list rather than the stored set, so the result follows
	    // configured order. Stored names unknown to the configuration are dropped, and a facility
	    // with no entry gives an empty array.
	    Priority[] confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
        HashSet priorities = (HashSet)facilitiesPriorities.get(facility);
        List list = new LinkedList();
        if (priorities != null) {
            for (int i=0; i<confPriorities.length; i++) {
                if (priorities.contains(confPriorities[i].getName())) {
                    list.add(confPriorities[i]);
                }
            }	        
        }
        return (Priority[])list.toArray(new Priority[list.size()]);
	}
	
	public String getPrioritiesMask() {
	    Facility[] facilities = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
	    StringBuffer sb = new StringBuffer();
	    // Set once any configured facility has a map entry. Facilities without an entry still
	    // contribute "00", so every facility keeps its two-character slot.
	    boolean hasProprities = false;
	    if (facilities != null) {
		    for (int i=0; i<facilities.length; i++) {
	            HashSet priorities = (HashSet)facilitiesPriorities.get(facilities[i].getName());
			    if (priorities != null) {
			        hasProprities = true;
			    }
			    sb.append(getPrioritiesAsStr(priorities));
		    }
	    }
	    if (!hasProprities) {
	        return null;
	    }
	    return sb.toString();
	}
	
	protected String getPrioritiesAsStr(HashSet priorities) {
	    if (priorities == null) {
	        return "00";
	    }
		Iterator it = priorities.iterator();
	    int mask = 0;
		HashMap confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPriorities();
	    while (it.hasNext()) {
	    	String name = (String)it.next();
	        Priority p = (Priority)confPriorities.get(name);
	        // Each priority sets bit 2^value. For example, values 0 and 3 give 1 + 8 = 9, which is
	        // padded below to "09".
	        int v = (int)Math.pow(2, p.getValue());
	        mask = mask + v;
	    }
	    String s = Integer.toHexString(mask);
	    if (s == null) {
	        return "00";	        
	    }
	    // Pads a single hex digit to two so that each facility occupies two characters of the
	    // mask.
	    if (s.length() == 1) {
	        return "0" + s;
	    }
	    return s;
	}
	
	/**
	 * The priority mask updates the hash map {facility name -> priorities names}
	 * The mask is actually concatenated bit mask (hex values) for each facility.
	 *  
	 * @param mask The priority bit mask as hex represenation string
	 */
	protected void updateFromMask(String mask) {
	    if (mask == null) {
	        return;
	    }
	    Facility[] facilities = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
	    if (facilities == null) {
	        return;
	    }
	    Priority[] priorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
	    // The mask must have exactly two hex digits per configured facility; for example, 16
	    // facilities need 32 characters. Any other length is ignored and leaves the map unchanged.
	    if (mask.length() != (facilities.length*2)) {
	        return;
	    }
	    // go one by one the facility + the mask 
	    int pos = 0;
	    int b1, b2, b;
	    String hexStr;
	    for (int i=0; i<facilities.length; i++) {
	        // The pair at pos belongs to facility i. For the pair "09", the priorities with values
	        // 0 and 3 pass the bit test and are added.
	        hexStr = mask.substring(pos, pos+2);
	        b1 = Integer.parseInt(hexStr, 16);
	        for (int j=0; j<priorities.length; j++) {
	            b2 = (int)Math.pow(2, priorities[j].getValue());
	            b = b1 & b2;
	            if (b == b2) {
	                // this priority is set for this facility
	                add(facilities[i], priorities[j]);
	            }
	        }
	        pos = pos + 2;
	    }
	}
	
    public String getShortSummary() {
        Facility[] facilities = SyslogConfigurationManager.getInstance().getSyslogProperties().getFacilities();
        Priority[] confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
        boolean all = true;
        boolean none = true;
	    StringBuffer sb = new StringBuffer();
	    Priority[] priorities;
	    for (int i=0; i<facilities.length; i++) {
	        priorities = getPrioritiesByFacility(facilities[i].getName());
	        // A facility with no priorities is left out of the text and rules out "All".
	        if ((priorities == null) || (priorities.length <= 0)) {
	            all = false;
	            continue;
	        }
	        // Fewer priorities than configured rules out "All". Because the array is drawn from
	        // the configured list, equal length means every priority is set.
	        if (priorities.length < confPriorities.length) {
	            all = false;
	        }
            if (sb.length() > 0) {
                sb.append(",");
            }
	        sb.append(facilities[i].getName() + "[");
	        StringBuffer sbPriorities = new StringBuffer();
	        for (int j=0; j<priorities.length; j++) { 
	            if (sbPriorities.length() > 0) {
	                sbPriorities.append(",");
	            }
	            sbPriorities.append(priorities[j].getName());
	            none = false;
	        }
	        sb.append(sbPriorities);
	        sb.append("]");
	    }
	    // The result is "None" when no facility has a priority and "All" when every facility has
	    // every priority. Otherwise it lists the facilities that have priorities, such as
	    // "a[p1,p2],b[p3]".
	    if (none) {
	        return "None";
	    }
	    if (all) {
	        return "All";
	    }
        return sb.toString();
    }
}
