package com.citi.cibtech.elf.elfentitlements.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for Citigroup's ELF entitlements service client (a customer's internal library that no
 * package registry serves). It answers from a local properties file instead of the service: each
 * line "soeId,applicationId=role". Built without a file, it knows no entitlement and every lookup
 * answers null (no role).
 */
public class ELFEntitlementsImpl
{
	protected Properties entitlements = new Properties();

	protected String endPoint = null;

	public ELFEntitlementsImpl()
	{
	}

	/**
	 * @param configFile the properties file of entitlements
	 * @param endPoint the address of the service; kept, not contacted
	 */
	public ELFEntitlementsImpl(String configFile, String endPoint) throws IOException
	{
		this.endPoint = endPoint;
		if (configFile != null && configFile.length() > 0)
		{
			InputStream in = new FileInputStream(configFile);
			try
			{
				entitlements.load(in);
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * @return the role of the user in the application, or null when it has none
	 */
	public String getApplicationIDandRole(String soeId, int applicationId)
	{
		return entitlements.getProperty(soeId + "," + applicationId);
	}

	public String toString()
	{
		return "ELFEntitlementsImpl(" + entitlements.size() + " entitlements" + (endPoint != null ? ", " + endPoint : "") + ")";
	}
}
