/*
 * Describes a class column whose only data is the integer precision_specifier, read and written as
 * decimal text; its mask column is a ClassMask named Class that does not receive the precision.
 */
package zalmerio.eye.admin.converters;

import zalmerio.eye.data.masks.ClassMask;
import zalmerio.eye.data.masks.MaskColumn;

public class ClassZalmerioConverter extends ZalmerioConverter {

	protected int precision_specifier;

	public ClassZalmerioConverter(){
		this( 0 );
	}

	public ClassZalmerioConverter( int precision_specifier ){
		super();
		this.precision_specifier = precision_specifier;
	}

	@Override
	public String getPattern(){
		return "{"+column_index+"}";
	}

	@Override
	public void setData( String data ){
		// Non-numeric text throws NumberFormatException, and null or empty text keeps the previous
		// value.
		if( data != null && data.length() > 0 )
			precision_specifier = Integer.parseInt( data );
	}

	@Override
	public String getDataPattern(){
		return String.valueOf( precision_specifier );
	}

	@Override
	public String getType(){
		return "class";
	}

	@Override
	public MaskColumn getMaskColumn(){
		ClassMask mask = new ClassMask( "Class" );
		updateColumnName( mask );
		return mask;
	}
}
