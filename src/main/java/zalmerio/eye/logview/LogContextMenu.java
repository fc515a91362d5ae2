/*
 * Builds the log data context menu by layering several popup sources onto the standard menu.
 * loadPopups() first lets the base class load the defaults. It then drops the aggregation item
 * when the record mask has no date column. Next it merges the general custom popups, then
 * per-column popups, then popups attached to the log's metadata entries. Each step looks up the
 * current popupMenues before adding, so later sources merge into what earlier ones produced, and
 * the order of the steps matters.
 */
package zalmerio.eye.logview;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.menu.ContextMenu;
import zalmerio.eye.menu.PopupMenu;
import zalmerio.eye.menu.PopupMenues;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.UserEnvironment;

public class LogContextMenu extends ContextMenu 
{
    
    public static final String LOG_DATA_CM_ID 	= "logDataCM";
    
	public LogContextMenu() 
	{
	    super();
	    this.setFileName(LOG_DATA_CM_ID);
	    // With a null LinearBrowsingManager, loadPopups stops right after the base menu is loaded,
	    // so this constructor yields only the standard menu.
	    this.loadPopups(null, null);
	}
	
	public LogContextMenu(UserEnvironment env, LinearBrowsingManager lbm) 
	{
	    super();
	    
	    this.setFileName(LOG_DATA_CM_ID);//defualt name
	    
	    this.loadPopups(env, lbm);
	}

    public LogContextMenu(String file) 
    {
        // This constructor never calls loadPopups, so no popups are loaded or merged here.
        super(file);
    }

    public void loadPopups(UserEnvironment env, LinearBrowsingManager lbm)
    {
        super.loadPopups(env); // load the stadard log data menu
        
        // Everything after this line needs both the loaded menus and the manager's customization
        // and record mask.
        if(popupMenues == null || lbm == null) return;//can't do any action
        
        CustomizationManager cust = lbm.getCustomizationManager();
        RecordMask mask = lbm.getRecordMask();
        
        if(mask.getDateColumnIndex()==-1)
        {
            PopupMenu menu = popupMenues.getPopupById(LogContextMenu.LOG_DATA_CM_ID);
            if(menu!=null)
                //no date column, so aggregation is not offered
                menu.removeItem("aggregate");
        }
        
        // get the custom context menu for log operations
        PopupMenues menues = cust.getPopupMenues(-1);
        
        if(menues != null)
        {
            PopupMenu [] popups = menues.getPopups();
            // A popup whose id already exists is merged into the existing one; otherwise it is
            // added as is.
            for(int i=0;i<popups.length;i++)
            {
                //merge popups if there are already contained in context menu
                PopupMenu menu = popupMenues.getPopupById(popups[i].getPopupId());
                
                if(menu != null)
                    menu = menu.mergePopup(popups[i],true,true);
                else
                    menu = popups[i];
                
                this.popupMenues.addPopup(menu);
            }
        }
        
        //support menu items customization group by column
        for(int i=0;i<mask.getCulomnsNumber();i++)
        {
            menues = cust.getMergePopupMenues(i);
            if(menues != null)
            {
                PopupMenu [] popups = menues.getPopups();
                for(int j=0;j<popups.length;j++)
                {
                    //merge popups if there are already contained in context menu
                    PopupMenu menu = popupMenues.getPopupById(popups[j].getPopupId());
                    
                    if(menu != null)
                        menu = menu.mergePopup(popups[j],true,true);
                    else
                        menu = popups[j];
                    
                    // The lookup uses the unsuffixed id, but the result is stored under the id
                    // plus the column index; for example, popup "p" from column 2 is added as
                    // "p_2".
                    menu.setPopupId(menu.getPopupId()+"_"+i);
                    
                    this.popupMenues.addPopup(menu);
                }
            }
        }
        
        //construct meta-data related menues
        MetaDataManager metaMgr = SiteManagment.getInstance().getMetaDataMgr();
        HashSet mds = metaMgr.getMetaDatasByXplgObject("Log",lbm.getId(),true);
        if(mds!=null)
        {
            Iterator iter = mds.iterator();
            while(iter.hasNext())
            {
                MetaData meta = (MetaData)iter.next();
                
                menues = meta.getPopupMenues();
                if(menues==null) continue;
                
                PopupMenu [] popups = menues.getPopups();
                for(int i=0;i<popups.length;i++)
                {
                    //merge popups if there are already contained in context menu
                    PopupMenu menu = popupMenues.getPopupById(popups[i].getPopupId());
                    
                    // Metadata popups are merged with a false third flag, unlike the custom and
                    // per-column merges above, which pass true.
                    if(menu != null)
                        menu = menu.mergePopup(popups[i],true,false);
                    else
                        menu = popups[i];
                    
                    this.popupMenues.addPopup(menu);
                }
            }//while
        }//if
    }
}
