/*
 * Answers j2ssh keyboard-interactive authentication prompts with a single password supplied at
 * construction, so every hidden prompt gets the same answer.
 */
package zalmerio.eye.media.telsh;

import com.sshtools.j2ssh.authentication.KBIPrompt;
import com.sshtools.j2ssh.authentication.KBIRequestHandler;

import org.apache.log4j.Logger;

public class ZalmeRioKBIRequestHandler implements KBIRequestHandler {
	protected static Logger log = Logger.getLogger(KBIRequestHandler.class);

	protected String password = null;

	public ZalmeRioKBIRequestHandler(String password) {
		this.password = password;
	}

	/**
	 * Answers every non-echoed prompt with the password.
	 */
	public void showPrompts(String name, String instruction, KBIPrompt[] prompts) {
		if (instruction != null && instruction.length() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("ZalmeRioKBIRequestHandler instruction " + instruction);
			}
		}

		// With no password or no prompt array, the prompts are left unanswered.
		if (password == null || prompts == null) {
			return;
		}

		for (int i = 0; i < prompts.length; i++) {
			if (log.isDebugEnabled()) {
				log.debug("ZalmeRioKBIRequestHandler prompt (" + prompts[i].echo() + ")" + prompts[i].getPrompt());
			}
			// Only prompts whose input is not echoed receive the password. Echoed prompts are left
			// without a response.
			if (!prompts[i].echo()) {
				prompts[i].setResponse(password);
			}
		}
	}

}
