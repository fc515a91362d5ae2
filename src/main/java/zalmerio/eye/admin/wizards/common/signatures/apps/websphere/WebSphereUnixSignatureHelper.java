/*
 * Finds a product version on a Unix host by reading the "Version" property from a configured
 * version file under an install path. The file can be read either from the local disk or over a
 * remote shell connection. Both path methods join the path and the file name with "/" and do
 * nothing unless a version file is configured. They check that the file exists and set an error
 * message when it does not. The local variant parses the file with a FileInputStream. The network
 * variant fetches the file's bytes through readFile and parses them from a ByteArrayInputStream.
 */
package zalmerio.eye.admin.wizards.common.signatures.apps.websphere;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import zalmerio.eye.admin.wizards.common.signatures.helpers.UnixSignatureHelper;
import zalmerio.eye.media.telsh.TelShManager;

public class WebSphereUnixSignatureHelper extends UnixSignatureHelper
{

	private WebSphereUnixSignature websphereUnixSignature;

	public WebSphereUnixSignatureHelper(WebSphereUnixSignature websphereUnixSignature)
	{
		super(websphereUnixSignature);
		this.websphereUnixSignature  = websphereUnixSignature;
	}

	@Override
	protected String getLocalVersionFromPath(String path)
	{
		String version = null;
		// Joined with a forward slash whatever the local platform is, e.g. path "/opt/app" and
		// version file "v.properties" give "/opt/app/v.properties".
		String filePath = path+"/"+websphereUnixSignature.getVersionFile();
		if(isUseVersionFile())
		{
			if(isFileExists(filePath))
			{
				version = getLocalVersionFromVersionFile(filePath);
			}
			else
			{
				// A missing file yields null plus an error message, while an unconfigured version
				// file yields null with no message.
				setErrorMeassge(websphereUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
			}
			
		}
		
		return version;
		
	}

	@Override
	protected String getNetworkVersionFromPath(String path)
	{
		String version = null;
		String filePath = path+"/"+websphereUnixSignature.getVersionFile();
		if(isUseVersionFile())
		{
			if(isFileExists(filePath))
			{
				File file = new File(filePath);
				// The helper's media is cast to TelShManager, so this branch needs that kind of
				// connection; a null byte array leaves the version null.
				byte[]bytes = readFile(file, (TelShManager)media);
				if(bytes != null)
				{
					version = getNetworkVersionFromVersionFile(new ByteArrayInputStream(bytes));	
				}
			}
			else
			{
				setErrorMeassge(websphereUnixSignature.getWizardInfo().getName()+" was not found under the specified path");
			}
			
		}
		
		return version;
	}

	/**
	 * Returns null when the file does not exist or any exception occurs while reading; failures
	 * are logged, not thrown.
	 */
	protected String getLocalVersionFromVersionFile(String path)
	{
		String version = null;		
		
		File file = new File(path);
		if(!file.exists())
			return null;
		
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(path);

			Properties properties = new Properties();
			properties.load(input);
			// The lookup is by the exact key "Version"; a file without it gives null.
			version = properties.getProperty("Version");
			
		}
		catch (Exception e)
		{
			log.error("Failed to read file "+path,e);
		}
		finally
		{
			// Closing in finally releases the stream even when loading fails.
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

	/**
	 * The stream is left open here, so closing it is the caller's job.
	 */
	protected String getNetworkVersionFromVersionFile(InputStream input)
	{
		String version = null;					
		try
		{
			Properties properties = new Properties();
			properties.load(input);
			version = properties.getProperty("Version");
			
		}		
		catch (IOException e)
		{
			log.error("Failed to close stream of file",e);
		}				
		return version;		
					
	}

	/**
	 * True only when the configured name is both non-null and non-empty.
	 */
	protected boolean isUseVersionFile()
	{
		if( websphereUnixSignature.getVersionFile() != null && !websphereUnixSignature.getVersionFile().equals("") )
			return true;
		else
			return false;		
	}
	
}
