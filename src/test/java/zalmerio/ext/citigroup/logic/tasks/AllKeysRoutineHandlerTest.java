/*
 * Creates the key handler by reflection from its class name and checks the keys it expands from
 * three inputs: a comma list with '_'-joined bracketed pieces, a bracket of commas, and a bracket
 * with one piece.
 */
package zalmerio.ext.citigroup.logic.tasks;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import zalmerio.config.ClassResourceManager;
import zalmerio.logic.routine.data.NodeKeyHandler;

/**
 * The Citigroup key handler, created by its class name as a logic key handler: a key list whose
 * bracketed part holds '_'-joined pieces is expanded into one key per piece, then the whole key.
 */
public class AllKeysRoutineHandlerTest
{
	@Test
	public void bracketedPiecesAreExpanded()
	{
		NodeKeyHandler handler = (NodeKeyHandler)ClassResourceManager.createObject("zalmerio.ext.citigroup.logic.tasks.AllKeysRoutineHandler");
		assertArrayEquals(new String[] { "x", "srv[ab", "srvcd]", "x,srv[ab_cd]" }, handler.createKeysFromKey("x,srv[ab_cd]"));
		assertArrayEquals(new String[] { "a", "b", "in[a,b]" }, handler.createKeysFromKey("in[a,b]"));
		// One bracketed piece and no separator give back only the key.
		assertArrayEquals(new String[] { "s[x]" }, handler.createKeysFromKey("s[x]"));
	}
}
