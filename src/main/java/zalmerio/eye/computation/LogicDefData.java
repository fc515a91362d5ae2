/*
 * Pairs a health type with a computation logic, held either as an instance or as a type key
 * resolvable through GlobalComputationManager, and converts it to and from a LogicDef XML element.
 * Around Java serialization, preWriteSerializable drops the instance when a key is present and
 * postReadSerializable looks it up again by that key.
 */
package zalmerio.eye.computation;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class LogicDefData  implements Serializable {

	private static final long serialVersionUID = -4299348764242183123L;
	public static final String LOGIC_DEF_TAG="LogicDef";
	public static final String TYPE_ATT="type";
	public static final String LOGIC_TYPE_ATT="logicType";
	public static final String GLOBAL_HEALTH_TYPE_ATT="global";
	
	
	protected ComputationLogic logic;
	protected String computationLogicType;
	protected String healthType;
	
	public LogicDefData() {
		
	}
	
	
	/**
	 * Derives the type key from the logic, so such an object is later serialized by key rather
	 * than with its logic.
	 */
	public LogicDefData(String healthType, ComputationLogic logic) {
		this.logic = logic;
		this.healthType=healthType;
		this.computationLogicType=logic==null?null:logic.getKey();
	}
	
	
	public LogicDefData(String healthType,String computationLogicType) {
		this.computationLogicType = computationLogicType;
		this.healthType=healthType;
	}
	
	public String getComputationLogicType() {
		return computationLogicType;
	}
	public void setComputationLogicType(String computationLogicType) {
		this.computationLogicType = computationLogicType;
	}
	public ComputationLogic getLogic() {
		return logic;
	}
	public void setLogic(ComputationLogic logic) {
		this.logic = logic;
	}
	
	
	
	/**
	 * Reads the health type ("" when absent) and logic key (null when absent) from attributes, and
	 * builds a logic from the first ComputationLogic child; the key is not taken from that logic.
	 */
	public void setConfiguration(Element elem) {
		if (elem==null) return;
		setHealthType(XMLUtil.getAttribute(elem, TYPE_ATT, ""));
		setComputationLogicType(XMLUtil.getAttribute(elem, LOGIC_TYPE_ATT, null));
		Element e=XMLUtil.getFirstElementByTagName(elem, "ComputationLogic");
		if (e!=null) {
			ComputationLogic l=(ComputationLogic)Configurator.createInstance(e);
			if (l!=null) {
				l.setConfiguration(e);
				setLogic(l);
			}
		}
	}
	
	
	
	/**
	 * Writes the logicType attribute only when a key is set, and nests the logic's own element
	 * when one exists.
	 */
	public Element getConfiguration(Document doc) {
		Element e=doc.createElement(LOGIC_DEF_TAG);
		e.setAttribute(TYPE_ATT, getHealthType());
		if (this.getComputationLogicType()!=null) e.setAttribute(LOGIC_TYPE_ATT, getComputationLogicType());
		if (this.getLogic()!=null) {
			Element elem=getLogic().getConfiguration(doc);
			if (elem!=null) {
				e.appendChild(elem);
			}
		}
		return e;
	}
		

	public String getHealthType() {
		return healthType;
	}

	public void setHealthType(String healthType) {
		this.healthType = healthType;
	}
	
	
	/**
	 * Pre-write serializable: do not write computation logic if it's
	 * part of the default logics list
	 */
	public void preWriteSerializable()
	{
		if (computationLogicType!=null && computationLogicType.length()>0) logic=null;
	}
	
	
	/**
	 * Post-read serializable: set logic according computation logic 
	 * type value
	 */
	public void postReadSerializable()
	{
		if (logic==null) {
			if (computationLogicType!=null && computationLogicType.length()>0) {
				logic=GlobalComputationManager.getInstance().getComputationLogic(computationLogicType);
			}
		}
	}
	
}
