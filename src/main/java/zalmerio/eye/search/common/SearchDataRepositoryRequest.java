/*
 * Names one entry in a search data repository by group and key, and carries the data to store.
 * Group and key are fixed at construction; data stays null until setData is called.
 */
package zalmerio.eye.search.common;

import java.io.Serializable;

/**
 * What to load from or store in a search data repository: a group (folder) and a key (name), and
 * the data to store.
 */
public class SearchDataRepositoryRequest {

	protected String group;

	protected String key;

	protected Serializable data;

	public SearchDataRepositoryRequest(String group, String key) {
		this.group = group;
		this.key = key;
	}

	public String getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}
}
