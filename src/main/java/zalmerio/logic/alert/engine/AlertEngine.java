/*
 * Runs alert processing on background threads: init creates the process units, start gives each
 * unit its own thread, and stop or the shutdown callback halts them. The constructor registers the
 * engine as an application status listener, so application shutdown reaches it without an explicit
 * call.
 */
package zalmerio.logic.alert.engine;

import org.w3c.dom.Element;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.logic.brain.BrainSessionDataRepository;

public class AlertEngine implements ApplicationStatusListener {

	public static final String ALERT_COMP_ELE = "AlertComp";
	public static final String UPDATE_ATT = "update";
	
	/**
	 * Polling interval in milliseconds handed to each unit; the default of 1000*60 is one minute.
	 */
	protected long update = 1000*60;

	
    protected AlertProcessUnit proccessUnits[];
    protected Thread threads[];
    
    protected BrainSessionDataRepository brainDataSesRepository = null;
    
    public AlertEngine(BrainSessionDataRepository _brainDataSesRepository) {
    	brainDataSesRepository = _brainDataSesRepository;
     	SiteManagment.getInstance().addApplicatonStatusListener(this);

    }
    
	public void init() {
		// A single unit is created. setConfiguration must run before init, because the interval is
		// copied into the units here.
		proccessUnits = new AlertProcessUnit[1];
		for (int i=0;i<proccessUnits.length;i++){
			proccessUnits[i] = new AlertProcessUnit(brainDataSesRepository);
			proccessUnits[i].setSleepTime(update);
		}

	}

	public void start() {
		threads = new Thread[proccessUnits.length];
		for (int i=0;i<proccessUnits.length;i++){
			// The running flag is set again before the thread starts, so a unit stopped earlier
			// runs once more.
			proccessUnits[i].start();
            threads[i] = new Thread(proccessUnits[i]);
            threads[i].start();
		}
	}

	public void stop() {
		if (proccessUnits!=null)
			for (int i=0;i<proccessUnits.length;i++){
				proccessUnits[i].stop();
			}
		if (threads!=null)
			for (int i=0;i<threads.length;i++){
				// Interrupting wakes a unit that is sleeping between polls, so its run loop ends
				// on the InterruptedException instead of waiting out the interval.
				threads[i].interrupt();
			}
	}

	public void setConfiguration(Element elem) {
		String updateStr = elem.getAttribute(UPDATE_ATT);
		if (updateStr!=null){
			try{
				// A non-numeric value is ignored and the previous interval stays in force.
				update = Long.parseLong(updateStr);
			}catch (Exception e) {
			}
		}
	}

	public void shutdown() {
		stop();
	}
	

}
