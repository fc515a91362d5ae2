/*
 * Carries one Serializable value with where it belongs: a parent path, a name, and a flag, false
 * by default, for using the default repository location instead; every field has a plain getter
 * and setter with no checks.
 */
package zalmerio.eye.site;

import java.io.Serializable;

public class SerializedDataRequest {

	protected String dataParentPath;                
	protected boolean useDefaultRepositoryLocation = false; 
	protected String dataName;
	
	protected Serializable data;

	public String getDataParentPath() {
		return dataParentPath;
	}

	public void setDataParentPath(String dataParentPath) {
		this.dataParentPath = dataParentPath;
	}

	public boolean isUseDefaultRepositoryLocation() {
		return useDefaultRepositoryLocation;
	}

	public void setUseDefaultRepositoryLocation(boolean useDefaultRepositoryLocation) {
		this.useDefaultRepositoryLocation = useDefaultRepositoryLocation;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}


}
