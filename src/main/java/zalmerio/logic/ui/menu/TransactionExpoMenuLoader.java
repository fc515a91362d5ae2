/*
 * Builds the "Transactions" branch of the navigation tree: a root node whose children are
 * transaction paradigm nodes. When the user's logic environment names a session runtime, only that
 * runtime's transactions are listed, in the order the control manager returns them. Otherwise
 * every paradigm in the configuration repository is listed, sorted by name. Each child takes its
 * link, icons and popup key from LogicMenuUtil.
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
import zalmerio.logic.ui.conf.XpoLogicInitiator;
import zalmerio.logic.ui.ctrl.CtrlMgr;
import zalmerio.logic.ui.site.LogicEnvironment;

public class TransactionExpoMenuLoader implements MutableCreator {
  public TransactionExpoMenuLoader() {

  }

  /**
   * create the transactions menu node
   * @param elem - elem
   * @return OMutableTreeNode
   */
  public OMutableTreeNode creatMutableNodeFromElement(final Element elem, UserSecurity user) {
    // Delegates with no user environment.
    return creatMutableNodeFromElement(elem, user, null);
  }

  /**
 * create the transactions menu node; when a session runtime is set, only its
 * transactions are listed, otherwise all transaction paradigms sorted by name
 * @param elem - elem
 * @return OMutableTreeNode
 */
public OMutableTreeNode creatMutableNodeFromElement(final Element elem, UserSecurity user, UserEnvironment env) {
    MenuData md = LogicMenuUtil.getMenuDataForRootTransactionNode();
    ODefaultMutableTreeNode mnode = new ODefaultMutableTreeNode("Transactions", md.getLink(),
        md.getSlideMenuId(),
        "Transactions", md.getImageOpen(), md.getImageClose(), md.getPopupKey());

    // The session runtime id comes from the user's environment; when none is set, the full sorted
    // list below is built instead.
    LogicEnvironment logicEnv = LogicEnvironment.getLogicEnvironment(env);

    if(logicEnv!=null && logicEnv.getSessionRuntimeId()!=null){
        String sessionId = logicEnv.getSessionRuntimeId();
        CtrlMgr ctrlMgr =XpoLogicInitiator.getInstance().getCtrlMgr();
        // Ids with no paradigm in the repository are skipped, so the branch may hold fewer
        // children than ids.
        String [] transactionsIds = ctrlMgr.getTransactionIdsForSessionRuntime(sessionId);


        for (int i = 0; i < transactionsIds.length; i++) {
            TransactionParadigm paradigm =  BrainConfigurationRepository.getRepository().getTransactionParadigmById(transactionsIds[i]);
            if(paradigm!=null){
                ODefaultMutableTreeNode n = createFromTransaction(paradigm);
                mnode.add(n);
            }
        }

        // Returning here keeps the full sorted list from being added after the runtime's own
        // transactions.
        return mnode;
    }

    Collection col = BrainConfigurationRepository.getRepository().getTransactionsParadigms();
    TransactionParadigm[] trans = (TransactionParadigm[]) col.toArray(new TransactionParadigm[col.size()]);
    // Names are compared lower-cased, so "alpha" sorts before "Beta" even though plain string
    // order puts uppercase letters first.
    Arrays.sort(trans, new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((TransactionParadigm)o1).getName().toLowerCase().compareTo( ((TransactionParadigm)o2).getName().toLowerCase());
        }
    });

    for (int i = 0; i < trans.length; i++) {
      ODefaultMutableTreeNode n =createFromTransaction(trans[i]);
      mnode.add(n);
    }
    return mnode;
  }

  /**
   * creates default mutable tree node from Transaction paradigm
   *
   * @param node
   */
  protected ODefaultMutableTreeNode createFromTransaction(TransactionParadigm node) {
    ODefaultMutableTreeNode mnode = null;
    MenuData md = LogicMenuUtil.getMenuDataForTransactionNode( node );
    String link = md.getLink();
    String imageOpen= md.getImageOpen();
    String imageClose= md.getImageClose();
    // The paradigm name is the label, the paradigm id goes in the fourth position, and the slide
    // menu id is empty rather than the "0" carried in the MenuData.
    mnode = new ODefaultMutableTreeNode(node.getName(),
                                   link,
                                   "",
                                   node.getId(),
                                   imageOpen,
                                   imageClose,
                                   md.getPopupKey());
    return mnode;
  }
}
