/*
 * Turns routines or routine paradigms into detached copies of log browsing managers, one per entry
 * whose atomic paradigm is a ZalmeRio paradigm with a manager. Each create call replaces all three
 * maps and then fills them. For routines it also gathers each routine's records under its routine
 * paradigm id and installs them in that paradigm's copy as an in-memory container. The static
 * helpers read a routine's first log record or its paradigm's shared manager, and they never touch
 * the maps.
 */
package zalmerio.logic.routine.data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.DataBrowsingInfo;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.admin.builders.StringSimpleBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.records.LogRecordsContainer;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.atomic.model.AtomicDataModel;
import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.ui.conf.XpoLogicInitiator;

/**
 * Builds detached copies of the log browsing managers behind ZalmeRio atomic paradigms, keyed by
 * copy id and by routine paradigm id.
 */
public class RoutinesToLbmsConverter {

	/**
	 * Copies keyed by their own generated id; this holds every copy made, including ones later
	 * replaced in the paradigm map.
	 */
	private HashMap lbms = new HashMap();
	/**
	 * Record lists keyed by routine paradigm id, despite the parameter name used in addToRecList.
	 */
	private HashMap/* <String, List> */ lbmRecords = new HashMap();
	/**
	 * Routine paradigm id to the copy whose records are set by setLbmsRecords.
	 */
	private HashMap/* <String, LogBrowsingManager> */ routineParadigmIdsToLbms = new HashMap();

	private static Logger log = Logger.getLogger(RoutinesToLbmsConverter.class);
	
	static Class cachedClass;
	
		
	/**
	 * Example: routines R1 and R2 share paradigm P. Two copies A and B land in lbms, P maps to B,
	 * and both routines' records are pooled under P. All of them are installed in B only.
	 */
	public void createLbmsFromRoutines(Routine[] routines){
		
		// The maps are reset before the null check, so a null array leaves all three empty.
		lbms = new HashMap();
		lbmRecords = new HashMap();
		routineParadigmIdsToLbms = new HashMap();
				
		if (routines == null){
			return;
		}
		
		
		for (int i=0; i<routines.length; i++){
			
			AtomicModel atomic = routines[i].getAtomic();
			
			if (atomic == null){
				continue;
			}
			
			String paradigmId = atomic.getAtomicParadigmId();
			AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
			
			// Atomics whose paradigm is not an ZalmeRio one are skipped and get no manager.
			if (amp instanceof ZalmeRioAtomicParadigm) {
				
				ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
				LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();

				LogBrowsingManager lbm = null;
				
				// Any exception in this block is caught below and ignored, so the routine gets no
				// entry and adds no records.
				try{
					if (atomicLbm != null){
						LogBrowsingManager newLbm = copyLogBrowsingManager(atomicLbm);
						lbm = newLbm;
					}
					
					// If the paradigm has no manager, lbm is still null here, so this throws and
					// the routine is skipped.
					String lbmId = lbm.getId();
					
					lbms.put(lbmId, lbm);
					
					// A later routine with the same paradigm id replaces this entry, but its copy
					// stays in lbms.
					routineParadigmIdsToLbms.put( routines[i].getRoutineParadigm().getId() , lbm );
					
					if (atomic != null) {
						
						AtomicDataModel amod = atomic.getDataModel();
						
						if (amod instanceof ZalmeRioAtomicTableData) {

							ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData) amod;

							RecordsMaskTableModel rmtModel = xplgAtomicModel
									.getModel();

							// a routine read back from a file repository keeps only its line
							List records = rmtModel != null ? rmtModel.getRecords() : readRecords(atomicLbm, xplgAtomicModel.getData());
							
							// Records from routines that share a paradigm id are appended to a
							// single list.
							addToRecList( routines[i].getRoutineParadigm().getId() , records );							

						}
					}
				}catch(Exception e){
				}
			}			
		}
				
		// Records are installed only after every routine has been gathered, so each copy gets its
		// full pooled list.
		setLbmsRecords();
	}
	
	public void createLbmsFromRoutineParadigms(RoutineParadigm[] routineParadigms){
		
		// Unlike createLbmsFromRoutines, this gathers no records, so each copy keeps the empty
		// records builder it was given.
		lbms = new HashMap();
		lbmRecords = new HashMap();
		routineParadigmIdsToLbms = new HashMap();
				
		if (routineParadigms == null){
			return;
		}
		
		
		for( int i=0; i<routineParadigms.length; i++ ) {
			
			// Every element must be an AtomicRoutineParadigm; the cast is outside the try, so
			// another type ends the whole call with ClassCastException.
			String paradigmId = ((AtomicRoutineParadigm)routineParadigms[i]).getAtomicParadigmID();
			AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
			
			if (amp instanceof ZalmeRioAtomicParadigm) {
				
				ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
				LogBrowsingManager atomicLbm = (LogBrowsingManager)xplgAtomicParadigm.getLbm();

				LogBrowsingManager lbm = null;
				
				try{
					if( atomicLbm != null){
						LogBrowsingManager newLbm = copyLogBrowsingManager(atomicLbm);
						lbm = newLbm;
					}
					
					String lbmId = lbm.getId();
					
					lbms.put(lbmId, lbm);
					
					routineParadigmIdsToLbms.put( routineParadigms[i].getId() , lbm );
					
				}catch(Exception e){
				}
			}			
		}
				
	}
	
	//***********************************************************//
	//=========Private stuff=====================================//
	
	/**
	 * @return the records of the line as the log reads its own lines
	 */
	private static List readRecords(LogBrowsingManager lbm, String line) throws Exception {
		// The builder takes its settings from the given manager, drops that manager's source, and
		// parses the single line as its only event.
		StringSimpleBuilder builder = new StringSimpleBuilder();
		builder.setLogBrowserManager(lbm);
		builder.updateFromLogBrowserManager();
		builder.clearLbm();
		builder.setEvents(new String[] { line });
		builder.updateBuilder();
		LogBrowsingManager strings = builder.getLogBrowserManager();
		return strings.getRecordsResult(strings.createQuery(100, 2)).getRecords();
	}

	private void addToRecList(String lbmId, List recList){
		
		// The first list given for a key is stored itself rather than copied; later lists for that
		// key are added into it.
		List list = (List)lbmRecords.get(lbmId);
		
		if (list != null){
			list.addAll(recList);
		}
		else{
			lbmRecords.put(lbmId, recList);
		}		
	}

	
	private static LogBrowsingManager copyLogBrowsingManager(LogBrowsingManager lbm){

		LogBrowsingManager newLbm = null;
		
		try{

			// The copy shares no mutable settings with the original. Customization, browsing info,
			// record mask and time zone are cloned, and a fresh empty linear builder replaces the
			// data source. Indexing, proxy use and filtering are turned off.
			newLbm = new LogBrowsingManager();
			
			newLbm.setCharset(lbm.getCharset() );
			newLbm.setCustomizationManager((CustomizationManager) lbm.getCustomizationManager().clone());
			newLbm.setDataBrowsingInfo((DataBrowsingInfo) lbm.getDataBrowserInfo().clone());
			DefaultLinearDataBuilder linearDataBuilder = new DefaultLinearDataBuilder();
			linearDataBuilder.setLinearRecordsBuilder(new LinearRecordsBuilder());
			newLbm.setLinearDataBuilder(linearDataBuilder);
			newLbm.setDefaultLeap(lbm.getDefaultLeap());
			newLbm.setDescription(lbm.getDescription());
			// The id is the name plus the current time in milliseconds; a manager named "web"
			// becomes "web_" followed by that number.
			newLbm.setID( lbm.getName() + "_" + System.currentTimeMillis() ); 
			newLbm.setName(lbm.getName());
			newLbm.setRecordMask((RecordMask) lbm.getRecordMask().clone() );
			newLbm.setTimeZone((TimeZone)lbm.getTimeZone().clone());
			newLbm.setUseIndexing(false);
			newLbm.setUsingProxy(false);
			newLbm.setFilterActivity(false);
		
		}catch( Exception e ){
			// After a failure the copy is returned as far as it was built, or null if the
			// constructor itself failed.
			log.error( "Failed to create lbm copy", e );
		}
		
		return newLbm;
	}
	
	
	private void setLbmsRecords() {

		Iterator it = routineParadigmIdsToLbms.keySet().iterator();

		while (it.hasNext()) {

			String routineId = (String) it.next();
			
			LogBrowsingManager lbm = (LogBrowsingManager) routineParadigmIdsToLbms
					.get(routineId);
			
			// Paradigm ids with no gathered records are skipped, and their copies keep an empty
			// builder.
			List recsList = (List) lbmRecords.get(routineId);

			if (recsList == null) {
				continue;
			}

			// Every gathered element must be a Record, or toArray throws ArrayStoreException.
			setRecordContainer(lbm, (Record[]) recsList.toArray(new Record[recsList
					.size()]));
			
		}
	}
	
	private void setRecordContainer(LogBrowsingManager lbm, Record[] records){

		LinearDataBuilder linearDataBuilder = lbm.getLinearDataBuilder();
		
		// Copies made by copyLogBrowsingManager always pass this check, because they get a
		// DefaultLinearDataBuilder.
		if (linearDataBuilder instanceof DefaultLinearDataBuilder){
			
			DefaultLinearDataBuilder defBuilder = (DefaultLinearDataBuilder)linearDataBuilder;
			
			LinearRecordsBuilder recsBuilder = defBuilder.getLinearRecordsBuilder();
			
			// The copy reads from the in-memory records instead of its original source.
			LogRecordsContainer recContainer = new LogRecordsContainer(records);
			recsBuilder.setLinearRecordBuilder(recContainer);
		}		
	}
	
	
	//*********************************************************//
	//=========Getters===========================================//
	
	public HashMap getLbmsMap(){
		// This is the live map; the next create call swaps in a new one, so holders of this
		// reference keep the old contents.
		return lbms;
	}
	
	public LogBrowsingManager[] getLbms() {
		
		Collection col = lbms.values();
		// The order follows HashMap iteration, so no particular order is defined.
		return (LogBrowsingManager[]) col.toArray(new LogBrowsingManager[col.size()]);
	}

	
	public HashMap getRoutineParadigmIdsToLbms() {
		return routineParadigmIdsToLbms;
	}

	
	//*******************************************//
	//=======Utility methods=======================//
	
	public static LogRecord getLogRecordFromRoutine(Routine routine) {
		
		// Returns the first record of the routine's atomic data. It reads the table model when
		// present, or else parses the stored line with the paradigm's manager. Null comes back
		// when the routine, atomic, ZalmeRio paradigm, manager or table data is missing, or when
		// any step throws.
		if (routine == null) {
			return null;
		}

		AtomicModel atomic = routine.getAtomic();
		if (atomic == null) {
			return null;
		}

		LogRecord result = null;

		String paradigmId = atomic.getAtomicParadigmId();
		AtomicModelParadigm amp = XpoLogicInitiator.getInstance()
				.getAtomicConfigManager().getParadigmById(paradigmId);

		if (amp instanceof ZalmeRioAtomicParadigm) {

			ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
			LogBrowsingManager atomicLbm = (LogBrowsingManager) xplgAtomicParadigm
					.getLbm();

			try {
				if (atomicLbm != null) {

					AtomicDataModel amod = atomic.getDataModel();

					if (amod instanceof ZalmeRioAtomicTableData) {

						ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData) amod;

						RecordsMaskTableModel rmtModel = xplgAtomicModel
								.getModel();

						// a routine read back from a file repository keeps only its line
						List records = rmtModel != null ? rmtModel.getRecords() : readRecords(atomicLbm, xplgAtomicModel.getData());

						// An empty record list makes get(0) throw, and the catch turns that into a
						// null result.
						result = (LogRecord) records.get(0);

					}
				}
			} catch (Exception e) {
			}
		}

		return result;

	}
	
	public static LogRecord getLogRecordFromRoutine(Routine routine, LogBrowsingManager atomicLbm) {
		
		// Same steps as the single-argument form, except the caller's manager parses the line
		// instead of the paradigm's own; the paradigm must still be a ZalmeRio one.
		if (routine == null) {
			return null;
		}

		AtomicModel atomic = routine.getAtomic();
		if (atomic == null) {
			return null;
		}

		LogRecord result = null;

		String paradigmId = atomic.getAtomicParadigmId();
		AtomicModelParadigm amp = XpoLogicInitiator.getInstance()
				.getAtomicConfigManager().getParadigmById(paradigmId);

		if (amp instanceof ZalmeRioAtomicParadigm) {

			try {
				if (atomicLbm != null) {

					AtomicDataModel amod = atomic.getDataModel();

					if (amod instanceof ZalmeRioAtomicTableData) {

						ZalmeRioAtomicTableData xplgAtomicModel = (ZalmeRioAtomicTableData) amod;

						RecordsMaskTableModel rmtModel = xplgAtomicModel
								.getModel();

						List records = rmtModel != null ? rmtModel.getRecords() : readRecords(atomicLbm, xplgAtomicModel.getData());

						result = (LogRecord) records.get(0);

					}
				}
			} catch (Exception e) {
			}
		}

		return result;

	}
	
	public static LogBrowsingManager getLogBrowsingManagerFromRoutine(Routine routine){
		
		// Returns the paradigm's own manager, not a copy, so changes to it affect every user of
		// that paradigm.
		if (routine == null){
			return null;
			}
		
		AtomicModel atomic = routine.getAtomic();
		if (atomic == null){
			return null;
		}
		
		LogBrowsingManager result = null;

		String paradigmId = atomic.getAtomicParadigmId();
		AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
		
		if (amp instanceof ZalmeRioAtomicParadigm) {
			
			ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
			result = (LogBrowsingManager)xplgAtomicParadigm.getLbm();
		}
		
		return result;		
	}
	
	public static LogBrowsingManager getLogBrowsingManagerFromRoutineParadigm(RoutineParadigm routineParadigm){
		
		if( routineParadigm == null ){
			return null;
		}
		
		// The cast requires an AtomicRoutineParadigm and throws ClassCastException otherwise; the
		// manager returned is shared, not copied.
		String paradigmId = ((AtomicRoutineParadigm)routineParadigm).getAtomicParadigmID();
		AtomicModelParadigm amp = XpoLogicInitiator.getInstance().getAtomicConfigManager().getParadigmById(paradigmId);
		
		if (amp instanceof ZalmeRioAtomicParadigm) {
			
			ZalmeRioAtomicParadigm xplgAtomicParadigm = (ZalmeRioAtomicParadigm) amp;
			
			return (LogBrowsingManager)xplgAtomicParadigm.getLbm();
		}
		
		return null;
	}
	
}
