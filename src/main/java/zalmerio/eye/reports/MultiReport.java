/*
 * Acts as a Report that contains child reports. It reads the children from nested "Report"
 * elements and writes them back as child elements after its own attributes. Base-file changes are
 * pushed down to the children, either by replacing a shared base or by resolving a child's base
 * relative to the parent's.
 */
package zalmerio.eye.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.util.XMLUtil;

public class MultiReport extends Report{

	protected List reports = new ArrayList();
	
	public void addReport(Report report)
	{
		reports.add(report);
	}
	
	public void setReports(List reports)
	{
		this.reports = reports;
	}
	
	public List getReports()
	{
		return reports;
	}
	
	  public void setConfiguration(Element elem)
	  {
		super.setConfiguration(elem);
		setReportsConfiguration(elem);
	  }
	
	  /**
	   * Children are appended rather than replacing the list, so configuring twice duplicates
	   * them. Each child receives the parent's base file before its own setConfiguration runs, and
	   * elements for which no instance is created are skipped.
	   */
	  protected void setReportsConfiguration(Element elem)
	  {
		List list = XMLUtil.getChildsElementsByTagName(elem, "Report");
		
		for (int i=0; i<list.size(); i++) {
			
			Element e = (Element)list.get(i);
			Report report = createReportInstanceFromElement(e);
			if (report != null) {
				report.setBaseFile(baseFile);
				report.setConfiguration(e);
				
				addReport(report);
			}
		}
	  }
	  /**
	   * Does nothing when the parent has no base file. A child without one inherits the parent's;
	   * otherwise the child's path is resolved under the parent's, so a parent base of reports and
	   * a child base of daily give reports/daily.
	   */
	  protected void updateReportBaseFile(Report report)
	  {
		  if (getBaseFile() == null)
			  return;
		  
		  if (report.getBaseFile() == null) {
			  report.setBaseFile(getBaseFile());
		  } else {
			  report.setBaseFile(new File(getBaseFile(), report.getBaseFile().getPath()));
		  }
	  }
	  
	  /**
	   * Child elements follow the parent's attributes in list order.
	   */
	  public Element getConfiguration(Document doc)
	  {
	    Element elem = super.getConfiguration(doc);
	    updateReportsConfiguration(doc, elem);
	    return elem;
	  }
	  	  
	  public void updateReportsConfiguration(Document doc, Element elem) 
	  {
	    if (reports != null) {

		      for (int i=0; i<reports.size(); i++) 
		      {
		        elem.appendChild(((Report)reports.get(i)).getConfiguration(doc));
		      }
	    }
	  }
	  
	  /**
	   * Children that shared the old base switch to the new one, while the others are resolved
	   * relative to it. A null new base leaves the children untouched.
	   */
	  public void setBaseFile(File baseFile)
	  {
		  File oldBaseFile = getBaseFile();
		  super.setBaseFile(baseFile);
		  
		  if (baseFile != null) {
				
				for (int i=0; i<reports.size(); i++)
				{
					Report report = (Report)reports.get(i);
					if (oldBaseFile != null && oldBaseFile.equals(report.getBaseFile()))
						report.setBaseFile(baseFile);
					else
						updateReportBaseFile(report);
				}
			}
	  }

	  public ReportRuntime createReportRuntime()
	  {
		  return new MultiReportRuntime();
	  }
}
