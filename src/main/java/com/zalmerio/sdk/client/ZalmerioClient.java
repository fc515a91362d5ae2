/*
 * Keeps the client's properties and an initialized flag. connect calls init only while the flag is
 * false, init sets the flag, and close clears it, so the next connect runs init again.
 */
package com.zalmerio.sdk.client;

import java.util.Properties;

/**
 * Base of the clients a program uses to reach a Zalmerio server. The client is made by
 * ZalmerioClientManager from properties, connect() initializes it on first use and connects, and
 * getClientManagement() gives the access to the server's modules and logs.
 */
public abstract class ZalmerioClient {

	protected Properties prop;
	protected boolean initialized = false;

	public void setProperties(Properties prop) {
		this.prop = prop;
	}

	public Properties getProperties() {
		return prop;
	}

	/**
	 * A subclass that overrides init must call super.init() or set the flag itself; otherwise
	 * every connect runs init again.
	 */
	public void init() throws Exception {
		initialized = true;
	}

	/**
	 * Initializes the client when that was not done yet.
	 */
	public void connect() throws Exception {
		if (!initialized) {
			init();
		}
	}

	public abstract ZalmerioManagementClient getClientManagement();

	public void close() {
		initialized = false;
	}
}
