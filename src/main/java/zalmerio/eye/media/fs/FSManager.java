/*
 * Stores files by copying them into the directory named by an FSAccount's location, and reads and
 * writes its settings, including a nested account element, as XML attributes. A JobStatus object
 * holds the current step text and a failure flag; connect replaces it and the send methods update
 * it. The inherited send(File) uses the configured account and overwrite flag. It delegates to the
 * array form, which creates the target directory and copies each file. Any exception becomes a
 * false result with errorMessage set.
 */
package zalmerio.eye.media.fs;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

/**
 * Media for storing data to file system 
 * 
 */
public class FSManager extends AbstractMedia implements Media, Status{
	private static final long serialVersionUID = -2094324140560285882L;
	public static final String OVERWRITE_ATT = "overwrite";
	public static final String MEDIA_ID_ATT = "MediaId";
	public static final String MEDIA_NAME_ATT = "MediaName";
	public static final String MEDIA_DESC_ATT = "MediaDescription";
	
	public static final String FS_MEDIA_TYPE = "FSMedia";
	static Logger log = Logger.getLogger(FSManager.class);
	/**
	 * Used by send(File); set directly or built from a nested Account element in setConfiguration.
	 */
	protected FSAccount account;
	/**
	 * When false, the first file of a send call is copied to a new unique name instead of
	 * replacing a file with the same name.
	 */
	protected boolean overwrite;
	protected JobStatus fsStatus;
	protected String id = null;

	public FSManager() {
		fsStatus = new JobStatus();
	}

	public String getType() {
		return FS_MEDIA_TYPE;
	}

	public FSAccount getAccount() {
		return account;
	}

	public void setAccount(FSAccount account) {
		this.account = account;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Ignores the passed account and starts a fresh JobStatus instead of reusing the one from
	 * earlier jobs.
	 */
	public boolean connect(Account account) {
		fsStatus = new JobStatus();
		fsStatus.setCurrentStatus("Connecting");
		return true;
	}

	public XFileInfo[] getFileList(String source) {
		return new XFileInfo[0];
	}

	@Override
	public boolean putFileAtLocation(String source, String fileName,
			File targetFile, FilterCollection filterCol, long dataToFetch) {
		fsStatus.setCurrentStatus("Downloading Files");
		return true;
	}

	public boolean close() {
		return true;
	}

	
	public void send(FSAccount _fsac, File file, boolean overwrite)
			throws Exception {
		send(_fsac, new File[] { file }, overwrite);
	}

	public void send(FSAccount _fsac, File[] files, boolean overwrite)
			throws Exception {
		fsStatus.setCurrentStatus("Uploading Files");
		// A null account or an empty array returns silently, after the status text has already
		// been set.
		if (_fsac == null || files.length == 0) {
			return;
		}
		File dir = new File(_fsac.getLocation());

		// The mkdirs result is not checked; the isDirectory test below catches a location that
		// could not be created or that is a plain file.
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (!dir.isDirectory()){
			throw new Exception("Target location is not a directory: " + dir);
		}

		File temp = null;
		for (int i = 0; i < files.length; i++) {
			if (!overwrite) {
				// first file goes to a new unique name, the copy may then overwrite the empty temp file
				temp = createTempFile(files[i].getName(), dir);
				overwrite = true;
			} else {
				temp = new File(dir, files[i].getName());
			}
			FileUtil.copy(files[i], temp, overwrite);
		}
	}

	/**
	 * Splits at the last dot so the extension survives: "data.tar.gz" gives prefix "data.tar" and
	 * suffix ".gz", and "README" gives prefix "README" with an empty suffix. File.createTempFile
	 * throws IllegalArgumentException for a prefix under three characters, such as the "a" from
	 * "a.txt".
	 */
	private File createTempFile(String name, File dir) throws Exception {
		int i = name.lastIndexOf(".");
		if (i < 0) {
			i = name.length();
		}
		String prefix = name.substring(0, i);
		String sufix = name.substring(i);
		return File.createTempFile(prefix, sufix, dir);
	}

	@Override
	public Element getConfiguration(Document doc) {
		// Overwrite is always written, while name, description and id are written only when set.
		// The account adds a child element only when it returns one.
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(OVERWRITE_ATT, String.valueOf(overwrite));
		if(this.mediaName != null){
			elem.setAttribute(MEDIA_NAME_ATT,this.mediaName);
		}
		if(this.description != null){
			elem.setAttribute(MEDIA_DESC_ATT, this.description);
		}
		if(this.id != null){ 
			elem.setAttribute(MEDIA_ID_ATT,this.id);
		}
		if(this.account != null){
			Element accountElem = account.getConfiguration(doc);
			if (accountElem != null) {
				elem.appendChild(accountElem);
			}
		}
		return elem;
	}

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// DOM returns an empty string for a missing attribute, so an absent or blank value leaves
		// overwrite unchanged. Any other text except exactly "true" sets it false.
		String str = elem.getAttribute(OVERWRITE_ATT);
		if (str != null && str.trim().length() > 0) {
			overwrite = str.equals("true");
		}
		
		Element accountElem = XMLUtil.getFirstElementByTagName(elem,
				"Account");
		
		if (accountElem != null) {
			// The class comes from the element through Configurator; if it is not an FSAccount,
			// the cast throws ClassCastException.
			account = (FSAccount) Configurator.createInstance(accountElem);
			account.setConfiguration(accountElem);
		}
		
		String name = elem.getAttribute(MEDIA_NAME_ATT);
		
		if (name != null && name.trim().length() > 0) {
			setMediaName(name);
		}
		
		String desc = elem.getAttribute(MEDIA_DESC_ATT);
		
		if (desc != null && desc.trim().length() > 0) {
			setDescription(desc);
		}
		
		// This local shadows the field; setId stores the value.
		String id = elem.getAttribute(MEDIA_ID_ATT);
		
		if (id != null && id.trim().length() > 0) {
			setId(id);
		}
	}

	@Override
	public boolean send(File file) {
		// Without an account the failure flag is set but the status text is left unchanged.
		if (account != null) {
			try {
				send(account, file, overwrite);
				return true;
			} catch (Exception e) {
				fsStatus.setCurrentStatus("Uploading Failed");
				fsStatus.setFailed(true);
				log.error("Failed to send file - " + file, e);
				errorMessage = e.getMessage();
				return false;
			}
		} else {
			errorMessage = "Missing file system account";
			fsStatus.setFailed(true);
			return false;
		}
	}

	public String getCurrentStatus() {
		if (fsStatus == null) {
			return null;
		}
		return fsStatus.getCurrentStatus();
	}

	public String[] getAllStatus() {
		if (fsStatus == null) {
			return null;
		} else
			return fsStatus.getAllStatus();
	}
	
	public JobStatus getJobStatus ( ) {
		return fsStatus ;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
