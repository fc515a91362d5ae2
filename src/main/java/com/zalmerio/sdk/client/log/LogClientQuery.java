/*
 * Serializable page request. By default it asks for 100 records, with no search string, and treats
 * the search text as plain text unless regExp is set.
 */
package com.zalmerio.sdk.client.log;

import java.io.Serializable;

/**
 * A page request: how many records, and optionally a text (or regular expression) the records
 * must contain.
 */
public class LogClientQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int numOfRecords = 100;
	protected String searchString;
	protected boolean regExp = false;

	public LogClientQuery() {
	}

	/**
	 * Sets only the page size; the value is not range-checked, so zero or a negative count is kept
	 * as given.
	 */
	public LogClientQuery(int numOfRecords) {
		this.numOfRecords = numOfRecords;
	}

	public int getNumOfRecords() {
		return numOfRecords;
	}

	public void setNumOfRecords(int numOfRecords) {
		this.numOfRecords = numOfRecords;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public boolean isRegExp() {
		return regExp;
	}

	public void setRegExp(boolean regExp) {
		this.regExp = regExp;
	}
}
