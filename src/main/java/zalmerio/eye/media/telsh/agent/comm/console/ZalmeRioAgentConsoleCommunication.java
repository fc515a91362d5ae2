/*
 * Base for agent links whose messages travel as text lines over a console stream. Subclasses fill
 * reader and writer and call startConsoleListener, which runs a background listener copying reader
 * lines into a shared queue; readLine then takes lines from that queue, using the reader directly
 * only when no queue exists. The message executer is created once through the subclass factory and
 * reused everywhere, including by close to send the exit request.
 */
package zalmerio.eye.media.telsh.agent.comm.console;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentCommunication;
import zalmerio.eye.util.BlockingQueue;

public abstract class ZalmeRioAgentConsoleCommunication
         extends ZalmeRioAgentCommunication
{

   protected ZalmeRioMessageExecuter   executer     = null;

   protected BufferedReader          reader       = null;

   protected PrintWriter             writer       = null;

   protected BlockingQueue           listenerQueue;

   protected int                     readTimeout;

   protected int                     readSleepInterval;

   protected Thread                  listenerThread;

   protected ZalmeRioAgentConsoleHandlerListener listener;

   /**
    * Default of 60 seconds for the queue's longest blocking pop; it takes effect only if set
    * before startConsoleListener first creates the queue.
    */
   protected long                    maxBlockTimeout = 60 * 1000;

   public ZalmeRioAgentConsoleCommunication()
   {
   }

   public ZalmeRioAgentConsoleCommunication(
         Properties prop)
   {
      super(prop);
   }

   @Override
   public ZalmeRioMessageExecuter createZalmeRioMessageExecuter()
   {
      // Cached so that sending, receiving and close all share one executer, whose synchronized
      // sendMessage then orders the writes.
      if (executer == null)
      {
         executer = createConsoleZalmeRioMessageExecuter();
      }
      return executer;
   }

   public abstract ZalmeRioMessageExecuter createConsoleZalmeRioMessageExecuter();

   public BufferedReader getReader()
   {
      return reader;
   }

   public void setReader(
         BufferedReader reader)
   {
      this.reader = reader;
   }

   public PrintWriter getWriter()
   {
      return writer;
   }

   public void setWriter(
         PrintWriter writer)
   {
      this.writer = writer;
   }

   protected void startConsoleListener()
   {
      // The queue is created once and kept across reconnects, while a new listener thread is
      // started on each call that finds a reader.
      if (listenerQueue == null)
      {
         listenerQueue = new BlockingQueue(1000);
         listenerQueue.setBlockOnMax(false);
         listenerQueue.setTimeoutWithoutBlock(1000);
         listenerQueue.setMaxBlockPopTime(maxBlockTimeout);
      }
      if (getReader() != null)
      {
         listener = new ZalmeRioAgentConsoleHandlerListener(listenerQueue,
               getReader());
         listenerThread = new Thread(listener);
         listenerThread.start();
      }
   }

   @Override
   public void close()
   {
      super.close();
      // The executer writes the exitService request through writer, so this must run while the
      // writer is still set.
      ZalmeRioMessageExecuter exe = createZalmeRioMessageExecuter();
      ZalmeRioMessage msgOut = new ZalmeRioMessage();
      msgOut.setHandlerKey("exitService");
      exe.sendMessage(msgOut);
   }

   protected String readLine()
         throws Exception
   {

      if (listenerQueue != null)
      {
         long start = System.currentTimeMillis();
         String result = (String) listenerQueue.pop();
         // A null pop counts as a timeout only when the wait reached the max block pop time, e.g.
         // a limit of 60000 and a wait of 60000 ms or more; a shorter empty wait returns null,
         // which ends the callers' read loops.
         if (result == null //
               && listenerQueue.isMaxBlockPopTimeEnable() //
               && listenerQueue.getMaxBlockPopTime() > 0)
         {
            long diff = System.currentTimeMillis() - start;
            if (diff >= listenerQueue.getMaxBlockPopTime())
            {
               throw new Exception(new StringBuilder()
                     .append("zalmerio agent reacd timeout (") //
                     .append(listenerQueue.getMaxBlockPopTime()) //
                     .append(")") //
                     .toString());
            }
         }
         return result;
      }
      else if (reader != null)
      {
         return reader.readLine();
      }
      return null;

   }

   protected void writeLine(
         String line)
         throws Exception
   {
      if (writer != null)
      {
         // The newline is written explicitly so the remote side always receives LF, whatever the
         // local line separator is.
         writer.print(line);
         writer.print("\n");
         writer.flush();
      }
   }

   public BlockingQueue getListenerQueue()
   {
      return listenerQueue;
   }

   public void setListenerQueue(
         BlockingQueue listenerQueue)
   {
      this.listenerQueue = listenerQueue;
   }

   public long getMaxBlockTimeout()
   {
      return maxBlockTimeout;
   }

   public void setMaxBlockTimeout(
         long maxBlockTimeout)
   {
      this.maxBlockTimeout = maxBlockTimeout;
   }

}
