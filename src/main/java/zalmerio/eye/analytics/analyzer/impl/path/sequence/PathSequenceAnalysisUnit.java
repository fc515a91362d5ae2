/*
 * Pairs a path sequence with a list of integer indexes. The copy constructor builds a new sequence
 * with the same id and nodes and copies the indexes into this unit's own list, so later additions
 * to the copy leave the source's lists unchanged. getOverlappingIndexes tests another unit's
 * indexes against the window that each of this unit's indexes spans, and compareTo orders units by
 * their first index.
 */
package zalmerio.eye.analytics.analyzer.impl.path.sequence;

import java.util.ArrayList;
import java.util.List;

public class PathSequenceAnalysisUnit implements Comparable{
	
	private PathSequence sequence;
	private List indexes = new ArrayList();
	
	public PathSequenceAnalysisUnit(String id){
		this.sequence = new PathSequence(id);		
	}
	
	public PathSequenceAnalysisUnit(PathSequenceAnalysisUnit unit){
		this.sequence = new PathSequence(unit.getId());
		
		addAllSequenceNodes(unit.getSequence());
		
		addAllIndexes(unit.getIndexes());
	}
	
	public String getId(){
		return sequence.getId();
	}

	public PathSequence getSequence() {
		return sequence;
	}
	
	public void addSequenceNode(PathSequenceNode sequenceNode){
		sequence.addSequenceNode(sequenceNode);
	}
	
	public void addAllSequenceNodes(PathSequence sequence){
		this.sequence.addAllSequenceNodes(sequence);
	}
	
	public int getSequenceLength(){
		return sequence.getSequenceNodes().size();
	}
	
	public void addIndex(int index){
		this.indexes.add(new Integer(index));
	}
	
	public void addAllIndexes(List indexes){
		this.indexes.addAll(indexes);
	}
	
	/**
	 * Removes only the first entry equal to index; later duplicates stay, and an absent value
	 * changes nothing.
	 */
	public void removeIndex(int index){
		Integer indexInteger = null;
		
		for (int i = 0; i < indexes.size(); i++){
			indexInteger = (Integer)indexes.get(i);
			
			if (indexInteger.intValue() == index){
				indexes.remove(i);
				break;
			}
		}	
	}
	
	/**
	 * Each Integer is unboxed for removeIndex(int), so each value removes at most one matching
	 * entry.
	 */
	public void removeAllIndexes(List indexes){		
		Integer indexInteger = null;
		
		for (int i = 0; i < indexes.size(); i++){
			indexInteger = (Integer)indexes.get(i);
			
			removeIndex(indexInteger);
		}	
	}
	
	public List getIndexes(){
		return indexes;
	}
	
	public int getNumberOfIndexes(){
		return indexes.size();
	}
	
	/**
	 * Another unit's index overlaps when it lies in [index, index + sequence length) for some own
	 * index. It is added once for each own window it falls in, so duplicates can appear. Example:
	 * length 3, own indexes 2 and 4; other index 4 falls in [2,5) and [4,7) and is added twice.
	 */
	public List getOverlappingIndexes(PathSequenceAnalysisUnit other){
		List overlappingIndexes = new ArrayList();
		
		List otherUnitIndexes = other.getIndexes();
		
		Integer otherUnitIndexInteger = null;
		Integer indexInteger = null;
		
		int sequenceLength = sequence.getSequenceLength();
		
		for (int i = 0; i < otherUnitIndexes.size(); i++){
			otherUnitIndexInteger = (Integer)otherUnitIndexes.get(i);
			int otherUnitIndex = otherUnitIndexInteger.intValue();
			
			for (int j = 0; j < indexes.size(); j++){
				indexInteger = (Integer)indexes.get(j);
				int index = indexInteger.intValue();
				
				if (otherUnitIndex >= index && otherUnitIndex < (index + sequenceLength)){
					overlappingIndexes.add(otherUnitIndexInteger);
				}
			}
		}
		
		return overlappingIndexes;
	}
	
	public String toShortString(){
		return sequence.toShortString();
	}
	
	@Override
	public String toString(){
		return sequence.toShortString();
	}

	/**
	 * Compares first indexes only; both units must hold at least one index.
	 */
	public int compareTo(Object arg0) {
		PathSequenceAnalysisUnit other = (PathSequenceAnalysisUnit)arg0;
		
		Integer index = (Integer)this.getIndexes().get(0);
		Integer otherIndex = (Integer)other.getIndexes().get(0);
		
		return index.compareTo(otherIndex);
	}
}
