package zalmerio.logic.config.image;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.TestProduct;
import zalmerio.eye.pack.PackingUnit;
import zalmerio.eye.util.XMLUtil;
import zalmerio.logic.LogicTestProduct;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.admin.UITransactionParadigmBuilder;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.ctrl.DataSession;
import zalmerio.logic.ui.ctrl.Workspace;

/**
 * A transaction paradigm with its workspace and project exported by the logic part of a
 * configuration image into an export folder, and imported from it by another product root.
 */
public class LogicConfigurationImageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Exports into folder args[0] as the archive holds it: the image's entries and meta/Descriptor.xml */
	public static class Export {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			UITransactionParadigmBuilder order = LogicTestProduct.createOrder();
			String tranId = order.getTransactionParadigm().getId();
			System.out.println("TRAN Order routines " + order.getRoutines().size() + " edges " + order.getEdges().size());
			Workspace ws = new Workspace();
			ws.setName("Sales");
			ctrl.addWorkspace(ws);
			DataSession ds = new DataSession();
			ds.setName("Orders");
			ctrl.addDataSession(ds, ws.getId());
			ctrl.addTransactionToSessionParadigm(ds.getId(), tranId);
			LogicConfigurationImagePackingUnit unit = new LogicConfigurationImagePackingUnit();
			Document doc = XMLUtil.buildXml();
			Element image = doc.createElement("ConfigurationImage");
			image.setAttribute("version", "1");
			doc.appendChild(image);
			unit.setData(doc);
			unit.setData(image);
			unit.setVerificationMaps(null, null, null, map(tranId), map(ds.getId()), map(ws.getId()));
			unit.scanEntityForPackInfo();
			for (Iterator it = unit.getPackList().iterator(); it.hasNext();) {
				Object o = it.next();
				if (o instanceof PackingUnit.XMLInfo) {
					File f = new File(args[0], ((PackingUnit.XMLInfo) o).name);
					f.getParentFile().mkdirs();
					XMLUtil.saveXml(((PackingUnit.XMLInfo) o).doc, f);
				}
			}
			new File(args[0], "meta").mkdirs();
			XMLUtil.saveXml(doc, new File(args[0], "meta/Descriptor.xml"));
			System.exit(0);
		}

		static HashMap map(String id) {
			return new HashMap(Collections.singletonMap(id, id));
		}
	}

	public static class Import {
		public static void main(String[] args) throws Exception {
			CtrlMgr ctrl = LogicTestProduct.load().getCtrlMgr();
			new LogicConfigurationImagePackingUnit().unpackFromData(args[0]);
			for (Iterator it = BrainConfigurationRepository.getRepository().getTransactionsParadigms().iterator(); it.hasNext();) {
				TransactionParadigm tran = (TransactionParadigm) it.next();
				UITransactionParadigmBuilder b = new UITransactionParadigmBuilder();
				b.loadTransactionGraph(tran.getId());
				System.out.println("TRAN " + tran.getName() + " routines " + b.getRoutines().size() + " edges " + b.getEdges().size());
			}
			Workspace[] ws = ctrl.getWorkspaces();
			for (int i = 0; i < ws.length; i++) {
				DataSession[] ds = ctrl.getDataSessionsByWorkspace(ws[i].getId());
				for (int j = 0; j < ds.length; j++)
					System.out.println("PROJECT " + ws[i].getName() + "/" + ds[j].getName());
			}
			System.exit(0);
		}
	}

	@Test
	public void paradigmAndProjectGoFromOneRootToAnother() throws Exception {
		File export = tmp.newFolder("export");
		String exported = TestProduct.run(LogicTestProduct.make(tmp.newFolder("a")), Export.class, export.getAbsolutePath());
		String tran = exported.substring(exported.indexOf("TRAN ")).trim();
		assertTrue(exported, tran.startsWith("TRAN Order routines 2 edges "));
		String out = TestProduct.run(LogicTestProduct.make(tmp.newFolder("b")), Import.class, export.getAbsolutePath());
		assertTrue(out, out.contains(tran));
		assertTrue(out, out.contains("PROJECT Sales/Orders"));
	}
}
