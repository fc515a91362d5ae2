/*
 * Abstract base for field formats built on java.text.Format. It keeps a message index and writes
 * it, with the concrete class name, to a ZalmerioFormat XML element, reading the index back on
 * configuration. The default format appends the value's toString.
 */
package zalmerio.eye.data.util.formats;

import java.text.FieldPosition;
import java.text.Format;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

/**
 * Base for field formats. Configuration lives in an ZalmerioFormat element, and subclasses add their
 * attributes after calling super.
 */
public abstract class ZalmerioFormat extends Format {
	
	public static final String ZALMERIO_FORMAT_TAG = "ZalmerioFormat";
	public static final String INDEX_ATT = "index";
	
	/**
	 * -1 marks no index, and is also the value used when the attribute is missing.
	 */
	protected int messageIndex = -1;
	
	public ZalmerioFormat(){
	}
	
	public ZalmerioFormat(int index){
		this();
		setMessageIndex(index);
	}
	
	public void setConfiguration(Element elem){
		messageIndex = XMLUtil.getAttribute(elem, INDEX_ATT, -1);
	}
	
	public Element getConfiguration(Document doc){
		Element e = doc.createElement(ZALMERIO_FORMAT_TAG);
		// Records the concrete subclass name beside the index.
		e.setAttribute("classKey", getClass().getName());
		e.setAttribute(INDEX_ATT, String.valueOf(messageIndex));
		return e;
	}
	
	public int getMessageIndex() {
		return messageIndex;
	}

	public void setMessageIndex(int messageIndex) {
		this.messageIndex = messageIndex;
	}

	@Override
	public StringBuffer format(Object obj,
			StringBuffer toAppendTo, FieldPosition pos){
		
		// A null value appends nothing.
		toAppendTo.append(obj == null ? "" : obj.toString());
		return toAppendTo;		
	}
	
}
