/*
 * Adds four boolean options to the collection library's admin request for a collection unit. Each
 * option is off unless a setter turns it on; removeStorageLbm can also be set through the
 * two-argument constructor.
 */
package zalmerio.eye.logcollection;

import com.zalmerio.logcollection.admin.CollectionUnitAdminRequest;

public class ZalmerioCollectionUnitAdminRequest extends CollectionUnitAdminRequest {

    /**
     * Each flag starts false, so any option a caller does not set stays off, whichever constructor
     * built the request.
     */
    protected boolean removeStorageLbm = false;
    
    protected boolean updateStorageLbmLocation = false;

    protected boolean disableIndexing = false;

    protected boolean disableDashboard = false;

    public ZalmerioCollectionUnitAdminRequest() {
    }

    public ZalmerioCollectionUnitAdminRequest(int action) {
        super(action);
    }

    /**
     * Only removeStorageLbm can be given at construction; the other three flags stay false until
     * their setters are called.
     */
    public ZalmerioCollectionUnitAdminRequest(int action, boolean removeStorageLbm) {
        super(action);
        this.removeStorageLbm = removeStorageLbm;
    }

    public boolean isRemoveStorageLbm() {
        return removeStorageLbm;
    }

    public void setRemoveStorageLbm(boolean removeStorageLbm) {
        this.removeStorageLbm = removeStorageLbm;
    }

    public boolean isUpdateStorageLbmLocation() {
        return updateStorageLbmLocation;
    }

    public void setUpdateStorageLbmLocation(boolean updateStorageLbmLocation) {
        this.updateStorageLbmLocation = updateStorageLbmLocation;
    }

    public boolean isDisableIndexing() {
        return disableIndexing;
    }

    public void setDisableIndexing(boolean disableIndexing) {
        this.disableIndexing = disableIndexing;
    }

    public boolean isDisableDashboard() {
        return disableDashboard;
    }

    public void setDisableDashboard(boolean disableDashboard) {
        this.disableDashboard = disableDashboard;
    }
}
