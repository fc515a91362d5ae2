/*
 * Chains data pattern transformers so that each row array passes through them in order, with every
 * member receiving the output of the one before it. The chain is built from nested
 * DataPatternTransformer elements of an XML configuration. Each element is instantiated through
 * Configurator and configured from its own element. getConfiguration writes the members back as
 * child elements in the same order, while extra column counts, list registration and reset are
 * forwarded to each member.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.log.LogDataSourceHeader;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.DataPatternTransformerQuery;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiDataTransformer extends DataPatternTransformer
{	
	/**
	 * Starts as an empty array, so an unconfigured chain returns its input unchanged from every
	 * transform method.
	 */
	DataPatternTransformer[] transformers = new DataPatternTransformer[0];

	public MultiDataTransformer() {
		super();
	}

	public MultiDataTransformer(DataPatternTransformer[] transformers) {
		setTransformers(transformers);
	}
	
	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		ArrayList transList = new ArrayList();
		
		// Only child elements named DataPatternTransformer are read, and their document order
		// becomes the order of the chain.
		List list = XMLUtil.getChildsElementsByTagName(elem, "DataPatternTransformer");
		for(int i=0; i<list.size(); i++) {		
			Element e = (Element)list.get(i);
			DataPatternTransformer tran = (DataPatternTransformer)Configurator.createInstance(e);
			tran.setConfiguration(e);
			transList.add(tran);
		}
		

		setTransformers((DataPatternTransformer[])transList.toArray(new DataPatternTransformer[transList.size()]));
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		for(int i=0; i<transformers.length; i++) {
			e.appendChild(transformers[i].getConfiguration(doc));
		}
		return e;
	}

	public Object[] transformDataPattern(Object[] data) {
		for(int i=0; i<transformers.length; i++) {
			data = transformers[i].transformDataPattern(data);
		}
		return data;
	}
	
	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header) {
		for(int i=0; i<transformers.length; i++) {
			data = transformers[i].transformDataPattern(data,header);
		}
		return data;
	}
	
	/**
	 * With a query, a member that reports itself not useable for it is skipped, and the data
	 * passes unchanged to the next member.
	 */
	public Object[] transformDataPattern(Object[] data, LogDataSourceHeader header, DataPatternTransformerQuery query) {
		for(int i=0; i<transformers.length; i++) {
			if (transformers[i].isUseable(query)) {
				data = transformers[i].transformDataPattern(data,header,query);
			}
		}
		return data;
	}
	
	public DataPatternTransformer[] getTransformers() {
		return transformers;
	}

	public void setTransformers(DataPatternTransformer[] transformers) {
		this.transformers = transformers;
	}
	
	/**
	 * Sums the members' extra columns; for example, members adding 1 and 2 columns give 3, and a
	 * null array gives 0.
	 */
	public int getExtraColumns() {
		if (transformers == null) {
			return 0;
		}
		int count = 0;
		for(int i=0; i<transformers.length; i++) {
			count += transformers[i].getExtraColumns();
		}
		return count;
	}
	
	/**
	 * @see zalmerio.eye.data.util.DataPatternTransformer#addTransformerToList(java.util.List)
	 */
	public void addTransformerToList(List list) {
		if (transformers == null) {
			return;
		}
		for(int i=0; i<transformers.length; i++) {
			transformers[i].addTransformerToList(list);
		}
	}
	
	public void reset() {
		if (transformers == null) {
			return;
		}
		for(int i=0; i<transformers.length; i++) {
			transformers[i].reset();
		}
	}

}
