/*
 * Key-value string metadata of a transaction, which can be written out as one string and rebuilt
 * from one.
 */
package zalmerio.logic.transaction.model;

import java.util.Collection;

public interface TransactionMetaData {

	public Collection getKeys();

	public String getProperty(String key);

	public void setProperty(String key, String value);

	public String getMetaDataAsString();

	public void initMetaDataFromString(String metaData);
}
