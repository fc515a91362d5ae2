/*
 * Defines a task that opens a configured URL in a browser and records the opening in the events
 * log. The URL is read from and written back to the task's XML element under the popUrl attribute,
 * next to whatever the base task stores. getType lets filters pick these tasks out.
 */
package zalmerio.eye.automation.tasks.pop;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.exe.browser.BrowserControl;

public class PopUpTask extends XpoTask {

    Logger log=Logger.getLogger(XpoTask.class);
    static Logger evtlog = Logger.getLogger("events");
    
    public final String ATT_POP_URL = "popUrl";
    public static final String TYPE_POP = "pop";

    public static final String URL_FOR_POP  = "";
    
	protected String popUrl = URL_FOR_POP;


    public void execute() {

        // A disabled task does nothing: no browser is opened and no event is logged.
        if(isDisabled()) return;

        BrowserControl.displayURL(popUrl);

        evtlog.info("[pop] Opened pop with URL: "+getPopUrl());
    }



    public void setConfiguration(Element elem) {

        super.setConfiguration(elem);
        setPopUrl(elem.getAttribute(ATT_POP_URL));
    }


    public Element getConfiguration(Document doc) {

        Element elem = super.getConfiguration(doc);
        elem.setAttribute("classKey","zalmerio.eye.automation.tasks.pop.PopUpTask");
        elem.setAttribute(ATT_POP_URL, getPopUrl());

        return elem;
    }
    
    public String getType() {
    	return TYPE_POP;
    }

    
    public String getPopUrl() {
        return popUrl;
    }

    public void setPopUrl(String popUrl) {
    	this.popUrl = popUrl;
    }

}
