/*
 * Reads the StatisticsComputationLogic entries under the "ComputationLogics" element of the
 * analyzer configuration. Configurator creates each one, it is configured from its own element,
 * and it is indexed by id so the column statistics analyzer can look up the ids named on its
 * fields.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class ColumnStatisticsAnalyzerConfiguration extends AnalyzerConfiguration{
	
	protected HashMap statisticsComputationLogics = new HashMap();

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		
		Element computationLogicsElem = XMLUtil.getElementByTagName(elem, "ComputationLogics");
		if (computationLogicsElem != null){
			Object object = null;
			StatisticsComputationLogic conf = null;
			
			List lst = XMLUtil.getChildsElementsByTagName(computationLogicsElem,"StatisticsComputationLogic");
			Element confElem = null;
			// A missing list gives no logics, and elements that Configurator cannot instantiate
			// are skipped. If two logics share an id, the later one replaces the earlier.
			for (int i=0;lst != null && i<lst.size();i++){
				confElem = (Element)lst.get(i);
				object = Configurator.createInstance(confElem);
				
				if (object != null){
					conf = (StatisticsComputationLogic)object;
					conf.setConfiguration(confElem);
					
					statisticsComputationLogics.put(conf.getId(), conf);
				}
			}
		}
	}
	
	
	/**
	 * Returned in the hash map's iteration order, not in the order of the configuration.
	 */
	public StatisticsComputationLogic[] getStatisticsComputationLogics(){
		return (StatisticsComputationLogic[])statisticsComputationLogics.values().toArray(
				new StatisticsComputationLogic[statisticsComputationLogics.size()]);
	}
	
	/**
	 * Returns null for an id that was never configured.
	 */
	public StatisticsComputationLogic getStatisticsCompuationLogicByid(String id){
		return (StatisticsComputationLogic)statisticsComputationLogics.get(id);
	}
	
	

}
