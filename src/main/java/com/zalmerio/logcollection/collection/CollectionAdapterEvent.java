/*
 * Mutable carrier of a type string and a result; both stay null until set, and nothing here checks
 * the type against a fixed list.
 */
package com.zalmerio.logcollection.collection;

/**
 * Event sent by an adapter to its listeners, for example "FINISH" with the adapter's result.
 */
public class CollectionAdapterEvent {

	protected String type;
	protected CollectionAdapterResult result;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CollectionAdapterResult getResult() {
		return result;
	}

	public void setResult(CollectionAdapterResult result) {
		this.result = result;
	}
}
