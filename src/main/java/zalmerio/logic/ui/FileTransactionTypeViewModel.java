/*
 * Serves transaction, routine and edge views from file-based handlers. initBasic creates the
 * transaction, routine, edge and alert file handlers, stores each in a typed field and in the
 * matching inherited field, attaches the atomic data repository, and builds two status lookup
 * tables. Transaction queries load the array for a paradigm from the transaction file handler and
 * then slice, count or scan it. Routines and edges are read from a TransactionWrapper looked up by
 * transaction id. getEdges resolves edge endpoints through maps the caller supplies and writes the
 * dummy nodes it creates back into the routines map, so that map changes across calls.
 */
package zalmerio.logic.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.logic.ConfigMgr;
import zalmerio.logic.atomic.data.AtomicDataRepository;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.TransactionWrapper;
import zalmerio.logic.brain.repository.files.AlertsFileHandler;
import zalmerio.logic.brain.repository.files.EdgeFileHandler;
import zalmerio.logic.brain.repository.files.RoutineFileHandler;
import zalmerio.logic.brain.repository.files.TransactionFileHandler;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartEdgeParadigm;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public class FileTransactionTypeViewModel extends TransactionTypeViewModel {
	// Ids have the form "<number>_<number>"; compared by the first part, then by the second
	public static final Comparator transIdComparator = new Comparator() {
		public int compare( Object _obj1, Object _obj2 ) {
			if ( _obj1 == null )
				return 1;
			if ( _obj2 == null )
				return -1;
			String id1 = "";
			String id2 = "";
			if ( !( _obj1 instanceof Transaction ) && !( _obj2 instanceof Transaction ) ) {
				id1 = ( String )_obj1;
				id2 = ( String )_obj2;
			} else {
				Transaction t1 = ( Transaction )_obj1;
				Transaction t2 = ( Transaction )_obj2;
				id1 = t1.getId();
				id2 = t2.getId();
			}
			int index1 = id1.indexOf( "_" );
			int index2 = id2.indexOf( "_" );
			long num1 = Long.parseLong( id1.substring( 0, index1 ) );
			long num2 = Long.parseLong( id2.substring( 0, index2 ) );
			if ( num1 < num2 )
				return -1;
			else if ( num1 == num2 ) {
				num1 = Long.parseLong( id1.substring( index1 + 1 ) );
				num2 = Long.parseLong( id2.substring( index2 + 1 ) );
				if ( num1 < num2 )
					return -1;
				else if ( num1 == num2 )
					return 0;
				else
					return 1;
			} else
				return 1;
		}
	};

	/**
	 * Uses the same null and "<number>_<number>" ordering as transIdComparator. When Routine
	 * objects are compared, a DummyRoutine sorts after a real routine before any id is parsed, so
	 * dummies end up at the end of a sorted array.
	 */
	public static final Comparator routineIdComparator = new Comparator() {
		public int compare( Object _obj1, Object _obj2 ) {
			if ( _obj1 == null )
				return 1;
			if ( _obj2 == null )
				return -1;
			String id1 = "";
			String id2 = "";
			if ( !( _obj1 instanceof Routine ) && !( _obj2 instanceof Routine ) ) {
				id1 = ( String )_obj1;
				id2 = ( String )_obj2;
			} else {
				if ( _obj2 instanceof DummyRoutine )
					return -1;
				if ( _obj1 instanceof DummyRoutine )
					return 1;
				Routine r1 = ( Routine )_obj1;
				Routine r2 = ( Routine )_obj2;
				id1 = r1.getId();
				id2 = r2.getId();
			}
			int index1 = id1.indexOf( "_" );
			int index2 = id2.indexOf( "_" );
			long num1 = Long.parseLong( id1.substring( 0, index1 ) );
			long num2 = Long.parseLong( id2.substring( 0, index2 ) );
			if ( num1 < num2 )
				return -1;
			else if ( num1 == num2 ) {
				num1 = Long.parseLong( id1.substring( index1 + 1 ) );
				num2 = Long.parseLong( id2.substring( index2 + 1 ) );
				if ( num1 < num2 )
					return -1;
				else if ( num1 == num2 )
					return 0;
				else
					return 1;
			} else
				return 1;
		}
	};

	/**
	 * Typed references to the same handler objects that initBasic also assigns to the inherited
	 * handler, rhandler, ehandler and alertHandler fields.
	 */
	protected TransactionFileHandler filehandler = null;
	protected RoutineFileHandler filerhandler = null;
	protected EdgeFileHandler fileehandler = null;
	protected AlertsFileHandler filealertHandler;

	/**
	 * statusValues maps a dimension id to a map from status code to label. statusDimension maps
	 * the same dimension ids to dimension names, for example 2 to "TransactionTime".
	 */
	protected HashMap statusValues = new HashMap();
	protected HashMap statusDimension = new HashMap();

	public FileTransactionTypeViewModel(DataSessionRuntime dsr) {
		super(dsr);
		initBasic();
	}

	/**
	 * Runs from the constructor after super(dsr), so dataSession must already be set by the
	 * superclass constructor. Each handler must exist before any query method runs, because those
	 * methods use filehandler and fileehandler directly.
	 */
	protected void initBasic() {
		filerhandler = new RoutineFileHandler(dataSession);
		rhandler = filerhandler;
		fileehandler = new EdgeFileHandler(dataSession);
		ehandler = fileehandler;
		filealertHandler = new AlertsFileHandler(dataSession);
		alertHandler = filealertHandler;
		atomicRep = AtomicDataRepository.getRepository(dataSession, true);
		atomicRep.setConfManager(ConfigMgr.getInstance().getAtomicConfigManager());
		filehandler = new TransactionFileHandler(dataSession);
		handler = filehandler;
		// Dimension 1 uses codes 1 to 4. Dimensions 2 to 5 start at 0 ("None"), and only dimension
		// 2 has a code 3 ("Warning").
		HashMap map = new HashMap();
		map.put(new Integer(1), "Open");
		map.put(new Integer(2), "Close");
		map.put(new Integer(3), "Partial");
		map.put(new Integer(4), "Partial Close");
		statusValues.put(new Integer(1), map);
		map = new HashMap();
		map.put(new Integer(0), "None");
		map.put(new Integer(1), "Success");
		map.put(new Integer(2), "Failed");
		map.put(new Integer(3), "Warning");
		statusValues.put(new Integer(2), map);
		map = new HashMap();
		map.put(new Integer(0), "None");
		map.put(new Integer(1), "Success");
		map.put(new Integer(2), "Failed");
		statusValues.put(new Integer(3), map);
		map = new HashMap();
		map.put(new Integer(0), "None");
		map.put(new Integer(1), "OK");
		map.put(new Integer(2), "Error");
		statusValues.put(new Integer(4), map);
		map = new HashMap();
		map.put(new Integer(0), "None");
		map.put(new Integer(1), "OK");
		map.put(new Integer(2), "Error");
		statusValues.put(new Integer(5), map);
		statusDimension.put(new Integer(1), "Topology");
		statusDimension.put(new Integer(2), "TransactionTime");
		statusDimension.put(new Integer(3), "EdgeTime");
		statusDimension.put(new Integer(4), "Flow");
		statusDimension.put(new Integer(5), "Data");
	}

	protected Map countTransactionStatusForParadigms( String[] tprdgid, String stausDimId, int valuesId ) {
		// Wraps the single dimension id and value id into one-element arrays, and passes -1 for
		// both start and end.
		return filehandler.countTransactionStatusForParadigms(tprdgid, new String[]{stausDimId}, new int[]{valuesId}, -1, -1);
	}

	protected Map countTransactionStatusForParadigms( String[] tprdgid, String[] stausDimIds, int[] valuesIds, long start, long end ) {
		return filehandler.countTransactionStatusForParadigms(tprdgid, stausDimIds, valuesIds, start, end);
	}

	/**
	 * Returns an empty array for a null transaction or when the file handler has no wrapper for
	 * its id. The filter is compared with each routine's paradigm id, not its routine id. A blank
	 * or whitespace-only filter is treated as no filter, so every routine is returned.
	 */
	public Routine[] getAllRealRoutines( Transaction tran, String routineFilter ) {
		if ( tran == null ) {
			return new Routine[ 0 ];
		}
		if ( routineFilter != null && routineFilter.trim().length() == 0 ) {
			routineFilter = null;
		}
		ArrayList response = new ArrayList();
		TransactionWrapper tw = filehandler.getTransactionWrapper( tran.getId() );
		if ( tw != null ) {
			HashMap routines = tw.getRoutines();
			Routine r;
			for ( Iterator it = routines.values().iterator(); it.hasNext(); ) {
				r = ( Routine )it.next();
				if ( routineFilter != null ) {//Add only routines with this ID
					if ( routineFilter.equals( r.getRoutineParadigm().getId() ) ) {
						response.add( r );
					}
				} else {
					//Add all routines ignoring the filter.
					response.add( r );
				}
			}
		}
		Routine[] toret = ( Routine[] )response.toArray( new Routine[ response.size() ] );
		// Sorting places routines in ascending id order and puts DummyRoutine instances last.
		if ( toret.length > 1 ) {
			Arrays.sort( toret, this.routineIdComparator );
		}
		return toret;
	}

	/**
	 * routinesMap is not used here; the result is the same as calling getAllRealRoutines with no
	 * filter.
	 */
	public Routine[] getAllRoutines( Transaction _tran, HashMap routinesMap ) {
		return getAllRealRoutines( _tran, null );
	}

	/**
	 * Concatenates the results for each transaction in input order. Each block is sorted, but the
	 * combined array is not re-sorted. trans must not be null, and its null elements contribute
	 * nothing.
	 */
	public Routine[] getAllRoutines( Transaction[] trans, HashMap routinesMap ) {
		ArrayList list = new ArrayList();
		for ( int i = 0; i < trans.length; i++ ) {
			Transaction tran = trans[ i ];
			Routine[] allRoutines = getAllRealRoutines( tran, null );
			for ( int j = 0; j < allRoutines.length; j++ ) {
				Routine r = allRoutines[ j ];
				list.add( r );
			}
		}
		return ( Routine[] )list.toArray( new Routine[ list.size() ] );
	}

	/**
	 * Adds one entry per routine, with "" when a routine has no data model, so result index k
	 * always corresponds to routines[k].
	 */
	public List getDataMessageForRoutines( Routine[] routines ) {
		ArrayList result = new ArrayList();
		for ( int k = 0; k < routines.length; k++ ) {
			Routine r = routines[ k ];
			if ( r.getDataModel() != null ) {
				String data = r.getDataModel().getData();
				result.add( data );
			} else {
				result.add( "" );
			}
		}
		return result;
	}

	/**
	 * Reads the transaction's edges from its wrapper and attaches node objects to them. Endpoints
	 * are looked up by id in routinesMap or subTransMap, depending on the edge type string. Edges
	 * that are neither StartLogicEdge nor InnerLogicEdge are returned without changes.
	 */
	public NodeLogicEdge[] getEdges( Transaction tran, HashMap routinesMap, HashMap subTransMap ) {
		if ( tran == null ) {
			return new NodeLogicEdge[ 0 ];
		}
		ArrayList list = new ArrayList();
		TransactionWrapper tw = filehandler.getTransactionWrapper( tran.getId() );
		if ( tw != null ) {
			BrainConfigurationRepository ecr = BrainConfigurationRepository.getRepository();
			HashMap fileEdges = tw.getEdges();
			NodeLogicEdge edge;
			for ( Iterator it = fileEdges.values().iterator(); it.hasNext(); ) {
				edge = ( NodeLogicEdge )it.next();
				NodeRuntimeInstance source = null;
				NodeRuntimeInstance target = null;
				String srcId = edge.getSourceId();
				String tarId = edge.getTargetId();
				String type = edge.getType();
				if ( edge instanceof StartLogicEdge ) {
					if ( tarId != null && tarId.length() > 0 ) {
						// For a start edge only the target is resolved, and only for the types
						// "tranToSubTran" and "tranToRoutine". Any other type leaves the target
						// null, which leads to the dummy fallback below.
						if ( type.equals( "tranToSubTran" ) ) {
							target = ( Transaction )subTransMap.get( tarId );
						} else if ( type.equals( "tranToRoutine" ) ) {
							target = ( Routine )routinesMap.get( tarId );
						}
					}
					if ( target == null ) {
						// Missing node: reuse or create a dummy for the paradigm
						StartEdgeParadigm sep = ecr.getStartEdgeParadigm( edge.getParadigmId() );
						NodeModelParadigm tarPar = sep.getTargetParadigm();
						// Dummies are cached in routinesMap under transaction id + "_" + paradigm
						// id. For example, transaction "12_3" and paradigm "p" give the key
						// "12_3_p", so later edges with the same paradigm reuse one dummy node.
						target = ( NodeRuntimeInstance )routinesMap.get( tran.getId() + "_" + tarPar.getId() );
						if ( target == null ) {
							target = fileehandler.createDummy( tran, tarPar, type );
							routinesMap.put( tran.getId() + "_" + tarPar.getId(), target );
						}
					}
					edge.setTransaction( tran );
					edge.setTargetNode( target );
				} else if ( edge instanceof InnerLogicEdge ) {
					if ( type.equals( "routineToRoutine" ) ) {
						if ( srcId != null && srcId.length() > 0 ) {
							source = ( Routine )routinesMap.get( srcId );
						}
						if ( tarId != null && tarId.length() > 0 ) {
							target = ( Routine )routinesMap.get( tarId );
						}
					} else if ( type.equals( "routineToSubTran" ) ) {
						if ( srcId != null && srcId.length() > 0 ) {
							source = ( Routine )routinesMap.get( srcId );
						}
						if ( tarId != null && tarId.length() > 0 ) {
							target = ( Transaction )subTransMap.get( tarId );
						}
					} else if ( type.equals( "tranToSubTran" ) || type.equals( "subTranToSubTran" ) ) {
						if ( srcId != null && srcId.length() > 0 ) {
							source = ( Transaction )subTransMap.get( srcId );
						}
						if ( tarId != null && tarId.length() > 0 ) {
							target = ( Transaction )subTransMap.get( tarId );
						}
					} else if ( type.equals( "tranToRoutine" ) || type.equals( "subTranToRoutine" ) ) {
						if ( srcId != null && srcId.length() > 0 ) {
							source = ( Transaction )subTransMap.get( srcId );
						}
						if ( tarId != null && tarId.length() > 0 ) {
							target = ( Routine )routinesMap.get( tarId );
						}
					}
					// For "tranToSubTran" and "tranToRoutine" edges, no cached dummy is looked up:
					// a new one is created and stored under the key. Sub-transaction dummies are
					// also stored in routinesMap, not in subTransMap.
					if ( source == null ) {
						InnerEdgeParadigm iep = ecr.getEdgeParadigm( edge.getParadigmId() );
						NodeModelParadigm srcPar = iep.getSourceParadigm();
						if ( type.equals( "routineToRoutine" ) || type.equals( "routineToSubTran" ) ) {
							source = ( Routine )routinesMap.get( tran.getId() + "_" + srcPar.getId() );
						} else if ( type.equals( "subTranToRoutine" ) || type.equals( "subTranToSubTran" ) ) {
							source = ( Transaction )routinesMap.get( tran.getId() + "_" + srcPar.getId() );
						}
						if ( source == null ) {
							source = fileehandler.createDummy( tran, srcPar, type );
							routinesMap.put( tran.getId() + "_" + srcPar.getId(), source );
						}
					}
					// Same fallback as for the source, using the target paradigm of the inner edge
					// paradigm.
					if ( target == null ) {
						InnerEdgeParadigm iep = ecr.getEdgeParadigm( edge.getParadigmId() );
						NodeModelParadigm tarPar = iep.getTargetParadigm();
						if ( type.equals( "routineToRoutine" ) || type.equals( "subTranToRoutine" ) ) {
							target = ( Routine )routinesMap.get( tran.getId() + "_" + iep.getTargetParadigm().getId() );
						} else if ( type.equals( "routineToSubTran" ) || type.equals( "subTranToSubTran" ) ) {
							target = ( Transaction )routinesMap.get( tran.getId() + "_" + iep.getTargetParadigm().getId() );
						}
						if ( target == null ) {
							target = fileehandler.createDummy( tran, tarPar, type );
							routinesMap.put( tran.getId() + "_" + tarPar.getId(), target );
						}
					}
					edge.setSourceNode( source );
					edge.setTargetNode( target );
				}
				list.add( edge );
			}
		}
		return ( NodeLogicEdge[] )list.toArray( new NodeLogicEdge[ list.size() ] );
	}

	public String getLastTransactionId( TransactionQuery tranQuery ) {
		String paradigmId = tranQuery.getParadigmId();
		Transaction[] result = filehandler.getTransactionFromRepositoryByParadigmId( paradigmId );
		// Takes the last element of the paradigm's array, and returns null when the paradigm has
		// no transactions.
		return result.length > 0 ? result[ result.length - 1 ].getId() : null;
	}

	/**
	 * When forward is true, offset is the first index to return. When it is false, offset is an
	 * exclusive end index and rows are taken just before it. At most numRows transactions are
	 * copied in either case.
	 */
	protected Transaction[] getNextPrevTransactionFromRepository( TransactionQuery tranQuery, int offset, int numRows, boolean forward ) {
		String paradigmId = tranQuery.getParadigmId();
		Transaction[] result = filehandler.getTransactionFromRepositoryByParadigmId( paradigmId );
		if ( forward ) {
			if ( offset >= result.length ) {
				return new Transaction[ 0 ];
			}
			if ( offset < 0 ) {
				offset = 0;
			}
			// Example: 10 transactions, offset 7, numRows 5 gives max = 3, so indices 7 to 9 are
			// copied.
			int max = ( ( result.length - offset ) > numRows ) ? numRows : ( result.length - offset );
			Transaction[] toRet = new Transaction[ max ];
			System.arraycopy( result, offset, toRet, 0, max );
			return toRet;
		} else {
			if ( offset <= 0 ) {
				return new Transaction[ 0 ];
			}
			if ( offset > result.length ) {
				offset = result.length;
			}
			// Example: 10 transactions, offset 4, numRows 3 gives max = 3, so indices 1 to 3 are
			// copied. An offset above the length is first clamped to the length.
			int max = ( offset > numRows ) ? numRows : offset;
			Transaction[] toRet = new Transaction[ max ];
			System.arraycopy( result, offset - max, toRet, 0, max );
			return toRet;
		}
	}

	public Transaction[] getOfflineTransactionFromRepositoryByParadigmId( String id ) {
		// Always returns an empty array for any id.
		return new Transaction[ 0 ];
	}

	public Map getOnlineCountForTransaction( String[] paradigmId ) {
		// Passes null dimension and value arrays and -1 bounds to the file handler's count.
		return filehandler.countTransactionStatusForParadigms( paradigmId, null, null, -1, -1 );
	}

	public Map getOnlineCountForTransaction( String[] paradigmId, long start, long end ) {
		return filehandler.countTransactionStatusForParadigms( paradigmId, null, null, start, end );
	}

	public Routine[] getRealRoutines( Transaction tran, String routineFilter ) {
		return getAllRealRoutines( tran, routineFilter );
	}

	public Routine[] getRoutines( Transaction _tran, HashMap routinesMap ) {
		return getAllRealRoutines( _tran, null );
	}

	/**
	 * Returns a new set of the status codes defined for the dimension. For example, dimension 3
	 * gives {0, 1, 2}, and an unknown dimension gives an empty set.
	 */
	public HashSet getStatusValuesForDimension( int dimension ) {
		HashSet result = new HashSet();
		HashMap tmp = ( HashMap )statusValues.get( new Integer( dimension ) );
		if ( tmp != null ) {
			result.addAll( tmp.keySet() );
		}
		return result;
	}

	/**
	 * Fills the four caller-supplied maps, keyed by transaction id, for transactions created at or
	 * after start. A start of 0 or less includes every transaction.
	 */
	public void getStautForTransactions( String paradigm, long start, Map topologyMap, Map flowMap, Map timeMap, Map dataMap ) {
		Transaction[] trans = filehandler.getTransactionFromRepositoryByParadigmId( paradigm );
		for ( int j = 0; j < trans.length; j++ ) {
			Transaction t = trans[ j ];
			if ( start <= 0 || t.getCreatedTimeStamp() >= start ) {
				String tId = t.getId();
				HashMap tstatus = t.getStatusMap();
				int value = -1;
				TransactionStatus ts;
				for ( Iterator it1 = tstatus.keySet().iterator(); it1.hasNext(); ) {
					String k = ( String )it1.next();
					ts = ( TransactionStatus )tstatus.get( k );
					value = ( ts == null ) ? -1 : ts.getStatus();
					// Status keys are dimension ids held as strings: "2" goes to time, "1" to
					// topology, "4" to flow and "5" to data. Key "3" (EdgeTime) and any other key
					// are not recorded. A null status is stored as -1.
					if ( k.equals( "2" ) ) {
						timeMap.put( tId, new Integer( value ) );
					} else if ( k.equals( "1" ) ) {
						topologyMap.put( tId, new Integer( value ) );
					} else if ( k.equals( "4" ) ) {
						flowMap.put( tId, new Integer( value ) );
					} else if ( k.equals( "5" ) ) {
						dataMap.put( tId, new Integer( value ) );
					}
				}
			}
		}
	}

	public Transaction[] getTransactionFromRepositoryByStatus( TransactionQuery tranQuery, HashSet statusDimSelected, long timeCreated ) {
		// timeCreated is not passed on; the call delegates to the inherited
		// getTransactionListByStatus with null arguments and false.
		return getTransactionListByStatus( tranQuery, null, null, statusDimSelected, false );
	}

	public Transaction[] getTransactions( Transaction _tran, HashMap subTransMap ) {
		return new Transaction[ 0 ];
	}

	public int getTransactionsCount( TransactionQuery tranQuery, boolean offline ) {
		// The offline flag is ignored; the count is the length of the paradigm's array.
		return filehandler.getTransactionFromRepositoryByParadigmId( tranQuery.getParadigmId() ).length;
	}

	/**
	 * Returns how many transactions lie from the matching id to the end, inclusive. For example, a
	 * match at index 7 of 10 gives 3. Returns 0 when the id is not found.
	 */
	public int getTransactionsCountByParadigmId( String paradigmId, String transactionId, boolean offline ) {
		Transaction[] result = filehandler.getTransactionFromRepositoryByParadigmId( paradigmId );
		for ( int i = 0; i < result.length; i++ ) {
			Transaction t = result[ i ];
			if ( t.getId().equals( transactionId ) ) {
				return result.length - i;
			}
		}
		return 0;
	}

	public Transaction[] loadStatusForTransactions( Transaction[] input ) {
		return input;
	}

	public Comparator getTransactionIdComparator() {
		return transIdComparator;
	}

}
