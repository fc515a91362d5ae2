/*
 * Starts and stops an embedded Tomcat and keeps its HTTP and SSL ports in step with
 * conf/server.xml. Each start sets the catalina system properties, parses server.xml again to find
 * the tagged Connector elements, and loads their ports into hport and sport. It then notifies
 * listeners and runs a new Bootstrap. setPorts writes the new ports into that same parsed DOM,
 * saves it, notifies listeners and stops the server, so the next start reads the saved values.
 * updateConfig depends on setThePortsElement having run first, because http, ssl and doc are
 * filled in only there.
 */
package zalmerio.eye.exe.app;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.startup.Bootstrap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioServletContainerRunner;

/**
 * Runs Tomcat through Bootstrap from the relative ServletContainer directory, so paths depend on
 * the working directory. Ports live on the Connector elements in conf/server.xml that are tagged
 * zalmerio="http" or "ssl".
 */
public class ZalmerioCatalinaRunner implements ZalmerioServletContainerRunner {

    private String sep = "/";

    private final String CATALINA_BASE = "ServletContainer";
    private final String CATALINA_HOME = "ServletContainer";
    private final String CATALINA_TMPDIR = CATALINA_HOME + sep + "temp";
    private final String JAVA_HOME = System.getProperty("java.home");


    /**
     * Points catalina.base, catalina.home and java.io.tmpdir at the relative ServletContainer
     * directory. If the conf directory exists, java.util.logging is switched to the juli manager
     * with conf/logging.properties. If the class cannot be loaded by either loader, the Throwable
     * is swallowed and neither logging property is set.
     */
    public void prepareEnviromentVariables()
    {
        System.setProperty("catalina.base", CATALINA_BASE);
        System.setProperty("catalina.home", CATALINA_HOME);
        System.setProperty("java.io.tmpdir", CATALINA_HOME);
        System.setProperty("java.io.tmpdir", CATALINA_HOME);

        try {
            File f = new File(CATALINA_HOME + sep + "conf");
            if (f.exists()) {
                // make sure the juli log manager is loadable before switching to it
                try {
                    getClass().getClassLoader().loadClass("org.apache.juli.ClassLoaderLogManager");
                } catch (Exception e) {
                    // Fallback to the system class loader. If this also throws, the outer catch
                    // skips both logging properties.
                    ClassLoader cl = ClassLoader.getSystemClassLoader();
                    cl.loadClass("org.apache.juli.ClassLoaderLogManager");
                }
                System.setProperty("java.util.logging.manager", "org.apache.juli.ClassLoaderLogManager");
                System.setProperty("java.util.logging.config.file", CATALINA_HOME + sep + "conf" + sep + "logging.properties");
            }
        } catch (Throwable e) {
        }
    }

    public void startZalmerioServletContainer() {
        // The order matters. The properties come first. The file is then parsed so that
        // setPortsValue reads the current Connector ports, and listeners hear those ports before
        // the blocking start. An exception from setPortsValue leaves this method before Bootstrap
        // runs.
        prepareEnviromentVariables();
        setThePortsElement();
        setPortsValue();
        // A new Bootstrap on every start: a stopped Tomcat server cannot be started again.
        try {
            bootstrap = new Bootstrap();
            bootstrap.init(new String[]{"start"});
            // With await on, start blocks the calling thread until the server is stopped. That is
            // what lets the executer's loop notice a stop and start the server again.
            bootstrap.setAwait(true);
            bootstrap.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the server from the latest start. A stop acts on this instance.
     */
    Bootstrap bootstrap = null;

    public void stopZalmerioServletContainer() {
        prepareEnviromentVariables();
        try {
            bootstrap.stopServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same text whether or not the server is running.
     */
    public String getZalmerioServletContainerStatus() {
        return "started";
    }

    /**
     * Ports, listeners and the stop change only if the file was saved. On failure the old values
     * and the running server are left as they were.
     */
    public void setPorts(int http, int ssl) {
        if (updateConfig(http, ssl)) {
            hport = http;
            sport = ssl;
            firePortsChanged();
            // Only stops the container; ZalmerioExecuter's loop starts it again.
            startRestartSequense();
        }
    }

    private void startRestartSequense() {
        stopZalmerioServletContainer();
    }

    public int getHttpPort() {
        return hport;
    }

    public int getSslPort() {
        return sport;
    }

    Document doc = null;
    Element http = null, ssl = null;
    /**
     * Stay -1 until setPortsValue runs during the first start.
     */
    int hport = -1, sport = -1;

    /**
     * Writes both ports into the DOM from the last parse and rewrites server.xml from it. Any
     * exception returns false. That includes a NullPointerException when a tagged Connector was
     * never found.
     */
    public boolean updateConfig(int hp, int sp) {
        try {
            http.setAttribute(PORT_ATT, String.valueOf(hp));
            ssl.setAttribute(PORT_ATT, String.valueOf(sp));
            saveXml(doc, CATALINA_HOME + "/conf/server.xml");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static final String CONNECTOR_TAG = "Connector";
    public static final String PORT_ATT = "port";

    public void addPortListener(PortListener list) {
        if (list == null) {
            return;
        }
        v.add(list);
    }
    Vector v = new Vector();

    /**
     * Calls httpPortChanged and then sslPortChanged on each listener in order of registration,
     * each time with the current field values.
     */
    public void firePortsChanged() {
        PortListener pl = null;
        for (int i = 0; i < v.size(); i++) {
            pl = (PortListener) v.get(i);
            pl.httpPortChanged(getHttpPort());
            pl.sslPortChanged(getSslPort());
        }
    }

    /**
     * Reads the port attribute of each tagged Connector. If the element was not found, HTTP falls
     * back to 30303 and SSL to 30345. A missing attribute comes back as an empty string, so
     * parseInt throws NumberFormatException, which reaches the caller.
     */
    public void setPortsValue() {
        if (http != null) {
            String port = http.getAttribute(PORT_ATT);
            hport = Integer.parseInt(port);
        } else {
            hport = 30303;
        }
        if (ssl != null) {
            String port = ssl.getAttribute(PORT_ATT);
            sport = Integer.parseInt(port);
        } else {
            sport = 30345;
        }
        firePortsChanged();
    }

    public void saveXml(Document doc, String name) throws Exception {
        String file = name;
        TransformerFactory tFactory =
                TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(file));
        // INDENT adds line breaks and indentation because the whole document is written out again.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
    }

     /**
      * Parses server.xml into doc and picks the Connector tagged zalmerio="http" and the one
      * tagged "ssl". If several share a tag, the last one wins. The fields are not cleared first,
      * so an element from an earlier parse stays when the new file lacks that tag.
      */
     public void setThePortsElement() {
        FileInputStream fi = null;

         try {
            fi = new FileInputStream(CATALINA_HOME + "/conf/server.xml");
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.parse(fi);
            if (doc != null) {
                NodeList list = doc.getElementsByTagName(CONNECTOR_TAG);
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);

                    if (e.getAttribute("zalmerio") != null && e.getAttribute("zalmerio").equals("http")) {
                        http = e;
                    } else if (e.getAttribute("zalmerio") != null && e.getAttribute("zalmerio").equals("ssl")) {
                        ssl = e;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing is tried even when opening failed. Any exception from it is ignored,
                // including the one from a null stream.
                fi.close();
            } catch (Exception e) {
            }

        }

    }

}
