package zalmerio.eye.media.fs;

import zalmerio.eye.media.Media;
import zalmerio.eye.media.MediaFilter;

/**
 * Accepts only media whose type equals FSManager's FS_MEDIA_TYPE, the value FSManager.getType
 * returns.
 */
public class FSMediaFilter implements MediaFilter  { 

	public boolean isAccepted(Media med) {
		return med.getType().equals(FSManager.FS_MEDIA_TYPE);
	}

}
