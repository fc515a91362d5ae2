/*
 * Maps search data requests to entries in the serialized data store under a base directory, with
 * an optional group naming a subdirectory and the key naming the entry. A write-only flag makes
 * loads return null, while stores still go through.
 */
package zalmerio.eye.search.common;

import java.io.File;
import java.io.Serializable;

import zalmerio.eye.site.SerializedDataRepository;
import zalmerio.eye.site.SerializedDataRequest;

public class SearchDataRepository {
	protected File path;
	protected boolean writeOnly = false;
	
	public SearchDataRepository(File path) {
		this.path = path;
	}
	
	public Serializable loadData(SearchDataRepositoryRequest request) {
		if (isWriteOnly()) {
			return null;
		}
		else {
			return loadData0(request);
		}
	}
	
	/**
	 * Skips the write-only check. A null or empty group uses the base directory itself; group "g"
	 * uses base/g, passed on as an absolute path.
	 */
	public Serializable loadData0(SearchDataRepositoryRequest request) {
		SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
		SerializedDataRequest serDataRequest = new SerializedDataRequest();
		File groupPath = path;

		String group = request.getGroup();
		if (group != null && group.length() > 0) {
			groupPath = new File(path, group); 
		}

		serDataRequest.setDataParentPath(groupPath.getAbsolutePath());
		serDataRequest.setDataName(request.getKey());
		
		return serRepository.load(serDataRequest);
	}
	
	/**
	 * Not affected by writeOnly; the result is whatever the serialized store reports.
	 */
	public boolean storeData(SearchDataRepositoryRequest request) {
		SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
		SerializedDataRequest serDataRequest = new SerializedDataRequest();
		File groupPath = path;
		
		String group = request.getGroup();
		if (group != null && group.length() > 0) {
			groupPath = new File(path, group); 
		}
		
		serDataRequest.setDataParentPath(groupPath.getAbsolutePath());
		serDataRequest.setDataName(request.getKey());
		serDataRequest.setData(request.getData());
		
		return serRepository.store(serDataRequest);
	}

	public boolean isWriteOnly() {
		return writeOnly;
	}

	public void setWriteOnly(boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

}
