/*
 * Fills one computed column in a data row by gathering the values of selected columns, passing
 * them to a VirtualFunction and storing the result at virtualIndex. Configuration reads the index,
 * a comma-separated column list and an optional VirtualFunction child, and getConfiguration writes
 * the same three back.
 */
package zalmerio.eye.data.util.transformers.virtual;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.util.XMLUtil;

public class VirtualColumnDataTransformer extends DataPatternTransformer {
	public static final String VIRTUAL_INDEX_ATT = "virtualIndex";
	public static final String DATA_COLS_ATT = "dataCols";
	
	protected int virtualIndex;
	protected int[] dataCols = new int[0];
	protected VirtualFunction virtualFunction;
	
	public VirtualColumnDataTransformer() {
	}
	
	public VirtualColumnDataTransformer(int virtualIndex, int[] dataCols, VirtualFunction virtualFunction) {
		this.virtualIndex = virtualIndex;
		this.dataCols = dataCols;
		setVirtualFunction(virtualFunction);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);		
		// A missing virtualIndex attribute gives -1, which makes transformDataPattern return rows
		// unchanged.
		setVirtualIndex(XMLUtil.getAttribute(elem, VIRTUAL_INDEX_ATT, -1));
		setDataColumns(XMLUtil.getAttribute(elem, DATA_COLS_ATT, (String)null));
		Element e = XMLUtil.getFirstElementByTagName(elem, "VirtualFunction");
		if(e != null) {
			setVirtualFunction(VirtualFunction.createFunction(e));
		}
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		e.setAttribute(VIRTUAL_INDEX_ATT, String.valueOf(getVirtualIndex()));
		StringBuffer dataColsStr = new StringBuffer();
		for(int i = 0; i < dataCols.length; i++) {
			if(i > 0) {
				dataColsStr.append(",");
			}
			dataColsStr.append(dataCols[i]);
		}
		e.setAttribute(DATA_COLS_ATT, dataColsStr.toString());
		if(virtualFunction != null) {
			e.appendChild(virtualFunction.getConfiguration(doc));
		}
		return e;
	}

	/**
	 * Tokens that are not plain integers become -1, so 0,x,3 gives [0, -1, 3], and a token with
	 * spaces such as ' 2' fails to parse. StringTokenizer skips empty tokens, so 1,,2 gives two
	 * entries. Null gives an empty array.
	 */
	public void setDataColumns(String dataCols) {
		if(dataCols != null) {
			StringTokenizer tokens = new StringTokenizer(dataCols, ",");
			this.dataCols = new int[tokens.countTokens()];
			for(int i = 0; i < this.dataCols.length; i++) {
				try {
					this.dataCols[i] = Integer.parseInt(tokens.nextToken());
				}
				catch(Exception e) {
					this.dataCols[i] = -1;
				}
			}
		}
		else {
			this.dataCols = new int[0];
		}
	}

	/**
	 * Reports the one slot for the computed value, which ElementPatternsParser adds to its row
	 * width.
	 */
	public int getExtraColumns() {
		return 1;
	}

	/**
	 * Works in place on the given array. With dataCols [0, 2], virtualIndex 3 and row [a, b, c,
	 * null], the function receives [a, c] and its result replaces row[3]. A -1 column passes null
	 * in its position, and with no function set the row comes back untouched.
	 */
	public Object[] transformDataPattern(Object[] data) {
		if(virtualIndex < 0 || dataCols == null) return data;
		Object[] realData = new Object[dataCols.length];
		for(int i = 0; i < realData.length; i++) {
			if(dataCols[i] >= 0) {
				realData[i] = data[dataCols[i]];
			}
		}
		if(virtualFunction != null) {
			data[virtualIndex] = virtualFunction.doOperation(realData);
		}
		return data;
	}

	public int getVirtualIndex() {
		return virtualIndex;
	}

	public void setVirtualIndex(int virtualIndex) {
		this.virtualIndex = virtualIndex;
	}
	
	public int[] getDataCoulumns() {
		return dataCols;
	}

	public VirtualFunction getVirtualFunction() {
		return virtualFunction;
	}

	public void setVirtualFunction(VirtualFunction virtualFunction) {
		this.virtualFunction = virtualFunction;
	}
}
