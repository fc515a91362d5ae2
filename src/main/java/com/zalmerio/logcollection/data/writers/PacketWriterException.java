/*
 * Exception for packet writing failures; it carries an integer error code next to the message and
 * the cause.
 */
package com.zalmerio.logcollection.data.writers;

/**
 * Failure of a packet writer. The error code tells the kind (2 = file integrity, a wrong
 * checksum).
 */
public class PacketWriterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The code stays 0 unless the message-and-code constructor or setErrorCode sets it; the cause
	 * constructors leave it at 0.
	 */
	protected int errorCode = 0;

	public PacketWriterException(String message) {
		super(message);
	}

	public PacketWriterException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public PacketWriterException(String message, Throwable cause) {
		super(message, cause);
	}

	public PacketWriterException(Throwable cause) {
		super(cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
