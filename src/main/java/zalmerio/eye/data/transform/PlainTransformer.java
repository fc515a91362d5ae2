package zalmerio.eye.data.transform;

/**
 * Writes each table row as one line of plain text, the values separated by a space.
 */
public class PlainTransformer extends DelimitedTextTransformer {

	public PlainTransformer() {
		setDelimiter(" ");
		setFilePostFix(".txt");
	}
}
