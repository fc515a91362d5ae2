/*
 * Exchanges messages through files. sendMessage serializes a request into the client's incoming
 * directory as "<messageId>.ser" and remembers that id. receiveMessage then polls the outgoing
 * directory for a file with the same name until it appears, the timeout passes, or the client is
 * neither connected nor connecting. Each receive therefore depends on the send just before it. A
 * send that fails or is skipped leaves no id, so the following receive returns null at once.
 */
package zalmerio.eye.messaging.fs;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.util.FileUtil;

public class ZalmeRioFileSystemMessageExecuter extends ZalmeRioMessageExecuter
{
	 protected Logger log = Logger.getLogger(getClass());
	
	protected ZalmerioFileSystemMessageClient comm = null;
	/**
	 * Holds the id of the last message written successfully; sendMessage sets it and
	 * receiveMessage reads it.
	 */
	protected String messageId = null; 
	 
	public ZalmeRioFileSystemMessageExecuter(ZalmerioFileSystemMessageClient comm)
	{
		this.comm = comm;
	}

	
	public ZalmeRioMessage receiveMessage() 
	{
		ZalmeRioMessage result = null;
		if(this.comm == null  ||  messageId == null)
			return result;
		
		try
		{
			File outgoingDir = comm.getOutgoingMessagesDirectory();
			File messageFile = new File(outgoingDir,messageId+".ser").getAbsoluteFile();
			// poll until the response file appears or the timeout passes
			long startTime = System.currentTimeMillis();
			// If the client stops being connected or connecting, the loop ends and null is
			// returned.
			while(comm.isConnected()  || comm.isPrepareConnecting())
			{
				if(messageFile.exists())
				{
					try
					{
						result = (ZalmeRioMessage)FileUtil.readFromSerializedFile(messageFile.getAbsolutePath());
					}
					catch(Exception e)
					{
						log.error("Failed to read from serialiaze message "+messageFile,e);
					}
					finally
					{
						// The response file is deleted even when it cannot be read, so the same
						// file is never picked up again.
						messageFile.delete();
					}
					break;
				}
				else
				{
					// With the defaults (60000 ms timeout, 500 ms interval), this allows roughly
					// 120 checks before giving up.
					if(System.currentTimeMillis() - startTime >  comm.getResponseTimeOut())
					{
						// waited too long, return none
						break;
					}
					else
					{
						Thread.sleep(comm.getCheckMessageTime());
					}
				}
			}
		}
		catch(InterruptedException e)
		{
			
		}
		catch(Exception e)
		{
			log.error("Failed to recieve message "+messageId,e);
		}
		
		return result;
		
	}

	
	public void sendMessage(ZalmeRioMessage msg) 
	{
		// The id is cleared first, so if the send fails or is skipped, the next receive has
		// nothing to wait for.
		messageId = null;
		if(comm == null || msg == null)
			return;
		
		File incoming = comm.getIncomingMessagesDirectory();
		if(incoming != null)
		{
			File out = new File(incoming,msg.getMessageId()+".ser");
			try
			{
				FileUtil.writeToSerializedFile(out.getAbsolutePath(), msg);
				messageId = msg.getMessageId();
			}
			catch(Exception e)
			{
				log.error("Failed to send message to file "+out,e);
			}
		}
		
	}

}
