/*
 * Streams collected packets into a local gzip temp file and periodically appends them to a file on
 * an SSH host. init resolves the remote directory (location path plus chId/caId), connects and
 * loads shell command templates; update picks the remote target name and reopens the local temp
 * file; writePacket appends to that file. commit0 closes the temp file, uploads it next to the
 * target, appends it with cat (compressed output) or gunzip -c (plain output), deletes the
 * uploaded copy and starts a fresh temp file. Once the remote file reaches maxFileSize, commit0
 * forces a rotation through update. update or a successful commit0 must run before writePacket,
 * because only resetTmpFile opens the stream.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.locations.ssh.SSHLocationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.XFileInfo;
import zalmerio.eye.media.telsh.SSHFilePermissionsRequest;
import zalmerio.eye.media.telsh.SSHFilePermissionsResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;
import zalmerio.eye.media.telsh.TelnetAccount;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SshPacketWriter extends FilePacketWriter {
	public static final String SSH_PACKET_WRITER_TYPE = "SshPacketWriter";
	
	/**
	 * Markers substituted into the remote command templates by updateCmdsPath and
	 * updateCmdsSourceTaraget; TEXT_PLACEHOLDER appears only in the echo template.
	 */
	public static final String PATH_PLACEHOLDER = "[PATH]";
	public static final String SOURCE_FILE_PLACEHOLDER = "[SOURCE_FILE]";
	public static final String TARGET_FILE_PLACEHOLDER = "[TARGET_FILE]";
	public static final String TEXT_PLACEHOLDER = "[TEXT]";

	public static final String GZIP_MODE = "gzip";
	public static final String ECHO_MODE = "echo";
	
	/**
	 * Created only in gzip mode when the location has an account; while it is null or
	 * disconnected, commit0 returns false and nothing is sent.
	 */
	protected TelShManager sshMedia;
	protected TelShSession session;
		
	/**
	 * Compared exactly against GZIP_MODE and ECHO_MODE; only gzip mode connects and commits.
	 */
	protected String appendMode = Configuration.getInstance().getPropertiesManager().getProperty("sshPacketWriter.appendMode",  GZIP_MODE);
	
	protected FileLocationInfo tempFileInfo;
	
	/**
	 * Deflates into the local temp file; fileSize counts the uncompressed bytes written through
	 * it.
	 */
	protected GZIPOutputStream gzos;
	protected String sshFilePath;
	protected String sshFileName;

	protected String localTmpFilePath;
	protected String localTmpFileName;
	
	/**
	 * Same directory as sshFilePath, so the uploaded temp copy sits beside the target file.
	 */
	protected String sshTmpFilePath;
	protected String sshTmpFileName;
	
	/**
	 * Threshold in uncompressed bytes for commit(); the default 1048576 is 1 MiB.
	 */
	protected int commitFileSize = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("sshPacketWriter.commitFileSize",  1048576);
	
	protected String gzipCmd;
	protected String gunzipCmd;
	protected String gunzipToFileCmd;
	
	protected String echoCmd;
	
	protected String catCmd;
	
	
	public SshPacketWriter() {
		super();
	}
	
	
	/**
	 * With compressed true, the remote target receives the gzip data as is through catCmd;
	 * otherwise it receives gunzipped text.
	 */
	public SshPacketWriter(boolean compressed) {
		super();
		this.compressed = compressed;
	}
	
	@Override
	public PacketWriterStatus init(WriterInfo info) {
		PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey());
		TelnetAccount acc = null;
		
		// Null when the location is not an SSH location; init then returns the fresh status
		// without connecting or preparing a temp file.
		SSHLocationInfo sshLocation = getSshLocationInfo();
		if (sshLocation != null) {
			sshLocation.init();
			
			// Only a size-based policy sets maxFileSize, which commit0 compares against the remote
			// file's size.
			FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();		
			if (rotationPolicy != null && rotationPolicy.isSizeRotation()) {
			    maxFileSize = ZalmerioUtil.getSizeInBytes(rotationPolicy.getFileSize(), rotationPolicy.getFileSizeUnit());
			}
			
			sshFilePath = sshLocation.getPath();
			sshTmpFilePath = sshLocation.getPath();
			
			// For example, path "/data/logs" with chId "ch1" and caId "ca7" gives the remote
			// directory "/data/logs/ch1/ca7".
			String caDir = new StringBuilder().append(info.getChId()).append("/").append(info.getCaId()).toString();
			if (caDir != null && caDir.length() > 0 && sshFilePath != null) {
				sshFilePath += ((sshFilePath.endsWith("/")) ? "" : "/") + caDir;
				sshTmpFilePath += ((sshTmpFilePath.endsWith("/")) ? "" : "/") + caDir;
			}
			
			acc = sshLocation.getTelnetAccount();
			
			if (acc != null) {
				// Outside gzip mode no connection is made, but updateOnInit still prepares the
				// local temp file name.
				if (isGzipMode()) {
					sshMedia = (TelShManager)MediaManager.newInstace().getMediaByAccount(acc);				
	
					if (sshMedia != null) {
						sshMedia.setAccount(acc);
						sshMedia.connect();
						
						if (!sshMedia.isConnected()) {
							initResult.setStatus(2);
							initResult.addMessage("Failed to connect to " + sshMedia.getAccount().getAccountName());
							if (sshMedia.getLastErrorMessage() != null) {
								initResult.addMessage(sshMedia.getLastErrorMessage());
							}
							return initResult;
						}
						// The target directory is created when missing; an existing directory
						// without write permission ends init with status 2.
						SSHFilePermissionsRequest existsRequest = new SSHFilePermissionsRequest(sshFilePath);
						existsRequest.setCheckWritePermissions(true);
						SSHFilePermissionsResult existsResult = sshMedia.checkDirectoryPermissions(existsRequest);
						if (existsResult == null || !existsResult.exists()) {
							SSHFilePermissionsResult mkdirsResult = sshMedia.mkDirs(sshFilePath);
						
							if (mkdirsResult == null || mkdirsResult.isError()) {
								initResult.setStatus(2);
								initResult.addMessage("Failed to create directory " + sshFilePath);
								if (sshMedia.getLastErrorMessage() != null) {
									initResult.addMessage(sshMedia.getLastErrorMessage());
								}
								if (mkdirsResult != null && mkdirsResult.getMessage() != null) {
									initResult.addMessage(mkdirsResult.getMessage());
								}
								return initResult;
							}
						} else if (!existsResult.canWrite()) {
							initResult.setStatus(2);
							initResult.addMessage("Missing write permissions for " + sshFilePath);
							return initResult;
						}
						
						// Templates come from the SSH utility's properties, with the literal
						// defaults used when a property is absent.
						gzipCmd = sshMedia.getSshUtil().getProperty("gzipCommand", "gzip " + PATH_PLACEHOLDER);
						gunzipCmd = sshMedia.getSshUtil().getProperty("gunzipCommand", "gunzip " + PATH_PLACEHOLDER);
						gunzipToFileCmd = sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.gunzipToFileCmd", "gunzip -c " + SOURCE_FILE_PLACEHOLDER + " >> " + TARGET_FILE_PLACEHOLDER);
						
						echoCmd = sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.echoCmd", "echo " + TEXT_PLACEHOLDER + " >> " + TARGET_FILE_PLACEHOLDER);
						
						catCmd = sshMedia.getSshUtil().getProperty("logCollection.sshPacketWriter.catCmd", "cat " + SOURCE_FILE_PLACEHOLDER + " >> " + TARGET_FILE_PLACEHOLDER);
					}
				}
				updateOnInit(info);
			}
		}
		
		return initResult;
	}

	
	@Override
	protected void updateOnInit(WriterInfo info) {
		if (info != null) {
			String caId = info.getCaId();
			String chId = info.getChId();
			
			if (caId != null && caId.length() > 0 && chId != null && chId.length() > 0) {
				localTmpFilePath = Configuration.ZALMERIO_TEMP_PATH + "collection/";
				// For chId "ch1" and caId "ca7" the temp file is "ch1_ca7.log.gz"; the remote
				// commands address the uploaded copy by this same name.
				localTmpFileName = chId + "_" + caId + ".log.gz";
				sshTmpFileName = localTmpFileName;
				
				file = new File(localTmpFilePath, localTmpFileName);
			}
		}
	}
	
	@Override
	public PacketWriterMetaData update(WriterInfo info) throws PacketWriterException {
			FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();
			String newFilePath = null;
			String newFileName = null;
			FileLocationInfoQuery query = null;
	
			HashMap writersMetaData = info.getWritersMetaData();
			FileWriterInfo fwi = null;
			if (info instanceof FileWriterInfo && useDynamicPattern()) {
				fwi = (FileWriterInfo)info;
				query = fwi.getFileLocInfoQuery();
				
				FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();			
				// The sequence advances only when the query asks for it, the name pattern uses
				// fileSeqId, and there is no rotation policy, a forced rotation or no sequence
				// yet; from -1 the first call yields 0.
				if (query.isIncreaseSeq() && locationInfo.usesFileLocationInfoPattern("fileSeqId") &&
						(rotationPolicy == null || query.isForceRotation() || currSeqId == -1)) {
					query.setSeq(++currSeqId);
				} else {
					query.setSeq(currSeqId);
				}
				boolean updateFromMetaData = false;
				// Resuming the initial target takes the path and name stored in the metadata,
				// together with the stored metadata object for this writer.
				if (isWriteToInitialTarget() && writersMetaData != null && !writersMetaData.isEmpty() && info.isReadMetaData()) {
					MetaDataFileWrapper mdfw = updateFileFromMetaData(writersMetaData);
					newFilePath = mdfw != null ? mdfw.path : null;
					newFileName = mdfw != null ? mdfw.fileName : null;
					updateFromMetaData = newFileName != null;
					if (updateFromMetaData) {
						fileWriterMetaData = (FileWriterMetaData)writersMetaData.get(getWriterKey());
					}
				}
				// Otherwise the name is built from the location pattern, and the source and target
				// locations plus the current size are recorded in the returned metadata.
				if (!updateFromMetaData) {
					newFilePath = locationInfo.getPath();
					newFileName = locationInfo.getFileName(query);
					
					FileLocationInfo source = new FileLocationInfo();
					source.setPath(query.getDirPath());
					source.setFileNamePattern(query.getFileName());
					
					FileLocationInfo target = new FileLocationInfo();
					target.setPath(newFilePath);
					target.setFileNamePattern(newFileName);
					if (fileWriterMetaData == null) {
						fileWriterMetaData = new FileWriterMetaData();
					}
					fileWriterMetaData.setSource(source);
					fileWriterMetaData.setTarget(target);
					fileWriterMetaData.setFileSize(fileSize);
				}
			}
	
						
			// Pending data for the previous target is committed before switching names; on the
			// first call sshFileName is null, so nothing is committed.
			if (newFileName != null && (sshFileName == null || !sshFileName.equals(newFileName))) {
				if (sshFileName != null) {
					try {
						commit0();
					} catch (Exception e) {
						throw new PacketWriterException(e);
					}
				}
				sshFileName = newFileName;
			}
			lastFileWriterInfo = fwi;
			// Recreates the local temp file empty and zeroes fileSize, whether or not a commit ran
			// above.
			resetTmpFile();
			return fileWriterMetaData;
	}
	
	@Override
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		if (info == null) {
			return new PacketWriterStatus(getWriterKey(), 1);
		}
		
		super.updateWritersMetaData(info);
		// In gzip mode the metadata update also pushes the buffered data; status 2 is returned
		// when that commit throws, otherwise 1.
		if (isGzipMode()) {
			try {
				commit0();
			} catch (Exception e) {
				log.error("Failed to write data over SSH", e);
				return new PacketWriterStatus(getWriterKey(), 2);
			}
			return new PacketWriterStatus(getWriterKey(), 1);
		}
		return new PacketWriterStatus(getWriterKey(), 1);
	}

	@Override
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		// writePacket always returns null.
		byte[] bytes = getBytesToWrite(dataPacket);
		if (bytes != null) {
			try {
				gzos.write(bytes);
			} catch (IOException e) {
				PacketWriterException pwe = new PacketWriterException(e.getMessage(), e);
				throw pwe;
			}
			// Counts uncompressed bytes, so commit() compares the data written before deflation
			// with commitFileSize.
			fileSize += bytes.length;
		}
		return null;
	}


	@Override
	public boolean commit() throws Exception {
		boolean committed = false;
		
		long fs = getFileSize();
		// Below commitFileSize nothing is sent and false is returned; an SQLException is logged
		// and swallowed, while other exceptions propagate.
		if (fs >= commitFileSize) {
			try {
				committed = commit0();
			} catch (SQLException e) {
				log.error("Failed to write collected data",e);
			}
		} 
				
		return committed;
	}
	
	public boolean commit0() throws Exception { 
		boolean isCon = sshMedia != null && sshMedia.isConnected();
		if (!isCon) {
			return false;
		}
		
		// Closing writes the gzip trailer, so the uploaded file is a complete gzip member.
		closeTmpStream();
		
		// upload the local temp file, append it to the remote target, then delete the remote temp copy
		if (file.exists()) {
			sshMedia.send(sshMedia.getAccount(), file, sshTmpFilePath);
		
			// For example, with temp "/data/logs/ch1/ca7/ch1_ca7.log.gz" and target "app.log", the
			// plain mode runs "gunzip -c /data/logs/ch1/ca7/ch1_ca7.log.gz >>
			// /data/logs/ch1/ca7/app.log".
			String cmd = 
				isCompressed() ? catCmd : gunzipToFileCmd;
			cmd = updateCmd(cmd);			
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
			
			cmd = createDeleteCmd();
			sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
		}
		
		// Starts a new empty temp file only after the data has been appended remotely.
		resetTmpFile();
		// Returns -1 when the target is not listed, which never reaches a positive maxFileSize.
		long sshFileSize = getCurrentSSHFileSize();
		if (maxFileSize > 0 && sshFileSize >= maxFileSize && lastFileWriterInfo != null) {
			FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
			q.setForceRotation(true);
			String prevFileName = sshFileName;
			// Cleared so update switches the target name without committing again; the data is
			// already uploaded.
			sshFileName = null;
			update(lastFileWriterInfo);
			if (sshFileName == null) {
				sshFileName = prevFileName;
			}
		}
		return true;
	}
	
	/**
	 * Lists sshFilePath and returns the size of the first entry whose name exactly equals
	 * sshFileName, or -1.
	 */
	protected long getCurrentSSHFileSize() {
		XFileInfo[] files = sshMedia.getList(sshFilePath, 0);
		long size = -1;
		if (files != null) {
			for (int i = 0 ; i < files.length; i++) {
				if (files[i].getName().equals(sshFileName)) {
					size = files[i].getSize();
					return size;
				}
			}
		}
		return size;
		
	}
	/**
	 * When the temp path or name is missing, the template is returned with its placeholders
	 * untouched.
	 */
	protected String updateCmd(String cmd) {
		if (sshTmpFilePath != null && sshTmpFileName != null && sshTmpFileName.length() > 0) {
			String sshTmpFileFullPath = sshTmpFileName;
			if (sshTmpFilePath.endsWith("/")) {
				sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
			} else {
				sshTmpFileFullPath = sshTmpFilePath + "/" + sshTmpFileFullPath;
			}  
			
			String sshFileFullPath = sshFileName;
			if (sshFilePath.endsWith("/")) {
				sshFileFullPath = sshFilePath + sshFileFullPath;
			} else {
				sshFileFullPath = sshFilePath + "/" + sshFileFullPath;
			}
			
			return updateCmdsSourceTaraget(cmd, sshTmpFileFullPath, sshFileFullPath);
		}
		return cmd;
	}
	
	protected String updateCmdsSourceTaraget(String cmd, String source, String target) {
		if (cmd != null) {
			cmd = ZalmerioUtil.replaceAll(cmd, SOURCE_FILE_PLACEHOLDER, source);
			cmd = ZalmerioUtil.replaceAll(cmd, TARGET_FILE_PLACEHOLDER, target);
		}
		return cmd;
	}
	
	protected String updateCmdsPath(String cmd, String path) {
		if (cmd != null) {
			cmd = ZalmerioUtil.replaceAll(cmd, PATH_PLACEHOLDER, path);
		}
		return cmd;
	}

	public String createDeleteCmd() {
		if (sshTmpFilePath != null && sshTmpFileName != null && sshTmpFileName.length() > 0) {
			String sshTmpFileFullPath = sshTmpFileName;
			if (sshTmpFilePath.endsWith("/")) {
				sshTmpFileFullPath = sshTmpFilePath + sshTmpFileFullPath;
			} else {
				sshTmpFileFullPath = sshTmpFilePath + "/" + sshTmpFileFullPath;
			}  
			return sshMedia.getSshUtil().constructDeleteFileCommand(sshTmpFileFullPath);
		}
		return null;
	}
	
	/**
	 * If the parent directory cannot be created, the method returns with the old, already closed
	 * stream still in gzos.
	 */
	protected void resetTmpFile() {
		closeTmpStream();

		if (file != null) {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				if (!parent.mkdirs()) {
					log.error("Failed to create directory " + parent.getPath());
					return;
				}
			}
			try {
				FileUtil.deleteFile(file);
				setFileSize(0);
				gzos = new GZIPOutputStream(new FileOutputStream(file));
			} catch (IOException e) {
				log.error("Failed to reset temp file " + file.getName());
			}
		}
	}
	
	/**
	 * gzos is not cleared here; resetTmpFile replaces it with a new stream.
	 */
	public void closeTmpStream() {
		try {
			if (gzos != null) {
				gzos.flush();
				gzos.close();
			}
		} catch (IOException e) {
			log.error("Failed to close file " +file.getName(), e);
		}
	}
	
	@Override
	public void close() {
		try {
			// Close commits whatever is buffered regardless of commitFileSize; errors are logged,
			// and the stream and connection are closed in any case.
			if (isGzipMode()) {
				commit0();
				if (isCompressed()) {
					rezip();
				}
			}
		} catch (Exception e) {
			log.error("Failed to write data over SSH", e);
		} finally {
			closeTmpStream();
			if (sshMedia != null) {
				sshMedia.close();
			}
		}
	}
	
	/**
	 * Repeated cat appends leave the target as several concatenated gzip members; gunzip then gzip
	 * rewrites it as one, e.g. "app.log.gz" to "app.log" and back to "app.log.gz".
	 */
	protected void rezip() throws Exception {
		String sshFileFullPath = sshFileName;
		if (sshFilePath.endsWith("/")) {
			sshFileFullPath = sshFilePath + sshFileFullPath;
		} else {
			sshFileFullPath = sshFilePath + "/" + sshFileFullPath;
		}
		
		String sshFileFullPathUnzipped = sshFileFullPath;
		// The unzipped name drops the final ".gz", which is the name the gunzip command leaves
		// behind.
		if (sshFileFullPathUnzipped != null && sshFileFullPathUnzipped.endsWith(".gz")) {
			int index = sshFileFullPathUnzipped.lastIndexOf(".gz");
			sshFileFullPathUnzipped = sshFileFullPathUnzipped.substring(0, index);
		}
		
		String cmd = gunzipCmd;
		cmd = updateCmdsPath(cmd, sshFileFullPath);
		sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
		
		cmd = gzipCmd;
		cmd = updateCmdsPath(cmd, sshFileFullPathUnzipped);
		sshMedia.executeSynchronizedGlobalSessionCommand(cmd, true);
	}
	
	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute("compressed", String.valueOf(isCompressed()));
		return elem;
	}
	
	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		// The compressed flag defaults to false when the attribute is absent.
		setCompressed(XMLUtil.getAttribute(elem, "compressed", false));
	}
	
	@Override
	public String getType() {
		return SSH_PACKET_WRITER_TYPE;
	}
	
	protected boolean isGzipMode() {
		if (appendMode != null && appendMode.equals(GZIP_MODE)) {
			return true;
		}
		return false;
	}
	
	protected boolean isEchoMode() {
		if (appendMode != null && appendMode.equals(ECHO_MODE)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Returns the inherited file location only when it is an SSHLocationInfo, otherwise null.
	 */
	public SSHLocationInfo getSshLocationInfo() {
		 FileLocationInfo fli = super.getFileLocationInfo();
		 if (fli != null && fli instanceof SSHLocationInfo) {
		   return (SSHLocationInfo)fli;
		 }
		 return null;
	}

	@Override
	public LocationInfo getLocationInfo() {
		return (LocationInfo)getSshLocationInfo();
	}
	
	public void setLocationInfo(SSHLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}
	

}
