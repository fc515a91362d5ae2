/*
 * Inserts LogPattern nodes into a tree where each inner node holds the common prefix of the
 * patterns below it. A new pattern goes under the node sharing its longest prefix. When that
 * node's pattern is not fully covered by the prefix, a new prefix node is spliced in above it.
 * After each insertion the new node's matching lines are added to every node from its parent up to
 * the root.
 */
package zalmerio.eye.smart.patternrec;

import java.util.ArrayList;
import java.util.Iterator;

import zalmerio.eye.util.trees.NodeInserterModel;
import zalmerio.eye.util.trees.Tree;
import zalmerio.eye.util.trees.TreeNode;

public class LogPatternInserter implements NodeInserterModel {
	
	/**
	 * Searches the whole subtree depth first for the node whose pattern shares the longest common
	 * prefix with node's; maxPrefix returns its second argument on a tie, so the node found
	 * earlier, starting with r itself, wins.
	 */
	TreeNode getInsertionNode(TreeNode r, TreeNode node) {
		TreeNode result = r;
		if (!r.isLeaf()) {
			Iterator it = r.getChildren().iterator();
			while (it.hasNext()) {
				TreeNode c = (TreeNode)it.next();
				result = maxPrefix(getInsertionNode(c, node), result, node);
			}
			return result;
		}
		return result;
	}
	
	TreeNode maxPrefix(TreeNode tn1, TreeNode tn2, TreeNode testNode) {
		LogPattern pref1 = LogPattern.getCommonPrefix((LogPattern)tn1.getElement(), 
				(LogPattern)testNode.getElement());
		LogPattern pref2 = LogPattern.getCommonPrefix((LogPattern)tn2.getElement(), 
				(LogPattern)testNode.getElement());
		return 	pref1.getPattern().size() > pref2.getPattern().size() ? tn1 : tn2;
		
	}
	
	public void insertNode(Tree t, TreeNode node) {
		
		if (t.isEmpty()) {
			t.setRoot(node);
			return;
		}
		else {
			
				TreeNode insertionNode = getInsertionNode(t.getRoot(), node);
				LogPattern elemNode = (LogPattern)node.getElement();
				LogPattern elemInsertion = (LogPattern)insertionNode.getElement();
				// isSubPattern holds when the common prefix is as long as the insertion node's
				// token list.
				if (!elemNode.isSubPattern(elemInsertion)) {
					// The prefix node copies the insertion node's matching lines, and
					// updateNodesOnPath then adds the new node's lines.
					LogPattern pref = LogPattern.getCommonPrefix(elemNode, elemInsertion);
					pref.translatePattern();
					TreeNode orgParent = insertionNode.getParent();
					TreeNode p = new TreeNode(pref, new ArrayList(), orgParent, t.getSize());
					// The prefix node takes insertionNode's place under its old parent, or becomes
					// the root, and insertionNode and the new node become its children.
					if (insertionNode != t.getRoot()) {
						t.insertNode(p, orgParent);
						orgParent.getChildren().remove(insertionNode);									
					}
					else
						t.setRoot(p);
					p.getChildren().add(insertionNode);
					insertionNode.setParent(p);
					t.insertNode(node, p);
					updateNodesOnPath(t, p, node);
				}
				else {
					t.insertNode(node, insertionNode);
					updateNodesOnPath(t, insertionNode, node);
				}
			return;			
		}
					

	}
	
	public void updateNodesOnPath(Tree t, TreeNode insertionNode,
			TreeNode node) {
		// Recurses toward the root, adding node's matching lines at each step; the root receives
		// them too and ends the recursion.
		LogPattern elemNode = (LogPattern)node.getElement();
		LogPattern elemInsertion = (LogPattern)insertionNode.getElement();
		elemInsertion.getMatchingLines().addAll(elemNode.getMatchingLines());
		if (insertionNode != t.getRoot())
			updateNodesOnPath(t, insertionNode.getParent(), node);			
	}

	
}
