/*
 * Life-cycle alert tied to a routine logic edge. addData saves the edge id, initDataFromProperties
 * restores it through AlertHelper.getEdge, and setEdge keeps the entity paradigm id equal to the
 * edge's paradigm id. getDataAsProperties adds edge, transaction and atomic keys to the superclass
 * properties.
 */
package zalmerio.logic.alert.types;

import java.util.Properties;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.edge.InnerEdgeParadigm;
import zalmerio.logic.edge.RoutineLogicEdge;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class EdgeTimeAlert extends LifeCycleAlert {
	
	/**
	 * May be null, and every method here checks for that before dereferencing it.
	 */
	protected RoutineLogicEdge edge;

	public EdgeTimeAlert(BrainSessionDataRepository _rep) {
		super(_rep);
		setEntityType("Edge");
	}
	
	public EdgeTimeAlert() {
		setEntityType("Edge");
	}
	
	public String getShowType() {
		return "Edge Life Cycle";
	}
	
	public Properties getDataAsProperties() {
		Properties prop = super.getDataAsProperties();
		
		AlertHelper.updateProperiesWithEdge(prop, edge, this.getBrainDataSesRep());
		
		return prop;
	}
	
	protected void addData(Properties prop){
		super.addData(prop);
		
		// With no edge, an empty string is saved rather than leaving the key out.
		this.addData(prop, AlertHelper.EDGE_ID_DATA, (edge == null) ? "" : edge.getId());
	}
	
	protected void initDataFromProperties(Properties	prop){
		super.initDataFromProperties(prop);
		
		// A missing key gives a null id, so getEdge returns null and the edge is cleared. The
		// entity paradigm id is left as it was, because setEdge updates it only for a non-null
		// edge.
		String id = this.getDataProperty(prop, AlertHelper.EDGE_ID_DATA, null);
		
		this.setEdge(AlertHelper.getEdge(id, this.getBrainDataSesRep()));
	}

	public String toString() {
		if(edge == null)
			return "Life cycle alert on edge (N/A)";
		
		InnerEdgeParadigm paradigm = edge.getParadigm();
		
		String edgeName = (paradigm == null) ? edge.getParadigmId() : paradigm.getName();
		
		String edgeId = edge.getId();
		
		
		Transaction tran = edge.getTransaction();
		
		// A blank application name becomes "", so the label reads like ":t7" when only the
		// transaction id is known.
		String name = (tran == null) ? null : tran.getApplicationName();
		if (name == null || name.trim().length() == 0)
			name = "";
		
		if (tran != null)
			name += ":" + tran.getId();
		
		// The transaction paradigm is looked up by the alert's entity paradigm id. When nothing is
		// found, that id itself is shown as the name.
		TransactionParadigm tranParadigm = BrainConfigurationRepository
		.getRepository().getTransactionParadigmById(this.getEntityParadigmId());
		
		String tranName = tranParadigm == null? this.getEntityParadigmId() : tranParadigm.getName();
		
		return "Life cycle alert on edge - "+edgeName + " ("+edgeId+") "+" from transaction - "+tranName+" ("+name+")";
	}

	
	public RoutineLogicEdge getEdge() {
		return edge;
	}

	/**
	 * Passing null clears the edge but does not reset the entity paradigm id.
	 */
	public void setEdge(RoutineLogicEdge edge) {
		this.edge = edge;
		
		if(edge != null)
			this.setEntityParadigmId(edge.getParadigmId());
	}

}
