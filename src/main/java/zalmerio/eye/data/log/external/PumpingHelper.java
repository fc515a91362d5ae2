/*
 * Creates the file that pumped data is written to, making the target directory and any missing
 * parents first.
 */
package zalmerio.eye.data.log.external;

import java.io.File;

import org.apache.log4j.Logger;

public class PumpingHelper {
    protected static Logger log = Logger.getLogger( PumpingHelper.class );
    
    /**
     * With a null or empty name, a uniquely named temp file starting with data and ending in .tbl
     * is created in targetDir; otherwise the name gets the .ids suffix, and createNewFile leaves
     * an existing file untouched. Failures are only logged, so the result may be null or a File
     * that does not exist.
     */
    public static File buildTargetFile(String fileName, String targetDir){
        File targetFile = null;
        final String ON_PROCESS = ".ids";
        try{
            final File t = new File(targetDir);
            t.mkdirs();
            if ((fileName == null) || fileName.equals(""))
                targetFile = File.createTempFile("data", ".tbl", new File( targetDir));
            else {
                targetFile = new File( targetDir, fileName + ON_PROCESS);
                targetFile.createNewFile();
            }
        }catch (Exception e){
            log.error("Failed to build target file", e);
        }
        return targetFile;
    }
}
