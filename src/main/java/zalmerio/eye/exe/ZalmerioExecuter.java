/*
 * Runs the servlet container on a separate maximum-priority thread, can open a control panel, and
 * passes port changes and start, stop and exit requests on to a ZalmerioCatalinaRunner. A port
 * change is handled in two steps. setPort raises the shared restart flag and has the runner stop
 * the container. The blocked start call then returns, and the thread's loop starts the container
 * again with the saved ports.
 */
package zalmerio.eye.exe;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.exe.app.ZalmerioCatalinaRunner;
import zalmerio.eye.exe.ui.ZalmerioControlPanel;

public class ZalmerioExecuter {

    ZalmerioCatalinaRunner catrun = null;
    ZalmerioControlPanel xpologpanel = null;
    boolean restart = true;

    public ZalmerioExecuter(boolean noDisplay) {
        catrun = new ZalmerioCatalinaRunner();
        // The container runs on its own thread. After startZalmerio returns, it runs again only if
        // setPort has set restart in the meantime.
        Thread t = new Thread(new Runnable() {

            public void run() {
                while (restart) {
                    restart = false;
                    startZalmerio();
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
        if (!noDisplay) {
            try {
                // Waits three seconds before building the panel. Any Throwable while building it
                // is printed, and the program goes on in console mode without the panel.
                Thread.sleep(3000);
                xpologpanel = new ZalmerioControlPanel(this);

            } catch (Throwable e) {
                System.out.println("Running in console mode");
                e.printStackTrace();
            }
        } else {
            System.out.println("Running in no Display Mode");
        }
        // The site manager and the connect timeout are set up in both modes, after the container
        // thread is already running.
        SiteManagment.getInstance();
        // Copies the configured connect timeout into the JVM property only when it is present and
        // non-empty. Otherwise the JVM default stays in place.
        String defTimeOut = Configuration.getInstance().getPropertiesManager().getProperty("sun.net.client.defaultConnectTimeout");
        if (defTimeOut != null && defTimeOut.length() > 0) {
            System.setProperty("sun.net.client.defaultConnectTimeout", defTimeOut);
        }

    }

    /**
     * restart must be set before setPorts stops the container. If it were set later, the start
     * loop could see false and end the thread, and the container would not come back.
     */
    public synchronized void setPort(int hp, int sp) {
        restart = true;
        catrun.setPorts(hp, sp);
    }

    public void addPortListener(PortListener list) {
        catrun.addPortListener(list);
    }

    public int getHttpPort() {
        return catrun.getHttpPort();
    }

    public int getSslPort() {
        return catrun.getSslPort();
    }

    public void startZalmerio() {
        catrun.startZalmerioServletContainer();
    }

    public void stopZalmerio() {
        catrun.stopZalmerioServletContainer();
    }

    /**
     * Ends the JVM with status 0 without calling stopZalmerio first.
     */
    public void exitZalmerio() {
        System.exit(0);
    }
}
