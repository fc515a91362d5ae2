package zalmerio.eye.data.log.files;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.protocols.LinearFileDynamicByteProtocolsReader;
import zalmerio.eye.data.inputs.protocols.ProtocolField;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.SimpleDataSourceFactory;
import zalmerio.eye.util.XMLUtil;

/**
 * ProtocolFileDataSourceFactory is a data source factory for creating ProtocolFileDataSource.
 * It provides methods for reading confuration written in XML format, from a DOM element
 * and also how to generate this XML.
 *
 */
public class ProtocolFileDataSourceFactory extends SimpleDataSourceFactory
{
	private static final long serialVersionUID = -6881552605699396072L;
	protected static final String DELIMETER_ATT = "delim";	
	protected ProtocolField[] fields=new ProtocolField[0];
	protected String delim;
	

	public ProtocolFileDataSourceFactory()
	{
		super();
	}

	/**
	 * ProtocolFileDataSourceFactory constructor.
	 * @param dataSourceName the name of the data source to be generated.
	 */
	public ProtocolFileDataSourceFactory(String dataSourceName)
	{
		super(dataSourceName);
	}
		
	
				
	public void setConfiguration(Element elem) 
	{
		super.setConfiguration(elem);
		
		// Rebuilds fields with one ProtocolField per "ProtocolField" child, in document order,
		// replacing any earlier array. With no such children, the array is empty.
		List list = XMLUtil.getChildsElementsByTagName(elem,"ProtocolField"); 
		fields = new ProtocolField[list.size()];
		for(int i=0;i<list.size();i++)
		{
			Element e = (Element)list.get(i);
			fields[i] = new ProtocolField();
			fields[i].setConfiguration(e); 
		}
		
		// Null when the attribute is absent. getConfiguration then writes no delim attribute, and
		// createLinearFileReader leaves the reader's own delimiter unchanged.
		delim = XMLUtil.getAttribute(elem,DELIMETER_ATT,null);
	}
					
	public Element getConfiguration(Document doc)
	{
		Element elem =  super.getConfiguration(doc);
		// Fields are written in array order, so setConfiguration reads them back in the same
		// order.
		for(int i=0;i<fields.length;i++)
			elem.appendChild(fields[i].getConfiguration(doc));
		if (delim != null)
		{
			elem.setAttribute(DELIMETER_ATT,delim);	
		}
		return elem;
	}
	
	public DataSource createBasicDataSource() 
	{
		return new ProtocolFileDataSource();
	}

	/**
	 * As an inner class, it reads the factory's current fields and delim each time a reader is
	 * created, so readers created later pick up configuration changes.
	 */
	class ProtocolFileDataSource extends FileDataSource
	{
		private static final long serialVersionUID = 8490479849755620370L;
		
		protected String getDefaultInputClassKey()
		{
			return "zalmerio.eye.data.inputs.protocols.LinearFileDynamicByteProtocolsReader" ;
		}
		
		/**
		 * creates a linear file reader for a given file.
		 * Override this method having dirivetive classes
		 * create different reader.
		 * @param f the file to be read.
		 * @return LinearFileReader the created reader.
		 */
		protected LinearFileReader createLinearFileReader(File f)
		{
			// The cast assumes the superclass returns the reader class named in
			// getDefaultInputClassKey. Any other reader type throws ClassCastException here.
			LinearFileDynamicByteProtocolsReader reader = (LinearFileDynamicByteProtocolsReader)super.createLinearFileReader(f);
			reader.setFields(ProtocolFileDataSourceFactory.this.fields);
			if (ProtocolFileDataSourceFactory.this.delim != null)
			{
				reader.setDelim(ProtocolFileDataSourceFactory.this.delim);	
			}
			return reader;
		}
	}
	
}
