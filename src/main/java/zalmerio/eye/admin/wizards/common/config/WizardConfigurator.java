/*
 * Abstract base for wizard configurators. Subclasses fill list with data entries and modsList with
 * modules in parseConfiguration. Files and directory listings are read either locally or over ssh,
 * depending on whether the account in wizardInfo has type "ssh". Each ssh helper gets a
 * TelShManager from MediaManager for that account, connects, performs one operation and closes the
 * connection in finally. The helpers log failures and return null instead of throwing.
 * setConfiguration reads the repository log id from the XML element, and replaceWithEnvVariable
 * substitutes envVariables keys into paths.
 */
package zalmerio.eye.admin.wizards.common.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.wizards.common.WizardInfo;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.data.log.external.MediaFile;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.repository.RepositoryInfo;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public abstract class WizardConfigurator {

    public static final String LOG_REP_ID_ATT = "repLogId";

    protected String file;

    protected File rootDir;

    /**
     * getInfoList and getModsList hand out these lists themselves, not copies. After clear,
     * callers still hold the old lists, because clear assigns fresh ones.
     */
    protected ArrayList list;

    protected ArrayList modsList;

    protected WizardInfo wizardInfo;

    protected String actualFilePath;

    protected String repLogId = null;

    protected WizardConfigurationModuleInfo parentModuleInfo = null;

    protected Properties envVariables;
    
    protected Logger log;

    public WizardConfigurator() {
    	// The logger is named after the runtime subclass, so log lines show the concrete
    	// configurator.
    	log = Logger.getLogger(getClass());
    	wizardInfo = new WizardInfo();
    	list = new ArrayList();
    	modsList = new ArrayList();
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public void setRootDirectory(File file) {
        rootDir = file;
    }

    public File getRootDirectory() {
        return rootDir;
    }

    protected String getRootDirForAccount(String dir) {

        // With no root directory or no dir, dir is returned unchanged, including null.
        if ((rootDir == null) || (dir == null))
            return dir;

        File rootDirForAccount = null;
        String result = null;
        
        // For ssh the join goes through MediaFile, and otherwise through java.io.File. Locally,
        // root "/data" and dir "logs" give "/data/logs".
        if (usingSshAccount())
        	rootDirForAccount = new MediaFile(rootDir.getPath(), dir);
        else
        	rootDirForAccount = new File(rootDir.getPath(), dir);

        result = rootDirForAccount.getPath();
        
        return result;
    }

    public List getInfoList() {
    	return list;
    }

    public List getModsList() {
        return modsList;
    }

    /**
     * Resets only the lists, file and rootDir. wizardInfo, repLogId, actualFilePath,
     * parentModuleInfo and envVariables keep their values.
     */
    public void clear() {
        list = new ArrayList();
        modsList = new ArrayList();
        file = null;
        rootDir = null;
    }

    public void setConfiguration(Element elem, WizardInfo wizardInfo) {
        // Set before delegating, so an override of setConfiguration(Element) that calls
        // usingSshAccount sees the new account.
        this.wizardInfo = wizardInfo;
        setConfiguration(elem);
    }

    public Element getConfiguration(Document doc) {

        // Only the class attribute is written.
        Element elem = doc.createElement("Configurator");
        elem.setAttribute("class", this.getClass().getName());

        return elem;
    }

    public void setConfiguration(Element elem) {
        // A missing attribute yields null. Subclass overrides should call super to keep this.
        repLogId = XMLUtil.getAttribute(elem, LOG_REP_ID_ATT, null);
    }

    public abstract void parseConfiguration();

    public String getActualFilePath() {
        return actualFilePath;
    }

    public void setActualFilePath(String actualFilePath) {
        this.actualFilePath = actualFilePath;
    }

    public boolean usingSshAccount() {
    	// True only when an account exists and its type equals "ssh" exactly, case-sensitive.
    	if ((wizardInfo != null) && (wizardInfo.getAccount() != null) && wizardInfo.getAccount().getType().equals("ssh"))
    		return true;
    	return false;
    }
    
	public WizardInfo getWizardInfo() {
		return wizardInfo;
	}

	public void setWizardInfo(WizardInfo wizardInfo) {
		this.wizardInfo = wizardInfo;
	}

	public String getRepLogId() {
		return repLogId;
	}

	public void setRepLogId(String repLogId) {
		this.repLogId = repLogId;
	}

	/**
	 * Each call attaches a new RepositoryInfo, replacing any earlier one. A null id falls back to
	 * the entry's name.
	 */
	protected void updateRepositoryInfo(WizardConfigurationDataInfo confInfo, String repInfoId) {
		if (confInfo != null) {
			RepositoryInfo repInfo = new RepositoryInfo();
			if (repInfoId == null)
				repInfoId = confInfo.getName();
			repInfo.setId(repInfoId);
			confInfo.setRepInfo(repInfo);
		}			
	}

	public WizardConfigurationModuleInfo getParentModuleInfo() {
		return parentModuleInfo;
	}

	public void setParentModuleInfo(WizardConfigurationModuleInfo parentModuleInfo) {
		this.parentModuleInfo = parentModuleInfo;
	}

	public Properties getEnvVariables() {
		return envVariables;
	}

	public void setEnvVariables(Properties envVariables) {
		this.envVariables = envVariables;
	}

	/**
	 * Every key found anywhere in the text is replaced as a plain substring. With {"$HOME" ->
	 * "/home/x"}, "$HOME/logs" becomes "/home/x/logs". Keys are visited in the Properties
	 * iteration order, so a value that itself contains another key may or may not be replaced as
	 * well.
	 */
	protected String replaceWithEnvVariable(String value) {
		if ((envVariables == null) || envVariables.isEmpty())
			return value;
		
		String result = value;
		for(Iterator it = envVariables.keySet().iterator(); it.hasNext();) {
			String key = (String)it.next();
			if (result.indexOf(key) == -1)
				continue;
			
			String v = envVariables.getProperty(key);
			result = ZalmerioUtil.replaceAll(result, key, v);
		}
		
		return result;
	}
	
	protected String getLogDir(String line) {
	    // Takes the parent directory of a path and places it under the root directory.
	    // "/var/log/app.log" gives "/var/log". A bare name has no parent, and null is returned.
	    File file = new File(line);
	    String parent = file.getParent();
	    return getRootDirForAccount(parent);
	}
	
	/**
	 * Returns bare names, not full paths. The result is null when the listing is empty, the
	 * connection fails or an exception occurs, never an empty array.
	 */
	protected String[] getFileListOverSsh(String path) {
		String[] fileList = (String[])null;
		XFileInfo[] files = (XFileInfo[])null; 
		// The casts assume the media for this account is a TelShManager and the account is a
		// TelnetAccount.
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
			try {
				if (media.connect()) {
					files = media.getFileList(path);
					if ((files != null) && (files.length > 0)) {
						fileList = new String[files.length];
						for(int i = 0; i < files.length; i++) {
							fileList[i] = files[i].getName();
						}
					}
					else if (log.isDebugEnabled())
						log.debug(new StringBuilder("File list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" is empaty").toString(), new Throwable());
				}
				else {
					log.error(new StringBuilder("Cannot get files list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" when media is not connected").toString(), new Throwable());
				}
			}
			catch(Exception e) {
				log.error(new StringBuilder("An error occured while getting files list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).toString(), e);				
			}
			finally {
				// Closed in finally so the connection is released on success, on an empty listing
				// and after an exception alike.
				if (media.isConnected())
					media.close();
			}
		}
		else {
			log.error(new StringBuilder("Cannot get files list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" when media is null").toString(), new Throwable());
		}
		return fileList;
	}

	/**
	 * Same flow as getFileListOverSsh, but lists directories through getDirList.
	 */
	protected String[] getDirListOverSsh(String path) {
		String[] fileList = (String[])null;
		XFileInfo[] files = (XFileInfo[])null; 
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
			try {
				if (media.connect()) {
					files = media.getDirList(path);
					if ((files != null) && (files.length > 0)) {
						fileList = new String[files.length];
						for(int i = 0; i < files.length; i++) {
							fileList[i] = files[i].getName();
						}
					}
					else if (log.isDebugEnabled())
						log.debug(new StringBuilder("Directories list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" is empaty").toString(), new Throwable());
				}
				else {
					log.error(new StringBuilder("Cannot get directories list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" when media is not connected").toString(), new Throwable());
				}
			}
			catch(Exception e) {
				log.error(new StringBuilder("An error occured while getting directories list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).toString(), e);				
			}
			finally {
				if (media.isConnected())
					media.close();
			}
		}
		else {
			log.error(new StringBuilder("Cannot get directories list of path ").append(path).append(" on account ").append(wizardInfo.getAccount().getAccountName()).append(" when media is null").toString(), new Throwable());
		}
		return fileList;
	}
	
	/**
	 * Returns null on any failure. The caller owns the returned stream and must close it. Over
	 * ssh, the whole file is first read into memory.
	 */
	protected InputStream getInputStream(String file) {
		InputStream input = null;
		try {
			if (usingSshAccount()) {
				MediaFile fileToRead = new MediaFile(file);
				byte[] bytes = readFileOverSsh(fileToRead);
				if (bytes != null)
					input = new ByteArrayInputStream(bytes);
				else
					log.error(new StringBuilder("Failed to read file ").append(file).toString(), new Throwable());
			}
			else
				input = new FileInputStream(file);
		}
		catch(Exception e) {
			log.error(new StringBuilder("Failed to get input stream for file ").append(file).toString(), e);
		}
		return input;
	}
	
	/**
	 * Connects, opens a session and a handler, finds the file's size and modification time in its
	 * parent listing, then reads it whole. Returns null if any step fails or the file is not
	 * listed.
	 */
	protected byte[] readFileOverSsh(MediaFile file) {
		byte[] bytes = (byte[])null;
		LinearFileSshMediaReader reader = new LinearFileSshMediaReader();
		TelShManager media = (TelShManager)MediaManager.newInstace().getMediaByAccount(wizardInfo.getAccount());
		if (media != null) {
			media.setAccount((TelnetAccount)wizardInfo.getAccount());
			if (media.connect()) {
				TelShSession session = media.getSession();
				if (session == null) {
					log.error(new StringBuilder("Cannot init session on file ").append(file.getPath()).toString(), new Throwable());
					return null;
				}
				SshFileHandler handler = media.createSshhandler(session, false, 5000, 100, 100000);
				try {
					if (handler.initSession(media)) {
						// Look up the file in its parent directory listing to get its size and modification time
						XFileInfo[] info = media.getFileList(file.getParent());
						XFileInfo currFile = null;
						MediaFile tmp = null;
						if (info != null) {
							for(int i = 0; i < info.length; i++) {
								currFile = info[i];
								// Matching is by exact name, and the first match ends the search.
								if (currFile.getName().equals(file.getName())) {
									tmp = new MediaFile(currFile.getDirectory(), currFile.getName());
									tmp.setIsDirectory(false);
									tmp.setLength(currFile.getSize());
									tmp.setLastModified(currFile.getLastupdate());
									break;
								}
							}
						}
						if (tmp != null) {
							reader.setFile(tmp);
							reader.setOfflineHandler(handler);
							reader.setMedia(media);
							// Reads from offset 0 for the length taken from the listing, so the
							// bytes cover the file as it was listed.
							bytes = reader.read(0L, (int)tmp.length());
						}
						else if (log.isDebugEnabled())
							log.debug(new StringBuilder("File not found ").append(file.getPath()).append(" on account ").append(wizardInfo.getAccount().getAccountName()).toString(), new Throwable());
					}
					else
						log.error(new StringBuilder("Cannot init handler session on file ").append(file.getPath()).toString(), new Throwable());
				}
				catch(Exception e) {
					log.error(new StringBuilder("An error occured while reading file ").append(file.getPath()).append(" on account ").append(wizardInfo.getAccount().getAccountName()).toString(), e);
				}
				finally {
					// The session is closed before the connection. An IOException while closing
					// the session is ignored so that the connection still gets closed.
					if (session != null) {
						try {
							media.closeSession(session);
						} 
						catch(IOException e) {
						}
					}
					if (media.isConnected())
						media.close();
				}
			}
			else {
				log.error(new StringBuilder("Cannot read file ").append(file.getPath()).append(" when not connected to account ").append(wizardInfo.getAccount().getAccountName()).toString(), new Throwable());
			}
		}
		else {
			log.error(new StringBuilder("Cannot read file ").append(file.getPath()).append(" when media is null on account ").append(wizardInfo.getAccount().getAccountName()).toString(), new Throwable());
		}
		return bytes;
	}
}
