package zalmerio.eye.remote;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.eye.search.ui.SearchViewHelper;

/**
 * The mains of the remote and search view classes: their bodies are empty, so each runs from a
 * product root and prints nothing.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void emptyMainsRun() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		for (Class main : new Class[] { SearchViewHelper.class, RemoteApiHelper.class, ProxyDataReferenceBuilder.class,
				ProxyLinearDataSource.class, ProxyDataBuilder.class })
			assertEquals(main.getName(), "", TestProduct.run(root, main).replaceAll("(?m)^SLF4J.*$", "").trim());
	}
}
