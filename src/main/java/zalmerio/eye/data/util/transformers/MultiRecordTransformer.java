/*
 * Chains record transformers so that each record passes through them in configured order, with
 * each member taking the previous result. Members come from nested RecordTransformer elements,
 * each created through Configurator and configured from its own element. They are written back as
 * child elements in the same order.
 */
package zalmerio.eye.data.util.transformers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.Record;
import zalmerio.eye.data.util.RecordTransformer;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.XMLUtil;

public class MultiRecordTransformer extends RecordTransformer
{	
	RecordTransformer[] transformers = new RecordTransformer[0];

	public MultiRecordTransformer() {
		super();
	}

	public MultiRecordTransformer(RecordTransformer[] transformers) {
		setTransformers(transformers);
	}

	public void setConfiguration(Element elem) {
		super.setConfiguration(elem);
		ArrayList transList = new ArrayList();
		
		List list = XMLUtil.getChildsElementsByTagName(elem, "RecordTransformer");
		for(int i=0; i<list.size(); i++) {		
			Element e = (Element)list.get(i);
			RecordTransformer tran = (RecordTransformer)Configurator.createInstance(e);
			tran.setConfiguration(e);
			transList.add(tran);
		}
		

		setTransformers((RecordTransformer[])transList.toArray(new RecordTransformer[transList.size()]));
	}

	public Element getConfiguration(Document doc) {
		Element e = super.getConfiguration(doc);
		for(int i=0; i<transformers.length; i++) {
			e.appendChild(transformers[i].getConfiguration(doc));
		}
		return e;
	}

	public Record transformRecord(Record rec)
	{
		// A member may return a different record object, such as a MultiLogRecord, and the next
		// member receives that object; an empty chain returns the record as given.
		for(int i=0; i<transformers.length; i++) {
			rec = transformers[i].transformRecord(rec);
		}
		return rec;		
	}

	public RecordTransformer[] getTransformers() {
		return transformers;
	}

	public void setTransformers(RecordTransformer[] transformers) {
		this.transformers = transformers;
	}
}
