/*
 * Accepts a media object only when its type string equals the FTP media type that FTPManager
 * reports.
 */
package zalmerio.eye.media.ftp;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

/**
 * @see zalmerio.eye.media.MediaFilter
 *
 */
public class FtpMediaFilter implements MediaFilter {

    /**
     * @see zalmerio.eye.media.MediaFilter#isAccepted(Media)
     */
    public boolean isAccepted(Media med) {
        return med.getType().equals(FTPManager.FTP_MEDIA_TYPE);
    }

}
