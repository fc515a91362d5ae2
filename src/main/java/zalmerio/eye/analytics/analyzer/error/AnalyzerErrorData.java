package zalmerio.eye.analytics.analyzer.error;

import java.io.IOException;
import java.io.OutputStream;

/**
 * analyzer impl should create an data object for storing errors data
 * each instance of this class is one error. here we store the necessary data
 * for allowing the user to understand better the nature of the error
 * this class is also used to translate an error to string to be written to disk
 * 
 * on the disk an error is written to a line in a file
 *
 */
public abstract class AnalyzerErrorData implements Comparable{

	public static final String RESULTS_FILE_NAME = "analyzerErrorDataResults.log";
	public static final String ANALYZER_ERROR_SEPERATOR = "$;$";
	
	
	protected String type; //what type of analyzer error it is
	protected long timestamp;
	protected String analyzerKey; //which analyzer it is
	protected String errorKey; //the specific error for this analyzer
	protected int weight = -1;
	protected Object data;
	
	public AnalyzerErrorData()
	{
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getAnalyzerKey() {
		return analyzerKey;
	}
	public void setAnalyzerKey(String analyzerKey) {
		this.analyzerKey = analyzerKey;
	}
	public String getErrorKey() {
		return errorKey;
	}
	public void setErrorKey(String errorKey) {
		this.errorKey = errorKey;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	
	/**
	 * get the data we carry about the error
	 */
	public Object getData()
	{
		return data;
	}
	
	/**
	 * set the object that carry the data for this error
	 * this will usually be a class that encapsulates all necessary data about this error
	 */
	public void setData(Object data)
	{
		this.data = data;
	}
	
	/**
	 * create a string that represent this error data
	 * it will be written to some file 
	 */
	public String getErrorDataAsString()
	{
		
		// A null basic part means a required field is unset, so the whole error yields null.
		String basicDataString = this.getBasicDataString();
		if (basicDataString == null)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(basicDataString);

		String extraData = getExtraDataString(); //implemented on each subclass
		sb.append(extraData);
		
		String result = sb.toString();
		
		//replace new lines
		result  = result.replaceAll("\\r?\\n", " ");
		
		// The trailing newline ends the record's line.
		result = result + "\n";
		return result;
	}
	
	/**
	 * get the string that represent extra data about this error
	 * this will be written to disk 
	 */
	protected abstract String getExtraDataString();

	
	/**
	 * set the data about the error from a necessary string
	 */
	protected abstract void setExtraDataString(String data);
	
	
	
	//build the basic data part of the error string
	protected String getBasicDataString()
	{
		//type$;$timestamp$;$analyzerKey$;$errorKey$;$weight$;$
		
		//basic data has 5 fields, the rest of the data are differnet for
		//every error, so getExtraDataString is called to ge them
		if (this.timestamp == 0 || this.analyzerKey == null || type == null || data == null )
		{
			// A timestamp of 0 counts as unset. errorKey is not checked and is written as "null"
			// when unset.
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		//type
		sb.append(type+ANALYZER_ERROR_SEPERATOR);
		
		//timestamp
		sb.append(this.timestamp+ANALYZER_ERROR_SEPERATOR);
		
		//analyzer key
		sb.append(analyzerKey+ANALYZER_ERROR_SEPERATOR);
		
		//error key 
		sb.append(errorKey+ANALYZER_ERROR_SEPERATOR);
		
		//weight
		sb.append(weight+ANALYZER_ERROR_SEPERATOR);
		
		return sb.toString();
	}
	
	@Override
	public int compareTo(Object other) {
		
		AnalyzerErrorData otherData = (AnalyzerErrorData)other;
		
		// Orders errors by ascending timestamp. The long difference is reduced to -1, 0 or 1
		// because it cannot be returned directly as the int result.
		long result = this.timestamp-otherData.getTimestamp();

		if (result > 0)
		{
			return 1;
		}
		else
		{
			if (result < 0)
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}
	}
	
	
	
	public void write(OutputStream os) throws IOException
	{
		// A null stream writes nothing.
		if (os == null)
		{
			return;
		}
		
		String errorDataString = this.getErrorDataAsString();
		if (errorDataString == null)
		{
			return;
		}
		
		// The text is encoded with the platform default charset.
		os.write(errorDataString.getBytes());
		
	}

	
	/**
	 * called when loading the data from error instance
	 * the data is a string, so here we parse it and break into a list of columns
	 * and convert it to some object that represents the data of this error
	 * if necessary we convert the strings to more useful objects.
	 */
	public Object loadData(String data)
	{
		// Null or empty input leaves data untouched and returns null. Otherwise the subclass
		// parses it and sets data, which is then returned.
		if (data == null || data.equals(""))
		{
			return null;
		}
		
		this.setExtraDataString(data);
		
		return this.data;
	}
}
