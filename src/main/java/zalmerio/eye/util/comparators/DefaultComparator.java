/*
 * Exposes the data package's default comparator in the util comparators package and passes the
 * sort direction straight through to it.
 */
package zalmerio.eye.util.comparators;

/**
 * The default comparator of zalmerio.eye.data.comparators, under the name the table models use.
 */
public class DefaultComparator extends zalmerio.eye.data.comparators.DefaultComparator
{
	public DefaultComparator(boolean ascend)
	{
		super(ascend);
	}
}
