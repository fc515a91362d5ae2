/*
 * Collects the parts of one log record: field data, a data reference, line number, value, id,
 * percents and totals, a header, an error flag and metadata properties. An isEmpty flag starts
 * true. Setting the data, value, data reference or line number clears it. clear only sets the flag
 * back and keeps every stored value.
 */
package zalmerio.eye.data.log;

import java.util.Properties;

import zalmerio.eye.data.source.DataReference;

public class LogRecordInfo implements Cloneable
{
	Object[] data;
	DataReference ref;
	/**
	 * -1 means the line is not known; the percent and total fields below use -1 the same way.
	 */
	int lineNumber = -1;

	boolean isEmpty;
	Object value;
	String id;

	double percent = -1.0;
	protected double totalPercent = -1.0;
	protected long totalLength = -1;
	protected long totalPosition = -1;
	protected LogDataSourceHeader header;
	protected boolean isError = false;
	protected Properties metaDataProp = null;


	public LogRecordInfo()
	{
		isEmpty = true;
	}

	public boolean isEmpty()
	{
		return isEmpty;
	}

	/**
	 * Only marks the info as empty. The old data, value and reference can still be read through
	 * the getters, so check isEmpty before reading them.
	 */
	public void clear()
	{
		isEmpty = true;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getID()
	{
		return id;
	}

	/**
	 * Passing null still clears isEmpty while hasData then reports false, so the two checks can
	 * give different answers.
	 */
	public void setData(Object[] data)
	{
		this.data = data;
		isEmpty = false;
	}

	public Object[] getData()
	{
		return data;
	}

	public boolean hasData()
	{
		if (data != null)
		{
			return true;
		}
		return false;
	}

	public void setValue(Object value)
	{
		this.value = value;
		isEmpty = false;
	}

	public Object getValue()
	{
		return value;
	}

	public void setDataRef(DataReference ref)
	{
		this.ref = ref;
		isEmpty = false;
	}

	public DataReference getDataRef()
	{
		return ref;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
		isEmpty = false;
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	/**
	 * Object.clone makes a shallow copy, so the data array, reference, header and properties are
	 * shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		LogRecordInfo info = (LogRecordInfo)super.clone();
		return info;
	}

	/**
	 * Unlike the earlier setters, the percent, total, header, error and metadata setters leave
	 * isEmpty unchanged.
	 */
	public void setPercent(double percent)
	{
		this.percent = percent;
	}

	public double getPercent()
	{
		return percent;
	}

	public long getTotalLength()
	{
		return totalLength;
	}

	public void setTotalLength(long totalLength)
	{
		this.totalLength = totalLength;
	}

	public double getTotalPercent()
	{
		return totalPercent;
	}

	public void setTotalPercent(double totalPercent)
	{
		this.totalPercent = totalPercent;
	}

	public long getTotalPosition()
	{
		return totalPosition;
	}

	public void setTotalPosition(long totalPosition)
	{
		this.totalPosition = totalPosition;
	}

    public LogDataSourceHeader getHeader()
    {
        return header;
    }

    public void setHeader(LogDataSourceHeader header)
    {
        this.header = header;
    }

    public boolean isError()
    {
        return isError;
    }

    public void setError(boolean isError)
    {
        this.isError = isError;
    }

    public Properties getMetaDataProp()
    {
        return metaDataProp;
    }

    public void setMetaDataProp(Properties metaDataProp)
    {
        this.metaDataProp = metaDataProp;
    }
}
