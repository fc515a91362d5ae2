/*
 * Routine placeholder whose text form shows "Dummy" and its key in parentheses.
 */
package zalmerio.logic.routine.data;

public class DummyRoutine extends Routine{

	final static long serialVersionUID = 6361301926159390888L;

	public String toString(){
		return new StringBuilder("Dummy (").append( getKey() ).append( ")" ).toString();
	}
	
}
