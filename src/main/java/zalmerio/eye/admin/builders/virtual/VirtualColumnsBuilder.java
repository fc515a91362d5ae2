/*
 * Collects virtual column descriptions out of a transformer tree and turns them back into
 * transformers or mask columns. buildFromTransformer clears the list and walks the tree depth
 * first, so columns keep the order of their transformers. The other methods read that same list,
 * and getMaskColumns and buildVirtualColumnDataTransformeres return arrays whose positions match
 * it.
 */
package zalmerio.eye.admin.builders.virtual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.DataPatternTransformer;
import zalmerio.eye.data.util.transformers.MultiDataTransformer;
import zalmerio.eye.data.util.transformers.virtual.VirtualColumnDataTransformer;

public class VirtualColumnsBuilder{

	protected List virtualColumns = new ArrayList();
	
	public void buildFromTransformer( DataPatternTransformer tran ,
			RecordMask mask ){
		virtualColumns.clear();
		buildFromTransformer0( tran , mask );
	}
	
	/**
	 * Only virtual-column transformers add entries. A multi transformer is expanded recursively in
	 * its own order, and any other transformer type is skipped.
	 */
	protected void buildFromTransformer0( DataPatternTransformer tran ,
			RecordMask mask ){
		if( tran instanceof VirtualColumnDataTransformer )
			addVirtualColumnDataTransformer( 
					( VirtualColumnDataTransformer )tran , mask );
		else if( tran instanceof MultiDataTransformer ){
			MultiDataTransformer multiTran = ( MultiDataTransformer )tran;
			DataPatternTransformer[] trans = multiTran.getTransformers();
			for( int i=0 ; i<trans.length ;i++ )
				buildFromTransformer0( trans[i] , mask );
		}
	}
	
	public void addVirtualColumnDataTransformer( VirtualColumnDataTransformer tran ,
			RecordMask mask ){
		VirtualColumn virCol = new VirtualColumn();
		virCol.buildFromDataTransformer( tran , mask );
		addVirtualColumn( virCol );
	}
	
	public void addVirtualColumn( VirtualColumn col ){
		virtualColumns.add( col );
	}
	
	public VirtualColumn[] getVertualColumns(){
		return ( VirtualColumn[] )virtualColumns.toArray( 
				new VirtualColumn[ virtualColumns.size() ] );
	}
	
	public void clear(){
		virtualColumns.clear();
	}
	
	/**
	 * Each column yields a fresh transformer built from its index, referenced columns and
	 * function, so an empty builder returns an empty array.
	 */
	public VirtualColumnDataTransformer[] buildVirtualColumnDataTransformeres(){
		VirtualColumn[] columns = getVertualColumns();
		VirtualColumnDataTransformer[] result = 
			new VirtualColumnDataTransformer[ columns.length ];
		for( int i=0 ; i<columns.length ;i++ ){
			result[i] = buildVirtualColumnDataTransformer( columns[i] );
		}
		return result;
	}
	
	public VirtualColumnDataTransformer buildVirtualColumnDataTransformer( VirtualColumn virCol ){
		VirtualColumnDataTransformer result = 
			new VirtualColumnDataTransformer( virCol.getVirtualIndex() , 
					virCol.getRefColumns() , virCol.getVirtualFunction() );
		return result;
	}
	
	/**
	 * An entry is null where a column got no mask column, for example when its index fell outside
	 * the mask.
	 */
	public MaskColumn[] getMaskColumns(){
		VirtualColumn[] columns = getVertualColumns();
		MaskColumn[] maskColumns = new MaskColumn[ columns.length ];
		for( int i=0 ; i<columns.length ;i++ )
			maskColumns[i] = columns[i].getMaskColumn();
		return maskColumns;
	}
	
	/**
	 * Two builders are equal when their column lists match position by position under
	 * VirtualColumn.equals.
	 */
	public boolean equals( Object obj ){
		if( obj == null )
			return false;
		if( obj instanceof VirtualColumnsBuilder ){
			VirtualColumnsBuilder builder = ( VirtualColumnsBuilder )obj;
			return Arrays.equals( builder.getVertualColumns() , getVertualColumns() );
		}
		return false;
	}
}
