/*
 * Abstract base for meta-data storage back ends: subclasses load, save, look up and delete single
 * entries and the whole repository, and report their last update time. The base class holds the
 * shared MetaDataManager for subclasses to use.
 */
package zalmerio.eye.meta;

/**
 * MetaDataRepositoryBuilder is the data access object for the MetaData repository.
 * It is responsible for providing MetaData data from all configured repositories and resources.
 * 
 */
public abstract class MetaDataRepositoryBuilder {
    
    public static final String META_DATA_REPOSITORY_BUILDER_TAG="MetaDataRepositoryBuilder";

    protected MetaDataManager metaDataMgr;
    
    /**
     * Leaves the manager null, so setMetaDataMgr must supply it before subclass code relies on it.
     */
    public MetaDataRepositoryBuilder(){
        
    }
    
    public MetaDataRepositoryBuilder(MetaDataManager metaDataMgr) {
        this.metaDataMgr=metaDataMgr;
    }
    
    public abstract MetaData getSystemMetaDataFromId(String id);
    
    public abstract MetaData getUserMetaDataFromId(String id);
    
    public abstract MetaData loadMetaData(Object source);

    public abstract void saveMetaData(MetaData metaData);
    
    public abstract void deleteMetaData(String id,boolean canRemoveTransientMetaData);

    public abstract void loadMetaDataRepository();
    
    public abstract void saveMetaDataRepository();	

    public abstract boolean metaDataExists(String metaDataId,boolean checkCanBeSaved);
    
    public abstract long lastUpdate();
    
    /**
     * Protected, so only subclasses and classes in this package can trigger the change check.
     */
    protected abstract void checkForChanged();
    
    public MetaDataManager getMetaDataMgr() {
        return metaDataMgr;
    }

    public void setMetaDataMgr(MetaDataManager metaDataMgr) {
        this.metaDataMgr = metaDataMgr;
    }    
}
