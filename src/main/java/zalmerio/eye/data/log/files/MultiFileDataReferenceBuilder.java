/*
 * Maps a file key typed by the user to a MultiFilesDataReference. The key's index in keys selects
 * the builder at the same index in builders, and that builder gives the place inside the file.
 * keys and builders are parallel arrays, set together by setDataReferences, so they must have the
 * same length. An unknown key gives null, and a missing or empty inner result falls back to the
 * start of the file.
 */
package zalmerio.eye.data.log.files;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;

/**
 * Builds a reference to a file of a multi files data source: the value is the file key, and
 * the file's own builder (if any) gives the position inside it.
 */
public class MultiFileDataReferenceBuilder extends DataReferenceBuilder {
	private static final long serialVersionUID = -5176457716651335271L;

	protected String[] keys = new String[0];
	protected DataReferenceBuilder[] builders = new DataReferenceBuilder[0];

	/**
	 * @param keys the file keys, in the order of the data source
	 * @param builders the reference builder of each file (entries may be null)
	 */
	public void setDataReferences(String[] keys, DataReferenceBuilder[] builders) {
		this.keys = keys;
		this.builders = builders;
	}

	public String[] getKeys() {
		return keys;
	}

	public DataReferenceBuilder getDataReferenceBuilder(String key) {
		int index = indexOf(key);
		// The same index is used in builders, so builders must be at least as long as keys.
		return index < 0 ? null : builders[index];
	}

	/**
	 * This is a linear search with equals. A null or unknown key gives -1, and with duplicate keys
	 * the first one wins.
	 */
	protected int indexOf(String key) {
		if (key == null)
			return -1;
		for (int i = 0; i < keys.length; i++) {
			if (key.equals(keys[i]))
				return i;
		}
		return -1;
	}

	public DataReference getDataReference() {
		int index = indexOf(value);
		if (index < 0)
			return null;
		DataReference inner = null;
		if (builders[index] != null)
			inner = builders[index].getDataReference();
		if (inner == null) {
			// the start of the file
			FileDataReference start = new FileDataReference();
			start.setPointer(0);
			start.setLineNumber(0);
			inner = start;
		}
		return new MultiFilesDataReference(new DataReference[] { inner }, keys[index]);
	}

	public String getTitle() {
		return "File";
	}
}
