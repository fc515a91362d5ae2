/*
 * Names a unit of source data by id, paradigm id, data reference and timestamp, and carries its
 * data model, metadata and a count of references.
 */
package zalmerio.logic.atomic.model;

import java.util.Date;

/**
 * One unit of data taken from a data source (a log record, a queue message) and matched to an
 * atomic paradigm. Routines hold it by reference; the count of references tells when it may be
 * dropped.
 */
public interface AtomicModel {

	public String getId();

	public void setId(String id);

	public String getAtomicParadigmId();

	public void setAtomicParadigmId(String paradigmId);

	public AtomicDataModel getDataModel();

	public void setDataModel(AtomicDataModel model);

	public AtomicMetaDataModel getMetaData();

	public void setAtomicMetaData(AtomicMetaDataModel metaData);

	public String getDataRef();

	public void setDataRef(String dataRef);

	public Date getTimestamp();

	public void setTimestamp(Date timestamp);

	/**
	 * These two calls raise and lower the count that getNumOfRefrences reports.
	 */
	public void addReference();

	public void removeReference();

	public int getNumOfRefrences();
}
