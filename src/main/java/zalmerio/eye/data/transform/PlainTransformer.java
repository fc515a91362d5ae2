/*
 * Configures a space-delimited .txt writer. For a whole log it skips conversion and sets fileList
 * to the data source's own files.
 */
package zalmerio.eye.data.transform;

/**
 * The file transformer: a log's data is its own files, as they are (a log's export packs them, and
 * an import reads them again); a table given to it is written as plain text, each row one line,
 * the values separated by a space.
 */
public class PlainTransformer extends DelimitedTextTransformer {

	public PlainTransformer() {
		setDelimiter(" ");
		setFilePostFix(".txt");
	}

	public void transformAllDataFile() {
		// With no log browsing manager, fileList becomes null.
		fileList = getLogBrowsingManager() == null ? null : getLogBrowsingManager().getLinearDataBuilder().getLinearDataSource().getDataAsFiles();
	}
}
