/*
 * Runs request/reply exchanges with a ZalmeRio agent over a ZalmeRioAgentCommunication, for file
 * data, opening a file under a key and closing that key. Each public operation is synchronized and
 * records the time of last use. connect starts a KeepAliveThread that closes the communication
 * after a period without use, and each file operation calls checkForConnected first, which
 * reconnects when the communication reports that it is not connected. Each exchange creates a
 * message executer, sends one ZalmeRioMessage naming a handler key, waits for one reply, and turns
 * a missing reply or an error reply into an Exception.
 */
package zalmerio.eye.media.telsh.agent;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentCommunication;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentFileDataResponse;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileRequest;
import zalmerio.eye.media.telsh.agent.command.data.ZalmeRioAgentOpenFileResponse;

public class ZalmeRioAgentClient  {
	
	
	protected ZalmeRioAgentCommunication comm=null;
	/**
	 * -1 until the first operation; the keep-alive thread treats -1 as zero idle time.
	 */
	protected long lastActiveTimeStamp=-1;
	protected KeepAliveThread keepAliveThread=null;
	
	/**
	 * Idle time in milliseconds after which the keep-alive thread closes the communication.
	 */
	protected long keepAliveTimeout=60000;
	/**
	 * Sleep between idle checks in milliseconds, so the actual close can come up to this much
	 * later than the timeout.
	 */
	protected long keepAliveTimeoutCheck=10000;
	
	public ZalmeRioAgentClient() {
		super();
	}
	
	
	public ZalmeRioAgentCommunication getComm() {
		return comm;
	}


	public void setComm(ZalmeRioAgentCommunication comm) {
		this.comm = comm;
	}


	protected void updateLastActive()
	{
		lastActiveTimeStamp=System.currentTimeMillis();
	}
	
	
	/**
	 * Any running watcher is stopped before a new one starts, so only the newest thread watches
	 * this client. Returns false without a communication object.
	 */
	public synchronized boolean connect() throws Exception {
		updateLastActive();
		if (comm!=null) {
			comm.connect();
			
			if (keepAliveThread!=null && !keepAliveThread.isStopped)
			{
				keepAliveThread.isStopped=true;
				keepAliveThread.interrupt();
			}
			
			keepAliveThread=new KeepAliveThread();
			keepAliveThread.start();
			
			return true;
		}
		return false;
	}

	public synchronized void close() {
		updateLastActive();
		
		if (keepAliveThread!=null)
		{
			keepAliveThread.isStopped=true;
			keepAliveThread.interrupt();
			keepAliveThread=null;
		}
		
		closeCommuncation();
	}

	
	
	protected synchronized void closeCommuncation()
	{
		if (comm!=null)
			comm.close();
	}
	
	/**
	 * Called from the synchronized operations; the nested synchronized connect re-enters the same
	 * monitor, which Java allows.
	 */
	protected void checkForConnected() throws Exception
	{
		if (!comm.isConnected())
			connect();
		
		
	}
	


	/**
	 * Positions and sizes travel as string properties. The fileKey property is added only when one
	 * is held.
	 */
	public synchronized ZalmeRioAgentFileDataResponse getFileData(
			ZalmeRioAgentFileDataRequest request) throws Exception {
		
		updateLastActive();
		
		ZalmeRioAgentFileDataResponse result=new ZalmeRioAgentFileDataResponse();
		
		if (comm!=null)
		{
			
				if (request.getFile()!=null && request.getFile().length()!=0)
				{
					checkForConnected();
			
					ZalmeRioMessageExecuter exe=comm.createZalmeRioMessageExecuter();
					ZalmeRioMessage msgOut=new ZalmeRioMessage();
					msgOut.setHandlerKey("getFileData");
					msgOut.setProperty("file",request.getFile());
					if (request.getFileKey()!=null)
						msgOut.setProperty("fileKey",request.getFileKey());
	
					msgOut.setProperty("startPos", String.valueOf(request.getStartPos()));
					msgOut.setProperty("endPos", String.valueOf(request.getEndPos()));
					msgOut.setProperty("bytesCount", String.valueOf(request.getBytesCount()));
					
					exe.sendMessage(msgOut);
					
					ZalmeRioMessage msgIn=exe.receiveMessage();
					if (msgIn==null)
						throw new Exception("problem to receive msg");
					
					if (msgIn.containsError())
					{
						if (msgIn.getCause()!=null)
							throw new Exception(msgIn.getError(),msgIn.getCause());
						throw new Exception(msgIn.getError());
						
					}
					// A reply without data returns a response with no data and no positions set.
					if (msgIn.getData()!=null)
					{
						String data=(String)msgIn.getData();
						// String.getBytes() with no argument encodes with the platform default
						// charset.
						result.setData(data.getBytes());
						
						try
						{
							// Missing properties parse as -1; a value that fails to parse is
							// ignored and leaves the response's existing values.
							result.setStartPos(Long.parseLong(msgIn.getPropertyStr("startPos", "-1")));
							result.setEndPos(Long.parseLong(msgIn.getPropertyStr("endPos", "-1")));
							result.setLength(Long.parseLong(msgIn.getPropertyStr("length", "-1")));
						}catch(Exception exp)
						{
							
						}
						
					}
				}else
				{
					throw new Exception("No file was supplied");
				}
				
				
		}else 
		{
			throw new Exception("no communication was supplied");
		}
		
		return result;
	}



	public synchronized ZalmeRioAgentOpenFileResponse openFile(
			ZalmeRioAgentOpenFileRequest request) throws Exception {
		updateLastActive();
		ZalmeRioAgentOpenFileResponse result=new ZalmeRioAgentOpenFileResponse();
		if (comm!=null)
		{
				if (request.getFile()!=null && request.getFile().length()!=0)
				{
					// The key is made on the client side from the path's hashCode and the current
					// time, for example file:123_1000 for hash 123 at millis 1000, and the agent
					// is told to use it.
					String key="file:"+request.getFile().hashCode()+"_"+System.currentTimeMillis();
					result.setFileKey(key);
					
					checkForConnected();
			
					ZalmeRioMessageExecuter exe=comm.createZalmeRioMessageExecuter();
					ZalmeRioMessage msgOut=new ZalmeRioMessage();
					msgOut.setHandlerKey("openFile");
					
					msgOut.setProperty("fileKey",key);
					msgOut.setProperty("file",request.getFile());
					msgOut.setProperty("stayOpen", String.valueOf(request.isStayOpen()));
	
					exe.sendMessage(msgOut);
					
					ZalmeRioMessage msgIn=exe.receiveMessage();
					if (msgIn==null)
						throw new Exception("problem to receive msg for "+request);					
					
					if (msgIn.containsError())
					{
						if (msgIn.getCause()!=null)
							throw new Exception(msgIn.getError(),msgIn.getCause());
						throw new Exception(msgIn.getError());						
					}

				}else
				{
					throw new Exception("No file was supplied");
				}
				
				
		}else 
		{
			throw new Exception("no communication was supplied");
		}
		
		return result;
	}



	/**
	 * An empty or null key is rejected with the same "No file was supplied" message used for the
	 * other operations.
	 */
	public synchronized void closeFile(String fileKey) throws Exception 
	{
		updateLastActive();
		if (comm!=null)
		{
				if (fileKey!=null && fileKey.length()!=0)
				{
					checkForConnected();
			
					ZalmeRioMessageExecuter exe=comm.createZalmeRioMessageExecuter();
					ZalmeRioMessage msgOut=new ZalmeRioMessage();
					msgOut.setHandlerKey("closeFile");
					
					msgOut.setProperty("fileKey",fileKey);
	
					exe.sendMessage(msgOut);
					
					ZalmeRioMessage msgIn=exe.receiveMessage();
					if (msgIn==null)
						throw new Exception("problem to receive msg for close file "+fileKey);					
					
					if (msgIn.containsError())
					{
						if (msgIn.getCause()!=null)
							throw new Exception(msgIn.getError(),msgIn.getCause());
						throw new Exception(msgIn.getError());						
					}

				}else
				{
					throw new Exception("No file was supplied");
				}
				
				
		}else 
		{
			throw new Exception("no communication was supplied");
		}
		
		return;
	}
	
	/**
	 * Used only as a prefix in log messages; it returns an empty string here.
	 */
	public String getInfo()
	{
		return "";
	}

	public long getKeepAliveTimeout() {
		return keepAliveTimeout;
	}


	public void setKeepAliveTimeout(long keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}


	public long getKeepAliveTimeoutCheck() {
		return keepAliveTimeoutCheck;
	}


	public void setKeepAliveTimeoutCheck(long keepAliveTimeoutCheck) {
		this.keepAliveTimeoutCheck = keepAliveTimeoutCheck;
	}


	/**
	 * Watches lastActiveTimeStamp and stops after one idle close; a later connect starts a new
	 * watcher.
	 */
	class KeepAliveThread extends Thread
	{
		protected boolean isStopped=false;
		
		public KeepAliveThread()
		{
			
		}
		
		
		@Override
		public void run()
		{
			try 
			{
				while (!isStopped)
				{
					// With the defaults of 60000 and 10000, a client idle for 61000 ms is closed
					// on the next check, so a client can sit idle for about 70 seconds before it
					// is closed.
					long diff=(lastActiveTimeStamp==-1)?0:System.currentTimeMillis()-lastActiveTimeStamp;
					if (diff>keepAliveTimeout)
					{
						closeCommuncation();
						break;
					}
					// The interrupt sent by connect or close ends this sleep early and lands in
					// the InterruptedException handler.
					Thread.sleep(keepAliveTimeoutCheck);
					
					
					
				}
			}catch(InterruptedException exp)
			{
				
			}catch(Exception exp)
			{
				
			}
			
			// Set on every exit path, so connect sees the thread as stopped and does not interrupt
			// it again.
			isStopped=true;
		}
		
	}
}
