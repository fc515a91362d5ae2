package zalmerio.eye.media.telsh;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.security.cert.CertificatesManager;
import zalmerio.eye.security.cert.XPLG509Certificate;
import zalmerio.eye.util.FileUtil;

public class TelShScriptsManager extends AbstractMedia implements Media, Status {
	private static final long serialVersionUID = 5308288941920302765L;

	public static final String TARGET_DIRECTORY_ATT = "targetDirectory";

	public static final String MEDIA_ID_ATT = "MediaId";

	public static final String MEDIA_NAME_ATT = "MediaName";

	public static final String MEDIA_DESC_ATT = "MediaDescription";

	public static final String SSH_MEDIA_TYPE = "SshMedia";
	public static final String SSH_OPEN = "openCon";
	public static final String SSH_CLOSE = "closeCon";
	public static final String SSH_DOWNLOAD = "downloadFiles";
	public static final String SSH_UPLOAD = "uploadFiles";
	public static final String SSH_GET_LIST = "getFileList";
	public static final String SSH_SCRIPT_TYPE_WIN = "bat";
	public static final String SSH_SCRIPT_TYPE_LINUX = "sh";

	static Logger log = Logger.getLogger(TelShScriptsManager.class);
	protected String targetDirectory;
	protected TelnetAccount account;

	protected JobStatus sshStatus;
	protected String id = null;

	protected ExeTask openConnectionSh = null;
	protected ExeTask closeConnectionSh = null;
	protected ExeTask getFilesListSh = null;
	protected ExeTask downloadFilesSh = null;
	protected ExeTask uploadFilesSh = null;
	protected String scriptApiRootPath = Configuration.ZALMERIO_ROOT_PATH + "bin/ssh/";

	public TelShScriptsManager() {
		super();
		sshStatus = new JobStatus();
	}

	public String getType() {
		return SSH_MEDIA_TYPE;
	}

	public TelnetAccount getAccount() {
		return this.account;

	}

	/**
	 * Sets the account for this media; a null account is ignored.
	 * 
	 * @param _account
	 *            account to be associated with this media.
	 */
	public void setAccount(TelnetAccount _account) {
		if (_account == null) {
			return;
		}
		account = _account;
	}

	/**
	 * Returns the default directory of the target media - for ftp & sftp
	 * purposes
	 * 
	 * @return the default directory of the target media
	 */
	public String getTargetDirectory() {
		return targetDirectory;
	}

	/**
	 * Sets the default directory of the target media - for ftp & sftp purposes
	 * 
	 * @param targetDirectory
	 *            default directory of the target media
	 */
	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public boolean connect(Account _account) {
		
		setAccount((TelnetAccount) _account);
		sshStatus.setCurrentStatus("Connecting To:" + account.getNetAddress());
		FileUtil.writeMessageToFile(statusFile, "Connecting To:" + account.getNetAddress());
		try {
			if (!this.getAccount().isScriptApi()) {
				return false;
			}

			String os = System.getProperty("os.name");
			String sctType = SSH_SCRIPT_TYPE_LINUX;
			os = os.toLowerCase();

			if (os.indexOf("windows") > -1 || os.indexOf("win") > -1) {
				sctType = SSH_SCRIPT_TYPE_WIN;
				if (!this.scriptApiRootPath.endsWith("win/")) {
					this.scriptApiRootPath += "win/";
				}
			} else if (!this.scriptApiRootPath.endsWith("linux/")) {
				this.scriptApiRootPath += "linux/";

			}

			String contype = "sftp";

			if (this.account.getTypeOfConnecion().equals("SCP")) {
				contype = "scp";
			}
			this.openConnectionSh = new ExeTask();
			this.openConnectionSh.setName("openConnectionSh");
			File ff = new File(this.scriptApiRootPath + contype + "/" + SSH_OPEN + "." + sctType);

			this.openConnectionSh.setExePath(ff.getAbsolutePath());

			// close connection
			this.closeConnectionSh = new ExeTask();
			this.closeConnectionSh.setName("closeConnectionSh");
			ff = new File(this.scriptApiRootPath + contype + "/" + SSH_CLOSE + "." + sctType);
			this.closeConnectionSh.setExePath(ff.getAbsolutePath());

			// get files list
			this.getFilesListSh = new ExeTask();
			this.getFilesListSh.setName("getFilesListSh");
			ff = new File(this.scriptApiRootPath + contype + "/" + SSH_GET_LIST + "." + sctType);
			this.getFilesListSh.setExePath(ff.getAbsolutePath());

			// download
			this.downloadFilesSh = new ExeTask();
			this.downloadFilesSh.setName("downloadFilesSh");
			ff = new File(this.scriptApiRootPath + contype + "/" + SSH_DOWNLOAD + "." + sctType);
			this.downloadFilesSh.setExePath(ff.getAbsolutePath());
			// waits for the copy, so the file is there when the call returns
			this.downloadFilesSh.setRetriveOutput(true);

			// upload
			this.uploadFilesSh = new ExeTask();
			this.uploadFilesSh.setName("uploadFilesSh");
			ff = new File(this.scriptApiRootPath + contype + "/" + SSH_UPLOAD + "." + sctType);
			this.uploadFilesSh.setExePath(ff.getAbsolutePath());
			this.uploadFilesSh.setRetriveOutput(true);

			String argumentString = " -op=" + SSH_OPEN;
			argumentString += this.buildBaseArgs();

			this.openConnectionSh.setExeArgs(argumentString);
			this.openConnectionSh.execute();

			return true;
		} catch (Exception e) {
			sshStatus.setCurrentStatus("Failed to connect due to error:" + e.getMessage());
			FileUtil.writeMessageToFile(statusFile, "Failed to connect due to error:" + e.getMessage());
			sshStatus.setFailed(true);
			FileUtil.writeMessageToFile(failedFile, "Failed to connect due to error:" + e.getMessage());
			log.error(e);
			this.errorMessage = "Failed to connect due to error:" + e.getMessage();
			return false;
		}
	}

	/**
	 * Runs the file list script for the given directory, writing its output
	 * to a temporary file. The output is not read back, so the returned array
	 * is empty.
	 * 
	 * @param source
	 *            remote directory to list
	 * @return array of files
	 */
	
	public XFileInfo[] getFileList(String source) {

		try {

			File listFile = File.createTempFile("fileList", ".txt", new File(Configuration.ZALMERIO_TEMP_PATH));
			if (source == null) {
				return new XFileInfo[0];
			}

			if (this.account.getTypeOfConnecion().equals("SCP")) {
				return new XFileInfo[0];
			}
			ArrayList xl = new ArrayList();

			source = this.verfiyDirectory(source);
			String argumentString = " -op=" + SSH_GET_LIST;
			argumentString += this.buildBaseArgs();

			argumentString += " -sourceFile=" + source;
			argumentString += " -targetFile=" + listFile.getAbsolutePath();

			this.getFilesListSh.setExeArgs(argumentString);
			this.getFilesListSh.execute();

			new ArrayList();

			return (XFileInfo[]) xl.toArray(new XFileInfo[xl.size()]);
		} catch (Exception e) {
			return new XFileInfo[0];
		}
	}

	protected String buildBaseArgs() {

		StringBuffer args = new StringBuffer();
		TelnetAccount acc = getAccount();
		args.append(" -host=");
		args.append(acc.getNetAddress());

		args.append(" -port=");
		args.append(acc.getPort());

		args.append(" -user=");
		args.append(acc.getUserName());

		args.append(" -pwd=");
		args.append(acc.getPassword());

		CertificatesManager cmgr = CertificatesManager.getInstance();

		XPLG509Certificate cert = cmgr.getXPLG509CertificateById(acc.getCertificateId());
		// the certificate and its private key are kept together in the certificate's PKCS12 file
		String certFile = cert != null ? cmgr.getPKCS12FileForId(cert.getId()) : "";

		args.append(" -certFile=");
		args.append(certFile);

		args.append(" -privKeyFile=");
		args.append(certFile);

		args.append(" -privKeyPwd=");

		if (cert != null) {
			args.append(cert.getKeyPassword());
		}
		return args.toString();

	}


	/**
	 * Download file using the download script.
	 * 
	 * @param source
	 *            remote directory of the file
	 * @param fileName
	 *            name of the file to be downloaded
	 * @param targetFile
	 *            local file where the download is stored
	 * @param filterCol
	 *            filters (not used)
	 * @param dataToFetch
	 *            data to fetch (not used)
	 * @return true if the script ran, false on error
	 */
	@Override
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol,
			long dataToFetch) {
		sshStatus.setCurrentStatus("Downloading Files");
		FileUtil.writeMessageToFile(statusFile, "Downloading Files");
		String argumentString = "";

		try {

			source = this.verfiyDirectory(source);

			String pth = source + fileName;

			sshStatus.setCurrentStatus("running download script");
			FileUtil.writeMessageToFile(statusFile, "running download script");
			argumentString = " -op=" + SSH_DOWNLOAD;
			argumentString += this.buildBaseArgs();

			argumentString += " -sourceFile=" + pth;
			argumentString += " -targetFile=" + targetFile.getAbsolutePath();

			this.downloadFilesSh.setExeArgs(argumentString);
			this.downloadFilesSh.execute();
			sshStatus.setCurrentStatus("finished copy file (script)" + pth);
			FileUtil.writeMessageToFile(statusFile, "finished copy file (script)" + pth);

			return true;
		} catch (Exception e) {

			log.error(e);

			this.errorMessage = e.getMessage();
			return false;
		}

	}

	/**
	 * disconnects from ftp/sftp server.
	 * 
	 * @return true if sucessful
	 */
	public boolean close() {

		try {
			sshStatus.setCurrentStatus("SSH Trying to disconnect...");
			FileUtil.writeMessageToFile(statusFile, "SSH Trying to disconnect...");
			try {
				sshStatus.setCurrentStatus("running download script");
				FileUtil.writeMessageToFile(statusFile, "running download script");
				String argumentString = " -op=" + SSH_CLOSE;
				argumentString += this.buildBaseArgs();
				this.closeConnectionSh.setExeArgs(argumentString);
				this.closeConnectionSh.execute();

			} catch (Exception e) {

				log.error(e);
				this.errorMessage = e.getMessage();
				return false;
			}
			sshStatus.setCurrentStatus("SSH disconnected succefuly");
			FileUtil.writeMessageToFile(statusFile, "SSH disconnected succefuly");

			return true;
		} catch (Exception e) {
			log.error(e);
			sshStatus.setCurrentStatus("SSH failed to disconnected due to:" + e.getMessage());
			FileUtil.writeMessageToFile(statusFile, "SSH failed to disconnected due to:" + e.getMessage());

			return false;
		}

	}

	/**
	 * Send file to a ssh account
	 * 
	 * @param tela
	 *            ssh account
	 * @param file
	 *            file to be transferred
	 * @param directory
	 *            directory to be used
	 * @throws Exception
	 *             if an error occured
	 */
	public void send(TelnetAccount tela, File file, String directory) throws Exception {
		send(tela, new File[] { file }, directory);
	}

	private String verfiyDirectory(String dir) {

		if (dir == null || dir.trim().equals("")) {
			return "/";
		}

		if (dir.endsWith("/") || dir.endsWith("\\")) {

		} else {
			dir += "/";
		}
		return dir;
	}

	/**
	 * Send array of files to ssh account
	 * 
	 * @param tela
	 *            ssh account
	 * @param files
	 *            files to be transfered
	 * @param directory
	 *            directory to be used
	 * @throws Exception
	 *             if an error occured
	 */
	public void send(TelnetAccount tela, File[] files, String directory) throws Exception {
		sshStatus.setCurrentStatus("Uploading Files");
		FileUtil.writeMessageToFile(statusFile, "Uploading Files");

		String argumentString;
		String source = this.verfiyDirectory(directory);

		sshStatus.setCurrentStatus("running download script");
		FileUtil.writeMessageToFile(statusFile, "running download script");
		argumentString = " -op=" + SSH_UPLOAD;
		argumentString += this.buildBaseArgs();

		argumentString += " -sourceFile=" + source;
		argumentString += " -targetFile=";

		for (int i = 0; i < files.length; i++) {

			this.uploadFilesSh.setExeArgs(argumentString + files[i].getAbsolutePath());
			this.uploadFilesSh.execute();
		}
		sshStatus.setCurrentStatus("Uploading Completed");
		FileUtil.writeMessageToFile(statusFile, "Uploading Completed");
	}

	@Override
	public Element getConfiguration(Document doc) {
		return super.getConfiguration(doc);

	}

	@Override
	public void setConfiguration(Element elem) {

		super.setConfiguration(elem);
	}

	@Override
	public boolean send(File file) {

		if (this.account != null) {
			String dir = this.targetDirectory == null ? "./" : this.targetDirectory;
			try {
				this.send(this.account, file, dir);
				return true;
			} catch (Exception e) {
				sshStatus.setCurrentStatus("Uploading Failed");
				FileUtil.writeMessageToFile(statusFile, "Uploading Failed");

				sshStatus.setFailed(true);
				FileUtil.writeMessageToFile(failedFile, "Uploading Failed");
				log.error("Failed to send file - " + file, e);
				this.errorMessage = e.getMessage();
				return false;
			}
		}
		this.errorMessage = "Missing ssh account";
		this.sshStatus.setFailed(true);
		return false;

	}

	/**
	 * 
	 * @return current status of ssh
	 */
	public String getCurrentStatus() {
		if (this.sshStatus == null) {
			return null;
		}
		return this.sshStatus.getCurrentStatus();
	}

	/**
	 * 
	 * @return all statuses of ssh
	 */
	public String[] getAllStatus() {
		if (this.sshStatus == null) {
			return null;
		}
		return this.sshStatus.getAllStatus();
	}

	public JobStatus getJobStatus() {
		return this.sshStatus;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public static void main(String[] args) throws Exception {
		AddressBook ab = AddressBook.getInstance();
		TelnetAccount acc = (TelnetAccount) ab.getAccountById("1149548653359");
		acc.setScriptApi(true);
		TelShScriptsManager mgr = new TelShScriptsManager();
		System.out.println(mgr.connect(acc));
		// the licence check of the script starts the site, whose threads would keep the run alive
		System.exit(0);
	}

}
