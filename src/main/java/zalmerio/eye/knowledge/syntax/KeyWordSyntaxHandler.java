/*
 * Syntax handler triggered by configured keywords. It registers each ';'-separated keyword with
 * the inventory as an exact word, trimmed and lower-cased. processSyntax keeps whatever inner
 * handlers return and appends the result built from the repository entry for the keyWord string.
 * Message and filter patterns refine that result, and an empty type falls back to the request
 * type.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class KeyWordSyntaxHandler extends SyntaxHandler {
	public static final String KEY_WORD_KEY = "keyWord";

	public static final String KEY_WORD_ATT = "keyWord";

	/**
	 * Used as a regex by String.split; ';' matches literally.
	 */
	protected String keyWordSep = ";";

	/**
	 * Raw configured string, such as "select;from", kept as given for both lookup and output.
	 */
	protected String keyWord = "";

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.setKeyWord(XMLUtil.getAttribute(elem, KEY_WORD_ATT, ""));
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);

		String keyWord = getKeyWord();
		// The default is "", so the attribute is written even when no keyword was configured.
		if (keyWord != null)
			elem.setAttribute(KEY_WORD_ATT, keyWord);

		return elem;
	}

	protected String getInstanceKey() {
		return KEY_WORD_KEY;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public void updateInventory(SyntaxInventory inventory) {
		String keyWord = getKeyWord();

		if ((keyWord == null) || (keyWord.length() == 0))
			return;

		// Example: "Select ; From" registers "select" and "from". An empty middle entry, as in
		// "a;;b", registers "".
		String[] keys = keyWord.split(keyWordSep);
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				inventory.addExactWord(keys[i].trim().toLowerCase(), this);
			}
		}
	}

	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request) {
		if (this.isViewIgnore(request)) {
			return null;
		}

		List list = null;
		// The inner handlers' list is kept, so their results come first in the returned list.
		list = this.processInnerHandlers(list, sharedData, inventory, request);

		// Looks up the whole configured keyWord string rather than the request's token key.
		RepositoryResult repResult = getRepositoryResult(keyWord);
		if (repResult != null) {
			KnowledgeResult result = repResult.createKnowledgeResult();

			if (result != null) {
				String fullText = null;

				if (this.messagePatterns != null) {
					fullText = KnowledgeHelper.getFullText(request.getData(), false);
					updateResultWithMessage(result, fullText, keyWord);
				}

				// There is no text-filter fallback here; without filter patterns the result is
				// left as message patterns made it.
				if (filterPatterns != null) {
					fullText = fullText != null ? fullText : KnowledgeHelper.getFullText(request.getData(), false);
					updateResultWithFilter(result, fullText, keyWord);
				}

				if (list == null) {
					list = new ArrayList();
				}

				if (result.getType() == null || result.getType().length() == 0) {
					result.setType(request.getType());
				}
				list.add(result);
			}
		}

		return list;
	}
}
