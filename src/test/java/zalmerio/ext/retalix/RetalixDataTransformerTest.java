/*
 * Builds a transformer element in memory, lets Configurator create and configure the transformer
 * from it, then runs one properties-style record through transformDataPattern. The element's
 * attributes and RetalixColumn children set up three extra columns. The record text in slot 0
 * fills slots 1 to 3, and slot 0 is rewritten with line breaks in place of the ";" separator.
 */
package zalmerio.ext.retalix;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.transformers.PropertiesDataTransformer;
import zalmerio.eye.util.Configurator;

/**
 * The Retalix transformer loaded by its classKey from a transformer element, as a log's pattern
 * does: a POS record's properties-style text split into columns, numbered items gathered into one
 * (with ignoreCase, the default, the record's keys are matched in lower case).
 */
public class RetalixDataTransformerTest
{
	@Test
	public void propertiesAndNumberedItemsBecomeColumns() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element e = doc.createElement("DataTransformer");
		e.setAttribute("classKey", "zalmerio.ext.retalix.RetalixDataTransformer");
		e.setAttribute("refIndex", "0");
		e.setAttribute("colIndex", "1");
		e.setAttribute("propSep", ";");
		e.setAttribute("keysSep", "=");
		// The record holds only "branch", not "store", and that key still fills the first extra
		// column with 17.
		for (String key : new String[] { "Store|Branch", "TranId", "item1+[name]" })
		{
			Element c = doc.createElement("RetalixColumn");
			c.setAttribute("key", key);
			e.appendChild(c);
		}
		doc.appendChild(e);

		PropertiesDataTransformer t = (PropertiesDataTransformer)Configurator.createInstance(e);
		t.setConfiguration(e);
		assertEquals(RetalixDataTransformer.class, t.getClass());
		assertEquals(3, t.getExtraColumns());

		// Four slots: the record text at refIndex 0 and one empty slot for each of the three extra
		// columns, which start at colIndex 1. The numbered key gathers the names of item1, item2
		// and item3 into one value joined by newlines.
		Object[] data = t.transformDataPattern(new Object[] { "branch=17;tranid=9001;item1[name]=milk;item2[name]=bread;item3[name]=eggs", null, null, null });
		assertEquals("17", data[1]);
		assertEquals("9001", data[2]);
		assertEquals("milk\nbread\neggs", data[3]);
		assertEquals("branch=17\ntranid=9001\nitem1[name]=milk\nitem2[name]=bread\nitem3[name]=eggs", data[0]);
	}
}
