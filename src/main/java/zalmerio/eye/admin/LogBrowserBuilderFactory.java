/*
 * Maps log browser type keys to builder class names and creates builders from them by reflection.
 * The static initializer fills the shared map once, when the class loads.
 * getLogBroserBuilderByType looks up a key and instantiates the named class through its
 * no-argument constructor. getDefaultBrowserBuilder does the same for the "simple" key.
 */
package zalmerio.eye.admin;

import java.util.HashMap;

import zalmerio.eye.admin.builders.LogBrowserBuilder;

public class LogBrowserBuilderFactory
{
  /**
   * Keys are the type constants below and values are class names, not instances, so each
   * successful lookup yields a new builder object.
   */
  private static HashMap classMap = new HashMap();

  public static final String DEFAULT_TYPE = "simple";

  public static final String LOG4J_TYPE = "log4j";

  public static final String MERGE_LOG_TYPE = "mergeLog";

  public static final String XML_LOG_TYPE = "xmlLog";
  // ==> %%%%%%%%%%%%%%%%% interval log types %%%%%%%%%%%%%%%%%%%%%%
  public static final String HTTP_LOG_TYPE = "HTTPintervalLog";

  public static final String FTP_LOG_TYPE = "FTPintervalLog";

  public static final String SSH_LOG_TYPE = "SshLog";

  public static final String DB_TYPE = "DBLog";

  public static final String ONLINE_DB_TYPE = "OnlineDBLog";

  public static final String SQL_TYPE = "SQLLog";

  public static final String XML_INTERVAL_TYPE = "intervalXMLLog";

  public static final String WIN_EVENT_TYPE = "eventViewerLog";

  public static final String FTP_XML_INTERVAL_TYPE = "intervalFTPXMLLog";

  public static final String PROXY_TYPE = "RemoteLogBuilder";
  
  /**
   * Log browser builder for transaction log type
   */
  public static final String TRANSACTION_LOG_TYPE = "transactionLog";
  
  static
  {
    classMap.put(DEFAULT_TYPE, "zalmerio.eye.admin.builders.SimpleLogBrowserBuilder");
    classMap.put(LOG4J_TYPE, "zalmerio.eye.admin.app.log4j.Log4jBuilder");
    classMap.put(MERGE_LOG_TYPE, "zalmerio.eye.admin.builders.MergedLogBrowserBuilder");
    classMap.put(XML_LOG_TYPE, "zalmerio.eye.admin.builders.XMLLogBrowserBuilder");
    classMap.put(HTTP_LOG_TYPE, "zalmerio.eye.admin.builders.HttpSimpleLogBuilder");
    classMap.put(FTP_LOG_TYPE, "zalmerio.eye.admin.builders.FTPSimpleBuilder");
    classMap.put(SSH_LOG_TYPE, "zalmerio.eye.admin.builders.SshSimpleBuilder");
    classMap.put(DB_TYPE, "zalmerio.eye.admin.builders.DBSimpleLogBuilder");
    classMap.put(ONLINE_DB_TYPE, "zalmerio.eye.admin.builders.OnlineDBSimpleLogBuilder");
    classMap.put(XML_INTERVAL_TYPE, "zalmerio.eye.admin.builders.HttpXmlLogBuilder");
    classMap.put(FTP_XML_INTERVAL_TYPE, "zalmerio.eye.admin.builders.FTPXMLLogBrowserBuilder");
    classMap.put(WIN_EVENT_TYPE, "zalmerio.eye.admin.builders.WinEventLogBuilder");
    classMap.put(SQL_TYPE, "zalmerio.eye.admin.builders.SQLLogSimpleBuilder");
    classMap.put(PROXY_TYPE, "zalmerio.eye.admin.builders.RemoteLogBuilder");
    
    // The transaction log builder lives in a different package from the others; only this class
    // name string ties it in, so it is resolved when it is looked up, not at compile time.
    classMap.put(TRANSACTION_LOG_TYPE, "zalmerio.logic.ui.log.admin.TransactionLogBuilder");

  }


  /**
   * Returns a fresh builder on each call. An unknown or null type returns null. Any failure to
   * load, instantiate or cast the class also returns null, because every exception is swallowed,
   * so callers must check the result for null.
   */
  public static LogBrowserBuilder getLogBroserBuilderByType(String type)
  {
    String clas = (String) classMap.get(type);
    if (clas == null)
    {
      return null;
    }
    try
    {
      return (LogBrowserBuilder) Class.forName(clas).newInstance();
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * Instance wrapper over the static lookup; it also returns null if the simple builder class
   * cannot be created.
   */
  public LogBrowserBuilder getDefaultBrowserBuilder()
  {
    return getLogBroserBuilderByType(DEFAULT_TYPE);
  }


}
