/*
 * Static utilities over singly linked chains of converters reached through getNext. They count and
 * index nodes, find converters by type, copy sub-ranges, split a chain at end-of-line or literal
 * separators, and build variants with optional empty blocks removed. Splitting and copying clone
 * each node they relink and call setNext only on the clones. isUsingOneEntity, changeColumnIndex
 * and updateConvertersWithTimeZone change the given nodes in place.
 */
package zalmerio.eye.admin.converters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.formats.ZalmerioFormat;

public class ConvertersHelper{

	/**
	 * Walks the chain with curr as the tail of the segment being built and tmp as its successor.
	 * An EOL converter closes the segment and is dropped, so A EOL B EOL gives [A] and [B] with no
	 * empty trailing segment. A segment's first node is never tested, so an EOL heading the chain,
	 * or one right after another EOL, becomes a segment head.
	 */
	public static final ZalmerioConverter[] splitConvertersByEOL( 
			ZalmerioConverter head ) throws Exception{
		ArrayList list = new ArrayList();
		if( head != null ){
			ZalmerioConverter curr = ( ZalmerioConverter )head.clone();
			ZalmerioConverter lineHead = curr;
			ZalmerioConverter tmp = curr;
			while( tmp != null ){
				tmp = curr.getNext();
				if( tmp == null ){
					list.add( lineHead );
				}else if( tmp instanceof EOLZalmerioConverter ){
					curr.setNext( null );
					list.add( lineHead );
					if( tmp.getNext() != null ){
						curr = ( ZalmerioConverter )tmp.getNext().clone();
						lineHead = curr;
					}else
						tmp = null;
				}else{
					tmp = ( ZalmerioConverter )tmp.clone();
					curr.setNext( tmp , false );
					curr = tmp;
				}
			}
		}
		return ( ZalmerioConverter[] )list.toArray( 
				new ZalmerioConverter[ list.size() ] );
	}
	
	/**
	 * Works like splitConvertersByEOL, but separates at literal converters whose pattern matches a
	 * listed literal, compared case-insensitively. A null or empty list makes every literal a
	 * separator. With the literals {","}, the chain A , B ; C gives [A] and [B ; C].
	 */
	public static final ZalmerioConverter[] splitConvertersByLiteral( 
			ZalmerioConverter head , String[] literals ) throws Exception{
		HashSet set = new HashSet();
		if( literals != null )
			for( int i=0 ;i<literals.length ;i++ )
				set.add( literals[i].toLowerCase() );
		ArrayList list = new ArrayList();
		if( head != null ){
			ZalmerioConverter curr = ( ZalmerioConverter )head.clone();
			/*
			 * a leading literal that acts as a separator (it is on the
			 * literals list, or the list is empty) is dropped from the head
			 */
			if( curr != null && curr instanceof LiteralZalmerioConverter ){
				LiteralZalmerioConverter litConv = ( LiteralZalmerioConverter )curr;
				if( set.size() == 0 || 
						set.contains( litConv.getPattern().toLowerCase() ) ){
					// Without a successor, the literal stays as curr and becomes the only segment.
					if( curr.getNext() != null )
						curr = ( ZalmerioConverter )curr.getNext().clone();
					litConv.setNext( null );
				}
			}
			ZalmerioConverter lineHead = curr;
			ZalmerioConverter tmp = curr;
			while( tmp != null ){
				tmp = curr.getNext();
				if( tmp == null ){
					list.add( lineHead );
				}else if( tmp instanceof LiteralZalmerioConverter ){
					LiteralZalmerioConverter litConv = ( LiteralZalmerioConverter )tmp;
					if( set.size() == 0 || 
							set.contains( litConv.getPattern().toLowerCase() ) ){
						curr.setNext( null );
						list.add( lineHead );
						if( tmp.getNext() != null ){
							curr = ( ZalmerioConverter )tmp.getNext().clone();
							lineHead = curr;
						}else
							tmp = null;
					}else{
						/*
						 * if the literal is not included on the list, then it should not be splited
						 */
						tmp = ( ZalmerioConverter )tmp.clone();
						curr.setNext( tmp , false );
						curr = tmp;
					}
				}else{
					tmp = ( ZalmerioConverter )tmp.clone();
					curr.setNext( tmp , false );
					curr = tmp;
				}
			}
		}
		return ( ZalmerioConverter[] )list.toArray( 
				new ZalmerioConverter[ list.size() ] );
	}
	
	/**
	 * True only when an EOE converter is the last node and not the head; an EOE anywhere else
	 * gives false. With removeEOE, the given chain itself is cut before that EOE.
	 */
	public static boolean isUsingOneEntity( ZalmerioConverter head , boolean removeEOE ){
		ZalmerioConverter curr = head;
		if( curr == null )
			return false;
		while( curr.getNext() != null ){
			if( curr.getNext() instanceof EOEZalmerioConverter ){
				if( curr.getNext().getNext() == null ){
					if( removeEOE )
						curr.setNext( null );
					return true;
				}
			}
			curr = curr.getNext();
		}
		return false;
	}

	public static ZalmerioConverter copyList( ZalmerioConverter head , int endIndex ) 
			throws Exception{
		return copyList( head , 0 , endIndex );
	}
	
	/**
	 * Returns clones of positions startIndex..endIndex inclusive and stops early at the chain's
	 * end; nodes before startIndex are cloned but not returned. For example, start 2 and end 3 on
	 * A B C D E give C D, and copyList(head, 2) gives A B C.
	 */
	public static ZalmerioConverter copyList( ZalmerioConverter head , int startIndex , int endIndex ) 
			throws Exception{
		if( head == null || endIndex < 0 || startIndex > endIndex )
			return null;
		ZalmerioConverter curr = ( ZalmerioConverter )head.clone();
		ZalmerioConverter start = curr;
		ZalmerioConverter tmp = curr.getNext();
		int i=0;
		while( tmp != null && i++ <endIndex ){
			tmp = ( ZalmerioConverter )tmp.clone();
			// The start node is not linked from its predecessor, so the returned chain begins
			// there.
			if( i == startIndex )
				start = tmp;
			else
				curr.setNext( tmp , false );
			curr = tmp;
			tmp = tmp.getNext();
		}
		curr.setNext( null );
		return start;
	}
	
	public static int findLastStringConverter( ZalmerioConverter head ){
		ZalmerioConverter curr = head;
		int index = -1;
		int count = 0;
		while( curr != null ){
			if( curr instanceof StringZalmerioConverter )
				index = count;
			curr = curr.getNext();
			count++;
		}
		return index;
	}
	
	public static int findFirstStringConverter( ZalmerioConverter head ){
		return findFirstStringConverter( head , 0 );
	}
	
	public static int findFirstStringConverter( ZalmerioConverter head , int startIndex ){
		ZalmerioConverter curr = head;
		int count = 0;
		while( curr != null ){
			if( count >= startIndex && curr instanceof StringZalmerioConverter )
				return count;
			curr = curr.getNext();
			count++;
		}
		return -1;
	}
	
	public static int getConvertersCount( ZalmerioConverter head ){
		int count = 0;
		ZalmerioConverter curr = head;
		while( curr != null ){
			count++;
			curr = curr.getNext();
		}
		return count;
	}
	
	/**
	 * Returns the 1-based position of the last pattern column, which is the chain length up to it,
	 * or 0 when there is none; for P L P L with P as pattern columns it is 3.
	 */
	public static int getPatternConvertersCount( ZalmerioConverter head ){
		int count = 0;
		int lastCount = 0;
		ZalmerioConverter curr = head;
		while( curr != null ){
			count++;
			if( curr.isPatternColumn() )
				lastCount = count;
			curr = curr.getNext();
		}
		return lastCount;
	}
	
	/**
	 * A negative index yields the head, and an index past the end yields null.
	 */
	public static ZalmerioConverter getConverterAt( ZalmerioConverter head , int index ){
		ZalmerioConverter curr = head;
		int i=0;
		while( curr != null && i<index ){
			i++;
			curr = curr.getNext();
		}
		return curr;
	}
	
	/**
	 * Copies the chain from the head through the first string converter. It returns null when
	 * there is no string converter or it is the last node; A S B gives A S.
	 */
	public static final ZalmerioConverter getPartialPattern( ZalmerioConverter head ) throws Exception{
		int index = findFirstStringConverter( head );
		int count = getConvertersCount( head );
		if( index >= 0 && index < count-1 )
			return copyList( head , index );
		return null;
	}
	
	/**
	 * Copies from the last string converter through the node just after the last pattern column,
	 * when a pattern column follows it. With the last string at 1 and the last pattern column at
	 * 3, count is 4 and positions 1..4 are copied, or up to the chain's end.
	 */
	public static final ZalmerioConverter getPartialEndPattern( ZalmerioConverter head ) 
			throws Exception{
		int index = findLastStringConverter( head );
		int count = getPatternConvertersCount( head );
		if( index >= 0 && index < count-1 )
			return copyList( getConverterAt( head , index ) , count-index );
		return null;
	}
	
	/**
	 * This method returns a list of all possible empty block combination 
	 * The length of the returned list is 2^n-1
	 */
	public static List getSeconderyPatterns( ZalmerioConverter head ) throws Exception{
		ArrayList list = new ArrayList();
		ZalmerioConverter curr = head;
		int i=0;
		BlockPair pair = null;
		while( curr != null ){
			if( curr instanceof BlockZalmerioConverter ){
				BlockZalmerioConverter block = ( BlockZalmerioConverter )curr;
				if( pair == null && block.isStartBlocking() && block.isEmptiness() ){
					pair = new BlockPair();
					pair.start = i;
				}else if( pair != null && !block.isStartBlocking() && block.isEmptiness() ){
					pair.end = i;
					list.add( pair );
					pair = null;
				}
			}
			i++;
			curr = curr.getNext();
		}
		BlockPair[] pairs = ( BlockPair[] )list.toArray( new BlockPair[ list.size() ] );
		list.clear();
		processAllBlockIterations( pairs , list , head );
		return list;
	}
	
	/**
	 * For each size from 1 to the number of pairs, generates every selection of that many pairs as
	 * a flag array.
	 */
	private static void processAllBlockIterations( BlockPair[] pairs , ArrayList result ,
			ZalmerioConverter head ) throws Exception{
		boolean[] arr = new boolean[ pairs.length ];
		Arrays.fill( arr , false );
		for( int i=0 ;i<pairs.length ;i++ )
			processAllBlockIterations( pairs , 0 , i+1 , arr , result , head );
	}
	
	/**
	 * Decides position n with len pairs still to select. It takes n when enough positions remain
	 * for the rest and skips n when enough remain without it; with len 1 it takes n and emits.
	 * Recursing branches copy the flags so siblings don't share choices.
	 */
	private static void processAllBlockIterations( BlockPair[] pairs , int n , int len , boolean[] binaries ,
			ArrayList result , ZalmerioConverter head ) throws Exception{
		if( len == 1 ){
			binaries[n] = true;
			addBlockIterator( pairs , binaries , result , head );
		}else if( ( pairs.length - n ) - ( len-1 ) > 0 ){
			boolean[] arr = new boolean[ binaries.length ];
			System.arraycopy( binaries , 0 , arr , 0 , binaries.length );
			arr[n] = true;
			processAllBlockIterations( pairs , n+1 , len-1 , arr , result , head );
		}
		if( ( pairs.length - n ) - len > 0 ){
			boolean[] arr = new boolean[ binaries.length ];
			System.arraycopy( binaries , 0 , arr , 0 , binaries.length );
			arr[n] = false;
			processAllBlockIterations( pairs , n+1 , len , arr , result , head );
		}
	}
	
	/**
	 * Concatenates copies of the spans between selected pairs, dropping each selected pair's start
	 * block, end block and everything between them. On six nodes with pair (1,3) selected, nodes
	 * 0, 4 and 5 are kept. A null entry is added when nothing remains.
	 */
	private static void addBlockIterator( BlockPair[] pairs , boolean[] binaries , ArrayList result , 
			ZalmerioConverter head ) throws Exception{
		ZalmerioConverter resultHead = null;
		int last = 0;
		for( int i=0 ;i<pairs.length ;i++ ){
			if( binaries[i] ){
				if( pairs[i].start-1 - last >= 0 ){
					ZalmerioConverter tmp = copyList( head , last , pairs[i].start-1 );
					if( tmp != null ){
						if( resultHead == null )
							resultHead = tmp;
						else 
							setNextToLast( resultHead , tmp );
					}
				}
				last = pairs[i].end+1;
			}
		}
		int count = getConvertersCount( head );
		if( count > 0 && count-1 - last >= 0 ){
			ZalmerioConverter tmp = copyList( head , last , count-1 );
			if( tmp != null ){
				if( resultHead == null )
					resultHead = tmp;
				else
					setNextToLast( resultHead , tmp );
			}
		}
		result.add( resultHead );
	}
	
	private static void setNextToLast( ZalmerioConverter head , ZalmerioConverter node ){
		if( head == null )
			return;
		ZalmerioConverter tmp = head;
		while( tmp.getNext() != null ){
			tmp = tmp.getNext();
		}
		tmp.setNext( node , false );
	}
	
	/**
	 * Shifts each node's column_index by the offset in place, so 0, 1, 2 with offset 5 become 5,
	 * 6, 7.
	 */
	public void changeColumnIndex( ZalmerioConverter head , int startColumnIndex ){
		ZalmerioConverter tmp = head;
		while( tmp!= null ){
			tmp.column_index += startColumnIndex;
			tmp = tmp.getNext();
		}
	}
	
	/**
	 * A columnIndex of -1 matches any column, and the first match in chain order wins.
	 */
	public static ZalmerioConverter findConverterByType( ZalmerioConverter head , String type , int columnIndex ){
		ZalmerioConverter curr = head;
		while( curr != null ){
			if( curr.getType().equals( type ) &&
					( columnIndex == -1 ||
							curr.getColumnIndex() == columnIndex ) )
				return curr;
			curr = curr.getNext();
		}
		return null;
	}
	
	public static ArrayList findConvertersByType( ZalmerioConverter head , String type ){
		ArrayList converterList = new ArrayList();
		ZalmerioConverter curr = head;
		while( curr != null ){
			if( curr.getType().equals( type ) )
				converterList.add( curr );
			curr = curr.getNext();
		}
		return converterList;
	}
	
	/**
	 * Timestamp converters get the zone as their zone ID and date converters get it as their
	 * source zone ID; other types are left alone.
	 */
	public static void updateConvertersWithTimeZone( ZalmerioConverter head , String timeZoneID ){
		ZalmerioConverter tmp = head;
		while( tmp!= null ){
			if( tmp instanceof TimestampZalmerioConverter )
				( ( TimestampZalmerioConverter )tmp ).setTimeZoneID(timeZoneID);
			else if( tmp instanceof DateZalmerioConverter )
				( ( DateZalmerioConverter )tmp ).setTimeZoneSourceID(timeZoneID);
			tmp = tmp.getNext();
		}
	}
	
	public static List getDataTransformer( ZalmerioConverter head ){
		ArrayList transList = new ArrayList();
		ZalmerioConverter curr = head;
		DataPatternTransformer trans = null;
		while( curr != null ){
			trans = curr.getDataTransformer();
			if( trans != null )
				transList.add( trans );
			curr = curr.getNext();
		}
		return transList;
	}
	
	public static boolean isUseMultiLine( ZalmerioConverter head ){
		ZalmerioConverter curr = head;
		while( curr != null ){
			if( curr.isMultiLine() )
				return true;
			curr = curr.getNext();
		}
		return false;
	}
	
	public static List getZalmerioFormats( ZalmerioConverter head ){
		ArrayList transList = new ArrayList();
		ZalmerioConverter curr = head;
		ZalmerioFormat format = null;
		while( curr != null ){
			format = curr.getZalmerioFormat();
			if( format != null )
				transList.add( format );
			curr = curr.getNext();
		}
		return transList;
	}
	
	/**
	 * The 0-based chain positions of a matched emptiness start block and its end block.
	 */
	static class BlockPair{
		int start;
		int end;
	}
}
