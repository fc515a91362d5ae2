/*
 * Runs on its own thread, reading lines from the console reader and pushing each onto the queue
 * that ZalmeRioAgentConsoleCommunication.readLine consumes.
 */
package zalmerio.eye.media.telsh.agent.comm.console;

import java.io.BufferedReader;
import java.io.InterruptedIOException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.util.BlockingQueue;

class ZalmeRioAgentConsoleHandlerListener implements Runnable
{
   protected Logger  log     = Logger.getLogger(getClass());

   /**
    * Off by default; when on, each raw input line is logged at debug level.
    */
   protected boolean debugLines = Configuration
         .getInstance()
         .getPropertiesManager()
         .getPropertyAsBoolean("media.ssh.agent.debugInputLines", false);

   BufferedReader     reader;

   boolean           isStopped = false;

   BlockingQueue      listenerQueue = null;

   public ZalmeRioAgentConsoleHandlerListener(
         BlockingQueue listenerQueue,
         BufferedReader reader)
   {
      this.reader = reader;
      this.listenerQueue = listenerQueue;
   }

   public void run()
   {
      // isStopped is checked only after a read attempt throws; end of stream ends the thread at
      // once, while any other error leads to a new read on the same reader.
      while (!isStopped)
      {
         try
         {
            String line = null;
            while ((line = reader.readLine()) != null)
            {
               if (debugLines && log.isDebugEnabled())
               {
                  log.debug(line);
               }
               listenerQueue.push(line);
            }
            // end of stream reached, nothing more will arrive
            return;
         }
         catch (Throwable e)
         {
            // allow to continue by exception
            if (!(e instanceof InterruptedIOException))
            {
               // An InterruptedIOException is retried silently; other errors are logged before
               // retrying.
               log.error(
                     "Failed to read from agent input stream",
                     e);
            }
         }
      }
   }

   public void dispose()
   {
      isStopped = true;
   }
}
