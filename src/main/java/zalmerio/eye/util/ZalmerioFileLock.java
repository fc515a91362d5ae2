/*
 * Holds an exclusive operating-system file lock through a RandomAccessFile channel, so that only
 * one holder at a time owns a given lock file. An instance keeps the file, its channel and the
 * lock together. createFileLock acquires them, and releaseFileLock closes them in the reverse
 * order. The static createLockFile and releaseFileLock wrap that cycle for a path with a ".lock"
 * suffix, and the static release also deletes the lock file.
 */
package zalmerio.eye.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.log4j.Logger;

/**
 * Class for creating system file lock
 */
public class ZalmerioFileLock{
    /**
     * Path of the lock file. Changing it affects the next createFileLock and the file deleted by
     * the static releaseFileLock.
     */
    private String fileName;
    private RandomAccessFile raf = null;
    private FileChannel fc = null;
    private FileLock fl = null;
    protected static Logger log = Logger.getLogger(ZalmerioFileLock.class);

    public ZalmerioFileLock() {
    }

    /**
     * Releases the lock if the object is garbage-collected while the file is still open.
     */
    public void finalize() throws Throwable {
        super.finalize();
        if (raf!=null) { // lock has to be released and raf closed
            releaseFileLock();
        }
    }
    
    /**
     * Construct this class for specify file name
     * @param fileName the lock file name
     */
    public ZalmerioFileLock( String fileName ) {
        this.fileName = fileName;
    }

    /**
     * Create file lock. This method create/get the system file lock.
     * @return true if lock created, otherwise false.
     */
    public boolean createFileLock(){
        // Locking an instance again first drops its current lock, and if that cleanup fails no new
        // lock is attempted.
        if (raf != null) {
            if (!releaseFileLock()) {
                return false;
            }
        }
        // A null or empty name leaves fl null, so the method returns false.
        if (fileName != null && fileName.length() > 0){
            try {
                // create lock directory if not exists
                File f = new File(fileName);
                File parent = f.getParentFile(); 
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        log.error("Failed to create directory " + parent.getPath());
                        return false;
                    }
                }
                
                raf = new RandomAccessFile( fileName, "rw" );
                fc = raf.getChannel();
                // tryLock does not wait. It returns null when another process holds the lock,
                // which leaves the result false, and an overlapping lock within this JVM throws,
                // which the catch logs.
                fl = fc.tryLock();
            }catch(Throwable e){
                    log.error( "Failed to create zalmerio file lock for file " + fileName);
            }
        }
        if ( fl != null )
            return true;
        return false;
    }

    /**
     * Unlock previously locked file lock
     * @return true if lock is released successfully, otherwise false
     */
    public boolean releaseFileLock(){
        // Each resource is closed in its own try, so a failure on one still lets the others close.
        try{
            if (fl != null) {
                fl.release();
                fl = null;
            }
        } catch (Exception e) {
            log.error("Failed to release lock file " + fileName, e);
        }
        
        try{
            if (fc != null) {
                fc.close();
                fc = null;
            }
        } catch (Exception e) {
            log.error("Failed to close file channel " + fileName, e);
        }

        try{
            if (raf != null) {
                raf.close();
                raf = null;
            }
        } catch (Exception e) {
            log.error("Failed to close random access file " + fileName, e);
        }
        
        // The result is true only when all three references were cleared.
        if (fl == null && fc == null && raf == null) {
            return true;
        }
        
        return false;
    }



    /**
     * Create zalmerio lock file
     * @param file specify file for creating lock file
     * @return the xplgFileLock
     */
    public static ZalmerioFileLock createLockFile(String file) throws Exception{
        ZalmerioFileLock zalmerioFileLock = null;
        String lockFile = null;

        // create lock file name
        lockFile = file + ".lock";

        // try to lock file
        zalmerioFileLock = new ZalmerioFileLock(lockFile);
        boolean lockFileCreated = zalmerioFileLock.createFileLock();

        if ( !lockFileCreated) {
            // throw exception - necessary to release any if fail to create the lock file
            zalmerioFileLock.releaseFileLock(); 
            log.error( "Failed to create lock file " + lockFile);
            // Callers get an exception instead of false, so a returned instance always holds the
            // lock.
            throw new Exception("Failed to create lock file " + lockFile);
        }

        return zalmerioFileLock;
    }

    /**
     * Unlock created file lock
     * @param zalmerioFileLock the object of ZalmerioFileLock (previously locked)
     */
    public static void releaseFileLock(ZalmerioFileLock zalmerioFileLock) {
        if (zalmerioFileLock != null) {
            // release and try to delete the lock file
            zalmerioFileLock.releaseFileLock();
            // Deletion happens after the lock and file are closed, and a deletion failure is
            // logged and not rethrown.
            File f = new File(zalmerioFileLock.getFileName());
            try {
                FileUtil.deleteFile(f);
            } catch (IOException e) {
                log.error("Failed to delete lock file " + f.getAbsolutePath(), e);
            }
        }
    }

	/**
	 * @return Returns the fileName.
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param fileName The fileName to set.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
