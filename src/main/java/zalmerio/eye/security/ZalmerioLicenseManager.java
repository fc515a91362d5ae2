/*
 * Loads a signed license file from a "license/" directory under the configured root path, checks
 * its signature against a public key built into the class, and exposes its properties (limits,
 * flags, feature string, expiration) through one shared instance. The outer class wraps an inner
 * LicenseManager subclass that holds the parsed license. For licensee "Demo" it also holds a
 * serialized demo record from license.obj, whose expiration replaces the license's own and which
 * carries the registration mark. Saving a license keeps a backup, writes the new text, reloads and
 * re-verifies it, and restores the backup if it fails. validate() reloads before checking, so
 * changes on disk are picked up on the next call.
 */
package zalmerio.eye.security;

import com.websina.license.License;
import com.websina.license.LicenseManager;
import com.websina.license.LicenseNotFoundException;
import com.websina.license.SignatureUtil;
import com.websina.util.ByteHex;
import com.websina.util.DateParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.managment.ApplicationComponentsManager;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.ConfigMgr;

public final class ZalmerioLicenseManager {
	/**
	 * Directory path ending in "license/", set by the constructor; license.lic, its ".bak" copy
	 * and license.obj are all resolved against it.
	 */
	String ZALMERIO_LICENS_DIR = null;
	/**
	 * Built eagerly at class load, so Configuration.ZALMERIO_ROOT_PATH must be set before this class
	 * is first touched.
	 */
	private static ZalmerioLicenseManager current = new  ZalmerioLicenseManager();

	public static final String DEMO_DAYS_PROPERTY = "DemoDays";
	public static final String LICENSE_VERSION_PROPERTY = "Version";
	public static final String LICENSE_UPDATE_PROPERTY = "Update";
	public static final String LICENSE_MAX_LOGS_PROPERTY = "MaxLogs";
	public static final String LICENSE_MAX_DS_PROPERTY = "MaxDataSources";
	public static final String LICENSE_MAX_TRANSACTIONS_PROPERTY = "MaxTransactions";
	public static final String LICENSE_PERMANENT_PROPERTY = "Permanent";
	public static final String LICENSE_FEATURE_PROPERTY = "Feature";
	public static final String LICENSEE_PROPERTY = "Licensee";
	public static final String LICENSOR_PROPERTY = "Licensor";
	public static final String SIGNATURE_PROPERTY = "Signature";
	public static final String EXPIRES_PROPERTY = "Expiration";
	public static final String LICENSE_COMPONENTS_PROPERTY = "Components";
	public static final String TRANSACTION_EXPO_VERSION_PROPERTY = "TransactionExpoVersion";

	protected static final String LINE_SEP = System.getProperty("line.separator");

	/**
	 * Line layout used by saveNewLicense(Map): each key listed here gets its own slot in this
	 * order, and keys not listed are appended after Signature.
	 */
	protected static final String licenseParamsOrder[] = {
													LICENSOR_PROPERTY,
													LICENSEE_PROPERTY,
													LICENSE_FEATURE_PROPERTY,
													LICENSE_VERSION_PROPERTY,
													LICENSE_COMPONENTS_PROPERTY,
													TRANSACTION_EXPO_VERSION_PROPERTY,
													LICENSE_UPDATE_PROPERTY,
													LICENSE_PERMANENT_PROPERTY,
													LICENSE_MAX_LOGS_PROPERTY,
													LICENSE_MAX_DS_PROPERTY,
													LICENSE_MAX_TRANSACTIONS_PROPERTY,		
													EXPIRES_PROPERTY,
													SIGNATURE_PROPERTY,
												};
														
	
	Logger log = Logger.getLogger(Configuration.class);
	private ZalmerioLicenseManagerImpl manager = null;
	private String LICENSE_FILE_NAME = "license.lic";
	
	/**
	 * Serialized to license.obj. The manager reads only Feature and Expiration: an Expiration of
	 * "Init" is replaced by a computed date on the first demo check, and a Feature of "Registered"
	 * marks the demo as registered.
	 */
	private static class DemoLicenseLibrary implements Serializable {
		
		static final long serialVersionUID =1L;
		String Licensor,Licensee,User_No,IP_Address,Feature,Expiration;
		
	}

	
	public ZalmerioLicenseManager() {

		try {

			// The directory is created only when the root path already exists; any exception in
			// this block is logged and leaves manager null.
			ZALMERIO_LICENS_DIR = Configuration.ZALMERIO_ROOT_PATH + "license/";

			File licDir = new File(ZALMERIO_LICENS_DIR);
			
			File rootPath = new File( Configuration.ZALMERIO_ROOT_PATH);

			if ((rootPath.exists()) && !licDir.exists()) {
				licDir.mkdirs();
			}
			
			try {
				Configuration.class.getClassLoader().getResource(LICENSE_FILE_NAME);
			} catch (Throwable t) {
			}

			File f = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
			
				// Constructing the impl loads the license and checks its signature at once,
				// through resetLicense.
				manager = new ZalmerioLicenseManagerImpl(f);
		} catch (Exception e) {
			log.error("Failed to create License Manager", e);
		}

	}

	protected void copyFile(File f, String str) throws Exception {

		
	}

	/**
	 * Returns manager's instance. (Singleton pattern.)
	 * 
	 */
	public static synchronized ZalmerioLicenseManager getInstance() {
			return current;
	}

	public int getDaysLeft() {
		return manager.daysLeft();
	}

	public boolean isPermanentLicense() {
		// Only the exact text "true" counts; a missing or blank value falls back to "false".
		return "true".equals(getPropertyString(LICENSE_PERMANENT_PROPERTY, "false"));
	}

	public String getFeatureString() {
		return getPropertyString(LICENSE_FEATURE_PROPERTY);
	}

	public String getComponentsString() {
		return getPropertyString(LICENSE_COMPONENTS_PROPERTY);
	}

	public String getVersion() {
		return getPropertyString(LICENSE_VERSION_PROPERTY);
	}

	public boolean isUpdateVersion() {
		return "true".equals(getPropertyString(LICENSE_UPDATE_PROPERTY, "false"));
	}
	
	public int getMaxLogs() {
		// A missing or blank limit gives -1; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(getPropertyString(LICENSE_MAX_LOGS_PROPERTY, "-1"));
	}

	public int getMaxDataSources() {
		return Integer.parseInt(getPropertyString(LICENSE_MAX_DS_PROPERTY, "-1"));
	}
	
	public int getMaxTransactions() {
		return Integer.parseInt(getPropertyString(LICENSE_MAX_TRANSACTIONS_PROPERTY, "-1"));
	}

	public String getTransactionExpoVersion() {
		return getPropertyString(TRANSACTION_EXPO_VERSION_PROPERTY, "");
	}
	
	public String getLicensee() {
		return getPropertyString(LICENSEE_PROPERTY);
	}

	public String getLicensor() {
		return getPropertyString(LICENSOR_PROPERTY);
	}
	
	public boolean isDemo() {	
		return manager.isDemo();
	}

	public String getPropertyString(String key) {
		return manager.getFeature(key);
	}

	public String getPropertyString(String key, String defaultValue) {
		String value = getPropertyString(key);
		// Whitespace-only values count as absent, so "  " returns defaultValue.
		if (value == null || value.trim().length() == 0) {
			value = defaultValue;
		}
		return value;
	}
	
	/**
	 * Overwrites the third non-blank line from the end with featureStr as a whole line, then saves
	 * through the verify-and-restore path, so the change is kept only if the signature still
	 * verifies.
	 */
	public void setFeatureString(String featureStr) {
		String[] lines = getFullLicense();
		lines[lines.length - 3] = featureStr;
		saveNewLicense(lines);
	}

	public String getPropertFromFeature(String key, String defaultValue) {
		return getPropertyFromFeature(getFeatureString(), key, defaultValue);
	}

	/**
	 * The feature string holds bracketed entries "[key:value]". Example: feature "[A:1][Max:20]",
	 * key "Max": "[Max:" is found at 5, the value starts at 5+3+2=10 and ends at the next "]" at
	 * 12, giving "20". With no match the default is returned.
	 */
	public static String getPropertyFromFeature(String feature, String key, String defaultValue) {
		String result = defaultValue;
		int index = feature.indexOf("[" + key + ":");
		if (index >= 0) {
			result = feature.substring(index + key.length() + 2, feature.indexOf("]", index));
		}
		return result;
	}

	/**
	 * Reloads from disk first. A permanent license passes on its signature alone; otherwise days
	 * left must be 0 or more. Any exception counts as invalid.
	 */
	public synchronized boolean validate() {
		boolean valid = false;

		try {
			manager.resetLicense();
			valid = manager.isValid();
			if(valid) {
				if (isPermanentLicense()) {
					valid = true;
				} else {
					valid = manager.daysLeft() >= 0;
				}
			}
		} catch (Exception e) {
			log.error("License Validation failed ", e);
			valid = false;
		}

		return valid;
	}

	public String getLicenseString() {
		return manager.getFeature("Signature");
	}

	public String getLicenseExpiration() {
		return manager.getFeature("Expiration");
	}
	
	public String[] getFullLicense() {

		LinkedList lic = new LinkedList();
		String str = null;
		
		try {
			// Reads license.lic as a classpath resource through the class loader and skips blank
			// lines; on failure the stack trace is printed and the lines read so far are returned.
			InputStream is =ZalmerioLicenseManager.class.getClassLoader().getResourceAsStream(LICENSE_FILE_NAME);
			BufferedReader bin = new BufferedReader(new InputStreamReader(is));
				
			str = bin.readLine();

			while (str != null) {
				if(str.trim().equals("")) {
					str = bin.readLine();
					continue;
				}
				
			        lic.add(str);

				str = bin.readLine();
			}

		} catch (Exception e) {
e.printStackTrace();
		}


		String[] strarr = new String[lic.size()];
        lic.toArray(strarr);
		return strarr;
	}

	public boolean saveNewLicense(String lic) {

		// Captured before the file changes, so the state after saving can be compared with it.
		boolean txExpoValidBefore = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();
		
		boolean result = false;
		File f = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
		File bak = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME + ".bak");
		
		try {
			// The backup exists only when a license file was already there; a null bak later
			// selects the delete branch instead of the restore branch.
			if(f.exists()) {
				FileUtil.copy(f, bak, true);
			}
			else {
				bak = null;
			}

			File newLicense = new File(ZALMERIO_LICENS_DIR + LICENSE_FILE_NAME);
			PrintWriter writer = new PrintWriter(new FileOutputStream(newLicense));
			log.debug("Saving license:");
			writer.println(lic);
			writer.flush();
			writer.close();
			
			// Reloads the just-written file so that isValid checks the new signature, not the
			// cached one.
			manager.resetLicense();
			
			// With a previous file, an invalid new license is replaced by the backup and reloaded;
			// the backup is deleted either way. With no previous file, an invalid new file is
			// deleted. Only the signature decides; expiration is not checked here.
			if(bak != null) {
				if(manager.isValid() == false) {
					FileUtil.copy(bak, f, true);
					manager.resetLicense();
				}
				else {
					result = true;
				}

				bak.delete();
			}
			else {
				if(manager.isValid() == false) {
					f.delete();
				}
				else {
					result = true;
				}
			}
		
			if(result == true) {
				boolean txExpoValidAfter = SiteManagment.getInstance().getZalmerioManagment().isTransactionExpoValidAndComponentExists();
				// Configuration is re-initialized only when TransactionExpo goes from unusable to
				// usable.
				if(txExpoValidBefore == false && txExpoValidAfter == true) {
					ConfigMgr.getInstance().init();
				}
			}
			
			log.debug("Saving license completed.");
			

		} catch (Exception e) {
			log.error("Failed to save new license", e);
		}
		
		return result;
		
	}
	
	/**
	 * Starts with "Key=" for every ordered parameter, then fills in values. Example: map
	 * {Licensee:" Demo ", Custom:"x"} turns slot two into "Licensee=Demo" and appends "Custom=x"
	 * after "Signature=". Entries with null values are skipped, leaving their "Key=" line empty.
	 * The lookup uses the trimmed key.
	 */
	public boolean saveNewLicense(Map map) {
		
		boolean result = false;

		ArrayList list = new ArrayList();
		
		ApplicationComponentsManager compManager = new ApplicationComponentsManager();
		compManager.isComponentExists("TransactionExpo");
		
		for(int i=0; i<licenseParamsOrder.length; i++) {
			list.add(licenseParamsOrder[i] + "=");
		}
		
		Iterator iter = map.keySet().iterator();
		while(iter.hasNext()) {
			StringBuffer buffer = new StringBuffer();

			String key = iter.next().toString().trim();
			String val = (String) map.get(key);
			if(val == null) {
				continue;
			}
			val = val.trim();
			key += "=";
			buffer.append(key);
			buffer.append(val);
			
			int index = list.indexOf(key);
			if(index >= 0) {
				list.set(index, buffer.toString());
			}
			else {
				list.add(buffer.toString());
			}
		}
	
		return saveNewLicense((String[]) list.toArray(new String[list.size()]));
		
	}

	public boolean saveNewLicense(String[] lic) {

		StringBuffer buffer = new StringBuffer();
		// Every line, including the last, is followed by the platform line separator.
		for (int i=0; i<lic.length; i++) {
			buffer.append(lic[i]); 
			buffer.append(LINE_SEP); 
		}
		
		return saveNewLicense(buffer.toString());

	}

	/**
	 * Posts the map as a form body to the URL in property licenseDemo.register, joins the response
	 * lines into one string and parses it as XML only to log parse errors, then marks the demo
	 * record as registered. Only values are URL-encoded, not keys. A network failure is logged and
	 * rethrown, so the record is not marked.
	 */
	public String registerDemoLicense(Map map) throws Exception {
		
		String xml = "";
		String urlStr = Configuration.getInstance().getPropertiesManager().getProperty("licenseDemo.register",
				"http://www.vendor.example/home/common/productRegisterAction.jsp");
		

		OutputStreamWriter wr = null;
		BufferedReader reader = null;
		StringBuffer buffer = new StringBuffer();
		URL url = new URL(urlStr);
		try {
			URLConnection con = url.openConnection();
			
			StringBuffer data = new StringBuffer();

			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				if (data.length() > 0)
				{
					data.append("&");
				}
				// values are form-encoded so that '&' or '=' in them do not break the request
				data.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}

			// Send data
			if (data != null)
			{
				// Enabling output makes URLConnection send the body, which turns an HTTP request
				// into a POST.
				con.setDoOutput(true);
				wr = new OutputStreamWriter(con.getOutputStream());
				wr.write(data.toString());
				wr.flush();
			}

			// Get the response
			InputStream is = null;
			is = con.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));

			String s;

			// Response lines are joined without separators.
			while ((s = reader.readLine()) != null)
			{
				buffer.append(s);
			}
			xml = buffer.toString();

		} catch (Exception e) {
			log.error("Failed to register url " + urlStr +" with data " + map, e);
			throw e;
		} finally {
			if (wr != null) {
				wr.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
		if(xml != null) {
			xml = xml.trim();
		}
		if(xml != null && xml.length() > 0) {
			try{
				XMLUtil.parseString(xml);
			} catch (Exception e) {
				log.error("Failed to parse xml " + xml, e);
			}
		}
		
		// Reached only after the request succeeded; an XML parse error does not stop the marking.
		manager.registerDemoFile();

		return "";
	}

	public void registerDemoLicense() throws Exception {
		manager.registerDemoFile();
	}
	
	public boolean isRegistered() {
		// The impl's isRegistered returns true when there is no demo record, so the isDemo check
		// keeps non-demo licenses from counting as registered.
		if(isDemo() && manager.isRegistered()) {
			return true;
		}
		return false;
	}
	
	
	
	public class ZalmerioLicenseManagerImpl extends LicenseManager {

		/**
		 * Milliseconds in one day.
		 */
		private static final long DAY = 86400000;
		private final String PERMANENT_LICENSE = "Permanent=true";

		/**
		 * Rebuilt from the hex literal on every resetLicense.
		 */
		private byte[] publicKeyBytes;
		private License licenseData;
		protected File licenseFile;

		private DemoLicenseLibrary demoLib;
		/**
		 * Initialize this manager with the given license file.
		 */
		protected ZalmerioLicenseManagerImpl(File licenseFile) {
			this.licenseFile = licenseFile;
			resetLicense();
		}
		
		private void registerDemoFile() throws Exception {
			// Does nothing without a loaded demo record; otherwise it rewrites license.obj with
			// Feature set to "Registered".
			if (demoLib != null) {
				demoLib.Feature = "Registered";
				saveDemoFile(demoLib);
			}
		}
		
		private boolean isRegistered() {
			// Returns true when no demo record is loaded, which spares non-demo licenses the
			// reduction in daysLeft.
			if (demoLib != null) {
				if (!demoLib.Feature.equals("Registered"))
					return false;
			}
			return true;
		}

		private void saveDemoFile(DemoLicenseLibrary d) throws Exception{
			File f = new File(ZALMERIO_LICENS_DIR +"license.obj");
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
			out.writeObject(d);
			out.close();
			log.info("Using license Untill " + d.Expiration);
		}
		

		/**
		 * The order is: load the license, set the key, clear demoLib, then load the demo record
		 * only if the signature verifies and the licensee is "Demo". If loading fails, licenseData
		 * keeps its earlier value; when it is still null, the signature check throws and the error
		 * is logged.
		 */
		public void resetLicense() {


			try {
				licenseData = License.loadLicense(licenseFile);
			} catch (LicenseNotFoundException notFound) {
				log.error("license not found when reset licens", notFound); 
				System.out.println("Error: " + notFound.getMessage());
			} catch (Exception e){
				e.printStackTrace();
			}
			try {
				publicKeyBytes = 
					ByteHex.convert("308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100A33AA13A937B73E42A799E011C5BF54E47E23402678888A3AB39067B98B1A986B66D19627F2A937A1D5FC812EC0BAB4FE4F2D0931F339770BFC81AEFEE0DE91DF3449674FC1B020F398608EB318ADE1CBD6C4E84EFE5121F565F99A5560B7FB2E2BAAB973C23566E30F9B3B4E62995A9BD38A01DB97379B766DBD3F68A02D3D4");
				
				// Cleared before the checks, so a license that is no longer a demo, or no longer
				// verifies, does not keep an old demo record.
				demoLib = null;
				
				if (checkSignature()) {
					if (isDemo()) { // demo
						checkForDemo();
					}

				}

			} catch (Exception e) {
				log.error("Error when reset license", e);
			}

		}


		private boolean isDemo() {
			String licensee = getFeature(LICENSEE_PROPERTY);
			if (licensee != null && licensee.trim().equals("Demo")) {
			    return true;
			}
			
			return false;
		}
	
		/**
		 * Without license.obj, demoLib stays null and daysLeft uses the license's own Expiration.
		 * An "Init" record with DemoDays present gets now plus DemoDays days as year-month-day, an
		 * empty Feature (unregistered) and is written back. Example: DemoDays "30" gives 30 ×
		 * 86400000 = 2,592,000,000 ms ahead.
		 */
		private void checkForDemo() {
			ObjectInputStream in;
			demoLib = null;

			File f = new File(ZALMERIO_LICENS_DIR+"license.obj");
			if (!f.exists())
				return;

			try{
				in = new ObjectInputStream(new FileInputStream(f));
				DemoLicenseLibrary d = (DemoLicenseLibrary) in.readObject(); 

				if (d!= null) {
					String expire = d.Expiration;

					if (expire.equals("Init")) {
						String daysStr = getFeature(DEMO_DAYS_PROPERTY);
						if (daysStr != null) {
							// Stored in a long, so days * DAY is computed in long arithmetic.
							long days = Integer.parseInt(daysStr);
							long diff = days * DAY;
							Date date = new Date(System.currentTimeMillis() + diff);
							DateParser dateparser = new DateParser(date);
							StringBuffer stringbuffer = new StringBuffer(10);
							stringbuffer.append(dateparser.getYear()).append('-').append(dateparser.getMonth()).append('-').append(dateparser.getDayOfMonth());

							d.Expiration = stringbuffer.toString();
							d.Feature = "";
							saveDemoFile(d);
						}
					}
					demoLib = d;			
				}
			}catch (Exception e){
				log.error("Exception when try check demo version",e);
			}
		}			
		



		/**
		 * Verifies the license's formatted text against the hex-decoded signature and the public
		 * key. A blank signature, or any exception during verification, gives false.
		 */
		private boolean checkSignature() throws GeneralSecurityException {

			String signature = licenseData.getSignature();
			if(signature == null || signature.trim().length() == 0) {
				return false;
			}
	
			boolean verified;
			try {
				verified = SignatureUtil.verify(licenseData.format(), 
						ByteHex.convert(signature), 
						publicKeyBytes);
			}catch (Exception e){
				return false;
			}

			return verified;

		}


		
		/**
		 * Checks if this license is valid, i.e. its signature was correctly
		 * created with the public key.
		 * Note, that this method does not check expiration date.
		 */
		public boolean isValid() throws GeneralSecurityException {
			boolean verified = checkSignature();
			return verified;
		}

		
		/**
		 * Returns number of days left before this license expires.
	
		 */
		public int daysLeft() {
			// A loaded demo record's expiration overrides the license's own.
			String s = (demoLib == null)?licenseData.getExpiration():demoLib.Expiration;
			if (s == null || s.trim().length() ==0){
				return -1;
			}
			Date date = DateParser.toUtilDate(s);
			long l = date.getTime() - System.currentTimeMillis();
			// Integer division truncates toward zero. Example: 10.5 days ahead gives 10, then 11.
			// Half a day past gives 0, then 1. An unregistered demo then loses 15, so 11 becomes
			// -4, which fails validate.
			int i = 1 + (int) (l / DAY);
			if (isRegistered() == false)
				i -= 15 ;
			return i;

		}

		public String getFeature(String key) {
			return licenseData.getFeature(key);
		}


	}
	


/**
 * Writes an initial demo record with Expiration "Init" to license/license.obj, resolved against
 * the working directory. checkForDemo later replaces "Init" with a real date.
 */
public static void main(String[] args) throws Exception{
	System.out.println ("write demo searlize fileto license/license.obj");
	File f = new File ("license/license.obj");
	
	ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));

	DemoLicenseLibrary d = new DemoLicenseLibrary();
	d.Licensor = "ExampleVendor";
	d.Licensee = "Demo";
	d.User_No = "1";
	d.IP_Address= "203.0.113.1";
	d.Feature = "Demo";
	d.Expiration = "Init";
	
	out.writeObject(d);
	out.close();
	System.out.println ("Finish write init demo file");
		
}

	
}
