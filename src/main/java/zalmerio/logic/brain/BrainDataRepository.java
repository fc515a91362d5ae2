/*
 * Process-wide registry of per-session data repositories, keyed by session runtime key and held in
 * one eagerly built singleton. getRepository looks up a key and creates and stores a repository
 * only when asked. It is synchronized, so callers with the same key get the same instance. reset
 * clears the counters of the transaction, routine, edge and alert database handlers, and does
 * nothing when the configuration repository is file-based.
 */
package zalmerio.logic.brain;

import java.util.HashMap;

import zalmerio.logic.brain.repository.db.AlertsDBHandler;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class BrainDataRepository
{

	/**
	 * Raw map from session key to BrainSessionDataRepository, so values are cast when read.
	 */
	protected HashMap dataBrainRepMap;
	
	private static BrainDataRepository repository = new BrainDataRepository ();
	
	private BrainDataRepository()
	{
		dataBrainRepMap = new HashMap ();
	}
	
	public static void reset ()
	{
		// counters are reset only for a database repository
		if (BrainConfigurationRepository.getRepository ().isFileRepository ())
			return;
		TransactionDBHandler.resetCounters ();
		RoutineDBHandler.resetCounters ();
		EdgeDBHandler.resetCounters ();
		AlertsDBHandler.resetCounters ();
	}

	public static synchronized BrainSessionDataRepository getRepository (DataSessionRuntime sessionRuntime, boolean createRepository, BrainSessionConfigurationRepository sessionConfigRep)
	{
		
		if (sessionRuntime == null)
		{
			//if I do not have data no need to get repository
			return null;
		}
		
		String key = sessionRuntime.getKey ();
		
		// An existing entry is returned as is, and createRepository and sessionConfigRep are then
		// ignored.
		BrainSessionDataRepository bsdr = (BrainSessionDataRepository) repository.dataBrainRepMap.get (key);
		if (bsdr != null)	
			return bsdr;

		// Lookup-only callers get null on a miss, and nothing is stored.
		if (!createRepository)
			return null;
		
		bsdr = BrainSessionDataRepository.createBrainSessionDtaRepository (sessionRuntime, sessionConfigRep);
		repository.dataBrainRepMap.put (key, bsdr);
		
		return bsdr;
	}
}
