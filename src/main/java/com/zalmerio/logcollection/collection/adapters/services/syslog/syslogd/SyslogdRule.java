/*
 * A rule entry (type 3) keeps its selectors and actions in HashMaps keyed by their getKey. Adding
 * an item with an existing key replaces the earlier one, and only SyslogdSelector and
 * SyslogdAction instances are accepted. The default accessors, isFromActionType and
 * getStringRepresentation act only when there is exactly one selector or action. Summaries are
 * null and save returns false.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog.syslogd;

import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogAction;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogConfEntry;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogRule;
import com.zalmerio.logcollection.collection.adapters.services.syslog.SyslogSelector;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyslogdRule extends SyslogConfEntry implements SyslogRule{

	 /**
	  * SEP holds a backslash followed by "t", not a tab character. getStringRepresentation uses a
	  * real tab instead.
	  */
	 public static final String SEP = "\\t";

	    protected HashMap actions = new HashMap();
	    protected HashMap selectors = new HashMap();

	    public SyslogdRule() {
	    	super(3);
	    }

	    /**
	     * The argument is ignored, so the type is always 3.
	     */
	    public SyslogdRule(int type) {
	    	this();
	    }

	    /**
	     * Keys are the action strings, so adding the same action twice stores it once.
	     */
	    public void addAction(SyslogAction syslogAction) {
	        if (syslogAction==null || !(syslogAction instanceof SyslogdAction)) return;
	        SyslogdAction action = (SyslogdAction)syslogAction;
	        actions.put(action.getKey(), action);
	    }

	    public SyslogdAction[] getActionsByType(String type) {
	        List rs = new LinkedList();
	        List list = new LinkedList(actions.keySet());
	        Collections.sort(list);
	        for (int i=0; i<list.size(); i++) {
	        	SyslogdAction action = (SyslogdAction)actions.get((String)list.get(i));
	        	if(type==null || type.length()==0 || action.getType().equals(type))
	        		rs.add(action);
	        }
	        
	        return (SyslogdAction[])rs.toArray(new SyslogdAction[rs.size()]);
	    }

	    public void addSelector(SyslogSelector syslogSelector) {
	        if (syslogSelector==null || !(syslogSelector instanceof SyslogdSelector)) return;
	        SyslogdSelector selector = (SyslogdSelector)syslogSelector;
	        selectors.put(selector.getKey(), selector);
	    }

	    public SyslogAction getSyslogAction(String id) {
		    return (SyslogdAction)actions.get(id);
		}

	    /**
	     * Null unless exactly one action exists.
	     */
	    public SyslogAction getDefaultSyslogAction() {
	        SyslogAction[] fileActions = getActions();
	        if (fileActions!=null && fileActions.length == 1) return fileActions[0];
	        return null;
	    }

	    /**
	     * The order follows HashMap iteration, not insertion.
	     */
	    public SyslogAction[] getActions() {
	        return (SyslogAction[])actions.values().toArray(new SyslogAction[actions.size()]);
	    }

	    public String getActionsSummary() {
	        return null;
	    }

	    public SyslogSelector getSyslogSelector(String id) {
	        return (SyslogSelector)selectors.get(id);
	    }

	    /**
	     * Null unless exactly one selector exists.
	     */
	    public SyslogSelector getDefaultSyslogSelector() {
	        if (selectors!=null && selectors.size() == 1) {
	            Iterator it = selectors.values().iterator();
	            return (SyslogSelector)it.next();
	        }
	        return null;
	    }

	    public SyslogSelector[] getSelectors() {
	        return (SyslogSelector[])selectors.values().toArray(new SyslogSelector[selectors.size()]);
	    }

	    public String getSelectorsSummary() {
	        return null;
	    }

	    public String getSummary() {
	        return null;
	    }

	    public boolean save() {
	        return false;
	    }
	    
	    /**
	     * Selector values are concatenated with nothing between them, as are action values.
	     */
	    public String getStringValue(){
	    	return new StringBuilder().append(this.getSelectorsString()).append(SyslogdRule.SEP).append(this.getActionsString()).toString();
	    }

	    protected String getSelectorsString(){
	    	StringBuffer sb = new StringBuffer();
	    	SyslogSelector[] syslogdSelectors = this.getSelectors();
	    	if(syslogdSelectors!=null){
	    		for(int i=0; i<syslogdSelectors.length; i++){
	    			sb.append(syslogdSelectors[i].getValue());
	    		}
	    	}
	    	
	    	return sb.toString();
	    }
	    
	    protected String getActionsString(){
	    	StringBuffer sb = new StringBuffer();
	    	SyslogAction[] syslogdActions = this.getActions();
	    	if(syslogdActions!=null){
	    		for(int i=0; i<syslogdActions.length; i++){
	    			sb.append(syslogdActions[i].getValue());
	    		}
	    	}
	    	
	    	return sb.toString();
	    }
	    
		public String getAction() {
			StringBuffer sb = new StringBuffer();
	    	SyslogAction[] syslogdActions = this.getActions();
	    	if(syslogdActions!=null){
	    		for(int i=0; i<syslogdActions.length; i++){
	    			if(sb.length()>0)
	    				sb.append(",");
	    			sb.append(syslogdActions[i].getValue());
	    		}
	    	}
	    	
	    	return sb.toString();
		}

		/**
		 * Values are comma-joined, and "All" is returned when there are no selectors.
		 */
		public String getSelector() {
			StringBuffer sb = new StringBuffer();
	    	SyslogSelector[] syslogdSelectors = this.getSelectors();
	    	if(syslogdSelectors!=null){
	    		for(int i=0; i<syslogdSelectors.length; i++){
	    			if(sb.length()>0)
	    				sb.append(",");
	    			sb.append(syslogdSelectors[i].getValue());
	    		}
	    	}
	    	if(sb.length()==0)
	    		sb.append("All");
	    	return sb.toString();
		}

		/**
		 * A null type matches any rule. A rule with zero or several actions matches no non-null
		 * type.
		 */
		public boolean isFromActionType(String actionType) {
			if(actionType==null)
				return true;
			
			if(this.getDefaultSyslogAction()==null)
				return false;
			
			return actionType.equals(getDefaultSyslogAction().getType());
		}
		
		/**
		 * Gives the line that saving writes. For example, selector "mail.*" and action
		 * "/var/log/maillog" become "mail.*", a tab, and "/var/log/maillog". It returns null, so
		 * the rule is left out, unless there is one selector and one action and both have string
		 * forms.
		 */
		public String getStringRepresentation(){
			SyslogdSelector selector = (SyslogdSelector)this.getDefaultSyslogSelector();
			SyslogdAction action = (SyslogdAction)this.getDefaultSyslogAction();
			
			if(selector==null || action==null)
				return null;
			String selectorStr = selector.getStringRepresentation();
			String actionStr = action.getStringRepresentation();
			if(selectorStr!=null && actionStr!=null)
				return new StringBuilder().append(selectorStr).append("\t").append(actionStr).toString();
			
			return null;
		}

		public Object getData() {
			return this;
		}
}
