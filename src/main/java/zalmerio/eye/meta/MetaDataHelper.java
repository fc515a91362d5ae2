/*
 * Sets the meta-data attached to one object so that it matches a given list of ids, working
 * through the site's MetaDataManager.
 */
package zalmerio.eye.meta;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.site.UserContext;

/**
 * Provide group of operations on MetaData.
 * 
 */
public class MetaDataHelper {
    
    
    /**
     * After the first removal call, attached entries that were not requested are removed one by
     * one, and requested entries that are already attached are left alone; only the remaining ids
     * are added. For example, with {a, b} requested and {b, c} attached, c is removed, b is kept
     * and a is added. The last argument to addXplgObjMetaData is true only for the final add.
     */
    public static void addMetaData(String []metaDataIds,String objectType,String objectId, UserContext userContext) {
        MetaDataManager metaDataMgr=SiteManagment.getInstance().getMetaDataMgr();
        metaDataMgr.removeXplgObjectMetaData(objectType,objectId,userContext,true);
        HashSet set=metaDataMgr.getMetaDatasByXplgObject(objectType,objectId,true);
        HashSet newIds=new HashSet();
        HashSet setIds=new HashSet();
        for (int i=0;i<metaDataIds.length;i++) {
            String id=metaDataIds[i];
            newIds.add(id);
            setIds.add(id);
        }
        if (set!=null) {
            Iterator iter=set.iterator();
            while (iter.hasNext()) {
                MetaData meta=(MetaData)iter.next();
                if (!newIds.contains(meta.getId())) {
                    metaDataMgr.removeXplgObjectMetaData(objectType,objectId,meta.getId(),true);
                }
                else {
                    setIds.remove(meta.getId());
                }
            }
        }
        Iterator iter=setIds.iterator();
        while (iter.hasNext()) {
            String id=(String)iter.next();
            metaDataMgr.addXplgObjMetaData(objectType,objectId,id,true,!iter.hasNext());
        }
    }

}
