/*
 * File utilities for the messaging code: copying between paths, recursive directory copy, move and
 * delete, small text helpers, and the attachment transfer used by the HTTP executer. Attachments
 * are framed on an object stream as a long length followed by exactly that many bytes. copy(File,
 * ObjectOutputStream) writes a frame and copy(ObjectInputStream, File) reads it back, while
 * writeFiles and readFiles walk a message's attached files in array order so sender and receiver
 * stay aligned. Every failed precondition is reported as an IOException through abort.
 */
package zalmerio.common.messaging.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import zalmerio.common.messaging.ZalmeRioMessage;

public class MessageFileUtil {

    /**
     * Wraps the paths in File objects; the checks and the overwrite rule are those of the File
     * overload.
     */
    public static void copy(String from_name, String to_name, boolean overwrite) throws IOException {
        File from_file = new File(from_name);
        File to_file = new File(to_name);

        copy(from_file, to_file, overwrite);
    }

    /**
     * Copies one regular file byte for byte in 4096-byte chunks, after checking that the source
     * exists, is a file and is readable.
     */
    public static void copy(File from_file, File to_file, boolean overwrite) throws IOException {

        String from_name = from_file.getName();
        String to_name = to_file.getName();

        if (!from_file.exists())
            abort("FileCopy: " + "no such source file: " + from_name);
        if (!from_file.isFile())
            abort("FileCopy: " + "can't copy directory: " + from_name);
        if (!from_file.canRead())
            abort("FileCopy: " + "source file is unreadable: " + from_name);

        // A directory destination means copy into it under the source's name, so copying a.txt to
        // dir writes dir/a.txt.
        if (to_file.isDirectory())
            to_file = new File(to_file, from_file.getName());

        if (to_file.exists()) {
            if (!to_file.canWrite())
                abort("FileCopy: " + "destination file is unwriteable: " + to_name);

            String response = null;
            // The flag becomes a "y" or "n" answer; with false, an existing destination causes an
            // IOException and is left untouched.
            if (overwrite) {
                response = "y";
            }
			else {
                response = "n";
            }

            if (!response.equals("Y") && !response.equals("y"))
                abort("FileCopy: " + "existing file was not overwritten.");
        }
		else { // if file doesn't exist, check if directory exists
            String parent = to_file.getParent();
            // A bare file name has no parent, so the working directory is the one checked.
            if (parent == null)
                parent = System.getProperty("user.dir");
            File dir = new File(parent);
            if (!dir.exists())
                abort("FileCopy: " + "destination directory doesn't exist: " + parent);
            if (dir.isFile())
                abort("FileCopy: " + "destination is not a directory: " + parent);
            if (!dir.canWrite())
                abort("FileCopy: " + "destination directory is unwriteable: " + parent);
        }

        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(from_file);
            // Opening the output stream truncates an existing destination before any byte is
            // written.
            to = new FileOutputStream(to_file);
            byte[] buffer = new byte[4096];
            int bytes_read;

            while ((bytes_read = from.read(buffer)) != -1)
                to.write(buffer, 0, bytes_read); // write
        }
		finally {
            // Close errors are ignored so that one failing close neither stops the other nor hides
            // an exception from the copy loop.
            if (from != null)
                try {
                    from.close();
                }
				catch (IOException e) {

                }
            ;
            if (to != null)
                try {
                    to.close();
                }
				catch (IOException e) {

                }
            ;
        }
    }

    /**
     * Reads one framed attachment: a long byte count, then exactly that many bytes written to
     * to_file, leaving the stream at the start of the next frame. The destination checks match
     * those of the File-to-File copy.
     */
    public static void copy(ObjectInputStream in, File to_file, boolean overwrite) throws IOException {

        String to_name = to_file.getName();

        if (to_file.exists()) {
            if (!to_file.canWrite())
                abort("FileCopy: " + "destination file is unwriteable: " + to_name);

            String response = null;
            if (overwrite) {
                response = "y";
            }
			else {
                response = "n";
            }
            if (!response.equals("Y") && !response.equals("y"))
                abort("FileCopy: " + "existing file was not overwritten.");
        }
		else { // if file doesn't exist, check if directory exists
            String parent = to_file.getParent();
            if (parent == null)
                parent = System.getProperty("user.dir");
            File dir = new File(parent);
            if (!dir.exists())
                abort("FileCopy: " + "destination directory doesn't exist: " + parent);
            if (dir.isFile())
                abort("FileCopy: " + "destination is not a directory: " + parent);
            if (!dir.canWrite())
                abort("FileCopy: " + "destination directory is unwriteable: " + parent);
        }

        FileOutputStream to = null;
        try {
            to = new FileOutputStream(to_file);
            byte[] buffer = new byte[4096];
            int bytes_read;

            long len = in.readLong();
            long count = 0;
            // Never asks for more than remains, so the next frame's bytes are not consumed; for a
            // length of 10000 the requests are 4096, 4096 and 1808.
            int read = (len - count) > 4096 ? 4096 :  (int)(len - count);
            // A -1 before count reaches len ends the copy early with a shorter file and no error.
            while ((bytes_read = in.read(buffer, 0, read)) != -1) {
                to.write(buffer, 0, bytes_read); // write
                count += bytes_read;
                // For a zero length the first read asks for 0 bytes and returns 0, so this break
                // ends the loop without touching the stream further.
                if (count >= len) {
                    break;
                }
                read = (len - count) > 4096 ? 4096 : (int) (len - count);
            }

        }
		finally {
            if (to != null)
                try {
                    to.close();
                }
				catch (IOException e) {

                }
            ;
        }
    }

    /**
     * Writes the frame that copy(ObjectInputStream, File) reads: the file length as a long, then
     * all its bytes. The stream is neither flushed nor closed here.
     */
    public static void copy(File from_file, ObjectOutputStream to) throws IOException {

        String from_name = from_file.getName();

        if (!from_file.exists())
            abort("FileCopy: " + "no such source file: " + from_name);
        if (!from_file.isFile())
            abort("FileCopy: " + "can't copy directory: " + from_name);
        if (!from_file.canRead())
            abort("FileCopy: " + "source file is unreadable: " + from_name);

        FileInputStream in = null;
        try {
            in = new FileInputStream(from_file);
            byte[] buffer = new byte[4096];
            int bytes_read;

            // The length is taken before reading, so the file must not change size during the copy
            // or the receiver loses alignment.
            to.writeLong(from_file.length());

            while ((bytes_read = in.read(buffer)) != -1)
                to.write(buffer, 0, bytes_read); // write
        }
		finally {
            if (in != null)
                try {
                    in.close();
                }
				catch (IOException e) {
                }
        }
    }

    public static void copyDir(File sourceLocation, File targetLocation) throws IOException {
        copyDir(sourceLocation, targetLocation, true);
    }

    public static void moveDir(File sourceLocation, File targetLocation) throws IOException {
        copyDir(sourceLocation, targetLocation, false);

    }

    /**
     * Recurses through directories and creates missing target directories. Children are always
     * copied with their source kept; only the top-level call deletes the whole source tree
     * afterwards, and only when keepSource is false.
     */
    public static void copyDir(File sourceLocation, File targetLocation, boolean keepSource) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDir(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        }
		else {
            // A plain file overwrites any existing target file.
            copy(sourceLocation, targetLocation, true);
        }
        if (!keepSource) {
            deleteFile(sourceLocation);
        }
    }

    private static void abort(String msg) throws IOException {
        throw new IOException(msg);
    }

    /**
     * Relative names resolve against parent, or against the current directory when parent does not
     * exist; absolute names are returned as they are.
     */
    public static File getFile(File parent, String file) {
        if (!parent.exists()) {
            parent = new File("./");
        }
        File result = new File(file);
        if (!result.isAbsolute()) {
            result = new File(parent, file);
        }
        return result;
    }

    /**
     * Joins the lines, adding "\n" after each only when useLineSeparator is true, then trims the
     * result. A missing file gives null, and a read error returns what was read before it.
     */
    public static String getStringFormFile(File file, boolean useLineSeparator) {
        StringBuffer buffer = new StringBuffer();
        try {
            if (!file.exists()) {
                return null;
            }

            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ( (line = reader.readLine()) != null) {
                buffer.append(line);
                if (useLineSeparator) {
                    buffer.append("\n");
                }
            }
        }
		catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString().trim();
    }

    public static String getStringFormFile(File file) {
        return getStringFormFile(file, false);
    }

    /**
     * Children are deleted first because a directory must be empty to be removed; the boolean
     * result of delete is ignored.
     */
    public static void deleteFile(File f) throws IOException {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        }
        f.delete();
    }

    public static void createFile(String dir, String fileName) {
        createFile(new File(dir), fileName);
    }

    /**
     * Creates dir/fileName as an empty file, or truncates an existing one; failures to open it are
     * silently ignored.
     */
    public static void createFile(File dir, String fileName) {
        File f = new File(dir, fileName);
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(f));
        }
		catch (Exception e) {

        }
		finally {
            if (pw != null) {
                pw.flush();
                pw.close();
            }
        }
    }

    /**
     * Each attached File is replaced in place by the temp file holding its received content; a
     * failed entry becomes null and the loop goes on to the next.
     */
    public static void readFiles(ObjectInputStream in, ZalmeRioMessage message) {
        if (message == null) {
            return;
        }
        File[] files = message.getAttachedFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                try {
                    files[i] = readFile(in, files[i]);
                }
				catch (Exception e) {
                    e.printStackTrace();
                    files[i] = null;
                }
            }
        }
    }

    /**
     * reads the content of an attached file from the stream into a new
     * file in the temp dir
     * @param in ObjectInputStream
     * @param f File
     * @return File the temp file
     */
    public static File readFile(ObjectInputStream in, File f) throws Exception {
        String name = f.getName();
        int index = -1;
        String suffix = null;
        // Splits at the last dot only when the dot is not the first character. "report.txt" gives
        // name "report" and suffix ".txt", while ".config" keeps the whole name with a null
        // suffix, for which createTempFile uses ".tmp".
        if ( (index = name.lastIndexOf(".")) > 0) {
            name = name.substring(0, index);
            suffix = f.getName().substring(index);
        }

        // createTempFile rejects prefixes shorter than three characters, so "a.txt" becomes prefix
        // "a___".
        if (name.length() < 3) {
            name = name + "___";
        }
        File targetFile = File.createTempFile(name, suffix);
        copy(in, targetFile, true);
        return targetFile;
    }

    /**
     * Writes a frame for each attached file in array order; an entry whose write fails is set to
     * null in the array returned by getAttachedFiles.
     */
    public static void writeFiles(ObjectOutputStream out, ZalmeRioMessage message) {
        if (message == null) {
            return;
        }
        File[] files = message.getAttachedFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                try {
                    writeFile(out, files[i]);
                }
				catch (Exception e) {
                    e.printStackTrace();
                    files[i] = null;
                }
            }
        }
    }

    /**
     * writes the length and content of the given file to the stream
     * @param out ObjectOutputStream
     * @param f File
     */
    public static void writeFile(ObjectOutputStream out, File f) throws Exception {
        // A null entry writes no frame at all.
        if (f == null) {
            return;
        }
        if (!f.isFile() || !f.canRead()) {
            out.writeLong(0);
        }
        copy(f, out);
    }

}
