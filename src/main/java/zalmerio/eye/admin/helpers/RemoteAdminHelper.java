package zalmerio.eye.admin.helpers;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;

//helper for remote (proxy) log browser configuration


public class RemoteAdminHelper
{
  
     /**
     * 
     * return id for log browsing manager.
     */
 
  public static String generateID(String logBrowserName)
  {
      return generateID(logBrowserName,0);
  }

      
  /**
   * The id is the current time in seconds plus n, prefixed by the name with spaces turned into
   * underscores; e.g. "My Log" with n=2 at 1700000000 s gives "My_Log_1700000002". Different n
   * values give distinct ids within the same second. A null or blank name leaves only the number.
   */
  public static String generateID(String logBrowserName, int n)
  {
      String result = String.valueOf((int)(System.currentTimeMillis()/1000L)+n);
      if(logBrowserName==null) logBrowserName = "";
      if(logBrowserName!=null&&logBrowserName.trim().length()>0)
      {
        logBrowserName = logBrowserName.replaceAll(" ","_");
        result = logBrowserName+"_" + result;
      }
      return result;
      
  }
  
  
  //Remote connection
  /**
   * return host address from remote connection configuration of remote log browsing manager
   * @param lbm
   * @return
   */
  
  public static String getHostAddress(LogBrowsingManager lbm)
  {
	  // Each getter here reads a connection setting from the ProxyDataBuilder of a
	  // ProxyLogBrowser; a null or non-proxy manager yields a default instead.
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getHost();
	  }
	 return "";
  }
  
 public static String getEnterpriseNodeId(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getRemoteZalmeRioId();
	  }
	 return "";
  }

  
  
  /**
   * return host port from remote connection configuration of remote log browsing manager
   * @param lbm
   * @return
   */
  
  public static String getHostPort(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getPort();
	  }
	  // A non-proxy manager gets the configured default HTTP port rather than an empty string.
	  return Configuration.getInstance().getDefaultHttpPort();
  }
  
  
  /**
   * return remoteLogId from remote connection configuration of remote log browsing manager
   * @param lbm
   * @return
   */
  public static String getRemoteLogId(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getRemoteLogId();
	 
	  }
	 return "";
  }
  
  public static String getRemoteZalmeRioId(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getRemoteZalmeRioId();
	  }
	 return "";
  }
  
  public static String getRemoteAccountId(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getRemoteAccountId();
	 
	  }
	 return "";
  }
  
  
 /**
  * get protocol for remote connection of give remote log browsing manager
  * @param lbm
  * @return
  */
  public static String getProtocol(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getProtocol();
	 
	  }
	  return Configuration.getInstance().getDefaultHttpPort();
  }
  
  
 /**
  * return username from remote connection configuration of remote log browsing manager
  * @param lbm 
  * @return
  */
  public static String getUserName(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getUserName();
	  }
	 return "";
  }
  
  
  /**
   * return password from remote connection configuration of remote log browsing manager
   * @param lbm
   * @return
   */
  public static String getPasswd(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		  zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		  zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		  return pds.getPassword();
	 
	  }
	 return "";
  }

  
  
  
  /**
   * get remote log from proxy log browsing manager (using remote connection settings stored in)
   * @param lbm
   * @return
   */
  
  public static LogBrowsingManager getRemoteLbm(LogBrowsingManager lbm)
  {
	  if(lbm!=null&&(lbm instanceof zalmerio.eye.remote.ProxyLogBrowser))
	  {
		 zalmerio.eye.remote.ProxyLogBrowser p = (zalmerio.eye.remote.ProxyLogBrowser)lbm;
		 zalmerio.eye.remote.ProxyDataBuilder pds = (zalmerio.eye.remote.ProxyDataBuilder)p.getProxyDataBuilder();
		 try
		 {
		    // Fetches the log from the remote server with the stored protocol, host, port, context
		    // and remote log id. Any failure gives null, as does a non-proxy manager.
		    return p.getLbmFromRemote(pds.getProtocol(),pds.getHost(),pds.getPort(),pds.getContext(),pds.getRemoteLogId());
		 }
		 catch(Exception e)
		 {
			 return  null;
		 }
	  }
	 return null;
  }

  
}
