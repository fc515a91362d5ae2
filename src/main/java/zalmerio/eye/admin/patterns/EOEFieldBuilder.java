/*
 * Pattern-editor field for the end-of-entry marker. Whether it is loaded from a saved element or
 * from a converter, its type is forced to "eoe" and its pattern text to "{eoe}". When saved, it
 * also writes its own class name and the EOEZalmerioConverter class name.
 */
package zalmerio.eye.admin.patterns;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * The "{eoe}" field of the pattern editor (end of the entry at the end of a pattern); it has no name and makes no
 * column.
 */
public class EOEFieldBuilder extends FieldBuilder {

	public static final String TYPE = "eoe";

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		setType(TYPE);
		updatePattern();
	}

	public Element getConfiguration(Document doc) {
		Element elem = super.getConfiguration(doc);
		elem.setAttribute(ATT_TYPE, getType());
		elem.setAttribute("classKey", EOEFieldBuilder.class.getName());
		elem.setAttribute("converterKey", "zalmerio.eye.admin.converters.EOEZalmerioConverter");
		return elem;
	}

	public void update(ZalmerioConverter converter) {
		if (converter == null) {
			return;
		}
		// The id comes from the converter's type and the pattern field from the converter, but
		// updatePattern then sets zalmerioPattern to the fixed "{eoe}" whatever that pattern was.
		id = converter.getType();
		type = TYPE;
		pattern = converter.getPattern();
		updatePattern();
	}

	public void updatePattern() {
		zalmerioPattern = "{eoe}";
	}
}
