/*
 * Reads a remote file through a ZalmeRio agent client, one window of bytes at a time, for the
 * SshFileHandler navigation calls (open, forward, backward, beginning, end, read). Each navigation
 * method works out a start position and then goes through the getFileData overloads, which send
 * one request to the client. The reply's start, end and length overwrite the inherited
 * windowStart, windowEnd and length fields, and the next move is computed from those fields. When
 * the handler is online, open asks the agent for a file key, later data requests carry that key,
 * and dispose closes it.
 */
package zalmerio.eye.media.telsh.agent;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.media.telsh.SshFileHandler;
import zalmerio.eye.media.telsh.SshFileHandlerResult;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataResponse;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileResponse;

/**
 * Reads a remote file window by window through an ZalmeRio agent. windowStart, windowEnd and length
 * always come from the agent's last reply.
 */
public class AgentSshFileHandler extends SshFileHandler {


	protected Logger log=Logger.getLogger(this.getClass());
	
		
	/**
	 * Shared with the caller through getAgentClient/setAgentClient, so dispose closing it affects
	 * every other holder of the same client.
	 */
	protected ZalmeRioAgentClient agentClient=null;
	
	

	/**
	 * Window size in bytes used by every navigation call; -1 passed to the constructor becomes
	 * 100000.
	 */
	protected int bytesCount=-1;
	/**
	 * Key returned by the agent's openFile; stays null when the handler is offline or the file was
	 * never opened, and a null key is simply not sent.
	 */
	protected String fileKey=null;
	
	
	public AgentSshFileHandler(ZalmeRioAgentClient agentClient,
									boolean isOnline,
									int bytesCount)
	{
		super();
		this.agentClient=agentClient;
		this.isOnline=isOnline;
		
		
		if (bytesCount==-1)
				bytesCount=	100000;
		this.bytesCount=bytesCount;
	}

	
	protected void writeDebugMessage(String msg) {
		if (log.isDebugEnabled())
			log.debug("(zalmerio agent info is "+agentClient.getInfo()+") "+msg);

	}

	protected void writeErrorMessage(String msg, Throwable exp) {
		log.error("(zalmerio agent info is "+agentClient.getInfo()+") "+msg,exp);

	}
	
	/**
	 * Connect failures are logged and reported as false rather than thrown, so callers only see
	 * whether the session came up.
	 */
	@Override
	public boolean initSession(TelShManager media) throws IOException
	{
		
		if (agentClient!=null)
		{
			try
			{
				return agentClient.connect();
			}catch(Exception exp)
			{
				log.error("Failed ot connect agent client "+agentClient.getInfo(),exp);
			}

		}
		
		return false;		
	}
	/**
	 * The bytesCount argument is not used: the request always uses the configured window size and
	 * leaves the end position open (-1).
	 */
	protected SshFileHandlerResult getFileData(long startPos,long bytesCount) throws IOException {
		return getFileData(startPos, this.bytesCount);
		
	}

	protected SshFileHandlerResult getFileData(long startPos,int bytesCount) throws IOException {
		return getFileData(startPos, -1, bytesCount);
	}
	
	
	/**
	 * Returns null without contacting the agent when there is no client or no path. An error text
	 * in the reply, or any exception from the client, is logged and rethrown as an IOException
	 * that carries only the message.
	 */
	protected SshFileHandlerResult getFileData(long startPos,long endPos,int bytesCount) throws IOException {
		
		SshFileHandlerResult result=null;
		if (agentClient!=null && filePath!=null && filePath.length()>0)
		{
			ZalmeRioAgentFileDataRequest request=new ZalmeRioAgentFileDataRequest();
			request.setFile(filePath);
			request.setStartPos(startPos);
			request.setEndPos(endPos);
			request.setBytesCount(bytesCount);
			request.setFileKey(this.fileKey);
			try {
				
				ZalmeRioAgentFileDataResponse response = agentClient.getFileData(request);
				if (response.getError()!=null && response.getError().length()>0)
					throw new IOException(response.getError());
				// The agent's reply, not the requested positions, defines the current window, so
				// later forward/backward steps start from what was actually returned.
				this.windowStart = response.getStartPos();
				this.windowEnd = response.getEndPos();
				this.length = response.getLength();
				result = new SshFileHandlerResult(response.getData());
				result.setStartPosition(this.windowStart);
				result.setEndPosition(this.windowEnd);
				result.setNotConsistent(false);
				// No middle position is computed here; it is set to the window end.
				result.setMiddlePosition(result.getEndPosition());
				
			} catch (Exception exp) {
				log.error("Failed to getFile Data ("+filePath+" , "+startPos+","+
						bytesCount+") for agent "+agentClient.getInfo(),exp);
				throw new IOException( exp.getMessage());
			}
			
			
		}
		
		
		
		return result;
		
	}

	@Override
	public boolean canBeUsed()
	{
		if (agentClient!=null && agentClient.getComm()!=null && agentClient.getComm().canBeUsed())
			return true;
		return false;
	}
	
	@Override
	public SshFileHandlerResult backwardOneWindow() throws IOException {
		
		// A window that already starts at offset 0 means there is nothing before it.
		if (windowStart==0)
			return null;

		// Steps back one window size and clamps at 0, so with windowStart 30000 and a window of
		// 100000 the request starts at 0.
		long start = windowStart-bytesCount;
		if (start < 0)
			start = 0;
		SshFileHandlerResult backRes = getFileData(start, windowStart-start);

		return backRes;
	}

	@Override
	public SshFileHandlerResult forwardOneWindow() throws IOException {

		// Returns null once the current window reaches the last known length.
		if (windowEnd>=length)
			return null;

		long end = windowEnd+bytesCount;
		if (end > length)
			end = length;

		return getFileData(windowEnd, end-windowEnd);

		
	}

	@Override
	public SshFileHandlerResult getCurrentWindow() throws IOException {
		
		// Both bounds still at 0 is treated as no window loaded yet.
		if (windowStart==0 && windowEnd==0)
			return null;
		
		return getFileData(windowStart, windowEnd-windowStart);
	}

	@Override
	public long getInnerGzipLength(File file) {
		return 0;
	}

	@Override
	public SshFileHandlerResult goToBeginning() throws IOException {
		return getFileData(0, bytesCount);
	}

	@Override
	public SshFileHandlerResult goToEnd() throws IOException {
		// Start -1 with end Long.MAX_VALUE leaves it to the agent to pick the final window; the
		// reply then sets the window and length.
		return getFileData(-1, Long.MAX_VALUE, bytesCount);
	}

	
	protected void openFile() throws IOException
	{
		if (agentClient!=null && filePath!=null && filePath.length()>0)
		{
			// isFastForward() is passed as the request's stay-open flag.
			ZalmeRioAgentOpenFileRequest request = new ZalmeRioAgentOpenFileRequest(filePath, isFastForward());
			
			try 
			{
				ZalmeRioAgentOpenFileResponse response = agentClient.openFile(request);
				
				if (response!=null)
					this.fileKey=response.getFileKey();
				
			} catch (Exception exp) {
				log.error("Failed to "+request,exp);
				throw new IOException(exp.getMessage());
			}
			
		}
	}
	
	
	
	
	@Override
	public SshFileHandlerResult open(String path,boolean calculateLineNumbers) throws IOException {
		this.filePath = path;
		isOpened = true;
		if (isOnline)
			openFile();
		return goToBeginning();
	}

	@Override
	public SshFileHandlerResult reOpen(String path,boolean calculateLineNumbers) throws IOException {
		this.filePath = path;
		isOpened = true;
		
		// Unlike open, a file key already held is reused and no new openFile request is made.
		if (this.fileKey==null && isOnline)
			openFile();
		return goToBeginning();
	}

	
	
	@Override
	public SshFileHandlerResult read(long startPos, int count) {
		try {
			
			boolean notConsistent = false;

			// A count of -1 means read one full window and pull the start back so the window ends
			// at the file length; with length 50000, window 100000 and startPos 10, startPos
			// becomes -50000, so it is clamped to 0 and count becomes 50000.
			if (count==-1)
			{
				count=bytesCount;
				if (startPos+count>length)
				{
					startPos=length-count;
					if (startPos<0)
					{
						startPos=0;
						count=(int)length;
					}
				}
			}
			
			SshFileHandlerResult result =null; 

				result = getFileData(startPos, count);
				
			result.setNotConsistent(notConsistent);
			
			return result;
		} catch (IOException e) {
			writeErrorMessage("failed to read "+filePath+" , "+startPos+" , "+count,e);
		}
		return null;

	}


	
	
	@Override
	public void close() throws IOException {
	}

	
	
	@Override
	public void dispose() {
		
		/// close file ...
		/// disconnect --> disconnect zalmerio agent 
		
		if (agentClient!=null)
		{
			if (fileKey!=null)
			{
				// Failures while closing the file key are ignored so the client is still closed
				// below.
				try {
					agentClient.closeFile(fileKey);
				} catch (Exception exp)
				{
					
				}
					
			}
			agentClient.close();
		}

		if (isOpened)
		{
			isOpened = false;
			filePath = null;
		}
	}


	public ZalmeRioAgentClient getAgentClient() {
		return agentClient;
	}


	public void setAgentClient(ZalmeRioAgentClient agentClient) {
		this.agentClient = agentClient;
	}


	
	

}
