/*
 * Configuration-time tag that reads a file attribute and resolves it against the context's base
 * directory when one is set. It hands the file to a new ZalmerioWorkFlowManager, building its
 * configuration against this same context. All work happens while the element is configured.
 */
package zalmerio.eye.workflow.tags.common;

import java.io.File;

import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.workflow.ZalmerioWorkFlowManager;
import zalmerio.eye.workflow.ZalmerioWorkTag;

/**
 * Loads a work flow configuration file into the current context.
 */
public class WorkFlowConfTag extends ZalmerioWorkTag{
  public static final String WORK_FLOW_CONF_TAG="WorkFlowConf";
  
  public static final String FILE_ATT="file";
    /**
     * Creates a new instance of WorkFlowConfTag
     */
    public WorkFlowConfTag() {
    }
    
    public String getTagName() {
        return WORK_FLOW_CONF_TAG;
    }
    
    public void seWorkFlowConfiguration(Element elem) {
        super.seWorkFlowConfiguration(elem);
        // A missing attribute only logs and returns, and no configuration is loaded.
        String file=XMLUtil.getAttribute(elem, FILE_ATT, null);
        if(file==null){
            log.error("WorkFlowConfTag failed to seWorkFlowConfiguration."+
                    "No file was found");;
            return;
        }
        
        File baseDir=getContext().getBaseDir();
        // A relative path lands under the base directory; with no base directory it resolves
        // against the process working directory.
        File f=baseDir==null?new File(file):new File(baseDir, file);
        if(!f.exists()){
            log.error("WorkFlowConfTag failed to seWorkFlowConfiguration."+
                    "File not exists "+f.getAbsolutePath());;
            return;
        }
        //create and bind new work flow configuration
        ZalmerioWorkFlowManager manager=new ZalmerioWorkFlowManager(f);
        // The returned configuration is not kept; the call is made for its effect on the context
        // passed in.
        manager.getZalmerioWorkFlowConfiguration(getContext());
    }
    
}
