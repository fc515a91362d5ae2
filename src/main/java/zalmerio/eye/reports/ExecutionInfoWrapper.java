/*
 * Pairs an execution info with its key and its target directory, so a set of them can be told
 * apart by key and each one written out later through save.
 */
package zalmerio.eye.reports;

import java.io.File;

/**
 * An execution info kept with its key (the aggregation type or query key) and the directory it is
 * saved in.
 */
public class ExecutionInfoWrapper
{
	protected String key;
	protected ExecutionInfo execInfo;
	protected File baseFile;

	public ExecutionInfoWrapper(String key, ExecutionInfo execInfo, File baseFile)
	{
		this.key = key;
		this.execInfo = execInfo;
		this.baseFile = baseFile;
	}

	/**
	 * Saves the execution info into its directory.
	 */
	public void save()
	{
		// If either one is missing, save quietly does nothing.
		if (execInfo != null && baseFile != null)
			execInfo.saveData(baseFile);
	}

	public String getKey()
	{
		return key;
	}

	public ExecutionInfo getExecInfo()
	{
		return execInfo;
	}

	public File getBaseFile()
	{
		return baseFile;
	}
}
