/*
 * Represents one line of a syslog configuration: an empty line, a comment, or a rule with a
 * selector and an action. It also builds the key that SyslogConfData uses to store and order
 * entries.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

public class SyslogConfEntry {
	/**
	 * NA is the type the no-argument constructor leaves in place, and SyslogConfData.getEntries
	 * also uses it to match every type.
	 */
	public static final int NA = 0;
	public static final int EMPTY_LINE = 1;
	public static final int COMMENT = 2;
	public static final int RULE = 3;
	
	protected int entryType;
	
	protected String comment;
	protected String selector;
	protected String action;
	protected boolean isZalmerioEntry = false;
	
	protected Object data;
	
	
	public SyslogConfEntry() {}
	
	public SyslogConfEntry(int type) {
		entryType = type;
	}

	public String getKey() {
		return (getComment()!=null?getComment():"-")+"::"+(getSelector()!=null?getSelector():"-")+"*::*"+(getAction()!=null?getAction():"-");
	}
	
	public boolean isFromActionType(String actionType) {
		return true;
	}
	
	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int type) {
		entryType = type;
	}
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}
	
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	/**
	 * Lists only the non-empty parts, comma separated, so a rule without a comment prints
	 * "selector: kern.*,action: /var/log/kern", and an entry with nothing set prints an empty
	 * string.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (comment!=null && comment.length() > 0)
			sb.append("comment: "+comment);
		if (selector!=null && selector.length() > 0) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append("selector: "+selector);
		}
		if (action!=null && action.length() > 0) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append("action: "+action);
		}
		return sb.toString();
	}

	/**
	 * Only empty lines and comments have a text form here; rules and other types return null.
	 */
	public String getStringValue() {
		if (entryType == EMPTY_LINE)
			return "";
		else if (entryType == COMMENT)
			return getComment();
		else
			return null;
	}


	public boolean isEmptyLine() {
		if (getEntryType() == EMPTY_LINE)
			return true;
		
		return false;
	}
	
	public boolean isComment() {
		if (getEntryType() == COMMENT)
			return true;
		
		return false;
	}
	
	public boolean isRule() {
		if (getEntryType() == RULE)
			return true;
		
		return false;
	}
	
	public boolean isZalmerioEntry() {
		return isZalmerioEntry;
	}

	public void setZalmerioEntry(boolean isZalmerioEntry) {
		this.isZalmerioEntry = isZalmerioEntry;
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	
}
