/*
 * Groups the sequences that share a path, and reads the group's path string from its first member.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.List;

/**
 * The sequences that follow the same path (the same path sequence string).
 */
public class PathSequences
{
	protected List pathSequences = new ArrayList();

	public void addPathSequence(PathSequence sequence)
	{
		// Neither a null sequence nor a different path is rejected; callers keep the group
		// consistent.
		pathSequences.add(sequence);
	}

	public List getPathSequences()
	{
		return pathSequences;
	}

	/**
	 * The path string of the sequences (that of the first one), or "" when there are none.
	 */
	public String getPathSequenceString()
	{
		if (pathSequences.size() == 0)
			return "";
		// Only the first sequence is read, on the grouping's assumption that all share it.
		return ((PathSequence)pathSequences.get(0)).getPathSequenceString();
	}
}
