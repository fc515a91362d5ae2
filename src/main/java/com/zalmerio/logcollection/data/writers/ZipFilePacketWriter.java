/*
 * Writes packet bytes into a compressed temporary file beside the target file, using gzip or zip
 * according to the target's suffix, and on close replaces the target with that temporary file.
 * updateStreams opens the output stream over the temporary file and, when appending to an existing
 * target, also an input stream over the target. The first writePacket call copies that old content
 * through readIS, so new bytes follow it. Before writing, writePacket asks for rotation once the
 * tracked size reaches maxFileSize, and getChecksum closes the writer before digesting the
 * finished file.
 */
package com.zalmerio.logcollection.data.writers;

import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.locations.files.FileLocationInfoQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import zalmerio.eye.util.FileUtil;

/**
 * Zip file packet writer
 */

public class ZipFilePacketWriter extends FilePacketWriter{
	/**
	 * Value returned by getType.
	 */
	public static final String ZIP_FILE_PACKET_WRITER_TYPE = "ZipFilePacketWriter";
	
	public static final String GZIP_FILE_SUFFIX = ".gz";
	public static final String ZIP_FILE_SUFFIX = ".zip";	
	
	/**
	 * Replaces a .gz or .zip suffix when naming the temporary file, so "app.log.gz" becomes
	 * "app.log.tmp" and "app.log" becomes "app.log.tmp".
	 */
	public static final String TEMP_ZIP_FILE_SUFFIX = ".tmp";
	
	public static final String GZIP_FORMAT = "gzip";
	public static final String ZIP_FORMAT = "zip";
	
	/**
	 * updateStreams resets this from the target's suffix; a target with neither suffix keeps
	 * whatever format was already set.
	 */
	protected String format = GZIP_FORMAT;
	
 	protected File tmpFile;
 	
	protected ZipInputStream zis;
	protected ZipOutputStream zos;
	protected GZIPInputStream gzis;
	protected GZIPOutputStream gzos;
	
	/**
	 * True while the existing target still has to be copied into the temporary output; readIS
	 * clears it and sets iSRead.
	 */
	protected boolean needToReadIS = false;
	protected boolean iSRead = false;
	
	/**
	 * The digest is not updated per packet; getChecksum digests the whole finished file instead.
	 */
	public ZipFilePacketWriter(){
		setCompressed(true);	
		setWritePacketDataToMessageDigest(false);
	}
	
	/**
	 * The file and size arguments are ignored; the file field set by the superclass is used.
	 */
	@Override
	protected void updateStreams(String dataLocation, File file, long fileSize){
		updateStreams(dataLocation);
	}
	
	@Override
	protected void updateStreams(String dataLocation){
		// With no target file nothing is opened and every stream stays null.
		if (file != null){
			try{
				String fName = file.getName();
				String tmpFileName = fName;
				// Example: "events.gz" selects gzip and the temporary name "events.tmp".
				if (fName.endsWith(GZIP_FILE_SUFFIX)){
					setFormat(GZIP_FORMAT);
					int idx = fName.lastIndexOf(GZIP_FILE_SUFFIX);
					tmpFileName = fName.substring(0, idx) + TEMP_ZIP_FILE_SUFFIX;
				} else if (fName.endsWith(ZIP_FILE_SUFFIX)){
					setFormat(ZIP_FORMAT);
					int idx = fName.lastIndexOf(ZIP_FILE_SUFFIX);
					tmpFileName = fName.substring(0, idx) + TEMP_ZIP_FILE_SUFFIX;
				} else {
					tmpFileName = fName + TEMP_ZIP_FILE_SUFFIX;
				}
				
				// Without a data location the temporary file is resolved against the working
				// directory.
				if (dataLocation != null) tmpFile = new File(dataLocation, tmpFileName);
				else tmpFile = new File(tmpFileName);
				if (isAppend()){
					if (isGzip()){
						// In gzip append mode the output is always opened, but the old content is
						// read only if the target already exists.
						gzos = new GZIPOutputStream(new FileOutputStream(tmpFile));
						if (file.exists()){
							gzis = new GZIPInputStream(new FileInputStream(file));
							needToReadIS = true;
							iSRead = false;
						}
						setStreamStatus(1);
					} else {
						if (file.exists()){
							zis = new ZipInputStream(new FileInputStream(file));
							zos = new ZipOutputStream(new FileOutputStream(tmpFile));
							needToReadIS = true;
							iSRead = false;
						} else {
							zos = new ZipOutputStream(new FileOutputStream(tmpFile));
							needToReadIS = false;
						}
						// The single zip entry carries the target's full name, for example
						// "events.zip".
						zos.putNextEntry(new ZipEntry(fName));
					}
				} else {
					if (isGzip()){
						gzos = new GZIPOutputStream(new FileOutputStream(tmpFile));
					} else {
						zos = new ZipOutputStream(new FileOutputStream(tmpFile));
						zos.putNextEntry(new ZipEntry(fName));
					}	
					needToReadIS = false;
				}
			} catch (IOException ex){
				// The failure is only logged, so streams may be left null or partly opened for
				// later calls.
				log.error("Failed to init FileWriter for file " + file.getName(), ex);
			}	
		}
	}
	
	@Override
	public PacketWriterMetaData writePacket(DataPacket dataPacket) throws Exception {
		PacketWriterMetaData md = null;
		// The old content is copied before the null check, so even a null packet triggers the
		// copy.
		if (needToReadIS){
			readIS();
		}
		if (dataPacket == null) return null;
		// A maxFileSize of zero or less turns rotation off.
		if (maxFileSize > 0 && fileSize >= maxFileSize){
			if (lastFileWriterInfo != null){
				updateWritersMetaData(lastFileWriterInfo);
				HashMap writersMetaData = lastFileWriterInfo.getWritersMetaData();
				// The metadata stored under this writer's key is chained onto the metadata
				// returned from update, so the caller gets both.
				PacketWriterMetaData prevMd = (PacketWriterMetaData) writersMetaData.get(getWriterKey());
				FileLocationInfoQuery q = lastFileWriterInfo.getFileLocInfoQuery();
				q.setIncreaseSeq(true);
				q.setForceRotation(true);
				md = update(lastFileWriterInfo);
				if (md != null && prevMd != null){
					md.setPreviousMetaData(prevMd);
				}
			}
		}
		byte[] bytes = getBytesToWrite(dataPacket);	
		if (bytes != null){
			try{
				if (isGzip()){
					gzos.write(bytes);
				} else {
					if (zos != null) zos.write(bytes);
				}
				// The length of the compressed file can lag behind the bytes written, because the
				// stream buffers data until it is flushed or closed.
				fileSize = tmpFile != null ? tmpFile.length() : file.length();	
			}catch (Exception ex){
				// Any write failure is rethrown as a PacketWriterException carrying the same
				// message.
				PacketWriterException pwe = new PacketWriterException(ex.getMessage(), ex);
				throw pwe;
			}
		}
		return md;
	}
	
	/**
	 * Copies in 1024-byte chunks until read returns no more data; for zip, only the first entry of
	 * the old archive is copied.
	 */
	protected void readIS() throws Exception{
		if (!needToReadIS) return;
		try{
			byte[] buf = new byte[1024];
			int len;
			if (isGzip()){
				if (gzos != null && gzis != null){
					while ((len = gzis.read(buf)) > 0)
					{
						gzos.write(buf, 0, len);
					}
				}
			} else {
				if (zos != null && zis != null){
					zis.getNextEntry();
					while ((len = zis.read(buf)) > 0)
					{
						zos.write(buf, 0, len);
					}
				}
			}
			needToReadIS = false;
			iSRead = true;
		}finally{
			if (gzis != null){
				try {
					gzis.close();
					gzis = null;
				} catch (IOException e) {
					log.error("Failed to close gzip input stream " + (file != null ? file.getName() : ""), e);
				}
			} else if (zis != null){
				try {
					zis.close();
					
				} catch (IOException e) {
					log.error("Failed to close zip input stream " + (file != null ? file.getName() : ""), e);
				}
			}
			
		}
	}
	
	@Override
	protected String getFileSuffix(){
		return GZIP_FILE_SUFFIX;
	}
	
	@Override
	public void close(){
		// Closing the output finishes the compressed data before the temporary file is renamed
		// below.
		if (isGzip()){
			if (gzos != null){
				try {
					gzos.close();
				} catch (IOException e) {
					log.error("Failed to close gzip output stream", e);
				}	
			}
		} else {
			if (zos != null){
				try {
					zos.close();
				} catch (IOException e) {
					log.error("Failed to close zip output stream", e);
				}	
			}
		}
		// The gzip input is still open here only if the copy never ran.
		if (gzis != null && needToReadIS && !iSRead){
			try {
				gzis.close();
			} catch (IOException e) {
				log.error("Failed to close gzip input stream", e);
			}
		}
		
		// The old target is deleted and the temporary file takes its name; a rename failure is
		// logged and leaves the temporary file in place.
		if (tmpFile != null && tmpFile.exists() 
				&& file != null && !tmpFile.equals(file)){
			try {
				if (file.exists()) FileUtil.deleteFile(file);
				FileUtil.rename(tmpFile, file);
				iSRead = false;
			} catch (Exception e) {
				log.error("Failed to rename temp file " + tmpFile.getName() + " to " + file.getName());
			}
		}
		
		setStreamStatus(2);
	}
	
	@Override
	protected String renameFile(String fileName){
		// Inserts an error marker before the suffix, so "a.gz" becomes "a.CSError_<millis>.gz"; a
		// name without the suffix it looks for is returned unchanged.
		String suffix = ".log";
		if (fileName.endsWith(".gz")) suffix = ".gz";
		else if (fileName.endsWith(".zip")) suffix = ".zip";
		int idx = fileName.lastIndexOf(suffix);
		if (idx != -1){
			fileName = fileName.substring(0, idx) + "." + "CSError" + "_"
					 + System.currentTimeMillis() + suffix;
		}
		return fileName;
	}
	
	@Override
	protected String getChecksum(){
		MessageDigest messageDigest = getMessageDigest();
		messageDigest.reset();
		close();
		updateMessageDigestFromFile(file, -1L, messageDigest);
		byte[] checkSumBytes = messageDigest.digest();
		BigInteger bigInt = new BigInteger(1,checkSumBytes);
		return bigInt.toString(16);
	}
	
	/**
	 * Only the exact string "gzip" counts; null or any other value takes the zip paths.
	 */
	protected boolean isGzip(){
		if (format != null && format.equals(GZIP_FORMAT)){
			return true;
		}
		return false;
	}
	
	@Override
	public String getType(){
		return ZIP_FILE_PACKET_WRITER_TYPE;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
