/*
 * Builds patch zips and runs Apply.main on them under a product root from TestProduct.make. Apply
 * validates the patch and, if that fails, prints the message and stops. Otherwise it creates the
 * local patch and lists each installed patch's version, build and description. The good patch's
 * Ant script writes fix.txt and the sitePath value into the product's conf/fixes and copies
 * patchDesc.txt under ../backup/1, whose values the listing then shows. A zip without patch.xml
 * must be rejected.
 */
package zalmerio.eye.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;

/**
 * A patch (a zip with its patch.xml) checked, extracted under temp/patches/ and run by the Ant
 * loader of conf/general/loaders.xml; the patch it installs is listed with its descriptor.
 */
public class PatchBuilderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Apply
	{
		public static void main(String[] args) throws Exception
		{
			PatchBuilder builder = new PatchBuilder(new File(args[0]));
			try
			{
				builder.validate();
			}
			catch (Exception e)
			{
				System.out.println("invalid=" + e.getMessage());
				System.exit(0);
			}
			builder.createLocalPatch();
			System.out.println("finished=" + builder.isFinished());
			for (PatchDescriptor pd : new PatchManager().getPatchDescriptors())
				System.out.println("patch=" + pd.getVersion() + "," + pd.getBuild() + "," + pd.getDescription());
			System.exit(0);
		}
	}

	/**
	 * Writes a zip from alternating name and content pairs, so entries must have even length:
	 * entries[1] is the UTF-8 content of entries[0], and so on. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	static File zip(File dir, String name, String... entries) throws Exception
	{
		File f = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return f;
	}

	@Test
	public void patchIsRunByAntAndListed() throws Exception
	{
		File root = TestProduct.make(tmp.getRoot());
		// basedir . is the extracted patch folder. ${basedir}/../../../conf reaches the product's
		// conf only because extraction sits three levels deep, under temp/patches/.
		File patch = zip(tmp.getRoot(), "patch1.zip", "patch.xml",
				"<project name=\"patch\" default=\"install\" basedir=\".\">"
						+ "<property file=\"site.properties\"/>"
						+ "<target name=\"install\">"
						+ "<copy file=\"files/fix.txt\" todir=\"${basedir}/../../../conf/fixes\"/>"
						+ "<mkdir dir=\"${basedir}/../backup/1\"/>"
						+ "<copy file=\"patchDesc.txt\" todir=\"${basedir}/../backup/1\"/>"
						+ "<echo file=\"${basedir}/../../../conf/fixes/site.txt\" message=\"${sitePath}\"/>"
						+ "</target></project>",
				"files/fix.txt", "fixed", "patchDesc.txt", "version=4.3\nbuild=101\ndescription=First fix\n");
		String out = TestProduct.run(root, Apply.class, patch.getPath());
		assertEquals(out, "true", TestProduct.value(out, "finished"));
		assertEquals("fixed", TestProduct.read(new File(root, "conf/fixes/fix.txt")));
		// sitePath comes from the site.properties the script loads, and is expected to be an http
		// URL.
		assertTrue(TestProduct.read(new File(root, "conf/fixes/site.txt")).startsWith("http://"));
		assertEquals(out, "4.3,101,First fix", TestProduct.value(out, "patch"));

		// A zip holding only readme.txt fails validate, and its message is printed under invalid.
		out = TestProduct.run(root, Apply.class, zip(tmp.getRoot(), "bad.zip", "readme.txt", "no patch").getPath());
		assertEquals(out, "No patch.xml was supplied", TestProduct.value(out, "invalid"));
	}
}
