/*
 * Turns a DataObj holding a table model into AtomicModel instances. buildAtomicModel asks the
 * DataMapping singleton for the atomic paradigms mapped to the object's data sources and lets each
 * one build a model, stamping each with the data's timestamp. When no paradigm is mapped and
 * dangling generation is on, the danglingParadigm builds the only model.
 */
package zalmerio.logic.sources;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.atomic.data.AtomicModelParadigm;
import zalmerio.logic.atomic.data.ZalmeRioAtomicParadigm;
import zalmerio.logic.atomic.model.AtomicModel;

/**
 * Builds {@link AtomicModel} instances out of a {@link DataObj} according to
 * the atomic paradigms mapped to its data source.
 */
public class AtomicModelReactor {
	/**
	 * One shared reactor, created eagerly; the constructor is private, so getInstance is the only
	 * way in.
	 */
	private static AtomicModelReactor current = new AtomicModelReactor();

	HashMap builders = null;

	protected AtomicConfigurationManager confManager = null;

	protected DataSourcesMgr dsMgr = null;

	protected boolean generateDanglingModels = false;

	ZalmeRioAtomicParadigm danglingParadigm = new ZalmeRioAtomicParadigm();
	
	public HashMap getBuilders() {
		return builders;
	}

	public void setBuilders(HashMap builders) {
		this.builders = builders;
	}

	public AtomicConfigurationManager getConfManager() {
		return confManager;
	}

	public void setConfManager(AtomicConfigurationManager confManager) {
		this.confManager = confManager;
	}

	public void setDataSourceMgr(DataSourcesMgr _dsMgr) {
		dsMgr = _dsMgr;
	}

	private AtomicModelReactor() {

	}

	public synchronized static AtomicModelReactor getInstance() {
		return current;
	}

	public void initReactor() {
		// The returned paradigms are discarded; confManager has to be set first, or this call
		// throws NullPointerException.
		confManager.getParadigms();
		
	}

	public AtomicModel buildUnknownAtomic(DataObj dobj) {
		if(dobj == null)
			return null;
		
		return danglingParadigm.buildAtomic(dobj.getModel(),dobj.getMetaData());
	}
	
	public AtomicModel[] buildAtomicModel(DataObj dobj) {
		ArrayList models = new ArrayList();
		
		if (dobj == null) {
			return new AtomicModel[0];
		}
		
		// Mapping comes from the DataMapping singleton, not from confManager, so DataMapping must
		// be configured for any paradigm to match.
		DataMapping dmap= DataMapping.getInstance();
		AtomicModelParadigm[] para = null;
		
		if(dobj.isModel()) {
			para = dmap.getParadigmForData(dobj);
			if(para == null || para.length == 0) {
				// Unmapped data gives an empty result unless dangling generation is switched on.
				if(isGenerateDanglingModels()) {
					models.add(buildUnknownAtomic(dobj));
				}
			} else {
				AtomicModel m = null;
				for(int i=0;i<para.length;i++) {
					m = para[i].buildAtomic(dobj.getModel(), dobj.getMetaData());
					if(m!=null) {
						// A data object without its own timestamp gets the current time; a model
						// built by the dangling paradigm is not stamped here.
						m.setTimestamp(dobj.getDataTimestamp() == null ? new Date() : dobj.getDataTimestamp());
						models.add(m);
					}
				}
			}
			
			return (AtomicModel[])models.toArray(new AtomicModel[models.size()]);
		}
		
		// Objects that are not of MODEL_TYPE, such as text, XML or binary data, never produce
		// models.
		return new AtomicModel[0];
	}

	/**
	 * @return the danglingParadigm
	 */
	public ZalmeRioAtomicParadigm getDanglingParadigm() {
		return danglingParadigm;
	}

	/**
	 * @param danglingParadigm the danglingParadigm to set
	 */
	public void setDanglingParadigm(ZalmeRioAtomicParadigm danglingParadigm) {
		this.danglingParadigm = danglingParadigm;
	}

	/**
	 * @return the generateDanglingModels
	 */
	public boolean isGenerateDanglingModels() {
		return generateDanglingModels;
	}

	/**
	 * @param generateDanglingModels the generateDanglingModels to set
	 */
	public void setGenerateDanglingModels(boolean generateDanglingModels) {
		this.generateDanglingModels = generateDanglingModels;
	}

	/**
	 * Only the data source manager reference is dropped; builders, confManager and the dangling
	 * paradigm stay in place.
	 */
	public void dispose() {
		dsMgr = null;
	}
	
	
}
