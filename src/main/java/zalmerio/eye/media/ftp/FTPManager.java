/*
 * Moves files between local disk and an FTP server through one FTPClient that every synchronized
 * operation shares. connect logs in with an FTPAccount and switches to binary mode. The send
 * overloads either upload over an open session or connect, upload and close in one call, and
 * putFileAtLocation downloads one remote file, reconnecting with the stored account when needed.
 * getDirList expands a path pattern into matching remote directories, which getXFileInfoFromSource
 * lists into XFileInfo records. Each stage reports progress to the JobStatus and the status file,
 * marks failures in the failed file and leaves a text in errorMessage, while getConfiguration and
 * setConfiguration round-trip settings and the account through XML.
 */
package zalmerio.eye.media.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.FtpConfig;
import zalmerio.eye.admin.parsers.DefaultZalmerioParser;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.Status;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.util.FTPDirPaternFilter;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.data.util.NameExpression;
import zalmerio.eye.media.AbstractMedia;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.Media;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class FTPManager extends AbstractMedia implements Media, Status {
    private static final long serialVersionUID = 4147505317680702082L;

   public static final String FTP_DIRECTORY_ATT = "ftpDirectory";
    
    public static final String MEDIA_ID_ATT = "MediaId";
    public static final String MEDIA_NAME_ATT = "MediaName";
    public static final String MEDIA_DESC_ATT = "MediaDescription";
    
    /**
     * Returned by getType and compared by FtpMediaFilter to pick out FTP media.
     */
    public static final String FTP_MEDIA_TYPE = "FtpMedia";

    protected boolean isThere = false;

    protected FTPAccount account = null;

    /**
     * Shared by every operation; connect replaces its session, so all later calls on this instance
     * run against whichever server was connected last.
     */
    protected FTPClient ftpClient = new FTPClient();
    
    /**
     * Defaults to 20000; the constructor replaces it with the configured connection timeout when
     * an FTP configuration exists.
     */
    protected long connectionTimeOut = 20000L;
     
    protected String ftpDirectory;

    /**
     * Created in the constructor; failure paths set its failed flag and this class never clears
     * it.
     */
    protected JobStatus ftpStatus;
    
    protected String id= null;
    
    String rootDir = null;
    Logger log = Logger.getLogger(FTPManager.class);

    public FTPManager() {
        FtpConfig conf = Configuration.getInstance().getFtpConfiguration();
        if (conf != null)
            this.connectionTimeOut = conf.getConnectionTimeout();
        this.ftpStatus = new JobStatus();
    }

    public String getType() {
        return FTP_MEDIA_TYPE;
    }

    public void setAccount(FTPAccount account) {
        this.account = account;
    }

    /**
     * return the ftp-Account of this object
     * 
     * @return
     */
    public FTPAccount getAccount() {
        return this.account;
    }

    public void setFTPDirectory(String ftpDirectory) {
        this.ftpDirectory = ftpDirectory;

    }

    /**
     * return the ftpDirectory or null
     * 
     * @return
     */
    public String getFTPDirectory() {
        return this.ftpDirectory;
    }

    /**
     * Each attribute is added only when its value is non-null, so an unset field is left out
     * rather than written empty; the account, if any, becomes a child element.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);

        if (mediaName != null)
            elem.setAttribute(MEDIA_NAME_ATT, mediaName);
        if (description != null)
            elem.setAttribute(MEDIA_DESC_ATT, description);
        if (id != null)
            elem.setAttribute(MEDIA_ID_ATT, id);
        if (this.ftpDirectory != null) {
            elem.setAttribute(FTP_DIRECTORY_ATT, this.ftpDirectory);
        }
     
        if (this.account != null) {
            Element accountElem = this.account.getConfiguration(doc);
            if (accountElem != null) {
                elem.appendChild(accountElem);
            }
        }

        return elem;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        
        // DOM returns an empty string for a missing attribute, so blank or absent attributes leave
        // the current values untouched and a partial element keeps earlier settings.
        String dirValue = elem.getAttribute(FTP_DIRECTORY_ATT);
        if (dirValue != null && dirValue.trim().length() > 0)
            this.ftpDirectory = dirValue;
      
        Element accountElem = XMLUtil.getFirstElementByTagName(elem,
                "Account");
        if (accountElem != null) {
            // Configurator must build an FTPAccount here or the cast throws ClassCastException;
            // the stored account is replaced only when an Account child is present.
            account = (FTPAccount) Configurator.createInstance(accountElem);
            account.setConfiguration(accountElem);
        }
        String name = elem.getAttribute(MEDIA_NAME_ATT);
        if (name != null && name.trim().length() > 0)
            setMediaName(name);
        String desc = elem.getAttribute(MEDIA_DESC_ATT);
        if (desc != null && desc.trim().length() > 0)
            setDescription(desc);

        String id = elem.getAttribute(MEDIA_ID_ATT);
        if (id != null && id.trim().length() > 0)
            setId(id);

    }

    /**
     * Connects, uploads and closes, targeting the configured directory or "./" when none is set;
     * without an account it only sets errorMessage and returns false.
     */
    public boolean send(File file) {

        if (account != null) {
            String dir = (ftpDirectory == null) ? "./" : ftpDirectory;
            return send(account, file, dir);
        } else {
            errorMessage = "Missing ftp account";
        }
        return false;

    }

    /**
     * Any open session is logged out and dropped first, ignoring logout errors, so each call
     * starts a fresh login. The account is stored before connecting, which lets putFileAtLocation
     * reconnect later even if this attempt fails. A null account returns false without changing
     * any state.
     */
    public synchronized boolean connect(Account _account) {

        try {
            

            if (_account == null) {
                return false;
            }
            setAccount((FTPAccount) _account);

            if (this.ftpClient != null && this.ftpClient.isConnected()) {
                try {
                    this.ftpClient.logout();
                } catch (Exception ee) {
                }
                this.ftpClient.disconnect();
            }
            // Every step is reported twice, to the in-memory JobStatus and to the status file.
            this.ftpStatus.setCurrentStatus("Connecting");
            FileUtil.writeMessageToFile(statusFile,"Connecting");

            try {
                this.ftpClient.connect(ZalmerioUtil.replaceWithEnvVariables(account.getNetAddress()), account.getPort());
                
                int replay = this.ftpClient.getReplyCode();

                // A greeting outside the 2xx range means the server refused the session; the
                // socket is closed before returning false.
                if (!FTPReply.isPositiveCompletion(replay)) {
                    ftpClient.disconnect();

                    this.ftpStatus.setCurrentStatus("Connection Failed");
                    FileUtil.writeMessageToFile(statusFile,"Connection Failed");
                    this.ftpStatus.setFailed(true);
                    FileUtil.writeMessageToFile(failedFile,"Connection Failed");
                    errorMessage = "FTP server refused connection";
                    return false;
                }
            } catch (Exception e) {
                // Disconnects only if the socket opened, and ignores errors there so the original
                // exception is the one logged.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (Exception ee) {
                    }
                }
                this.ftpStatus.setCurrentStatus("Connection Failed");
                FileUtil.writeMessageToFile(statusFile,"Connection Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Connection Failed");
                errorMessage = "Failed to connect to server";
                log.error(errorMessage, e);
                return false;
            }
            // Login runs only after a positive greeting; a rejected login leaves the socket open,
            // and the next connect closes it before retrying.
            this.ftpStatus.setCurrentStatus("Login");
            FileUtil.writeMessageToFile(statusFile,"Login");
            boolean suc = ftpClient.login(account.getUserName(), account
                    .getPassword());
            if (!suc) {
                this.ftpStatus.setCurrentStatus("Authentication Failed");
                FileUtil.writeMessageToFile(statusFile,"Connection Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Connection Failed");
                errorMessage = "Authentication failed";
                return false;
            }
            // The result is the socket state after login, not the login flag itself.
            boolean connection = ftpClient.isConnected();

            if (connection) {
                this.ftpStatus.setCurrentStatus("FTP Connected");
                FileUtil.writeMessageToFile(statusFile,"FTP Connected");
            }
            // Binary mode keeps file bytes unchanged during transfer.
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            return connection;

        } catch (Throwable e) {
            log.error(ftpClient.getReplyString(), e);
            errorMessage = e.getMessage();
            log.error(errorMessage, e);
            this.ftpStatus.setFailed(true);
        }
        return false;
    }
    
    /**
     * getDirList relies on the resulting expression to decide whether the source is a directory
     * pattern and to find the fixed root where scanning starts.
     */
    private NameExpression createNameExp(String source) throws Exception {
        ArrayList patterns = new ArrayList();
        // The expression has a single pattern, parsed from the zip-path form of "{string}" and
        // paired with "{string}" as its zalmerio pattern.
        String filePattern = InnerZipFile.getZipPathName("{string}");
        InnerZipFile.getZipInnerPathName("{string}");
        ArrayList zalmerioPatterns = new ArrayList();
        DefaultZalmerioParser parser = new DefaultZalmerioParser(filePattern);
        parser.parse();
        patterns.add(parser.getHead().getPatternToEnd());
        zalmerioPatterns.add("{string}");
        NameExpression exp = new NameExpression(source,patterns,
                zalmerioPatterns);
        return exp;
    }
    
    /**
     * Unless the expression marks the source as a directory pattern, the source comes back
     * unchanged as a one-element array. For a pattern, every directory under the root is found
     * breadth-first and those the pattern filter accepts are returned as full paths. Listing goes
     * through the shared client, so a session must already be open.
     */
    public String[] getDirList(String dir) throws Exception {
        ArrayList dirsToScan = new ArrayList();
        ArrayList dirNamesToScan = new ArrayList();
        FTPDirPaternFilter dfl = new FTPDirPaternFilter();
        NameExpression nexp = null;
        nexp = createNameExp(dir);
        if(nexp.isDirPatten()) {
            
            int   last = 0;
            int   lastIndex = 0;
            dirNamesToScan.add(nexp.getRootPath());
            String tempDir = null;
            FTPFile[] tlist = (FTPFile[]) null;
            // dirNamesToScan grows while it is iterated, so the loop runs until every discovered
            // subdirectory has been listed once. Example: root "/in" lists a directory "a", which
            // is queued as "/in/a" and listed on a later pass.
            for(int t =last; t < dirNamesToScan.size(); t++) {
                
                last = lastIndex;
                lastIndex = dirsToScan.size();
                tempDir = (String) dirNamesToScan.get(t);
                tlist = ftpClient.listFiles(tempDir);
                
                if (tlist != null) {
                        String tDir = tempDir;
                        // A trailing slash is added once per directory so joined names get exactly
                        // one, as "/in" plus "a" gives "/in/a".
                        if (!tDir.endsWith("/") && !tDir.endsWith("\\"))
                            tDir = tDir + "/";
                    for (int i = 0; i < tlist.length; i++) {
                    
                        if (tlist[i].isDirectory()) {
                            // The entry's name is replaced by its full path, so the filter is
                            // given, and the caller receives, complete paths rather than bare
                            // names.
                            tlist[i].setName(tDir+tlist[i].getName());
                            dirNamesToScan.add(tlist[i].getName());
                            dirsToScan.add(tlist[i]);
                        }
                    }
                }
                
            }
            ArrayList acceptDir = new ArrayList();
           FTPFile f = null;
            // The root is never a candidate; only directories found beneath it are tested against
            // the pattern.
            dfl = new FTPDirPaternFilter(nexp);
            for(int i = 0; i < dirsToScan.size(); i++) {
                f = (FTPFile) dirsToScan.get(i);
                if(dfl.accept(f)) {
                    acceptDir.add(f.getName());
                }
            }
            return (String[]) acceptDir.toArray(new String[acceptDir.size()]);
        }
        return new String[] {dir};
    }

    public XFileInfo[] getFileList(String source) {
       
        XFileInfo[] arr = getXFileInfoFromSource(source);

        return arr;

    }

    /**
     * Expands the source with getDirList, lists each resulting directory and concatenates their
     * files as XFileInfo records in directory order.
     */
    public synchronized XFileInfo[] getXFileInfoFromSource(String source){

        String directory = source;
        String[] dirList =(String[]) null;
        try {
            dirList = getDirList(source);
           }catch(Exception e) {
        }
        
        FTPFile[] ftpFiles = new FTPFile[0];
        FTPFile[] tempFtpFiles = new FTPFile[0];
        XFileInfo[] xFileInfos = new XFileInfo[0];
        XFileInfo[] tempxFileInfos = new XFileInfo[0];
        try {
            // Results are concatenated across directories into a new array on each pass. If a
            // listing throws, the entries collected from earlier directories are returned. If
            // getDirList failed, the empty array is returned. A directory the server refuses to
            // list (it doesn't exist) gives null, unlike an empty one.
            for (int i = 0; i < dirList.length; i++) {

                FTPFile[] currFtpFiles = ftpClient.listFiles(dirList[i]);
                // One directory answering outside the 2xx range makes the whole result null,
                // discarding entries gathered from earlier directories.
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    errorMessage = "Directory doesn't exist - " + dirList[i];
                    return null;
                }
                XFileInfo[] currxFileInfos = getXFileInfoFromFile(
                        currFtpFiles, dirList[i]);
            
                // Example: 3 entries so far plus 2 from this directory give a new array of 5, with
                // the new ones at indexes 3 and 4.
                tempxFileInfos = xFileInfos;
                xFileInfos = new XFileInfo[tempxFileInfos.length
                        + currxFileInfos.length];
                System.arraycopy(tempxFileInfos, 0, xFileInfos,
                        0, tempxFileInfos.length);
                System.arraycopy(currxFileInfos, 0, xFileInfos,
                        tempxFileInfos.length, currxFileInfos.length);

 
            }
        } catch (Exception e) {
            System.out.println("error copying array ");
 
        }
        if (ftpFiles == null)
            return new XFileInfo[0];
        return xFileInfos;
    }

    /**
     * Only entries of the plain file type are kept, so subdirectories and links are dropped; each
     * record gets the directory exactly as passed in, the timestamp in epoch milliseconds, the
     * name and the size.
     */
    public XFileInfo[] getXFileInfoFromFile(FTPFile[] ftpFiles,
            String directory) {
        ArrayList list = new ArrayList();
        XFileInfo fileInfo = null;
        for (int i = 0; i < ftpFiles.length; i++) {
            if (ftpFiles[i].isFile()) {
                fileInfo = new XFileInfo();
                fileInfo.setDirectory(directory);
                fileInfo.setLastupdate(ftpFiles[i].getTimestamp()
                        .getTimeInMillis());
                fileInfo.setName(ftpFiles[i].getName());
                fileInfo.setSize(ftpFiles[i].getSize());
                list.add(fileInfo);
            }
        }
        return (XFileInfo[]) list.toArray(new XFileInfo[list.size()]);
    }

    /**
     * Downloads source/fileName to targetFile through a temp folder beside the target,
     * reconnecting with the stored account if the session has dropped. The working directory
     * reported by PWD is recorded first, so after a successful download the client returns to it,
     * or disconnects when no directory can be parsed from the reply. Each failure updates the
     * status, the failed file and errorMessage, then returns false.
     */
    public synchronized boolean putFileAtLocation(String source,
                                                  String fileName,
                                                  File targetFile,
                                                  FilterCollection filterCol,long dataToFetch) {
        if (!this.ftpClient.isConnected()) {
            if (this.account == null) {
                return false;
            }
            this.connect(account);
            if (!this.ftpClient.isConnected())
                return false;
        }
        String replayStr = "";
        try {
           // A failed PWD is ignored; the reply text then stays empty, getHomeDir returns "" and
           // the client disconnects at the end.
           this.ftpClient.pwd();
           replayStr = this.ftpClient.getReplyString();
        } catch (IOException e1) {
        }
        try {
            
            this.ftpStatus.setCurrentStatus("Downloading Files");
            FileUtil.writeMessageToFile(statusFile,"Downloading Files");

            // Example: targetFile /data/in.csv gives the temp directory /data/temp; a target with
            // no parent uses ./temp.
            File parentDir = targetFile.getParentFile();
            String parentPath = ".";
            if (parentDir != null)
                parentPath = parentDir.getPath();
            File dir = new File(parentPath + File.separator + "temp");

            dir.mkdirs();

            File target = new File(dir, fileName);
            // fileName may contain ".." parts, so the download is refused unless its canonical
            // path stays inside the temp directory.
            if (!isWithinDirectory(dir, target)) {
                this.ftpStatus.setCurrentStatus("Downloading Failed");
                FileUtil.writeMessageToFile(statusFile,"Downloading Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Downloading Failed");
                errorMessage = "Invalid file name - " + fileName;
                return false;
            }
            String directory = source;
            // the remote path must use forward slashes
            directory = ZalmerioUtil.replaceAll(directory, File.separator, "/");
    
            if (!this.ftpClient.changeWorkingDirectory(directory)) {
                this.ftpStatus.setCurrentStatus("Downloading Failed");
                FileUtil.writeMessageToFile(statusFile,"Downloading Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Downloading Failed");
                errorMessage = "Directory doesn't exist - " + directory;

                return false;
            }
            boolean retrieved;
            // try-with-resources closes the local file before the result is checked, including
            // when retrieveFile throws.
            try (FileOutputStream out = new FileOutputStream(target)) {
                retrieved = this.ftpClient.retrieveFile(fileName, out);
            }
            if (!retrieved) {
                this.ftpStatus.setCurrentStatus("Downloading Failed");
                FileUtil.writeMessageToFile(statusFile,"Downloading Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Downloading Failed");
                errorMessage = "Failed to retrieve file  - " + target;
                return false;
            }

            // targetFile is only written by this copy after a complete download, so a failed
            // retrieve never touches it.
            FileUtil.copy(target, targetFile, true);
            target.delete();
            // Resetting to "/" happens only on this success path; failures leave the client in
            // whatever directory it reached.
            this.ftpClient.changeWorkingDirectory("/");
            
        } catch (Exception e) {
            log.error(ftpClient.getReplyString(), e);
            errorMessage = e.getMessage();
            this.ftpStatus.setFailed(true);
            return false;
        }
        this.ftpStatus.setCurrentStatus("Downloading Data Complete");
        FileUtil.writeMessageToFile(statusFile,"Downloading Data Complete");

        String home = getHomeDir(replayStr);
        if (home.length() == 0) {
            try {
                this.ftpClient.disconnect();
            } catch (IOException e) {
                log.error("Failed to dissconnect. ",e);
            }
        } else { 
            try {
                this.ftpClient.changeWorkingDirectory(home);
            } catch (IOException e) {
                log.error("Failed set home directory. ",e);
            }
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling like /data/temp2/x is not taken as inside /data/temp; base /data/temp with name
     * ../x gives /data/x, which is rejected.
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Extracts the quoted directory from a PWD reply, or "" if there is none.
     */
    private String getHomeDir(String repalyStr) {
        if (repalyStr == null || repalyStr.length() == 0)
            return "";
        // Example: the reply 257 "/pub" is current directory yields /pub; a reply with fewer than
        // two quotes gives "".
        int beginIndx = repalyStr.indexOf("\"");
        int endIndx = repalyStr.lastIndexOf("\"");
        if (beginIndx == -1 || endIndx == -1 || beginIndx == endIndx)
            return "";
        return repalyStr.substring(beginIndx + 1, endIndx);

    }

    /**
     * Does nothing when no session is open. Logout or disconnect errors are swallowed, the closed
     * status is written anyway, and the result is always true.
     */
    public synchronized boolean close() {
        if (this.ftpClient != null && this.ftpClient.isConnected()) {
            this.ftpStatus.setCurrentStatus("Closing Connection");
            FileUtil.writeMessageToFile(statusFile,"Closing Connection");
            try{
            this.ftpClient.logout();
            this.ftpClient.disconnect();
            }catch(IOException ex) {}
            this.ftpStatus.setCurrentStatus("Connection Closed");
            FileUtil.writeMessageToFile(statusFile,"Connection Closed");
        }

        return true;
    } 

    /**
     * Needs an open session. Files are stored one by one under their local base names in the given
     * directory; the first failure stops the loop, leaves files already sent on the server and
     * puts the server's reply text in errorMessage.
     */
    public synchronized boolean send(File[] files, String directory) {
        this.ftpStatus.setCurrentStatus("Uploading Files");
        FileUtil.writeMessageToFile(statusFile,"Uploading Files");
        try {
            if (!this.ftpClient.changeWorkingDirectory(directory)) {
                this.ftpStatus.setCurrentStatus("Uploading Failed");
                FileUtil.writeMessageToFile(statusFile,"Uploading Failed");
                this.ftpStatus.setFailed(true);
                FileUtil.writeMessageToFile(failedFile,"Uploading Failed");
                errorMessage = "Directory doesn't exist - " + directory;

                return false;
            }
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            
            for (int i = 0; i < files.length; i++) {
               
                boolean stored;
                try (FileInputStream in = new FileInputStream(files[i])) {
                    stored = this.ftpClient.storeFile(files[i].getName(), in);
                }
                if (!stored) {
                                                this.ftpStatus
                            .setCurrentStatus("Uploading Failed");
                    FileUtil.writeMessageToFile(statusFile,"Uploading Failed");
                     this.ftpStatus.setFailed(true);
                    FileUtil.writeMessageToFile(failedFile,"Uploading Failed");
                    errorMessage = this.ftpClient.getReplyString();
                    return false;
                }
            }
        }
        catch(Exception e) {
            this.ftpStatus
                            .setCurrentStatus("Uploading Failed");
            FileUtil.writeMessageToFile(statusFile,"Uploading Failed");
            this.ftpStatus.setFailed(true);
            FileUtil.writeMessageToFile(failedFile,"Uploading Failed");
            log.error(ftpClient.getReplyString(), e);
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    public boolean send(FTPAccount ftp, File file, String directory) {
        return send(ftp, new File[] { file }, directory);
    }

    /**
     * Connects with this account, uploads and closes; close runs only when connect succeeded, and
     * a failed connect returns false without uploading.
     */
    public boolean send(FTPAccount ftp, File[] files, String directory) {
        boolean result = false;
        if (connect(ftp)) {
            result = send(files, directory);
            close();
        }
        return result;
    }

    public String getCurrentStatus() {
        if (ftpStatus == null)
            return null;
        return ftpStatus.getCurrentStatus();
    }

    public String[] getAllStatus() {
        if (ftpStatus == null)
            return null;
        return ftpStatus.getAllStatus();
    }

    /**
     * Returns the live object, not a snapshot, so callers see later status changes.
     */
    public JobStatus getJobStatus() {
        return this.ftpStatus;
    }

    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }

}
