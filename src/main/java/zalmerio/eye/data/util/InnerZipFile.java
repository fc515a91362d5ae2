/*
 * Represents either a zip archive on disk or one entry inside it, addressed by a path of the form
 * "archive?innerPath". The static helpers split such a path at its first "?", and the constructors
 * open the archive to look the inner entry up, keeping only the resulting ZipEntry. Once an entry
 * is set, existence, name, timestamp and length describe that entry; with no entry, name,
 * timestamp and length fall back to the wrapped archive file.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class InnerZipFile extends ZalmeRioFileWrapper {

    private static final long serialVersionUID = 1089614548820713312L;

    protected ZipEntry entry;
    protected int positionInSerialized = -1;
    /**
     * Separate from length(): it is set only through setSize and is not read by any other method
     * here.
     */
    protected long size = -1;
    protected static final Logger log = Logger.getLogger(InnerZipFile.class);

    public InnerZipFile(String pathname) {
        super(new File(pathname));
    }

    public InnerZipFile(String pathname, String innerPathName) {
        super(new File(pathname));
        setInnerPathName(innerPathName);
    }

    public InnerZipFile(String pathname, ZipEntry entry) {
        super(new File(pathname));
        setEntry(entry);
    }

    /**
     * Returns the text before the first "?", or the whole string when there is none; for example
     * "/data/logs.zip?dir/a.log" gives "/data/logs.zip".
     */
    public static String getZipPathName(String fullPathName) {
        int index = fullPathName.indexOf("?");
        if (index >= 0) {
            return fullPathName.substring(0, index);
        }
        return fullPathName;
    }

    /**
     * Returns the text after the first "?", or null when there is no "?" or it is the last
     * character, so "/data/logs.zip?" yields no inner path.
     */
    public static String getZipInnerPathName(String fullPathName) {
        int index = fullPathName.indexOf("?");
        if (index >= 0 && index < fullPathName.length() - 1) {
            return fullPathName.substring(index + 1);
        }
        return null;
    }

    public static InnerZipFile createInnerZipFile(String pathName) {
        return new InnerZipFile(getZipPathName(pathName), getZipInnerPathName(pathName));
    }

    public String getInnerPathName() {
        return entry == null ? "" : entry.getName();
    }

    /**
     * Opens the archive read-only just for the lookup and closes it again; a missing archive, a
     * null name, an unknown entry or an IOException (which is logged) all yield null.
     */
    protected ZipEntry getZipEntry(String innerPathName) {
        ZipEntry entry = null;
        // the archive itself must exist; exists() of this class reports on the entry
        if (super.exists() && innerPathName != null) {
            try {
                ZipFile zipFile = new ZipFile(this, ZipFile.OPEN_READ);
                entry = zipFile.getEntry(innerPathName);
                zipFile.close();
            } catch (IOException e) {
                log.error("Failed to get zip entry for "+innerPathName, e);
            }
        }
        return entry;
    }

    public void setInnerPathName(String innerPathName) {
        setEntry(getZipEntry(innerPathName));
    }

    public ZipEntry getEntry() {
        return entry;
    }

    public void setEntry(ZipEntry entry) {
        this.entry = entry;
    }

    /**
     * True only when an entry was resolved, so an existing archive with no matching entry counts
     * as missing.
     */
    @Override
    public boolean exists() {
        if (entry != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        // Computed on the first call and reused afterwards, giving for example
        // "logs.zip?dir/a.log".
        if (name == null) {
            name = super.getName() + (entry == null ? "" : "?" + entry.getName());
        }
        return name;
    }

    public long lastModified() {
        // Cached like the name; -1 marks a value not yet computed.
        if (lastModified == -1) {
            lastModified = entry == null ? super.lastModified() : entry.getTime();
        }
        return lastModified;
    }

    public long length() {
        if (len == -1) {
            len = entry == null ? super.length() : entry.getSize();
        }
        return len;
    }

    public int getPositionInSerialized() {
        return positionInSerialized;
    }

    public void setPositionInSerialized(int positionInSerialized) {
        this.positionInSerialized = positionInSerialized;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

}
