package zalmerio.logic.ui.admin;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;

/**
 * A custom image of the global UI preferences (group "Images") deleted from the logic
 * administration: the property and its file under the site's logic/images/custom/ go.
 */
public class UILogicAdminHelperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Delete {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			UILogicAdminHelper.deleteProperty("Images", "logo");
			System.out.println("FILE " + new File("defaultroot/logeye/logic/images/custom/logo.png").exists());
			System.exit(0);
		}
	}

	@Test
	public void deletingAnImagePropertyDeletesItsFile() throws Exception {
		File root = LogicTestProduct.make(tmp.newFolder("root"));
		TestProduct.write(root, "conf/logic/repository/general/preferencesGlobal.xml", "<UIPreferences><Properties>"
				+ "<Property id=\"logo\" propertyType=\"Images\" propertyKey=\"logo\" propertyValue=\"logic/images/custom/logo.png\"/>"
				+ "</Properties></UIPreferences>");
		TestProduct.write(root, "defaultroot/logeye/logic/images/custom/logo.png", "png");
		String out = TestProduct.run(root, Delete.class);
		assertTrue(out, out.contains("FILE false"));
	}
}
