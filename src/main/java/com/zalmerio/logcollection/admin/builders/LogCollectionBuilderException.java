/*
 * Checked exception with a message and an optional cause, so callers must handle build failures
 * explicitly.
 */
package com.zalmerio.logcollection.admin.builders;

/**
 * Failure while building a collection unit or adapter from admin settings.
 */
public class LogCollectionBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogCollectionBuilderException(String message) {
		super(message);
	}

	public LogCollectionBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
