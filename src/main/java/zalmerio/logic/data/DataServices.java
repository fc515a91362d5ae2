/*
 * Runs a single engine that builds one server for each configured data service and starts or stops
 * them together, with a small window whose closing shuts everything down. On first use the
 * constructor starts the default Quartz scheduler and builds servers from whatever
 * DataServicesConfiguration holds at that moment. initServices rebuilds the server list from that
 * configuration, startEngine starts only servers flagged active, and exitEngine stops every server
 * and then shuts the scheduler down. restart chains exitEngine and initServices, and calls
 * startEngine only on the master node.
 */
package zalmerio.logic.data;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.app.common.ZalmerioUIManager;
import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;

public class DataServices {
	
	static Logger log = Logger.getLogger(DataServices.class);

	/**
	 * Holds the servers built by initServices; each call clears and refills it, so servers from an
	 * earlier call are dropped.
	 */
	ArrayList dataServers = new ArrayList();

	Scheduler scheduler = null;

	/**
	 * Created eagerly when the class initializes, which happens before main runs, so the
	 * constructor's first initServices sees the configuration as it was before loadConfiguration.
	 */
	private static DataServices current = new DataServices();

	public static synchronized DataServices getInstance() {
		return current;
	}

	private DataServices() {
		log.info("DataServices Engine Started");
		init();
	}

	private void init()
	{
		try {
            // A failure to get or start the scheduler is only logged; initServices still runs.
            scheduler = StdSchedulerFactory.getDefaultScheduler();
            scheduler.start();
		} catch (Exception e) {
            log.error(e);
        }
        
        initServices();
	}

    
    /**
     * Stops all data services, reloads them and starts them again
     * if this node is the master.
     */
    public void restart() {
        // Stop 
        exitEngine();

        initServices();
        // Non-master nodes keep the rebuilt server list, but none of those servers is started.
        if (Configuration.getInstance().isMaster()){
            startEngine();
        }
    }
    
	public void initServices() {
	    this.dataServers.clear();
	    
		HashMap services = DataServicesConfiguration.getInstance().getServices();
		Iterator it = services.keySet().iterator();
		
		DataService ds = null;
		DataServer dServer = null;
        Object obj = null;
        
		while (it.hasNext()) {
			ds = (DataService) services.get(it.next());
			// Services without an entry, or whose server class yields no object, are skipped; any
			// object created must be a DataServer subclass for the cast below.
			if (ds == null) {
				continue;
			}
			
			obj = ClassResourceManager.createObject(ds.getServerClass());
			if(obj == null) {
				continue;
			}
			
            dServer = (DataServer) obj;
            dServer.setDataService(ds);
            // The active flag is copied from the service so startEngine can filter on it; init
            // runs after setDataService so overrides can read the service.
            dServer.setActive(ds.isActive());
            dServer.init();
			
			this.dataServers.add(dServer);
		}
	}

	/**
	 * Start all data services which are active.
	 */
	public void startEngine() {
		for (int i = 0; i < dataServers.size(); i++) {
			DataServer ds = (DataServer) dataServers.get(i);
			// Inactive servers stay in the list and are not started, but exitEngine still calls
			// stopServer on them.
			if (ds.isActive()) {
				ds.startServer();
			}
		}
	}
	
	/**
	 * Stop all data services (both active & inactive).
	 */
	public void exitEngine() {
	    for (int i = 0; i < dataServers.size(); i++) {
            ((DataServer) dataServers.get(i)).stopServer();
        }
        
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            log.error(e);
        }
	}

    /**
     * Loads the configuration, starts the Data Services engine and shows
     * its status frame.
     */
	public static void main(String[] args) {
		// The configuration is loaded before the engine reloads its services so they exist when
		// initServices reads them.
		try {
			DataServicesConfiguration.getInstance().loadConfiguration();

			log.info("Starting XpoLogic data services engine");
			DataServices ds = getInstance();
			ds.initServices();
			ds.startEngine();
            log.info("Finished Starting XpoLogic data services engine");
			
            new XpoLogicFrame(ds);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	public static class XpoLogicFrame extends JFrame {
		
        private static final long serialVersionUID = 5306605681689627680L;
		
	    DataServices ds = null;
		
		public XpoLogicFrame(DataServices _ds) {
			super("XpoLogic Data Services");
			this.ds = _ds;
			init();
		}
		
		private void init() {
			this.setBackground(Color.WHITE);
			
            ImageIcon icn = new ImageIcon("defaultroot/logeye/images/ui/compass.gif");
            this.setIconImage(icn.getImage());

			JPanel pnl = new JPanel(new BorderLayout());
			pnl.setOpaque(true);
            ImageIcon icon = new ImageIcon("defaultroot/logeye/images/ui/logo.gif");
			JLabel l = new JLabel(icon);
			JLabel verLbl = ZalmerioUIManager.getInstance().createLabel("XpoLogic Data Services Active");
			verLbl.setHorizontalAlignment(SwingConstants.CENTER);

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension labelSize = pnl.getPreferredSize();
			// Centers on the screen using the panel's preferred size, e.g. a 1920x1080 screen and
			// a 400x200 panel give (760, 440).
			setLocation(screenSize.width / 2 - labelSize.width / 2,
						screenSize.height / 2 - labelSize.height / 2);

			pnl.add(l, BorderLayout.CENTER);
			pnl.add(verLbl, BorderLayout.SOUTH);

			this.getContentPane().add(pnl, BorderLayout.CENTER);
			
			this.pack();
			this.setVisible(true);

			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent evt) {
					log.info("Stoping XpoLogic Data Services");
					ds.exitEngine();
					// Exits the JVM with status -1 once the engine has stopped.
					System.exit(-1);
				}
			});
		}
	}
}
