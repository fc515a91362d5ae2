/*
 * Holds an agent request to open a file: the file name and whether the file should stay open
 * afterwards. A new instance has a null file and stayOpen false, and toString prints both values.
 */
package zalmerio.eye.media.telsh.agent.command.data;

public class ZalmeRioAgentOpenFileRequest
{
	protected String file = null;
	protected boolean stayOpen = false;
	
	public ZalmeRioAgentOpenFileRequest()
	{
		
	}
	
	public ZalmeRioAgentOpenFileRequest(String file, boolean stayOpen)
	{
		this.file = file;
		this.stayOpen = stayOpen;
	}

	public String getFile()
	{
		return file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}

	public boolean isStayOpen()
	{
		return stayOpen;
	}

	public void setStayOpen(boolean stayOpen)
	{
		this.stayOpen = stayOpen;
	}

	public String toString()
	{
		return new StringBuilder("open file request (file=").append(file).append(" ,stayOpen=").append(stayOpen).append(")").toString();
	}
	
}
