/*
 * Packs one transaction paradigm for export. scanEntityForPackInfo wraps the builder's XML
 * descriptor in a TransactionsRoot/TransactionParadigms element pair and records it as an XMLInfo
 * entry under the transaction's directory. It then records a MetaInfo properties entry naming the
 * unit type and the paradigm id, and appends both entries to the inherited packsList. Callers must
 * set the transaction and the builder before scanning, or the scan adds nothing.
 */
package zalmerio.logic.pack;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.pack.PackingUnitIdsMaps;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.admin.UITransactionParadigmHelper;

public class TransactionPakingUnit extends PackingUnit {
	
	public final static String TRNASACTION_DIR = "transactions/";
	
	public final static String ID_ATT = "id";
	public final static String NAME_ATT = "name";
	public final static String DESC_ATT = "description";
	public final static String TRANSACTIONS_ELE = "TransactionParadigms";
	public final static String TRANSACTIONS_ROOT_ELE = "TransactionsRoot";
	
	protected UITransactionParadigmBuilder builder = null;
	protected TransactionParadigm transaction = null;
	protected Element transElemDescriptor = null;
	protected Document docTransDescriptor = null;
	
	/**
	 * Returns without adding entries unless both transaction and builder are set; for a paradigm
	 * id of "T1" the XML goes to transactions/T1/T1.xml and the meta to
	 * transactions/T1/conf/metaInfo.
	 */
	public void scanEntityForPackInfo() {
		if((transaction == null)  || (builder == null) )
			return;
		
		try {

			// The descriptor document is rebuilt on every scan and stored in docTransDescriptor,
			// replacing any document given through setDocDescriptor.
			docTransDescriptor = XMLUtil.buildXml();
			Element e = docTransDescriptor.createElement(TRANSACTIONS_ROOT_ELE);
			Element tempElem = docTransDescriptor.createElement(TRANSACTIONS_ELE);
			tempElem.appendChild(UITransactionParadigmHelper.getXMLDescriptor(docTransDescriptor, builder));
			e.appendChild(tempElem);
			docTransDescriptor.appendChild(e);
			/*** XML export info - configuration ***/
			xmlInfo = new XMLInfo();
			xmlInfo.doc = docTransDescriptor;
			xmlInfo.header = "";
			xmlInfo.name = TRNASACTION_DIR + transaction.getId() + "/" + transaction.getId() + ".xml";

		} catch (Exception e) {

			// The exception is only logged; the meta entry below is still built and both xmlInfo
			// and metaInfo are added to packsList.
			log.error("can't create transaction xml file.", e);
		}
		
	
		metaInfo = new MetaInfo();
		metaInfo.name = TRNASACTION_DIR + transaction.getId() + "/" + "conf/" + "metaInfo";
		metaInfo.header = "Meta for " + transaction.getId();

		metaInfo.prop = new Properties();
		// A null type is stored as an empty string, because Properties does not accept null
		// values.
		metaInfo.prop.setProperty("type", getType() == null? "" : getType());
		metaInfo.prop.setProperty("conf", transaction.getId());

		// Entries are appended, so scanning twice adds a second pair.
		packsList.add(xmlInfo);
		packsList.add(metaInfo);
	}
	
	public void unpackFromData(String directory) throws Exception {
		unpackFromData(directory, null);
	}
	
	public void unpackFromData(String directory, PackingUnitIdsMaps idsMap) throws Exception {
	}
	
	public TransactionParadigm getTransaction() {
		return transaction;
	}
	public void setTransaction(TransactionParadigm transaction) {
		this.transaction = transaction;
	}
	public UITransactionParadigmBuilder getBuilder() {
		return builder;
	}
	public void setBuilder(UITransactionParadigmBuilder builder) {
		this.builder = builder;
	}
	public Document getDocDescriptor() {
		return docTransDescriptor;
	}
	public void setDocDescriptor(Document docDescriptor) {
		this.docTransDescriptor = docDescriptor;
	}
	public Element getTransElemDescriptor() {
		return transElemDescriptor;
	}
	public void setTransElemDescriptor(Element transElemDescriptor) {
		this.transElemDescriptor = transElemDescriptor;
	}


}
