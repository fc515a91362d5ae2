/*
 * Drives WizardUIController in-process: it builds a three-page wizard, moves the cursor with
 * updatePageId, and checks the forward and backward neighbours, page insertion, duplicate
 * rejection and removal against the expected indexes.
 */
package zalmerio.eye.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WizardUIControllerTest {

	/**
	 * The middle page is built with the extra true flag. The backward step from summary.jsp shows
	 * that such a page is passed over when going back.
	 */
	private WizardUIController create() {
		return new WizardUIController(new WizardUIControllerPage[] {
				new WizardUIControllerPage("select.jsp"),
				new WizardUIControllerPage("saveAction.jsp", true),
				new WizardUIControllerPage("summary.jsp") }, "setup");
	}

	@Test
	public void navigatesPagesAndSkipsActionPagesBackward() {
		WizardUIController c = create();
		assertEquals(0, c.getCurrentPosition());
		assertEquals("saveAction.jsp", c.getForwardPage());
		assertNull(c.getBackwardPage());

		c.updatePageId("summary.jsp");
		assertEquals(2, c.getCurrentPosition());
		// the action page before the summary is skipped going back
		assertEquals("select.jsp", c.getBackwardPage());
		assertNull(c.getForwardPage());
	}

	@Test
	public void addsAndRemovesPagesAroundTheCursor() {
		WizardUIController c = create();
		c.updatePageId("saveAction.jsp");
		// With the cursor at 1, the new page goes in right after it at index 2, and the cursor
		// stays at 1.
		c.addPage(new WizardUIControllerPage("options.jsp"));
		assertEquals(4, c.getPagesCount());
		assertEquals(2, c.getPageIndex("options.jsp"));
		assertEquals(1, c.getCurrentPosition());
		assertTrue(c.containsPageById("options.jsp"));

		// a page already in the wizard is not added twice
		c.addPage(new WizardUIControllerPage("options.jsp"));
		assertEquals(4, c.getPagesCount());

		// Removing a page before the cursor shifts the pages down by one, so the cursor goes from
		// 1 to 0 and stays on saveAction.jsp.
		c.removePageById("select.jsp");
		assertFalse(c.containsPageById("select.jsp"));
		assertEquals(0, c.getCurrentPosition());
		assertEquals("saveAction.jsp", c.getPageAt(0).getPageId());
	}
}
