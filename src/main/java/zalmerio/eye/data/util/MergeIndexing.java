/*
 * Holds one MergeDescriptor per merged column, using the array position as the merged column
 * index, and uses them to lay out a row from one source log in merged-column order. getRealIndex
 * finds the source column for a merged column, and transformVirtualDataToReal and
 * getPatternRealIndex apply it across all columns. The set is stored to and restored from XML,
 * where each column element carries its position in a MergeColumnIndex attribute.
 */
package zalmerio.eye.data.util;

import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MergeIndexing {
	
	public static final String MERGE_INDEX_ELE = "MergeIndexing";
	public static final String MERGE_COLUMN_INDEX_ATT = "MergeColumnIndex";

	
	protected MergeDescriptor[] descriptors = new MergeDescriptor[0];
	
	public MergeIndexing() {
	}
	
	public int getDescriptorCount()
	{
		return descriptors.length;
	}
	
	public MergeDescriptor getDescriptorAt(int index)
	{
		return descriptors[index];
	}
	
	public void setDescriptorAt(int index, MergeDescriptor desc)
	{
		descriptors[index] = desc;
	}
	
	public void setDescriptors(MergeDescriptor[] descriptors)
	{
		this.descriptors = descriptors;
	}

	public void setConfiguration(Element elem)
	{
		NodeList list = elem.getElementsByTagName(MergeDescriptor.MERGE_RECORD_DESCRIPTOR_TAG);
		int len = list.getLength();
		// The array is sized by the number of column elements, so each MergeColumnIndex must lie
		// between 0 and that count minus one or an ArrayIndexOutOfBoundsException follows;
		// positions no element names stay null.
		this.descriptors = new MergeDescriptor[len];
		Element e = null;
		MergeDescriptor desc = null;
		int colind = -1;
		for (int i = 0; i < len; i++) {
			e = (Element) list.item(i);
			desc = new MergeDescriptor();
			desc.setConfiguration(e);
			colind = Integer.parseInt(e.getAttribute(MERGE_COLUMN_INDEX_ATT));
			this.setDescriptorAt(colind, desc);
		}
		
	}

	protected Element createElement(Document doc)
	{
		return doc.createElement(MERGE_INDEX_ELE);
	}
	
	public Element getConfiguration(Document doc)
	{
		Element elem = createElement(doc);
		int index = getDescriptorCount();
		MergeDescriptor medes = null;
		Element e = null;
		for (int i=0; i < index; i++)
		{
			medes = getDescriptorAt(i);
			e = medes.getConfiguration(doc);
			e.setAttribute(MERGE_COLUMN_INDEX_ATT, String.valueOf(i));
			elem.appendChild(e);
		}
		return elem;
	}
	  
	/**
	 * A null id returns virtualIndex unchanged; otherwise the result is the source column mapped
	 * to that merged column, or -1 if the log has none.
	 */
	public int getRealIndex(String id, int virtualIndex)
	{
		int result = virtualIndex;
		if (id != null)
		{
			MergeDescriptor mrd = this.getDescriptorAt(virtualIndex);
			result = mrd.getIndexForLog(id);
		}
		return result;
	}
	
	public Object[] transformVirtualDataToReal(Object[] virtualData,  String sourceId, Object defaultValue  )
	{
		// With three columns and source "A" mapping columns 0, 1, 2 to 2, nothing and 0, the input
		// [x, y, z] becomes [z, default, x]; a null sourceId returns all defaults.
		Object[] result = new Object[getDescriptorCount()];
		Arrays.fill(result, defaultValue);
		if (sourceId!=null)
		{
			int index =-1;
			for (int i=0; i < result.length; i++)
			{
				index = getRealIndex(sourceId,i);
				if (index >= 0 && index < virtualData.length)
				{
					result[i] = virtualData[index];
				}
			}
			return result;
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * Maps source column index to merged column index, both as strings; with a null id every
	 * column maps to itself, and if two merged columns share a source column the later one wins.
	 */
	public HashMap getPatternRealIndex(String id)
	{
		HashMap result = new HashMap();
		int realIndx = -1;
		for (int i=0; descriptors!=null && i < descriptors.length; i++)
		{
			realIndx = getRealIndex(id,i);
			if (realIndx>-1)
				result.put(String.valueOf(realIndx), String.valueOf(i));
		}
		return result;
	}
}
