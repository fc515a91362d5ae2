/*
 * Declares the two renderings of a support result's data: an XML element made in the caller's
 * document and an HTML string.
 */
package zalmerio.support;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data part of a support query result, shown as XML or HTML.
 */
public interface SupportResultData extends Serializable
{
	public Element getAsXml(Document doc);

	public String toHtml();
}
