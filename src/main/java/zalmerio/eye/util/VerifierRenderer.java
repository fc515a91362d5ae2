/*
 * Walks the monitor tree held by VerifierManager to extend a selection of monitors. One helper
 * sorts the children of a multi monitor into two maps by kind; the other climbs from each given
 * monitor to collect its ancestors. The maps are used as sets: each id is mapped to itself, so a
 * duplicate simply overwrites.
 */
package zalmerio.eye.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.verifiers.MultiVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * Helpers that complete a selection of monitors along the monitors tree.
 */
public class VerifierRenderer
{
	public static final String ROOT_VERIFIER_ID = "rootVerifier";

	/**
	 * Adds every monitor under the multi monitor: the multi monitors to multiVerifiers, the others
	 * to verifiers (id to id).
	 */
	public static void addAllMultiVerifierChildren(String id, HashMap multiVerifiers, HashMap verifiers)
	{
		List children = VerifierManager.getInstance().getAllChildsForVerifier(id);
		// A null child list adds nothing, and null entries in it are skipped.
		for (int i = 0; children != null && i < children.size(); i++)
		{
			Verifier ver = (Verifier) children.get(i);
			if (ver == null)
				continue;
			if (ver instanceof MultiVerifier)
				multiVerifiers.put(ver.getId(), ver.getId());
			else
				verifiers.put(ver.getId(), ver.getId());
		}
	}

	/**
	 * @return the monitors above the given ones up to the root (excluded), id to id
	 */
	public static HashMap addAllVerParents(HashMap verifiers)
	{
		HashMap visited = new HashMap();
		VerifierManager mgr = VerifierManager.getInstance();
		for (Iterator it = verifiers.keySet().iterator(); it.hasNext();)
		{
			String id = (String) it.next();
			Verifier parent = mgr.getParentVerifier(id);
			// The climb stops at a missing parent, at the root, or at an ancestor already
			// recorded. In the last case everything above that ancestor was recorded when it was
			// first reached. A given monitor appears in the result only if it is also an ancestor
			// of another given monitor.
			while (parent != null && !ROOT_VERIFIER_ID.equals(parent.getId()) && !visited.containsKey(parent.getId()))
			{
				visited.put(parent.getId(), parent.getId());
				parent = mgr.getParentVerifier(parent.getId());
			}
		}
		return visited;
	}
}
