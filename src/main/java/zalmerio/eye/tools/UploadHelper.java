/*
 * Saves an uploaded file into a server directory. Every entry point ends in putUploadFileOnServer,
 * which looks at the protocol of the given file's URL. For a file URL it parses the multipart
 * request and writes the request's first part under the target directory with the requested name.
 * Otherwise it opens fileName as a resource through a class loader rooted at that URL and copies
 * it to targetPath. The File argument supplies only the URL and the default name, never the
 * content.
 */
package zalmerio.eye.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;

import zalmerio.config.Configuration;

public class UploadHelper {

    public static File uploadFile(HttpServletRequest request, File file) throws Exception {
        // Targets the configured temporary directory and keeps the given file's name.
        return putUploadFileOnServer(request, file, Configuration.ZALMERIO_TEMP_PATH);
    }

    public static File uploadFile(HttpServletRequest request, File file, String targetPath) throws Exception {
        return putUploadFileOnServer(request, file, targetPath, file.getName());
    }

    public static File uploadFile(HttpServletRequest request, File file, String targetPath, String fileName)
        throws Exception {
        File result = null;
        // The directory tree is created first because the parser stores parts there.
        if (targetPath != null) {
            File dir = new File(targetPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        DiskFileUpload fileUpload = new DiskFileUpload();
        // A size threshold of 0 stores every part as a temporary file in targetPath; requests
        // larger than 100000000 bytes make parseRequest throw.
        List list = fileUpload.parseRequest(request, 0, 100000000L, targetPath);
        if (list.size() > 0) {
            // Only the first part is written; further form fields or files are ignored, and an
            // empty request returns null.
            FileItem item = (FileItem) list.get(0);

            File newFile = new File(targetPath, fileName);
            // An existing file of the same name is deleted so the write replaces it.
            if (newFile.exists()) {
                newFile.delete();
            }

            item.write(newFile);

            result = new File(newFile.getAbsolutePath());
        }

        return result;
    }

    public static File putUploadFileOnServer(HttpServletRequest request, File file, String targetPath)
        throws Exception {
        return putUploadFileOnServer(request, file, targetPath, file.getName());
    }

    public static File putUploadFileOnServer(HttpServletRequest request, File file, String targetPath, String fileName)
        throws Exception {

        String protocol = file.toURL().getProtocol();
        File f = null;
        if (protocol.indexOf("file") > -1) {
            f = uploadFile(request, file, targetPath, fileName);
        } else {
            FileChannel fout = null;
            ReadableByteChannel finch = null;
            try {
                URLClassLoader url = new URLClassLoader(new URL[] { file.toURL() });
                InputStream ins = url.getResourceAsStream(fileName);
                finch = Channels.newChannel(ins);
                f = new File(targetPath);
                FileOutputStream out = new FileOutputStream(f);
                fout = out.getChannel();
                // size starts at 1 only to enter the loop; each transferFrom copies up to 1024
                // bytes at position, and the loop ends when it returns 0, e.g. 2500 bytes go as
                // 1024, 1024, 452, then 0.
                long size = 1;
                long bulk = 1024;
                long position = 0;
                while (size > 0) {
                    size = fout.transferFrom(finch, position, bulk);
                    position += size;
                }
            } catch (IOException ie) {
                throw ie;
            } finally {
                if (fout != null) {
                    fout.close();
                }
                if (finch != null) {
                    finch.close();
                }
            }
        }
        return f;
    }
}
