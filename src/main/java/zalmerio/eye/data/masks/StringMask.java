/*
 * Configures and formats text columns for table display. setConfiguration reads the rapidChar
 * attribute into uiMessageLength, and getConfiguration writes it back only when it is positive.
 * format uses that width to wrap long String values into lines; a width of zero or below turns
 * wrapping off, and values are then only trimmed. Cloning copies the width, and merging keeps the
 * smaller positive one.
 */
package zalmerio.eye.data.masks;

import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.comparators.StringComparatorGreatFirst;
import zalmerio.eye.data.comparators.StringComparatorGreatLast;

/**
 * StringMask is to process columns of <code>String</code> type
 * 
 */
public class StringMask extends MaskColumn {
    private static final long serialVersionUID = 6101793789270693109L;
    public static final String STRING_MASK_TYPE = "string";
    public static final String DEF_STRING_COL_NAME = "Text";
    /** attribute for the maximal line length of the message shown in the UI. */
    public static final String UI_MESSAGE_LENGTH_ATT = "rapidChar";
    /**
     * Platform line separator put between wrapped lines; a newline that ends a cut line is dropped
     * and this separator is put in its place.
     */
    static String sep = System.getProperty("line.separator");
    /**
     * Wrap width in characters; the constructors set it to -1, meaning no wrapping.
     */
    int uiMessageLength;

    public StringMask() {
        super(STRING_MASK_TYPE);
        this.setName(DEF_STRING_COL_NAME);
        uiMessageLength = -1;
    }

    /**
     * Only the name changes here; the type stays "string", so getMaskByKey can rebuild this class
     * when cloning.
     */
    public StringMask(String name) {
        super(STRING_MASK_TYPE);
        this.setName(name);
        uiMessageLength = -1;

    }

    /**
     * Returns the string comparator for the given sort order
     */
    public Comparator getComparator(boolean ascend) {
        if (ascend) {
            return new StringComparatorGreatLast();
        } else {
            return new StringComparatorGreatFirst();
        }
    }

    public void setUiMessageLength(int ui_Message_Length) {
        uiMessageLength = ui_Message_Length;
    }

    public int getUiMessageLength() {
        return uiMessageLength;
    }

    public void setConfiguration(Element elem) {
        super.setConfiguration(elem);
        String rapidChar = elem.getAttribute(UI_MESSAGE_LENGTH_ATT);
        if (rapidChar == null || rapidChar.length() <= 0) {
            return; //no rapid char attribute
        }
        // An unparsable value falls back to -1 and turns wrapping off, while a missing attribute
        // returns early and leaves the current width.
        int length = -1;
        try {
            length = Integer.parseInt(rapidChar);
        } catch (Exception e) {
        }
        setUiMessageLength(length);
    }

    public Element getConfiguration(Document doc) {
        Element e = super.getConfiguration(doc);
        // Zero or -1 is left out, so reading the element back keeps the constructor default of -1.
        if (getUiMessageLength() > 0) {
            e.setAttribute(UI_MESSAGE_LENGTH_ATT, String.valueOf(getUiMessageLength()));
        }
        return e;
    }

    /**
     * This method formats string in order to be easily viewed
     * in table
     */
    public Object format(Object obj) {
        // Without a width, a value is trimmed through toString, and null goes to the base format,
        // which returns it as is.
        if (uiMessageLength <= 0) {
            if (obj != null) {
                return obj.toString().trim();
            } else {
                return super.format(obj);
            }
        }

        StringBuffer result = new StringBuffer();
        // With a positive width, non-String values skip wrapping and are returned unchanged.
        if (obj instanceof String) {
            String text = (String) obj;
            String tmpStr;
            if (uiMessageLength >= text.length()) {
                return text;
            }

            tmpStr = "";
            // break the text into lines of at most uiMessageLength chars, preferring line ends and spaces
            while (uiMessageLength < text.length() && uiMessageLength != -1) {
                tmpStr = text.substring(0, uiMessageLength);

                int enterIndex = tmpStr.indexOf("\n");
                if (enterIndex > 0) {
                    result.append(tmpStr.substring(0, enterIndex));
                    text = text.substring(enterIndex + 1);
                } else {
                    int lastSpaceIndex = tmpStr.lastIndexOf(" ");
                    if (lastSpaceIndex > 0) {
                        result.append(tmpStr.substring(0, lastSpaceIndex + 1));
                        text = text.substring(lastSpaceIndex + 1);
                    } else {
                        result.append(tmpStr);
                        text = text.substring(uiMessageLength);
                    }
                }
                result.append(sep);
            }
            if (text != null && text.length() > 0) {
                result.append(text);
            }
            return result.toString();
        }
        return super.format(obj);
    }

    public MaskColumn cloneMaskCol() {
        // The cast holds because the base clone rebuilds the column from the "string" type key,
        // which masksMap maps to StringMask. The base copy does not carry the width, so it is set
        // next.
        StringMask strMask = (StringMask) super.cloneMaskCol();
        strMask.setUiMessageLength(uiMessageLength);
        return strMask;
    }

    public void mergeWithColumn(MaskColumn maskCol) {
        if (maskCol instanceof StringMask) {
            StringMask strMask = (StringMask) maskCol;
            int tmpUiMessageLength = strMask.getUiMessageLength();

            // A non-positive own width takes the other column's width as it is; otherwise the
            // smaller positive width wins. For example, 80 merged with 40 gives 40, and 80 merged
            // with 0 stays 80.
            if ((uiMessageLength <= 0)) {
                setUiMessageLength(tmpUiMessageLength);
            } else if (tmpUiMessageLength > 0 && tmpUiMessageLength < uiMessageLength) {
                setUiMessageLength(tmpUiMessageLength);
            }
        }
    }
}
