package zalmerio.eye.data.log.files;

import java.util.StringTokenizer;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MultiDataReference;

/**
 * MultiFilesDataReference is a data source reference class for multi file data
 * source.
 * It simply adds file name to its parent class.
 */

public class MultiFilesDataReference extends MultiDataReference
{
	private static final long serialVersionUID = -8416182495144319384L;
	protected String fileName;

	public MultiFilesDataReference()
	{
		super();
	}
	
	/**
	 * The key is a fixed string, and getInstanceName returns the same value.
	 */
	protected String getInstanceKey()
	{
		return "LogMultiFileDataRef";
	}
	
	protected String getInstanceName()
	{
		return getInstanceKey();
	}
		
	/**
	 * Creates a new MultiFilesDataReference for the given file name.
	 */
	public MultiFilesDataReference(String fileName)
	{
		super();
		setFileName(fileName);
	}

	/**
	 * Creates a new MultiFilesDataReference for the given references and file name.
	 */
	public MultiFilesDataReference(DataReference[] references,String fileName)
	{
		super(references);
		setFileName(fileName);
	}
	
	/**
	 * Initializes this data source reference instance with a string representation
	 * of the parameters used by this DataSourceReference.
	 * @param tokens a tokenizer of parameters to be used as the source for this DataSource.
	 */	
	public void initLocalParameters(StringTokenizer tokens)
	{
		super.initLocalParameters(tokens);
		// The parent reads its own tokens first, so the file name must be the next token, in the
		// position getLocalParameters writes it. If no token is left, nextToken throws
		// NoSuchElementException.
		setFileName(tokens.nextToken());
	}

	/**
	 * returns a string representation of the parameters used by this DataSourceReference.
	 * The string must contain the same number of parameters as expected by the deriching classe's
	 * "initLocalParameters". Each derriving class must call its parent class's getLocalParameters,
	 * as the base class adds he parameters required by itself.
	 * @return a string representation of the parameters used by this DataSourceReference.
	 */	
	protected String getLocalParameters()
	{
		StringBuffer result = new StringBuffer(super.getLocalParameters());
		// The file name is appended after the parent's parameters, which is the order
		// initLocalParameters reads them back.
		addParameterToKey(result,getFileName());
		return result.toString();
	}
	
	/**
	 * @param fileName The fileName to set.
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}


	/**
	 * @return Returns the fileName.
	 */
	public String getFileName()
	{
		return fileName;
	}

}
