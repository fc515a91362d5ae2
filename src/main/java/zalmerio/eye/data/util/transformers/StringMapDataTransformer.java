/*
 * Replaces one column of a row with the text a ZalmerioMessageMapping returns for a lookup key.
 * The key comes from refIndex or, when refIndex is -1, from colIndex itself. Extra argument values
 * come from the columns in dataCols, which are 1-based in configuration and stored 0-based, and
 * are passed to the mapping with the key. setConfiguration builds the mapping from a nested
 * MessageMapping element via Configurator, and getConfiguration writes it back as a child element.
 */
package zalmerio.eye.data.util.transformers;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

/**
 * Lookup transformer that maps the value of the reference column (or of
 * colIndex when no refIndex is set) through the configured
 * {@link ZalmerioMessageMapping} and writes the result to colIndex.<br/>
 * The values of the configured data columns are passed to the mapping as
 * well.
 * 
 * @see zalmerio.eye.data.util.DataPatternTransformer
 * @see zalmerio.eye.data.util.transformers.mapping.ZalmerioMessageMapping
 */
public class StringMapDataTransformer extends DataPatternTransformer {

    public static final String COL_INDEX_ATT = "colIndex"; //$NON-NLS-1$
    public static final String REF_INDEX_ATT = "refIndex"; //$NON-NLS-1$
    public static final String DATA_COLS_ATT = "dataCols"; //$NON-NLS-1$
    protected ZalmerioMessageMapping messageMapping;
    protected int colIndex;
    protected int refIndex;
    /**
     * Holds 0-based column indexes. A -1 entry marks a token that did not parse and is skipped
     * when building the mapping arguments.
     */
    protected int[] dataCols = new int[0];

    /**
     * Default Constructor
     */
    public StringMapDataTransformer () {
        // Starts with no mapping, so transformDataPattern returns rows unchanged until one is set.
        this (null, -1, -1, null);
    }

    /**
     * Constructor
     * 
     * @param messageMapping
     *            the {@link ZalmerioMessageMapping} instance
     * @param colIndex
     *            The column index to write the transformed data
     * @param refIndex
     *            The reference column index for lookup. In case other than -1
     *            is specified extra column is added
     * @param dataCols
     *            Comma separated 1-based data column indexes
     */
    public StringMapDataTransformer(
            final ZalmerioMessageMapping messageMapping,
            final int colIndex, final int refIndex, final String dataCols)
    {
        setMessageMapping (messageMapping);
        this.colIndex = colIndex;
        this.refIndex = refIndex;
        setDataColumns (dataCols);
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#setConfiguration
     */
    public void setConfiguration(final Element elem) {
        super.setConfiguration (elem);

        setColIndex (XMLUtil.getAttribute (elem, COL_INDEX_ATT, -1));
        setRefIndex (XMLUtil.getAttribute (elem, REF_INDEX_ATT, -1));

        // An absent dataCols attribute gives null, which resets the list to empty.
        setDataColumns (XMLUtil.getAttribute (elem, DATA_COLS_ATT, null));

        final Element mappingElem =
            XMLUtil.getElementByTagName (
                elem, "MessageMapping"); //$NON-NLS-1$
        // Without a MessageMapping child the previously set mapping is kept. A new instance is
        // configured from that child element before it is installed.
        if (mappingElem != null) {
            final ZalmerioMessageMapping mapping =
                (ZalmerioMessageMapping) Configurator.createInstance (mappingElem);
            mapping.setConfiguration (mappingElem);
            setMessageMapping (mapping);
        }
    }

    /**
     * Parses comma-separated 1-based indexes into 0-based ones, so "2,5" becomes {1, 4}.
     * StringTokenizer drops empty tokens, so "2,,5" gives two entries, and a token that fails to
     * parse, such as " 3" with a space, becomes -1.
     */
    public void setDataColumns(final String dataColsStr) {
        if (dataColsStr != null) {
            final StringTokenizer tokens =
                new StringTokenizer (dataColsStr, ","); //$NON-NLS-1$
            dataCols = new int[tokens.countTokens ()];
            for (int i = 0; i < dataCols.length; i++) {
                try {
                    dataCols[i] = Integer.parseInt (tokens.nextToken ()) - 1;
                }
                catch (Exception e) {
                    dataCols[i] = -1;
                }
            }
        }
        else {
            dataCols = new int[0];
        }
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#getConfiguration(org.w3c.dom.Document)
     */
    public Element getConfiguration(final Document doc) {
        final Element e = super.getConfiguration (doc);
        e.setAttribute (COL_INDEX_ATT, String.valueOf (getColIndex ()));
        e.setAttribute (REF_INDEX_ATT, String.valueOf (getRefIndex ()));
        if (messageMapping != null) {
            e.appendChild (messageMapping.getConfiguration (doc));
        }

        // Converts back to 1-based comma-separated text, so {1, 4} is written as "2,5" and an
        // empty array as "".
        final StringBuffer dataColsStr = new StringBuffer ();
        for (int i = 0; i < dataCols.length; i++) {
            if (i > 0) {
                dataColsStr.append (","); //$NON-NLS-1$
            }
            dataColsStr.append (dataCols[i] + 1);
        }
        e.setAttribute (DATA_COLS_ATT, dataColsStr.toString ());

        return e;
    }

    /**
     * @see zalmerio.eye.data.util.DataPatternTransformer#transformDataPattern(java.lang.Object[])
     */
    public Object[] transformDataPattern(Object[] data) {
        if ((messageMapping != null) && (data != null) && (colIndex >= 0)) {
            final Object key =
                data[refIndex == -1
                    ? colIndex
                    : refIndex];
            if (key != null) {
                // refData keeps the order of dataCols, and slots for -1 entries stay null.
                final Object[] refData = new Object[dataCols.length];

                for (int i = 0; i < dataCols.length; i++) {
                    if (dataCols[i] >= 0) {
                        refData[i] = data[dataCols[i]];
                    }
                }

                final String value =
                    messageMapping.getMessage (
                        key.toString (), refData);

                // A null lookup result keeps the existing column value rather than blanking it. A
                // null key also leaves the row unchanged.
                if (value != null) {
                    data[colIndex] = value;
                }

                return data;
            }
        }

        return data;
    }

    /**
     * The default implementation returns 1 when refIndex is specified
     * 
     * @see zalmerio.eye.data.util.DataPatternTransformer#getExtraColumns()
     */
    public int getExtraColumns() {
        // An extra column is reported only when refIndex names a column other than colIndex.
        int result = refIndex != -1
            && refIndex != colIndex
            ? 1
            : 0;
        return result;
    }

    /**
     * @return colIndex Returns the colIndex.
     */
    public int getColIndex() {
        return colIndex;
    }

    /**
     * @param colIndex
     *            The colIndex to set.
     */
    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    /**
     * @return refIndex Returns the refIndex.
     */
    public int getRefIndex() {
        return refIndex;
    }

    /**
     * @param refIndex
     *            The refIndex to set.
     */
    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    /**
     * @return messageMapping Returns the messageMapping.
     */
    public ZalmerioMessageMapping getMessageMapping() {
        return messageMapping;
    }

    /**
     * @param messageMapping
     *            The messageMapping to set.
     */
    public void setMessageMapping(ZalmerioMessageMapping messageMapping) {
        this.messageMapping = messageMapping;
    }

}
