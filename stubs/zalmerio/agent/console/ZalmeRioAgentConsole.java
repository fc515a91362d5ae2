/*
 * Stand-in for the Zalmerio agent program that runs on a remote host (the program the SSH
 * media starts with the account's agentConsoleCommand, see SSHAgentConsoleCommunication). Written
 * from what the agent client sends and reads: in console mode it reads "client-msg:[...]MSG_END"
 * messages from its input and answers each with a "server-msg:[...]MSG_END" message on its output
 * (ZalmeRioMessageBuilder text). It serves openFile, getFileData, closeFile and exitService on the
 * host's own files.
 */
package zalmerio.agent.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;

public class ZalmeRioAgentConsole
{
	/** files opened with stayOpen, by the key the client gave */
	protected Map openFiles = new HashMap();

	/** files opened without stayOpen: their path, by key */
	protected Map filePaths = new HashMap();

	protected PrintStream out;

	public ZalmeRioAgentConsole(PrintStream out)
	{
		this.out = out;
	}

	public static void main(String[] args) throws Exception
	{
		ZalmeRioAgentConsole agent = new ZalmeRioAgentConsole(System.out);
		agent.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	/**
	 * Console mode: joins the lines of each client message and answers it, until exitService or
	 * the end of the input.
	 */
	public void run(BufferedReader in) throws Exception
	{
		out.println("Console Mode Started");
		out.flush();
		StringBuffer buffer = null;
		String line;
		try
		{
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("client-msg:"))
				{
					buffer = new StringBuffer();
					line = line.substring("client-".length());
				}
				else if (buffer == null)
				{
					continue;
				}
				buffer.append(line);
				if (!line.endsWith(ZalmeRioMessageBuilder.MSG_END))
					continue;
				ZalmeRioMessage msg = ZalmeRioMessageBuilder.createMessageFromString(buffer.toString());
				buffer = null;
				if ("exitService".equals(msg.getHandlerKey()))
					break;
				ZalmeRioMessage reply = new ZalmeRioMessage();
				try
				{
					handle(msg, reply);
				}
				catch (Exception e)
				{
					reply.setError(e.toString());
				}
				out.println("server-" + ZalmeRioMessageBuilder.createMessageString(reply, true, 500));
				out.flush();
			}
		}
		finally
		{
			for (Iterator it = openFiles.values().iterator(); it.hasNext();)
				((RandomAccessFile) it.next()).close();
		}
	}

	protected void handle(ZalmeRioMessage msg, ZalmeRioMessage reply) throws Exception
	{
		String key = msg.getHandlerKey();
		String fileKey = msg.getPropertyStr("fileKey", null);
		if ("openFile".equals(key))
		{
			String file = msg.getPropertyStr("file", null);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			if (Boolean.valueOf(msg.getPropertyStr("stayOpen", "false")).booleanValue())
			{
				openFiles.put(fileKey, raf);
			}
			else
			{
				raf.close();
				filePaths.put(fileKey, file);
			}
		}
		else if ("closeFile".equals(key))
		{
			filePaths.remove(fileKey);
			RandomAccessFile raf = (RandomAccessFile) openFiles.remove(fileKey);
			if (raf != null)
				raf.close();
		}
		else if ("getFileData".equals(key))
		{
			getFileData(msg, reply, fileKey == null ? null : (RandomAccessFile) openFiles.get(fileKey));
		}
		else
		{
			reply.setError("Unknown command " + key);
		}
	}

	/**
	 * Reads bytesCount bytes from startPos, ending no later than endPos (when not -1) and the file
	 * end; a negative startPos reads the last bytes before that end.
	 */
	protected void getFileData(ZalmeRioMessage msg, ZalmeRioMessage reply, RandomAccessFile open) throws IOException
	{
		long startPos = Long.parseLong(msg.getPropertyStr("startPos", "-1"));
		long endPos = Long.parseLong(msg.getPropertyStr("endPos", "-1"));
		int bytesCount = Integer.parseInt(msg.getPropertyStr("bytesCount", "-1"));
		RandomAccessFile raf = open;
		if (raf == null)
		{
			String file = msg.getPropertyStr("file", null);
			if (!new File(file).isFile())
				throw new IOException("No such file " + file);
			raf = new RandomAccessFile(file, "r");
		}
		try
		{
			long length = raf.length();
			long end = (endPos < 0 || endPos > length) ? length : endPos;
			long start;
			if (startPos < 0)
			{
				start = bytesCount < 0 ? 0 : Math.max(0, end - bytesCount);
			}
			else
			{
				start = Math.min(startPos, length);
				if (bytesCount >= 0 && start + bytesCount < end)
					end = start + bytesCount;
			}
			if (end < start)
				end = start;
			byte[] data = new byte[(int) (end - start)];
			raf.seek(start);
			raf.readFully(data);
			reply.setData(new String(data));
			reply.setProperty("startPos", String.valueOf(start));
			reply.setProperty("endPos", String.valueOf(end));
			reply.setProperty("length", String.valueOf(length));
		}
		finally
		{
			if (raf != open)
				raf.close();
		}
	}
}
