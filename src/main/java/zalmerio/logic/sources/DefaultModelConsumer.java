package zalmerio.logic.sources;

import zalmerio.logic.atomic.model.AtomicModel;
import zalmerio.logic.com.CommunicationMessage;
import zalmerio.logic.com.Publisher;

/**
 * Default implementation for <code>ModelListener</code> interface. 
 * Model consumer defines how to consume generic models. This 
 * implementation sends the models that were not already consumed to the publisher.
 */
public class DefaultModelConsumer implements ModelListener {

	protected ModelSampler sampler;
	
	protected Publisher publisher;
	/**
	 * @see zalmerio.logic.sources.ModelListener#dataObjArrived(zalmerio.logic.sources.DataObj, java.lang.String)
	 */
	public void dataObjArrived(DataObj obj, String sourceId){
		// Models are built from each arriving data object, one object at a time, with the shared
		// reactor instance.
		AtomicModelReactor reactor = AtomicModelReactor.getInstance();
		AtomicModel[] models = reactor.buildAtomicModel(obj);
		// A null or empty result means there is nothing to forward, so nothing is published for
		// this object.
		if (models == null || models.length == 0){
			return;
		}
		// Each model is checked on its own, so one object can yield a mix of published and skipped
		// models.
		for (int i=0;i<models.length;i++){
			if(!isModelsAlreadyExists(models[i]))
				publisher.publish(new CommunicationMessage(CommunicationMessage.DATA_TYPE,	models[i]));
		}
	}
	
	/**
	 * The flow check if model was already consumed by system, usually in 
	 * case we imported the log recover from crash in such case he will try
	 * to read data he already read 
	 * 
	 * @param model
	 * @return true if the model was already consumed
	 */
	protected boolean isModelsAlreadyExists(AtomicModel model) {
		return true;
	}

	/**
	 * Returns sampler defined for this model consumer
	 *
	 * @return ModelSampler
	 */
	public ModelSampler getSampler() {
		return sampler;
	}

	/**
	 * Sets the sampler for this model consumer
	 *
	 * @param sampler
	 */
	public void setSampler(ModelSampler sampler) {
		this.sampler = sampler;
	}

	/**
	 * Returns the publisher used for communication between model consumer and other layers
	 * in system
	 *
	 * @return Publisher
	 */
	public Publisher getPublisher() {
		return publisher;
	}

	/**
	 * Sets the publisher used for communication between model consumer and other layers in
	 * system
	 *
	 * @param publisher
	 */
	public void setPublisher(Publisher publisher) {
		this.publisher = publisher;
	}

}
