package com.zalmerio.logcollection.collection.adapters.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.zalmerio.logcollection.util.ExecutionResult;

/**
 * The service info built from the result of a command run on Windows: its status is not known.
 */
public class ServiceInfoTest
{
	@Test
	public void anUnknownStatusIsNotRunning()
	{
		ServiceInfo info = ServiceInfo.createFromResult(new ExecutionResult(0));
		assertEquals(ServiceInfo.NA, info.getStatus());
		assertNotEquals(ServiceInfo.RUNNING, info.getStatus());
	}
}
