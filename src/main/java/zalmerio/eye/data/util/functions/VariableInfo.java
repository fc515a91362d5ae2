/*
 * Holds what an expression needs to know about one variable; the key, index and default are fixed
 * at construction, while the kind and the bound object can change later through their setters.
 */
package zalmerio.eye.data.util.functions;

import java.io.Serializable;

/**
 * A variable of an expression: its name (key), the column index it takes its value from, its
 * default value, its kind ("data" for a column, "function" for a value the caller gives,
 * "filter" for a filter collection) and an object bound to it (e.g. the filter collection).
 */
public class VariableInfo implements Serializable {
	private static final long serialVersionUID = 8123190043016385432L;

	protected String key;
	protected int index;
	protected Object defaultObj;
	/**
	 * Every variable starts as a column variable; a caller turns it into another kind with
	 * setType.
	 */
	protected String type = "data";
	protected Object obj;

	public VariableInfo(String key, int index, Object defaultObj) {
		this.key = key;
		this.index = index;
		this.defaultObj = defaultObj;
	}

	public String getKey() {
		return key;
	}

	public int getIndex() {
		return index;
	}

	public Object getDefaultObj() {
		return defaultObj;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}
}
