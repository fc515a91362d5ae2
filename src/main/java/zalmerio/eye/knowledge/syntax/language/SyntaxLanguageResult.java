/*
 * Mutable record of one language key found in text, with a dynamic name, a message, and the
 * repository id and key it points at. All fields start null and are set only through the setters.
 */
package zalmerio.eye.knowledge.syntax.language;

/**
 * A language key found in a text and the repository result it points at.
 */
public class SyntaxLanguageResult {

	protected String key;

	protected String dynamicName;

	protected String message;

	protected String repId;

	protected String repKey;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDynamicName() {
		return dynamicName;
	}

	public void setDynamicName(String dynamicName) {
		this.dynamicName = dynamicName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getRepId() {
		return repId;
	}

	public void setRepId(String repId) {
		this.repId = repId;
	}

	public String getRepKey() {
		return repKey;
	}

	public void setRepKey(String repKey) {
		this.repKey = repKey;
	}
}
