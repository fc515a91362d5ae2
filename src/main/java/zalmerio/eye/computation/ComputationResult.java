package zalmerio.eye.computation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Represent common data for any computation result
 * 
 * 
 */
public class ComputationResult  extends Configurator implements Serializable, Cloneable 
{
	/**
	 * Tag for configuration parsing
	 */
	public static final String COMPUTATION_RESULT_TAG = "ComputationResult";
	/**
	 * Tag for configuration parsing
	 */
	public static final String WEIGHT_ATT = "weight";
	/**
	 * Tag for configuration parsing
	 */
	public static final String START_TIME_ATT = "startTime";
	/**
	 * Tag for configuration parsing
	 */
	public static final String END_TIME_ATT = "endTime";
	/**
	 * Tag for configuration parsing
	 */
	public static final String ID_ATT = "id";
	/**
	 * Tag for configuration parsing
	 */
	public static final String TYPE_ATT = "type";
	/**
	 * Tag for configuration parsing
	 */
	public static final String LOGIC_TYPE_ATT = "logicType";
	/**
	 * Tag for configuration parsing
	 */
	public static final String SAVED_DATA_ONLY_ATT = "savedDataOnly";
	
	
	/**
	 * Serialization id.
	 */
	static final long serialVersionUID = -3786407650316225923L;
	
	/**
	 * Result weight [-1..+x]
	 */
	protected double weight = -1;
	/**
	 * Start time for collected data.
	 */
	protected long startTime = 0;
	
	/**
	 * End time for collected data.
	 */
	protected long endTime = 0;
	
	/**
	 * Unique Id for result
	 */
	protected String id = "";
	/**
	 * Unique type of the result.
	 */
	protected String type;
	/**
	 * Logic for weight computation.
	 */
	protected ComputationLogic logic;
	/**
	 * Computation logic type for getting from GlobalComputationManager
	 */
	protected String computationLogicType;
	
	/**
	 * If used only saved data
	 */
	protected boolean savedDataOnly = false;
	
	/**
	 * Static logger
	 */
	protected static final Logger log = Logger.getLogger(ComputationResults.class);
	
	
	/**
	 * Returns result weight.
	 * @return
	 */
	public double getWeight() {
		return weight;
	}
	/**
	 * Sets result weight
	 * 
	 * @param weight
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}
	/**
	 * Returns unique Id of the result.
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}
	/**
	 * Sets unique id of the result.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Sets result type.
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Returns result type.
	 * 
	 * @return
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Reset saved data to the default state.
	 */
	public void resetData() {
		 // -1 is the "no weight" value. It matches the field default and the fallback in
		 // updateData.
		 weight = -1;
	}
	/**
	 * Recomputes saved data.
	 */
	public void updateData() {
		// The logic is looked up by computationLogicType only while no logic object is held. The
		// first successful lookup is cached in the field. If the type is empty or unknown, logic
		// stays null and the weight becomes -1.
		if(logic == null) {
			if(computationLogicType != null && computationLogicType.length() >0) {
				logic = GlobalComputationManager.getInstance().getComputationLogic(computationLogicType);
			}
		}
		if(logic != null) {
			setWeight(logic.computeWeight(this));
		} else {
			setWeight(-1);
		}
	}
	/**
	 * Gets logic for computation
	 * @return
	 */
	public String getComputationLogicType() {
		return computationLogicType;
	}
	/**
	 * Sets logic for computation.
	 * @param computationLogicType
	 */
	public void setComputationLogicType(String computationLogicType) {
		this.computationLogicType = computationLogicType;
	}
	/**
	 * Gets logic for computation
	 * @return
	 */
	public ComputationLogic getLogic() {
		return logic;
	}
	/**
	 * Sets logic for computation
	 * @param logic
	 */
	public void setLogic(ComputationLogic logic) {
		// A non-null logic replaces computationLogicType with its key. Passing null leaves the
		// type name in place, so updateData can resolve it again.
		this.logic = logic;
		if(logic != null) {
			this.computationLogicType = logic.getKey();
		}
	}
	
	/**
	 * This is a shallow copy, so the clone shares the same logic object. If cloning fails, the
	 * error is logged and null is returned.
	 */
	public Object clone() {
		ComputationResult result = null;
		try {
			result = (ComputationResult) super.clone();
		} catch(Exception e) {
			log.error("Failed to clone computation result",e);
		}
		return result;
	}
	/**
	 * Each given result is merged into a clone of this one, and this result itself is left
	 * unchanged. The clone's final weight is whatever updateData computes afterwards.
	 */
	public ComputationResult mergeResults(ComputationResult[] results) {
		ComputationResult result = (ComputationResult) clone();
		for(int i=0; i < results.length; i++) {
			addMergeData(result, results[i]);
		}
		result.updateData();
		return result;
	}
	/**
	 * This uses this.logic, not the logic held by result. When it is null, the weight of result is
	 * left as it is. Otherwise result and mergeResult are scored together as one
	 * MultiComputationResult, and result carries the running weight into the next merge.
	 */
	protected void addMergeData(ComputationResult result, ComputationResult mergeResult) {
		if(logic != null) {
			MultiComputationResult multi = new MultiComputationResult();
			multi.addResult(result);
			multi.addResult(mergeResult);
			double w = this.logic.computeWeight(multi);
			result.setWeight(w);
		}
	}
	/**
	 * The logic reference is dropped only when a type name exists, since updateData can look it up
	 * again by that name. A logic with no type name is kept so it is written with the object.
	 */
	public void preWriteSerializable() {
		if(computationLogicType != null && computationLogicType.length() >0) {
			logic = null;
		}
	}
	public void postReadSerializable() {
		
	}
	/**
	 * Set common parameters for computation result
	 */
	public void setConfiguration(Element elem) {
		// A null element leaves every field unchanged.
		if(elem == null) return;
		super.setConfiguration(elem);
		
		setId(XMLUtil.getAttribute(elem,ID_ATT, ""));
		setType(XMLUtil.getAttribute(elem,TYPE_ATT,""));
		setStartTime(XMLUtil.getAttribute(elem, START_TIME_ATT, 0L));
		setEndTime(XMLUtil.getAttribute(elem,END_TIME_ATT, 0L));
		// A missing weight reads as 0.0, not the -1 default of the field.
		setWeight(XMLUtil.getAttribute(elem, WEIGHT_ATT , 0.0D));
		
		// A missing attribute reads as true, even though the field starts as false.
		setSavedDataOnly(XMLUtil.getAttribute(elem,SAVED_DATA_ONLY_ATT,true));
		setComputationLogicType(XMLUtil.getAttribute(elem,LOGIC_TYPE_ATT, (String) null ));
		
		// An embedded logic is applied after the logicType attribute. Through setLogic its key
		// replaces that attribute's value.
		Element e = XMLUtil.getFirstElementByTagName(elem, "ComputationLogic");
		if(e != null) {
			ComputationLogic l = (ComputationLogic) Configurator.createInstance(e);
			if(l != null) {
				l.setConfiguration(e);
				setLogic(l);
			}
		}
		
	}
	/**
	 * Create XML for computation result
	 */
	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		
		e.setAttribute(ID_ATT, getId());
		e.setAttribute(TYPE_ATT, getType());
		e.setAttribute(START_TIME_ATT, String.valueOf(getStartTime()));
		e.setAttribute(END_TIME_ATT, String.valueOf(getEndTime()));
		e.setAttribute(WEIGHT_ATT, String.valueOf(getWeight()));
		e.setAttribute(SAVED_DATA_ONLY_ATT, String.valueOf(isSavedDataOnly()));
		
		// Logic data is written only when savedDataOnly is false. The full logic element is
		// embedded only when there is no type name to resolve it by.
		if(!isSavedDataOnly()){
			if(getComputationLogicType() != null) e.setAttribute(LOGIC_TYPE_ATT, getComputationLogicType());
			if(getLogic() != null && (getComputationLogicType() == null || getComputationLogicType().length() == 0)) {
				Element elem = getLogic().getConfiguration(doc);
				if(elem != null) e.appendChild(elem);
			}
		}
		ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
		// This is a readable debug attribute in the default time zone, shaped like
		// "05.03.2010.Fri:14:20:00-05.03.2010.Fri:15:20:00".
		if(computeConf.isDebug()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy.E:HH:mm:ss");
			String from = sdf.format(new Date(getStartTime()));
			String to = sdf.format(new Date(getEndTime()));
			e.setAttribute("fromTo", from+"-"+to);
		}
		return e;
	}
	/**
	 * Returns gathering data end time.
	 * @return
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 *  Sets data gathering end time.
	 * @param endTime
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * Returns data gathering start time.
	 * @return
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * Sets data gathering start time.
	 * @param startTime
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public String getTagName() {
		return COMPUTATION_RESULT_TAG;
	}
	
	/**
	 * For example, type "risk" and id "a1" give "risk_a1". A null type gives just "a1", and an
	 * empty type gives "_a1".
	 */
	public String getUniqueId() {
		StringBuffer buffer = new StringBuffer();
		if(getType() != null) {
			buffer.append(getType() );
			buffer.append("_");
		}
		buffer.append(getId());
		return buffer.toString();
	}
	public boolean isSavedDataOnly() {
		return savedDataOnly;
	}
	public void setSavedDataOnly(boolean savedDataOnly) {
		this.savedDataOnly = savedDataOnly;
	}
	public String toString() {
		return type + " reesult for "+id +" = [weight="+weight+"]";
	}
}
