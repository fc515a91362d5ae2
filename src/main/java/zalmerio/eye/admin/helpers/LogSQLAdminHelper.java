package zalmerio.eye.admin.helpers;

import java.util.Arrays;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.SQLLogSimpleBuilder;
import zalmerio.eye.data.log.db.SQLogPumperManager;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.media.Account;

/**
 * This Helper Class is the Helper for Log administration pages
 * but help for creating SQLLogSimpleBuilder for SQL interval data source 
 */

public class LogSQLAdminHelper
{
	public static Account getAccount (LogBrowsingManager lbm)
	{
		return IntervalAdminHelper.getAccount(lbm);
	}
	
	/**
	 * Returns SQL Log pumper used in given LogBrowsingManager
	 * @param lbm
	 * @return
	 */
	public static SQLogPumperManager getSQLogPumperManager(LogBrowsingManager lbm)
	{
		// Assumes the log's pumper is an SQLogPumperManager. Any other pumper type makes this cast
		// throw ClassCastException.
		IntervalDataSource ds = IntervalAdminHelper.getIntervalDataSource(lbm);
		if (ds!=null)
		{
			return (SQLogPumperManager)ds.getPumperManager();
		}
		return null;
	}
	
	/**
	 * Returns query configured for given log
	 * @param lbm
	 * @return
	 */
	public static String getQuery(LogBrowsingManager lbm)
	{
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			return pumper.getQuery();
		}
		return "";
	}
	
	/**
	 * Returns max log records configured for given log
	 * @param lbm
	 * @return
	 */
	public static int getMaxRecordsInUse(LogBrowsingManager lbm)
	{
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			return pumper.getMaxLogRecord();
		}
		// -1 means the log has no SQL pumper, not a configured value.
		return -1;
	}
	
	/**
	 * Returns result count of the last query for given log
	 * @param lbm
	 * @return
	 */
	public static int getLastQueryResultCount(LogBrowsingManager lbm)
	{
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			return pumper.getLastQueryResultCount();
		}
		return -1;
	}
	
	/**
	 * Update fields of the given SQL simple builder, according to the given LBM
	 * @param lbm
	 * @param builder
	 */
	public static void updateLogBrowsersInfo(LogBrowsingManager lbm, SQLLogSimpleBuilder builder)
	{		
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			builder.setLogsInfo(pumper.getLbmIds(), pumper.getFilterIds());
		}
	}
	
	/**
	 * Returns lbm ids used in given SQL Log Log browser
	 * @param lbm
	 * @return
	 */
	public static String[] getLbmIds(LogBrowsingManager lbm)
	{		
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			return pumper.getLbmIds();
		}
		return new String[0];
	}
	
	/**
	 * Returns filter ids used in given SQL Log Log browser
	 * @param lbm
	 * @return
	 */
	public static String[] getFilterIds(LogBrowsingManager lbm)
	{		
		SQLogPumperManager pumper = getSQLogPumperManager(lbm);
		if (pumper!=null)
		{
			return pumper.getFilterIds();
		}
		return new String[0];
	}
	
	/**
	 * Returns true if pumper from first log browser the same configuration as pumer from second 
	 * log browser.
	 * 
	 * @param lbm1
	 * @param lbm2
	 * @return
	 */
	public static boolean isIdentical(LogBrowsingManager lbm1, LogBrowsingManager lbm2)
	{		
		// Query text is compared exactly, including case and spacing. The id arrays must match in
		// order as well as content.
		SQLogPumperManager pumper1 = getSQLogPumperManager(lbm1);
		SQLogPumperManager pumper2 = getSQLogPumperManager(lbm2);
		
		if (pumper1==null || pumper2==null)
		{
			return false;
		}
		
		if (!pumper1.getQuery().equals(pumper2.getQuery()))
		{
			return false;
		}
		
		if (!Arrays.equals(pumper1.getLbmIds(), pumper2.getLbmIds()))
		{
			return false;
		}
		
		if (!Arrays.equals(pumper1.getFilterIds(), pumper2.getFilterIds()))
		{
			return false;
		}
		
		// comapre patterns
		
		if (!LogAdminHelper.getZalmerioPattern(lbm1).equals(LogAdminHelper.getZalmerioPattern(lbm2)))
		{
			return false;
		}
						
		return true;
	}
	
	/**
	 * Returns the longest run of consecutive comma-joined tables in the query string
	 */
	public static int checkMemoryQuery(String query)
	{
		// Counts adjacent "table" tokens separated by a single comma after lowercasing and
		// removing whitespace and digits. "FROM Table1, Table2, Table3" becomes
		// "fromtable,table,table" and gives 2, one per comma. The query must not be null.
		int maxNumberOfJoins = 0, counter = 0;
		// copy of to make the conversion to lowercase
		String tempQuery = query.toLowerCase().trim();
		String fixedQuery = "";
		// delete all spaces and numbers (because of logs names vs. normal table names)
		for(int i = 0; i < tempQuery.length(); i++)
		{
			if(!Character.isWhitespace(tempQuery.charAt(i)))
				if(!Character.isDigit(tempQuery.charAt(i)))
					fixedQuery += tempQuery.charAt(i);
		}
	
		tempQuery = fixedQuery;
		
		// Any word containing "table" is matched too, not only table references.
		int firstIndex = tempQuery.indexOf("table");
		int secondIndex = 0;

		while(firstIndex >= 0)
		{
			secondIndex = tempQuery.indexOf("table", firstIndex + 1);

			// A distance of 6 means "table," is followed directly by the next "table". Both comma
			// checks therefore test the same character.
			if((secondIndex - firstIndex == 6) &&
			   (tempQuery.charAt(firstIndex + 5) == ',') && 
			   (tempQuery.charAt(secondIndex - 1) == ',') )
			{
				counter++;
			}
			else
				counter = 0;

			if(counter > maxNumberOfJoins)
				maxNumberOfJoins = counter;
			
			// When no further match exists, secondIndex is -1, which ends the loop.
			firstIndex = secondIndex;
		}	
		return maxNumberOfJoins;
	}
	
	
}
