/*
 * Static helpers that read Windows event log settings from a log browsing manager and sort a log
 * into a numeric category. The machine name, log name, log type and authentication account come
 * from a WinEventDataSource, and each of these getters returns null when the manager's source is
 * of another kind. The pattern and record builder come from the record builder under the default
 * linear data builder. calculateType turns a log name and type into one of the int constants.
 */
package zalmerio.eye.admin.helpers;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.media.auth.AuthenticationAccount;
import zalmerio.tools.ZalmerioSystemInfo;

public class WinEventAdminHelper
{
  
  
  
  /**
   * Holds the same three names that calculateType compares against; getFilesTypes hands out this
   * shared array, so a caller writing into it changes it for every later caller.
   */
  protected static final String[] filesTypes = {"Application","System","Security"};
  
  /**
   * Values 1 to 5 are the only results calculateType gives.
   */
  public static final int APPLICATION_TYPE = 1;
  public static final int SYSTEM_TYPE = 2;
  public static final int SECURITY_TYPE = 3;
  public static final int OTHER_TYPE = 4;
  public static final int FILE_TYPE = 5;
  
  //WIndowsEventDatasource
  
  /**
   * Return machine name from WindowsEventDatasource of given log browsing manager
   * @param lbm
   * @return
   */
  
  
  public static String getMachineName(LogBrowsingManager lbm)
  {
	  // lbm must be non-null; the same holds for the other data source getters.
	  DataSource ds = lbm.getLinearDataBuilder().getDataSource();
	  if(ds!=null&&(ds instanceof WinEventDataSource))
	  {
		  return ((WinEventDataSource)ds).getMachineName();
	  }
	  return null;
  }
  
  /**
   * Return log name from WindowsEventDatasource of given log browsing manager
   * @param lbm
   * @return
   */
  
  public static String getLogName(LogBrowsingManager lbm)
  {
	  DataSource ds = lbm.getLinearDataBuilder().getDataSource();
	  if(ds!=null&&(ds instanceof WinEventDataSource))
	  {
		  return ((WinEventDataSource)ds).getLogName();
	  }
	  return null;
  }
  
  /**
   * Return log type from WindowsEventDatasource of given log browsing manager
   * @param lbm
   * @return
   */
  
  public static String getLogType(LogBrowsingManager lbm)
  {
	  DataSource ds = lbm.getLinearDataBuilder().getDataSource();
	  if(ds!=null&&(ds instanceof WinEventDataSource))
	  {
		  return ((WinEventDataSource)ds).getLogType();
	  }
	  return null;
  }
  
  
  //record parser
  
  
  /**
   * Return ZalmeRio pattern of given log browsing manager 
   * @param manager
   * @return
   */
  
  public static String getZalmerioPattern(LogBrowsingManager manager)
  {
      // Both casts are unchecked: a manager with another record builder throws ClassCastException
      // here, while getLogRecordBuilder returns null for that case.
      WinEventRecordBuilder builder = (WinEventRecordBuilder)((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
	  return builder.getZalmerioPattern();
  }
  
  
  //	WinEventEntrance
  /**
   * Return file types
   * @param manager
   * @return
   */
  public static String[] getFilesTypes(LogBrowsingManager manager)
  {
	  return filesTypes;
  }
  
  
  /**
   * Checks run in this order: a null or blank name gives APPLICATION_TYPE even when logType is
   * set, then any non-blank logType gives FILE_TYPE before names are compared. Examples: (" ",
   * "abc") gives 1, ("System", "abc") gives 5, ("System", null) gives 2, ("Custom", "") gives 4.
   * Name matches are exact and case-sensitive, so "system" gives OTHER_TYPE.
   */
  public static int calculateType(String logName,String logType)
  {
	  if(logName==null||logName.trim().length()==0)
	  {
		  return WinEventAdminHelper.APPLICATION_TYPE;
	  }  
	  else if(logType!=null&&logType.trim().length()!=0)
	  {
		  return WinEventAdminHelper.FILE_TYPE;  
	  }
	  else if("Application".equals(logName))
	  {
		  return WinEventAdminHelper.APPLICATION_TYPE;
	  }
	  else if("System".equals(logName))
	  {
		  return WinEventAdminHelper.SYSTEM_TYPE;
	  }
	  else if("Security".equals(logName))
	  {
		  return WinEventAdminHelper.SECURITY_TYPE;
	  }
	  else
	  {
		  return WinEventAdminHelper.OTHER_TYPE;
	  }
  }
  
  
  
  /**
   * True only when the host OS is Windows, as reported by ZalmerioSystemInfo.
   */
  public static boolean isWindowsEventCanBeUsed()
  {
	  return ZalmerioSystemInfo.isWindows();
  }

  /**
   * Prints the Windows check when the class is run alone.
   */
  public static void main(String[] args) throws Exception
  {
	  System.out.println("isWindowsEventCanBeUsed = "+isWindowsEventCanBeUsed());
  }
 
  
  public static WinEventRecordBuilder getLogRecordBuilder(LogBrowsingManager manager)
  {
	   
	   // The cast to DefaultLinearDataBuilder is still unchecked; only the record builder's type
	   // is tested.
	   LinearRecordBuilder result = ((DefaultLinearDataBuilder)manager.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
	   if(result instanceof WinEventRecordBuilder)
	   {	 
	 	  return (WinEventRecordBuilder)result;
	   }
	   return null;
   }
  
  public static AuthenticationAccount getAuthAccount(LogBrowsingManager lbm)
  {
	  DataSource ds = lbm.getLinearDataBuilder().getDataSource();
	  if(ds!=null&&(ds instanceof WinEventDataSource))
	  {
		  return ((WinEventDataSource)ds).getAuthAcc();
	  }
	  return null;
  }

 
  
}
