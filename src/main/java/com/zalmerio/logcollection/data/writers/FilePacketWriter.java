/*
 * Writes data packets into local files and keeps the file metadata needed to resume or verify
 * them: the target file, its size and a running checksum. init reads the size limit and, for a
 * fixed location, the target file. For a dynamic file name pattern, each update call resolves the
 * target from the incoming writer info, can check an earlier file against its stored checksum, and
 * reopens the stream when the target changes. writePacket frames the bytes, feeds them to the
 * digest and writes them, first calling update again when the size limit is reached. Older log
 * files in the target directory can be gzip-compressed when the target switches.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.FileLocationInfoWrapper;
import com.zalmerio.logcollection.locations.LocationInfo;
import com.zalmerio.logcollection.locations.LocationInfoWrapper;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;
import com.zalmerio.logcollection.locations.files.FileLocations;
import com.zalmerio.logcollection.locations.files.FileRotationPolicy;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Uses at most one stream per target: a RandomAccessFile in append mode or a FileOutputStream
 * otherwise, and writePacket tries fos first. The fields file, fileSize, currSeqId, streamStatus
 * and messageDigest are shared across init, update and writePacket, so calls on one instance must
 * not interleave.
 */
public class FilePacketWriter extends PacketWriter implements Cloneable {
	public static final String FILE_PACKET_WRITER_TYPE = "FilePacketWriter";
	public static final String DIR_PATH_ATT = "dir";
	public static final String FILE_NAME = "fileName";
	public static final String APPEND_ATT = "append";
	public static final String ADD_LINE_FEED_ATT = "addLineFeed";
	public static final String ADD_PACKET_DELIMITER_ATT = "addPacketDelimiter";
	public static final String WRITE_TO_INITIAL_TARGET = "writeToInitialTarget";
	public static final String COMPRESSED_ATT = "compressed";
	public static final String CURR_SEQ_ID_INFO = "currSeqId";
	/**
	 * Written both before and after the packet bytes when delimiters are enabled, so one framed
	 * packet grows by twice this string's byte length.
	 */
	public static final String PACKET_DELIMITER = "@XPLG@";
	/**
	 * compressFile turns name.log into name.log.gz, writing it first as name.log.gz.tmp.
	 */
	public static final String COMPRESSED_FILE_SUFFIX = ".log.gz";
	/**
	 * Added to the source while it is compressed (name.log.tmp) and to the gzip until it is
	 * complete.
	 */
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	/**
	 * Values of streamStatus. NA means no stream was opened yet; update reopens a target whose
	 * stream is CLOSED even when the file is unchanged.
	 */
	protected static final int STREAM_STATUS_NA = 0;
	protected static final int STREAM_OPEN = 1;
	protected static final int STREAM_CLOSED = 2;
		
	// path
	protected File file;
	/**
	 * Target before the latest switch in update. getLocationInfoWrapper reports the current file
	 * only while it differs from this one.
	 */
	protected File prevFile = null;
	
	protected boolean append = true;
	protected RandomAccessFile raf;
	protected FileOutputStream fos;
	protected boolean addLineFeed = false;
	protected boolean addPacketDelimiter = false;
	
	/** when false, no packet delimiter is added even if addPacketDelimiter is set */	
	protected boolean canAddPacketDelimiter = true;
	
	protected long rotationInterval = -1;
	protected FileLocationInfo locationInfo;
	
	/**
	 * -1 means no sequence has been assigned yet. Because update pre-increments, the first
	 * sequence used is 0. The value survives restarts through getWriterInfoKey and
	 * initFromInfoKey.
	 */
	protected int currSeqId = -1; 
	
	protected boolean writeToInitialTarget = true;
	/**
	 * Bytes counted for the current target. It starts at the file's length, is capped at the
	 * recorded metadata size when resuming, and grows by each framed packet. writePacket compares
	 * it with maxFileSize.
	 */
	protected long fileSize = 0;
	/**
	 * Zero or less disables size rotation in writePacket.
	 */
	protected long maxFileSize = 0;
	
	// writer info of the last update, used to rotate the file on size limit
	protected FileWriterInfo lastFileWriterInfo = null;
	
	protected boolean compressed = false;
	protected long compressionInterval = -1;
	
	/** status of the underlying stream */
	protected int streamStatus = STREAM_STATUS_NA;	

	/**
	 * Every return hands back the same status with code 1. When no location is configured, only
	 * the digest is set up.
	 */
	public PacketWriterStatus init(WriterInfo info) {
		PacketWriterStatus initResult = new PacketWriterStatus(getWriterKey(), 1); 
		String dirPath = null;
		
		initMessageDigest();

		if (locationInfo == null) {
			return initResult;
		}
		
		// Runs before locationInfo.init so that init sees the path already extended by the channel
		// and source ids.
		updateOnInit(info);
		
		locationInfo.init();
			
		FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy();
		// Only a size-based policy sets a limit. A compressed writer that also rotates by date
		// uses the fixed automatic size constants instead of the policy's size. For example, a
		// policy of 10 with unit MB becomes the equivalent byte count through getSizeInBytes.
		if (rotationPolicy != null && rotationPolicy.isSizeRotation()) {
			if (isCompressed() && rotationPolicy.isDateRotation()) {
				this.maxFileSize = ZalmerioUtil.getSizeInBytes(FileRotationPolicy.AUTO_ROTATION_SIZE_FOR_COMPRESSED_FILES, 
						FileRotationPolicy.AUTO_ROTATION_SIZE_UNIT_FOR_COMPRESSED_FILES);
			} else {
				this.maxFileSize = ZalmerioUtil.getSizeInBytes(rotationPolicy.getFileSize(), rotationPolicy.getFileSizeUnit());
			}
		}

		// will create file when first packet will be received
		if (useDynamicPattern()) {
			return initResult;
		}
		
		String fileName = locationInfo.getFileName();
		dirPath = locationInfo.getPath();
		
		if (dirPath != null) {
			this.file = new File(dirPath, fileName);
		} else {
			this.file = new File(fileName);
		}

		if (this.file != null) {
			// File.length returns 0 for a missing file, so a new target starts at size zero.
			fileSize = this.file.length();
		}
		
		updateStreams(dirPath);
		
		return initResult;
	}
	
	/**
	 * Narrows the configured path to a subdirectory per channel and source. For example,
	 * "/data/logs" with chId "c1" and caId "a2" becomes "/data/logs/c1/a2", and "C:\logs\" becomes
	 * "C:\logs\c1\a2". Nothing changes unless both ids are non-empty and a path exists.
	 */
	protected void updateOnInit(WriterInfo info) {
		if (info != null  && locationInfo != null) {
			String caId = info.getCaId();
			String chId = info.getChId();
			if ((caId != null && caId.length() > 0) && (chId != null && chId.length() > 0)) {
				String path = locationInfo.getPath();
				if (path == null) {
					return;
				}
				String sep = null;
				// The separator follows the style already in the path: "/" if it contains any
				// forward slash, otherwise a backslash.
				if (path.indexOf("/") != -1) {
					sep = "/";
				} else {
					sep = "\\";
				}
				
				String basePath = path;
				if (path.endsWith("/") || path.endsWith("\\")) {
					path += chId + sep + caId;
				} else {
					path += sep + chId + sep + caId;					
				}
				// Ids containing ".." or similar could canonicalize outside the base path. In that
				// case the path is left unchanged and an error is logged.
				if (!isWithinDir(new File(basePath), new File(path))) {
					log.error("Path " + path + " is outside of directory " + basePath);
					return;
				}
				locationInfo.setPath(path);				
			}
		}
	}
	
	/**
	 * resolves the target file, creates streams when the target changes and returns the writer meta data.
	 * */
	public PacketWriterMetaData update(WriterInfo info) throws PacketWriterException {
		FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();
		File newFile = null;
		File orgFile = null;
		// -1 means the metadata carries no recorded size, which disables seeking and cropping in
		// updateStreams.
		long mdFileSize = -1;
		String dirPath = null;
		FileLocationInfoQuery query = null;
		
		/**
		 * information related to originator of packet or to catcher flow
		 * */
		HashMap writersMetaData = info != null ? info.getWritersMetaData() : null;
		
		/** target file to be written (if exists) should be updated */
		String fileChecksum = null;
		MetaDataFileWrapper mdfw = null;
		String fn = null;
		String p = null;

		// Metadata stored under this writer's key names the file written last time. A recorded
		// file that canonicalizes outside the configured base directory is ignored, as if no name
		// were recorded.
		if (writersMetaData != null && !writersMetaData.isEmpty()) {
			mdfw = updateFileFromMetaData(writersMetaData);
			fn = mdfw.fileName;
			p = mdfw.path;

			if (fn != null) {
				String baseDir = locationInfo != null ? locationInfo.getPath() : null;
				File mdFile = p != null ? new File(p, fn) : new File(fn);
				if (baseDir != null && baseDir.length() > 0 && !isWithinDir(new File(baseDir), mdFile)) {
					log.error("File " + mdFile.getPath() + " is outside of directory " + baseDir);
					fn = null;
					p = null;
				}
			}

			if (fn != null) {
				if (p != null) {
					orgFile = new File(p, fn);
				} else {
					orgFile = new File(fn);
				}
			}
			mdFileSize = mdfw.size;
		}
		FileWriterInfo fwi = null;
		// Only a FileWriterInfo with a dynamic pattern resolves a new target here. Otherwise
		// newFile stays null and the current stream is kept.
		if (info != null && info instanceof FileWriterInfo) {
			if (useDynamicPattern()) {
				fwi = (FileWriterInfo)info;
				
				if (fwi != null) {
					query = fwi.getFileLocInfoQuery();
				}
				
				FileRotationPolicy rotationPolicy = locationInfo.getRotationPolicy(); 
				
				// The sequence advances only when the query asks for it, the pattern uses
				// fileSeqId, and either there is no rotation policy, rotation is forced or no
				// sequence exists yet. Example: currSeqId -1 with increase set gives seq 0. A
				// later unforced call under a rotation policy keeps 0.
				if (query.isIncreaseSeq() && locationInfo.usesFileLocationInfoPattern("fileSeqId")
						&& (rotationPolicy == null || query.isForceRotation() || currSeqId == -1)) {
					query.setSeq(++currSeqId);
				} else {
					query.setSeq(currSeqId);
				}
				
				boolean updateFromMetaData = false;
				
				// Resumes the recorded file instead of a freshly named one. The stored metadata
				// object becomes the result, so its checksum and fields carry over.
				if (isWriteToInitialTarget() && (writersMetaData != null) && !writersMetaData.isEmpty() &&
						info.isReadMetaData()) {
					
					if (fn != null) {
						if (p != null) {
							newFile = new File(p, fn);
						} else {
							newFile = new File(fn);
						}
					}
					
					if (newFile != null) {
						updateFromMetaData = true;
						dirPath = newFile.getParentFile().getPath();
					}

					if (updateFromMetaData) {
						fileWriterMetaData = (FileWriterMetaData)writersMetaData.get(getWriterKey());
					} 
				}
				
				// Builds the name from the pattern and the query. A failed mkdirs is only logged
				// at debug level; opening the stream later reports the failure.
				if (!updateFromMetaData) {
					String fileName = locationInfo.getFileName(query);
					dirPath = locationInfo.getPath();
					
					if (dirPath != null) {
						newFile = new File(dirPath, fileName);
					} else {
						newFile = new File(fileName);
					}
					File dir = newFile.getParentFile();
					if (!dir.exists()) {
						if (!dir.mkdirs()) {
							if (log.isDebugEnabled()) {
								log.debug("Failed to create parent directories for file " + fileName);
							}
						}
					}
					
					// A freshly resolved file starts a new checksum, so earlier bytes must not
					// leak into it.
					if (messageDigest != null) {
						messageDigest.reset();
					}

					// Source records where the packet came from (query directory and name). Target
					// records the resolved file, and the size is its current length, 0 if absent.
					FileLocationInfo source = new FileLocationInfo();
					source.setPath(query.getDirPath());
					source.setFileNamePattern(query.getFileName());
					
					FileLocationInfo target = new FileLocationInfo();
					long fileSize = newFile.length();
					target.setPath(newFile.getParentFile().getAbsolutePath());
					target.setFileNamePattern(fileName);
					if (fileWriterMetaData == null) {
						fileWriterMetaData = new FileWriterMetaData();
					}
					
					fileWriterMetaData.setSource(source);
					fileWriterMetaData.setTarget(target);
					fileWriterMetaData.setFileSize(fileSize);
					
				}
			}
		}

		// The recorded file is the one about to be written: it is either set aside or verified
		// against its stored checksum.
		if (orgFile != null && newFile != null && orgFile.getAbsolutePath().equals(newFile.getAbsolutePath()) &&
				orgFile.getName().equals(newFile.getName())) {
			// when it's enquired to use new file, we rename existing file, thus it will not be tried next time.
			if (query.isUnusePreviousFile()) {
				// Moves the file aside under a CSError-marked name so it is not resolved again.
				// The previous metadata keeps that new name plus the checksum stored for the old
				// file, and is attached to the result.
				String fileName = renameFile(orgFile.getName());
				File tmp = new File(orgFile.getParentFile(), fileName);
				if (orgFile.exists()) {
					try {
						if (tmp.exists()) {
							FileUtil.deleteFile(orgFile);
						}
						FileUtil.rename(orgFile, tmp);
					} catch (Exception e) {
						log.error("Failed to rename file " + tmp, e);
					}
				}
		
				FileWriterMetaData previousMetaData = createPrevMetaData(fileWriterMetaData, fileName);
				FileWriterMetaData md = writersMetaData != null ? (FileWriterMetaData)writersMetaData.get(getWriterKey()) : null;
				if (md != null) {
					previousMetaData.setCheckSum(md.getCheckSum());
				}
				
				fileWriterMetaData.setPreviousMetaData(previousMetaData);
			}
			
			if (!query.isUnusePreviousFile() && messageDigest != null) {
				// Feeds the file's first mdFileSize bytes into the writer's own digest. Later
				// packets therefore continue the same checksum that was stored.
				fileChecksum = updateMessageDigestFromFile(orgFile, mdFileSize, messageDigest);
				
				FileWriterMetaData md = writersMetaData != null ? (FileWriterMetaData)writersMetaData.get(getWriterKey()) : null;
				
				if (md != null) {
					String mdChecksum = md.getCheckSum();

					// A mismatch means exactly one checksum is null or the two strings differ. It
					// fails the update with code 2 unless the security manager holds an entry for
					// chId concatenated with caId.
					if ((fileChecksum == null && mdChecksum != null) ||
							(fileChecksum != null && mdChecksum == null) ||
							(fileChecksum != null && !fileChecksum.equals(mdChecksum))) {
						
						boolean throwException  = true;
						
						String cuId = info.getChId();
						String caId = info.getCaId();
						// check whether cu is enquired to ignore checksums from it
						if (cuId != null && caId != null) {
							LogCollectionSecurityManager securityMgr = LogCollectionManager.getInstance().getSystemMgr().getSecurityManager();
							String csIdToIgnore = securityMgr.removeCuChecksumToIgnore(cuId + caId);

							if (csIdToIgnore != null) {
								throwException = false; 
							}
						}
						
						if (throwException) {
							throw new PacketWriterException("Wrong checksum for file " + orgFile.getPath(), 2);
						}
					}
				}
			}
		}
		
		// Switches streams when the target changes or the old stream was closed, and closes the
		// old stream only if it is not already closed.
		if (newFile != null && (file == null || !file.equals(newFile) || streamClosed())) {
			if (!streamClosed()) {
				close();
			}
			
			// Compression runs when there is no recorded file or the recorded file differs from
			// the new one in both path and name. Every file ending in "log" in the new directory
			// is compressed, and the resulting map is attached to the returned metadata.
			if (isCompressed() && (orgFile == null || (newFile != null &&
				!orgFile.getAbsolutePath().equals(newFile.getAbsolutePath()) && !orgFile.getName().equals(newFile.getName())))) {
				HashMap compressedFilesMdMap = compressFiles(newFile.getParentFile());
				fileWriterMetaData.setWritersMetaData(compressedFilesMdMap);
			} 

			prevFile = file;
			file = newFile;
			fileSize = file.length();
			
			boolean writeToMdFile = orgFile != null && orgFile.getAbsolutePath().equals(file.getAbsolutePath());

			// When resuming the recorded file, bytes past the recorded size are to be overwritten.
			// For example, a 1200-byte file with 1000 recorded gives fileSize 1000.
			if (mdFileSize > -1 && fileSize > mdFileSize && writeToMdFile) {
				fileSize = mdFileSize;
			}
			
			updateStreams(dirPath, orgFile, mdFileSize);
		} 

		// Overwritten on every call, including with null, so size rotation only follows the most
		// recent dynamic update.
		lastFileWriterInfo = fwi;
		
		return fileWriterMetaData;
	}
	
	/**
	 * An unknown algorithm is only logged, and messageDigest is left unchanged.
	 */
	protected void initMessageDigest() {
		if (checkSumAlgorithm != null && checkSumAlgorithm.length() > 0) {
			try {
				messageDigest = MessageDigest.getInstance(checkSumAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				log.error("Erroneuous check sum algorithm " + checkSumAlgorithm, e);
			}
		}
	}
	
	protected void updateStreams(String dirPath) {
	}
	
	/**
	 * In append mode the file is opened for read and write, which creates it if missing. A
	 * non-empty file is positioned either at the recorded size or at its end. Otherwise
	 * FileOutputStream truncates the file. streamStatus becomes OPEN only if no IOException
	 * occurs.
	 */
	protected void updateStreams(String dirPath, File orgFile, long mdFileSize) {
			
		boolean writeToMdFile = orgFile != null && orgFile.getAbsolutePath().equals(this.file.getAbsolutePath());
		
		try {
			if (this.isAppend()) {
				this.raf = new RandomAccessFile(this.file, "rw");
				if (raf.length() > 0) {
					// Example: a 1500-byte file with 1000 recorded, resuming the same file, seeks
					// to 1000, so new packets overwrite the last 500 bytes.
					if (mdFileSize > -1 && mdFileSize <= raf.length() && writeToMdFile) {
						raf.seek(mdFileSize);
						if (log.isDebugEnabled()) {
							log.debug("writing to file " + this.file.getAbsolutePath() + " (length = " + raf.length() + ") at position " + mdFileSize);
						}
					} else {
						raf.seek(raf.length());
						if (log.isDebugEnabled()) {
							log.debug("writing to file " + this.file.getAbsolutePath() + " at end position " + raf.length());
						}
						
						// The recorded file differs from the target here. If it is longer than its
						// recorded size, it is cropped to that size, and the change is audited and
						// logged.
						if (mdFileSize > -1) {
							if (orgFile != null && orgFile.exists()) {
								if (orgFile.length() > mdFileSize) {
									FileUtil.cropFile(orgFile, mdFileSize);
									AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), 
											"CHANGE", "log collection", "LOG_COLLECTION", "cropping file " + orgFile.getAbsolutePath() + " to size " + mdFileSize);
									if (log.isDebugEnabled()) {
										log.debug("cropping file " + orgFile.getAbsolutePath() + " to size " + mdFileSize);
									}
								}
							}
						}
					}
				}
			} else {
				this.fos = new FileOutputStream(this.file);
			}
			
			setStreamStatus(STREAM_OPEN);
		} catch (IOException e) {
			log.error("Failed to init FileWriter for file " + this.file.getName(), e);			
		}		
	}

	/** updates the file size in the meta data of this writer */
	public PacketWriterStatus updateWritersMetaData(WriterInfo info) {
		if (info == null) {
			return new PacketWriterStatus(getWriterKey());
		}

		super.updateWritersMetaData(info);
				
		HashMap writersMetaData = info.getWritersMetaData();
		
		long length = -1;
		try {
			length = raf != null ? raf.length() : -1;  
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (writersMetaData != null && file != null) {
			PacketWriterMetaData md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
			if (md != null && md instanceof FileWriterMetaData) {
				((FileWriterMetaData)md).setFileSize(length);
				if (log.isDebugEnabled()) {
					log.debug("writing packet writer meta data " + md.getTarget() + 
							". file length = " + length + " and raf.length = " + length);
				}
			}
		}
		
		return new PacketWriterStatus(getWriterKey(), 1);
	}
	
	/**
	 * Updates the given digest in place and returns a hex string from a clone, so the caller's
	 * digest keeps accumulating. A length of 0 or less reads the whole file. Example: with length
	 * 10000 and two 8192-byte reads, the second read counts 16384 and is trimmed to 1808 bytes.
	 */
	protected String updateMessageDigestFromFile(File file, long length, MessageDigest digest) {
		String checksum = null;
		if (digest == null || file == null || !file.exists()) {
			return checksum;
		}
		
		FileInputStream fis = null;
		byte[] buffer = new byte[8192];
		int read = 0;
		long bytesRead = 0;
		try { 
			fis = new FileInputStream(file);
			boolean exit = false;

			while( (read = fis.read(buffer)) > 0) {
				bytesRead += read;
				
				if (length > 0 && bytesRead > length) {
					// crop excess byte in the end of file
					read -= (int)(bytesRead - length);
					exit = true;
				}
				
				digest.update(buffer, 0, read);
				if (exit) {
					break;
				}
			}  
			
			MessageDigest clonedMessageDigest = null;
			try {
				clonedMessageDigest = (MessageDigest)digest.clone();
			} catch (Exception e) {
				log.error("Failed to close message digest", e);
			}
			
			if (clonedMessageDigest != null) {
				byte[] md5sum = clonedMessageDigest.digest();
				// Signum 1 keeps the value positive. Leading zero bytes are dropped from the hex
				// text, so checksums are compared only as strings produced this way.
				BigInteger bigInt = new BigInteger(1, md5sum);
				checksum = bigInt.toString(16);		
			}
		} catch (IOException e) {
			log.error("Failed to process file " + file.getName() + " for MD5", e);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				log.error("Failed to close input stream for MD5 calculation", e);
			}
		}
		
		return checksum;
	}
	
	/**
	 * Carries the recorded target directory, name and size. The size is -1 when nothing is
	 * recorded.
	 */
	protected static class MetaDataFileWrapper {
		String path;
		String fileName;
		long size;
		
		public MetaDataFileWrapper(String path, String fileName, long size) {
			this.path = path;
			this.fileName = fileName;
			this.size = size;
		}
	}
	
	/**
	 * Fields stay null, with size -1, when the entry is missing, is not a FileWriterMetaData, or
	 * has no target.
	 */
	protected MetaDataFileWrapper updateFileFromMetaData(HashMap writersMetaData) {
		long size = -1;
		String fileName = null;
		String dirPath = null;
		if (writersMetaData != null) {
			PacketWriterMetaData md = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
			if (md != null && md instanceof FileWriterMetaData) {
				FileLocationInfo info = ((FileWriterMetaData)md).getFileLocationInfoTarget();  
				if (info != null) {
					fileName = info.getFileNamePattern();
					dirPath = info.getPath();
					size = ((FileWriterMetaData)md).getFileSize();
				}
			}
		} 

		return new MetaDataFileWrapper(dirPath, fileName, size);
	}

	/**
	 * Canonical forms resolve "..", and the walk starts at f itself, so f equal to base counts as
	 * within. An IOException during canonicalization yields false.
	 */
	private static boolean isWithinDir(File baseDir, File f) {
		try {
			File base = baseDir.getCanonicalFile();
			for (File parent = f.getCanonicalFile(); parent != null; parent = parent.getParentFile()) {
				if (parent.equals(base)) {
					return true;
				}
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	protected boolean useDynamicPattern() {
		if (locationInfo != null && locationInfo.useDynamicPattern()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns metadata only when this call rotated the file, otherwise null. A packet is never
	 * split, so a file can exceed maxFileSize by one packet.
	 */
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		PacketWriterMetaData md = null;
		
		if (dataPacket == null) {
			return null;
		}
		// rotate file. primary goal is to update messageDigest and write metadata in case of size rotation 
		if (maxFileSize > 0 && fileSize >= maxFileSize && lastFileWriterInfo != null) {
			updateWritersMetaData(lastFileWriterInfo);
		    HashMap writersMetaData = lastFileWriterInfo.getWritersMetaData();
			PacketWriterMetaData prevMd = (PacketWriterMetaData)writersMetaData.get(getWriterKey());
			FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
			q.setIncreaseSeq(true);
			q.setForceRotation(true);
			md = update(lastFileWriterInfo);
			if (md != null && prevMd != null) {
				md.setPreviousMetaData(prevMd);
			}
		}
		
		byte[] bytes = getBytesToWrite(dataPacket);
		if (bytes != null) {
			// The digest sees the framed bytes before the write, so a failed write still changes
			// the checksum.
			if (messageDigest != null && isWritePacketDataToMessageDigest()) {
				messageDigest.update(bytes);
			}

			try {
				if (fos != null) {
					fos.write(bytes);
				} else if (raf != null) {
					raf.write(bytes);
				}
			} catch (Exception e) {
				PacketWriterException pwe = new PacketWriterException(e.getMessage(), e); 
				throw pwe;
			}
			// Counts the framing bytes, so a delimiter or line feed counts toward the size limit.
			fileSize += bytes.length;
		}
		
		return md;
	}
	
	/**
	 * Example with both options on: "abc" becomes delimiter, "abc", delimiter, then "\n". If the
	 * packet already ends in "\n", the line-feed branch is skipped and the result is delimiter,
	 * "abc\n", delimiter with no trailing newline. An empty packet with line feeds on still gets
	 * the "\n". A null packet body returns null.
	 */
	protected byte[] getBytesToWrite(DataPacket dataPacket) {
		byte[] bytes = dataPacket.getBytes();

		if (bytes != null) {
			boolean packetDelimiterAdded = false;
			if (isAddLineFeed()) {
				if (bytes.length == 0 || (bytes[bytes.length - 1] != '\n')) {
					if (isAddPacketDelimiter() && isCanAddPacketDelimiter()) {
						// String.getBytes uses the platform default charset.
						byte[] delBytes = PACKET_DELIMITER.getBytes();
						byte[] tmp = new byte[bytes.length + 2 * delBytes.length];
						System.arraycopy(delBytes, 0, tmp, 0, delBytes.length);
						System.arraycopy(bytes, 0, tmp, delBytes.length, bytes.length);
						System.arraycopy(delBytes, 0, tmp, delBytes.length + bytes.length, delBytes.length);
						bytes = tmp;
						packetDelimiterAdded = true;
					} 
					byte[] tmp = new byte[bytes.length + 1];
					System.arraycopy(bytes, 0, tmp, 0, bytes.length);
					tmp[bytes.length] = '\n';
					bytes = tmp;
				}
			}
			
			if (isAddPacketDelimiter() && isCanAddPacketDelimiter() && !packetDelimiterAdded) {
				byte[] delBytes = PACKET_DELIMITER.getBytes();
				byte[] tmp = new byte[bytes.length + 2 * delBytes.length];
				System.arraycopy(delBytes, 0, tmp, 0, delBytes.length);
				System.arraycopy(bytes, 0, tmp, delBytes.length, bytes.length);
				System.arraycopy(delBytes, 0, tmp, delBytes.length + bytes.length, delBytes.length);
				bytes = tmp;
				packetDelimiterAdded = true;
			}
		}

		return bytes;		
	}
	
	/**
	 * Status becomes CLOSED only after a successful close, and the stream fields are not cleared.
	 */
	public void close() {
		try {
			if (fos != null) {
				fos.close();
				setStreamStatus(STREAM_CLOSED);
			} else if (raf != null) {
				raf.close();
				setStreamStatus(STREAM_CLOSED);
			}
		} catch (IOException e) {
			log.error("Failed to close file " + file.getName(), e);
		}
	}

	/**
	 * Defaults when an attribute is absent: append true, line feed false, delimiter false, write
	 * to initial target true, compressed false. The child LocationInfo element is instantiated by
	 * Configurator and must produce a FileLocationInfo.
	 */
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		this.setAppend(XMLUtil.getAttribute(elem, APPEND_ATT, true));
		this.setAddLineFeed(XMLUtil.getAttribute(elem, ADD_LINE_FEED_ATT, false));
		this.setAddPacketDelimiter(XMLUtil.getAttribute(elem, ADD_PACKET_DELIMITER_ATT, false));
		this.setWriteToInitialTarget(XMLUtil.getAttribute(elem, WRITE_TO_INITIAL_TARGET, true));
		this.setCompressed(XMLUtil.getAttribute(elem, COMPRESSED_ATT, false));
		
		Element e = XMLUtil.getFirstElementByTagName(elem, "LocationInfo");
		if (e != null) {
			this.locationInfo = (FileLocationInfo)Configurator.createInstance(e);
			if (locationInfo != null) {
				locationInfo.setConfiguration(e);
			}
		}
	}

	/**
	 * Writes the same attributes setConfiguration reads, so a configuration round-trips.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		
		elem.setAttribute(APPEND_ATT, String.valueOf(this.append));
		elem.setAttribute(ADD_LINE_FEED_ATT, String.valueOf(this.addLineFeed));
		elem.setAttribute(ADD_PACKET_DELIMITER_ATT, String.valueOf(this.addPacketDelimiter));
		elem.setAttribute(WRITE_TO_INITIAL_TARGET, String.valueOf(this.writeToInitialTarget));
		elem.setAttribute(COMPRESSED_ATT, String.valueOf(isCompressed()));
		
		if (locationInfo != null) {
			Element e = locationInfo.getConfiguration(doc);
			if (e != null) {
				elem.appendChild(e);
			}
		}
		
		return elem;
	}

	/**
	 * prevFile is not changed here, so the wrapper is returned on each call while the current file
	 * differs from prevFile, including when prevFile is null.
	 */
	public LocationInfoWrapper getLocationInfoWrapper() {
		if (this.file != null) {
			if (prevFile == null || !prevFile.equals(this.file)) {
				FileLocationInfoWrapper w = new FileLocationInfoWrapper();
				w.setAction("read");
				w.setLocationInfo(locationInfo);
				FileLocations fileLocs = new FileLocations();
				fileLocs.addFile(file);
				w.setLocations(fileLocs);
				return w;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Produces text such as "currSeqId=5", which initFromInfoKey parses back as a properties line.
	 */
	public String getWriterInfoKey() {
		return CURR_SEQ_ID_INFO + "=" + String.valueOf(currSeqId);
	}

	/**
	 * A missing or non-numeric value is logged and currSeqId is left as it was.
	 */
	public void initFromInfoKey(String key) {
		if (key != null) {
			Properties prop = new Properties();
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(key.getBytes());
				prop.load(in);
				String seqIdStr = prop.getProperty(CURR_SEQ_ID_INFO);
				if (seqIdStr != null) {
					currSeqId = Integer.parseInt(seqIdStr);
				}
			} catch (Exception e) {
				log.error("Failed to init from key " + key, e);
 			} finally {
 				try {
					in.close();
				} catch (IOException e) {}
			} 
 		}
	}
	
	/**
	 * Copies locationInfo separately so that path changes from updateOnInit in one copy do not
	 * alter the other.
	 */
	public Object clone() {
		FilePacketWriter writer = null;
		
		writer = (FilePacketWriter)super.clone();
		writer.locationInfo = (FileLocationInfo)this.locationInfo.clone();
		
		return writer;
	}

	/**
	 * Example: "FilePacketWriter:" followed by the location key. This string is the key for this
	 * writer's entry in every writers-metadata map.
	 */
	public String getWriterKey() {
		return this.getType() + ":" + (locationInfo != null ? locationInfo.getKey() : "");
	}

	public String getType() {
		return FILE_PACKET_WRITER_TYPE;
	}

	public boolean commit() throws Exception {
		// not implemented now
		return false;
	}
	
	/**
	 * Example: "app.log" becomes "app.CSError_" plus the current milliseconds plus ".log". A name
	 * without ".log" is returned unchanged.
	 */
	protected String renameFile(String fileName) {
		int index = fileName.lastIndexOf(".log");
		if (index != -1) {
			fileName = fileName.substring(0, index) + "." + "CSError" + "_" + System.currentTimeMillis() + ".log"; 
		}
		
		return fileName;
	}
	
	protected String getFileSuffix() {
		return "log";
	}
		
	/**
	 * Shares the source object but clones the target before renaming it, so the current metadata's
	 * target keeps its own name. A null input returns null.
	 */
	protected FileWriterMetaData createPrevMetaData(FileWriterMetaData fileWriterMetaData, String fileName) {
		if (fileWriterMetaData == null) {
			return null;
		}
		
		FileWriterMetaData prevMetaData = new FileWriterMetaData();
		prevMetaData.setSource(fileWriterMetaData.getSource());
		
		FileLocationInfo target = (FileLocationInfo)fileWriterMetaData.getTarget();
		if (target != null) {
			target = (FileLocationInfo)target.clone();
			target.setFileNamePattern(fileName);
			prevMetaData.setTarget(target);
		}
		
		return prevMetaData;
	}
	
	/**
	 * compresses each xxx.log file of the directory to xxx.log.gz and maps its previous path to the meta data of the compressed file
	 * @param dir - directory to compress files
	 * */
	protected HashMap compressFiles(File dir) {
		// An empty map is returned for a null or missing directory.
		HashMap compressedFiles = new HashMap<String, FileWriterMetaData>();
		
		if (dir == null || !dir.exists()) {
			return compressedFiles;
		}
		
		File[] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// The filter matches any name ending in "log", not only ".log", and it also
				// matches the file about to be opened if that file already exists.
				return name.endsWith("log");
			}			
		});
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File compressedFile = null;
				File file = files[i]; 
				String fileName = file.getName();

				compressedFile = compressFile(file, fileName);

				// Only successful compressions with a configured digest get an entry. Each entry
				// is keyed by the original file's full path and holds the gzip's location and
				// checksum.
				if (compressedFile != null && messageDigest != null) {
					// calculate checksum
					String compressedFileCheckSum = getChecksumForFile(compressedFile);
					
					FileWriterMetaData fileWriterMetaData = new FileWriterMetaData();
					
					FileLocationInfo prevTarget = new FileLocationInfo();
					prevTarget.setPath(file.getParentFile().getAbsolutePath());
					prevTarget.setFileNamePattern(fileName);

					FileLocationInfo target = new FileLocationInfo();
					target.setPath(compressedFile.getParentFile().getAbsolutePath());
					target.setFileNamePattern(compressedFile.getName());

					fileWriterMetaData.setTarget(target);
					fileWriterMetaData.setCheckSum(compressedFileCheckSum);

					compressedFiles.put(prevTarget.getFullPath(), fileWriterMetaData);
				} 
			}	
			
			return compressedFiles;
		}
		
		return compressedFiles;
	}

	/**
	 * A separate digest is used, so the writer's running checksum is untouched, and -1 makes it
	 * cover the whole file.
	 */
	protected String getChecksumForFile(File file) {
		MessageDigest messageDigest = null;
		if (checkSumAlgorithm != null && checkSumAlgorithm.length() > 0) {
			try {
				messageDigest = MessageDigest.getInstance(checkSumAlgorithm);
			} catch (NoSuchAlgorithmException e) {
				log.error("Erroneuous check sum algorithm " + checkSumAlgorithm, e);
				return null;
			}
		}
		updateMessageDigestFromFile(file, -1, messageDigest);
					
		byte[] checkSumBytes = messageDigest.digest();
		BigInteger bigInt = new BigInteger(1, checkSumBytes);
		return bigInt.toString(16);
	}
	
	/**
	 * renames xxx.log to xxx.log.tmp and compresses it to xxx.log.gz.tmp, which is renamed to xxx.log.gz when finished
	 * */
	protected File compressFile(File file, String fileName) {
		long lastModified = file.lastModified();
		int index = fileName.lastIndexOf(".log");
		if (index != -1) {
			fileName = fileName.substring(0, index);
		}
		String compressedFileName = fileName + FilePacketWriter.COMPRESSED_FILE_SUFFIX + FilePacketWriter.TEMP_FILE_SUFFIX;
		File target = new File(file.getParentFile(), compressedFileName);
		
		String tempFileName = file.getName() + TEMP_FILE_SUFFIX;
		File tempFile = new File(file.getParentFile(), tempFileName);
		// The rename moves the source out of the "log" name pattern while it is read. If the
		// rename fails, nothing is compressed and null is returned.
		if (!FileUtil.rename(file, tempFile)) {
			log.error("Failed to rename " + file.getAbsolutePath());
			return null;
		}
		
		List<File> createdGzips = new LinkedList<File>();
		
		FileInputStream fis = null;
		GZIPOutputStream gzos = null;
		boolean failed = false;
		File result = target;
		try {
			long bytesReadForCurrentGzip = 0;
			fis = new FileInputStream(tempFile);
			gzos = new GZIPOutputStream(new FileOutputStream(target));
			byte[] buf = new byte[1024];
			
			int len = 0;
			if (gzos != null && fis != null) {
				while ((len = fis.read(buf)) > 0) {
					gzos.write(buf, 0, len);
					bytesReadForCurrentGzip += len;
				}
				
				// Only a gzip that received bytes is renamed to its final name. An empty source
				// leaves the result as the .gz.tmp file.
				if (bytesReadForCurrentGzip > 0 && !createdGzips.contains(target)) {
					createdGzips.add(target);
				}
			}
		} catch (Exception e) {
			log.error("Failed to compress file " + file, e);
			failed = true;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Failed to close input stream " + (file != null ? file.getName() : ""), e);
				}
			}

			try {
				if (gzos != null) {
					gzos.close();
					// The gzip keeps the source's modification time.
					target.setLastModified(lastModified);
				}
				
				for (int i = 0; i < createdGzips.size(); i++) {
					File f = createdGzips.get(i);
					String fName = f.getName();
					if (fName == null || fName.indexOf(TEMP_FILE_SUFFIX) == -1) {
						continue;
					}
					fName = fName.substring(0, fName.indexOf(TEMP_FILE_SUFFIX));

					File nf = new File(f.getParentFile(), fName);
					if (nf.exists()) {
						FileUtil.deleteFile(nf);
					}
					FileUtil.rename(f, nf);
					
					// Each renamed gzip gets the source time plus i seconds; with the single entry
					// used here the offset is 0.
					nf.setLastModified(lastModified + i * 1000);
					result = nf;
				}
			} catch (IOException e) {
				log.error("Failed to close gzip output stream " + (target != null ? target.getName() : ""), e);
				failed = true;
				try {
					FileUtil.rename(tempFile, file);
					for (int i = 0; i < createdGzips.size(); i++) {
						File f = createdGzips.get(i);
						FileUtil.deleteFile(f);
					}
				} catch (IOException removeEx) {
					log.error("Failed to delete gzip output stream " + (target != null ? target.getName() : ""), e);
				}
			}
			
			if (tempFile != null && tempFile.exists()) {
				try {
					if (failed) {
						FileUtil.rename(tempFile, file);
						if (target.exists()) {
							FileUtil.deleteFile(target);
						}
					} else {
						FileUtil.deleteFile(tempFile);
					}
				} catch (IOException e) {
					log.error("Failed to remove file " + tempFile, e);
				}
			}
		}
		
		return failed ? null : result;
	}

	/**
	 * True only before any stream has been opened.
	 */
	protected boolean streamStatusNa() {
		if (streamStatus == STREAM_STATUS_NA) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean streamOpen() {
		if (streamStatus == STREAM_OPEN) {
			return true;
		} else {
			return false;
		}
	}
	
	protected boolean streamClosed() {
		if (streamStatus == STREAM_CLOSED) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Does not reopen streams or update fileSize.
	 */
	public void setFile(File file) {
		this.file = file;
	}

	public boolean isAddLineFeed() {
		return addLineFeed;
	}

	public void setAddLineFeed(boolean addLineFeed) {
		this.addLineFeed = addLineFeed;
	}

	public boolean isAddPacketDelimiter() {
		return addPacketDelimiter;
	}

	public void setAddPacketDelimiter(boolean addPacketDelimiter) {
		this.addPacketDelimiter = addPacketDelimiter;
	}

	public boolean isCanAddPacketDelimiter() {
		return canAddPacketDelimiter;
	}

	public void setCanAddPacketDelimiter(boolean canAddPacketDelimiter) {
		this.canAddPacketDelimiter = canAddPacketDelimiter;
	}

	public FileLocationInfo getFileLocationInfo() {
		return locationInfo;
	}

	public LocationInfo getLocationInfo() {
		return getFileLocationInfo();
	}

	public void setLocationInfo(FileLocationInfo locationInfo) {
		this.locationInfo = locationInfo;
	}

	public int getCurrSeqId() {
		return currSeqId;
	}

	public void setCurrSeqId(int currSeqId) {
		this.currSeqId = currSeqId;
	}

	public boolean isWriteToInitialTarget() {
		return writeToInitialTarget;
	}

	public void setWriteToInitialTarget(boolean writeToInitialTarget) {
		this.writeToInitialTarget = writeToInitialTarget;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Changes when the next writePacket rotates, since rotation compares this value with
	 * maxFileSize.
	 */
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public int getStreamStatus() {
		return streamStatus;
	}

	public void setStreamStatus(int streamStatus) {
		this.streamStatus = streamStatus;
	}
	
}
