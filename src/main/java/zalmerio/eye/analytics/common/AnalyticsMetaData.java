/*
 * Has no state of its own and only marks its subclasses as serializable meta data.
 */
package zalmerio.eye.analytics.common;

import java.io.Serializable;

/**
 * What an analyzer knows about the objects it analyzes besides the objects themselves; analyzers
 * that need more receive a subclass.
 */
public class AnalyticsMetaData implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps the serialized form readable for as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
}
