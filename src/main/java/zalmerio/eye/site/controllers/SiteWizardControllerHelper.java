/*
 * Builds a SiteWizardController from an XML file. The document's first child node is taken as the
 * root element, and its classKey attribute, if present, chooses the class through createInstance;
 * setConfiguration then loads the rest. WIZARD_CONTROL_DEFAULT_PATH names the controllers folder
 * under the configured root path.
 */
package zalmerio.eye.site.controllers;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.util.XMLUtil;

public class SiteWizardControllerHelper
{
	static Logger log = Logger.getLogger( SiteWizardControllerHelper.class );

	public static final String WIZARD_CONTROL_DEFAULT_PATH = new StringBuilder()
			.append( Configuration.ZALMERIO_ROOT_PATH ).append( "conf/ui/controllers/" ).toString(); //$NON-NLS-1$

	public static final File WIZARD_CONTROL_DEFAULT_FILE = new File(
			WIZARD_CONTROL_DEFAULT_PATH );

	public static SiteWizardController createSiteWizardController(File file)
	{
		// A null or missing file gives null without any attempt to parse.
		if( file == null || !file.exists() )
			return null;

		SiteWizardController result = null;

		try
		{
			Document doc = XMLUtil.parseXML( file.getAbsolutePath() );
			if( doc != null )
			{
				Element e = (Element)doc.getFirstChild();
				if( e != null )
				{
					result = XMLUtil.getAttribute( e, "classKey", null ) == null ? new SiteWizardController() //$NON-NLS-1$
							: (SiteWizardController)SiteWizardController.createInstance( e );
					if( result != null )
					{
						result.setConfiguration( e );
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while parsing or configuring is logged and null is returned. This
			// includes a cast error when the first node is not an element.
			log.error( new StringBuilder()
					.append( "Failed to create SiteWizardController from file " ).append( file )
					.toString(), e );
		}
		return result;
	}

}
