/*
 * Keeps XpoTxExpoBundle objects grouped by transaction id in a map of linked lists. When a bundle
 * is stored, earlier bundles in that list with the same session id are removed first. Callers can
 * read a transaction's list, its first bundle, or all known transaction ids.
 */
package zalmerio.ext.hp.bac;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ZalmeRioTxExpoInteg
{
	
	HashMap txResMap = null;
	
	public ZalmeRioTxExpoInteg()
	{
		txResMap = new HashMap();
	}
	
	
	/**
	 * Appends b to the end of txId's list, creating the list on first use. A null txId or b is
	 * ignored. Removing same-session entries before the append means a resent session moves to the
	 * end, so getFirstBundleFroTx then returns another session's bundle if one exists.
	 */
	public void putXpoTxBundle(String txId, XpoTxExpoBundle b)
	{
		if(b == null || txId == null ) return;
		LinkedList l  = (LinkedList)txResMap.get(txId);
		if(l == null)
		{
			l = new LinkedList();
			txResMap.put(txId, l);
		}
		else
		{
			for(int i=0; i< l.size();i++)
			{
				XpoTxExpoBundle curr = (XpoTxExpoBundle)l.get(i);
				if(curr.getSessionId().equals(b.getSessionId()))
				{
					l.remove(i);
				}			
			}
		}
		
		l.addLast(b);
	}
	
	/**
	 * Returns the list held in the map itself, so changes to it change the stored data. Returns
	 * null for a null or unknown txId.
	 */
	public List getXpoTxBundleListForTx(String txId)
	{
		if(txId == null) return null;
		if(txResMap.containsKey(txId))
		{
			return (List)txResMap.get(txId);
		}
		return null;
	}
	
	public XpoTxExpoBundle getFirstBundleFroTx(String txId)
	{
		// The first element is the oldest bundle that remains, because new bundles always go to
		// the end.
		LinkedList l = (LinkedList)getXpoTxBundleListForTx(txId);
		if(l == null || l.isEmpty()) return null;
		return (XpoTxExpoBundle)l.getFirst();
		
	}
	
	
	public String [] getXpoTxIds()
	{
		// Ids come out in HashMap iteration order, which is unspecified.
		Set stxIds = txResMap.keySet();
		return (String [])stxIds.toArray(new String [stxIds.size()]);
	}
}
