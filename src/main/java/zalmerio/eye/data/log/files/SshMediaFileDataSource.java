/*
 * A FileDataSource whose default reader class is LinearFileSshMediaReader. The media and offline
 * handler kept here reach that reader when it is created and also when they are set later, so they
 * may be set before or after the reader exists. Both fields are transient, so after
 * deserialization they must be set again before reading.
 */
package zalmerio.eye.data.log.files;

import java.io.File;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearFileSshMediaReader;
import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.TelShManager;

/**
 * A file of a remote Unix host, read over SSH (see LinearFileSshMediaReader): one file of an
 * SshMediaMultiFilesDataSource.
 */
public class SshMediaFileDataSource extends FileDataSource {
	private static final long serialVersionUID = -3373744436282453342L;

	protected transient TelShManager media;
	protected transient SshFileHandler offlineHandler;

	protected String getDefaultInputClassKey() {
		return "zalmerio.eye.data.inputs.io.LinearFileSshMediaReader";
	}

	protected LinearFileReader createLinearFileReader(File f) {
		LinearFileReader reader = super.createLinearFileReader(f);
		// A differently configured reader class gets none of the SSH settings.
		if (reader instanceof LinearFileSshMediaReader) {
			LinearFileSshMediaReader sshReader = (LinearFileSshMediaReader) reader;
			sshReader.setOfflineHandler(offlineHandler);
			// A null media is not pushed, so the reader keeps what it had, whereas the offline
			// handler is always passed, even when null.
			if (media != null)
				sshReader.setMedia(media);
		}
		return reader;
	}

	/**
	 * @param media the SSH media the file is read with
	 */
	public void setMedia(TelShManager media) {
		this.media = media;
		if (reader instanceof LinearFileSshMediaReader)
			((LinearFileSshMediaReader) reader).setMedia(media);
	}

	public TelShManager getMedia() {
		return media;
	}

	/**
	 * @param handler the SSH handler used for single requests (file length, a block)
	 */
	public void setOfflineHandler(SshFileHandler handler) {
		this.offlineHandler = handler;
		if (reader instanceof LinearFileSshMediaReader)
			((LinearFileSshMediaReader) reader).setOfflineHandler(handler);
	}

	/**
	 * @param ref the file (with its remote length and time) the reader works on
	 */
	public void setFileRef(File ref) {
		// The ref is not stored on this source, so only the current reader receives it and a
		// reader created later does not.
		if (reader instanceof LinearFileSshMediaReader)
			((LinearFileSshMediaReader) reader).setFileRef(ref);
	}
}
