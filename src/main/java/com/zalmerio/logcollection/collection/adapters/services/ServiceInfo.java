/*
 * Holds a service's status code and string properties taken from a command's ExecutionResult.
 * createFromResult picks UnixServiceInfo when the result's OS is 1; otherwise it uses this class,
 * whose updateFromResult does nothing, so that instance keeps status NA (0) and no properties.
 */
package com.zalmerio.logcollection.collection.adapters.services;

import com.zalmerio.logcollection.util.ExecutionResult;

import java.util.Properties;

/*
 * Status/Info of a Service
 * 
 */
public class ServiceInfo 
{
	public static final int NA						= 0;
	public static final int RUNNING					= 1;
	
	/**
	 * Property key under which the parsed process id is stored.
	 */
	public static final String PROCESS_ID			= "[PROCESS_ID]";
	
	protected int status;
	/**
	 * Created in the constructor, so it is non-null for every instance.
	 */
	protected Properties props;
	
	public static ServiceInfo createFromResult (ExecutionResult result)
	{
		// A null result gives null; otherwise the returned instance has already been filled from
		// the result.
		if (result == null) return null;
		int os = result.getOs ();
		
		ServiceInfo info = null;
		
		// os 1 is unix
		if (os == 1)
			info = new UnixServiceInfo ();
		else
			info = new ServiceInfo ();
		
		info.updateFromResult (result);
		return info;
	}
	
	public ServiceInfo ()
	{
		super ();
		
		props = new Properties ();
	}
	
	protected void updateFromResult (ExecutionResult result)
	{
		//implement in sub-classes
	}
	
	public int getStatus ()
	{
		return status;
	}

	public void setStatus (int status)
	{
		this.status = status;
	}
	
	public String getProperty (String key) 
	{
		return props.getProperty (key);
	}

	public void addProperty (String key, String value) 
	{
		props.setProperty (key, value);
	}

	
	public String toString ()
	{
		return "status: " + status +
				(props != null ? ", props: " + props.toString () : "");
	}
	

}
