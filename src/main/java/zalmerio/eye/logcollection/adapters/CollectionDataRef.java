/*
 * Adapts the package's own DataReference to the collection library's DataReference type by
 * forwarding key reads and key-based initialisation to a wrapped instance.
 */
package zalmerio.eye.logcollection.adapters;

import com.zalmerio.logcollection.data.DataReference;

/**
 * 
 * CollectionDataRef backs the collection DataReference with an zalmerio DataReference
 *
 */
public class CollectionDataRef extends DataReference {

    protected zalmerio.eye.data.source.DataReference zalmerioDataRef;
    
    /**
     * Leaves the wrapped reference null, and getKey and initFromKey dereference it, so they throw
     * NullPointerException until it is set.
     */
    public CollectionDataRef() {
    }
    
    public CollectionDataRef(zalmerio.eye.data.source.DataReference zalmerioDataRef) {
        this.zalmerioDataRef = zalmerioDataRef;
    }

    @Override
    public String getKey() {
        return zalmerioDataRef.getKey();
    }

    @Override
    public void initFromKey(String key) {
        zalmerioDataRef.initFromKey(key);
    }
    
}
