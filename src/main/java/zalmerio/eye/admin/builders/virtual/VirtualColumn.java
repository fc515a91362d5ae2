/*
 * Holds one virtual column's description: the index it occupies, the indices of the columns it
 * reads, the function that computes it and, when a record mask covers that index, that mask's
 * column. buildFromDataTransformer fills it from a transformer. equals compares the index, the
 * referenced columns and the function name, but ignores the mask column.
 */
package zalmerio.eye.admin.builders.virtual;

import java.util.Arrays;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.util.transformers.virtual.VirtualColumnDataTransformer;
import zalmerio.eye.data.util.transformers.virtual.VirtualFunction;

public class VirtualColumn{
	
	protected VirtualFunction virtualFunction;
	protected int virtulaIndex;
	protected int[] refColumns;
	protected MaskColumn maskColumn;
	
	/**
	 * A null transformer resets the index to -1 and the references to an empty array, and leaves
	 * any mask column as it was; otherwise the three values are copied from the transformer.
	 */
	protected void buildFromDataTransformer( VirtualColumnDataTransformer trans ,
			RecordMask mask ){
		if( trans == null ){
			virtualFunction = null;
			virtulaIndex = -1;
			refColumns = new int[0];
			return;
		}
		setVirtualIndex( trans.getVirtualIndex() );
		setRefColumns( trans.getDataCoulumns() );
		setVirtualFunction( trans.getVirtualFunction() );
		// The mask column is looked up only for an index in [0, column count) of a non-null mask,
		// so index 5 on a 5-column mask leaves it unset.
		if( trans.getVirtualIndex() >= 0 &&
				mask != null && trans.getVirtualIndex() < mask.getCulomnsNumber() )
			setMaskColumn( mask.getMaskColumn( trans.getVirtualIndex() ) );
	}

	public int[] getRefColumns() {
		return refColumns;
	}

	public void setRefColumns(int[] refColumns) {
		this.refColumns = refColumns;
	}

	public VirtualFunction getVirtualFunction() {
		return virtualFunction;
	}

	public void setVirtualFunction(VirtualFunction virtualFunction) {
		this.virtualFunction = virtualFunction;
	}

	public int getVirtualIndex() {
		return virtulaIndex;
	}

	public void setVirtualIndex(int virtulaIndex) {
		this.virtulaIndex = virtulaIndex;
	}

	public MaskColumn getMaskColumn() {
		return maskColumn;
	}

	public void setMaskColumn(MaskColumn maskColumn) {
		this.maskColumn = maskColumn;
	}
	
	public boolean equals( Object obj ){
		if( obj == null )
			return false;
		if( obj instanceof VirtualColumn ){
			VirtualColumn vir = ( VirtualColumn )obj;
			if( vir.getVirtualIndex() != getVirtualIndex() )
				return false;
			if( !Arrays.equals( vir.getRefColumns() , getRefColumns() ) )
				return false;
			VirtualFunction virFunc = vir.getVirtualFunction();
			VirtualFunction func = getVirtualFunction();
			if( virFunc != func && 
					( virFunc == null ||
							func == null || 
							!virFunc.getName().equals( func.getName() ) ) )
				return false;
			return true;
		}
		return false;
	}
}
