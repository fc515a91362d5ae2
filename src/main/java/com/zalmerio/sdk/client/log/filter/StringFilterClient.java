/*
 * Serializable text filter settings: the search string, case sensitivity, regular expression mode,
 * an operation type, an id and a type. A default instance matches plain text without regard to
 * case, and all of its strings are null.
 */
package com.zalmerio.sdk.client.log.filter;

/**
 * Text filter: records that contain the search string (or match it as a regular expression).
 */
public class StringFilterClient extends FilterClient {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String type;
	protected String searchString;
	/**
	 * Spelled caseSensative in the field and in both accessors, and callers must use that
	 * spelling.
	 */
	protected boolean caseSensative = false;
	protected boolean regExp = false;
	protected String operationType;

	public StringFilterClient() {
	}

	/**
	 * Leaves id, type and operationType null.
	 */
	public StringFilterClient(String searchString, boolean caseSensative, boolean regExp) {
		this.searchString = searchString;
		this.caseSensative = caseSensative;
		this.regExp = regExp;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public boolean isCaseSensative() {
		return caseSensative;
	}

	public void setCaseSensative(boolean caseSensative) {
		this.caseSensative = caseSensative;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
