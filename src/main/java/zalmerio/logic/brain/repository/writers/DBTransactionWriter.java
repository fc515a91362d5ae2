/*
 * Persists a tree of transaction wrappers through the repository's database handlers.
 * writeTransaction opens a media when none is held and walks the tree depth first with
 * writeTransaction0, which writes each transaction and its statuses. Routines and edges from the
 * whole tree are gathered into shared lists. The top call writes and then disposes them only when
 * the routine handler is offline. Routines are sorted by creation time and then numeric id before
 * writing.
 */
package zalmerio.logic.brain.repository.writers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.brain.repository.db.RoutineDBHandler;
import zalmerio.logic.brain.repository.db.TransactionDBHandler;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineStatus;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.util.LogicMediaManager;

public class DBTransactionWriter extends AbstractTransactionWriter {

  Logger log = Logger.getLogger( DBTransactionWriter.class );

  /**
   * Orders routines by creation time, then by numeric id, before they are written.
   */
  public Comparator routineComp = new RoutineComparator();

  /**
   * A media opened by writeTransaction is closed and cleared in its finally block, so it is held
   * only while that call runs; dispose and finalize close any media still held.
   */
  protected DBMedia db = null;

  protected TransactionDBHandler getDBTransactionHandler() {
    // These casts assume the repository was built with the DB handlers; any other handler type
    // throws ClassCastException.
    return (TransactionDBHandler)rep.getTransactionHandler();
  }

  protected RoutineDBHandler getDBRoutineHandler() {
    return (RoutineDBHandler)rep.getRoutineHandler();
  }

  protected EdgeDBHandler getDBEdgeHandler() {
    return (EdgeDBHandler)rep.getEdgeHandler();
  }

  public void writeTransaction( TransactionWrapper tranWrapper ) {

    // Without a repository there is no account and no handlers, so nothing is written.
    if( rep == null )
      return;

    boolean dbCreated = false;
    try {
      if( db == null ) {
        db = LogicMediaManager.getInstance().createNewMedia( rep.getDBAccount(), Thread.currentThread() );
        // dbCreated marks that this call opened the media, so only this call closes it.
        if( db != null ) dbCreated = true;
      }

      if( db == null ) {
        log.error( "No db media was connected for " + ( rep != null && rep.getDBAccount() != null ? rep.getDBAccount().getAccountName() : "null" ) );
        return;
      }

      // Routines and edges are written only when the routine handler is offline; otherwise only
      // the transaction tree is written.
      boolean writeSubTree = rep.getRoutineHandler().isOffline();
      // Fresh lists for each call collect routines, unused routines and edges from the whole
      // wrapper tree.
      writeTransaction0( tranWrapper, db, writeSubTree, new ArrayList(), new ArrayList(), new ArrayList() );

    }
    finally {
      if( db != null && dbCreated ) {
        LogicMediaManager.getInstance().closeMedia( db );
        db = null;
      }
    }
  }

  /**
   * Depth first: a wrapper's own transaction is written before its children. Children recurse with
   * writeSubtree false, so they only add to the shared lists, and the top call writes everything
   * once. For a parent with two child wrappers, three transactions are written, but routines and
   * edges are written only in the parent's call.
   */
  public void writeTransaction0( TransactionWrapper tranWrapper, DBMedia db, boolean writeSubtree, ArrayList routines, ArrayList unusedRoutines, ArrayList edges ) {
    writeTransaction( db, tranWrapper.getTran() );

    HashMap transMap = tranWrapper.getTransactionWrappers();
    Iterator iter = transMap.values().iterator();
    while( iter.hasNext() ) {
      TransactionWrapper wrapper = (TransactionWrapper)iter.next();
      writeTransaction0( wrapper, db, false, routines, unusedRoutines, edges );
    }
     HashMap routineMap = tranWrapper.getRoutines();
     // With local ids, used and unused routines share one list and go to the database in one batch
     // together with their statuses.
     if( rep.getRoutineHandler().isLocalId()){
      iter = routineMap.values().iterator();
      while( iter.hasNext() ) {
          Routine routine = (Routine)iter.next();
          if( routine.getId() != null )
            routines.add( routine );
      }
         List unusedRoutinesList = tranWrapper.getTran().getUnusedRoutines();
         for( int cnt = 0; cnt < unusedRoutinesList.size(); cnt++ ) {
           Routine routine = (Routine)unusedRoutinesList.get( cnt );
           if( routine.getId() != null )
             routines.add( routine );
         }

        if( routines.size() > 0 && writeSubtree) {
          Routine[] routinesArr = (Routine[])( routines.toArray( new Routine[ routines.size() ] ) );
          // Sorting by creation time and then id puts routines in the order they were created.
          Arrays.sort( routinesArr, routineComp );
          writeRoutines( db, routinesArr );
        }
     }
     else {
      // Otherwise routines are written one at a time with their status maps. Unused routines
      // collect in their own list and are written without statuses.
      iter = routineMap.values().iterator();
      while( iter.hasNext() ) {
          Routine routine = (Routine)iter.next();
          if( routine.getId() != null )
            routines.add( routine );
      }

      if( routines.size() > 0   && writeSubtree) {
        Routine[] routinesArr = (Routine[])( routines.toArray( new Routine[ routines.size() ] ) );
        Arrays.sort( routinesArr, routineComp );
        for( int i = 0; i < routinesArr.length; i++ )
        writeRoutine( db, routinesArr[i] );
      }
      List unusedRoutinesList = tranWrapper.getTran().getUnusedRoutines();
      for( int cnt = 0; cnt < unusedRoutinesList.size(); cnt++ ) {
        Routine routine = (Routine)unusedRoutinesList.get( cnt );
        if( routine.getId() != null )
          unusedRoutines.add( routine );
      }
      if( unusedRoutines.size() > 0 && writeSubtree) {
      Routine[] routinesArr = (Routine[])( unusedRoutines.toArray( new Routine[ unusedRoutines.size() ] ) );
      Arrays.sort( routinesArr, routineComp );
      for( int i = 0; i < routinesArr.length; i++ ) {
        writeUnusedRoutine( db, routinesArr[i] );
      }
    }
    }

    HashMap edgesMap = tranWrapper.getEdges();
    iter = edgesMap.values().iterator();
    while( iter.hasNext() ) {
      NodeLogicEdge edge = (NodeLogicEdge)iter.next();
      edges.add( edge );
    }
    // Only inner and start edges are written; other NodeLogicEdge kinds are collected but not
    // written.
    if( edges.size() > 0 && writeSubtree ) {
      for( int i = 0; i < edges.size(); i++ ) {
        NodeLogicEdge edge = (NodeLogicEdge)edges.get( i );
        if (edge instanceof InnerLogicEdge){
        writeEdge( db, (InnerLogicEdge)edge );
        }
        else if(edge instanceof StartLogicEdge)
           writeEdge(db, (StartLogicEdge)edge);
      }
    }

    // release memory

    if(writeSubtree){
      // Disposal follows all writes and runs only in the top call. It covers the routines list,
      // the direct child transactions and this wrapper's own transaction.
      for( int i = 0; i < routines.size(); i++ ) {
        Routine routine = (Routine)routines.get( i );
        routine.dispose();
      }

      transMap = tranWrapper.getTransactionWrappers();
      iter = transMap.values().iterator();
      while( iter.hasNext() ) {
        TransactionWrapper wrapper = (TransactionWrapper)iter.next();
        wrapper.getTran().dispose();
      }

      tranWrapper.getTran().dispose();
    }
  }

	/**
	 * Closes any media still held and clears the field, so a later write opens a new one.
	 */
	public void dispose() {
		if(db != null) {
			LogicMediaManager.getInstance().closeMedia( db );
			db = null;
		}
	}

	/**
	 * Closes a media left open if the writer is collected without dispose.
	 */
	protected void finalize() throws Throwable {
		super.finalize();
		if(db != null)
			db.close();
	}

  protected void writeTransaction( DBMedia db, Transaction tran ) {

    // A transaction already created is updated in full; otherwise it is inserted.
    if( tran.isCreated() ) {
      getDBTransactionHandler().updateTransactionFull( tran, db );
    }
    else {
      getDBTransactionHandler().createNewTransactionFull( tran, db );
    }

    // write status map
    HashMap map = tran.getStatusMap();
    // After the transaction itself, one status record is written for each type in its map.
    Iterator iter = map.keySet().iterator();
    while( iter.hasNext() ) {
      String type = (String)iter.next();
      TransactionStatus status = (TransactionStatus)map.get( type );
      getDBTransactionHandler().createNewTransactionStatus( db, tran, type, status, true );
    }
  }

  protected void writeRoutines( DBMedia db, Routine[] routines ) {
  
    // Routines are written in one batch, followed by their statuses in a second batch.
    getDBRoutineHandler().createNewRoutinesFull( routines, db );

    getDBRoutineHandler().createNewRoutinesStatus( routines, db );
  }
  
  protected void writeRoutine( DBMedia db, Routine routine ) {
    // Routines without an id are skipped, both here and in writeUnusedRoutine.
    if( routine.getId() == null ) return;
    // write routine
    getDBRoutineHandler().createNewRoutineFull( routine, db, true );

    // write status map
    HashMap map = routine.getStatusMap();
    Iterator iter = map.keySet().iterator();
    while( iter.hasNext() ) {
      String type = (String)iter.next();
      RoutineStatus status = (RoutineStatus)map.get( type );
    getDBRoutineHandler().createNewRoutineStatus( db, routine, type, status );
    }
  }

  protected void writeUnusedRoutine( DBMedia db, Routine routine ) {
    if( routine.getId() == null ) return;
    // write routine
    getDBRoutineHandler().createNewRoutineFull( routine, db, false );
  }

  /**
   * Writes the edge, then one status per type, then disposes the edge, so it should not be used
   * after this call.
   */
  protected void writeEdge( DBMedia db, InnerLogicEdge edge ) {
    getDBEdgeHandler().createNewEdge( db, edge, false );

    HashMap map = edge.getStatusMap();
    Iterator iter = map.keySet().iterator();
    while( iter.hasNext() ) {
      String type = (String)iter.next();
      LogicEdgeStatus status = (LogicEdgeStatus)map.get( type );
      getDBEdgeHandler().createNewEdgeStatus( db, edge, type, status );
    }

    edge.dispose();
  }

  protected void writeEdge( DBMedia db, StartLogicEdge edge ) {
    // No status map is written for start edges, and the edge is disposed right after it is
    // written.
    getDBEdgeHandler().createNewEdge( db, edge, false );
    edge.dispose();
  }
  /**
   * Null routines sort last. Otherwise routines are ordered by ascending creation time, so 100
   * comes before 250, and ties fall back to their ids.
   */
  public class RoutineComparator implements Comparator {
     public int compare(Object o1, Object o2) {
         Routine r1 = (Routine)o1;
         Routine r2 = (Routine)o2;
          if( r1 == r2 )
            return 0;
          if( r1 == null )
            return 1;
          if( r2 == null )
            return -1;

          long diff = r1.getCreatedTimeStamp() - r2.getCreatedTimeStamp();
          if( diff == 0 ) {
            String id1 = r1.getId();
            String id2 = r2.getId();
            if( id1 == id2 )
              return 0;
            // Null ids sort after non-null ids.
            if( id1 == null )
              return 1;
            if( id2 == null )
              return -1;
                // Numeric ids compare as numbers, so "9" comes before "10". Ids that do not parse
                // as longs, such as P_3, leave diff at 0 and count as equal.
                try{diff = Long.parseLong(id1) - Long.parseLong(id2);}
                catch(Exception e){}

         }
         // Reduces the difference to -1, 0 or 1, since a long difference may not fit in an int.
         return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
     }
 }


}
