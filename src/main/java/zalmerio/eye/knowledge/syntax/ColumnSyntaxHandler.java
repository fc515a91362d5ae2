/*
 * Syntax handler that registers configured column names and column types with a SyntaxInventory
 * and turns a matching token into a knowledge result. The comma-separated columnNames and
 * columnTypes attributes fill two sets, which getConfiguration writes back. processSyntax looks up
 * the request's token key lower-cased and builds a KnowledgeResult from the repository entry. It
 * then refines the result with message patterns and with either filter patterns or a text filter.
 * Finally, an empty result type defaults to the request type.
 */
package zalmerio.eye.knowledge.syntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.knowledge.KnowledgeSharedData;
import zalmerio.eye.knowledge.common.KnowledgeHelper;
import zalmerio.eye.knowledge.common.KnowledgeResult;
import zalmerio.eye.knowledge.repository.RepositoryResult;
import zalmerio.eye.util.XMLUtil;

public class ColumnSyntaxHandler extends SyntaxHandler {
	/**
	 * Value returned by getInstanceKey for this handler type.
	 */
	public static final String COLUMN_KEY = "ColumnKey";

	public static final String COLUMN_NAMES_ATT = "columnNames";

	public static final String COLUMN_TYPES_ATT = "columnTypes";

	/**
	 * A set, so duplicate names collapse and the configured order is not kept.
	 */
	protected HashSet columnNames = new HashSet();

	protected HashSet columnTypes = new HashSet();

	@Override
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		this.setColumnNames(XMLUtil.getAttribute(elem, COLUMN_NAMES_ATT, ""));
		this.setColumnTypes(XMLUtil.getAttribute(elem, COLUMN_TYPES_ATT, ""));
	}

	@Override
	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		String str;

		if ((str = this.getColumnNamesAsStr()) != null) {
			elem.setAttribute(COLUMN_NAMES_ATT, str);
		}

		if ((str = this.getColumnTypesAsStr()) != null) {
			elem.setAttribute(COLUMN_TYPES_ATT, str);
		}
		return elem;
	}

	protected String getInstanceKey() {
		return COLUMN_KEY;
	}

	/**
	 * Each name and type is registered with this handler as it was configured, without trimming or
	 * lower-casing.
	 */
	public void updateInventory(SyntaxInventory inventory) {
		String str;
		Iterator iter;

		for (iter = columnNames.iterator(); iter.hasNext();) {
			str = (String) iter.next();
			inventory.addColumnName(str, this);
		}

		for (iter = columnTypes.iterator(); iter.hasNext();) {
			str = (String) iter.next();
			inventory.addColumnType(str, this);
		}
	}

	public List processSyntax(KnowledgeSharedData sharedData, SyntaxInventory inventory, SyntaxRequest request) {
		// An ignored view yields null, the same value as a request with no match.
		if (this.isViewIgnore(request)) {
			return null;
		}

		ArrayList list = null;
		this.processInnerHandlers(list, sharedData, inventory, request);

		String keyWord = request.getTokenKey();
		// The token key is lower-cased before lookup; a mixed-case token such as "UserId" is
		// looked up as "userid".
		RepositoryResult repResult = getRepositoryResult(keyWord.toLowerCase());
		if (repResult != null) {
			KnowledgeResult result = repResult.createKnowledgeResult();
			String fullText = null;
			if (result != null) {
				if (this.messagePatterns != null) {
					// The full text is built only when message or filter patterns exist, and one
					// build serves both steps.
					fullText = KnowledgeHelper.getFullText(request.getData(), false);
					updateResultWithMessage(result, fullText, keyWord);
				}

				if (filterPatterns != null) {
					fullText = fullText != null ? fullText : KnowledgeHelper.getFullText(request.getData(), false);
					updateResultWithFilter(result, fullText, keyWord);
				} else {
					// Without filter patterns, the text filter is applied instead, with the flag
					// false.
					updateResultWithTextFilter(result, keyWord, false);
				}

				if (list == null) {
					list = new ArrayList();
				}

				// A type already set on the repository result is kept; only a null or empty one
				// takes the request's type.
				if (result.getType() == null || result.getType().length() == 0) {
					result.setType(request.getType());
				}
				list.add(result);
			}
		}
		return list;
	}

	/**
	 * Replaces the whole set. Example: "a,b,a" gives {a, b}, and "a, b" keeps " b" with its space.
	 */
	public void setColumnNames(String names) {
		columnNames.clear();
		if (names == null || names.length() <= 0)
			return;

		String[] namesArr = names.split(",");
		for (int i = 0; i < namesArr.length; i++) {
			columnNames.add(namesArr[i]);
		}
	}

	/**
	 * Join order follows HashSet iteration and may differ from the configured order. An empty set
	 * gives "" and never null, so getConfiguration always writes the attribute.
	 */
	public String getColumnNamesAsStr() {
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter = columnNames.iterator(); iter.hasNext();) {
			String str = (String) iter.next();
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append(str);
		}
		return buffer.toString();
	}

	public void setColumnTypes(String types) {
		columnTypes.clear();
		if (types == null || types.length() <= 0)
			return;

		String[] typesArr = types.split(",");
		for (int i = 0; i < typesArr.length; i++) {
			columnTypes.add(typesArr[i]);
		}
	}

	public String getColumnTypesAsStr() {
		StringBuffer buffer = new StringBuffer();
		for (Iterator iter = columnTypes.iterator(); iter.hasNext();) {
			String str = (String) iter.next();
			if (buffer.length() > 0)
				buffer.append(",");
			buffer.append(str);
		}
		return buffer.toString();
	}

	public HashSet getColumnNames() {
		return columnNames;
	}

	/**
	 * Replaces the set by reference, so later changes to the caller's set show up here.
	 */
	public void setColumnNames(HashSet columnNames) {
		this.columnNames = columnNames;
	}

	public HashSet getColumnTypes() {
		return columnTypes;
	}

	public void setColumnTypes(HashSet columnTypes) {
		this.columnTypes = columnTypes;
	}

}
