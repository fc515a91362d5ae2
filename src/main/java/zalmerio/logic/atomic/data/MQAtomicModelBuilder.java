/*
 * Turns each MQ message into atomic models. It asks the data mapping which data source ids the
 * message belongs to and runs the matching per-source builders on the message element. A message
 * is cleared from the source only in commit, not when it is read.
 */
package zalmerio.logic.atomic.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.w3c.dom.Element;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.atomic.model.AtomicModelBuilder;
import zalmerio.logic.data.mapping.mq.MQDataSource;
import zalmerio.logic.data.mapping.mq.MQXMLLinearDataMapping;

/**
 * MQ atomic model builder
 */
public class MQAtomicModelBuilder implements  AtomicModelBuilder {
	MQDataSource source;
	MQXMLLinearDataMapping mapping;
	HashMap builders;
	
	
	/**
	 * _builders maps a data source id to its ZalmeRioAtomicModelBuilder, or to null.
	 */
	public MQAtomicModelBuilder(MQDataSource source,MQXMLLinearDataMapping mapping, HashMap _builders) {
		this.source = source;
		this.mapping = mapping;
		this.builders = _builders;
		
	}
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#buildNextAtomicModel()
	 */
	public AtomicModel[] buildNextAtomicModel() {
		
		source.getNextMessageUserData();
		
		Element elem = source.getMessageAsElement();
		
		Properties prop = source.getMessageMetadata();
	
		// Null means there is no message; a message whose ids match no builder gives an empty
		// array instead.
		if(elem==null){
			return null;
		}
	    
		String[] ids = mapping.getDataSources(elem,prop);
		ZalmeRioAtomicModelBuilder builder = null;
	
		AtomicModel[] models = null;
		
		ArrayList list = new ArrayList();
		
		for(int i=0;i<ids.length;i++){
			
			builder = (ZalmeRioAtomicModelBuilder)builders.get(ids[i]);
			if(builder==null){
				continue;
			}
			
		// Each id gets its own DefaultMetaData, but setProperties shares the one Properties object
		// of the message among all of them.
		DefaultMetaData metaData = new DefaultMetaData();
		if(prop!=null){
			metaData.setProperties(prop);
		}
			
		// This overload returns an empty array rather than null, so the loop below needs no null
		// check.
		models = builder.buildNextAtomicModel(elem,metaData);
			for(int j=0;j<models.length;j++){
				list.add(models[j]);
			}
		
		}
		
		return (AtomicModel[])list.toArray(new AtomicModel[list.size()]);
		}
	
	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#commit()
	 */
	public void commit() {
		source.clearLastFromMQ();
		
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#interrupt()
	 */
	public void interrupt() {
		
	}

	/* (non-Javadoc)
	 * @see zalmerio.logic.atomic.model.AtomicModelBuilder#init()
	 */
	public void init() {
		}

}
