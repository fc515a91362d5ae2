/*
 * Turns the value the user typed into a FileDataReference that names only a line number, with the
 * pointer left at -1. The builder gives null when line counting is off, or when the value is
 * missing, is not an integer or is not positive.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

/**
 * Builds a reference to a line of a file: the value is the line number (1 based).
 * Lines can only be reached when the file data source counts them (updateLines).
 */
public class FileDataReferenceBuilder extends DataReferenceBuilder {
	private static final long serialVersionUID = 2817146093364620129L;

	protected boolean updateLines = true;

	public DataReference getDataReference() {
		if (!updateLines || value == null)
			return null;
		int line;
		try {
			line = Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (line <= 0)
			return null;
		// no pointer: FileDataSource.goToByRef seeks by the line number
		FileDataReference ref = new FileDataReference();
		ref.setPointer(-1);
		ref.setLineNumber(line);
		return ref;
	}

	public String getTitle() {
		return "Line Number";
	}

	public boolean isUpdateLines() {
		return updateLines;
	}

	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
	}
}
