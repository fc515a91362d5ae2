/*
 * Checked exception that carries only a message, for an SSH account pool that may open no further
 * connection.
 */
package zalmerio.eye.media.telsh;

/**
 * The pool of an SSH account has all the connections its account policy allows
 */
public class TelShMediaPoolExhaustedException extends Exception
{
	private static final long serialVersionUID = 6089312219093014337L;

	public TelShMediaPoolExhaustedException(String message)
	{
		super(message);
	}
}
