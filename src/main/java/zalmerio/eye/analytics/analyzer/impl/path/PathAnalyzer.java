package zalmerio.eye.analytics.analyzer.impl.path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.analytics.analyzer.AnalyzerHelper;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerError;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.ZalmeRioAbstractAnalyzer;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequence;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequenceAnalysisUnit;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequenceNode;
import zalmerio.eye.analytics.analyzer.impl.path.sequence.PathSequences;
import zalmerio.eye.analytics.analyzer.impl.path.stats.PathAverageTimeStats;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;

/**
 * Builds one node sequence per process id and finds consecutive node pairs that recur within it.
 * Recurring pairs are chained into longer units, and each sequence is cut into path segments.
 * Segment total times are compared with statistics stored per log.
 */
public class PathAnalyzer extends ZalmeRioAbstractAnalyzer
{
	public static final String KEY_PROCESS_ID			= "processId";
	public static final String KEY_NODE_KEY				= "nodeKey";	
	
	public static final String ANALYZER_KEY									= "path";
	public static final String PATH_ANALYZER_STATISTICS_ROOT_DIR 			= ANALYZER_STATISTICS_ROOT_DIR +
																				ANALYZER_KEY + "/";
	public static final String PATH_ANALYZER_STATISTICS_FILE				= "data.log";
	public static final String PATH_ANALYZER_STATISTICS_FILE_SEPERATOR		= "$;$";	
	
	public static final String TIME_EXCEPTION_TYPE		= "1";
	/**
	 * Resolved once when the class loads. It serves as the id and name of the time error and as
	 * its key in each result's data map.
	 */
	public static final String TIME_EXCEPTION_STRING	= AnalyzerError.getErrorStringFromKey(TIME_EXCEPTION_TYPE);
		
	protected HashMap sequences					= new HashMap();
	protected HashMap analysisUnits				= new HashMap();
	
	protected List pathSequences				= new ArrayList();
	protected List tmpPathSequences				= new ArrayList();
	protected HashMap pathSequencesIndexing		= new HashMap();
	protected HashMap tmpPathSequencesIndexing	= new HashMap();	
	
	protected HashMap nodesToResultsByTimeUnit	= new HashMap();
	
	@Override
	public void init(AnalyticsQuery analyticsQuery)
	{
		super.init(analyticsQuery);
		
		// These two maps and the temporary path-sequence list and index are recreated. The
		// path-sequence list, its index and nodesToResultsByTimeUnit keep whatever they already hold.
		sequences					= new HashMap();
		analysisUnits				= new HashMap();		
		tmpPathSequences			= new ArrayList();
		tmpPathSequencesIndexing	= new HashMap();
	}	
	
	@Override
	public void analyze(LogRecord record, AnalyticsMetaData metaData)
	{
		String processId	= 	getProcessId(record);
		String nodeKey		= 	getNodeKey(record);
		long nodeTimestamp	=	getEventTimestamp(record);
		
		DataReference nodeDataReference	= getDataReference(record);
		
				
		// A null or empty process id never finds a stored sequence. Each such record starts a new
		// one-node sequence that replaces the previous entry under the same key.
		PathSequence sequence = getSequence(processId);
		
		if(sequence == null)
		{
			sequence = new PathSequence(processId);
		}				
		
		PathSequenceNodeRequest request = new PathSequenceNodeRequest();
		request.setNodeKey(nodeKey);
		request.setNodeTimestamp(nodeTimestamp);
		request.setNodeDataReference(nodeDataReference);
		
		PathSequenceNode node = createSequenceNode(request);
		
		addNodeKeyToSequence(sequence, node);
		
		addSequence(processId, sequence);
		
		// Copies the current entries of resultsByTimeUnit into a map kept for this node.
		// addExceptionalSequenceToTimeResults looks them up by a sequence's first node.
		saveNodeToResultsByTime(node);
	}	
	
	protected String getProcessId(LogRecord record)
	{
		String processId = getKey(record, KEY_PROCESS_ID);
		
		return processId;		
	}
	
	protected String getNodeKey(LogRecord record)
	{
		String nodeKey = getKey(record, KEY_NODE_KEY);
		
		return nodeKey;		
	}	
	
	public HashMap getSequences()
	{
		return sequences;
	}
	
	protected PathSequence getSequence(String processId)
	{
		return getSequence(sequences, processId);
	}	
	
	protected PathSequence getSequence(HashMap sequences, String processId)
	{
		if(processId == null || processId.length() == 0)
		{
			return null;
		}
		
		PathSequence sequence = (PathSequence)sequences.get(processId);
		
		return sequence;
	}
	
	protected void addNodeKeyToSequence(PathSequence sequence, PathSequenceNode node)
	{
		sequence.addSequenceNode(node);
	}
	
	protected PathSequenceNode createSequenceNode(PathSequenceNodeRequest request)
	{
		PathSequenceNode node = new PathSequenceNode();
		
		node.setKey(request.getNodeKey());
		node.setTimestamp(request.getNodeTimestamp());
		node.setDataReference(request.getNodeDataReference());
		
		return node;
	}	
	
	public void setSequences(HashMap sequences)
	{
		this.sequences = sequences;
	}	
	
	protected void addSequence(String processId, PathSequence sequence)
	{
		addSequence(this.sequences, processId, sequence);
	}
	
	protected void addSequence(HashMap sequences, String processId, PathSequence sequence)
	{
		sequences.put(processId, sequence);
	}	
	
	public void setAnalysisUnits(HashMap analysisUnits)
	{
		this.analysisUnits = analysisUnits;
	}	
	
	protected void saveNodeToResultsByTime(PathSequenceNode node)
	{
		HashMap resultsByTime = (HashMap)nodesToResultsByTimeUnit.get(node);
		
		if(resultsByTime == null)
		{
			resultsByTime = new HashMap();
			nodesToResultsByTimeUnit.put(node, resultsByTime);
		}
		
		resultsByTime.putAll(resultsByTimeUnit);
	}
	
	@Override
	public void updateResults()
	{
		// Order matters. generatePathSequences reads the units stored by analyzeSequences, and
		// mergePathSequences consumes the temporary groups it builds. Indexing and results then
		// work on the merged list.
		analyzeSequences();
		
		generatePathSequences();		
		
		mergePathSequences();		
		
		updatePathSequencesIndexing();
		
		generateResults();
	}
	
	protected void analyzeSequences()
	{	
		analyzeSequences(getSequences());
	}
	
	protected void analyzeSequences(HashMap pathSequences)
	{
		Collection pathSequencesCollection = pathSequences.values();
		
		Iterator it = pathSequencesCollection.iterator();
		
		PathSequence sequence  	= null;
		List reoccuringUnits		= null;
		List sortedReocuringUnits	= null;
		
		while(it.hasNext())
		{
			sequence = (PathSequence)it.next();
			reoccuringUnits = analyzeSequence(sequence);
			sortedReocuringUnits = getSortedReocuringUnits(reoccuringUnits);
			
			analysisUnits.put(sequence.getId(), sortedReocuringUnits);
		}		
	}		
	
	/**
	 * Returns the recurring units of one sequence, one entry per occurrence. Units start as every
	 * window of two consecutive nodes, keyed by toShortString. Example: nodes a,b,c,a,b give ab at
	 * 0, bc at 1, ca at 2 and ab at 3; only ab recurs, so the result holds ab at 0 and ab at 3.
	 * Fewer than two nodes give an empty list.
	 */
	protected List analyzeSequence(PathSequence sequence)
	{		
		List analysisUnits 				= new ArrayList();
		List reoccuringUnits			= new ArrayList();
		List result						= new ArrayList();
		
		List sequenceNodes				= null;
		List subSequenceNodes			= null;
		List unitIndexes				= null;
		
		PathSequenceNode sequenceNode	= null;
		PathSequenceNode n0				= null;
		PathSequenceNode n1				= null;
		
		PathSequenceAnalysisUnit analysisUnit 	= null;
		PathSequenceAnalysisUnit tmp			= null;
		String analysisUnitShortString			= null;
		
		HashMap analysisUnitsIndexes	= new HashMap();
		HashMap indexToReoccuringUnit	= new HashMap();

		sequenceNodes = sequence.getSequenceNodes();
		
		// i + 2 <= size yields size - 1 windows. Unit i covers nodes i and i + 1, so positions in
		// analysisUnits line up with node positions.
		for(int i=0; i + 2 <= sequenceNodes.size(); i++)
		{
			analysisUnit 		= new PathSequenceAnalysisUnit(sequence.getId());
			subSequenceNodes 	= sequenceNodes.subList(i, i + 2);
			
			for(int j=0; j < subSequenceNodes.size(); j++)
			{
				sequenceNode = (PathSequenceNode)subSequenceNodes.get(j);
				
				analysisUnit.addSequenceNode(sequenceNode);
			}
			
			analysisUnit.addIndex(i);
			analysisUnits.add(analysisUnit);
			
			analysisUnitShortString = analysisUnit.toShortString();
			
			if(reoccuringUnits.contains(analysisUnitShortString) == false)
			{			
				reoccuringUnits.add(analysisUnitShortString);
			}
			
			indexToReoccuringUnit.put(new Integer(i), analysisUnit);
			
			unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);
			if(unitIndexes == null)
			{
				unitIndexes = new ArrayList();
				analysisUnitsIndexes.put(analysisUnitShortString, unitIndexes);
			}
			// Indexes are appended in increasing i, so each list is ascending and its first entry
			// is the earliest occurrence.
			unitIndexes.add(new Integer(i));
		}
		
		//remove units with duplicate nodes
		//e.g. [a, a, b]
		sequenceNodes = null;
		subSequenceNodes = null;
		
		// Walks backwards so that removing position i does not shift entries not yet visited.
		// Strings seen once are dropped, and so are pairs whose two nodes share a short string,
		// such as a,a.
		for(int i= reoccuringUnits.size() - 1; i >= 0; i--)
		{
			analysisUnitShortString = (String)reoccuringUnits.get(i);
			unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);
			
			if(unitIndexes.size() == 1)
			{
				reoccuringUnits.remove(i);
				indexToReoccuringUnit.remove(unitIndexes.get(0));
			}			
			else
			{
				//analysisUnitsIndexes should be sorted!!
				tmp = (PathSequenceAnalysisUnit)analysisUnits.get((Integer)unitIndexes.get(0));
				
				n0 = (PathSequenceNode)tmp.getSequence().getSequenceNodes().get(0);
				n1 = (PathSequenceNode)tmp.getSequence().getSequenceNodes().get(1);
				if(n0.toShortString().equals(n1.toShortString()))
				{
					reoccuringUnits.remove(i);
					
					for(int j=0; j < unitIndexes.size(); j++)
					{
						indexToReoccuringUnit.remove(unitIndexes.get(j));
					}					
				}				
			}
		}	
		
		//we have removed from reoccuringUnits units which are not needed anymore
		//i.e. in case the size of their indexes list is 1
		handleReoccuringUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit);
		
		// Surviving strings, merged ones included, are expanded into the unit stored at each of
		// their indexes.
		for(int i = 0; i < reoccuringUnits.size(); i++)
		{
			analysisUnitShortString	= (String)reoccuringUnits.get(i);
			
			//it might be null if it represents a merged unit
			if(analysisUnitShortString != null)
			{
				unitIndexes = (List)analysisUnitsIndexes.get(analysisUnitShortString);			
				
				for(int j = 0; j < unitIndexes.size(); j++)
				{
					result.add(analysisUnits.get(((Integer)unitIndexes.get(j)).intValue()));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Tries to merge each recurring unit with the recurring unit that starts on its last node.
	 * Merged strings are appended to reoccuringUnits and visited in this same loop, so they can
	 * merge again and chains can grow past three nodes.
	 */
	protected void handleReoccuringUnits(
		List analysisUnits, 
		HashMap analysisUnitsIndexes,
		List reoccuringUnits,
		HashMap indexToReoccuringUnit)
	{
		String reoccuringUnitShortString = null;
		List unitIndexes = null;

		List mergedUnitsList		= new ArrayList();
		List currentMergedUnitsList = null;
		HashMap mergedUnits			= new HashMap();
		HashMap mergedUnitsIndexes	= new HashMap();
		HashMap currentMergedUnits			= null;
		HashMap currentMergedUnitsIndexes	= null;
		
		int numberOfReoccuringUnits 	= 0;
		int numberOfMergeableUnits		= 0;		
		int numberOfRemovedMergedUnits 	= 0;
		int numberOfAddedMergedUnits 	= 0;
		
		numberOfReoccuringUnits = reoccuringUnits.size();
		
		for(int i = 0; i < numberOfReoccuringUnits; i++)
		{
			reoccuringUnitShortString = (String)reoccuringUnits.get(i);
			//it might be null if it represents a merged unit			
			if(reoccuringUnitShortString != null)
			{
				unitIndexes = (List)analysisUnitsIndexes.get(reoccuringUnitShortString);
				
				currentMergedUnitsList			= new ArrayList();
				currentMergedUnits				= new HashMap();
				currentMergedUnitsIndexes		= new HashMap();
				
				numberOfMergeableUnits = seekMergeableUnits(
					analysisUnits,
					unitIndexes, 
					indexToReoccuringUnit,
					currentMergedUnitsList,
					currentMergedUnits,
					currentMergedUnitsIndexes);
						
				if(numberOfMergeableUnits > 0)
				{
					//in case there are merged units which match only one unit we want to avoid replacing the original unit
					numberOfRemovedMergedUnits = removeSingleMergeUnits(currentMergedUnitsList, currentMergedUnits, currentMergedUnitsIndexes);
					
					//reduced the number of removed units from number of mergeable Units
					numberOfMergeableUnits -= numberOfRemovedMergedUnits;
					
					if(numberOfMergeableUnits > 0)
					{
						//replace the original units with the merged units
						numberOfAddedMergedUnits = handleMergeableUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit, currentMergedUnitsList, currentMergedUnits, currentMergedUnitsIndexes);
						
						// Extends the bound so the strings just appended to reoccuringUnits are
						// still visited before the loop ends.
						numberOfReoccuringUnits += numberOfAddedMergedUnits;
						
						mergedUnitsList.addAll(currentMergedUnitsList);
						mergedUnits.putAll(currentMergedUnits);
						mergedUnitsIndexes.putAll(currentMergedUnitsIndexes);
					}
				}						
			}
		}

		handleOverlappingReoccuringUnits(analysisUnits, analysisUnitsIndexes, reoccuringUnits, indexToReoccuringUnit);
	}	
	
	/**
	 * For an occurrence at unitIndex, a unit of length L ends on node unitIndex + L - 1, which is
	 * where the following unit would start; ab at 0 pairs with the unit at 1. Each match adds a
	 * merged unit holding both node lists with the shared node once. It is keyed by
	 * "shortA,shortB", and its positions are stored as the string "unitIndex,nextUnitIndex".
	 * Returns the number of matches.
	 */
	protected int seekMergeableUnits(
		List analysisUnits,
		List unitIndexes, 
		HashMap indexToReoccuringUnit,
		List mergedUnitsList,
		HashMap mergedUnits,
		HashMap mergedUnitsIndexes)
	{
		int numberOfMergeableUnits			= 0;		
		Integer unitIndexInteger			= null;
		PathSequenceAnalysisUnit analysisUnit 		= null;
		PathSequenceAnalysisUnit tmp				= null;
		PathSequenceAnalysisUnit merged				= null;
		PathSequence sequence1						= null;
		PathSequence sequence2						= null;
		PathSequenceNode last						= null;
		PathSequenceNode first						= null;
		PathSequenceNode node						= null;		
		String mergedUnitsString					= null;
		List mergedUnitList							= null;
		List mergedUnitsIndexesList					= null;
		
		for(int i = 0; i < unitIndexes.size(); i++)
		{
			unitIndexInteger = (Integer)unitIndexes.get(i);
			int unitIndex = unitIndexInteger.intValue();
			
			analysisUnit = (PathSequenceAnalysisUnit)analysisUnits.get(unitIndex);
			sequence1 = analysisUnit.getSequence();
			last = (PathSequenceNode)sequence1.getSequenceNodes().get(analysisUnit.getSequenceLength() - 1);
			
			int nextUnitIndex = unitIndex + analysisUnit.getSequenceLength() - 1; 
			
			//it's not the last unitIndex
			if(nextUnitIndex < analysisUnits.size())
			{
				tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(new Integer(nextUnitIndex));
				
				//the unit for next unitIndex exists in analysisUnits
				if(tmp != null)
				{
					sequence2 = tmp.getSequence();
					first = (PathSequenceNode)sequence2.getSequenceNodes().get(0);	
					
					// This compares node references, not short strings.
					if(last == first)
					{
						//we must make sure that both sequenced do not contain a same node besides the first,
						//since if they would then that would mean that a cycle exists and thus merging them 
						//would not be correct
						if(hasCommonNode(sequence1, sequence2) == false)
						{
							//we definitely have mergeable units
							numberOfMergeableUnits++;
							
							merged = new PathSequenceAnalysisUnit(analysisUnit.getId());
							
							//copy all nodes from sequence1
							for(int k=0; k < sequence1.getSequenceNodes().size(); k++)
							{
								node = (PathSequenceNode)sequence1.getSequenceNodes().get(k);
								merged.addSequenceNode(node);
							}
							
							//copy all nodes from sequence2, starting from 1 since 0 is the same as last 
							for(int k=1; k < sequence2.getSequenceNodes().size(); k++)
							{
								node = (PathSequenceNode)sequence2.getSequenceNodes().get(k);
								merged.addSequenceNode(node);
							}
							
							merged.addIndex(unitIndex);
							
							//add to mergedUnits hashmap by the corresponding keys
							mergedUnitsString = analysisUnit.toShortString() + "\u0000" + tmp.toShortString();
												
							mergedUnitsList.add(merged);
							
							mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
							
							if(mergedUnitList == null)
							{
								mergedUnitList = new ArrayList();
								mergedUnits.put(mergedUnitsString, mergedUnitList);	
							}
							
							mergedUnitList.add(merged);
							
							mergedUnitsIndexesList = (List)mergedUnitsIndexes.get(mergedUnitsString);
							
							if(mergedUnitsIndexesList == null)
							{
								mergedUnitsIndexesList = new ArrayList();
								mergedUnitsIndexes.put(mergedUnitsString, mergedUnitsIndexesList);
							}
							
							mergedUnitsIndexesList.add(new String(unitIndex + "," + nextUnitIndex));
						}					
					}	
				}
			}
		}		
		
		return numberOfMergeableUnits;
	}	
	
	protected boolean hasCommonNode(PathSequence sequence1, PathSequence sequence2)
	{
		boolean hasCommonNode = false;
		PathSequence source = null;
		PathSequence target = null;
		List sourceNodes	= null;
		PathSequenceNode sourceNode = null;
		
		//find out the smaller sequence
		if(sequence1.getSequenceLength() > sequence2.getSequenceLength())
		{
			source = sequence2;
			target = sequence1;
		}
		else
		{
			source = sequence1;
			target = sequence2;
		}
		
		sourceNodes = source.getSequenceNodes();
		
		//seek common nodes between the smaller sequence and the larger one
		for(int i=0; i < sourceNodes.size(); i++)
		{
			sourceNode = (PathSequenceNode)sourceNodes.get(i);
			if(target.containsNode(sourceNode, true))
			{
				hasCommonNode = true;
				break;
			}
		}
		
		return hasCommonNode;
	}
	
	/**
	 * A pair combination found at only one position is discarded, so merges replace the originals
	 * only when the same combination recurs. Returns how many combinations were discarded.
	 */
	protected int removeSingleMergeUnits(
		List mergedUnitsList,
		HashMap mergedUnits,
		HashMap mergedUnitsIndexes)
	{
		Iterator it = mergedUnitsIndexes.entrySet().iterator();
		Map.Entry entry					= null;
		String mergedUnitsString		= null;
		List mergedUnitsIndexesList		= null;
		List mergedUnitList				= null;
		List mergedUnitsIndexesToRemove = new ArrayList();
		PathSequenceAnalysisUnit merged	= null;
		int numberOfRemovedMergedUnits 	= 0;
		
		while(it.hasNext())
		{
			entry = (Map.Entry)it.next();
			
			mergedUnitsString = (String)entry.getKey();
			mergedUnitsIndexesList = (List)entry.getValue();
			
			if(mergedUnitsIndexesList.size() == 1)
			{
				mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
				merged = (PathSequenceAnalysisUnit)mergedUnitList.get(0);

				mergedUnitsList.remove(merged);
				mergedUnits.remove(mergedUnitsString);	
				mergedUnitsIndexesToRemove.add(mergedUnitsString);
			}
		}
		
		numberOfRemovedMergedUnits = mergedUnitsIndexesToRemove.size();
		
		//we do not update the map while looping on it so we do iterate over it at the end
		for(int i=0; i < mergedUnitsIndexesToRemove.size(); i++)
		{
			mergedUnitsIndexes.remove(mergedUnitsIndexesToRemove.get(i));
		}
		
		return numberOfRemovedMergedUnits;
	}
	
	/**
	 * Rewrites every piece of bookkeeping for each merged occurrence. The first unit's slot in
	 * analysisUnits gets the merged unit and the second's slot becomes null. Both old indexes
	 * leave their strings' lists, and the merged string gains index1. Returns how many new strings
	 * were appended to reoccuringUnits.
	 */
	protected int handleMergeableUnits(
		List analysisUnits,
		HashMap analysisUnitsIndexes, 
		List reoccuringUnits,
		HashMap indexToReoccuringUnit,
		List mergedUnitsList,
		HashMap mergedUnits,
		HashMap mergedUnitsIndexes)
	{
		Iterator it = mergedUnitsIndexes.entrySet().iterator();
		
		Map.Entry entry						= null;
		String mergedUnitsString			= null;
		//These units are after the merge
		String mergedUnitsShortString		= null;
		List mergedUnitsIndexesList			= null;
		List unitIndexes					= null;
		List mergedUnitList					= null;
		String[] keys						= null;
		String[] indexes					= null;
		String k1							= null;
		String k2							= null;
		String indexesStr					= null;
		String i1							= null;
		String i2							= null;
		PathSequenceAnalysisUnit merged		= null;
		int numberOfAddedMergedUnits 		= 0;
		
		while(it.hasNext())
		{
			entry = (Map.Entry)it.next();
			
			mergedUnitsString = (String)entry.getKey();
			mergedUnitsIndexesList = (List)entry.getValue();
			
			// The two keys are joined by a NUL, which the short strings (which hold commas) lack.
			keys = mergedUnitsString.split("\u0000");
			k1 = keys[0];
			k2 = keys[1];			
				
			mergedUnitList = (List)mergedUnits.get(mergedUnitsString);
			
			for(int i=0; i < mergedUnitsIndexesList.size(); i++)
			{
				indexesStr = (String)mergedUnitsIndexesList.get(i);
				indexes = indexesStr.split(",");
				
				i1 = indexes[0];
				int index1 = Integer.parseInt(i1);
				
				// The removals below pass an Integer, which selects List.remove(Object) and
				// deletes the matching index value, not the element at that position.
				unitIndexes = (List)analysisUnitsIndexes.get(k1);
				
				//since we merge them the indexes are not valid anymore
				unitIndexes.remove(new Integer(index1));
				
				indexToReoccuringUnit.remove(new Integer(index1));
				
				// A string left with one index no longer recurs. Its slot is set to null rather
				// than removed, so the loop index held by handleReoccuringUnits stays valid.
				if(unitIndexes.size() == 1)
				{
					//we change to null so we will not change the ordering of other units
					int indexToRemove = reoccuringUnits.indexOf(k1);
					
					//the unit might be a result of merge
					if(indexToRemove != -1)
					{
						reoccuringUnits.set(indexToRemove, null);
					}
				}
				
				i2 = indexes[1];
				int index2 = Integer.parseInt(i2);
				
				unitIndexes = (List)analysisUnitsIndexes.get(k2);
				
				//since we merge them the indexes are not valid anymore
				unitIndexes.remove(new Integer(index2));
				
				indexToReoccuringUnit.remove(new Integer(index2));
				
				if(unitIndexes.size() == 1)
				{
					//we change to null so we will not change the ordering of other units
					int indexToRemove = reoccuringUnits.indexOf(k2);
					
					//the unit might be a result of merge
					if(indexToRemove != -1)
					{
						reoccuringUnits.set(indexToRemove, null);
					}
				}

				// mergedUnitList and mergedUnitsIndexesList were filled in step, so position i in
				// both describes the same merge.
				merged = (PathSequenceAnalysisUnit)mergedUnitList.get(i);
				
				//we set the merged unit where was the first sequence
				analysisUnits.set(index1, merged);
				//we set null where was the second sequence
				analysisUnits.set(index2, null);
				
				mergedUnitsShortString = merged.toShortString();
				unitIndexes = (List)analysisUnitsIndexes.get(mergedUnitsShortString);

				if(unitIndexes == null)
				{
					unitIndexes = new ArrayList();
					analysisUnitsIndexes.put(mergedUnitsShortString, unitIndexes);
				}

				unitIndexes.add(new Integer(index1));
				
				//it might already be referenced since the unit can be merged with several units
				if(reoccuringUnits.contains(mergedUnitsShortString) == false)
				{
					reoccuringUnits.add(mergedUnitsShortString);
					numberOfAddedMergedUnits++;
				}
				
				indexToReoccuringUnit.put(new Integer(index1), merged);
			}
		}

		return numberOfAddedMergedUnits;
	}
	
	/**
	 * Drops a recurring unit that starts on the last node of an earlier recurring unit. Indexes
	 * are visited in ascending order and marked ones are skipped, so with two-node units at 0, 1
	 * and 2 only the one at 1 is dropped. A string left with a single index is removed entirely.
	 */
	protected void handleOverlappingReoccuringUnits(
		List analysisUnits,
		HashMap analysisUnitsIndexes,
		List reoccuringUnits,
		HashMap indexToReoccuringUnit)
	{
		Set indexesSet 					= indexToReoccuringUnit.keySet();
		List indexesList				= new ArrayList();
		List indexesToRemove			= new ArrayList();
		
		List tmpIndexes					= null;
		
		indexesList.addAll(indexesSet);
		Collections.sort(indexesList);
		
		Integer indexInteger							= null;	
		int index										= 0;
		PathSequenceAnalysisUnit reoccuringUnit 		= null;
		PathSequenceAnalysisUnit tmp					= null;
		int nextUnitIndex								= 0;
		String tmpShortString							= null;
		
		for(int i=0; i < indexesList.size(); i++)
		{
			indexInteger = (Integer)indexesList.get(i);
			
			//we check if this index wasn't already marked to be removed
			if(indexesToRemove.contains(indexInteger) == false)
			{
				index = indexInteger;
				reoccuringUnit = (PathSequenceAnalysisUnit)analysisUnits.get(index);
				
				nextUnitIndex = index + reoccuringUnit.getSequenceLength() - 1; 
				
				//it's not the last unitIndex
				if(nextUnitIndex < analysisUnits.size())
				{
					//tmp is the unit that starts at the last node of this unit
					tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(new Integer(nextUnitIndex));
					
					//we have found overlapping
					if(tmp != null)
					{
						indexesToRemove.add(new Integer(nextUnitIndex));
					}
				}			
			}
		}	
		
		//remove from all maps
		for(int i=0; i < indexesToRemove.size(); i++)
		{
			tmp = (PathSequenceAnalysisUnit)indexToReoccuringUnit.get(indexesToRemove.get(i));
			
			if(tmp != null)
			{
				indexToReoccuringUnit.remove(indexesToRemove.get(i));
			
				tmpShortString = tmp.toShortString();
				tmpIndexes = (List)analysisUnitsIndexes.get(tmpShortString);
				
				// indexesToRemove holds Integer objects, so this is List.remove(Object).
				tmpIndexes.remove(indexesToRemove.get(i));
				
				if(tmpIndexes.size() == 1)
				{
					indexToReoccuringUnit.remove(tmpIndexes.get(0));
					analysisUnitsIndexes.remove(tmpShortString);
					reoccuringUnits.remove(tmpShortString);
				}			
			}
		}
	}	
	
	/**
	 * The list from analyzeSequence holds units, not strings. Each index becomes its own one-index
	 * copy before sorting. generatePathSequences walks the result in order and expects start
	 * indexes to increase.
	 */
	protected List getSortedReocuringUnits(List reoccuringUnits)
	{		
		List sortedReocuringUnits	= new ArrayList();
		List reoccuringUnitIndexes	= null;
		
		PathSequenceAnalysisUnit reoccuringUnit = null;
		PathSequenceAnalysisUnit tmp			= null;
		Integer index							= null;
		
		for(int i=0; i < reoccuringUnits.size(); i++)
		{
			reoccuringUnit = (PathSequenceAnalysisUnit)reoccuringUnits.get(i);
			reoccuringUnitIndexes = reoccuringUnit.getIndexes();
			
			//each index should define a unique PathSequenceAnalysisUnit
			for(int j=0; j < reoccuringUnitIndexes.size(); j++)
			{
				index = (Integer)reoccuringUnitIndexes.get(j);
				
				tmp = new PathSequenceAnalysisUnit(reoccuringUnit.getId());
				tmp.addAllSequenceNodes(reoccuringUnit.getSequence());
				tmp.addIndex(index);
				
				sortedReocuringUnits.add(tmp);

			}
		}
		Collections.sort(sortedReocuringUnits);
		
		return sortedReocuringUnits;		
	}	
		
	/**
	 * Cuts each process sequence into segments: the runs between recurring units, and the units
	 * themselves. Example: nodes a,b,c,a,b with units ab at 0 and ab at 3 give the segments a,b
	 * then c then a,b. A unit that does not start past the current position adds no gap segment.
	 */
	protected void generatePathSequences()
	{
		Set pathSequencesEntries 	= getSequences().entrySet();
		Iterator it 				= pathSequencesEntries.iterator();
		
		Map.Entry pathSequencesEntry 	= null;
		String processId				= null;
		PathSequence sequence 			= null; 
		List sequenceNodes				= null;
		List subSequenceNodes			= null;
		List reoccuringUnits			= null;
		PathSequenceAnalysisUnit reoccuringUnit		= null;
		
		while(it.hasNext())
		{
			pathSequencesEntry = (Map.Entry)it.next();
			
			processId = (String)pathSequencesEntry.getKey();
			
			sequence = (PathSequence)pathSequencesEntry.getValue();
			sequenceNodes = sequence.getSequenceNodes();
			
			// Requires a list from analyzeSequences for every process id; a missing one fails on
			// size().
			reoccuringUnits = (List)this.analysisUnits.get(processId);
			
			int reoccuringUnitIndex = 0;
			int sequenceIndex = 0;
			
			for(int i = 0; i < reoccuringUnits.size(); i++)
			{
				reoccuringUnit = (PathSequenceAnalysisUnit)reoccuringUnits.get(i);
				
				reoccuringUnitIndex =  ((Integer)reoccuringUnit.getIndexes().get(0)).intValue();
				
				//add the nodes before the currently processed index
				if(reoccuringUnitIndex > sequenceIndex)
				{
					subSequenceNodes = sequenceNodes.subList(sequenceIndex, reoccuringUnitIndex);
					addTempPathSequence(processId, subSequenceNodes);
				}
				
				//add the nodes of the current analysis unit
				addTempPathSequence(processId, reoccuringUnit.getSequence().getSequenceNodes());
				
				// The next unread node follows the unit: a two-node unit at 3 moves the position
				// to 5.
				sequenceIndex = reoccuringUnitIndex + reoccuringUnit.getSequenceLength();
			}
			
			//add remaining nodes of the sequence
			if(sequenceIndex < sequenceNodes.size())
			{
				subSequenceNodes = sequenceNodes.subList(sequenceIndex,  sequenceNodes.size());
				addTempPathSequence(processId, subSequenceNodes);
			}
		}	
		
		// Both maps are released here, so init must run before analyze is called again.
		setSequences(null);
		setAnalysisUnits(null);
	}
	
	protected void addTempPathSequence(String processId, List sequenceNodes)
	{
		PathSequence tmp = new PathSequence(processId);
		tmp.setSequenceNodes(sequenceNodes);
		
		addTempPathSequence(processId, tmp);
	}
	
	protected void addTempPathSequence(String processId, PathSequence sequence)
	{
		if(sequence == null)
		{
			return;
		}
		
		String pathSequenceString = sequence.getPathSequenceString();
		
		PathSequences pathSequences = null;
		
		// Positions point into tmpPathSequences, which only grows while grouping, so a stored
		// position stays valid. A new group's position is size - 1 right after it is appended.
		Integer pathSequenceIndex = (Integer)tmpPathSequencesIndexing.get(pathSequenceString);
		
		//this pathSequenceString doesn't exist in tmpPathSequencesIndexing
		if(pathSequenceIndex == null)
		{
			pathSequences = new PathSequences();
			pathSequences.addPathSequence(sequence);
			this.tmpPathSequences.add(pathSequences);
			this.tmpPathSequencesIndexing.put(pathSequenceString, new Integer(this.tmpPathSequences.size() - 1));
		}
		//this pathSequenceString already exists in tmpPathSequencesIndexing
		else
		{
			pathSequences = (PathSequences)this.tmpPathSequences.get(pathSequenceIndex.intValue());
			pathSequences.addPathSequence(sequence);	
		}
	}	
	
	protected void mergePathSequences()
	{
		PathSequences pathSequences = null;
	
		// Walks backwards and removes each group after folding it in, so groups not yet visited
		// keep their positions.
		for(int i=this.tmpPathSequences.size() - 1; i >= 0; i--)
		{
			pathSequences = (PathSequences)this.tmpPathSequences.get(i);
			
			mergePathSequences(pathSequences);
			this.tmpPathSequences.remove(pathSequences);
		}
		
		this.tmpPathSequences 			= null;
		this.tmpPathSequencesIndexing	= null;		
	}
	
	/**
	 * Merges the input sequences with the similar PathSequences instances already held in pathSequences
	 * 
	 * @param sequences	the PathSequences to be handled
	 */
	private void mergePathSequences(PathSequences sequences)
	{
		PathSequences tmpPathSequences = null;
		PathSequences mergedPathSequences = null;
		ArrayList pathSequencesToRemove = new ArrayList();
		
		mergedPathSequences = sequences;
		
		// Every held group with the same path string is folded into the input group and removed,
		// and the result is appended. The local tmpPathSequences hides the field of the same name.
		for(int i=0; i < pathSequences.size(); i++)
		{
			tmpPathSequences = (PathSequences)pathSequences.get(i);
		
			//it's considered the same pathSequences
			if(shouldMergePathSequences(mergedPathSequences, tmpPathSequences))
			{				
				mergedPathSequences = mergeSimilarPathSequences(mergedPathSequences, tmpPathSequences);
				
				//mark the current pathSequences for removal
				pathSequencesToRemove.add(tmpPathSequences);
			}
		}
		
		for(int i=0; i < pathSequencesToRemove.size(); i++)
		{
			tmpPathSequences = (PathSequences)pathSequencesToRemove.get(i);
			pathSequences.remove(tmpPathSequences);
		}
		
		pathSequences.add(mergedPathSequences);
	}	
	
	private boolean shouldMergePathSequences(PathSequences pathSequences1, PathSequences pathSequences2)
	{
		boolean shouldMergePathSequences = false;
		
		if(pathSequences1.getPathSequenceString().equals(pathSequences2.getPathSequenceString()))
		{
			shouldMergePathSequences = true;
		}
		
		return shouldMergePathSequences;
	}
	
	private PathSequences mergeSimilarPathSequences(PathSequences pathSequences1, PathSequences pathSequences2)
	{
		PathSequences mergedPathSequences = new PathSequences();
		
		List pathSequences1Sequences = pathSequences1.getPathSequences();
		List pathSequences2Sequences = pathSequences2.getPathSequences();
		
		PathSequence sequence = null;
		
		for(int i=0; i < pathSequences1Sequences.size(); i++)
		{
			sequence = (PathSequence)pathSequences1Sequences.get(i);
			
			mergedPathSequences.addPathSequence(sequence);
		}
		
		for(int i=0; i < pathSequences2Sequences.size(); i++)
		{
			sequence = (PathSequence)pathSequences2Sequences.get(i);
			
			mergedPathSequences.addPathSequence(sequence);
		}		
		
		return mergedPathSequences;
	}		
	
	protected void updatePathSequencesIndexing()
	{
		PathSequences sequences = null;
		
		// Runs after merging because removal and appending move groups to new positions.
		for(int i=0; i < this.pathSequences.size(); i++)
		{
			sequences = (PathSequences)this.pathSequences.get(i);
			
			this.pathSequencesIndexing.put(sequences.getPathSequenceString(), new Integer(i));
		}
	}
	
	protected void generateResults()
	{
		String logId						= null;
		HashMap pathAverageTimeStats		= null;
		PathSequences sequences				= null;
		String pathSequenceString			= null;
		PathAverageTimeStats oldAverageTimeStats = null;
		PathAverageTimeStats newAverageTimeStats = null;
		
		// Only the first log id of the request is used to load and save the statistics.
		logId = (String)analyticsQuery.getRequest().getLogIds().get(0);
		pathAverageTimeStats = AnalyzerHelper.loadPathAnalyzerStatistics(logId);
		
		for(int i=0; i < this.pathSequences.size(); i++)
		{
			sequences = (PathSequences)this.pathSequences.get(i);
			pathSequenceString = sequences.getPathSequenceString();
			oldAverageTimeStats = (PathAverageTimeStats)pathAverageTimeStats.get(pathSequenceString);
			
			boolean compareToStandardDeviation = false;
			
			// A path string with no stored statistics gets a fresh entry and is not tested this
			// run, so its first run only builds the baseline.
			if(oldAverageTimeStats == null)
			{
				oldAverageTimeStats = new PathAverageTimeStats();
				oldAverageTimeStats.setPathSequenceString(pathSequenceString);
				pathAverageTimeStats.put(pathSequenceString, oldAverageTimeStats);
			}
			else
			{
				//we calculate standard deviation only if there are at least one sample
				if(oldAverageTimeStats.getCount() > 0)
				{
					compareToStandardDeviation = true;
				}
			}
			
			newAverageTimeStats = new PathAverageTimeStats();
			
			generatePathSequencesResults(sequences, oldAverageTimeStats, newAverageTimeStats, compareToStandardDeviation);
			
			AnalyzerHelper.updatePathStandardDeviation(oldAverageTimeStats, newAverageTimeStats);
		}
		
		AnalyzerHelper.savePathAnalyzerStatistics(logId, pathAverageTimeStats);
	}
	
	protected void generatePathSequencesResults(
		PathSequences sequences, 
		PathAverageTimeStats oldAverageTimeStats, 
		PathAverageTimeStats newAverageTimeStats,
		boolean compareToStandardDeviation)
	{
		List pathSequences = null;
		PathSequence sequence = null;
		
		pathSequences = sequences.getPathSequences();
		
		for(int j=0; j < pathSequences.size(); j++)
		{
			sequence = (PathSequence)pathSequences.get(j);
			
			if(compareToStandardDeviation)
			{
				if(isExceptional(oldAverageTimeStats, sequence))
				{
					addExceptionalSequence(sequence, oldAverageTimeStats);
				}
			}
			
			//we only calculate on a valid total time
			//such as between the first node and last node there is a time difference 
			long totalTime = sequence.getTotalTime();
			
			// -1 marks a sequence without a usable total time; it is left out of the count, the
			// sum and the sum of squares.
			if(totalTime != -1)
			{
				newAverageTimeStats.addCount(1);
				
				newAverageTimeStats.addTotalTime(totalTime);				
				
				// The square overflows a long once totalTime exceeds about 3.04e9, the square root
				// of Long.MAX_VALUE.
				newAverageTimeStats.addTotalTimeSquare(totalTime * totalTime);
			}
		}
	}
	
	protected boolean isExceptional(
		PathAverageTimeStats averageTimeStats, 
		PathSequence sequence)
	{
		boolean isExceptional = false;
		
		long totalTime = sequence.getTotalTime();
		
		double average = averageTimeStats.getAverage();
		double standardDeviation = averageTimeStats.getStandardDeviation();
		
		// The threshold scales the average by the deviation rather than adding it. Example:
		// average 200 with standard deviation 0.5 gives 300, and only times above 300 count as
		// exceptional.
		if(totalTime > average + (average * standardDeviation))
		{
			isExceptional = true;
		}
		
		return isExceptional;
	}
	
	protected void addExceptionalSequence(
		PathSequence sequence, 
		PathAverageTimeStats averageTimeStats)
	{
		addExceptionalSequenceToTimeResults(sequence, averageTimeStats);
		addExceptionalSequenceToAnalyzerResults(sequence, averageTimeStats);
	}
	
	protected void addExceptionalSequenceToTimeResults(
		PathSequence sequence, 
		PathAverageTimeStats averageTimeStats)
	{
		PathSequenceNode firstNode = null;
		HashMap resultsByTimeUnit = null;
		Iterator it = null;
		AnalyzerResult resultByTimeUnit = null;
		HashMap resultData = null;
		AnalyzerError analyzerError = null;
		
		firstNode = (PathSequenceNode)sequence.getSequenceNodes().get(0);
		resultsByTimeUnit = (HashMap)nodesToResultsByTimeUnit.get(firstNode);
		
		if(resultsByTimeUnit == null)
		{
			return;
		}
		
		it = resultsByTimeUnit.values().iterator();
		
		while(it.hasNext())
		{
			resultByTimeUnit = (AnalyzerResult)it.next();
			resultData = resultByTimeUnit.getResultData();
			
			if(resultData == null)
			{
				resultData = new HashMap();
				resultByTimeUnit.setResultData(resultData);
			}
			
			analyzerError = (AnalyzerError)resultData.get(TIME_EXCEPTION_STRING);
			
			// The error is created once per time-unit result, so its weight comes from the first
			// exceptional sequence there; later ones only raise the count.
			if(analyzerError == null)
			{
				analyzerError = new AnalyzerError();
				analyzerError.setType(TIME_EXCEPTION_TYPE);
				analyzerError.setId(TIME_EXCEPTION_STRING);
				analyzerError.setName(TIME_EXCEPTION_STRING);
				
				int weight = getExceptionalSequenceWeight(sequence, averageTimeStats);
				
				analyzerError.setWeight(weight);
				
				resultData.put(TIME_EXCEPTION_STRING, analyzerError);
			}
			
			int errorCount = analyzerError.getCount();
			analyzerError.setCount(errorCount + 1);
		}
	}
	
	protected int getExceptionalSequenceWeight(
		PathSequence sequence,
		PathAverageTimeStats averageTimeStats)
	{
		int weight = 1;
		
		double totalTime = sequence.getTotalTime();
		
		if(totalTime != -1)
		{
			double average = averageTimeStats.getAverage();
			
			if(average != -1)
			{
				// Weight grows with how far the time exceeds the same threshold that isExceptional
				// uses. Example: threshold 300 and time 360 give 20 percent and weight 3; 450
				// gives 50 and weight 6; 600 gives 100 and weight 8. An average of 0 makes the
				// division yield Infinity or NaN, and both end at 8. A time or average of -1 keeps
				// the weight at 1.
				double normalTime = average + (average * averageTimeStats.getStandardDeviation());
				
				double percentage = totalTime / normalTime;
				percentage *= 100;
				percentage -= 100;
				
				if(percentage <= 30)
				{
					weight = 3;
				}
				else if(percentage <= 60)
				{
					weight = 6;
				}
				else
				{
					weight = 8;
				}
			}
		}
		
		return weight;
	}
	
	protected void addExceptionalSequenceToAnalyzerResults(
		PathSequence sequence, 
		PathAverageTimeStats averageTimeStats)
	{
		HashMap data = new HashMap();
		
		data.put("pathSequence", sequence);
		data.put("pathAverageTimeStats", averageTimeStats);
		
		AnalyzerErrorData analyzerErrorData = getAnalyzerErrorData(data);
		
		if(analyzerErrorData != null)
		{
			results.add(analyzerErrorData);
		}
	}
	
	@Override
	protected AnalyzerErrorData getAnalyzerErrorData(HashMap data)
	{	
		PathSequence sequence = (PathSequence)data.get("pathSequence");
		PathAverageTimeStats averageTimeStats = (PathAverageTimeStats)data.get("pathAverageTimeStats");

		// Both entries are required; a missing one yields null, which the caller skips.
		if(sequence == null || averageTimeStats == null)
		{
			return null;
		}
		
		AnalyzerErrorData errorData = new PathAnalyzerErrorData();
		
		PathSequenceNode firstNode = (PathSequenceNode)sequence.getSequenceNodes().get(0);

		errorData.setType(TIME_EXCEPTION_TYPE);
		// The error takes the time of the sequence's first node, so the sequence must not be
		// empty.
		errorData.setTimestamp(firstNode.getTimestamp());
		
		errorData.setAnalyzerKey(getKey());
		errorData.setErrorKey(TIME_EXCEPTION_STRING);
		errorData.setData(data);
	
		int weight = getExceptionalSequenceWeight(sequence, averageTimeStats);
		
		errorData.setWeight(weight);
		
		return errorData;
	}	
	
	/**
	 * Carries the key, timestamp and data reference read from one record into createSequenceNode.
	 */
	static class PathSequenceNodeRequest
	{
		private String nodeKey;
		private long nodeTimestamp;
		private DataReference nodeDataReference;
		
		public String getNodeKey() 
		{
			return nodeKey;
		}
		
		public void setNodeKey(String nodeKey) 
		{
			this.nodeKey = nodeKey;
		}
		
		public long getNodeTimestamp() 
		{
			return nodeTimestamp;
		}
		
		public void setNodeTimestamp(long nodeTimestamp) 
		{
			this.nodeTimestamp = nodeTimestamp;
		}
		
		public DataReference getNodeDataReference() 
		{
			return nodeDataReference;
		}
		
		public void setNodeDataReference(DataReference nodeDataReference) 
		{
			this.nodeDataReference = nodeDataReference;
		}
	}
}
