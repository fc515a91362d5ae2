/*
 * Holds string key-value metadata for an atomic model, which can be flattened to one string and
 * rebuilt from it.
 */
package zalmerio.logic.atomic.model;

import java.util.Collection;

/**
 * Properties describing where an atomic model's data came from.
 */
public interface AtomicMetaDataModel {

	public Collection getKeys();

	public String getProperty(String key);

	public void setProperty(String key, String value);

	public String getMetaDataAsString();

	public void initMetaDataFromString(String metaData);
}
