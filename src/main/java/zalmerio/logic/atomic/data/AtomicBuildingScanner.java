/*
 * A Runnable that keeps asking each of its builders for its next batch of atomic models, stores
 * the models in the session repository and publishes each one as a data message. startScan marks
 * it running and inits the builders before its thread starts; stopScan ends the loop and
 * interrupts the builders. A database media is opened on the first model and closed when a builder
 * returns null, and again once the loop ends.
 */
package zalmerio.logic.atomic.data;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.util.LogicMediaManager;

public class AtomicBuildingScanner implements Runnable {
	
	public static int STATE_INIT 		= 1;
	public static int STATE_RUNNING 	= 2;
	public static int STATE_PAUSED 	= 3;
	public static int STATE_STOPED 	= 4;
	public static int STATE_DESTROYED = 5;
	
	protected Logger log = Logger.getLogger(getClass());

	protected Publisher publisher;
	
	protected AtomicModelBuilder[] builders;
	
	/**
	 * Set by startScan and stopScan from the controlling thread and polled by run on the scanner
	 * thread.
	 */
	protected int state = STATE_INIT;
	
	protected boolean doInitFirst = false;
	
	protected DataSessionRuntime dataSessionRuntime = null;
	
	/**
	 * @param _dsr
	 */
	public AtomicBuildingScanner(DataSessionRuntime _dsr) {
		dataSessionRuntime = _dsr;
	}
	
	/**
	 * Publishes, once before the loop, the atomics the repository lists as not yet used, without
	 * storing them again.
	 */
	protected void initFirst() {
		// publish the not yet used atomics in the repository
		AtomicModel[] models = AtomicDataRepository.getRepository(dataSessionRuntime, false).getNotUsedAtomicsFromRepository();
		for (int j = 0; j < models.length; j++) {		
            publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE, models[j]));
        }
	}

	public void run() {
		state = STATE_RUNNING;
		if(doInitFirst) {
			initFirst();
		}
		
		// Cleared after the first non-null batch, so only that batch is checked against the
		// repository; a first batch of 3 with 1 already known stores 2, and later batches store
		// everything.
		boolean checkForOldModels = true;
		DBMedia db = null;
		while (state==STATE_RUNNING) {
			AtomicModel[] models = (AtomicModel[])null;
			// Each builder is visited once per pass; each one that returns null makes the pass
			// sleep 2 seconds, so two idle builders make a pass last about 4 seconds.
			for (int i = 0; i < builders.length; i++) {
				try {
					models = builders[i].buildNextAtomicModel();
					// A stop that arrives during a build ends the scan at once, without committing that
					// batch.
					if(state!=STATE_RUNNING)
						break;
					
					if(models!=null) {
						for (int j = 0; j < models.length; j++) {
							if (db == null) {
								db = LogicMediaManager.getInstance().createNewMedia(
								        AtomicDataRepository.getRepository(dataSessionRuntime, false).getConfManager().getDbAccount(), 
								        Thread.currentThread());
							}
							// only the first batch is checked against already existing atomics
							if(!checkForOldModels || !(isModelsAlreadyExists(models[j]))) {
								// The handler's stop also locks this scanner before it interrupts
								// the thread, so the interrupt cannot land between storing a model
								// and publishing it.
								synchronized (this) {				
									AtomicDataRepository.getRepository(dataSessionRuntime, false).createNewAtomic(models[j]);					
									publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE, models[j]));
								}
							}
						}
						if(checkForOldModels)
							checkForOldModels = false;
					}
					else {
						if (db != null) {
							LogicMediaManager.getInstance().closeMedia(db);
							db = null;
						}
						// An interrupt from stop wakes this sleep; the exception is swallowed and
						// the while condition then ends the loop.
						Thread.sleep(2000);
					}
					// Commit runs after a stored batch or an empty result, but is skipped when a
					// stop breaks out or the build throws.
					builders[i].commit();
				}catch (InterruptedException e) {
			    }catch (Exception e1) {
		            log.error("Failed to build next atomic ", e1);
				}			
			}
		}
		if (db != null) {
			LogicMediaManager.getInstance().closeMedia(db);
		}
	}
	
	/**
	 * @param model the created model
	 */
	protected boolean isModelsAlreadyExists(AtomicModel model) {
		return AtomicDataRepository.getRepository(dataSessionRuntime, false).isAtomicExistsFordata(model);
	}
	
	/**
	 * @param builders the builders to set
	 */
	public void setBuilders(AtomicModelBuilder[] builders) {
		this.builders = builders;
	}

	/**
	 * @param pub the publisher to set
	 */
	public void setPublisher(Publisher pub) {
		this.publisher = pub;
	}
	
	public void stopScan() {
		state = STATE_STOPED;
		for (int i = 0; i < builders.length; i++) {
			builders[i].interrupt();
		}
	}

	
	public void startScan() {
		state = STATE_RUNNING;
		for (int i = 0; i < builders.length; i++) {
			builders[i].init();
		}
	}

	/**
	 * @return the doInitFirst
	 */
	public boolean isDoInitFirst() {
		return doInitFirst;
	}

	/**
	 * @param doInitFirst the doInitFirst to set
	 */
	public void setDoInitFirst(boolean doInitFirst) {
		this.doInitFirst = doInitFirst;
	}

}
