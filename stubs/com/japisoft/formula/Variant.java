/*
 * Stand-in for the JFormula (com.japisoft.formula) value type, written from the calls of this
 * product's expression code. Not the vendor's code.
 */
package com.japisoft.formula;

import java.io.Serializable;
import java.util.List;

/**
 * A value of a formula: a number (double), a boolean, a text, any other object (lists, maps) or
 * nothing (null).
 */
public class Variant implements Serializable {
	private static final long serialVersionUID = 1L;

	static final int NULL = 0;
	static final int DOUBLE = 1;
	static final int BOOLEAN = 2;
	static final int STRING = 3;
	static final int OBJECT = 4;

	/** the empty text */
	public static final Variant EMPTY = new Variant("");

	protected int type;
	protected double d;
	protected boolean b;
	protected Object obj;

	public Variant(double value) {
		type = DOUBLE;
		d = value;
	}

	public Variant(boolean value) {
		type = BOOLEAN;
		b = value;
	}

	public Variant(String value) {
		if (value == null) {
			type = NULL;
		} else {
			type = STRING;
			obj = value;
		}
	}

	/**
	 * numbers, booleans and texts become such values; a Variant is copied; anything else is kept
	 * as an object value (null gives the null value)
	 */
	public Variant(Object value) {
		if (value == null) {
			type = NULL;
		} else if (value instanceof Variant) {
			Variant v = (Variant) value;
			type = v.type;
			d = v.d;
			b = v.b;
			obj = v.obj;
		} else if (value instanceof Number) {
			type = DOUBLE;
			d = ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			type = BOOLEAN;
			b = ((Boolean) value).booleanValue();
		} else if (value instanceof String || value instanceof Character) {
			type = STRING;
			obj = value.toString();
		} else {
			type = OBJECT;
			obj = value;
		}
	}

	public boolean isDouble() {
		return type == DOUBLE;
	}

	public boolean isBoolean() {
		return type == BOOLEAN;
	}

	public boolean isString() {
		return type == STRING;
	}

	public boolean isList() {
		return type == OBJECT && obj instanceof List;
	}

	public boolean isNull() {
		return type == NULL;
	}

	/**
	 * @return a Double, a Boolean, a String, the object, or null
	 */
	public Object getObjectResult() {
		switch (type) {
		case DOUBLE:
			return new Double(d);
		case BOOLEAN:
			return Boolean.valueOf(b);
		case NULL:
			return null;
		default:
			return obj;
		}
	}

	/**
	 * @return the number; true is 1, a text is parsed (0 when it is no number)
	 */
	public double getDoubleValue() {
		switch (type) {
		case DOUBLE:
			return d;
		case BOOLEAN:
			return b ? 1 : 0;
		case STRING:
			try {
				return Double.parseDouble(((String) obj).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		case OBJECT:
			if (obj instanceof Number)
				return ((Number) obj).doubleValue();
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * @return the boolean; a number is true when not 0, a text when it is "true"
	 */
	public boolean getBooleanValue() {
		switch (type) {
		case BOOLEAN:
			return b;
		case DOUBLE:
			return d != 0;
		case STRING:
			return "true".equalsIgnoreCase(((String) obj).trim());
		default:
			return false;
		}
	}

	/**
	 * @return the text; a whole number is written without decimals
	 */
	public String getStringValue() {
		switch (type) {
		case DOUBLE:
			return formatDouble(d);
		case BOOLEAN:
			return String.valueOf(b);
		case NULL:
			return "";
		default:
			return obj.toString();
		}
	}

	static String formatDouble(double value) {
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15)
			return String.valueOf((long) value);
		return String.valueOf(value);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Variant))
			return false;
		Variant v = (Variant) o;
		if (type != v.type)
			return false;
		switch (type) {
		case NULL:
			return true;
		case DOUBLE:
			return d == v.d;
		case BOOLEAN:
			return b == v.b;
		default:
			return obj.equals(v.obj);
		}
	}

	public int hashCode() {
		Object o = getObjectResult();
		return o == null ? 0 : o.hashCode();
	}

	public String toString() {
		return getStringValue();
	}
}
