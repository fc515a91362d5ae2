/*
 * A plain holder for one source's description. It is filled through the setters and read back
 * through the getters. It does no checking or copying, so any array or object passed in is shared
 * with the caller.
 */
package zalmerio.eye.admin.builders;

import zalmerio.eye.data.masks.MaskColumn;

/**
 * One source of a log built from several sources (for example one pattern of a multi-pattern
 * log): its id (which merge descriptors are keyed by), display name, columns and the object it
 * comes from.
 */
public class BuilderSourceInfo {

	protected String sourceId;
	protected String sourceName;
	/**
	 * Starts as an empty array, so a source with no columns reports length zero. setColumns can
	 * still store null here.
	 */
	protected MaskColumn[] columns = new MaskColumn[0];
	protected Object source;

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public MaskColumn[] getColumns() {
		return columns;
	}

	public void setColumns(MaskColumn[] columns) {
		this.columns = columns;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}
}
