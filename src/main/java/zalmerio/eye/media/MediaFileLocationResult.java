/*
 * A mutable result that starts as a failure, with no last-data properties and with append false;
 * the medium sets what it knows. The caller passes lastDataProp into the next query and reads
 * append to learn whether the target grew or was rewritten.
 */
package zalmerio.eye.media;

import java.util.Properties;

/**
 * The result of Media.putFileAtLocation(MediaFileLocationQuery): whether it succeeded, the
 * properties of the last fetched data (to pass to the next query) and whether the target file was
 * appended to rather than replaced.
 */
public class MediaFileLocationResult
{
	protected boolean succeeded = false;
	protected Properties lastDataProp = null;
	protected boolean append = false;

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public Properties getLastDataProp() {
		return lastDataProp;
	}

	public void setLastDataProp(Properties lastDataProp) {
		this.lastDataProp = lastDataProp;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}
}
