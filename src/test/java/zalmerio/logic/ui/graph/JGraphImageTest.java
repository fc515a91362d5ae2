/*
 * Draws the Order paradigm's graph at 400 by 200 with a white background in a separate headless
 * process. It then checks the PNG written under defaultroot/logeye/temp, the URL the image is
 * served under, and the graph's two vertexes and one edge.
 */
package zalmerio.logic.ui.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zalmerio.eye.TestProduct;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;

/**
 * The graph of a transaction type drawn by JGraph into a PNG under the site's temp folder, with
 * the URL it is served under and the areas of its routines for the image map.
 */
public class JGraphImageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class Draw {
		public static void main(String[] args) throws Exception {
			LogicTestProduct.load();
			UITransactionParadigmBuilder builder = LogicTestProduct.createOrder();
			JGraphImageDescriptor image = builder.getImageForGraph(400, 200, "#FFFFFF");
			System.out.println("FILE " + image.getImageFile());
			System.out.println("URL " + image.getImageGraphURL());
			System.out.println("VERTEXES " + image.getGraphImage().getAllVertexes().size() + " edges " + image.getGraphImage().getAllEdges().size());
			System.exit(0);
		}
	}

	@Test
	public void transactionGraphIsDrawn() throws Exception {
		File root = LogicTestProduct.make(tmp.getRoot());
		new File(root, "defaultroot/logeye/temp").mkdirs();
		// Headless AWT lets the drawing run with no display.
		String out = TestProduct.run(root, new String[] { "-Djava.awt.headless=true" }, Draw.class);
		// The file path is the first whitespace-separated token after "FILE "; the image read from
		// it must be 400 pixels wide, and its name must end the URL.
		File png = new File(out.substring(out.indexOf("FILE ") + 5).split("\\s")[0]);
		BufferedImage img = ImageIO.read(png);
		assertEquals(400, img.getWidth());
		assertTrue(out, out.contains("URL /logeye/temp/" + png.getName()));
		assertTrue(out, out.contains("VERTEXES 2 edges 1"));
	}
}
