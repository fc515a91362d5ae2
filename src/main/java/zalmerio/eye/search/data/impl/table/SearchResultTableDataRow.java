/*
 * A single table row: a value array whose positions match the columns of the row's meta, with
 * lookup by index or by meta query, a key built from its non-function values, and a readable text
 * form.
 */
package zalmerio.eye.search.data.impl.table;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

public class SearchResultTableDataRow extends SearchDataModelEvent {
	private static final long serialVersionUID = -4750982160626874729L;
		
	protected Object[] data=null;
    
    /**
	 * Return Data
	 * @return
	 */
	public Object getValueAt(int colIndex){
        // Returns null instead of throwing when the array is missing or the index is out of range.
        return data!=null&&colIndex>=0&&colIndex<data.length?data[colIndex]:null;
    }
	
	public Object[] getRealData(){
		// Returns the stored array itself, so callers such as the format pass change the row by
		// writing into it.
		return data;
	}
    
    public void setData(Object[] data) {
		this.data = data;
	}

	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery) {
		int index = meta==null?-1:meta.getColumnIndexByMeta(metaQuery);
		// Columns not in the meta, or a row without meta, fall back to extension data looked up by
		// column name.
		if(index==-1){
			return getExtEventData(metaQuery.getColumnName());
		}
		else{
			return getValueAt(index);
		}		
	}
	
	public String getEventKey() {
		// A key is built only when the meta has no key column; when it has one, or has no columns,
		// the result is null.
		SearchDataMetaColumnInfo col = meta.getKeyColumn();
		if(col==null){
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			if(cols!=null){
				StringBuffer buffer=new StringBuffer();
				for(int i=0;i<cols.length;i++){
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = cols[i];
					if(searchDataMetaColumnInfo.isFunctionColumn()){
						//skip;
					}
					else{
						// Non-function values are joined with "_" and a null adds nothing; e.g.
						// [h1, null, 5] gives "h1__5", but leading nulls add no separator.
						Object obj = data[i];
						if(buffer.length()>0){
							buffer.append("_");
						}		
						if(obj!=null){
							buffer.append(obj);							
						}
					}
				}
				return buffer.toString();
				
			}
		}		
		return null;
	}    
	




	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		if(meta!=null&&meta.getColumnsCount()>0){
			SearchDataMetaColumnInfo[] cols = meta.getColumns();
			for(int i=0;i<cols.length;i++){
				if(i>0){
					buffer.append(" , ");
				}
				// Each column prints as name=value, with an empty value when the row has no data.
				buffer.append(String.valueOf(cols[i].getColumnName())+"="+(data==null?"":data[i]));				
			}
		}		
		buffer.append("}");		
		return buffer.toString();
	}	
}
