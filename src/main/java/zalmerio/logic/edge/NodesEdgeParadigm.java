package zalmerio.logic.edge;

import java.util.HashMap;

import zalmerio.logic.common.ModelParadigm;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.ParadigmLisenersHandler;

/**
 * This abstract class represent the template (paradigm) for the
 * connections between two Nodes in the model
 */
public abstract class NodesEdgeParadigm extends EdgeParadigm
{
	
	
	public abstract NodeModelParadigm getSourceParadigm ();
	public abstract NodeModelParadigm getTargetParadigm ();
	
	public abstract void setSourceParadigm (NodeModelParadigm sourceParadigm);
	public abstract void setTargetParadigm (NodeModelParadigm targetParadigm);
	
	
	/**
	 * an empty ctor
	 */
	public NodesEdgeParadigm () {}
	
	/**
	 * ctor with type
	 */
	public NodesEdgeParadigm (String type) {
		setType (type);
	}
	
	
	public String getType () {
		return type;
	}
	
	public void setType (String type) {
		this.type = type;
	}
	
	/**
	 * holds some data to put on the paint component 
	 * this is for for set and get only
	 */
	public Object getFromUIData (Object key) {
		return uiData.get (key);
	}
	
	/**
	 * holds some data to put on the paint component 
	 * this is for for set and get only
	 */
	public void putInUIData (Object key, Object value) {
		uiData.put (key, value);
	}
	
	
	
	public Object getSource() {
		return getSourceParadigm ();
	}
	public Object getTarget() {
		return getTargetParadigm ();
	}	
	
	
	
	// event types: 1 - created, 2 - changed, 3 - deleted
	public void fireParadigmCreated () {
		listenersHandler.fireParadigmChanged (this, 1, null);
	}
	
	public void fireParadigmDeleted () {
		listenersHandler.fireParadigmChanged (this, 3, null);
	}
	
	/**
	 * oldParadigm carries the state before the change; created and deleted events pass null.
	 */
	public void fireParadigmChanged (ModelParadigm oldParadigm) {
		listenersHandler.fireParadigmChanged (this, 2, oldParadigm);
	}
	
	public static ParadigmLisenersHandler getListenersHandler () {
		return listenersHandler;
	}
	
	
	/**
	 * Returns null for a null, empty or unknown type. The three inner types share
	 * InnerEdgeParadigm and are told apart by the type string it keeps; tranToSubTran also keeps
	 * its type.
	 */
	public static NodesEdgeParadigm getTranEdgeParadigmByType (String type) {
		if (type == null || type.length () == 0) {return null;}
		
		if (type.equals ("tranToRoutine")) {
			return new TranToRoutineEdgeParadigm ();
		} else if (type.equals ("tranToSubTran")) {
			return new StartEdgeParadigm (type);
		} else if (type.equals ("routineToRoutine")) {
			return new RoutineEdgeParadigm ();
		} else if (type.equals ("routineToSubTran") ||
				type.equals ("subTranToSubTran") || 
				type.equals ("subTranToRoutine")) {
			
			return new InnerEdgeParadigm (type);
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Static, so one handler serves every edge paradigm; its listeners see events from all
	 * instances.
	 */
	protected static ParadigmLisenersHandler listenersHandler = new ParadigmLisenersHandler ();
	
	protected UIData uiData = new UIData ();
	protected String type;
	
	

	/**
	 * holds some data to put on the paint component 
	 * this is for for set and get only
	 */
	public class UIData {
		
		/**
		 * put object in hashMap
		 */
		public void put (Object key, Object value) {
			data.put (key, value);
		}
		
		/**
		 * get object from hashMap
		 */
		public Object get (Object key) {
			return data.get (key);
		}
		
		
		private HashMap data = new HashMap (); 
		
		
		public static final String AVERAGE_TIME = "averageTime"; 
	}
	
	
}
