/*
 * Holds a metadata search: the properties to match and how they combine. Both are set only through
 * the constructors. The two-argument constructor accepts any int operator without checking it
 * against the two constants.
 */
package zalmerio.eye.meta;

import java.util.Properties;

/**
 * A search of applications metadata by their properties: the metadata must have all the
 * properties (AND_OPERATOR, the default) or at least one of them (OR_OPERATOR).
 */
public class MetaDataSearchQuery
{
	public static final int AND_OPERATOR = 0;
	public static final int OR_OPERATOR = 1;

	protected Properties properties;
	protected int operator = AND_OPERATOR;

	public MetaDataSearchQuery(Properties properties)
	{
		this(properties, AND_OPERATOR);
	}

	public MetaDataSearchQuery(Properties properties, int operator)
	{
		this.properties = properties;
		this.operator = operator;
	}

	public Properties getProperties()
	{
		return properties;
	}

	public int getOperator()
	{
		return operator;
	}
}
