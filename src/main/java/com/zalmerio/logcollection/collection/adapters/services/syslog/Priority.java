/*
 * Reuses Facility's fields and toString, so a priority prints as its name and also passes
 * instanceof Facility.
 */
package com.zalmerio.logcollection.collection.adapters.services.syslog;

/**
 * A syslog priority with its name (as written in syslog.conf, for example "err") and its numeric code,
 * kept as a facility's are.
 */
public class Priority extends Facility {

	public Priority(String name, int value) {
		super(name, value);
	}
}
