/*
 * Lets the rest of the program reach any transfer medium through one contract, with its settings
 * read from and written to XML through XmlCofingFile. Its methods cover connecting and verifying
 * an account, listing a source, fetching a file into a local target, sending a file, and stopping
 * and closing.
 */
package zalmerio.eye.media;

import java.io.File;

import zalmerio.config.XmlCofingFile;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;

/**
 * A medium through which Zalmerio reaches data: a file system, FTP, HTTP, SSH, a database, mail,
 * JMS... It connects with an account, lists and fetches files and can send files.
 */
public interface Media extends XmlCofingFile
{
	/**
	 * @return the distinct media type name, for example "FSMedia" or "SshMedia"
	 */
	public String getType();

	public boolean connect(Account account);

	/**
	 * check if the account supplied is valid (can connect for example)
	 */
	public boolean verify(Account account);

	public boolean verify(Account account, boolean debugMode);

	public XFileInfo[] getFileList(String source);

	public boolean putFileAtLocation(String source, String fileName, File targetFile);

	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol);

	/**
	 * Each overload adds one argument: first a filter collection, then a limit on the data to
	 * fetch.
	 */
	public boolean putFileAtLocation(String source, String fileName, File targetFile, FilterCollection filterCol, long dataToFetch);

	/**
	 * Unlike the boolean forms, it returns the last-data properties and whether the target was
	 * appended to, so an incremental fetch can hand them to its next query.
	 */
	public MediaFileLocationResult putFileAtLocation(MediaFileLocationQuery query);

	public boolean isRunning();

	public boolean close();

	public String getLastErrorMessage();

	public String getLastWarningMessage();

	/**
	 * transfers the file to the target location of the media
	 */
	public boolean send(File file);

	public JobStatus getJobStatus();

	public void setId(String id);

	public String getId();

	public void setMediaName(String name);

	public String getMediaName();

	public void setDescription(String description);

	public String getDescription();

	public boolean isStopSupported();

	public boolean stop();

	public boolean isStopped();

	public boolean isDuringAdministration();
}
