/*
 * Collects the statuses of packet writers under one reader adapter status, keyed by each writer's
 * key. Adding an error status also copies that writer's status code onto this status. isOk and
 * getMessages both work over a snapshot of the stored writer statuses; messages list the adapter's
 * own entries first, then each writer's.
 */
package com.zalmerio.logcollection.collection.adapters.reader;

import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.data.writers.PacketWriterStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReaderAdapterStatus extends CollectionAdapterStatus 
{
	/**
	 * Keyed by writer key, so a second status from the same writer replaces the first one.
	 */
	protected HashMap writersStatuses	= new HashMap ();
	
	
	public void addWriterStatus (PacketWriterStatus status)
	{
		writersStatuses.put (status.getWriterKey (), status);
		// Only error statuses are copied up; a later non-error status for the same writer does not
		// reset the code set here.
		if (status.isError ())
			setStatus (status.getStatus ());
	}
	
	protected PacketWriterStatus [] getPacketWritersStatuses ()
	{
		List list = new LinkedList ();
		for (Iterator it = writersStatuses.values ().iterator (); it.hasNext ();) {
			PacketWriterStatus status = (PacketWriterStatus) it.next ();
			list.add (status);
		}
		// When no writer status has been added, this is a zero-length array, not null.
		return (PacketWriterStatus [])list.toArray(new PacketWriterStatus [list.size ()]);
	}
	
	public boolean isOk ()
	{
		// Starts true, so with no writer statuses the adapter counts as OK; the result comes from
		// the writer statuses alone.
		boolean result = true;
		PacketWriterStatus [] writerStatus = getPacketWritersStatuses ();
		if (writerStatus != null) {
			for (int i=0; i<writerStatus.length; i++) {
				if (!writerStatus [i].isOk ()) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	public String [] getMessages ()
	{
		// Copies the inherited messages so that adding writer messages leaves the stored list
		// unchanged.
		List msgs = new LinkedList (messages);
		PacketWriterStatus [] writerStatus = getPacketWritersStatuses ();
		
		if (writerStatus != null) {
			for (int i=0; i<writerStatus.length; i++) {
				List wsMsgs = writerStatus [i].getMessagesList ();
				if (wsMsgs != null)
					msgs.addAll (wsMsgs);
			}
		}
		
		return (String [])msgs.toArray(new String [msgs.size ()]);
	}
}
