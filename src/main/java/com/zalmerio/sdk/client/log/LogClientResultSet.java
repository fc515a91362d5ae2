/*
 * Wraps a page of records as a two-dimensional array, one row per record, with a column count
 * passed separately.
 */
package com.zalmerio.sdk.client.log;

import java.io.Serializable;

/**
 * A page of log records: one row of field values a record.
 */
public class LogClientResultSet implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Object[][] data;
	protected int columnsNumber;

	public LogClientResultSet(Object[][] data, int columnsNumber) {
		this.data = data;
		this.columnsNumber = columnsNumber;
	}

	public Object[][] getData() {
		return data;
	}

	public int getColumnsNumber() {
		return columnsNumber;
	}

	public int size() {
		// A null data array counts as an empty page.
		return data == null ? 0 : data.length;
	}

	public Object[] getRecord(int index) {
		// Indexes the array directly, so the index must be in 0 to size()-1 and data must not be
		// null.
		return data[index];
	}
}
