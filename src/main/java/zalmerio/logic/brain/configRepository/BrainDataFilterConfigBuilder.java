/*
 * Persistence contract for filter collections: update one, remove one by its id, or describe one
 * inside a given XML document.
 */
package zalmerio.logic.brain.configRepository;

import org.w3c.dom.Document;

import zalmerio.eye.data.filters.FilterCollection;

/**
 * Stores the data filters of the transaction paradigms.
 */
public interface BrainDataFilterConfigBuilder {

	public void updateTransactionFilter(FilterCollection fc);

	public void deleteTransactionFilter(String fcId);

	public Object getTransactionFilterDescriptor(Document doc, FilterCollection fc);
}
