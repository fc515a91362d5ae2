package omega.ui.models.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

/**
 * Tree nodes are equal by id; as keys they must hash alike too.
 */
public class ODefaultMutableTreeNodeTest
{
	@Test
	public void nodesWithTheSameIdAreOneKey()
	{
		ODefaultMutableTreeNode a = new ODefaultMutableTreeNode("Logs", "logEyePortal.jsp", "", "m1", "", "", "");
		ODefaultMutableTreeNode b = new ODefaultMutableTreeNode("Logs", "logEyePortal.jsp?id=m1", "", "m1", "", "", "");
		HashSet set = new HashSet();
		set.add(a);
		assertTrue(set.contains(b));
		set.add(b);
		assertEquals(1, set.size());
	}
}
