/*
 * Stores a list of public MQMessage field names and, for a given message, reads those fields by
 * reflection into string Properties. The names come from Field children of an MQMessageMetaData
 * element and are written back the same way. addFieldName adds a name only when it is new.
 */
package zalmerio.logic.data.mapping.mq;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.ibm.mq.MQMessage;

import zalmerio.eye.util.XMLUtil;

/**
 * The message descriptor fields of IBM MQ messages (messageId, correlationId, putDateTime,
 * putApplicationName, ...) kept as the meta data of the atomic models made from the messages.
 */
public class MQMessageMetaDataCollection implements Cloneable {

	public static final String META_DATA_COLLECTION_ELE = "MQMessageMetaData";
	public static final String FIELD_ELE = "Field";
	public static final String NAME_ATT = "name";

	protected List fieldNames = new ArrayList();

	/**
	 * Reads the Field elements of the MQMessageMetaData element, which may be the given element or
	 * a child of it.
	 */
	public void setConfiguration(Element elem) {
		Element e = elem;
		// Unlike MQConfiguration, a missing MQMessageMetaData child leaves e null, so the list
		// ends up empty instead of being read from the given element.
		if (!META_DATA_COLLECTION_ELE.equals(elem.getTagName())) {
			e = XMLUtil.getFirstElementByTagName(elem, META_DATA_COLLECTION_ELE);
		}
		// Replaced before the null check, so earlier names are always discarded.
		fieldNames = new ArrayList();
		if (e == null) {
			return;
		}
		List list = XMLUtil.getChildsElementsByTagName(e, FIELD_ELE);
		for (int i = 0; i < list.size(); i++) {
			String name = ((Element) list.get(i)).getAttribute(NAME_ATT);
			// Empty names are skipped, but duplicates in the XML are kept, unlike with
			// addFieldName.
			if (name != null && name.length() > 0) {
				fieldNames.add(name);
			}
		}
	}

	public Element getConfiguration(Document doc) {
		Element elem = doc.createElement(META_DATA_COLLECTION_ELE);
		for (int i = 0; i < fieldNames.size(); i++) {
			Element e = doc.createElement(FIELD_ELE);
			e.setAttribute(NAME_ATT, (String) fieldNames.get(i));
			elem.appendChild(e);
		}
		return elem;
	}

	public List getFieldNames() {
		return fieldNames;
	}

	public void addFieldName(String name) {
		if (name != null && !fieldNames.contains(name)) {
			fieldNames.add(name);
		}
	}

	/**
	 * @return the collected fields of the message; byte arrays are written in hex, dates in
	 *         milliseconds. Unknown fields are left out.
	 */
	public Properties getMetaData(MQMessage message) {
		Properties prop = new Properties();
		if (message == null) {
			return prop;
		}
		for (int i = 0; i < fieldNames.size(); i++) {
			String name = (String) fieldNames.get(i);
			try {
				// getField finds only public fields. An unknown name throws and is skipped, as is
				// a field that cannot be read.
				Field field = MQMessage.class.getField(name);
				Object value = field.get(message);
				// Null fields are left out, since Properties cannot hold a null value.
				if (value != null) {
					prop.setProperty(name, toString(value));
				}
			} catch (Exception e) {
				// no such public field in the message descriptor
			}
		}
		return prop;
	}

	protected String toString(Object value) {
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; i++) {
				// Each byte becomes two lowercase hex digits, high nibble first: 0x3F gives "3f",
				// and -1 gives "ff" because of the masks.
				sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
			}
			return sb.toString();
		}
		if (value instanceof Calendar) {
			// A Calendar gives its epoch milliseconds.
			return String.valueOf(((Calendar) value).getTimeInMillis());
		}
		// Anything else uses toString with outer spaces removed, e.g. "APP   " becomes "APP".
		return value.toString().trim();
	}
}
