/*
 * Abstract serializable filter base; its id and type getters return null and its setters store
 * nothing.
 */
package com.zalmerio.sdk.client.log.filter;

import java.io.Serializable;

public abstract class FilterClient implements Serializable {

	public String getId()
	{
		return null;
	}
	
	public void setId(String id)
	{
	}
	
	public String getType()
	{
		return null;
	}

	public void setType(String type)
	{
	}
}
