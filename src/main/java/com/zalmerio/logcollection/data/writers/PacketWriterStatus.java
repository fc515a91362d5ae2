package com.zalmerio.logcollection.data.writers;

import java.util.LinkedList;
import java.util.List;

/**
 * Provides output objects from the packet writer's update.
 * Contains list of messages indicating result status of packet writer update.  
 *
 */
public class PacketWriterStatus
{
	// Writer key associated with this status
	protected String writerKey;
	// Status of packet writer update: 0 undefined, 1 OK, 2 error
	protected int status = 0;
	// Message of the status
	protected List messages = new LinkedList();
	
	/**
	 * The status stays 0 (undefined), so isOk() and isError() both return false until setStatus()
	 * is called.
	 */
	public PacketWriterStatus(String writerKey)
	{
		setWriterKey(writerKey);
	}
	
	public PacketWriterStatus(String writerKey, int status)
	{
		setWriterKey(writerKey);
		setStatus(status);
	}
	
	/**
	 * Returns true if current status represents OK status of packet writer update.
	 */
	public boolean isOk()
	{
		if (getStatus() == 1)
			return (true);
		else
			return (false);
	}
	
	/**
	 * Returns true if current status represents ERROR status of packet writer update
	 */
	public boolean isError()
	{
		if (getStatus() == 2)
			return (true);
		else
			return (false);
	}
	
	public void addMessage(String msg)
	{
		messages.add(msg);
	}
	
	public void clearMessages()
	{
		messages.clear();
	}
	
	public String[] getMessages()
	{
		// Returns a new array each call, so changing it does not affect the stored messages.
		return ((String[])messages.toArray(new String[messages.size()]));
	}

	public List getMessagesList()
	{
		// Returns a copy, so the caller's changes do not reach this status.
		return new LinkedList(messages);
	}

	public String getWriterKey() {
		return writerKey;
	}

	public void setWriterKey(String writerKey) {
		this.writerKey = writerKey;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
