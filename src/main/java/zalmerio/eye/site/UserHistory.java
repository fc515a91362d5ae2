package zalmerio.eye.site;

import java.util.HashMap;

/**
 * Keeps the temporary directories assigned to logs during the user session
 */
public class UserHistory {
    /**
     * Maps a log id to its temp directory path; setting the same id again replaces the earlier
     * path.
     */
    HashMap dirMap = new HashMap();

    /**
     * This method is used by different tools to set
     * directory in enviroment.
     *
     * @param logId   key of the object
     * @param tempDir dir in wich file already located
     */
    public void setTempDirInEnv(String logId, String tempDir) {
        dirMap.put(logId, tempDir);
    }

    /**
     * This method is used to get temp dir from envirtroment
     *
     * @param logId object to get dir in enviroment
     * @return the path what dir it is for this file or
     *         empty string if not found
     */
    public String getTempDirFromEnv(String logId) {
        // Unknown ids give an empty string, never null.
        String result = (String) dirMap.get(logId);
        if(result != null) {
            return result;
        }
        return "";

    }


}
