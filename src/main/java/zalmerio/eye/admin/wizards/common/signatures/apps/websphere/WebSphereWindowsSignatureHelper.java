/*
 * Discovers WebSphere on a Windows host through the registry and reads its version from a
 * properties file. discoverByRegistry lists the subkeys of the configured registry key on the host
 * and keeps those whose names have a dotted three-part form and pass isVersionSupported. For each
 * kept subkey, it reads the configured data value as the install path and converts that path with
 * getNetworkPathFromPath. If the converted path exists, it builds an ApplicationSignature with the
 * subkey name as the version. getVersionFromPath instead reads the "Version" property of the
 * configured version file under a given path.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.signatures.helpers.ApplicationSignature;
import zalmerio.eye.admin.wizards.common.signatures.helpers.WindowsSignatureHelper;
import zalmerio.eye.tools.WinRegistryReader;

public class WebSphereWindowsSignatureHelper extends WindowsSignatureHelper
{
	private WebSphereWindowsSignature websphereWindowsSignature;

	public WebSphereWindowsSignatureHelper(WebSphereWindowsSignature websphereWindowsSignature)
	{
		super(websphereWindowsSignature);
		this.websphereWindowsSignature = websphereWindowsSignature;
	}

	@Override
	protected ApplicationSignature discoverByRegistry()
	{		
		String path = null;
		String version = null;
		WinRegistryReader.RegistryKey subKey = null;
		ApplicationSignature applicationSignature = null;
		
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		ArrayList subKeys = winRegistryReader.getRegitrySubKeys(getHost(), websphereWindowsSignature.getRegistryKey());
		if(subKeys!=null)
		{
			// The loop does not stop at the first match; each qualifying subkey replaces the
			// previous signature, so the last match in list order is returned, or null if none
			// qualify.
			for(int i=0;i<subKeys.size();i++)
			{
				subKey = (WinRegistryReader.RegistryKey)subKeys.get(i);
				// Subkey names such as "8.5.0" pass the pattern check, while "Default" or "8.5"
				// are skipped.
				if(!keyValid(subKey.getName()))
					continue;
				
				if(isVersionSupported(subKey.getName()))
				{
					// The configured data value of the subkey holds the install path; null skips
					// the subkey.
					path = getRegistryDataValue(subKey.getPath(), websphereWindowsSignature.getRegistryDataName());
					if(path != null)
					{
						path = getNetworkPathFromPath(path);
						// The existence check runs on the converted path, not on the raw registry
						// value.
						if(isFileExists(path))
						{									
							version = subKey.getName();
							// The subkey name itself serves as the version, and "\\" is passed as
							// the path separator for Windows paths.
							applicationSignature = createApplicationSignature(path, version, "\\");
							// Permissions are checked on each created signature before the loop
							// continues.
							validateAppPermissions(applicationSignature);
						}
					}
				}		
			}
		}
		return applicationSignature;
	}

	protected boolean keyValid(String key)
	{
		Pattern p = Pattern.compile("\\w+\\.\\w+.\\w+");
		Matcher m = p.matcher(key);
		return m.matches();
	}

	/**
	 * Returns null without touching the registry if either argument is null, and otherwise returns
	 * whatever the reader gives back for that value on the current host.
	 */
	protected String getRegistryDataValue(String registryKey, String registryDataName)
	{
		if(registryKey == null || registryDataName == null)
			return null;
		
		String registryDataValue;				
		WinRegistryReader winRegistryReader = new WinRegistryReader();
		
		registryDataValue = winRegistryReader.readRegistryValue(getHost(), registryKey, registryDataName);
		
		return registryDataValue;
		
	}

	@Override
	protected String getVersionFromPath(String path)
	{
		String version = null;
		if(isUseVersionFile())
		{
			if(isFileExists(path, websphereWindowsSignature.getVersionFile()))
			{
				version = getVersionFromVersionFile(path);
			}
			else
			{
				// Set only when a version file is configured but not found under the path; the
				// version stays null.
				setErrorMeassge(websphereWindowsSignature.getWizardInfo().getName()+" was not found under the specified path");
			}
			
		}
		
		return version;
		
	}

	protected boolean isUseVersionFile()
	{
		if( websphereWindowsSignature.getVersionFile() != null && !websphereWindowsSignature.getVersionFile().equals("") )
			return true;
		else
			return false;		
	}

	protected String getVersionFromVersionFile(String path)
	{
		String version = null;		
		// Uses the local File.separator, so the path is resolved on the machine running this code,
		// e.g. "C:\app" plus separator plus the file name.
		path = path+File.separator+websphereWindowsSignature.getVersionFile();
		
		File file = new File(path);
		// A missing file yields null without an error message here.
		if(!file.exists())
			return null;
		
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(path);

			Properties properties = new Properties();
			properties.load(input);
			version = properties.getProperty("Version");
			
		}
		catch (Exception e)
		{
			log.error("Failed to read file "+path,e);
		}
		finally
		{
			if(input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					log.error("Failed to close stream of file "+path,e);
				}	
			}
		}		
		
		return version;		
					
	}

	

}
