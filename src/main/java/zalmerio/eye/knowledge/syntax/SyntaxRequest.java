/*
 * Value object passed to one syntax handler. The constructor sets the request, the value text, its
 * tokens, the current key, that key's index and the record; afterwards only type and keyLoweCase
 * can change.
 */
package zalmerio.eye.knowledge.syntax;

import zalmerio.eye.knowledge.common.KnowledgeDataRequest;
import zalmerio.eye.knowledge.common.KnowledgeRequestData;

/**
 * What one syntax handler is asked about: the request, the value text, its tokens, the current
 * (looked-up) token key and its index, and the record.
 */
public class SyntaxRequest {

	protected KnowledgeDataRequest request;

	protected String text;

	protected String[] tokens;

	protected String tokenKey;

	protected int tokenIndex;

	protected KnowledgeRequestData data;

	protected String type;

	/**
	 * Starts false. The class only stores this flag and does not lower-case anything itself.
	 */
	protected boolean keyLoweCase = false;

	public SyntaxRequest(KnowledgeDataRequest request, String text, String[] tokens, String tokenKey, int tokenIndex, KnowledgeRequestData data) {
		this.request = request;
		this.text = text;
		this.tokens = tokens;
		this.tokenKey = tokenKey;
		this.tokenIndex = tokenIndex;
		this.data = data;
	}

	public KnowledgeDataRequest getRequest() {
		return request;
	}

	public String getText() {
		return text;
	}

	public String[] getTokens() {
		return tokens;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public int getTokenIndex() {
		return tokenIndex;
	}

	/**
	 * @return the token as it is in the text (the key may be lower-cased); the key when there is
	 *         no such token
	 */
	public String getRealToken() {
		// Falls back to the key when tokens is null or the index lies outside the array, for
		// example index -1, or index 5 with 3 tokens.
		if (tokens != null && tokenIndex >= 0 && tokenIndex < tokens.length)
			return tokens[tokenIndex];
		return tokenKey;
	}

	public KnowledgeRequestData getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isKeyLoweCase() {
		return keyLoweCase;
	}

	public void setKeyLoweCase(boolean keyLoweCase) {
		this.keyLoweCase = keyLoweCase;
	}
}
