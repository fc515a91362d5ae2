/*
 * Holds the settings of one WMI script run: script, query and arguments are fixed at construction,
 * while four flags start at defaults and can be changed afterwards.
 */
package zalmerio.eye.media.wmi;

/**
 * A WMI query run by WMIProcessMedia: the VBScript to run, the query (or WQL text) handed to it
 * and further arguments, whether the host's account is passed to the script, whether the result
 * is read back (else it goes to a file), whether errors go to the result file, and whether the
 * script writes unicode.
 */
public class WMIQuery
{
	protected String script;
	protected String query;
	protected String[] args;
	/**
	 * Defaults: account arguments are added, while result retrieval, the error file and unicode
	 * are all off.
	 */
	protected boolean addAccountArgs = true;
	protected boolean retrieveResult = false;
	protected boolean writeErrorToFile = false;
	protected boolean unicode = false;

	public WMIQuery(String script, String query, String[] args)
	{
		this.script = script;
		this.query = query;
		this.args = args;
	}

	public String getScript()
	{
		return script;
	}

	public String getQuery()
	{
		return query;
	}

	public String[] getArgs()
	{
		// Returns the stored array itself, so changes to it alter this query's arguments.
		return args;
	}

	public boolean isAddAccountArgs()
	{
		return addAccountArgs;
	}

	public void setAddAccountArgs(boolean addAccountArgs)
	{
		this.addAccountArgs = addAccountArgs;
	}

	public boolean isRetrieveResult()
	{
		return retrieveResult;
	}

	public void setRetrieveResult(boolean retrieveResult)
	{
		this.retrieveResult = retrieveResult;
	}

	public boolean isWriteErrorToFile()
	{
		return writeErrorToFile;
	}

	public void setWriteErrorToFile(boolean writeErrorToFile)
	{
		this.writeErrorToFile = writeErrorToFile;
	}

	public boolean isUnicode()
	{
		return unicode;
	}

	public void setUnicode(boolean unicode)
	{
		this.unicode = unicode;
	}

	public String toString()
	{
		// Only script and query are shown; arguments and flags are left out of the text.
		return "WMI query (script=" + script + ", query=" + query + ")";
	}
}
