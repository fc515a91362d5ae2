/*
 * Common contract for running a servlet container: start, stop, status, HTTP and SSL ports, and
 * listeners told of port changes.
 */
package zalmerio.eye.exe;

public interface ZalmerioServletContainerRunner {


    public void startZalmerioServletContainer();


    public void stopZalmerioServletContainer();


    public String getZalmerioServletContainerStatus();


    public void setPorts(int httpPort, int sslPort);


    public int getHttpPort();


    public int getSslPort();


    public void addPortListener(PortListener list);

}
