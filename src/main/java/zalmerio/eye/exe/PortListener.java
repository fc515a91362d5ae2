/*
 * Callbacks that receive the new HTTP and SSL port numbers whenever those ports change.
 */
package zalmerio.eye.exe;

/**
 * Told when the servlet container's ports change.
 */
public interface PortListener
{
	public void httpPortChanged(int port);

	public void sslPortChanged(int port);
}
