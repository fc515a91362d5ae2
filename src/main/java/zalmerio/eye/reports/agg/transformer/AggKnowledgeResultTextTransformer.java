/*
 * Turns the "syntax" entries of a knowledge result into delimited rows with six columns: index,
 * name, description, groups, messages and total. The array is fetched again from the result on
 * every call to hasData, hasMoreData and transformResultBlock, so all three see the same entries
 * only while the result does not change. The base class loop calls hasMoreData and then
 * transformResultBlock, and each block starts at the inherited current position. Each cell is
 * wrapped as pre value, text, post value and delimiter, so both rows and header end with a
 * delimiter.
 */
package zalmerio.eye.reports.agg.transformer;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.reports.agg.result.AggCaseResult;
import zalmerio.eye.reports.agg.result.AggKnowledgeData;
import zalmerio.eye.reports.agg.result.AggKnowledgeResult;

/**
 * Transforms agg knowledge result into delimited text lines
 */
public class AggKnowledgeResultTextTransformer extends AggCaseResultTextTransformer
{
	/**
	 * Hides the base class logger, so messages logged here carry this class's name.
	 */
	protected static Logger log = Logger.getLogger(AggKnowledgeResultTextTransformer.class);
    
    protected AggKnowledgeResult knowledgeResult;
	
	public AggKnowledgeResultTextTransformer(AggCaseResult result)
	{
		super(result);	
		// Any result that is not an AggKnowledgeResult throws ClassCastException here. A null
		// result passes the cast, and hasData then returns false.
		knowledgeResult = (AggKnowledgeResult)result;
	}
	
	/**
	 * Return true if the aggregation knowledge has data
	 */
	public boolean hasData()
	{
		
		if(knowledgeResult==null)
			return false;
		
		// Only entries of type "syntax" count, so a result holding only other types produces no
		// file.
		AggKnowledgeData[] data = knowledgeResult.getKnowledgeResultsByType
		("syntax");
		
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
		AggKnowledgeData[] data = knowledgeResult.getKnowledgeResultsByType
		("syntax");
		
		// Dereferences the array without a null check, relying on hasData having returned true
		// before the loop starts.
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
		AggKnowledgeData[] data = knowledgeResult.getKnowledgeResultsByType
		("syntax");
		
	    LinkedList list = new LinkedList();
		StringBuffer buf = null;	
		String line;
		
		// Emits the rows of one block, from the current position on, at most block size of them.
		for(int i=getCurrPosition();i<data.length && i-getCurrPosition()<getBlockSize();i++)
		{			
			// A fresh buffer per row keeps the rows separate in the returned list.
			buf = new StringBuffer();
			// Row numbers are one-based and continue across blocks. With block size 100, the
			// second block starts at 101.
			int index = i+1;
			
			//add index value
			buf.append(getPreVal());
			buf.append(index);
			buf.append(getPostVal());
			buf.append(getDelim());
		
			
			//add knowledge name
			String name = data[i].getKnowledgeResult().getName()==null ? 
					"&nbsp;" : data[i].getKnowledgeResult().getName();
		
			// A null name is written as "&nbsp;", while a null description below becomes an empty
			// cell.
			buf.append(getPreVal());
			buf.append(name);
			buf.append(getPostVal());
			buf.append(getDelim());
			
			
			//add knowledge description
			String desc = data[i].getKnowledgeResult().getDescription()==null ? 
					"" : data[i].getKnowledgeResult().getDescription();
		
			buf.append(getPreVal());
			buf.append(desc);
			buf.append(getPostVal());
			buf.append(getDelim());	
			
			//subject
			String[] groups = data[i].getKnowledgeResult().getSubjects();
			String group = "";
			
			// Empty subject strings are skipped and the rest are joined with "*;*". For example,
			// {"a","","b"} gives "a*;*b".
			if(groups!=null && groups.length>0)
			{
				StringBuffer sb = new StringBuffer();				
				for(int k=0;k<groups.length;k++)
				{
					if(groups[k].length()>0)
					{
						if(sb.length()>0)
							sb.append("*;*");
						
						sb.append(groups[k]);
					}
				}
				group = sb.toString();
			}
			
			buf.append(getPreVal());
			buf.append(group);
			buf.append(getPostVal());
			buf.append(getDelim());
			
			
			//messages
			String message = "";
			StringBuffer messageBuf = new StringBuffer();
			List tempList = data[i].getKnowledgeResult().getMessages();
			if(tempList!=null && tempList.size()>0)
			{
				for(int k=0;k<tempList.size();k++)
				{
					String tempMessage = (String)tempList.get(k);
					// Each message is trimmed and blank ones are dropped. For example, [" x ", "
					// ", "y"] gives "x*;*y".
					tempMessage = tempMessage.trim();
					if(tempMessage.length()==0) continue;
				
					if(messageBuf.length()>0)
						messageBuf.append("*;*");
				
					messageBuf.append(tempMessage);
				}
			
				if(messageBuf.length()>0)
					message = messageBuf.toString();
			}
			
			buf.append(getPreVal());
			buf.append(message);
			buf.append(getPostVal());
			buf.append(getDelim());
				
			//total
			long total = data[i].getTotal();
			// The total is appended as a plain decimal number inside the same wrapping.
			buf.append(getPreVal());
			buf.append(total);
			buf.append(getPostVal());
			buf.append(getDelim());
			
			line = buf.toString();
			// Adds one complete row per entry with no line terminator, because transformResult
			// adds "\n".
			list.add(line);				
		}
						
		return list;
	}

	/**
	 * The column order here must match the cell order in transformResultBlock, or headers and
	 * values would not line up.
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
        buf.append("description");
        buf.append(getPostVal());
        buf.append(getDelim());
        
        
        buf.append(getPreVal());
        buf.append("groups");
        buf.append(getPostVal());
        buf.append(getDelim());
       
        
        buf.append(getPreVal());
        buf.append("messages");
        buf.append(getPostVal());
        buf.append(getDelim());
        
        buf.append(getPreVal());
        buf.append("total");
        buf.append(getPostVal());
        buf.append(getDelim());	
        	        
        return buf.toString();	   
	}	
}
