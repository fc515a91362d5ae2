package zalmerio.logic.exe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.ApplicationStatusListener;
import zalmerio.logic.ConfigMgr;
import zalmerio.logic.alert.engine.AlertEngine;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.LogicParadigmChangedEvent;
import zalmerio.logic.common.LogicParadigmChangedListener;
import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.config.XpoLogicConf;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * This is the Mgr class for live data processing.
 * This class is responsible to integrate configuration changes and
 * gathered data into logic processors(engines)
 * 
 * Pay attention that this class is really a singleton!
 *
 */
public class OnlineExeMgr implements ApplicationStatusListener, LogicParadigmChangedListener
{	
	
	protected static Logger log = Logger.getLogger(OnlineExeMgr.class);
	/**
	 * Created eagerly when the class loads, so loading the class already registers it with
	 * SiteManagment.
	 */
	private static OnlineExeMgr current = new OnlineExeMgr();
	protected LogicExecutionPolicy logicExePolicy;

	/**
	 * Mapping between transaction paradigm ID and engine
	 */
	protected HashMap txIDToLogicEngine = null;
	protected AlertEngine rng;
	
	protected DataSessionRuntime dataSesRuntime = null;
	protected DataSession onLineDs = null;
	protected long counter = 1;
	protected boolean runnning = false;
	
	protected HashSet changedTransactions = new HashSet(); 
	
	/***
	 * Protected constructor to make sure no multiple instances will be created.
	 */
	protected OnlineExeMgr()
	{
		// Registers for application status events as soon as the instance exists.
		SiteManagment.getInstance().addApplicatonStatusListener(this);
	}
	
	public static synchronized OnlineExeMgr getInstace()
	{
		return current;
	}
	/**
	 * Init's all the engine's that are needed for each session paradigm
	 * Note that this method does not activate the engine itself,
	 * It need to be run in differnt thread and this is done on the start() 
	 * method.
	 * @return
	 */
	public synchronized boolean  init()
	{
		// A running manager keeps its engines. A stopped one rebuilds everything below and drops
		// the previous engine map.
		if(isRunnning())
			return true; //Already running!
		
		// A fresh map on every init. Engines from an earlier init are no longer reachable after
		// this.
		txIDToLogicEngine = new HashMap();
		
		logicExePolicy = new LogicExecutionPolicy();
		onLineDs = new DataSession();
		onLineDs.setId("0");
		onLineDs.setName("OnLine");
		
		logicExePolicy.setDataSessionParadigmId("0"); //OL
		CtrlMgr ctr = CtrlMgr.getInstance();
		
		// Used only as an existence check. Without online session "0", init fails with the new map
		// still empty.
		DataSession ds = ctr.getDataSessionById("0"); //get the online session.
		if(ds == null)
			return false;
		
		dataSesRuntime = new DataSessionRuntime();			
		dataSesRuntime.setDataSesParadigmId("0"); //OL
		dataSesRuntime.setId("0"); //Online always has session id 0
		logicExePolicy.setGenerateAlerts(true);
		
		
	
		String tparadigms[] = ctr.getTransactionParadigmForSessionPradigm("0");//get all transacion paradigm under online session
		// No paradigms under the online session leaves the map empty and no alert engine is
		// created.
		if(tparadigms == null || tparadigms.length == 0)
			return false;
		
		//Get the needed trans paradigms from the brain's confuration repository
		BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
		ArrayList transList = new ArrayList();
		TransactionParadigm tran = null;
		TransactionParadigm transPdgmArr[] = new TransactionParadigm[tparadigms.length] ;
		// Ids the brain configuration repository does not know are silently skipped.
		for (int i = 0; i < tparadigms.length; i++) {
			tran = bconf.getTransactionParadigmById(tparadigms[i]);
			if(tran != null)
				transList.add(tran);
		}
		transPdgmArr = (TransactionParadigm[])transList.toArray(new TransactionParadigm[transList.size()]);
		
		for (int i = 0; i < transPdgmArr.length; i++) {
			// One engine per paradigm; initTxEngine looks the paradigm up again by id.
			initTxEngine(transPdgmArr[i].getId());
		}
		
		//now start RnG for online data session with the transaction for online sessions	
		if(getDataSesRuntime() != null)
		{
			BrainSessionConfigurationRepository  brainSessionConfigRep = new  BrainSessionConfigurationRepository();
			// The alert engine gets the unfiltered id list, including ids skipped above.
			brainSessionConfigRep.initTransactionParadigms(tparadigms);
			BrainSessionDataRepository bs = BrainSessionDataRepository.createBrainSessionDtaRepository(getDataSesRuntime(),brainSessionConfigRep);
			rng =  new AlertEngine(bs);
			rng.init();
		}
		
		return true;
	}
	
	protected boolean initTxEngine(String txID)
	{
		if(txID == null || txID.length() < 0)
			return false;
		
		BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
		TransactionParadigm tran = bconf.getTransactionParadigmById(txID);
		if(tran == null)
			return false;
		
		//now create engine per transaction paradigms in session paradigm!
		DataSessionRuntime dataSesRuntime = new DataSessionRuntime();			
		dataSesRuntime.setDataSesParadigmId("0"); //OL
		dataSesRuntime.setId("0"); //Online always has session id 0
		dataSesRuntime.setCounter(counter++);
		OnlineLogicEngine  engine =  new OnlineLogicEngine();
		engine.setSessionParadigm(onLineDs);
		engine.setDataSessionRuntime(dataSesRuntime);
		engine.setLogicExePolicy(logicExePolicy);              
		// One paradigm per engine lets a single transaction be rebuilt without touching the
		// others.
		engine.setTransPdgmArr(new TransactionParadigm[]{tran}); //Note that the array element is just 1 here!
		
		boolean status = engine.init();
		// A failed engine is not mapped, so the map holds fewer entries than configured ids, and
		// every later check then triggers a full restart.
		if(status)
			txIDToLogicEngine.put(txID, engine); 
		return status;
	}
	
	/**
	 * transaction paradigm has been changed
	 * For the moment this is simple and not effecient. 
	 * 
	 * Pays attention that when you stop an engine in brain (even temporay for configuration),
	 *  you need to stop the rng and start it again.
	 *  Otherwise - the rng will not work with the new configuration which can lead to errors.
	 *  Once you stopped it, you can change the configration and activate the rng again.
	 * @param txId
	 * @return
	 */
	public boolean configurationChanged(String txId)
	{
		// While stopped there is nothing to rebuild; the next init picks up the new configuration.
		if(!isRunnning())
			return true;
 
		stopEngineForTxId(txId);
		OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
		if(eng != null)
			eng.destroy();
		// Removed before re-init so a failed init leaves no stale entry behind.
		txIDToLogicEngine.remove(txId);
		initTxEngine(txId);
		startEngineForTxID(txId);
		return true;
	}
	
	public boolean configurationChanged()
	{
		if(!isRunnning())
			return true;
 
		// Stop must come first: init returns at once while running.
		stop();
		// The init result is ignored; if it fails, start still sets the running flag with no
		// engines.
		init();
		start(); 
		return true;
	}
	
	public synchronized boolean stop()
	{
		if(!runnning)
			return true;
		// Paired with the registration in start, so paradigm events are only collected while
		// running.
		TransactionParadigm.getListenersHandler().removeParadigmChangedListener(this);
		Collection col = txIDToLogicEngine.values();
		Iterator iter = col.iterator();
		while (iter.hasNext()) 
		{
			OnlineLogicEngine eng = (OnlineLogicEngine)iter.next();
			eng.close();
			eng.destroy();
		}
		if(rng != null)
			rng.stop();
		runnning = false;
		return true;
	}
	
	/**
	 * init must have run at least once; the engine map is null until then.
	 */
	public synchronized boolean start()
	{
		if(runnning)
			return true;
		TransactionParadigm.getListenersHandler().addParadigmChangedListener(this);
		Collection col = txIDToLogicEngine.values();
		Iterator iter = col.iterator();
		while (iter.hasNext()) 
		{
			OnlineLogicEngine eng = (OnlineLogicEngine)iter.next();
			eng.generateData();
		}

		if(rng != null)
			rng.start();
		
		runnning = true;
		return true;
	}
	
	
	protected boolean stopEngineForTxId(String txId)
	{
		// Null id gives false, not running gives true with nothing done, and an unmapped id gives
		// false.
		if(txId == null)
			return false;
		
		if(!isRunnning())
			return true;
		
		OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
		if(eng == null)
			return false;
		eng.close();
		eng.destroy();
		
		return true;
	}
	
	protected boolean startEngineForTxID(String txId)
	{
		if(txId == null)
			return false;
		if(!isRunnning())
			return true;
		OnlineLogicEngine eng = (OnlineLogicEngine)txIDToLogicEngine.get(txId);
		if(eng == null)
			return false;
		eng.generateData();
		return true;
	}
	
	public boolean checkForConfigurationChanged() 
	{
		boolean result = false;
		// Only the master node applies changes. Pending ids are cleared after every master check,
		// whether or not they were applied.
		if (Configuration.getInstance().isMaster())
		{
			result = checkForActivateChange();
			// If activation switched, pending per-transaction ids are dropped, since init rebuilt
			// every engine or stop shut them all.
			if(result == false)
				result = checkForTransactionsChanged();
			changedTransactions.clear(); //reset the list
		}
		return result;
	}

	protected boolean checkForTransactionsChanged() {
		if(!isRunnning())
			return false;
		CtrlMgr ctr = CtrlMgr.getInstance();
		String tparadigms[] = ctr.getTransactionParadigmForSessionPradigm("0");//get all transacion paradigm under online session
		// Nothing configured and nothing running means no change.
		if((tparadigms == null || tparadigms.length == 0) && txIDToLogicEngine.size() == 0)
			return false;
		//Get the needed trans paradigms from the brain's confuration repository
		ArrayList list = new ArrayList();
		BrainConfigurationRepository bconf = BrainConfigurationRepository.getRepository();
		if(tparadigms != null)
		{
			for (int i = 0; i < tparadigms.length; i++) 
			{
				// Same repository filter as init, so the comparison is against what init could
				// have mapped.
				if(bconf.getTransactionParadigmById(tparadigms[i]) != null)
					list.add(tparadigms[i]);
			}
		}
		tparadigms = (String[])list.toArray(new String[list.size()]);
		// A count mismatch forces a full restart, e.g. 3 configured ids against 2 mapped engines.
		boolean update = tparadigms == null || tparadigms.length != txIDToLogicEngine.size();
		if(!update)
		{
			// Equal counts still differ if any configured id has no engine.
			for (int i = 0; i < tparadigms.length; i++) 
			{
				if(!txIDToLogicEngine.containsKey(tparadigms[i]))
				{
					update = true;
					break;
				}
			}
		}
		if(!update)
		{
			// The id set is unchanged, so only paradigms reported as modified are rebuilt one by
			// one.
			Iterator iter = changedTransactions.iterator();
			while (iter.hasNext()) 
			{
				String tId = (String)iter.next();
				try
				{
					configurationChanged(tId);
				}
				catch (Exception e)
				{
					// One failed rebuild does not stop the remaining ones.
					log.error("Failed to change configuration");
				}
			}		
		}
		else
			configurationChanged();

		return update;
	}

	protected boolean checkForActivateChange() 
	{
		boolean isRunning = isRunnning();
		XpoLogicConf conf = ConfigMgr.getInstance().getXpoLogicConf();
		if(conf != null)
		{
			// Acts only when the running state differs from the configured one.
			if(isRunning != conf.isOnlineActive())
			{
				if(conf.isOnlineActive())
				{
					init();
					start();
				}
				else
					stop();
				return true;
			}
		}
		else
		{
			// A missing configuration is treated as online inactive.
			if(isRunning)
			{
				stop();
				return true;
			}
		}
		return false;
	}
	
	public static void main(String[] args)
	{
		try
		{
			Configuration.getInstance();
			ConfigMgr.getInstance();
			
			OnlineExeMgr g = getInstace();
			g.init();
			g.start();
		
			BrainSessionDataRepository bs= BrainSessionDataRepository
			.createBrainSessionDtaRepository(g.dataSesRuntime,null);
 
			AlertEngine rng =  new AlertEngine(bs);
			rng.init();
			rng.start();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isRunnning() {
		return runnning;
	}
	
	public DataSession getOnLineDs() {
		return onLineDs;
	}
	public DataSessionRuntime getDataSesRuntime() {
		return dataSesRuntime;
	}
	
	public void shutdown() 
	{
		stop();
	}

	/**
	 * Only records the id; the rebuild is deferred to the next checkForConfigurationChanged.
	 */
	public void paradigmChanged(LogicParadigmChangedEvent event)
	{
		ModelParadigm paradigm = event.getModelParadigm();
		if(paradigm != null && event.isModified())
		{
			String id = paradigm.getId();
			if(id != null && id.length() > 0 && txIDToLogicEngine.containsKey(id))
			{
				try{
					// The set keeps each id once, so repeated edits rebuild a transaction once per
					// check.
					changedTransactions.add(id);
				}catch (Exception e)
				{
					log.error("Failed to change configuration");
				}
			}
		}
	}
}
