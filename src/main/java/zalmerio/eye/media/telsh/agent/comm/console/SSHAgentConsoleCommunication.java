/*
 * Starts a remote agent over a shell session and exposes its console as the line reader and writer
 * used by the inherited message handling. connect obtains or reuses a session, requests a pseudo
 * terminal and shell when needed, then executeAgent starts the console listener, types the wrapped
 * agent command and scans the output until the agent reports console mode. Success is signalled
 * only by reader staying non-null, which connect turns into isConnected before handing on to the
 * base class. close asks the agent to exit, drains output up to the end marker, stops the listener
 * and releases the session if this object opened it.
 */
package zalmerio.eye.media.telsh.agent.comm.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioMessageExecuter;
import zalmerio.eye.media.telsh.TelShManager;
import zalmerio.eye.media.telsh.TelShSession;

public class SSHAgentConsoleCommunication
         extends ZalmeRioAgentConsoleCommunication
{

   protected TelShManager media  = null;

   protected TelShSession  session    = null;

   /**
    * Set only when connect opened the session itself; closeMedia closes the session and the
    * manager only while this is true, so a session passed in through setSession stays open unless
    * this flag is also set.
    */
   protected boolean       isSessionCreated = false;

   public SSHAgentConsoleCommunication()
   {
      super();
   }

   public SSHAgentConsoleCommunication(
         Properties prop)
   {
      super(prop);
   }

   @Override
   public ZalmeRioMessageExecuter createConsoleZalmeRioMessageExecuter()
   {
      SShAgentMessageConsoleExecuter result = new SShAgentMessageConsoleExecuter(
            this);
      return result;
   }

   public TelShManager getMedia()
   {
      return media;
   }

   public void setMedia(
         TelShManager media)
   {
      this.media = media;
   }

   /**
    * Must run after session is set, since both streams come from it; from here on the listener
    * thread does the reading and readLine takes lines from its queue.
    */
   protected void init()
   {
      InputStreamReader isr = new InputStreamReader(session.getInputStream());
      super.reader = new BufferedReader(isr);
      super.writer = new PrintWriter(session.getOutputStream());
      startConsoleListener();
   }

   protected void executeAgent()
         throws Exception
   {
      init();
      try
      {
         // The quoted pieces join in the shell output as startAgentCommand and endAgentCommand,
         // while the echoed command text still shows them quoted, so the markers match only once
         // the shell actually runs each echo.
         String command = new StringBuilder() //
               .append("echo 'start''AgentCommand' ; ") //
               .append(media.getAgentConsoleCommand()) //
               .append(" ; echo 'end''AgentCommand'") //
               .toString();

         command = media.prepareCommand(command);

         writeLine(command);
         String line = null;
         boolean started = false;
         while ((line = readLine()) != null)
         {
            if (log.isDebugEnabled())
            {
               log.debug(line);
            }
            // The agent is up; returning keeps reader and writer set, which connect reads as
            // success.
            if (line.startsWith("Console Mode Started"))
            {
               return;
            }
            // An end marker after the start marker means the agent command finished without ever
            // reaching console mode.
            if (started && line.startsWith("endAgentCommand"))
            {
               closeMedia();
               reader = null;
               writer = null;
               throw new Exception("Unable to run agent");
            }
            if (line.indexOf("No such file") >= 0 //
                  || line.indexOf("not found") >= 0 //
                  || line.indexOf("not available") >= 0)
            {
               closeMedia();
               reader = null;
               writer = null;
               throw new Exception(new StringBuilder() //
                     .append("Unable to run agent - ") //
                     .append(line) //
                     .toString()); //
            }
            if (line.indexOf("startAgentCommand") >= 0)
            {
               // temporary start flag
               started = true;
            }
         }
         // The output ended or timed out before console mode was reported.
         closeMedia();
         reader = null;
         writer = null;
      }
      catch (Exception e)
      {
         // Exceptions from the scan, including the read timeout thrown by readLine, are logged
         // here and not passed on to the caller.
         log.error(new StringBuilder() //
               .append("Failed to execute agent ") //
               .append(media == null ? null : media.getAgentInfo()) //
               .toString(), e);
      }
   }

   @Override
   public synchronized void connect()
         throws Exception
   {
      if (media == null)
      {
         return;
      }

      // Cleared up front so that isConnected below reflects only this attempt.
      reader = null;
      writer = null;
      isConnected = false;

      if (session == null)
      {
         // The manager is connected only when it is not connected already; a failed connect
         // returns with isConnected still false.
         if (!media.isConnected() && !media.connect())
         {
            return;
         }
         session = media.getSession();
         if (session == null)
         {
            return;
         }
         isSessionCreated = true;
         try
         {
            if (media.requestPseudoTerminal(session, "vt100", 1000, 100)
                  && media.startShell(session))
            {

               executeAgent();
            }
         }
         finally
         {
            // reader is null when no shell started or the agent failed, so the newly opened
            // session is closed and super.connect is skipped; returning from finally also discards
            // any exception thrown in the try.
            if (reader == null)
            {
               closeMedia();
               return;
            }
         }
      }
      else
      {
         // session already exists

         if (media.isSessionCanBeUsed(session) && session.isOpen())
         {
            // A session that already has a terminal is taken to have a shell running, so only the
            // agent is launched.
            if (session.hasPseudoTerminal())
            {
               executeAgent();
            }
            else
            {
               if (media.requestPseudoTerminal(session, "vt100", 1000, 100)
                     && media.startShell(session))
               {
                  executeAgent();
               }
            }
         }

      }
      isConnected = reader != null;
      super.connect();
   }

   @Override
   public void close()
   {
      try
      {
         if (reader != null)
         {
            // The base close sends the exitService message; the loop then drains output until the
            // wrapper's endAgentCommand echo or until readLine returns null, before the streams
            // and session are released.
            super.close();
            String line = null;
            // pick all input
            while ((line = readLine()) != null)
            {
               if (line.indexOf("endAgentCommand") >= 0)
               {
                  break;
               }
            }
         }

      }
      catch (Exception e)
      {
         log.error(new StringBuilder() //
               .append("Failed to close ssh agent console communication ") //
               .append(media == null ? null : media.getAgentInfo()) //
               .toString(), e);
      }
      finally
      {
         isConnected = false;
         reader = null;
         writer = null;
         cleanListeners();

         closeMedia();
      }
   }

   public void cleanListeners()
   {
      try
      {
         if (listener != null)
         {
            listener.dispose();
            listener = null;
         }
         if (listenerQueue != null)
         {
            listenerQueue.dispose();
            listenerQueue = null;
         }
         if (listenerThread.isAlive())
         {
            listenerThread.interrupt();
            listenerThread = null;
         }
      }
      catch (Exception e)
      {

      }

   }

   public void closeMedia()
   {
      if (media != null && isSessionCreated)
      {
         if (session != null)
         {
            // An IOException from closing the session is ignored so that media.close still runs.
            try
            {
               media.closeSession(session);
            }
            catch (IOException e)
            {
            }
         }
         session = null;
         media.close();
      }
   }

   @Override
   public boolean canBeUsed()
   {

      // Usable only while a session exists, is open and the manager still accepts it.
      if (media == null //
            || getSession() == null //
            || getSession().isOpen() == false //
            || media.isSessionCanBeUsed(getSession()) == false)
      {
         return false;
      }
      return true;
   }

   public TelShSession getSession()
   {
      return session;
   }

   public void setSession(
         TelShSession session)
   {
      this.session = session;
   }

   public boolean isSessionCreated()
   {
      return isSessionCreated;
   }

   public void setSessionCreated(
         boolean isSessionCreated)
   {
      this.isSessionCreated = isSessionCreated;
   }

}
