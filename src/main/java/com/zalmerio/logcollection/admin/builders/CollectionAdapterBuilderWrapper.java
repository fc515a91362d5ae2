/*
 * Plain mutable holder: the builder, position and synchronic flag can all be replaced after
 * construction, and none of them is checked.
 */
package com.zalmerio.logcollection.admin.builders;

/**
 * A collection adapter builder with its position in the unit's flow and whether its task runs
 * synchronically. The builder id is the adapter id, or the temporary id given to a new builder.
 */
public class CollectionAdapterBuilderWrapper {

	protected CollectionAdapterBuilder builder;
	/**
	 * Position in the unit's flow; nothing here checks its range or its uniqueness among wrappers.
	 */
	protected int position;
	protected boolean synchronic;

	public CollectionAdapterBuilderWrapper(CollectionAdapterBuilder builder, int position, boolean synchronic) {
		this.builder = builder;
		this.position = position;
		this.synchronic = synchronic;
	}

	public String getBuilderId() {
		// Null when no builder is set, since the id is read from the builder's getCaID.
		return builder != null ? builder.getCaID() : null;
	}

	public CollectionAdapterBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(CollectionAdapterBuilder builder) {
		this.builder = builder;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean isSynchronic() {
		return synchronic;
	}

	public void setSynchronic(boolean synchronic) {
		this.synchronic = synchronic;
	}
}
