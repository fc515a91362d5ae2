package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Runs each scanner on its own thread. start and stop walk the scanners array by index, so it must
 * be the same array between the two calls.
 */
public abstract class AtomicBuilderHandler {
	
	protected Logger log = Logger.getLogger(getClass());
	
	protected Publisher publisher;
	
	protected AtomicConfigurationManager confManager;
	
	protected AtomicBuildingScanner[] scanners;
	
	protected Thread[] threads;
	
	protected DataSessionRuntime dataSessionRuntime = null;
	
	public abstract void load();

	/**
	 * Starts every scanner on its own thread.
	 */
	public void start() {
		if(scanners==null)
			return;
		
		threads = new Thread[scanners.length];
		for (int i = 0; i < scanners.length; i++) {
			// Initializes the scanner's builders before its thread begins calling them.
			scanners[i].startScan();
			threads[i] = new Thread(scanners[i]);
			threads[i].start();
        }
	}
	
	/**
	 * Stops every scanner and interrupts its thread.
	 */
	public void stop() {
		if(scanners==null)
			return;
		for (int i = 0; i < scanners.length; i++) {
			// The state is set to stopped before the interrupt, so a thread woken from its sleep
			// sees it and leaves its loop.
			scanners[i].stopScan();
			synchronized (scanners[i]) {
				// Null if start never ran; then only the scanner state is changed.
				if(threads!=null)
					try {
						threads[i].interrupt();
					}catch (Exception e) {
						log.error(e);
					}
            }
        }
	}

	/**
	 * @return the confManager
	 */
	public AtomicConfigurationManager getConfManager() {
		return confManager;
	}

	/**
	 * @param confManager the confManager to set
	 */
	public void setConfManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	/**
	 * @return the publisher
	 */
	public Publisher getPublisher() {
		return publisher;
	}

	/**
	 * @param publisher the publisher to set
	 */
	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * @return the scanners
	 */
	public AtomicBuildingScanner[] getScanners() {
		return scanners;
	}

	/**
	 * @param scanners the scanners to set
	 */
	public void setScanners(AtomicBuildingScanner[] scanners) {
		this.scanners = scanners;
	}
	
	/**
	 * @return the dataSessionRuntime
	 */
	public DataSessionRuntime getDataSessionRuntime() {
		return dataSessionRuntime;
	}

	/**
	 * @param dataSessionRuntime the dataSessionRuntime to set
	 */
	public void setDataSessionRuntime(DataSessionRuntime dataSessionRuntime) {
		this.dataSessionRuntime = dataSessionRuntime;
	}
}
