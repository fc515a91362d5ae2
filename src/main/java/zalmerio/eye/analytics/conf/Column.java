/*
 * Reads a column matcher from XML attributes, and defines equality, hashing and cloning on its
 * key, value and case flag.
 */
package zalmerio.eye.analytics.conf;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * A column an analyzer field maps to: matched by the log column's "name" or "type" (the key)
 * against the value, with or without case.
 */
public class Column implements Cloneable
{
	public static final String KEY_ATT = "key";
	public static final String VALUE_ATT = "value";
	public static final String CASE_SENSITIVE_ATT = "caseSensitive";

	/**
	 * These defaults match the attribute defaults in setConfiguration, so an element with no
	 * attributes leaves the column as a fresh one.
	 */
	protected String key = "name";
	protected String value = "";
	protected boolean caseSensitive = false;

	public void setConfiguration(Element elem)
	{
		// A null element keeps the current values.
		if (elem == null)
			return;
		setKey(XMLUtil.getAttribute(elem, KEY_ATT, "name"));
		setValue(XMLUtil.getAttribute(elem, VALUE_ATT, ""));
		setCaseSensitive(XMLUtil.getAttribute(elem, CASE_SENSITIVE_ATT, false));
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof Column))
			return false;
		Column other = (Column)obj;
		// String.valueOf makes a null key equal to the string "null". All three fields must match.
		return caseSensitive == other.caseSensitive && String.valueOf(key).equals(String.valueOf(other.key))
				&& String.valueOf(value).equals(String.valueOf(other.value));
	}

	public int hashCode()
	{
		// The case flag is left out, so columns that differ only in it share a hash and still
		// compare unequal.
		return String.valueOf(key).hashCode() * 31 + String.valueOf(value).hashCode();
	}

	public Object clone() throws CloneNotSupportedException
	{
		// A shallow copy is enough, because the fields are strings, which are immutable, and a
		// boolean.
		return super.clone();
	}

	public String toString()
	{
		return "Column: " + key + " = " + value;
	}
}
