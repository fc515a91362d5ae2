/*
 * Serves a multi-files data source held inside an XML element source. Both the data source and the
 * last file are reached through the XMLElementDataSource stored in lds. When lds is missing or of
 * another type, both give null.
 */
package zalmerio.eye.data.source.wrappers;

import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.xml.XMLElementDataSource;

public class ZalmeRioXMLDataSourceWrapper extends  ZalmeRioMultiFilesDataSourceWrapper
{
    public ZalmeRioXMLDataSourceWrapper() {
    }

    /**
     * Returns the multi-files source inside the XML element source, not lds itself.
     */
    public LinearDataSource   getDataSource()
    {
        if(lds ==  null)
        {
            return  null;
        }
        if(lds instanceof XMLElementDataSource)
        {
            XMLElementDataSource xmlDs = (XMLElementDataSource)lds;
            return   xmlDs.getDataSource();
        }
        return null;
    }

    @Override
    protected  FileDataSource getLastFileDs()
    {
        if(lds ==  null)
        {
            return  null;
        }
        if(lds instanceof XMLElementDataSource)
        {
            XMLElementDataSource xmlDs = (XMLElementDataSource)lds;
            MultiFilesDataSource mfds = xmlDs.getDataSource();
            if(mfds !=  null)
            {
                LinearMultiDataSourceManager lmdsm;
                lmdsm = mfds.getDataSourceManager();
                if(lmdsm != null)
                {
                    // Takes the source at the highest index of the manager.
                    return (FileDataSource)lmdsm.getDataSourceAt(lmdsm.getDataSourceCount() -1 );
                }
            }
            return null;
        }
        return null;
    }



}
