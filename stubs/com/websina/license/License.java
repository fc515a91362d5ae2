/*
 * Stand-in for the License class of the websina licence library (not on any package registry).
 * It reads a licence file (Key=Value lines) so its fields can be shown; the stand-in's
 * SignatureUtil refuses every signature, so no licence read here is ever valid.
 */
package com.websina.license;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class License
{
	public static final String SIGNATURE = "Signature";
	public static final String EXPIRATION = "Expiration";

	protected Map features = new LinkedHashMap();

	/**
	 * @throws LicenseNotFoundException when there is no licence file
	 */
	public static License loadLicense(File file) throws LicenseNotFoundException, java.io.IOException
	{
		if (file == null || !file.isFile())
			throw new LicenseNotFoundException("License file not found: " + file);
		License license = new License();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				int index = line.indexOf('=');
				if (line.length() == 0 || line.startsWith("#") || index <= 0)
					continue;
				license.features.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
			}
		}
		finally
		{
			reader.close();
		}
		return license;
	}

	public String getFeature(String key)
	{
		return (String) features.get(key);
	}

	public String getSignature()
	{
		return getFeature(SIGNATURE);
	}

	public String getExpiration()
	{
		return getFeature(EXPIRATION);
	}

	/**
	 * @return the signed text: every Key=Value line but the signature, in file order
	 */
	public String format()
	{
		StringBuffer sb = new StringBuffer();
		for (java.util.Iterator it = features.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			if (SIGNATURE.equals(e.getKey()))
				continue;
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
