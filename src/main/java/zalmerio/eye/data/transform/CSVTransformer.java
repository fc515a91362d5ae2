/*
 * Only configures DelimitedTextTransformer. For example, the value a"b is written as "a""b".
 */
package zalmerio.eye.data.transform;

/**
 * Writes each table row as one CSV line: values are quoted with '"' (a quote inside a value is
 * doubled) and separated by ','.
 */
public class CSVTransformer extends DelimitedTextTransformer {

	public CSVTransformer() {
		setDelimiter(",");
		setPreValue("\"");
		setPostValue("\"");
		strReplacments.put("\"", "\"\"");
		setFilePostFix(".csv");
	}
}
