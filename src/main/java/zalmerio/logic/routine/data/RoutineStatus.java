/*
 * Routine status whose equals overload, taking a RoutineStatus rather than Object, matches on the
 * int status value and rejects null.
 */
package zalmerio.logic.routine.data;

import zalmerio.logic.status.Status;

public class RoutineStatus extends Status {
	
	final static long serialVersionUID = 8805216132000373233L;

	public RoutineStatus(){
		
	}
	
	public RoutineStatus(int status){
		super( status );
	}
	
	public boolean equals( RoutineStatus _status ){
		
		if( _status == null )
			return false;
		
		if( status == _status.getStatus() )
			return true;
		
		return false;
	}
}
