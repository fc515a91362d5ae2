/*
 * Loads brain and atomic configuration into this builder's own repository, either from a
 * descriptor file or from a DOM element with an optional log ID mapping. In both cases the atomic
 * configuration manager is created first and then passed to the brain configuration builder.
 * loadTransactionGraph takes a transaction paradigm from the repository, clones its graph and
 * places it in the inherited editing state. Data filters come from the same repository.
 */
package zalmerio.logic.ui.admin;

import java.util.HashMap;
import java.util.List;

import org._3pq.jgrapht.Edge;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import zalmerio.logic.atomic.admin.AtomicConfigurationBuilder;
import zalmerio.logic.atomic.admin.xml.XMLAtomicConfigurationBuilder;
import zalmerio.logic.atomic.data.AtomicConfigurationManager;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.admin.xml.XMLBrainConfigurationBuilder;
import zalmerio.logic.filters.DataFilterManager;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class XMLDescriptorTransactionParadigmBuilder extends UITransactionParadigmBuilder{
	
	/**
	 * Created by the constructor; loadTransactionGraph falls back to the shared getRepository()
	 * only when this is null.
	 */
	protected BrainConfigurationRepository configRep=null;
	protected AtomicConfigurationManager atomicConfMgr;
	protected XMLBrainConfigurationBuilder xmlConfigBuilder;
	protected XMLAtomicConfigurationBuilder atomicConfBuilder;
	protected HashMap atomicDataFiltersMap;
	protected static Logger log=Logger.getLogger(XMLDescriptorTransactionParadigmBuilder.class);
	
	public XMLDescriptorTransactionParadigmBuilder(){
		super();
		configRep=new BrainConfigurationRepository();
		xmlConfigBuilder=new XMLBrainConfigurationBuilder();
	}
	public void loadTransactionGraphFromFile(String descriptorFile){
		atomicConfBuilder=new XMLAtomicConfigurationBuilder(descriptorFile);
		atomicConfMgr=atomicConfBuilder.createAtomicConfiguration();
		// The atomic manager must exist before initBuilders and loadConfiguration, since both of
		// them receive it.
		xmlConfigBuilder.initBuilders(descriptorFile,atomicConfMgr);
		xmlConfigBuilder.loadConfiguration(configRep,atomicConfMgr);
	}
	public void loadConfiguration(Element elem){
		loadConfiguration( elem, null);
	}
	public void loadConfiguration(Element elem,HashMap logIdsMapping){
		atomicConfBuilder=new  XMLAtomicConfigurationBuilder();
		atomicConfMgr=atomicConfBuilder.createAtomicConfiguration(elem, logIdsMapping);
		atomicConfMgr.setConfigurationBuilder( atomicConfBuilder);
		// No file name is passed here, because the configuration is read from elem.
		xmlConfigBuilder.initBuilders(null,atomicConfMgr);
		xmlConfigBuilder.loadConfiguration(configRep,atomicConfMgr,elem);
	}
	
	public void loadTransactionGraph(String transactionParadigmId){
	
		// Previous state is cleared first, so an unknown ID leaves the builder empty.
		clear();
		if(configRep==null)
			configRep=BrainConfigurationRepository.getRepository();
		tran=configRep.getTransactionParadigmById(transactionParadigmId);
		if(tran==null)
			return;
		try{
			// the graph is cloned under a temporary root vertex, which is detached afterwards
			Object root=new Object();
			transactionGraph=configRep.cloneTransactionGraph(tran,root);
			List edges=transactionGraph.outgoingEdgesOf(root);
			// When the root has an outgoing edge, its target is the cloned paradigm; it replaces
			// tran so the builder edits the clone, and the root and its edge are removed. With no
			// edge, tran stays the repository's instance and the root remains in the graph.
			if(edges.size()>0){
				Edge edge=(Edge)edges.get(0);
				tran=(TransactionParadigm)edge.getTarget();
				transactionGraph.removeEdge(edge);
				transactionGraph.removeVertex(root);
			}
			updateBuilderWithGraph();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	protected DataFilterManager getDefaultDataFilterManager(){
		// Filters come from the repository that holds the loaded configuration.
		return getConfigRep().getDataFilterManager();
	}
	public AtomicConfigurationBuilder getAtomicConfBuilder() {
		return atomicConfBuilder;
	}
	public AtomicConfigurationManager getAtomicConfMgr() {
		return atomicConfMgr;
	}
	/**
	 * @return Returns the atomicDataFiltersMap.
	 */
	public HashMap getAtomicDataFiltersMap() {
		return atomicDataFiltersMap;
	}
	/**
	 * @return Returns the configRep.
	 */
	public BrainConfigurationRepository getConfigRep() {
		return configRep;
	}
	/**
	 * @return Returns the xmlConfigBuilder.
	 */
	public XMLBrainConfigurationBuilder getXmlConfigBuilder() {
		return xmlConfigBuilder;
	}
	
}
