/*
 * Checks that ClassResourceManager builds objects from a full class name, from a key with a name,
 * or from a name with constructor arguments. It returns null for an unknown key or class, and
 * createSingleton gives back the same instance for the same class name.
 */
package zalmerio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

public class ClassResourceManagerTest {

	@Test
	public void createsObjectsByClassNameOrKey() {
		ClassResourceManager mgr = new ClassResourceManager();
		assertEquals(ArrayList.class, mgr.createObjectByKey("DATA_BUILDER", "java.util.ArrayList").getClass());
		// A package passed as the key, with the simple name, also resolves: "java.util" with
		// "ArrayList" gives an ArrayList.
		assertEquals(ArrayList.class, mgr.createObjectByKey("java.util", "ArrayList").getClass());
		assertNull(mgr.createObjectByKey("DATA_SOURCE", "NoSuchKey"));
		assertNull(ClassResourceManager.createObject("no.such.Class"));
		// The argument types pick the constructor: StringBuilder(String) with "x" gives a builder
		// whose text is "x".
		assertEquals("x", ClassResourceManager.createObject("java.lang.StringBuilder",
				new Object[] { "x" }, new Class[] { String.class }).toString());
		assertSame(ClassResourceManager.createSingleton("java.util.HashMap"),
				ClassResourceManager.createSingleton("java.util.HashMap"));
	}
}
