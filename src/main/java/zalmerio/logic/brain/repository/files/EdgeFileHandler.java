/*
 * Assigns ids to new inner and start edges, stores them through the inherited setEdge, and
 * increments an edge's count in place. Ids are the class-load time in milliseconds, an underscore
 * and a per-handler counter. Deletion, lookup, loading and update requests do nothing or return
 * null.
 */
package zalmerio.logic.brain.repository.files;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.repository.Edgehandler;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.LogicEdgeStatus;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class EdgeFileHandler extends Edgehandler {

//  ========== Constants ==========

  protected final static String globalPrefix = String.valueOf( System.currentTimeMillis() );

//  ========== Functions ==========

  public EdgeFileHandler( DataSessionRuntime sessionRuntime ) {
    super(sessionRuntime);
  }

  public EdgeFileHandler( DataSessionRuntime sessionRuntime, BrainSessionConfigurationRepository sessionConfigRep) {
    super(sessionRuntime, sessionConfigRep );
  }

  protected long edgeCounter = 0;
  /**
   * Synchronized on the handler so two edges created at once never share a counter value; the
   * first edge gets P_1 and the next gets P_2.
   */
  protected synchronized String createEdgeId() {
    edgeCounter++;
    return globalPrefix + "_" + edgeCounter;
  }

  public void addEdgeCount( LogicEdge edge ) {
    // Adds one to the count held on the edge object itself, so a count of 4 becomes 5.
    edge.setEdgeCount( edge.getEdgeCount() + 1 );
  }

  public void createNewEdge( InnerLogicEdge edge ) {
    // The id is set before setEdge, so the edge is stored already carrying its id.
    edge.setId( createEdgeId());
    setEdge( edge );
  }

  public void createNewEdge( StartLogicEdge edge ) {
    edge.setId( createEdgeId());
    setEdge( edge );
  }

  protected void deleteEdge( String id ) {
  }

  public RoutineLogicEdge getRoutineToRoutineEdgeFromRepositoryById(Transaction tran, String edgeId) {
    return null;
  }

  public void loadRepository()  {
  }

  protected void updateEdge( String id, String newStartPoint, String newEndPoint) {
  }

  public void updateEdgeStatus( InnerLogicEdge edge, String type, LogicEdgeStatus status, boolean byEdge ) {
  }
}
