/*
 * Base class of the jump-to builders. A subclass reads the stored user value only when
 * getDataReference is called and turns it into a DataReference, or into null when the value cannot
 * be used. The visible flag and the value are plain state shared by every subclass.
 */
package zalmerio.eye.data.source;

import java.io.Serializable;

/**
 * Builds a <code>DataReference</code> from a value the user gives (a line number, a file name...),
 * so the user can jump to a position of a data source.
 */
public abstract class DataReferenceBuilder implements Serializable {
	private static final long serialVersionUID = -3319170433474858431L;

	/** whether the builder is offered to the user */
	protected boolean visible = true;
	/** the value the reference is built from */
	protected String value;

	/**
	 * @return the reference for the current value, or null if none can be built
	 */
	public abstract DataReference getDataReference();

	/**
	 * @return the title of the value this builder asks for
	 */
	public abstract String getTitle();

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getValue() {
		return value;
	}

	/**
	 * No check is done here, so an invalid value only shows up as a null reference later.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
