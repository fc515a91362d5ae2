/*
 * Extends a report runtime with a list of child runtimes that are read from and written to the
 * same XML configuration element. On load, each child "ReportRuntime" element becomes a new
 * runtime whose folder sits under this runtime's base file. On save, each child's element is
 * appended under this runtime's own element, so loading and saving mirror each other.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class MultiReportRuntime extends ReportRuntime
{
/**
 * Holds ReportRuntime objects; the raw List is cast back to ReportRuntime when the configuration
 * is saved.
 */
protected List reportRuntimes = new ArrayList();



public void addReportRuntime (ReportRuntime reportRuntime)
{
    reportRuntimes.add (reportRuntime);
}

public List getReportRuntimes()
{
    return reportRuntimes;
}

public void setReportRuntimes(List reportRuntimes)
{
    this.reportRuntimes = reportRuntimes;
}

public void setConfiguration(Element elem) 
{
	super.setConfiguration(elem);		
	updateReportsRuntimesConfiguration(elem);	
}

/**
 * Appends to the current list without clearing it, so calling it twice on one instance adds the
 * same children again.
 */
protected void updateReportsRuntimesConfiguration(Element elem)
{
    List list = zalmerio.eye.util.XMLUtil.getChildsElementsByTagName(elem,"ReportRuntime");  

            for (int i = 0 ; i < list.size() ; i++)
            {
			   org.w3c.dom.Element e = (org.w3c.dom.Element)list.get(i);
	
			   ReportRuntime reportRuntime = new ReportRuntime();
	
			   reportRuntime.setConfiguration(e);
	
			   if (reportRuntime != null)
			   {
                    String id = e.getAttribute("id");

                    if (id != null && id.length() > 0)
                   {
                       // A child with id "a" gets the folder <base>/a, where <base> is this
                       // runtime's base file at the time of the call; a missing or empty id makes
                       // the child share this runtime's folder.
                       reportRuntime.setBaseFile(new File(getBaseFile(),id));
                   }
                   else
                   {
                       reportRuntime.setBaseFile(getBaseFile());
                   }

				   reportRuntime.setConfiguration(e);
	
				   this.addReportRuntime(reportRuntime);
			   }
            }

    }

public org.w3c.dom.Element getConfiguration (org.w3c.dom.Document doc)
{
	org.w3c.dom.Element elem = super.getConfiguration(doc);
	
	updateReportsConfiguration(doc,elem);
	
	return elem;
}

public void updateReportsConfiguration (org.w3c.dom.Document doc, org.w3c.dom.Element elem)
{
	if (reportRuntimes != null)
	{
            for (int i=0;i<reportRuntimes.size();i++)
             {
		 // Children are written in list order, so a later load rebuilds them in the same order.
		 elem.appendChild(((ReportRuntime)reportRuntimes.get(i)).getConfiguration(doc));
            }
        }
}

}
