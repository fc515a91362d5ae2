/*
 * Console executer bound to an SSH console communication, which it hands unchanged to its
 * superclass.
 */
package zalmerio.eye.media.telsh.agent.comm.console;

/**
 * Carries messages to a Zalmerio agent whose console runs in an SSH shell session
 */
public class SShAgentMessageConsoleExecuter extends ZalmeRioAgentMessageConsoleExecuter
{
	public SShAgentMessageConsoleExecuter(SSHAgentConsoleCommunication comm)
	{
		super(comm);
	}
}
