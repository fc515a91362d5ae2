/*
 * Holds the HTTP endpoint settings that ZalmeRioHttpMessageExecuter uses to build its request URL,
 * read from the inherited Properties object. Every setter except setZalmerioUrl swaps a missing or
 * invalid value for a default, so those getters never return null. When zalmerioUrl is absent, the
 * executer assembles the URL from protocol, host, port and context instead.
 */
package zalmerio.common.messaging.http;

import java.util.Properties;

import zalmerio.common.messaging.ZalmeRioClientCommunication;
import zalmerio.common.messaging.ZalmeRioMessageExecuter;

public class ZalmeRioHttpClientCommunication extends ZalmeRioClientCommunication {

    protected String host = "localhost";
    protected int port = 30303;
    protected String context = "logeye";
    protected String protocol = "http";

    /**
     * Full base address; when set, it takes precedence over the separate host, port, context and
     * protocol fields.
     */
    protected String zalmerioUrl;

    public ZalmeRioHttpClientCommunication() {
        super();
    }

    public ZalmeRioHttpClientCommunication(Properties prop) {
        super(prop);
        applyHttpProperties();
    }

    /**
     * Each call creates a new executer that fixes its URL from the settings at construction time,
     * so settings must be changed before this is called.
     */
    public ZalmeRioMessageExecuter createZalmeRioMessageExecuter() {
        return new ZalmeRioHttpMessageExecuter(this);
    }

    /**
     * Unlike the Properties constructor, this path also reads zalmerioURL.
     */
    protected void initilizeProperties() {
        super.initilizeProperties();
        applyHttpProperties();

        setZalmerioUrl(prop.getProperty("zalmerioURL"));

    }

    private void applyHttpProperties() {
        setHost(prop.getProperty("host"));
        // A missing port falls back to "30303"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        setPort(Integer.parseInt(prop.getProperty("port", "30303")));
        setContext(prop.getProperty("context"));
        setProtocol(prop.getProperty("protocol"));
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        if (context == null || context.equals("")) {
            this.context = "logeye";
        }
        else {
            this.context = context;
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        if (host == null || host.equals("")) {
            this.host = "127.0.0.1";
        }
        else {
            this.host = host;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // Zero or negative ports fall back to 30303; values above 65535 are kept as given.
        if (port <= 0) {
            this.port = 30303;
        }
        else {
            this.port = port;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        if (protocol == null || protocol.equals("")) {
            this.protocol = "http";
        }
        else {
            this.protocol = protocol;
        }
    }

    public String getZalmerioUrl() {
        return zalmerioUrl;
    }

    public void setZalmerioUrl(String zalmerioUrl) {
        this.zalmerioUrl = zalmerioUrl;
    }

}
