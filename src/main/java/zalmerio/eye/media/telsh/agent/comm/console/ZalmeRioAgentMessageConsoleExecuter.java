/*
 * Turns console lines into messages and back for an agent reached through a
 * ZalmeRioAgentConsoleCommunication. receiveMessage pulls lines from comm.readLine and feeds them
 * to receiveLine, which recognises lines tagged server-msg:, joins a message split over several
 * lines and parses it once the ]MSG_END marker arrives. sendMessage serialises a message to one
 * string and writes it with a client- prefix. Without comm, receiving returns null and sending
 * writes nothing.
 */
package zalmerio.eye.media.telsh.agent.comm.console;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.common.messaging.ZalmeRioMessageBuilder;
import zalmerio.config.Configuration;
import zalmerio.eye.media.telsh.agent.comm.ZalmeRioAgentMessageExecuter;

public abstract class ZalmeRioAgentMessageConsoleExecuter
         extends ZalmeRioAgentMessageExecuter
{

   protected ZalmeRioAgentConsoleCommunication comm = null;

   /**
    * On by default; adds a debug line with properties and data length for each message sent or
    * received.
    */
   protected boolean                          printDebugMessages = Configuration
                                                                       .getInstance()
                                                                       .getPropertiesManager()
                                                                       .getPropertyAsBoolean(
                                                                             "media.ssh.agent.debugMessages",
                                                                             true);

   public ZalmeRioAgentMessageConsoleExecuter()
   {

   }

   public ZalmeRioAgentMessageConsoleExecuter(
         ZalmeRioAgentConsoleCommunication comm)
   {
      super();
      setComm(comm);
   }

   public ZalmeRioAgentConsoleCommunication getComm()
   {
      return comm;
   }

   public void setComm(
         ZalmeRioAgentConsoleCommunication comm)
   {
      this.comm = comm;
   }

   protected ZalmeRioMessage receiveLine(
         String line,
         StringBuffer lineBuffer)
         throws Exception
   {
      ZalmeRioMessage result = null;
      // Trimmed before matching, so surrounding whitespace or a carriage return cannot hide the
      // prefix or the end marker.
      line = line.trim();
      if (line.startsWith("server-msg:"))
      {
         // Only the server- prefix is removed, so the parser receives text starting with msg:.
         line = line.substring("server-".length());
         if (line.endsWith("]MSG_END"))
         {
            result = ZalmeRioMessageBuilder.createMessageFromString(line);
         }
         else
         {
            lineBuffer.append(line);
         }
      }
      else
      {
         // Lines arriving while no message is open are ignored; continuation lines are joined
         // without separators, e.g. server-msg:[a followed by b]MSG_END gives msg:[ab]MSG_END.
         if (lineBuffer.length() > 0)
         {
            lineBuffer.append(line);
         }
         if (lineBuffer.length() > 0 && line.endsWith("]MSG_END"))
         {
            line = lineBuffer.toString();
            lineBuffer = new StringBuffer();
            result = ZalmeRioMessageBuilder.createMessageFromString(line);
         }
      }

      return result;

   }

   @Override
   public ZalmeRioMessage receiveMessage()
   {
      ZalmeRioMessage result = null;

      if (comm != null)
      {
         // A new buffer per call, so a message still incomplete when the input ends is dropped.
         StringBuffer buffer = new StringBuffer();
         String line = null;
         try
         {
            // Stops at the first complete message or as soon as readLine returns null.
            while (result == null && (line = comm.readLine()) != null)
            {
               result = receiveLine(line, buffer);
            }
         }
         catch (Exception e)
         {
            // Read errors, including the read timeout from readLine, are logged and leave the
            // result null.
            log.error("Failed to receiveMessage", e);
         }

      }

      if (result != null && printDebugMessages && log.isDebugEnabled())
      {
         log.debug(new StringBuilder() //
               .append("client arrived msg = ") //
               .append(result.getProperties()) //
               .append(" with data length ") //
               .append(result.getData() == null ? "N/A"
                     : String.valueOf(result.getData().toString().length())) //
               .toString());
      }
      return result;
   }

   /**
    * Synchronized so that concurrent sendMessage calls on this executer write their lines one at a
    * time.
    */
   @Override
   public synchronized void sendMessage(
         ZalmeRioMessage msg)
   {
      if (comm != null)
      {
         try
         {
            if (msg != null && printDebugMessages && log.isDebugEnabled())
            {
               log.debug(new StringBuilder()
                     .append("server send msg = ") //
                     .append(msg.getProperties()) //
                     .append(" with data length ") //
                     .append(msg.getData() == null ? "N/A"
                           : String.valueOf(msg.getData().toString().length())) //
                     .toString());
            }
            String line = ZalmeRioMessageBuilder.createMessageString(msg, true,
                  500);
            // A null serialisation writes nothing.
            if (line != null)
            {
               comm.writeLine(new StringBuilder().append("client-").append(
                     line).toString());
            }
         }
         catch (Exception e)
         {
            log.error(
                  new StringBuilder().append("Failed to send message ").append(
                        msg == null ? null : msg.getProperties()).toString(), e);
         }
      }
   }

}
