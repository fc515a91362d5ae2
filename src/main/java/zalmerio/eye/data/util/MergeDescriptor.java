/*
 * Describes one merged column: for each source log id it records which column index that log uses
 * for it. Mappings are added in code or read from a MergeColumnDescriptor element whose
 * SingleDescriptor children carry sourceId and indexAtSource attributes, and getConfiguration
 * writes that same shape back.
 */
package zalmerio.eye.data.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MergeDescriptor {

	/**
	 * Keyed by log id, so each log maps to at most one column; a later mapping for the same id
	 * replaces the earlier one.
	 */
	public HashMap logIdToSingle = new HashMap();
	
	public static final String MERGE_RECORD_DESCRIPTOR_TAG="MergeColumnDescriptor";
	public static final String SINGLE_RECORD_DESCRIPTOR_TAG="SingleDescriptor";
	public static final String SINGLE_RECORD_LOG_ID_ATT = "sourceId";
	public static final String SINGLE_RECORD_LOG_INDEX_ATT = "indexAtSource";

	public MergeDescriptor(){
		
	}
	
	  public void setLogMappingToRecord(String logId, int indexAtLog)
	  {
		 SingleLogDescriptor sing = new SingleLogDescriptor(logId, indexAtLog);
		 logIdToSingle.put(logId, sing);
		 
	  }
	  
	  /**
	   * Returns -1 when the log has no mapping for this column.
	   */
	  public int getIndexForLog(String id)
	  {
		 SingleLogDescriptor sing = (SingleLogDescriptor)logIdToSingle.get(id);
		 if (sing==null)
			 return -1;
		 return sing.index;
	  }
	  
	  public Set getLogIdsAssociatedWithRecord()
	  {
		  // The key set is a live view of the map, so later changes to the mappings show through
		  // it.
		  return logIdToSingle.keySet();
	  }
	
	  public void setConfiguration(Element elem)
	  {
		  // Old mappings are dropped first so the element fully replaces them;
		  // getElementsByTagName also finds SingleDescriptor elements nested at any depth.
		  logIdToSingle.clear();
		  NodeList nodeList = elem.getElementsByTagName("SingleDescriptor");
		  int len = nodeList.getLength();
		  for (int i=0; i < len; i++)
		  {
			  SingleLogDescriptor lgs = new SingleLogDescriptor();
			  lgs.setConfiguration((Element)nodeList.item(i));
			  logIdToSingle.put(lgs.logid, lgs);
			  
		  }
		  
	  }
	
	  public Element getConfiguration(Document doc)
	  {
		  Element e = doc.createElement(MERGE_RECORD_DESCRIPTOR_TAG);
		  // Children come out in HashMap iteration order, not insertion order.
		  Iterator iter = logIdToSingle.values().iterator();
		  SingleLogDescriptor temp = null;
		  Element elem = null;
		  while (iter.hasNext())
		  {
			  temp = (SingleLogDescriptor)iter.next(); 
			  elem = temp.getConfiguration(doc);
			  e.appendChild(elem);
		  }
		  return e;
	  }
	  
 
	
	/**
	 * Non-static inner class, so each instance is tied to an enclosing MergeDescriptor.
	 */
	public class SingleLogDescriptor {
		
		public String logid = "";
		public int index = -1;

		
		 public SingleLogDescriptor(String id, int ind)
		 {
			 	logid = id;
			 	index = ind;
		 }
		 
		 public SingleLogDescriptor()
		 {
			 
		 }
		
		
		 public Element getConfiguration(Document doc)
		  {
			  Element e = doc.createElement(MergeDescriptor.SINGLE_RECORD_DESCRIPTOR_TAG);
			  e.setAttribute(SINGLE_RECORD_LOG_ID_ATT, this.logid);
			  e.setAttribute(SINGLE_RECORD_LOG_INDEX_ATT, String.valueOf(index));
			  return e;
		  }
		  
		  public void setConfiguration(Element elem)
		  {
			  logid = elem.getAttribute(SINGLE_RECORD_LOG_ID_ATT);
			  // A missing attribute reads as an empty string, which makes parseInt throw
			  // NumberFormatException; indexAtSource="3" gives index 3.
			  index = Integer.parseInt(elem.getAttribute(SINGLE_RECORD_LOG_INDEX_ATT));
		  }
		  
		public String getLogid() {
			return logid;
		}
		
		public void setLogid(String logid) {
			this.logid = logid;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
	}
	
   

	
}
