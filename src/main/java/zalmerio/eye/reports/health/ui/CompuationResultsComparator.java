/*
 * Orders ComputationResults for display. Null results come first. When both are
 * KnowledgeComputationResults, the one whose all-result has the higher weight comes first. Ties,
 * and all other pairs, fall back to the name: a null name comes first, the name "other" goes after
 * the rest, and anything else sorts alphabetically.
 */
package zalmerio.eye.reports.health.ui;

import java.util.Comparator;

import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;

public class CompuationResultsComparator implements Comparator {

/* (non-Javadoc)
 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
 */
public int compare(Object o1, Object o2) {
		
		ComputationResults r1 = (ComputationResults)o1;
		ComputationResults r2 = (ComputationResults)o2;
		
		if((r1==null) && (r2==null))
			return 0;
		else
		if(r1==null)
			return -1;
		else
		if(r2==null)
			return 1;
		
		if((r1 instanceof KnowledgeComputationResults) && (r2 instanceof KnowledgeComputationResults)){
			KnowledgeComputationResults knowledgeResults1 = (KnowledgeComputationResults)o1;
			KnowledgeComputationResults knowledgeResults2 = (KnowledgeComputationResults)o2;
			
			ComputationResult allResult1 = knowledgeResults1!=null?knowledgeResults1.getAllResult():null;
			ComputationResult allResult2 = knowledgeResults2!=null?knowledgeResults2.getAllResult():null;
			
			// A missing all-result counts as weight 0. With weights 5 for r1 and 3 for r2,
			// diffLevel is -2, so the result is -1 and the heavier r1 sorts first.
			double diffLevel = (allResult2!=null?allResult2.getWeight():0) - (allResult1!=null?allResult1.getWeight():0);
			if(diffLevel!=0)
				return (diffLevel<0)?-1:1;
			
		}
		
		String n1 = r1.getName();
		String n2 = r2.getName();
		
		if((n1==null) && (n2==null))
			return 0;
		else
		if(n1==null)
			return -1;
		else
		if(n2==null)
			return 1;
		
		// "other" is sent to the end whatever its alphabetical place. It is checked before
		// compareTo, so it also comes after names that sort later than it.
		if(n1.equals("other"))
			return 1;
		if(n2.equals("other"))
			return -1;
		
		return n1.compareTo(n2);
	}

}
