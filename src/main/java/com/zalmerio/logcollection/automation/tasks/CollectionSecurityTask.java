/*
 * Checks stored file checksums for every collection unit and alerts the configured security tasks
 * when problems are found. execute runs validateCollectionUnits, which sends each unit to
 * validateCollectionFiles together with the modification time saved by the previous run. Each file
 * entry is checked against a fresh digest from updateMessageDigestFromFile, and the problem lines
 * are collected into one shared list. The newest modification time found is then saved, and
 * sendAlerts turns the list into mail properties through createTaskData before queueing each
 * security task.
 */
package com.zalmerio.logcollection.automation.tasks;

import com.zalmerio.logcollection.CollectionUnit;
import com.zalmerio.logcollection.CollectionUnitsManager;
import com.zalmerio.logcollection.LogCollectionManager;
import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.collection.CollectionAdapter;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.security.LogCollectionSecurityManager;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.media.telsh.TelShManager;

public class CollectionSecurityTask extends XpoTask {

    protected TelShManager sshMedia = null;

    public static final String COLLECTION_SECURITY_MAIL_SUBJECT = "Summary of ZalmeRio collection file integrity problems";

    public static final String COLLECTION_SECURITY_MAIL_BODY_HEADER = "ZalmeRio detected following log collection problems:\n";
    
    public CollectionSecurityTask() {}

    /**
     * Closes and clears the shell connection only after validation, so a connection opened during
     * one run is never carried into the next.
     */
    public void execute() {
        validateCollectionUnits();  
        if (sshMedia != null) {
        	sshMedia.close();
        	sshMedia = null;
        }
    }

    protected void validateCollectionUnits() {
        CollectionUnitsManager collectionUnitsMgr = LogCollectionManager.getInstance().getCollectionUnitsManager();
        CollectionUnit[] cus = collectionUnitsMgr.getAllCollectionUnits();
        List messages = new LinkedList();
        LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
        // Read once before the loop so that every unit is judged against the same cutoff, even
        // though this run raises the stored value.
        long previousUpdateTime = sysMgr.getLastFileUpdateTime();
        long lastFileUpdateTime = previousUpdateTime;
        FileLocationInfo defaultChecksumLocationInfo = sysMgr.getDefaultChecksumLocationInfo();
        if (cus != null) {
            for (int i = 0; i < cus.length; i++) {
                // Every unit is compared against the time saved by the previous run, while the
                // highest modification time seen in this run is kept separately.
                lastFileUpdateTime = Math.max(lastFileUpdateTime, validateCollectionFiles(cus[i],  messages, defaultChecksumLocationInfo, previousUpdateTime));
            }
        }
        // Saved even when no unit was checked, in which case the previous value is written back
        // unchanged.
        sysMgr.setLastFileUpdateTime(lastFileUpdateTime);
       	sysMgr.save();
        if (messages.size() > 0) {
            sendAlerts(messages);
        }
    }

    /**
     * Returns the larger of lastFileUpdateTime and the modification times of the checked files
     * newer than it. Units whose adapter is not a ReaderAdapter, or whose first writer has no
     * checksum algorithm, add no messages and return the input time unchanged.
     */
    protected long validateCollectionFiles(CollectionUnit cu, List messages, 
    		FileLocationInfo defaultChecksumLocationInfo, long lastFileUpdateTime) {
        long previousUpdateTime = lastFileUpdateTime;
        if (cu != null) {
            CollectionAdapter ca = LogCollectionHelper.getAdapterFromCollectionUnit(cu);
            List cuMessages = new LinkedList();
            // Only the first writer of a reader adapter is examined, and it is cast to
            // PacketWriter.
            if (ca != null && ca instanceof ReaderAdapter) {
                ReaderAdapter ra = (ReaderAdapter)ca;
                List writers = ra.getWriters();
                if (writers != null && writers.size() > 0) {
                    PacketWriter pw = (PacketWriter)writers.get(0);
                    if (pw != null) {
                        if (pw.getCheckSumAlgorithm() != null) {
                            FileLocationInfo checksumLocationInfo = pw.getChecksumLocationInfo();
                            if (checksumLocationInfo == null) {
                            	checksumLocationInfo = defaultChecksumLocationInfo;
                            }
                            boolean writeWritersMeta = false;
                            // Maps each collection file name to its stored checksum, optionally
                            // followed by ';' and a status flag.
                            Properties writersMeta = LogCollectionHelper.getWritersMeta(checksumLocationInfo, cu.getId(), ra.getId());
                            if (writersMeta != null) {
                                String fileChecksum = null;
                                Iterator it = writersMeta.entrySet().iterator();
                                while (it.hasNext()) {
                                	// Reset on every entry, so a checksum computed for one file
                                	// never carries over to a missing file checked later.
                                	fileChecksum = null;
                                    Map.Entry entry = (Map.Entry)it.next();
                                    String fileName = (String)entry.getKey();
                                    String mdChecksum = (String)entry.getValue();
                                    if (mdChecksum != null) {
                                    	// A value such as "abc;1" marks a file already reported
                                    	// missing, so it is skipped. A value of "abc;0" is cut
                                    	// down to "abc" and checked.
                                    	int index = mdChecksum.indexOf(';');
                                    	if (index != -1) {
                                    		String securityStatus = mdChecksum.substring(index + 1);
                                    		mdChecksum = mdChecksum.substring(0, index);
                                    		//the file was not existing in previous check, no need to validate again
                                    		if (securityStatus.equals(String.valueOf(1))) {
                                    			continue;
                                    		}
                                    	}
                                    }
                                    
                                    // the keys join the folder and the name with a backslash
                                    File collectionFile = new File(fileName.replace('\\', '/'));
                                    boolean fileExists = collectionFile.exists();
                                    if (fileExists) {
                                        fileChecksum = updateMessageDigestFromFile(collectionFile, -1, pw.getCheckSumAlgorithm());
                                        // Files not modified since the previous run are skipped
                                        // without comparing digests, so only files changed since
                                        // then are verified.
                                        if (collectionFile.lastModified() > previousUpdateTime) {
                                        	lastFileUpdateTime = Math.max(lastFileUpdateTime, collectionFile.lastModified());
                                        }
                                        else {
                                        	continue;
                                        }
                                    }
                                    if (fileChecksum != mdChecksum) {
	                                    if (fileChecksum == null && fileExists) {
	                                        cuMessages.add(new StringBuilder("Failed to calculate checksum for file ").append(fileName).toString());
	                                    }
	                                    // A missing file is reported once: its entry gets ";1"
	                                    // appended and is saved, so the status check above skips
	                                    // it on later runs.
	                                    if (fileChecksum == null && !fileExists) {
	                                    	mdChecksum = new StringBuilder(String.valueOf(mdChecksum)).append(';').append(String.valueOf(1)).toString();
	                                    	writeWritersMeta = true;
	                                    	writersMeta.put(fileName, mdChecksum);
	                                        cuMessages.add(new StringBuilder("Collection file ").append(fileName).append(" does not exist").toString());
	                                        continue;
	                                    }
	                                    // Reached for a file that exists but has no stored
	                                    // checksum. No digest comparison is possible, so only this
	                                    // message is added.
	                                    if (mdChecksum == null) {
	                                    	cuMessages.add(new StringBuilder("No checksum available for file ").append(fileName).toString());
	                                    	continue;
	                                    }
	                                    if (!fileChecksum.equals(mdChecksum)) {
	                                        cuMessages.add(new StringBuilder("Wrong checksum for file ").append(fileName).toString());
	                                    }
                                    }
                                }
                            }
                            // The metadata is written back only when an entry was newly marked as
                            // missing.
                            if (writeWritersMeta) {
                            	LogCollectionHelper.saveWriterMetaDatasDigest(writersMeta, checksumLocationInfo, cu.getId(), ra.getId());
                            }
                        }
                    }
                }
            }
            if (cuMessages.size() > 0) {
                // The unit's heading is placed before its own messages, and only when there are
                // any, so units without problems add nothing to the shared list.
                cuMessages.add(0, new StringBuilder("Problems in ").append(cu.getName()).append(":").toString());
                messages.addAll(cuMessages);
            }
        }
        return lastFileUpdateTime;
    }

    /**
     * Each task from the security manager gets its own TaskData built from the same messages and
     * is then queued for execution. With an empty list, createTaskData returns null and the tasks
     * are queued with their existing data.
     */
    public static void sendAlerts(List messages) {
    	if (messages != null) {
	        LogCollectionSystemManager sysMgr = LogCollectionManager.getInstance().getSystemMgr();
	        LogCollectionSecurityManager securityMgr = sysMgr.getSecurityManager();
	        List tasks = securityMgr.getTasks();
	        for (int i = 0; i < tasks.size(); i++) {
	            XpoTask task = (XpoTask)tasks.get(i);
	            TaskData data = createTaskData(messages);
	            if (data != null) {
	                task.setTaskData(data);
	            }
	            TasksExecutionManager.getInstance().addTaskToExecution(task);
	        }
    	}
    }

    /**
     * Returns null for a null or empty list. Otherwise it fills the subject, message body and
     * generation time placeholders.
     */
    public static TaskData createTaskData(List messages) {
        if (messages != null && messages.size() != 0) {
            TaskData taskData = new TaskData();
            Properties prop = new Properties();
            prop.setProperty("[SECURITY_MANAGER_MAIL_SUBJECT]", COLLECTION_SECURITY_MAIL_SUBJECT);
            StringBuffer msgBuffer = new StringBuffer(COLLECTION_SECURITY_MAIL_BODY_HEADER);
            for (int i = 0; i < messages.size(); i++) {
                String msg = (String)messages.get(i);
                // The header is never empty, so this always adds a newline before each message.
                if (msgBuffer.length() > 0) {
                    msgBuffer.append("\n");
                }
                // Unit headings get an extra blank line and no dash, so ["Problems in A:", "Wrong
                // checksum for file x"] gives the header, a blank gap, "Problems in A:" and then "
                // - Wrong checksum for file x".
                if (msg.startsWith("Problems in") && msgBuffer.length() > 0) {
                    msgBuffer.append("\n");
                    msgBuffer.append(msg);
                }
                else {
                    msgBuffer.append(new StringBuilder(" - ").append(msg).toString());
                }
            }
            prop.setProperty("[MESSAGE]", msgBuffer.toString());

            // Falls back to month/day/year with 24-hour time when the property is not configured.
            String dateFormatStr = Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
            long genTime = System.currentTimeMillis();
            prop.setProperty("[GENERATED_TIME]", dateFormat.format(new Date(genTime)));
            taskData.setTaskDataProperties(prop);
            return taskData;
        }
        return null;
    }

    /**
     * Returns the file's digest as lowercase hex, or null if the algorithm is unusable, the file
     * is null or missing, or reading fails. A length of zero or less digests the whole file; a
     * positive length digests only the first length bytes.
     */
    protected String updateMessageDigestFromFile(File file, long length, String checkSumAlgorithm) {
        MessageDigest digest = getMessageDigest(checkSumAlgorithm);
    	String checksum = null;
        if (digest != null && file != null && file.exists()) {
            FileInputStream fis = null;
            byte[] buffer = new byte[8192];
            int read = 0;
            long bytesRead = 0;
            try {
            	fis = new FileInputStream(file); 
            	boolean exit = false;
                while ((read = fis.read(buffer)) > 0) {
                    bytesRead += read;
                    // For example, with a length of 10000 the first 8192-byte read is taken whole.
                    // A second full read brings bytesRead to 16384, so read drops by 6384 to 1808,
                    // which makes exactly 10000 bytes.
                    if (length > 0 && bytesRead > length) {
                        // digest only the part of this chunk that lies within the requested length
                        read -= (int)(bytesRead - length);
                        exit = true;
                    }
                    digest.update(buffer, 0, read);
                    if (exit) {
                    	break;
                    }
                }
                
            	// The final digest is taken from a clone, so if cloning throws, the error is
            	// logged and null is returned.
            	MessageDigest clonedMessageDigest = null;
            	try {
            		clonedMessageDigest = (MessageDigest)digest.clone();
            	}
            	catch(Exception e) {
            		log.error("Failed to close message digest", e);
            	}
            	if (clonedMessageDigest != null) {
	            	byte[] md5sum = clonedMessageDigest.digest();
	                // The signum of 1 reads the bytes as an unsigned number, so leading zero
	                // digits are left out of the hex string.
	                BigInteger bigInt = new BigInteger(1, md5sum);
	                checksum = bigInt.toString(16);
            	}
            	
            }
            catch(IOException e) {
            	log.error(new StringBuilder("Failed to process file ").append(file.getName()).append(" for MD5").toString(), e);
            }
            finally {
            	try {
            		if (fis != null) {
            			fis.close();
            		}
            	}
            	catch(IOException e) {
            		log.error("Failed to close input stream for MD5 calculation", e);
            	}
            }
        }
        return checksum;
    }

    /**
     * Returns null, logging the error, when the algorithm name is unknown to the platform. Returns
     * null without logging when the name is null or empty.
     */
    protected MessageDigest getMessageDigest(String checkSumAlgorithm) {
    	if (checkSumAlgorithm != null && checkSumAlgorithm.length() > 0) {
	        try {
	            return MessageDigest.getInstance(checkSumAlgorithm);
	        }
	        catch (NoSuchAlgorithmException e) {
	            log.error(new StringBuilder("Erroneuous check sum algorithm ").append(checkSumAlgorithm).toString(), e);
	        }
    	}
        return null;
    }

    /**
     * Records the runtime class name so the task can be identified when its configuration is read
     * back.
     */
    public Element getConfiguration(Document doc) {
        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey", getClass().getName());
        return elem;
    }
}
