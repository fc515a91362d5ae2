/*
 * Copies the column names and types out of a JDBC ResultSetMetaData into two parallel arrays,
 * replacing whatever they held before. Until updateWithMetaData runs, both arrays are empty and
 * the count is 0. The getters return the arrays themselves, not copies.
 */
package zalmerio.eye.media.db;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a query result (names and java.sql.Types), kept after the result set is closed.
 * Columns are indexed from 0.
 */
public class ZalmerioResultSetMetaData implements Serializable
{
	private static final long serialVersionUID = -6385186497421744071L;

	protected String[] columnNames = new String[0];
	protected int[] columnTypes = new int[0];

	public void updateWithMetaData(ResultSetMetaData metaData) throws SQLException
	{
		int count = metaData.getColumnCount();
		columnNames = new String[count];
		columnTypes = new int[count];
		for (int i = 0; i < count; i++)
		{
			// JDBC counts columns from 1, so array slot i holds JDBC column i+1; slot 0 is column
			// 1.
			columnNames[i] = metaData.getColumnName(i + 1);
			columnTypes[i] = metaData.getColumnType(i + 1);
		}
	}

	public String[] getColumnNames()
	{
		return columnNames;
	}

	public int[] getColumnTypes()
	{
		return columnTypes;
	}

	public String getColumnName(int index)
	{
		return columnNames[index];
	}

	public int getColumnType(int index)
	{
		return columnTypes[index];
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}
}
