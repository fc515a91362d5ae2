/*
 * Bean holding the key of an opened remote file, null until set, for use in later file data
 * requests.
 */
package zalmerio.eye.media.telsh.agent.command.data;

/**
 * The answer to an open-file request: the key the agent knows the open file by
 */
public class ZalmeRioAgentOpenFileResponse
{
	protected String fileKey = null;

	public String getFileKey()
	{
		return fileKey;
	}

	public void setFileKey(String fileKey)
	{
		this.fileKey = fileKey;
	}
}
