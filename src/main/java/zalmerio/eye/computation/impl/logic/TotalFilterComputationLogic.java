/*
 * Weights a total-count result by testing its total against the amount in a filter definition
 * unit. It returns the unit's weight when the test holds and -1 otherwise. The unit is read from
 * and written to XML configuration, and a static factory reuses any logic already registered under
 * "total_" plus the unit key.
 */
package zalmerio.eye.computation.impl.logic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationLogic;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.GlobalComputationManager;
import zalmerio.eye.computation.impl.FilterComputationDefUnit;
import zalmerio.eye.computation.impl.TotalComputationResult;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class TotalFilterComputationLogic extends ComputationLogic {

	static final long serialVersionUID=4846869541721383913L;
	protected FilterComputationDefUnit defUnit;
	public TotalFilterComputationLogic()
	{
		
	}
	/**
	 * Returns null when there is no unit, so such a logic has no key.
	 */
	public String getKey() {
		if(defUnit!=null)
		return "total_"+defUnit.getKey();
		return null;
	}

	/**
	 * For example, MORE_THAN_TYPE with amount 10 and weight 5 gives 5 for total 12 and -1 for
	 * total 10. A negative unit weight or a non-total result also gives -1.
	 */
	public double computeWeight(ComputationResult result) {
	if(result!=null&&result instanceof TotalComputationResult)
	{
		TotalComputationResult totalResult=(TotalComputationResult)result;
		long total=totalResult.getTotal();
		if(defUnit!=null)
		{
		if(defUnit!=null&&defUnit.getWeight()>=0)
		{
			int amount=defUnit.getAmount();
		// amount types: 1 greater than, 2 less than, 3 equal, 4 not equal
		switch(defUnit.getAmountType())
		{
		case FilterComputationDefUnit.MORE_THAN_TYPE	: if(total>amount)return defUnit.getWeight(); break;
		case FilterComputationDefUnit.LESS_THAN_TYPE	: if(total<amount)return defUnit.getWeight(); break;
		case FilterComputationDefUnit.EQUALS_TYPE	: if(total==amount)return defUnit.getWeight(); break;
		case FilterComputationDefUnit.NOT_EQUALS_TYPE	: if(total!=amount)return defUnit.getWeight(); break;		
		}
		
		}
		}
	}
	return -1;
	}
	public FilterComputationDefUnit getDefUnit() {
		return defUnit;
	}
	public void setDefUnit(FilterComputationDefUnit defUnit) {
		this.defUnit = defUnit;
	}
	public Element getConfiguration(Document doc) {
		Element elem=super.getConfiguration(doc);
		if(defUnit!=null)
		{
			Element e=defUnit.getConfiguration(doc);
			if(e!=null)
			{
				elem.appendChild(e);
			}
		}
		return elem;
	}
	public void setConfiguration(Element elem) {
	
		super.setConfiguration(elem);
		// Only the first ComputationDef child is used; the instance that
		// Configurator.createInstance builds from it must be a FilterComputationDefUnit.
		Element e=XMLUtil.getFirstElementByTagName(elem,"ComputationDef");
		if(e!=null)
		{
			FilterComputationDefUnit def=(FilterComputationDefUnit)Configurator.createInstance(e);
			if(def!=null)
			{
				def.setConfiguration(e);
				setDefUnit(def);
			}
		}
	}
	
	
	public static ComputationLogic createTotalFilterComputationLogic(FilterComputationDefUnit defUnit)
	{
		String logicTypeName="total_"+defUnit.getKey();
		// A registered logic is returned as is, without the passed unit, and a newly built one is
		// not registered here. defUnit must be non-null, since its key is read first.
		ComputationLogic logic=GlobalComputationManager.getInstance().getComputationLogic(logicTypeName);
		if(logic==null)
		{
				TotalFilterComputationLogic totalLogic=new TotalFilterComputationLogic();
				totalLogic.setDefUnit(defUnit);
				logic=totalLogic;
		}
		return logic;
	}
	

}
