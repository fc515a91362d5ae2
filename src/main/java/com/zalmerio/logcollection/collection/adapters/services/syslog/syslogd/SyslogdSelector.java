/*
 * Keeps a syslogd selector either as its raw text or as an editable map from each facility name to
 * the set of priority names chosen for it. Names are lowercased when stored and when looked up, so
 * "Mail" and "mail" share one entry. The editable flag decides what getStringRepresentation
 * returns: the raw text, or text rebuilt from the map using the priority order that
 * SyslogConfigurationManager supplies. getKey and getValue return the raw text in both modes.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.Facility;
import com.zalmerio.logcollection.collection.adapters.services.syslog.Priority;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationManager;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfigurationProperties;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SyslogdSelector implements SyslogSelector {
  protected String selector;
  /**
   * Maps a lowercase facility name to a HashSet of lowercase priority names. A facility appears
   * here only after at least one priority has been added for it.
   */
  protected HashMap facilitiesPriorities = new HashMap();
  protected boolean editable = false;
  
  public SyslogdSelector() {}
  
  public SyslogdSelector(String selector) {
    this.selector = selector;
  }
  
  /**
   * Ignores a null facility, a facility whose name is null or empty, and a null priority. The
   * rebuilt names are then lowercased again by the string overload.
   */
  public void add(Facility facility, Priority priority) {
    if (facility == null || facility.getName() == null || facility.getName().length() == 0 || priority == null)
      return; 
    add(facility.getName().toLowerCase(), priority.getName().toLowerCase());
  }
  
  public void add(String facility, String priority) {
    if (facility == null || priority == null)
      return; 
    // The set is created on first use, so repeated adds for one facility merge into it. Adding the
    // same priority twice leaves a single entry.
    HashSet priorities = (HashSet)this.facilitiesPriorities.get(facility.toLowerCase());
    if (priorities == null) {
      priorities = new HashSet();
      this.facilitiesPriorities.put(facility.toLowerCase(), priorities);
    } 
    priorities.add(priority.toLowerCase());
  }
  
  public boolean hasPriorityForFacility(String facility, String priority) {
    HashSet priorities = (HashSet)this.facilitiesPriorities.get(facility.toLowerCase());
    if (priorities != null && priorities.contains(priority.toLowerCase()))
      return true; 
    return false;
  }
  
  /**
   * Walks the configured priority order and keeps each priority whose name is in this facility's
   * set. Results therefore follow configuration order, not insertion order: for a configured order
   * A, B, C and a set holding C and A, the result is [A, C]. An unknown facility gives an empty
   * array.
   */
  public Priority[] getPrioritiesByFacility(String facility) {
    Priority[] confPriorities = SyslogConfigurationManager.getInstance().getSyslogProperties().getPrioritiesOrdered();
    HashSet priorities = (HashSet)this.facilitiesPriorities.get(facility.toLowerCase());
    List list = new LinkedList();
    if (priorities != null) {
      for (int i = 0; i < confPriorities.length; i++) {
        if (priorities.contains(confPriorities[i].getName()))
          list.add(confPriorities[i]); 
      } 
    } 
    return (Priority[])list.toArray(new Priority[list.size()]);
  }
  
  public String getStringRepresentation() {
    if (!isEditable())
      return getSelector(); 
    StringBuffer sb = new StringBuffer();
    SyslogConfigurationProperties props = SyslogConfigurationManager.getInstance().getSyslogProperties();
    Priority[] priorities = props.getPrioritiesOrdered();
    // Facilities come out in HashMap iteration order, which is unspecified, joined by semicolons.
    // For mail -> {info, err}, the output is mail.x, where x is whichever of the two comes later
    // in the configured order. A facility with no configured match is written with no priority.
    Iterator it = this.facilitiesPriorities.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry entry = (Map.Entry)it.next();
      String facilityName = (String)entry.getKey();
      HashSet prioritiesNames = (HashSet)entry.getValue();
      if (sb.length() > 0)
        sb.append(";"); 
      sb.append(facilityName);
      // append only the highest configured priority present for this facility
      for (int i = priorities.length - 1; i >= 0; i--) {
        if (prioritiesNames.contains(priorities[i].getName().toLowerCase())) {
          sb.append("." + priorities[i].getName().toLowerCase());
          break;
        } 
      } 
    } 
    return sb.toString();
  }
  
  public String getValue() {
    return this.selector;
  }
  
  public String getKey() {
    return this.selector;
  }
  
  public String getSelector() {
    return this.selector;
  }
  
  public void setSelector(String selector) {
    this.selector = selector;
  }
  
  public boolean isEditable() {
    return this.editable;
  }
  
  public void setEditable(boolean editable) {
    this.editable = editable;
  }
}
