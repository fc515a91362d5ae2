/*
 * Configures DelimitedTextTransformer without quotes, so a tab must be replaced for each value to
 * stay in its own column.
 */
package zalmerio.eye.data.transform;

/**
 * Writes each table row as one line of tab separated values (a tab inside a value becomes a
 * space).
 */
public class TabDelimTransformer extends DelimitedTextTransformer {

	public TabDelimTransformer() {
		setDelimiter("\t");
		strReplacments.put("\t", " ");
		setFilePostFix(".txt");
	}
}
