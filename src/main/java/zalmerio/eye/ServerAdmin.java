/*
 * Keeps the HTTP and HTTPS ports and an optional base URL, loaded from an XML file under the root
 * path and written back by save. getInstance creates one shared instance on first use, and the
 * constructor loads the file immediately. When Zalmerio has an executer, the port getters and
 * setPorts go to it. Without an executer, the ports come from the file, or from incoming requests
 * through updatePort. In a cluster, save writes only after taking a file lock.
 */
package zalmerio.eye;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.config.Configuration;
import zalmerio.eye.exe.ZalmerioExecuter;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class ServerAdmin
{
    /**
     * Defaults used when an attribute is absent or a port field is still -1.
     */
    public int DEF_HPORT = 30303;
    public int DEF_SPORT = 30344;
    /**
     * -1 means unset, and the getters then fall back to the defaults.
     */
    protected int port = -1;
    protected int securedPort = -1;
    protected String baseUrl = null;
    public final String SERVER_ADMIN_FILE = (new StringBuilder()).append(
            Configuration.ZALMERIO_ROOT_PATH).append("conf/general/serverAdmin.xml").toString();
    public final String SERVER_ADMIN_LOCK_FILE = (new StringBuilder()).append(
            Configuration.ZALMERIO_ROOT_PATH).append("conf/general/serverAdmin.lock").toString();
    public final String SERVER_ADMIN_TAG = "ServerAdmin";
    public final String PORT_ATT = "port";
    public final String SECURED_PORT_ATT = "securedPort";
    public final String BASE_URL_ATT = "baseUrl";
    protected static final Logger log = Logger.getLogger(ServerAdmin.class);
    static ServerAdmin current;
    static Class serverAdminClass;
    
	/**
	 * The second null check runs under the class lock, so only one thread constructs the instance
	 * even when first calls race.
	 */
	public static ServerAdmin getInstance()
    {
        if (current == null)
            synchronized (ServerAdmin.class)
            {
                if (current == null)
                    current = new ServerAdmin();
            }
        return current;
    }
    
	public ServerAdmin()
    {
        load();
    }

    /**
     * A missing file leaves both ports at -1 and the base URL null. Parse and configuration errors
     * are logged, not thrown.
     */
    protected void load()
    {
        File f = new File(SERVER_ADMIN_FILE);
        if (f.exists())
            try
            {
                Document doc = XMLUtil.parseXML(f.getAbsolutePath());
                NodeList nl = doc.getElementsByTagName("ServerAdmin");
                setConfiguration((Element)nl.item(0));
            }
            catch (Exception e)
            {
                log.error((new StringBuilder()).append("Failed to load server admin configuration from ").append(f).toString(), e);
            }
    }

    /**
     * Absent attributes fall back to the default ports and to a null base URL.
     */
    public void setConfiguration(Element elem)
    {
        setPort(XMLUtil.getAttribute(elem, "port", DEF_HPORT));
        setSecuredPort(XMLUtil.getAttribute(elem, "securedPort", DEF_SPORT));
        setBaseUrl(XMLUtil.getAttribute(elem, "baseUrl", null));
    }

    public void save()
    {
        ZalmerioFileLock fileLock = new ZalmerioFileLock(SERVER_ADMIN_LOCK_FILE);
        File f = new File(SERVER_ADMIN_FILE);
        boolean locked = false;
        try
        {
            // Outside a cluster the file is written directly, and locked stays false because of
            // the short-circuit. In a cluster the write happens only if createFileLock returns
            // true; otherwise the save is skipped without an error.
            if (!Configuration.getInstance().isCluster() || (locked = fileLock.createFileLock()))
            {
            	Document doc = XMLUtil.buildXml();
                Element elem = getConfiguration(doc);
                doc.appendChild(elem);
                XMLUtil.saveXml(doc, f);
            }
        }
        catch (Exception e)
        {
            log.error((new StringBuilder()).append("Failed to save server admin file ").append(f).toString(), e);
        } finally {
    		// Runs on every clustered save, whether or not the write happened. The lock file is
    		// deleted only when this save created the lock; a failed delete is only logged.
    		if(Configuration.getInstance().isCluster() && fileLock != null){
    			fileLock.releaseFileLock();
    			File lockFile = new File(SERVER_ADMIN_LOCK_FILE);
    			if(locked && !lockFile.delete())
    				log.error((new StringBuilder("Failed to delete server admin lock file ").append(lockFile)).toString());
            }
        }
    }

    /**
     * The base URL attribute is left out when it is null, so loading the file again yields null as
     * well.
     */
    public Element getConfiguration(Document doc)
    {
        Element elem = doc.createElement(SERVER_ADMIN_TAG);
        elem.setAttribute("port", String.valueOf(getPort()));
        elem.setAttribute(SECURED_PORT_ATT, String.valueOf(getSecuredPort()));
        String baseUrl = getBaseUrl();
        if(baseUrl != null)
        	elem.setAttribute(BASE_URL_ATT, baseUrl);
        return elem;
    }

    /**
     * The executer's port takes precedence. Otherwise an unset port of -1 gives DEF_HPORT, so the
     * result is never -1.
     */
    public int getHttpPort()
    {
    	ZalmerioExecuter exe = Zalmerio.getExecuter();
        if (exe == null)
        {
	        int port = getPort();
	        if (port == -1)
	            return DEF_HPORT;
	        else
	            return port;
        }else
        	return exe.getHttpPort();
    }

    /**
     * Same precedence as getHttpPort: the executer's port first, otherwise -1 becomes DEF_SPORT.
     */
    public int getSslPort()
    {
    	ZalmerioExecuter exe = Zalmerio.getExecuter();
    	if (exe == null)
    	{    		
    		int securedPort = getSecuredPort();
    		if (securedPort == -1)
    			return DEF_SPORT;
    		else
    			return securedPort;
    	}else
    		return exe.getSslPort();
    }

    /**
     * Without an executer this does nothing: no fields change and nothing is saved. The executer
     * is updated first, so if it throws, the stored ports, the file and the page stay as they
     * were.
     */
    public void setPorts(int httpPort, int sslPort)
            throws Exception
    {
    	ZalmerioExecuter exe = Zalmerio.getExecuter();
    	if(exe == null)
    		return;
    	exe.setPort(httpPort, sslPort);
        setPort(httpPort);
        setSecuredPort(sslPort);
        save();
        setFirstPage();
        // Passes null to the configuration's base URL after the new ports are saved.
        Configuration.getInstance().setBaseURL(null);
    }

    /**
     * Overwrites ZalmerioEye.html under the site root with a script that redirects to localhost on
     * the HTTP port. That port comes from the executer, which setPorts has already found present.
     */
    private void setFirstPage()
            throws Exception
    {
        java.io.PrintWriter out = new java.io.PrintWriter(new FileOutputStream((new StringBuilder()).append(
                Configuration.ZALMERIO_SITE_ROOT).append("ZalmerioEye.html").toString()));
        out.println("<html>");
        out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
        out.println("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
        out.println("<script>");
        out.println((new StringBuilder()).append("document.location = \"http://localhost:").append(getHttpPort()).append("/\";").toString());
        out.println("</script>");
        out.println("</body>");
        out.println("</html>");
        out.flush();
        out.close();
    }

    /**
     * Acts only without an executer, recording the port the request arrived on as the secured or
     * plain port depending on the request's scheme.
     */
    public void updatePort(HttpServletRequest request)
    {
    	ZalmerioExecuter exe = Zalmerio.getExecuter();
    	if(exe == null)
    	{
	        int port = request.getServerPort();
	        if (request.isSecure())
	            setSecuredPort(port);
	        else
	            setPort(port);
    	}
    }

    public int getPort()
    {
        return port;
    }
    public void setPort(int port)
    {
        this.port = port;
    }
    public int getSecuredPort()
    {
        return securedPort;
    }
    public void setSecuredPort(int securedPort)
    {
        this.securedPort = securedPort;
    }
    public String getBaseUrl()
    {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }
}
