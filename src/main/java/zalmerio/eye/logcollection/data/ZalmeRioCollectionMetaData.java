/*
 * Adapts a DataSourceMetaData to the collection framework's AdapterMetaData type by holding it in
 * a field that the constructor sets and the accessors read and replace.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.collection.meta.AdapterMetaData;

import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmeRioCollectionMetaData extends AdapterMetaData {
 
    protected DataSourceMetaData meta;
    
    public ZalmeRioCollectionMetaData(DataSourceMetaData meta) {
        this.meta = meta;
    }
    
    public DataSourceMetaData getMeta() {
        return meta;
    }
    public void setMeta(DataSourceMetaData meta) {
        this.meta = meta;
    }
    
}
