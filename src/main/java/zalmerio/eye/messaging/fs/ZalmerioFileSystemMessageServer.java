/*
 * Exchanges serialized messages with clients through two folders under a configured directory.
 * setMessagesDirectory must come before init, which creates the folders. Before init, and after
 * dispose clears the folder fields, getNextMessage returns null and replayMessage does nothing.
 * Each getNextMessage call consumes one file, so repeated calls drain incoming/ in
 * modification-time order.
 */
package zalmerio.eye.messaging.fs;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.util.FileUtil;

/**
 * The server side of messaging through a shared folder: clients write their messages as
 * &lt;messageId&gt;.ser files into incoming/, the server takes them oldest first and writes each
 * reply as &lt;messageId&gt;.ser into outgoing/, where the client waits for it.
 */
public class ZalmerioFileSystemMessageServer
{
	protected Logger log = Logger.getLogger(getClass());

	public static final String MESSAGE_FILE_EXTENSION = ".ser";

	protected File messagesDirectory;
	protected File incomingMessagesDirectory;
	protected File outgoingMessagesDirectory;

	public void init()
	{
		// With no directory set, the folder fields stay null, which turns the other methods into
		// no-ops.
		if (messagesDirectory == null)
			return;
		incomingMessagesDirectory = new File(messagesDirectory, "incoming");
		outgoingMessagesDirectory = new File(messagesDirectory, "outgoing");
		// A failed mkdirs is only logged and the server still starts.
		if (!incomingMessagesDirectory.exists() && !incomingMessagesDirectory.mkdirs())
			log.error("Failed to create messages directory " + incomingMessagesDirectory);
		if (!outgoingMessagesDirectory.exists() && !outgoingMessagesDirectory.mkdirs())
			log.error("Failed to create messages directory " + outgoingMessagesDirectory);
	}

	/**
	 * Takes the oldest message out of incoming/.
	 * @return the message, or null when there is none
	 */
	public ZalmeRioMessage getNextMessage() throws Exception
	{
		if (incomingMessagesDirectory == null)
			return null;
		File[] files = incomingMessagesDirectory.listFiles(new FileFilter()
		{
			public boolean accept(File f)
			{
				return f.isFile() && f.getName().endsWith(MESSAGE_FILE_EXTENSION);
			}
		});
		// listFiles gives null when the folder is missing or unreadable. That case is handled like
		// an empty folder.
		if (files == null || files.length == 0)
			return null;
		Arrays.sort(files, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				long diff = ((File) o1).lastModified() - ((File) o2).lastModified();
				// Compares by sign instead of casting the long difference to int, which could
				// overflow and flip the order.
				return diff > 0 ? 1 : diff < 0 ? -1 : 0;
			}
		});
		File file = files[0];
		try
		{
			return (ZalmeRioMessage) FileUtil.readFromSerializedFile(file.getAbsolutePath());
		}
		finally
		{
			// The delete runs in finally, so a file that fails to deserialize is removed as well
			// and is not read again on the next call.
			if (!file.delete())
				log.error("Failed to delete message file " + file);
		}
	}

	/**
	 * Writes the reply into outgoing/ under its message id, whole before it can be seen.
	 */
	public void replayMessage(ZalmeRioMessage message) throws Exception
	{
		if (outgoingMessagesDirectory == null || message == null)
			return;
		// The .tmp name does not end in .ser, so nothing looking for .ser files picks it up before
		// the rename. A failed rename throws.
		File tmp = new File(outgoingMessagesDirectory, message.getMessageId() + ".tmp");
		FileUtil.writeToSerializedFile(tmp.getAbsolutePath(), message);
		File target = new File(outgoingMessagesDirectory, message.getMessageId() + MESSAGE_FILE_EXTENSION);
		if (!tmp.renameTo(target))
			throw new Exception("Failed to write reply message " + target);
	}

	public void dispose()
	{
		incomingMessagesDirectory = null;
		outgoingMessagesDirectory = null;
	}

	public File getMessagesDirectory()
	{
		return messagesDirectory;
	}

	public void setMessagesDirectory(File messagesDirectory)
	{
		this.messagesDirectory = messagesDirectory;
	}
}
