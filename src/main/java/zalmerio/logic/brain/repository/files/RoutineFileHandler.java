/*
 * Prepares new routines for storage by filling in a missing creation time, adding a reference to
 * their atomic part and assigning a prefix_counter id. State and status updates are written
 * straight onto the routine object. Lookups return null, loading and full updates do nothing, and
 * deleteUnusedRoutines reports zero.
 */
package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.Routinehandler;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class RoutineFileHandler extends Routinehandler {

//  ========== Constants ==========

  protected final static String globalPrefix = String.valueOf( System.currentTimeMillis() );

//  ========== Functions ==========

  public RoutineFileHandler( DataSessionRuntime sessionRuntime) {
    super(sessionRuntime);
  }

  public RoutineFileHandler( DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
    super(sessionRuntime, sessionConfigRep);
  }

  protected long routineCounter = 0;
  /**
   * Synchronized per handler so each call gets its own number; the prefix is the class-load time,
   * shared by every instance, while the counter belongs to this handler.
   */
  protected synchronized String createRoutineId() {
    routineCounter++;
    return globalPrefix + "_" + routineCounter;
  }

  public void createNewRoutine( Routine routine) {
    long created = System.currentTimeMillis();
    // Only a zero creation time is treated as unset and replaced with now; a non-zero value set by
    // the caller is kept.
    if( routine.getCreatedTimeStamp() == 0)
      routine.setCreatedTimeStamp( created);

    // Routines without an atomic part are left as they are; otherwise one more reference is
    // registered on that part.
    if( routine.getAtomic() != null)
      routine.getAtomic().addReference();

    // The id is assigned last, after the timestamp and reference, for example P_7 for this
    // handler's seventh routine.
    routine.setId( createRoutineId());
  }

  public int deleteUnusedRoutines() {
    return 0;
  }

  public DummyRoutine getDummyRoutineFromRepositoryById( Transaction tran, String dummyId, String idAsId) {
    return null;
  }

  public Routine getRoutineFromRepositoryById( Transaction tran, String id) {
    return null;
  }

  public Routine getRoutineFromRepositoryByParadigmId( Transaction tran, String paradigmId) {
    return null;
  }

  public String getTransactionIdByRoutineKey( String routineKey) {
    return null;
  }

  public void loadRepository() {
  }

  public void updateRoutine( Routine routine, String transactionId ) {
  }

  public void updateRoutineState( Routine routine, int state ) {
    routine.setSystemState( state );
  }

  public void updateRoutineStatus( Routine routine, String type, RoutineStatus status, boolean byRoutine ) {
    // Sets the status for the given type on the routine; the byRoutine flag is not consulted.
    routine.setStatusForType( type, status );
  }
}
