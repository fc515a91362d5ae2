/*
 * Adapts a linear data source to log reading. Subclasses supply the forward and backward reads
 * that return LogDataSourceResult. The generic next and prev calls delegate to them, so callers
 * that hold only the base type still receive log results.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;

public abstract class LogDataSource extends LinearDataSource
{
	static final long serialVersionUID = -2102571465954262778L;

	abstract public LogDataSourceResult nextLogResult() throws Exception;
	abstract public LogDataSourceResult prevLogResult() throws Exception;

	public DataSourceResult next() throws Exception
	{
		return nextLogResult();
	}

	public DataSourceResult prev() throws Exception
	{
		return prevLogResult();
	}


	public LogDataSourceResult nextLogResult0() throws Exception
	{
		return nextLogResult();
	}


	public boolean canRead()
	{
		return true;
	}

	@Override
	public String getInfo()
	{
		return null;
	}


}
