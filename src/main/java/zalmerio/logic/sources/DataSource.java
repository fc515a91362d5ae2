/*
 * Abstract holder for one data source: an id, name, type, description and a short lifecycle state,
 * plus the producers and samplers bound to it, each keyed by its own id. Subclasses supply the
 * hooks that initialize and register producers and samplers. clone gives the copy its own maps
 * that hold the same producer and sampler objects, so adding one to a copy does not change the
 * original.
 */
package zalmerio.logic.sources;

import java.util.Collection;
import java.util.HashMap;

/**
 * Groups the {@link DataModelProducer} and {@link ModelSampler} instances
 * that share a common data source.
 */
public abstract class DataSource implements Cloneable {	
	/**
	 * Lifecycle values for state; they are public static but not final, so code may reassign them.
	 */
	public static short NO_INIT_STATE = 0;
	public static short INIT_STATE = 1;
	public static short RUN_STATE  = 2;
	public static short PAUSE_STATE = 3;
	public static short STOP_STATE = 4;
	public static short CLOSED_STATE = 5;
	
	protected String name;
	protected String id;	
	protected String type;
	
	protected String description;	
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Subclasses implement these hooks; the boolean result reports whether the step succeeded.
	 */
	public abstract boolean initProducerssOnSource();
	public abstract boolean initSamplersOnSource();
	
	public abstract boolean registerProducersOnSource();
	public abstract boolean registerSamplersOnSource();
	
	/**
	 * A internal state for data source life cycle managment.
	 */
	protected short state = NO_INIT_STATE;
	
	protected HashMap samplersMap = new HashMap();	
	protected HashMap producersMap = new HashMap();	
	public void addProducer(DataModelProducer dmp) {
		if(dmp == null)
			return;
		
		// Producers are keyed by getId, so a second producer with the same id replaces the first.
		producersMap.put(dmp.getId(),dmp);
	}
	
	public void addSampler(ModelSampler msp) {
		if(msp == null)
			return;
		
		// As with producers, a sampler whose id is already present overwrites the earlier entry.
		samplersMap.put(msp.getId(),msp);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public short getState() {
		return state;
	}
	public void setState(short state) {
		this.state = state;
	}
	
	public ModelSampler getDataSamplerById(String id) {
		// A null id is answered with null before the map is consulted.
		if(id == null)
			return null;
		
		return (ModelSampler) samplersMap.get(id);
	}
	
	public DataModelProducer getDataProducerById(String id) {
		if(id == null)
			return null;
		
		return (DataModelProducer) producersMap.get(id);		
	}
	
	public ModelSampler[] getAllModelSamplers() {
		Collection col = samplersMap.values();
		// The array follows HashMap iteration order, which is not insertion order and may differ
		// between calls after changes.
		return (ModelSampler[]) col.toArray(new ModelSampler[col.size()]);
	}
	
	public DataModelProducer[] getAllModelProducers() {
		Collection col = producersMap.values();
		return (DataModelProducer[]) col.toArray(new DataModelProducer[col.size()]);
	}
	
	 public Object clone() throws CloneNotSupportedException {
		 DataSource ds = (DataSource) super.clone();
		 // Only the maps are copied; the clone keeps the same sampler and producer instances as
		 // the original.
		 ds.samplersMap = (HashMap) samplersMap.clone();
		 ds.producersMap = (HashMap) producersMap.clone();
		return ds;
	 }
}
