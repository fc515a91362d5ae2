/*
 * Parses and writes a block marker in a converter chain: a start or end flag followed by key=value
 * properties, as in start,emptiness=true. The marker yields no column of its own, because its
 * pattern is empty and it gives no mask column. setNext hands its column index on to the following
 * converter. isEmptiness lets ConvertersHelper pair start and end blocks that may be left out.
 */
package zalmerio.eye.admin.converters;

import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import zalmerio.eye.data.masks.MaskColumn;

public class BlockZalmerioConverter extends ZalmerioConverter{
	
	public static final String START_BLOCK_LITERAL ="start";
	public static final String END_BLOCK_LITERAL ="end";
	public static final String EMPTINESS_BLOCK_PROPERTY = "emptiness";
	
	protected Properties prop = new Properties();
	protected boolean isStartBlock = true;

	@Override
	public String getType() {
		return "block";
	}

	@Override
	public String getPattern(){
		return "";
	}

	@Override
	public MaskColumn getMaskColumn() {
		return null;
	}

	/**
	 * Properties are written in the key order of the Properties key set, which need not match the
	 * order they were parsed in; with no properties, only the flag is written.
	 */
	@Override
	public String getDataPattern() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(isStartBlocking() ? START_BLOCK_LITERAL : END_BLOCK_LITERAL );
		Set set = prop.keySet();
		String[] props = ( String[] )set.toArray( new String[ set.size() ] );
		if( props.length > 0 ){
			buffer.append( "," );
			for( int i=0 ;i<props.length ;i++ ){
				buffer.append( props[i] );
				buffer.append( "=" );
				buffer.append( prop.getProperty( props[i] ) );
				if( i<props.length-1 )
					buffer.append( ";" );
			}
		}
		return buffer.toString();
	}

	@Override
	public void setData(String data) {
		StringTokenizer tokens = new StringTokenizer( data , "," );
		if( tokens.hasMoreTokens() ){
			String str = tokens.nextToken().trim();
			str = str.toLowerCase();
			if( START_BLOCK_LITERAL.equals( str ) )
				this.isStartBlock = true;
			else if( END_BLOCK_LITERAL.equals( str ) )
				this.isStartBlock = false;
			else
				throw new IllegalArgumentException( "block must have a type of " + 
						START_BLOCK_LITERAL + " or " + END_BLOCK_LITERAL );
			setPropertiesData( tokens );
		}else
			throw new IllegalArgumentException( "block must have a type of " + 
					START_BLOCK_LITERAL + " or " + END_BLOCK_LITERAL );
	}
	
	protected void setPropertiesData( StringTokenizer tokens ){
		prop = new Properties();
		if( tokens.hasMoreTokens() ){
			// Switching the delimiter to ';' returns the rest of the text starting at the comma
			// that ended the flag, and that comma is stripped. For start,a=1;b=2 the segments are
			// a=1 and b=2, and any further commas stay inside a value.
			String str = tokens.nextToken( ";" );
			if( str.startsWith( "," ) )
				str = str.substring( 1 , str.length() );
			addPropertyData( str );
		}
		while( tokens.hasMoreTokens() )
			addPropertyData( tokens.nextToken( ";" ) );
	}
	
	protected void addPropertyData( String data ){
		// Keys and values are lowercased, so emptiness=TRUE still counts as true. Blank segments
		// are skipped, and a segment without '=' or with an empty key throws.
		data = data.trim();
		data = data.toLowerCase();
		if( data.length() > 0 ){
			int index = data.indexOf( "=" );
			if( index > 0 ){
				String key = data.substring( 0 , index );
				String value = data.substring( index+1 , data.length() );
				prop.setProperty( key , value );
			}else
				throw new IllegalArgumentException( "Wrong property fromat (" + data +
						") , block should a property from a format" + 
						" of key=value" );
		}
	}

	@Override
	public void setNext( ZalmerioConverter next ){
		this.next = next;
		if( next != null )
			next.column_index = column_index;
	}

	public boolean isStartBlocking(){
		return isStartBlock;
	}
	
	public String getProperty( String key ){
		return prop.getProperty( key );
	}
	
	public boolean isEmptiness(){
		String str = prop.getProperty( EMPTINESS_BLOCK_PROPERTY );
		if( str == null || !str.equals( "true" ) )
			return false;
		return true;
	}
}
