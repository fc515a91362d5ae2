/*
 * Reduces candidate pattern nodes to a merged list, favouring nodes that use the date or timestamp
 * type. detectPattern filters and deduplicates the nodes, then mergeSubPatterns tries each new
 * node against earlier ones through mergeNodes. mergeNodes walks two element lists in step and
 * calls mergeSimpleNodes on each pair. mergeSimpleNodes hands three-part block nodes to
 * mergeBlockNodes, which recurses into mergeNodes for the middle part. Elements that cannot be
 * aligned collapse into "string" nodes, and priority merges modify the first node in place.
 */
package zalmerio.eye.knowledge.log.pattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.knowledge.log.pattern.types.PatternPriorityValue;
import zalmerio.eye.util.ZalmerioUtil;

public class MultiPatternDetection {

	/**
	 * When any node uses date or timestamp, every other node is dropped before deduplication and
	 * sub-merging; otherwise the input is only deduplicated. Example: [A(date), B, C(timestamp)]
	 * becomes [A, C].
	 */
	public PatternNode[] detectPattern(PatternDetectionQuery query, PatternNode[] nodes) {
		PatternNode[] result = nodes;
		PatternNode[] tmpResult = this.mergeDatePatterns(nodes);
		boolean isDateUse = tmpResult != null && tmpResult.length > 0;
		if (isDateUse) {
			result = tmpResult;
		}
		result = this.mergeUniquePatterns(result);
		if (isDateUse) {
			result = this.mergeSubPatterns(result);
		}
		return result;
	}
	
	/**
	 * Returns an empty array when no node uses date or timestamp, which detectPattern reads as "no
	 * dates".
	 */
	protected PatternNode[] mergeDatePatterns(PatternNode[] nodes) {
		ArrayList list = new ArrayList();
		for (int i=0; i<nodes.length; i++) {
			if (nodes[i].isUsingType("date") || nodes[i].isUsingType("timestamp")) {
				list.add(nodes[i]);
			}
		}
		return (PatternNode[])list.toArray(new PatternNode[list.size()]);
	}	

	/**
	 * Keeps the first node for each distinct zalmerio pattern, preserving order.
	 */
	protected PatternNode[] mergeUniquePatterns(PatternNode[] nodes) {
		HashSet set = new HashSet();
		ArrayList list = new ArrayList();
		for (int i=0; i<nodes.length; i++) {
			String zalmerioPat = nodes[i].getZalmerioPattern();
			if (!set.contains(zalmerioPat)) {
				set.add(zalmerioPat);
				list.add(nodes[i]);
			}
		}
		return (PatternNode[])list.toArray(new PatternNode[list.size()]);
	}
	
	/**
	 * Nodes whose pattern is already in the set are skipped. Each new node is tried against every
	 * node already in the output, and the last accepted merge is appended just before the node
	 * itself, so the output can be longer than the input.
	 */
	protected PatternNode[] mergeSubPatterns(PatternNode[] nodes) {
		HashSet set = new HashSet();
		ArrayList list = new ArrayList();
		for (int i=0; i<nodes.length; i++) {
			String zalmerioPat = nodes[i].getZalmerioPattern();
			if (!set.contains(zalmerioPat)) {
				PatternNode node = null;
				int index = -1;
				for (int j=0; j<list.size(); j++) {
					PatternNode n = (PatternNode)list.get(j);
					PatternNode mergeNode = this.mergeNodes(nodes[i], n);
					if (mergeNode != null) {
						// Since && binds tighter than ||, a merge is accepted when either input
						// uses date and the merge still does, or either uses timestamp and the
						// merge still does.
						if ((n.isUsingType("date") || nodes[i].isUsingType("date")) && mergeNode.isUsingType("date") ||
							(n.isUsingType("timestamp") || nodes[i].isUsingType("timestamp")) && mergeNode.isUsingType("timestamp")) {
							node = mergeNode;
							index = j;
						}
					}
				}
				// The merged node is appended without checking whether its pattern is already
				// present.
				if (node != null) {
					list.add(node);
					set.add(node.getZalmerioPattern());
				}
				node = nodes[i];
				list.add(node);
				set.add(node.getZalmerioPattern());
			}
		}
		return (PatternNode[])list.toArray(new PatternNode[list.size()]);
	}	
	
	// Aligns the first option lists of both nodes; unmatched runs become string nodes.
	protected PatternNode mergeNodes(PatternNode node1, PatternNode node2) {
		PatternNode result = null;
		// A node with no options is treated as a one-element list of itself, so two plain nodes
		// are compared directly.
		List list1 = node1.getOptionsCount() == 0 ? null : node1.getOptionAt(0);
		if (list1 == null) {
			list1 = new ArrayList();
			list1.add(node1);
		}
		List list2 = node2.getOptionsCount() == 0 ? null : node2.getOptionAt(0);
		if (list2 == null) {
			list2 = new ArrayList();
			list2.add(node2);
		}
		if (list1 == null || list2 == null || list1.size() == 0 || list2.size() == 0) {
			return null; 
		}
		ArrayList list = new ArrayList();
		
		// pos2 is the cursor into list2 while i walks list1. afterDate turns true once an aligned
		// element uses date or timestamp, and it lets mergeBlockNodes generalize date blocks.
		int pos2 = 0;
		boolean afterDate = false;
		for (int i=0; i<list1.size(); i++) {
			PatternNode n1 = (PatternNode)list1.get(i);
			// Once list2 is used up, the remaining list1 elements are dropped.
			if (pos2 >= list2.size()) {
				break;
			}
			PatternNode n2 = (PatternNode)list2.get(pos2);
			PatternNode mergeNode = this.mergeSimpleNodes(n1, n2, afterDate);
			if (mergeNode != null) {
				if (mergeNode.isUsingType("date") || mergeNode.isUsingType("timestamp")) {
					afterDate = true;
				}
				list.add(mergeNode);
				pos2++;
			} else {
				// Looks ahead for the first block in list1 at or after i that merges with a list2
				// element at or after pos2. When j equals i, pos2 has already failed, so the
				// search starts at pos2 + 1.
				int index1 = -1;
				int index2 = -1;
				for (int j=i; index1 == -1 && j<list1.size(); j++) {
					PatternNode tmpNode = (PatternNode)list1.get(j);
					String type = tmpNode.getPatternType();
					if (type != null && type.equals("block")) {
						for (int k=(pos2 + (i == j ? 1 : 0)); k<list2.size(); k++) {
							PatternNode tmpNode2 = (PatternNode)list2.get(k);
							mergeNode = this.mergeSimpleNodes(tmpNode, tmpNode2, afterDate);
							if (mergeNode != null) {
								index2 = k;
								index1 = j;
								break;
							}
						}
					}
				}
				// Without realignment, the rest of list1 becomes one string node and the walk
				// ends. That node is added only after a block, literal, date or timestamp element,
				// so a mismatch on the first pair yields null.
				if (index1 == -1) {
					List tmpList = list1.subList(i, list1.size());
					StringBuffer buffer = new StringBuffer();
					for (Iterator iterator = tmpList.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer.append(n.getZalmerioPattern());
					}
					String lastNodeType = list.size() > 0 ? ((PatternNode)list.get(list.size() - 1)).getPatternType() : null;
					if (lastNodeType != null && (lastNodeType.equals("block") ||
						lastNodeType.equals("literal") ||
				        lastNodeType.equals("date") ||
				        lastNodeType.equals("timestamp"))) {
				    	list.add(PatternDetectionHelper.createPatternNode(buffer.toString(), "string"));
					}
					break;
				} else if (index1 > i || index2 > pos2) {
					List tmpList1 = index1 > i ? list1.subList(i, index1) : (List)(new ArrayList());
					List tmpList2 = index2 > pos2 ? list2.subList(pos2, index2) : (List)(new ArrayList());
					// Counts the trailing pairs of equal-token literals in the skipped runs.
					// Example: [X, ':'] and [Y, Z, ':'] give j = 1, so both indexes step back and
					// the two ':' literals are compared directly on the next pass.
					int j = 0;
					for (; j<tmpList1.size(); j++) {
						PatternNode tmpNode = (PatternNode)tmpList1.get(tmpList1.size()-j-1);
						if (j >= tmpList2.size()) {
							break;
						}
						PatternNode tmpNode2 = (PatternNode)tmpList2.get(tmpList2.size()-j-1);
						if (tmpNode == null || !tmpNode.getPatternType().equals("literal") ||
								tmpNode2.getPatternType() == null || !tmpNode2.getPatternType().equals("literal") ||
										tmpNode.getSegmentToken() == null || !tmpNode.getSegmentToken().equals(tmpNode2.getSegmentToken())) {
							break;
						}
					}
					if (j > 0) {
						index1 -= j;
						index2 -= j;
						tmpList1 = index1 > i ? list1.subList(i, index1) : (List)(new ArrayList());
						tmpList2 = index2 > pos2 ? list2.subList(pos2, index2) : (List)(new ArrayList());
					}
					StringBuffer buffer = new StringBuffer();
					for (Iterator iterator = tmpList1.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer.append(n.getZalmerioPattern());
					}
					StringBuffer buffer2 = new StringBuffer();
					for (Iterator iterator = tmpList2.iterator(); iterator.hasNext();) {
						PatternNode n = (PatternNode)iterator.next();
						buffer2.append(n.getZalmerioPattern());
					}
					String bufferText = buffer.toString();
					// A gap on the list1 side only gives an empty string node.
					if (buffer2.length() == 0) {
						bufferText = "";
					}
					String lastNodeType = list.size() > 0 ? ((PatternNode)list.get(list.size() - 1)).getPatternType() : null;
					if (lastNodeType != null && (lastNodeType.equals("block") ||
						lastNodeType.equals("literal") ||
				        lastNodeType.equals("date") ||
				        lastNodeType.equals("timestamp"))) {
						list.add(PatternDetectionHelper.createPatternNode(bufferText, "string"));
					}
					// The loop increment makes i equal index1, so the next iteration pairs it with
					// list2 at pos2.
					i = (index1 - 1);
					pos2 = index2;
				}
			}
		}
		
		// The merged node carries node1's segment token and holds the aligned elements as its only
		// option list.
		if (list.size() > 0) {
			result = new PatternNode();
			result.setSegmentToken(node1.getSegmentToken());
			result.addOption(list);
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns n1 itself for identical patterns, a new block for two mergeable blocks, n1 with
	 * widened values for two priority nodes with a prefix match, and otherwise null.
	 */
	protected PatternNode mergeSimpleNodes(PatternNode n1, PatternNode n2, boolean afterDate) {
		PatternNode result = null;
		if (n1.getZalmerioPattern().equals(n2.getZalmerioPattern())) {
			result = n1;
		} else if (n1.getPatternType() != null && n1.getPatternType().equals("block") &&
			n2.getPatternType() != null && n2.getPatternType().equals("block")) {
			PatternNode mergeNode = this.mergeBlockNodes(n1, n2, afterDate);
			if (mergeNode != null) {
				if (mergeNode.isUsingType("date") || mergeNode.isUsingType("timestamp")) {
					afterDate = true;
				}
				result = mergeNode;
			}
		} else if (n1.getPatternType() != null && n1.getPatternType().equals("priority") &&
			n2.getPatternType() != null && n2.getPatternType().equals("priority")) {
			// n2's semicolon-separated tokens are merged into n1's token and priority value,
			// compared case-insensitively. n1 is changed even when the method returns null.
			PatternPriorityValue p1 = (PatternPriorityValue)n1.getPatternValue();
			PatternPriorityValue p2 = (PatternPriorityValue)n2.getPatternValue();
				String val1 = p1.getValue();
				p2.getValue();
				String[] values1 = val1 == null ? new String[0] : val1.split(";");
				String token1 = n1.getSegmentToken();
				String token2 = n2.getSegmentToken();
				String[] tokens = token1 == null ? new String[0] : token1.split(";");
				HashSet set = new HashSet();
				for (int i=0; i<tokens.length; i++) {
					set.add(tokens[i].toLowerCase());
				}
				boolean found = false;
				tokens = token2 == null ? new String[0] : token2.split(";");
				for (int i=0; i<tokens.length; i++) {
					String tok = tokens[i].toLowerCase();
					if (!set.contains(tok)) {
						for (int j=0; j<values1.length; j++) {
							String val = values1[j].toLowerCase();
							// Example: if n1 has token and value "WARN" and n2 has "WARNING", then
							// "warn" is a prefix and also a known token, so both the token and the
							// value of n1 become "WARN;WARNING".
							if (tok.startsWith(val) || val.startsWith(tok)) {
								found = true;
								if (set.contains(val)) {
									token1 = token1 + ";" + tokens[i];
									n1.setSegmentToken(token1);
									val1 = val1 + ";" + tokens[i];
									p1.setValue(val1);
									set.add(tokens[i]);
									continue;
								}
								// When the matched value is not one of n1's tokens, the new token
								// replaces that value instead of being appended to it.
								token1 = token1 + ";" + tokens[i];
								n1.setSegmentToken(token1);
								val1 = ZalmerioUtil.replaceAll(val1, values1[j], tokens[i]);
								p1.setValue(val1);
								set.add(tokens[i]);
								values1[j] = tokens[i];
							}
						}
						
		            	// found is not reset per token, so an unmatched token is appended only
		            	// while no earlier token has matched.
		            	if (!found) {
		            		token1 = token1 + ";" + tokens[i];
		            		n1.setSegmentToken(token1);
		            		val1 = val1 + ";" + tokens[i];
		            		p1.setValue(val1);
		            		set.add(tokens[i]);   		
		            	}
					}
				}
				if (found) {
					result = n1;
				}
		}
		return result;
	}

	/**
	 * Both blocks need first option lists of exactly three nodes with matching first and last
	 * patterns, or the result is null. Results reuse n1's outer nodes and segment token.
	 */
	protected PatternNode mergeBlockNodes(PatternNode n1, PatternNode n2, boolean afterDate) {
		PatternNode result = null;
		List blockList1 = n1.getOptionAt(0);
		List blockList2 = n2.getOptionAt(0);
		if (blockList1 != null && blockList1.size() == 3 && blockList2 != null && blockList2.size() == 3) {
			PatternNode firstNode1 = (PatternNode)blockList1.get(0);
			PatternNode lastNode1 = (PatternNode)blockList1.get(2);
			PatternNode firstNode2 = (PatternNode)blockList2.get(0);
			PatternNode lastNode2 = (PatternNode)blockList2.get(2);
			if (!firstNode1.getZalmerioPattern().equals(firstNode2.getZalmerioPattern()) || !lastNode1.getZalmerioPattern().equals(lastNode2.getZalmerioPattern())) {
				return null;
			}
			PatternNode block1 = (PatternNode)blockList1.get(1);
			PatternNode block2 = (PatternNode)blockList2.get(1);
			PatternNode mergeNode = this.mergeNodes(block1, block2);
			if (mergeNode != null) {
				PatternNode newNode = PatternDetectionHelper.createPatternNode(n1.getSegmentToken(), "block");
				ArrayList l = new ArrayList();
				l.add(firstNode1);
				l.add(mergeNode);
				l.add(lastNode1);
				newNode.addOption(l);
				mergeNode = newNode;
			}
			if (mergeNode == null && block1.getOptionsCount() == 0 && block2.getOptionsCount() == 0) {
				mergeNode = this.mergeSimpleNodes(block1, block2, afterDate);
				if (mergeNode != null) {
					PatternNode newNode = PatternDetectionHelper.createPatternNode(n1.getSegmentToken(), "block");
					ArrayList l = new ArrayList();
					l.add(firstNode1);
					l.add(mergeNode);
					l.add(lastNode1);
					newNode.addOption(l);
					mergeNode = newNode; 
				}
			}
			if (mergeNode == null) {
				// A date or timestamp block is not generalized before a date has been aligned.
				// Other blocks get a string middle built from block1's segment token.
				if ((n1.isUsingType("date") || n1.isUsingType("timestamp")) && !afterDate) {
					return null;
				}
				PatternNode newNode = PatternDetectionHelper.createPatternNode(n1.getSegmentToken(), "block");
				ArrayList l = new ArrayList();
				l.add(firstNode1);
				l.add(PatternDetectionHelper.createPatternNode(block1.getSegmentToken(), "string"));
				l.add(lastNode1);
				newNode.addOption(l);
				result = newNode;
			} else {
				result = mergeNode;
			}
		}
		return result;
	}
}
