/*
 * Stand-in for the LicenseNotFoundException of the websina licence library: no licence file.
 */
package com.websina.license;

public class LicenseNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String message)
	{
		super(message);
	}
}
