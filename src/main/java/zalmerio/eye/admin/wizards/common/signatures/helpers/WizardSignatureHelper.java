/*
 * Discovers installed applications for one WizardSignature, with concrete subclasses supplying
 * discover() and the remote-host checks. Small predicates report which signature fields are filled
 * in, and each one enables one discovery route: readme, registry file, web container property or
 * check file. Routes resolve a version, test it against the signature's range, and build
 * ApplicationSignature entries with createApplicationSignature. The shared state is the signature,
 * the collected applicationSignatures list, and the host. The list is what isPathUnique searches.
 * The host decides whether file checks use java.io.File or the subclass network check.
 */
package zalmerio.eye.admin.wizards.common.signatures.helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zalmerio.eye.admin.wizards.common.WizardSignature;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class WizardSignatureHelper {

	/**
	 * Most helpers read this without a null check, including the is-use predicates, the version
	 * helpers and createApplicationSignature, so it must be set before any of them run.
	 */
	protected WizardSignature wizardSignature;	
	/**
	 * Holds ApplicationSignature entries found so far; isPathUnique casts each element to
	 * ApplicationSignature and reads its path.
	 */
	protected ArrayList applicationSignatures = new ArrayList();
	
	protected Media media;
	protected Account account;	
	/**
	 * Null or empty means the local machine, which makes file checks use java.io.File and enables
	 * system-property discovery.
	 */
	protected String host;
	protected boolean discoverByDefaultPathOnly=false;
	protected boolean externalPrepareMedia=false;
		
		
	protected String errorMeassge;
	
	public WizardSignatureHelper()
	{
		
	}
	
	public WizardSignatureHelper(WizardSignature signature)
	{
		wizardSignature=signature;	
	}
	
	public abstract ApplicationDiscoveryResult discover();
	
	/**
	 * True only when the signature names a non-empty can-be-executed check.
	 */
	protected boolean isUseCanBeExecutedCheck()
	{
		if (wizardSignature.getCanBeExecutedCheck() == null || wizardSignature.getCanBeExecutedCheck().equals(""))
			return false;
	
		return true;
	}
	
	/**
	 * Subclass hook that inspects the given path and reports whether it can be executed, with a
	 * message; it may return null.
	 */
	protected abstract AppCanBeExecutedWrapper validateAppPermissions(String path);
	
	/**
	 * Copies the subclass verdict onto the signature; a null result leaves its existing flag and
	 * message untouched.
	 */
	protected void validateAppPermissions(ApplicationSignature applicationSignature)
	{

		AppCanBeExecutedWrapper appCanBeExecutedWrapper = null;
		appCanBeExecutedWrapper = validateAppPermissions(applicationSignature.getPath());
		
		if (appCanBeExecutedWrapper != null)
		{
			applicationSignature.setCanBeExecuted(appCanBeExecutedWrapper.canBeExecuted);
			applicationSignature.setMessage(appCanBeExecutedWrapper.getMessage());
		}

	}
	
	public ArrayList getApplicationSignatures() {
		return applicationSignatures;
	}
	public void setApplicationSignatures(ArrayList applicationSignatures) {
		this.applicationSignatures = applicationSignatures;
	}
	
	public void setMedia(Media media) {
		this.media = media;
	}
	
	public void setAccount(Account account) {
		this.account = account;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Null and empty both count as local; any other value, even the text "localhost", is treated
	 * as remote.
	 */
	public boolean isLocalhost()	{
		if (host != null && !host.equals("")) return false;
		return true;
	}
	
	/**
	 * Tries a case-sensitive match first and falls back to a case-insensitive one only when that
	 * yields null, so an exact-case capture wins when both would match.
	 */
	protected String getRegexpValue(String str, String regexp, boolean useDotAll)
	{
		String regexpValue=null;
		
		regexpValue = getRegexpValue(str,regexp, useDotAll, false); //not ignore case
		
		if (regexpValue == null)
			regexpValue = getRegexpValue(str,regexp, useDotAll, true); //ignore case;

		return regexpValue;
	}
	
	protected String getRegexpValue(String str, String regexp, boolean useDotAll, boolean ignoreCase)
	{
		String regexpValue=null;
		
		Pattern p = null;
		Matcher m = null;

		// Case-insensitive matching lowercases both subject and pattern, so the captured text also
		// comes back lowercased.
		if (ignoreCase)
		{
			str = str.toLowerCase();
			regexp = regexp.toLowerCase();
		}
		
		if (useDotAll)
		{		
			p = Pattern.compile(regexp, Pattern.DOTALL );
		}
		else
		{
			p = Pattern.compile(regexp);
		}
		m = p.matcher(str); // get a matcher object							
		
		// matches() requires the whole string to match, and the first capture group is returned
		// trimmed, e.g. str "home=/opt/app " with regexp "home=(.*)" gives "/opt/app".
		if (m.matches()) {					
			regexpValue  = m.group(1).trim();
		}	
		
		return regexpValue;
	}
	
	/**
	 * Rejects null, then compares the path against each collected path after dropping one trailing
	 * slash or backslash from both, so "C:\app\" clashes with an existing "C:\app".
	 */
	protected boolean isPathUnique(String path)
	{
		String currentPath=null;
		
		if (path == null)
			return false;

		if (path.endsWith("\\") || path.endsWith("/") )
			path = path.substring(0,path.length()-1);
		
		for (int i=0; i < applicationSignatures.size(); i++)
		{
			currentPath =((ApplicationSignature) applicationSignatures.get(i)).getPath();
			if (currentPath.endsWith("\\") || currentPath.endsWith("/") )
				currentPath = currentPath.substring(0,currentPath.length()-1);
			
			if (path.equals(currentPath))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the version held in the wizard info's metadata, or null when the info or its
	 * metadata is missing.
	 */
	protected String getVersionFromPath(String path)
	{
		String version=null;
		
		if (wizardSignature.getWizardInfo()!=null && wizardSignature.getWizardInfo().getMetaData()!= null)
		{
			version = wizardSignature.getWizardInfo().getMetaData().getVersion();
		}
		return version;
	}
	
	/**
	 * A null version or a missing bound means unsupported; bounds are inclusive and compared with
	 * String.compareTo, character by character, so from "2.0" and to "2.5" accept version "2.1".
	 */
	protected boolean isVersionSupported(String version)
	{
		boolean isSupportedVersion = false;
		
		String fromVersion = wizardSignature.getFromVersion();
		String toVersion = wizardSignature.getToVersion();
		
		if (version == null || fromVersion==null || toVersion==null)
			return false;
		
		isSupportedVersion=(fromVersion.compareTo(version) <=0);		
		if (isSupportedVersion && toVersion!=null)
		{
			isSupportedVersion=(toVersion.compareTo(version) >=0);		
		}
		
		if (!isSupportedVersion)
		{
			// Wildcard versions fall back to comparing only the text before the first dot: version
			// "3.x" with from "2.5" and to "4.0" gives prefixes "3", "2" and "4", so it is
			// supported.
			if (version.endsWith(".x"))
			{
				String versionPrefix = version.substring(0, version.indexOf("."));
				String fromVersionPrefix = fromVersion.indexOf(".") > -1 ? fromVersion.substring(0, fromVersion.indexOf(".")) : fromVersion;
				String toVersionPrefix = toVersion.indexOf(".") > -1 ? toVersion.substring(0, toVersion.indexOf(".")) : toVersion;
				isSupportedVersion=(fromVersionPrefix.compareTo(versionPrefix) <=0);
				if (isSupportedVersion)
					isSupportedVersion=(toVersionPrefix.compareTo(versionPrefix) >=0);
			}
		}
		
		return isSupportedVersion;

	}
	
	/**
	 * Readme discovery needs both a readme file name and a version regexp to be non-empty.
	 */
	protected boolean isUseReadmeFile()
	{
		if (wizardSignature.getReadmeFileName() == null || wizardSignature.getReadmeFileName().equals("")
				|| wizardSignature.getVersionRegexp() == null || wizardSignature.getVersionRegexp().equals(""))
			return false;
		
		return true;
	}
	
	/**
	 * Registry-file discovery needs the XML file name, element tag name and attribute name all
	 * non-empty.
	 */
	protected boolean isUseRegistryFile()
	{
		if (wizardSignature.getXmlFileName() == null || wizardSignature.getXmlFileName().equals("")
				|| wizardSignature.getXmlElementTagName() == null || wizardSignature.getXmlElementTagName().equals("")
				|| wizardSignature.getXmlElementAttributeName() == null || wizardSignature.getXmlElementAttributeName().equals(""))
			return false;
		
		return true;
	}

	protected boolean isUseWebContainerProperty()
	{
		if (wizardSignature.getWebContainerProperty() == null || wizardSignature.getWebContainerProperty().equals(""))
			return false;
		
		return true;
	}
	
	protected boolean isUseWebContainerPropertyRegexp()
	{
		if (wizardSignature.getWebContainerPropertyRegexp() == null || wizardSignature.getWebContainerPropertyRegexp().equals(""))
			return false;
		
		return true;
	}

	/**
	 * Replaces the [VERSION] placeholder in the signature's id and name, e.g. id "app_[VERSION]"
	 * with version "5.1" gives "app_5.1"; a null or empty id or name falls back to the wizard
	 * info's ID or name, so wizard info must be non-null.
	 */
	protected ApplicationSignature createApplicationSignature(String path, String version, String seperator)
	{
		String id=null;
		String name=null;
		
		ApplicationSignature applicationSignature = new ApplicationSignature();
		applicationSignature.setWizardId(wizardSignature.getWizardInfo().getID());
		id = wizardSignature.getId();
		if (id != null && !id.equals(""))
		{
			id = ZalmerioUtil.replaceAll(id,"[VERSION]",version);
			applicationSignature.setId(id);
		}
		else
		{
			applicationSignature.setId(wizardSignature.getWizardInfo().getID());
		}		
		name = wizardSignature.getName();
		if (name != null && !name.equals(""))
		{
			name = ZalmerioUtil.replaceAll(name,"[VERSION]",version);
			applicationSignature.setName(name);
		}
		else
		{
			applicationSignature.setName(wizardSignature.getWizardInfo().getName());
		}
		
		// Only one trailing separator is removed, matching the single-character trim that
		// isPathUnique applies.
		if (path.endsWith(seperator))
			path = path.substring(0,path.length()-1);
		
		applicationSignature.setPath(path);
		applicationSignature.setVersion(version);
		
		return applicationSignature;
		
	}
	
	/**
	 * Result pair from the subclass permission check: an executable flag, false by default, and an
	 * explanatory message.
	 */
	protected class AppCanBeExecutedWrapper
	{
		boolean canBeExecuted =false;
		String message;
		
		AppCanBeExecutedWrapper(boolean canBeExecuted, String mesage)
		{
			this.canBeExecuted = canBeExecuted;
			this.message = mesage;
		}

		/**
		 * @return Returns the message.
		 */
		public String getMessage() {
			return message;
		}
		/**
		 * @return Returns the canBeExecuted.
		 */
		public boolean isCanBeExecuted() {
			return canBeExecuted;
		}
	}

	/**
	 * @param discoverByDefaultPathOnly the discoverByDefaultPathOnly to set
	 */
	public void setDiscoverByDefaultPathOnly(boolean discoverByDefaultPathOnly) {
		this.discoverByDefaultPathOnly = discoverByDefaultPathOnly;
	}

	public boolean isExternalPrepareMedia() {
		return externalPrepareMedia;
	}

	public void setExternalPrepareMedia(boolean externalPrepareMedia) {
		this.externalPrepareMedia = externalPrepareMedia;
	}

	/**
	 * Runs only for the local machine and returns null unless the resolved path exists and a
	 * version is known. The new signature is not added to applicationSignatures here.
	 */
	protected ApplicationSignature discoverByWebContainerProperty()
	{
		ApplicationSignature applicationSignature = null; 
		String path = null;
		String version=null;
		
		if (isLocalhost())
		{
			path = System.getProperty(wizardSignature.getWebContainerProperty());
			if (path != null)
			{
				// If canonicalization throws, the property value is kept as given.
				try
				{
					File canonical = new File(path);
					path = canonical.getCanonicalPath();
				}
				catch(IOException e)
				{
				}
			
				if (isUseWebContainerPropertyRegexp())
				{
					// A regexp that does not match the whole path yields null, which stops
					// discovery at the existence check below.
					path = getRegexpValue(path, wizardSignature.getWebContainerPropertyRegexp(), false);
				}
				
				if (path != null && isFileExists(path))
				{
					version = getVersionFromPath(path);
					if (version != null)
					{
						applicationSignature = createApplicationSignature(path, version, File.separator);
						validateAppPermissions(applicationSignature);
					}
				}
			}
		}
		return applicationSignature;
	}

	protected boolean useCheckFile()
	{
		if (wizardSignature.getCheckFile()== null || wizardSignature.getCheckFile().equals(""))
			return false;
		
		return true;
	}
	
	protected boolean isFileExists(String path)
	{
		return isFileExists(path,null);
	}
	
	/**
	 * Joins file onto path with File.separator unless path already ends with one, e.g. "C:\logs"
	 * and "a.txt" give "C:\logs\a.txt"; a null file checks path itself.
	 */
	protected boolean isFileExists(String path, String file)
	{
		boolean fileExists=false;
		
		String filePath = path;
		if (file!=null)
		{
			if (filePath.endsWith(File.separator))
				filePath = filePath + file;
			else
				filePath = filePath + File.separator + file;
		}
		
		if (isLocalhost())
		{
			fileExists = isLocalFileExists(filePath);
		}
		else
		{			
			fileExists = isNetworkFileExists(filePath);
		}
		
		return fileExists;

	}

	protected boolean isLocalFileExists(String filePath)
	{
		File f = new File(filePath);
		return f.exists();
	}
	
	/**
	 * Subclass hook used for every existence check while a remote host is set.
	 */
	protected abstract boolean isNetworkFileExists(String filePath);
	
	/**
	 * @return Returns the errorMeassge.
	 */
	public String getErrorMeassge() {
		return errorMeassge;
	}
	/**
	 * @param errorMeassge The errorMeassge to set.
	 */
	public void setErrorMeassge(String errorMeassge) {
		this.errorMeassge = errorMeassge;
	}
	
	public void clearErrorMessage() {
		this.errorMeassge = null;
	}

}
