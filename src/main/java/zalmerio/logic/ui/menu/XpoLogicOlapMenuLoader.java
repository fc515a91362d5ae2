/*
 * Builds the OLAP menu subtree of transaction paradigm nodes. With no logic environment or no
 * session runtime id, every paradigm in the configuration repository is listed, sorted by
 * lower-cased name. Otherwise only the paradigms the control manager links to that runtime id are
 * listed, in the order returned, skipping unknown ids and those hidden from the user.
 * createFromTransaction turns each paradigm into a leaf using OLAP-specific menu data.
 */
package zalmerio.logic.ui.menu;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import omega.ui.models.tree.ODefaultMutableTreeNode;
import omega.ui.models.tree.OMutableTreeNode;

import org.w3c.dom.Element;

import zalmerio.eye.menu.MenuData;
import zalmerio.eye.menu.MutableCreator;
import zalmerio.eye.security.UserSecurity;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.site.LogicEnvironment;

public class XpoLogicOlapMenuLoader implements MutableCreator {

	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user) {
		return creatMutableNodeFromElement(elem, user, null);
	}

	public OMutableTreeNode creatMutableNodeFromElement(Element elem, UserSecurity user, UserEnvironment env) {

		MenuData md = LogicMenuUtil.getMenuDataForRootTransactionNode();
		ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("OLAP", md.getLink(), md.getSlideMenuId(), "OLAP", md.getImageOpen(), md
				.getImageClose(), md.getPopupKey());

		LogicEnvironment logicEnv = LogicEnvironment.getLogicEnvironment(env);
		if (logicEnv == null || logicEnv.getSessionRuntimeId() == null) {
			Collection col = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
			TransactionParadigm[] trans = (TransactionParadigm[]) col.toArray(new TransactionParadigm[col.size()]);

			// Names are compared lower-cased, so "beta" and "Alpha" sort as Alpha, beta regardless
			// of case.
			Arrays.sort(trans, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((TransactionParadigm) o1).getName().toLowerCase().compareTo(((TransactionParadigm) o2).getName().toLowerCase());
				}
			});
			for (int i = 0; i < trans.length; i++) {
				ODefaultMutableTreeNode n = createFromTransaction(trans[i]);
				mnode.add(n);
			}
			return mnode;
		}

		String sessionId = logicEnv.getSessionRuntimeId();

		// A null id array leaves the root with no children, because the loop condition checks for
		// null before reading the length.
		String[] transactionsIds = CtrlMgr.getInstance().getTransactionParadigmForSessionPradigm(sessionId);
		for (int i = 0; transactionsIds != null && i < transactionsIds.length; i++) {
			TransactionParadigm paradigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionsIds[i]);
			// The permission check runs only when a user is given; with a null user every paradigm
			// found by id is shown.
			if (paradigm == null || user != null && !user.isVisible(paradigm.getTransactionPermissions()))
				continue;

			ODefaultMutableTreeNode n = createFromTransaction(paradigm);

			mnode.add(n);
		}

		return mnode;
	}

	/**
	 * The node id is the paradigm id and the label is its name, with link and images from the OLAP
	 * menu data.
	 */
	protected ODefaultMutableTreeNode createFromTransaction(TransactionParadigm node) {
		ODefaultMutableTreeNode mnode = null;
		MenuData md = LogicMenuUtil.getOLAPMenuDataForTransactionNode(node);
		String link = md.getLink();
		String imageOpen = md.getImageOpen();
		String imageClose = md.getImageClose();
		mnode = new ODefaultMutableTreeNode(node.getName(), link, "", node.getId(), imageOpen, imageClose, md.getPopupKey());
		return mnode;
	}

}
