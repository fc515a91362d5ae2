/*
 * Provides static helpers for copying, moving, cropping, deleting and sizing files and directory
 * trees, for reading text, serialized objects and binary numbers, and for retrying existence
 * checks and renames. Every copy overload funnels into the seven-argument copy, which validates
 * source and destination, then streams bytes in 4096-byte chunks, optionally appending, skipping a
 * prefix or stopping at a byte limit held in a CopyInfo. copyDir walks a tree recursively on top
 * of copy and, when moving, removes sources through deleteFile. The retry helpers share
 * FILE_OPERATION_ATTEMPTS and FILE_OPERATION_ATTEMPT_INTERVAL and sleep between attempts. Failures
 * are logged through one shared log4j logger or raised as IOException with a "FileCopy:" prefix.
 */
package zalmerio.eye.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;

/**
 * This class provides various file operation utility methods. All methods are static, making it
 * possible to call its methods directly without creating an object.
 */
public class FileUtil {

    /**
     * Logger used throughout the class.
     */
    protected static final Logger log = Logger.getLogger(FileUtil.class);

    /**
     * Default number of tries for deleteFile, dirExists and rename when the caller gives no count.
     */
    public static final int FILE_OPERATION_ATTEMPTS = 3;

    /**
     * Pause in milliseconds between retries; with the default 3 tries, a failing operation sleeps
     * twice, about 200 ms in total, before giving up.
     */
    public static final int FILE_OPERATION_ATTEMPT_INTERVAL = 100;

    static Class fileUtilClass;

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(String from_name, String to_name, boolean overwrite) throws IOException {
        // Passes a null JobStatus, so no progress text is reported.
        copy(from_name, to_name, overwrite, null);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(String from_name, String to_name, boolean overwrite, JobStatus jobStatus) throws IOException {
        File from_file = new File(from_name);
        File to_file = new File(to_name);

        copy(from_file, to_file, overwrite, jobStatus);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     *  be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(File from_file, File to_file, boolean overwrite) throws IOException {
        copy(from_file, to_file, overwrite, null);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(File from_file, File to_file, boolean overwrite, JobStatus jobStatus) throws IOException {
        // Passes no CopyInfo, so the whole source is copied with no skip and no limit, and the
        // modification time is not carried over.
        copy(from_file, to_file, overwrite, jobStatus, null);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(File from_file, File to_file, boolean overwrite, JobStatus jobStatus, CopyInfo info) throws IOException {
        // Uses replace mode rather than append.
        copy(from_file, to_file, overwrite, false, jobStatus, info);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(File from_file, File to_file, boolean overwrite, boolean append, JobStatus jobStatus, CopyInfo info) throws IOException {
        // Failures here always raise IOException instead of returning silently.
        copy(from_file, to_file, overwrite, append, jobStatus, info, true);
    }

    /**
     * Accepts a source file, copy its content to the destination file. the destination file must
     * be in a writable directory. in case an existing file has been found replacing its content
     * depends on the overwrite flag.
     */
    public static void copy(File from_file, File to_file, boolean overwrite, boolean append, JobStatus jobStatus, CopyInfo info, boolean abortOnError) throws IOException {

        // The names are taken before to_file may be redirected into a directory, so the messages
        // below show the destination path as it was passed in.
        String from_name = from_file.getName();
        String to_name = to_file.getName();

        // With abortOnError false, each failed check below returns without copying and without an
        // exception. With it true, abort throws an IOException whose message starts with
        // "FileCopy:", and copyDir relies on that prefix to tell a skipped file from other I/O
        // errors.
        if (!from_file.exists()) {
            if (!abortOnError)
                return;
            abort("FileCopy: no such source file: " + from_name);
        }
        // Directories are rejected here; copyDir handles them by recursing instead.
        if (!from_file.isFile()) {
            if (!abortOnError)
                return;
            abort("FileCopy: can't copy directory: " + from_name);
        }
        if (!from_file.canRead()) {
            if (!abortOnError)
                return;
            abort("FileCopy: source file is unreadable: " + from_name);
        }

        // A destination directory means copying into it under the source's file name, e.g. copying
        // a.txt to /out writes /out/a.txt.
        if (to_file.isDirectory())
            to_file = new File(to_file, from_file.getName());

        // For an existing destination the overwrite flag becomes a "y" or "n" response, and only
        // "y" lets the copy go on. So overwrite false always refuses an existing file, even in
        // append mode.
        if (to_file.exists()) {
            if (!to_file.canWrite()) {
                if (jobStatus != null)
                    jobStatus.setCurrentStatus("FileCopy: destination file is unwriteable: " + to_name);
                if (!abortOnError)
                    return;
                abort("FileCopy: destination file is unwriteable: " + to_name);
            }

            String response = null;
            if (overwrite)   response = "y";
            else response = "n";
            if (!response.equals("Y") && !response.equals("y")) {
                if (jobStatus != null)
                    jobStatus.setCurrentStatus("existing file was not overwritten.");
                if (!abortOnError)
                    return;
                abort("FileCopy: existing file was not overwritten.");
            }
        } else { // if file doesn't exist, check if directory exists
            // A bare file name has no parent, so the working directory is the one checked for
            // existence, type and write access.
            String parent = to_file.getParent();
            if (parent == null) parent = System.getProperty("user.dir");
            File dir = new File(parent);
            if (!dir.exists()) {
                if (jobStatus != null)
                    jobStatus.setCurrentStatus("destination directory doesn't exist: " + parent);
                if (!abortOnError)
                    return;
                abort("FileCopy: destination directory doesn't exist: " + parent);
            }
            if (dir.isFile()) {
                if (jobStatus != null)
                    jobStatus.setCurrentStatus("destination is not a directory: " + parent);
                if (!abortOnError)
                    return;
                abort("FileCopy: destination is not a directory: " + parent);
            }
            if (!dir.canWrite()) {
                if (jobStatus != null)
                    jobStatus.setCurrentStatus("destination directory is unwriteable: " + parent);
                if (!abortOnError)
                    return;
                abort("FileCopy: destination directory is unwriteable: " + parent);
            }
        }

        // The two outputs are exclusive: to is set in replace mode and rac in append mode, and the
        // write and close steps use whichever is non-null.
        FileInputStream from = null;
        FileOutputStream to = null;
        RandomAccessFile rac = null;
        try {
            from = new FileInputStream(from_file);
            // In append mode a RandomAccessFile is positioned at the current end so new bytes
            // follow the old ones; otherwise FileOutputStream truncates the destination first.
            if (append) {
                rac = new RandomAccessFile(to_file, "rw");
                if (rac.length() > 0)
                    rac.seek(rac.length());
            } else
                to = new FileOutputStream(to_file);
            byte[] buffer = new byte[4096]; // To hold file contents
            int bytes_read; // How many bytes in buffer?

            // -1, the CopyInfo default, means no limit, and so does any value up to 0, because the
            // limit only applies when it is greater than 0.
            long total_bytes_to_copy = -1;
            if (info != null)
                total_bytes_to_copy = info.getNumBytesToCopy();
            long total_bytes_read = 0;

            // Builds a display name for the status text: the absolute path goes through
            // ZalmerioUtil.replaceAll with backslash arguments, then is cut to its last 60
            // characters behind "...", so a 100-character path shows as 63 characters.
            String fileName = ZalmerioUtil.replaceAll(from_file.getAbsolutePath(), "\\", "\\\\");
            if (fileName != null && fileName.length() > 60)
                fileName = "..." + fileName.substring(fileName.length() - 60);

            if (jobStatus != null) {
                jobStatus.setCurrentStatus("copying " + fileName);
            }
            // The skip happens before the loop, so the byte limit counts only bytes read after the
            // skipped prefix; e.g. a start of 100 with a limit of 50 copies source bytes 100 to
            // 149.
            if (info != null && from != null && info.getStartFromByte() > 0) {
                from.skip(info.getStartFromByte());
            }

            boolean exit = false;
            // Reads until end of file, or until the limit check below sets exit.
            while ((bytes_read = from.read(buffer)) != -1)  { // Read until EOF
                total_bytes_read += bytes_read;
                // Trims the last chunk so that exactly the limit is written. With a limit of 5000,
                // the first read adds 4096 and the second brings the total to 8192, so bytes_read
                // drops by 3192 to 904 and the loop stops after writing those bytes.
                if (total_bytes_to_copy > 0 && total_bytes_read > total_bytes_to_copy) {
                    bytes_read -= total_bytes_read - total_bytes_to_copy;
                    exit = true;
                }
                if (to != null)
                    to.write(buffer, 0, bytes_read); // write
                else
                    rac.write(buffer, 0, bytes_read); // write
                if (exit) break;
            }

        } finally {
            // Close errors are ignored so they cannot hide an exception thrown by the copy itself.
            if (from != null) try { from.close(); } catch (IOException e) { ; }
            if (to != null || rac != null) {
                if (to != null)
                    try { to.close(); } catch (IOException e) { ; }
                if (rac != null)
                    try { rac.close(); } catch (IOException e) { ; }

                // The modification time is copied only when an output was opened and the CopyInfo
                // asks for it; this step also runs if the copy threw part way.
                if (info != null && info.isKeepFileLastUpdate()) {
                    to_file.setLastModified(from_file.lastModified());
                }
            }
        }
    }

    /**
     * Truncates file in place to its first size bytes: that many bytes are copied into a sibling
     * temp file, the temp file is copied back over the original, and the temp file is deleted. The
     * file is returned untouched when it is null, missing or shorter than size, or when size is
     * not positive. E.g. a 10000-byte file cropped to 4096 ends up 4096 bytes long.
     */
    public static File cropFile(File file, long size) throws IOException {
        if (file == null || !file.exists() || !(file.length() >= size) || !(size > 0))  return file;

        // The temp file sits beside the original and is named after it, followed by "_" and the
        // current millisecond count.
        File tmp = new File(file.getParentFile(), file.getName() + "_" + System.currentTimeMillis());
        CopyInfo copyInfo = new CopyInfo();
        copyInfo.setNumBytesToCopy(size);
        copy(file, tmp, true, null, copyInfo);

        // The copy back uses replace mode, so the original is truncated before the shorter content
        // is written.
        copy(tmp, file, true);
        deleteFile(tmp);
        return file;
    }

    /**
     * Copies a tree, keeps the source and reports no status.
     */
    public static void copyDir(File sourceLocation, File targetLocation) throws IOException {
        copyDir(sourceLocation, targetLocation, null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, true, jobStatus);
    }

    /**
     * A move is a copy with keepSource false, so each source is deleted after it has been copied.
     */
    public static void moveDir(File sourceLocation, File targetLocation) throws IOException {
        moveDir(sourceLocation, targetLocation, null);
    }

    public static void moveDir(File sourceLocation, File targetLocation, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, false, jobStatus);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, null, jobStatus, null);
    }
    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, FilenameFilter filter, JobStatus jobStatus) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, filter, jobStatus, null);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, FilenameFilter filter, JobStatus jobStatus, CopyInfo info) throws IOException {
        copyDir(sourceLocation, targetLocation, keepSource, false, filter, jobStatus, info);
    }

    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, boolean append, FilenameFilter filter, JobStatus jobStatus, CopyInfo info) throws IOException {
        // Defaults to overwrite true and abortOnError true, so any failed file stops the walk with
        // an IOException.
        copyDir(sourceLocation, targetLocation, keepSource, append, filter, jobStatus, info, true, true);
    }

    /**
     * Recursively mirrors sourceLocation at targetLocation. Directories are created and walked
     * child by child under the same names, files go through copy, and with keepSource false each
     * source is deleted after its contents are handled. The filter applies to every directory
     * listing, so it also decides which subdirectories are visited. The same CopyInfo reaches
     * every file, so a byte limit or start offset applies to each file separately.
     */
    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource, boolean append, FilenameFilter filter, JobStatus jobStatus, CopyInfo info, boolean overwrite, boolean abortOnError) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                // mkdirs also creates missing parents; its result is not checked, so a failure
                // shows up later when the children are copied.
                targetLocation.mkdirs();
            }

            String[] children = null;
            if (filter != null)
                children = sourceLocation.list(filter);
            else
                children = sourceLocation.list();

            // Each child keeps its name under the target, and all flags pass unchanged down the
            // tree.
            for (int i = 0; i < children.length; i++) {
                copyDir(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), keepSource, append, filter, jobStatus, info, overwrite, abortOnError);
            }
            // A child that was skipped keeps its source, so this directory is kept as well.
            if (!keepSource && !abortOnError)
                for (int i = 0; i < children.length; i++)
                    if (new File(sourceLocation, children[i]).exists())
                        return;

        } else {
            // When moving without aborting, copy is still asked to throw so that a skipped file
            // can be detected, which keeps its source from being deleted below.
            if (!keepSource && !abortOnError) {
                try {
                    copy(sourceLocation, targetLocation, overwrite, append, jobStatus, info, true);
                } catch (IOException e) {
                    // Only the "FileCopy:" prefix produced by abort marks a skipped file; any
                    // other I/O error is rethrown and stops the walk.
                    if (e.getMessage() == null || !e.getMessage().startsWith("FileCopy:"))
                        throw e;
                    // The file was skipped, so its source is kept.
                    return;
                }
            } else
                copy(sourceLocation, targetLocation, overwrite, append, jobStatus, info, abortOnError);
        }

        // delete the source and all its contents
        if (!keepSource)
            deleteFile(sourceLocation);
    }

    /**
     * Accepts a string describing a runtime error and throws an IOException with it.
     * @throws java.io.IOException
     * @param msg String
     */
    private static void abort(String msg) throws IOException {
        // Every copy failure passes through here with a message starting "FileCopy:", which
        // copyDir checks, so new checks need the same prefix.
        throw new IOException(msg);
    }


    /**
     * Get a file with respect to a certain parent dir.
     */
    public static File getFile(File parent, String file) {
        // A missing parent falls back to the working directory, and an absolute file path ignores
        // the parent entirely, e.g. "/tmp/x" stays "/tmp/x" while "x" becomes parent/x.
        if (!parent.exists()) parent = new File("./");
        File result = new File(file);
        if (!result.isAbsolute())
            result = new File(parent, file);

        return result;
    }

    /**
     * Reads without line separators, so lines are joined directly.
     */
    public static String getStringFormFile(File file) {
        return getStringFormFile(file, false);
    }

    /**
     * Read file content to string.
     */
    public static String getStringFormFile(File file, boolean useLineSeparator) {
        // readLine drops line terminators; with useLineSeparator each line gets "\n" appended, so
        // "a\r\nb" becomes "a\nb" after the final trim, and "ab" without the flag.
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {
            // open a buffered reader.
            if (file.exists()) {
                reader = new BufferedReader(new FileReader(file));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                    if (useLineSeparator)
                        buffer.append("\n");
                }
            } else {
                // A missing file gives null. A read error, by contrast, is logged and returns
                // whatever was read so far, trimmed.
                return null;
            }

        } catch (Exception e) {
            log.error("Failed to get string from file " + file, e);
        } finally {
            if (reader != null) try { reader.close(); } catch (IOException e) { ; }
        }
        // return the string from buffer.

        return buffer.toString().trim();

    }

    /**
     * Deletes f and, for a directory, everything beneath it, using the default retries.
     */
    public static void deleteFile(File f) throws IOException {
        deleteFile(f, true);
    }

    /**
     * numTries applies to f itself; its children are deleted through the one-argument form with
     * the default retry count.
     */
    public static void deleteFile(File f, int numTries) throws IOException {
        deleteFile(f, true, null, true, numTries, FILE_OPERATION_ATTEMPT_INTERVAL);
    }

    public static void deleteFile(File f, boolean deleteSelf) throws IOException {
        deleteFile(f, deleteSelf, null, true);
    }

    public static void deleteFile(File f, boolean deleteSelf, FilenameFilter filter) throws IOException {
        deleteFile(f, deleteSelf, filter, true);
    }

    public static void deleteFile(File f, boolean deleteSelf, FilenameFilter filter, boolean recurse) throws IOException {
        deleteFile(f, deleteSelf, filter, recurse, FILE_OPERATION_ATTEMPTS, FILE_OPERATION_ATTEMPT_INTERVAL);
    }

    /**
     * Deletes a directory's listed children first, then f itself when deleteSelf is set, retrying
     * up to numTries times with sleepInterval milliseconds between tries. Each listed child is
     * deleted with the one-argument overload, so a child directory that passes the filter is
     * removed with all its contents and the default retries. With recurse false, subdirectories
     * are skipped, so the parent can only be deleted once it is otherwise empty.
     */
    public static void deleteFile(File f, boolean deleteSelf, FilenameFilter filter, boolean recurse, int numTries, int sleepInterval) throws IOException {
        if (f.isDirectory()) {
            File[] files = (filter != null) ? f.listFiles(filter) : f.listFiles();
            if (files != null)
                for (int i = 0; i < files.length; i++) {
                    if (!recurse && files[i].isDirectory()) {
                        continue;
                    }
                    deleteFile(files[i]);
                }
        }

        if (deleteSelf) {
            // A path that is already gone counts as deleted and no tries are made. A failure after
            // all tries is only logged, never thrown.
            boolean deleted = !f.exists();
            for (int i = 0; !deleted && i < numTries; i++) {
                if (i > 0)
                    try { Thread.sleep(sleepInterval); } catch (Exception e) {}
                deleted = f.delete();
            }
            if (!deleted)
                log.error("Failed to delete file " + f);
        }
    }

    /**
     * create an empty file.
     * @param dir
     * @param fileName
     */
    public static void createFile(String dir, String fileName) {
        createFile(new File(dir), fileName);
    }

    /**
     * Creates dir/fileName as an empty file, truncating any existing one; any failure, such as a
     * missing directory, is ignored without logging.
     */
    public static void createFile(File dir, String fileName) {
        File f = new File(dir, fileName);
        PrintWriter pw = null;

        try {
            pw = new PrintWriter(new FileWriter(f));
        } catch (Exception e) {
        } finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }


    /**
     * Searches below rootDir for a directory named dirName, compared case-insensitively, that
     * holds a file whose name fully matches the regular expression fileNamePattern, and returns
     * the directory that contains that match. maxLevel limits the depth: 0 checks only the direct
     * subdirectories of rootDir.
     */
    public static File findDirPath(final File rootDir, final String dirName, final String fileNamePattern, int maxLevel) {
        return findDirPath(rootDir, dirName, fileNamePattern, 0, maxLevel);
    }

    /**
     * Searches depth-first over subdirectories in listing order, and the first match ends the
     * search. The level counter lets only the outermost call turn the match into its parent, e.g.
     * a match at root/a/b/log returns root/a/b.
     */
    private static File findDirPath(final File rootDir, final String dirName, final String fileNamePattern, int level, int maxLevel) {
        if (level > maxLevel)
            return null;

        File result = null;
        if (rootDir != null && rootDir.exists() && rootDir.isDirectory()) {
            File[] files = rootDir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (files != null && files.length != 0) {
                File f = null;
                for (int i = 0; i < files.length; i++) {
                    f = files[i];
                    // Either this directory matches by name and content, or its subtree is
                    // searched one level deeper.
                    if (f.isDirectory()) {
                        if (f.getName().toLowerCase().equals(dirName.toLowerCase()) && containsFile(f, fileNamePattern)) {
                            result = f;
                        } else {
                            result = findDirPath(f, dirName, fileNamePattern, level + 1, maxLevel);
                        }
                        if (result != null)
                            break;
                    }
                }
                if (level == 0 && result != null)
                    return result.getParentFile();

                return result;
            } else
                return null;
        } else
            return null;
    }

    /**
     * Returns true when dir lists at least one entry whose whole name matches the regular
     * expression. A null or empty pattern, or a dir that is not a directory, gives false.
     * Pattern.matches compiles the expression for each entry and needs a full match, so "log" does
     * not match "app.log".
     */
    public static boolean containsFile(File dir, final String fileNamePattern) {
        if (dir == null || !dir.isDirectory() || fileNamePattern == null || fileNamePattern.length() == 0)
            return false;

        File[] file = dir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return Pattern.matches(fileNamePattern, name);
            }
        });

        if (file.length > 0)
            return true;
        return false;
    }

    /**
     * Replaces statusFile's content with msg and adds no newline; a null file returns at once, and
     * write errors are swallowed.
     */
    public static void writeMessageToFile(File statusFile, String msg) {
        if (statusFile == null)
            return;

        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(statusFile));
            pw.print(msg);
            pw.flush();
        } catch (Exception e) {
        } finally {
            try { pw.close(); } catch (Exception e) {}
        }
    }

    /**
     * Gives the total size in bytes of f, or of every file beneath f when it is a directory.
     */
    public static long getFileSize(File f) {
        return getFileSize(f, null, true);
    }

    /**
     * Directory entries add nothing themselves; only files add their length. The filter is applied
     * to each listing, so it also selects which subdirectories are entered, and recurse false
     * counts only the files directly inside f. A missing path is not a directory and adds
     * File.length, which is 0.
     */
    public static long getFileSize(File f, FilenameFilter filter, boolean recurse) {
        long size = 0;
        if (f.isDirectory()) {
            File[] files = (filter != null) ? f.listFiles(filter) : f.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (!recurse && files[i].isDirectory()) {
                    continue;
                }
                size += getFileSize(files[i], filter, recurse);
            }
            return size;
        } else {
            size += f.length();
            return size;
        }
    }

    /**
     * Returns a new array in reverse order and leaves the input untouched, e.g. {1,2,3} gives
     * {3,2,1}; the read helpers use it to switch byte order before decoding.
     */
    public static byte[] updateReverseBytes(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < result.length; i++)
            result[i] = bytes[bytes.length-i-1];
        return result;
    }

    /**
     * Reads up to numBytes at the current file position, optionally reverses them, and hands them
     * to ZalmerioUtil.bytesToHex. End of file gives null. A short read leaves the remaining bytes
     * zero, and with reverse those zeros come first.
     */
    public static String readHex(RandomAccessFile f, boolean reverse, int numBytes) throws Exception {
        byte[] bytes = new byte[numBytes];
        int read = f.read(bytes);
        if (read == -1)
            return null;
        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }
        return ZalmerioUtil.bytesToHex(bytes);
    }

    /**
     * Reads four bytes and decodes them big-endian, or little-endian when reverse is set. End of
     * file returns -1, which is also the value of four 0xff bytes, so the result alone cannot tell
     * the two apart.
     */
    public static int readInt(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[4];
        int read = f.read(bytes);
        if (read == -1)
            return -1;
        return readInt(bytes, reverse);
    }

    /**
     * Reverses a copy rather than the caller's array before decoding.
     */
    public static int readInt(byte[] bytes, boolean reverse) throws Exception {
        if (reverse)
            bytes = updateReverseBytes(bytes);
        return readInt(bytes);
    }

    /**
     * Eight-byte counterpart of readInt: big-endian, little-endian with reverse, and -1 at end of
     * file.
     */
    public static long readLong(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[8];
        int read = f.read(bytes);
        if (read == -1)
            return -1;

        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }

        return readLong(bytes);
    }

    /**
     * Two-byte read decoded by readShort(byte[]), which treats the first byte as the low one. Here
     * reverse false therefore means little-endian and reverse true means big-endian, the opposite
     * of readInt.
     */
    public static int readShort(RandomAccessFile f, boolean reverse) throws Exception {
        byte[] bytes = new byte[2];
        int read = f.read(bytes);
        if (read == -1)
            return -1;
        if (reverse) {
            bytes = updateReverseBytes(bytes);
        }
        return readShort(bytes);
    }

    /**
     * Big-endian decode of the first four bytes. Only the first byte is left unmasked, so its sign
     * carries into the result: {0x00,0x00,0x01,0x02} gives 258 and {0xff,0xff,0xff,0xfe} gives -2.
     */
    public static int readInt(byte[] bytes) {
        int ch1 = bytes[0];
        int ch2 = bytes[1] & 0xff;
        int ch3 = bytes[2] & 0xff;
        int ch4 = bytes[3] & 0xff;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    /**
     * Unsigned little-endian decode of two bytes, giving 0 to 65535: {0x02,0x01} gives 0x0102,
     * which is 258.
     */
    public static int readShort(byte[] bytes) {
        int ch1 = bytes[0] & 0xff;
        int ch2 = bytes[1] & 0xff;
        return ((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Big-endian decode of eight bytes, with the sign taken from the first. The last three terms
     * are int but never negative after masking, so they add into the long correctly.
     */
    public static long readLong(byte[] readBuffer) {
        return (((long)readBuffer[0] << 56) +
                ((long)(readBuffer[1] & 0xff) << 48) +
                ((long)(readBuffer[2] & 0xff) << 40) +
                ((long)(readBuffer[3] & 0xff) << 32) +
                ((long)(readBuffer[4] & 0xff) << 24) +
                ((readBuffer[5] & 0xff) << 16) +
                ((readBuffer[6] & 0xff) << 8) +
                ((readBuffer[7] & 0xff) << 0));

    }

    /**
     * Checks for dir and creates it if needed, using the default tries.
     */
    public static boolean dirExists(File dir) {
        return dirExists(dir, FILE_OPERATION_ATTEMPTS, true);
    }

    /**
     * A negative numChecks does a single plain exists check. Otherwise, with create false the loop
     * breaks after one check, so numChecks only matters when creating, and 0 returns false without
     * looking. With create true, each try checks existence and then calls mkdirs, sleeping between
     * tries; a final failure is logged and false is returned.
     */
    public static boolean dirExists(File dir, int numChecks, boolean create) {
        if (numChecks >= 0) {
            boolean exists = false;
            for (int i = 0; !exists && i < numChecks; i++) {
                if (i > 0)
                    try { Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL); } catch (Exception e) {}
                exists = dir.exists();
                if (!create) {
                    break;
                }
                if (!exists)
                    exists = dir.mkdirs();
            }
            if (create && !exists)
                log.error("Failed to create directory " + dir);
            return exists;
        } else
            return dir.exists();
    }

    /**
     * Renames using the default retries.
     */
    public static boolean rename(File source, File target) {
        return rename(source, target, FILE_OPERATION_ATTEMPTS);
    }

    /**
     * Retries renameTo up to numChecks times, 100 ms apart, and logs a final failure. A numChecks
     * of 0 makes no attempt and logs a failure, while a negative count makes one attempt without
     * logging.
     */
    public static boolean rename(File source, File target, int numChecks) {
        if (numChecks >= 0) {
            boolean renamed = false;
            for (int i = 0; !renamed && i < numChecks; i++) {
                if (i > 0)
                    try { Thread.sleep(FILE_OPERATION_ATTEMPT_INTERVAL); } catch (Exception e) {}
                renamed = source.renameTo(target);
            }
            if (!renamed)
                log.error("Failed to rename file " + source + " to " + target);
            return renamed;
        } else
            return source.renameTo(target);
    }

    /**
     * Options for one copy call: keepFileLastUpdate copies the source's modification time to the
     * destination, numBytesToCopy caps the bytes written, and startFromByte skips a prefix of the
     * source. Both numbers default to -1, and copy ignores either one unless it is greater than 0.
     */
    public static class CopyInfo {

        boolean keepFileLastUpdate;
        long numBytesToCopy = -1;
        long startFromByte = -1;

        public boolean isKeepFileLastUpdate() {
            return keepFileLastUpdate;
        }

        public void setKeepFileLastUpdate(boolean keepFileLastUpdate) {
            this.keepFileLastUpdate = keepFileLastUpdate;
        }

        public long getNumBytesToCopy() {
            return numBytesToCopy;
        }

        public void setNumBytesToCopy(long numBytesToCopy) {
            this.numBytesToCopy = numBytesToCopy;
        }

        public long getStartFromByte() {
            return startFromByte;
        }

        public void setStartFromByte(long startFromByte) {
            this.startFromByte = startFromByte;
        }
    }

    /**
     * Returns null for a missing file; otherwise reads one object with Java serialization and lets
     * read and class errors reach the caller.
     */
    public static Object readFromSerializedFile(String path) throws Exception {
        Object result = null;
        File serializedFile = new File(path);
        if (!serializedFile.exists())
            return null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(serializedFile));
            result = ois.readObject();
        } finally {
            if (ois != null) try { ois.close(); } catch (IOException e) {}
        }
        return result;
    }

    /**
     * Serializes obj into path plus ".tmp" first and only then renames it onto path, so the target
     * is replaced only after the whole object has been written. If the rename still fails after
     * its retries, an IOException is thrown and the temporary file stays.
     */
    public static void writeToSerializedFile(String path, Object obj) throws Exception {
        File serializedFile = new File(path);
        File tmpSerializedFile = new File(path + ".tmp");
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(tmpSerializedFile));
            oos.writeObject(obj);
        } finally {
            if (oos != null) try { oos.close(); } catch (IOException e) {}
        }
        if (!rename(tmpSerializedFile, serializedFile))
            throw new IOException("Failed to rename file " + tmpSerializedFile + " to " + serializedFile);
    }

    /**
     * Runs a sample search from a fixed root, up to 10 levels deep, prints the resulting directory
     * or null, and exits the JVM.
     */
    public static void main(String[] args) throws Exception {
        File root = new File("\\\\fileserver.example");
        System.out.println(findDirPath(root, "log", "siebel.apphost.example.log", 0, 10));

        System.exit(0);
    }

}
