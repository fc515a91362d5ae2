/*
 * Turns a choice column between its text form and a ChoiceMask. The choices are stored as an array
 * and written after the base data pattern as a semicolon-separated list.
 */
package zalmerio.eye.admin.converters;

import java.util.StringTokenizer;

import zalmerio.eye.data.masks.ChoiceMask;
import zalmerio.eye.data.masks.MaskColumn;

public class ChoiceZalmerioConverter extends ZalmerioConverter {
	
	protected String[] choices;
	
	public ChoiceZalmerioConverter(){
		this( new String[0] );
	}

	public ChoiceZalmerioConverter( String[] choices ){
		super();
		this.choices = choices;
		if( this.choices == null )
			this.choices = new String[0];
	}

	@Override
	public String getPattern(){
		return "{"+column_index+"}";
	}
	
	protected String createDataPattern(){
		StringBuffer result = new StringBuffer( super.createDataPattern() );
		if( result.length() > 0 )
			result.append( "," );
		for( int i=0 ; i<choices.length ;i++ ){
			result.append(  choices[i] );
			if( i < choices.length-1 )
				result.append( ";" );
		}
		return result.toString();
	}

	@Override
	public void setData(String data) {
		// Null or empty data leaves the choices unchanged. Otherwise the full text is kept as the
		// data pattern, and the part returned by updateBasicData is split on ';', with empty
		// segments dropped.
		if( data != null && data.length() > 0 ){
			setDataPattern( data );
			data = updateBasicData( data );
			parseData( data );
		}
	}
	
	protected void parseData( String data ){
		StringTokenizer tokens = new StringTokenizer( data , ";" );
		int num = tokens.countTokens();
		choices = new String [ num ];
		for( int i=0 ; i<num ;i++ )
			choices[i] = tokens.nextToken();
	}

	@Override
	public String getType() {
		return "choice";
	}

	@Override
	public MaskColumn getMaskColumn() {
		// A new mask is built on each call from the current choices.
		ChoiceMask mask = new ChoiceMask( choices );
		updateColumnName( mask );
		return mask;
	}

	/**
	 * @return the choices
	 */
	public String[] getChoices() {
		return choices;
	}
}
