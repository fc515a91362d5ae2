/*
 * Reads HTTP and SSL ports from Jetty's ServletContainer/etc/zalmerio.xml and reports them to
 * PortListener objects. Starting parses the file and finds the Port setters inside addListener
 * calls. The text nodes of those setters are kept in http and ssl, their numbers go into hport and
 * sport, and listeners are notified. updateConfig and saveXml can write changed ports back through
 * the same text nodes into the same file.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.exe.PortListener;
import zalmerio.eye.exe.ZalmerioServletContainerRunner;

/**
 * Jetty counterpart that reads ports from ServletContainer/etc/zalmerio.xml. Starting only parses
 * the ports and notifies listeners; stop and setPorts do nothing.
 */
public class ZalmerioJettyRunner implements ZalmerioServletContainerRunner {



    /**
     * Only builds a runner. No container is started and nothing is read.
     */
    public static void main(String[] args) {
        new ZalmerioJettyRunner();
    }

    public void startZalmerioServletContainer() {

        try {
            System.setProperty("jetty.home","ServletContainer");
            String[] args = new String[1];
            args[0]="ServletContainer/etc/zalmerio.xml";
            // The file must be parsed before setPortsValue, which reads the nodes stored by the
            // parse. Any exception from either is printed here.
            setThePortsElement();
            setPortsValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void stopZalmerioServletContainer() {
    }

    public void setPorts(int http, int ssl) {
    }
    public void addPortListener(PortListener list) {
        if (list == null) {
            return;
        }
        v.add(list);
    }
    Vector v = new Vector();

    public void firePortsChanged() {
        PortListener pl = null;
        for (int i = 0; i < v.size(); i++) {
            pl = (PortListener) v.get(i);
            pl.httpPortChanged(getHttpPort());
            pl.sslPortChanged(getSslPort());
        }
    }

    public int getHttpPort() {
        return hport;
    }

    public int getSslPort() {
        return sport;
    }

    /**
     * Stop does nothing, so this only parses the file again and notifies listeners.
     */
    private void startRestartSequense() {
        stopZalmerioServletContainer();
        startZalmerioServletContainer();
    }

    Document doc = null;
    /**
     * Text nodes holding the port numbers, not the Set elements. This lets setNodeValue change the
     * number in place inside doc.
     */
    Node http = null, ssl = null;
    int hport = -1, sport = -1;
    public final static String CALL_TAG = "Call";

    /**
     * For each Call named addListener, takes the first nested New element and its class. A Port
     * Set under a SocketListener gives the HTTP node, and one under a SunJsseListener gives the
     * SSL node. getElementsByTagName searches all descendants, so a Set nested deeper also counts.
     * An addListener Call with no New makes en null, and the resulting exception ends the parse in
     * the catch below.
     */
    public void setThePortsElement() {
        FileInputStream fi = null;

        try {
            fi = new FileInputStream("ServletContainer/etc/zalmerio.xml");
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            doc = builder.parse(fi);
            if (doc != null) {
                NodeList list = doc.getElementsByTagName(CALL_TAG);
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);

                    if (e.getAttribute("name") != null && e.getAttribute("name").equals("addListener")) {
                        NodeList nlist = e.getElementsByTagName("New");
                        Element en = (Element) nlist.item(0);
                        String type = en.getAttribute("class");
                        NodeList slist = en.getElementsByTagName("Set");


                        for(int z = 0; z < slist.getLength(); z++){
                            Element es = (Element) slist.item(z);
                            if(es.getAttribute("name") != null && es.getAttribute("name").equals("Port")){
                                if(type.equals("org.mortbay.http.SocketListener"))
                                    http = es.getFirstChild();
                                else if(type.equals("org.mortbay.http.SunJsseListener"))
                                    ssl = es.getFirstChild();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing is tried even when opening failed. Any exception from it, including the
                // one from a null stream, is ignored.
                fi.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Falls back to 30303 for HTTP and 30344 for SSL when a node was not found. The text must be a
     * bare integer: " 8080" with a leading space makes parseInt throw, and the caller catches it.
     */
    public void setPortsValue() {
        if (http != null) {
            String port = http.getNodeValue();
            hport = Integer.parseInt(port);
        } else {
            hport = 30303;
        }
        if (ssl != null) {
            String port = ssl.getNodeValue();
            sport = Integer.parseInt(port);
        } else {
            // The ssl default here is 30344, unlike 30345 in ZalmerioCatalinaRunner.
            sport = 30344;
        }
        firePortsChanged();
    }

    /**
     * Writes the ports through the stored text nodes and saves the file. If the HTTP node was
     * found but the SSL node was not, the HTTP value changes only in memory, and false is
     * returned.
     */
    public boolean updateConfig(int hp, int sp) {
        try {
            http.setNodeValue(String.valueOf(hp));
            ssl.setNodeValue(String.valueOf(sp));
            saveXml(doc, "ServletContainer/etc/zalmerio.xml");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns an empty string in every state.
     */
    public String getZalmerioServletContainerStatus() {
        return "";
    }

    public void saveXml(Document doc, String name) throws Exception {
        String file = name;
        TransformerFactory tFactory =
                TransformerFactory.newInstance();
        Transformer transformer = tFactory.newTransformer();
        // The rewritten file declares the local Jetty configure DTD as its system doctype.
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "file:ServletContainer/etc/dtd/configure_1_2.dtd");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(file));
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(source, result);
    }
}
