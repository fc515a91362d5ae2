/*
 * Loads the edges stored for one transaction and links each edge to runtime nodes taken from
 * routine and transaction maps supplied by the caller. Every loader runs a runtime query first
 * and, only if that leaves its list empty, the matching history query, with SQL text taken from
 * SQLManager under the applicationEdge module. When an end node is not in the maps, it is looked
 * up in the routine map by the transaction id, an underscore and the node's paradigm id, and if
 * still absent a placeholder node is created and stored under that key, so the caller's routine
 * map grows and later rows reuse the same placeholder. Exceptions inside the row readers are
 * logged, not thrown.
 */
package zalmerio.logic.ui.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.repository.db.EdgeDBHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.LogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.RoutineEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.edge.TranToRoutineEdgeParadigm;
import zalmerio.logic.edge.TranToRoutineLogicEdge;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

public class DbEdgeHandler extends EdgeDBHandler {

    /**
     * Module name under which every SQL statement in this class is looked up.
     */
    protected static final String APPLICATION_EDGE_SQL_MODULE = "applicationEdge";
    
    /**
     * A session specific DBHandler
     * @param _dataSessionRuntime the data session runtime
     */
    public DbEdgeHandler( DataSessionRuntime _dataSessionRuntime ) {
        super( _dataSessionRuntime );
    }
    /**
     * Get all edges runtime for specified transaction, falling back to the
     * history edges when no runtime edges are found.
     * @param _transaction the transaction instance
     * @param routinesMap routines map
     * @param transMap transactions map
     * @return the loaded edges, or null when no database media is available
     */
       
    public NodeLogicEdge[]  getAllEdgesFromDbForTransaction(Transaction _transaction, Map routinesMap, Map transMap ){
        
    	// Marks the start of the load; the call with false after loading marks its end.
    	triggerTimeStamp( "getAllEdgesFromDbForTransaction" ,true);
        NodeLogicEdge[] edgearr = null ;
        DBMedia db = getMedia();
        if (db != null){
            try{
                //load all edges
            	edgearr = getEdgesFromDb( db,  routinesMap,  transMap, _transaction );
            }finally{
                // The connection is closed here even when loading throws, so the caller does not
                // close it.
                db.close();    
            }    
        }
        triggerTimeStamp( "getAllEdgesFromDbForTransaction" ,false);
        return edgearr;
    }
    
    /**
     * Returns an empty array, not null, when neither query yields an edge.
     */
    protected NodeLogicEdge[] getEdgesFromDb( DBMedia db, Map routineMap, Map transactionMap, Transaction transaction ){
    	ArrayList list =new ArrayList();
    	
    	String sql = SQLManager.getInstance().getSql( db, APPLICATION_EDGE_SQL_MODULE, "getAllEdgeRuntimeForTransaction" );
    	addEdgesFromDb( db, list, sql, routineMap, transactionMap, transaction );
    	
    	// The fallback runs whenever the list is still empty, whether the runtime query found no
    	// rows or failed before its first row.
    	if ( list.isEmpty() ){
    		sql = SQLManager.getInstance().getSql( db, APPLICATION_EDGE_SQL_MODULE, "getAllHistoryEdgeRuntimeForTransaction" );
    		addEdgesFromDb( db, list, sql, routineMap, transactionMap, transaction );
    	}        
        return (NodeLogicEdge[]) list.toArray( new NodeLogicEdge[ list.size() ] );
    }

    /**
     * Reads each row as an edge of any type and connects it to its end nodes. The query takes the
     * transaction id as a long, so a non-numeric id throws NumberFormatException, which is caught
     * and logged below. Columns read: 1 edge id, 2 paradigm id, 3 edge type, 5 source node id, 6
     * target node id, 8 edge count.
     */
    protected void  addEdgesFromDb( DBMedia db, ArrayList list, String sql, Map routineMap, Map transactionMap, Transaction transaction ){
    	PreparedStatement stat = null;
    	// Edges indexed by id for the status load after all rows are read.
    	HashMap map = new HashMap();
    	try{
    		stat = createPreparedStatment( db, sql,  false );
    				
    		stat.setLong( 1, Long.parseLong( transaction.getId() ) );
    		
    		ResultSet rs = stat.executeQuery();
            BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
            
            NodeModelParadigm source  = null;
            NodeModelParadigm target  = null;
            
    		while ( rs.next() ) {
    		    
    			final String type = rs.getString( 3 );
    			// The type string decides which edge subclass is created, and with it which branch
    			// below runs.
    			NodeLogicEdge edge = NodeLogicEdge.getNodeLogicEdgeByType( type );
     			

    			String edgeId = String.valueOf( rs.getLong( 1 ) );
    			edge.setId( edgeId );
    			edge.setParadigmId( String.valueOf( rs.getInt( 2 ) ) );
                edge.setType( type );
                
                NodeRuntimeInstance sourceRuntime = null;
                NodeRuntimeInstance targetRuntime = null;
                
    			// Node ids are turned into strings so they match the String keys of the node maps.
    			String sourceNodeId = String.valueOf(rs.getLong( 5 ));
    			String targetNodeId = String.valueOf(rs.getLong( 6 ));
    			
    			// A start edge only gets a target node; its source side is the transaction itself,
    			// set through setTransaction.
    			if ( edge instanceof StartLogicEdge ){
    			    
                    if( type.equals( "tranToSubTran" ) ) {
                        targetRuntime = (Transaction) transactionMap.get(targetNodeId);
                    } else if( type.equals( "tranToRoutine" ) ) {
                        targetRuntime = (Routine)routineMap.get(targetNodeId);
                    } 
                        
                    // Fallback by paradigm: for transaction id 42 and target paradigm id 7 the key
                    // is 42_7. The routine map is used for this key even when the target is a
                    // transaction, because placeholders of every kind are stored there.
                    if( targetRuntime == null ) {
                        StartEdgeParadigm para =  confRep.getStartEdgeParadigm( edge.getParadigmId() );
                        target = para.getTargetParadigm();
                        String nodeId = transaction.getId() + "_" + target.getId();
                        targetRuntime = (NodeRuntimeInstance)routineMap.get( nodeId );
                        if (targetRuntime == null) {
                            targetRuntime = createDummy( transaction, target, type );
                            routineMap.put(nodeId, targetRuntime);
                        }
                    }
                    edge.setTransaction(transaction);
                    ((StartLogicEdge)edge).setTargetNode( targetRuntime );

                } else if ( edge instanceof InnerLogicEdge ){
                
                        
                       // The type decides which map each end comes from: routine ends from the
                       // routine map, transaction and sub-transaction ends from the transaction
                       // map. A type matching none of these leaves both ends null for the
                       // fallbacks below.
                       if( type.equals( "routineToRoutine" ) ) {
                           sourceRuntime = (Routine)routineMap.get(sourceNodeId);
                           targetRuntime = (Routine)routineMap.get(targetNodeId);
                       }else if ( type.equals( "routineToSubTran" ) ){
                           sourceRuntime = (Routine)routineMap.get(sourceNodeId);
                           targetRuntime = (Transaction)transactionMap.get(targetNodeId);
                       
                       }else if ( type.equals( "tranToSubTran" ) || type.equals( "subTranToSubTran" )){
                           sourceRuntime = (Transaction)transactionMap.get(sourceNodeId);
                           targetRuntime = (Transaction)transactionMap.get(targetNodeId);

                       }else  if ( type.equals( "tranToRoutine" ) || type.equals( "subTranToRoutine" )) {
                           sourceRuntime = (Transaction)transactionMap.get(sourceNodeId);
                           targetRuntime = (Routine)routineMap.get(targetNodeId);
                       }

                       // For the tranToSubTran and tranToRoutine types no composite key is tried,
                       // so a missing source goes straight to a new placeholder.
                       if ( sourceRuntime == null ){
                           InnerEdgeParadigm  para = confRep.getEdgeParadigm( edge.getParadigmId() );
                           source = para.getSourceParadigm();
                           if ( type.equals( "routineToRoutine" ) || type.equals( "routineToSubTran" ) ){
                               sourceRuntime = (Routine)routineMap.get( transaction.getId() +"_"+source.getId() );
                               
                           }else if ( type.equals( "subTranToRoutine" ) || type.equals( "subTranToSubTran" ) ){
                               sourceRuntime = (Transaction)routineMap.get( transaction.getId() +"_"+source.getId() );
                           }
                           
                           if (sourceRuntime == null) {
                    		        sourceRuntime = createDummy( transaction, source, type );
                    		        routineMap.put(transaction.getId() + "_" + source.getId(), sourceRuntime);
                    	      }	  
                          
                       }
                       
                       // Same fallback for the target; here too tranToSubTran and tranToRoutine
                       // skip the composite lookup.
                       if ( targetRuntime == null ){
                           InnerEdgeParadigm  para = confRep.getEdgeParadigm( edge.getParadigmId() );
                           target = para.getTargetParadigm();
                           if ( type.equals( "routineToRoutine" ) || type.equals( "subTranToRoutine" ) ){
                               targetRuntime = (Routine)routineMap.get( transaction.getId() +"_"+para.getTargetParadigm().getId() );
                               
                           }else if ( type.equals( "routineToSubTran" ) || type.equals( "subTranToSubTran" ) ){
                               targetRuntime = (Transaction)routineMap.get( transaction.getId() +"_"+para.getTargetParadigm().getId() );
                           }
                           
                           if (targetRuntime == null) {
                    		        targetRuntime = createDummy( transaction, target, type );
                    		        routineMap.put(transaction.getId() + "_" + target.getId(), targetRuntime);
                            }
                       
                       }
                       
                       ((InnerLogicEdge)edge).setSourceNode( sourceRuntime );
                       ((InnerLogicEdge)edge).setTargetNode( targetRuntime );
                    
                 }
    								          
		        // Column 8 holds the edge's count.
		        edge.setEdgeCount( rs.getInt( 8 ) );
			    list.add( edge );
			
			    // A repeated edge id replaces the earlier entry in this map, while the list keeps
			    // both edges.
			    map.put( edge.getId(), edge );
    		}
    		rs.close();
    		
    		// The flag is true when the SQL passed in is the history query text, so
    		// loadStatusValues is told which of the two queries produced these edges.
    		loadStatusValues( db, map, sql.equals( SQLManager.getInstance().getSql( db, APPLICATION_EDGE_SQL_MODULE, "getAllHistoryEdgeRuntimeForTransaction" ) ) );
    		
    	}catch( Exception ex ){        	    			
    		// Any failure is logged and swallowed: edges read before it stay in the list, and the
    		// status load is skipped.
    		log.error( "Failed to addTransactionToRoutineEdgeFromDb", ex );
    	}finally{
    		// Errors while closing the statement are ignored so they cannot escape the method.
    		if ( stat != null ) try{stat.close();}catch( Exception ex ){}
    	}
    }

    /**
     * Loads only tranToRoutine edges for the transaction, with the same runtime-then-history
     * fallback; no status values are loaded for them.
     */
    protected LogicEdge[] getTransactionToRoutineEdgeFromDb( DBMedia db, Map routineMap, Transaction transaction ){
        ArrayList list =new ArrayList();
        
        SQLManager sqlManager =  SQLManager.getInstance();        
        
        String sql = sqlManager.getSql( db, APPLICATION_EDGE_SQL_MODULE, "getEdgeRuntime" );        
        addTransactionToRoutineEdgeFromDb( db, list, sql,  routineMap,  transaction );
        if ( list.isEmpty() ){
            sql = sqlManager.getSql( db, APPLICATION_EDGE_SQL_MODULE, "getHistoryEdgeRuntime" );
            addTransactionToRoutineEdgeFromDb( db, list, sql,  routineMap,  transaction );
        }        
        return  (LogicEdge[] ) list.toArray( new LogicEdge[ list.size() ] );
    }
    
    protected void addTransactionToRoutineEdgeFromDb( DBMedia db, ArrayList list, String sql, Map routineMap, Transaction transaction ){
    	PreparedStatement stat = null;
    	
    	try{
    		stat = createPreparedStatment( db, sql,  false );
    		// Parameter 1 is the edge type and parameter 2 the transaction id; the same queries
    		// are used by the routine-to-routine loader, which passes a different type.
    		stat.setString( 1, "tranToRoutine" );		
    		stat.setLong( 2, Long.parseLong( transaction.getId() ) );
    		ResultSet rs = stat.executeQuery();
            BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
    		while ( rs.next() ) {
    			TranToRoutineLogicEdge edge = new TranToRoutineLogicEdge();
    			String edgeId = String.valueOf( rs.getLong( 1 ) );
    			edge.setId( edgeId );
    			edge.setParadigmId( String.valueOf( rs.getInt( 2 ) ) );
    			
    			// The source is always the given transaction; only the target comes from the
    			// routine map.
    			Transaction sourceRun = transaction;
    			Routine targetRun =  (Routine)routineMap.get( String.valueOf( rs.getLong( 6 ) ) );
    			
    			if ( targetRun == null ){
    				
    				 // The start-edge paradigm is cast to TranToRoutineEdgeParadigm; a paradigm of
    				 // another kind throws ClassCastException, which ends the load and is logged.
    				 TranToRoutineEdgeParadigm para =  (TranToRoutineEdgeParadigm )confRep.getStartEdgeParadigm( edge.getParadigmId() );
    				 RoutineParadigm target = para.getTargetRoutineParadigm();
    				 
    				 // Composite key of transaction id, underscore and routine paradigm id,
    				 // matching the keys the other loaders use for placeholders.
    				 targetRun =  (Routine )routineMap.get( sourceRun.getId()+"_"+target.getId() );
    				 
    				 if (  targetRun == null ){
    				 	 // The new placeholder routine is stored so later rows with the same
    				 	 // paradigm reuse it.
    				 	 targetRun = createDuummyRoutine( transaction, target );
    				 	 routineMap.put( transaction.getId() + "_" + target.getId(), targetRun );				 	 
    				 }    				 
    			}
    			
    			edge.setSourceTransaction( sourceRun );
    			edge.setTargetRoutine( targetRun );
    			        
			    edge.setEdgeCount( rs.getInt( 8 ) );
			    list.add( edge );
    		}
    		rs.close();            
    	}catch( Exception ex ){        			    			
    		log.error( "Failed to addTransactionToRoutineEdgeFromDb", ex );
    	}finally{
    		if ( stat != null ) try{stat.close();}catch( Exception ex ){}
    	}
    }
    
    /**
     * Loads routineToRoutine edges with the runtime-then-history fallback, sharing one id-to-edge
     * map across both attempts. The status load runs with true when the history query was tried,
     * even if it also returned nothing, and with false otherwise.
     */
    protected LogicEdge[] getRoutineToRoutineEdgeFromDb( DBMedia db, Map routineMap, Transaction transaction ){
        ArrayList list =new ArrayList();
        
        HashMap map = new HashMap();
        
        SQLManager sqlManager =  SQLManager.getInstance();
        String sql = sqlManager.getSql( db, APPLICATION_EDGE_SQL_MODULE, "getEdgeRuntime" );        
        addRoutineToRoutineEdgeFromDb( db, list, map, sql,  routineMap,  transaction );
        if ( list.isEmpty() ){
            sql = sqlManager.getSql( db, APPLICATION_EDGE_SQL_MODULE, "getHistoryEdgeRuntime" );
            addRoutineToRoutineEdgeFromDb( db, list, map, sql,  routineMap,  transaction );
            
            loadStatusValues( db, map, true );
        }else{
        	loadStatusValues( db, map, false);
        }
        return ( LogicEdge[]  ) list.toArray( new LogicEdge[ list.size()  ] );	        
    }
    
    /**
     * Reads each row as a routine-to-routine edge belonging to the given transaction and records
     * it in both the list and the id map.
     */
    protected void addRoutineToRoutineEdgeFromDb( DBMedia db, ArrayList list, HashMap map, String sql, Map routineMap, Transaction transaction ){
    	PreparedStatement stat = null;
    	try{
    		stat = createPreparedStatment( db, sql,  false );
    		stat.setString( 1, "routineToRoutine" );			
    		stat.setLong( 2, Long.parseLong( transaction.getId() ) );
    		
     		ResultSet rs = stat.executeQuery();
    		BrainConfigurationRepository confRep = BrainConfigurationRepository.getRepository();
    		while ( rs.next() ) {
    			RoutineLogicEdge edge = new RoutineLogicEdge();
    			String edgeId = String.valueOf( rs.getLong( 1 ) );
    			edge.setId( edgeId );
    			edge.setParadigmId( String.valueOf( rs.getInt( 2 ) ) );
    			
    			//set runtime transaction
    			Transaction tranRun = transaction;	
    			edge.setTransaction( tranRun );
    			
    			// Source and target routine ids come from columns 5 and 6.
    			Routine sourceRun =  (Routine)routineMap.get( String.valueOf( rs.getLong( 5 ) ) );
    			Routine targetRun =  (Routine) routineMap.get( String.valueOf( rs.getLong( 6 ) ) );
    			
    			// A source routine not found by id is resolved through the edge paradigm's source
    			// routine paradigm, then the composite key, then a new placeholder.
    			if ( sourceRun == null ){
    				 RoutineEdgeParadigm para =  (RoutineEdgeParadigm )confRep.getEdgeParadigm( edge.getParadigmId() );
    				 RoutineParadigm source = para.getSourceRoutineParadigm();
    				 
    				 sourceRun =  (Routine )routineMap.get( tranRun.getId()+"_"+source.getId() );
    				 
    				 if (  sourceRun == null ){
    				 	 sourceRun = createDuummyRoutine( tranRun, source );
    				 	 routineMap.put( tranRun.getId() + "_" + source.getId(), sourceRun );				 	 
    				 }
    				 
    			}
    			
    			// Same chain for the target, using the paradigm's target routine paradigm.
    			if ( targetRun == null ){
    				 RoutineEdgeParadigm para =  (RoutineEdgeParadigm )confRep.getEdgeParadigm( edge.getParadigmId() );
    				 RoutineParadigm target = para.getTargetRoutineParadigm();
    				 
    				 targetRun =  (Routine )routineMap.get( tranRun.getId()+"_"+para.getTargetRoutineParadigm().getId() );
    				 
    				 if (  targetRun == null ){
    				 	 targetRun = createDuummyRoutine( tranRun, target );
    				 	 routineMap.put( tranRun.getId() + "_" + target.getId(), targetRun );				 	 
    				 }
    			}
    			edge.setSourceRoutine( sourceRun );
    			edge.setTargetRoutine( targetRun );
    			        
			    // Column 8 holds the edge count.
			    edge.setEdgeCount( rs.getInt( 8 ) );			    
			    list.add( edge );
			    
			    //for status loading
			    map.put( edge.getId(), edge );
			    
    		}
    		rs.close();
    		stat.close();
    	}catch( Exception ex ){        			    			
    		log.error( "Failed to addRoutineToRoutineEdgeFromDb", ex );
    	}finally{
    		if ( stat != null ) try{stat.close();}catch( Exception ex ){}
    	}
    }
}
