/*
 * Only makes clone public; the copy is field-by-field, so any collections a subclass holds are
 * shared unless it overrides clone.
 */
package zalmerio.logic.rules;

import java.io.Serializable;

/**
 * Base of the rule collections of transaction, routine and edge paradigms.
 */
public abstract class RuleCollections implements Cloneable, Serializable {

	private static final long serialVersionUID = -1407405738745092040L;

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
