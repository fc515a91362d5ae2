/*
 * Turns all entries of a similarity result into delimited rows with three columns: index, cleaned
 * name and total. It follows the same block protocol as the knowledge transformer. hasMoreData
 * compares the inherited position with the array length, and transformResultBlock emits at most
 * one block size of rows from that position.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggSimilarityData;
import zalmerio.eye.reports.agg.result.AggSimilarityResult;

/**
 * Transforms agg similarity result into delimited text lines
 */
public class AggSimilarityResultTextTransformer extends AggCaseResultTextTransformer
{
	protected static Logger log = Logger.getLogger(AggKnowledgeResultTextTransformer.class);
    
    protected AggSimilarityResult similarityResult;
	
	public AggSimilarityResultTextTransformer(AggCaseResult result)
	{
		super(result);	
		// A result of another result type throws ClassCastException, while null leaves hasData
		// false.
		similarityResult = (AggSimilarityResult)result;
	}
	
	/**
	 * Return true if the aggregation similarity has data
	 */
	public boolean hasData()
	{
		
		if(similarityResult==null)
			return false;
		
		// No type filter is applied here, so every similarity entry becomes a row.
		AggSimilarityData[] data = similarityResult.getSimilarityResults();
		
		if(data!=null && data.length>0)
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if the result could produice next block of data
	 * @return
	 */
	protected boolean hasMoreData()
	{
		AggSimilarityData[] data = similarityResult.getSimilarityResults();
		
		// Assumes a non-null array, which holds only once hasData has passed.
		if(getCurrPosition()<data.length)
			return true;
		
		return false;
	}	

	/**
	 * transforms result block
	 * @return
	 */
	public List transformResultBlock()
	{
		AggSimilarityData[] data = similarityResult.getSimilarityResults();
		
	    LinkedList list = new LinkedList();
		StringBuffer buf = null;	
		String line;
		
		// With position 200, block size 100 and 250 entries, i runs from 200 to 249 and the block
		// has 50 rows.
		for(int i=getCurrPosition();i<data.length && i-getCurrPosition()<getBlockSize();i++)
		{			
			buf = new StringBuffer();
			// One-based numbering that runs on across blocks.
			int index = i+1;
			
			//add index value
			buf.append(getPreVal());
			buf.append(index);
			buf.append(getPostVal());
			buf.append(getDelim());
		
			
			//add similarity name
			String name = data[i].getSimilarityResult().getName()==null ? 
					"&nbsp;" : data[i].getSimilarityResult().getName();
			
			//replace text placeholders with ellipsis and collapse repeated ellipses
            name = name.replaceAll("<TEXT>", "...");
            // Replaces one or more "..." with trailing whitespace by a single "...". For example,
            // "a <TEXT> <TEXT> b" becomes "a ... ... b" and then "a ...b", and any literal "..."
            // in a name is affected too.
            name = name.replaceAll("(\\.\\.\\.\\s*)+", "...");
		
			buf.append(getPreVal());
			buf.append(name);
			buf.append(getPostVal());
			buf.append(getDelim());
			
						
			//total
			long total = data[i].getTotal();
			// The total is written as a plain decimal number.
			buf.append(getPreVal());
			buf.append(total);
			buf.append(getPostVal());
			buf.append(getDelim());
			
			line = buf.toString();
			list.add(line);				
		}
						
		return list;
	}
	

	/**
	 * Three header cells in the same order as the row cells, each ending with a delimiter.
	 */
	protected String createHeader()
	{	
	    StringBuffer buf = new StringBuffer();
            
        buf.append(getPreVal());
        buf.append("index");
        buf.append(getPostVal());
        buf.append(getDelim());
        
        buf.append(getPreVal());
        buf.append("name");
        buf.append(getPostVal());
        buf.append(getDelim());
        
        buf.append(getPreVal());
        buf.append("total");
        buf.append(getPostVal());
        buf.append(getDelim());	
        	        
        return buf.toString();	   
	}	
}
