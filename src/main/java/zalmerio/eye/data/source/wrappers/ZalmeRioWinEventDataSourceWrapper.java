/*
 * Wraps a linear data source and exposes it only as a win event source with a win event record
 * builder. Accepting a builder also copies that builder's default pattern into logRecPattern.
 * getMetaData and getLastDataReference both save the source's current reference, move to the end,
 * read there, and then restore the saved position. Two meta data objects count as equal only when
 * their end reference keys match.
 */
package zalmerio.eye.data.source.wrappers;

import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;

public class ZalmeRioWinEventDataSourceWrapper extends ZalmeRioLinearDataSourceWrapper
{

    /**
     * Filled from the builder's default pattern whenever setWinEventRecBuilder accepts a builder;
     * null until then.
     */
    protected String logRecPattern = null;

    public ZalmeRioWinEventDataSourceWrapper() {
    }

     public  ZalmeRioWinEventDataSourceWrapper(LinearDataSource lds)
     {
         super(lds);
     }


     /**
      * Returns null when no source is set or when the source is of another type.
      */
     public WinEventDataSource  getWinEventDataSource()
     {
         LinearDataSource ds;
         if( (ds = getDataSource())!= null && ds instanceof  WinEventDataSource)
         {
             return (WinEventDataSource) ds;
         }
         return null;
     }

     public WinEventRecordBuilder getWinEventRecBuilder()
     {
         if(recBuilder instanceof  WinEventRecordBuilder)
         {
             return  (WinEventRecordBuilder) recBuilder;
         }
         return null;
     }

     /**
      * A builder of any other type, null included, is ignored, so the current builder and pattern
      * stay as they were.
      */
     public void setWinEventRecBuilder(LinearRecordBuilder recBuilder) {
         if (recBuilder instanceof WinEventRecordBuilder) {
             this.recBuilder = recBuilder;
             setLogRecPattern(((WinEventRecordBuilder)recBuilder).
                              getDefaultPattern());
         }

     }

   /**
    * Returns null whenever the stored builder is not a WinEventRecordBuilder, even if one of
    * another type is held.
    */
   @Override
    public LinearRecordBuilder getRecBuilder()
    {
        return getWinEventRecBuilder();
    }

    @Override
    public void setRecBuilder(LinearRecordBuilder recBuilder)
    {
        setWinEventRecBuilder(recBuilder);
    }


    /**
     * Left empty, so the wrapper does no last-modified tracking for win event sources.
     */
    @Override
    public void updateLastModified() {
    }

    public String getLogRecPattern() {
      return logRecPattern;
    }

    public void setLogRecPattern(String logRecPattern) {
      this.logRecPattern = logRecPattern;
    }

    /**
     * Any failure is logged and gives null. The position is restored only if the first getRef
     * succeeded, because orgRef stays null otherwise.
     */
    @Override
     public DataSourceMetaData getMetaData()
     {
         WinEventDataSource ds = getWinEventDataSource();
         DataSourceMetaData metaData = null;
         if(ds !=  null)
         {
             DataReference  orgRef = null;
             DataReference  ref;

             try {
                 orgRef = ds.getRef();
                  ds.goEnd();
                 ref = ds.getRef();
                 // The meta data is requested with a null start and the end reference just read.
                 metaData = ds.getMetaData(null,ref,-1);
             }
             catch (Exception e)
             {
                 log.error("Failed to get win event meta data",e);
             }
             finally
             {
                 // restore the original position of the data source
                 if(orgRef !=  null)
                 {
                     try {
                         ds.goToByRef(orgRef);
                     }
                     catch (Exception e)
                     {
                         log.error("Failed to reset win event data reference " +
                                   orgRef.getKey(),e);
                     }
                 }
             }
         }
         return metaData;
     }


  /**
   * Compares only the end reference keys. A null object or a null key on either side gives false,
   * so two objects without keys are never equal. For example, keys "k7" and "k7" give true and
   * "k7" and "k8" give false.
   */
  @Override
    public boolean  metaDatasEqual(DataSourceMetaData md1,DataSourceMetaData md2)
    {
        if(md1 ==  null || md2 == null)
        {
            return false;
        }

        String endRefKey1;
        String endRefKey2;
        endRefKey1 = md1.getEndRefKey();
        endRefKey2 = md2.getEndRefKey();
        if(endRefKey1 !=  null  &&  endRefKey2 !=  null)
        {
           if(endRefKey1.compareTo(endRefKey2) == 0)
           {
              return true;
           }
           return false;
        }
        return false;

    }
   @Override
     public  String getDataSourceName()
     {
         // Always null for this wrapper.
         return null;
     }


    /**
     * Same move-to-end-and-restore steps as getMetaData, but it returns the end reference itself.
     * Null is returned when there is no win event source or the end reference could not be read.
     */
    @Override
    public DataReference  getLastDataReference()
    {
        WinEventDataSource ds = getWinEventDataSource();
        DataReference ref = null;
        if(ds !=  null)
        {
            DataReference  orgRef = null;
            try {
                orgRef = ds.getRef();
                ds.goEnd();
                ref = ds.getRef();
            }
            catch (Exception e)
            {
                log.error("Failed to get win event meta data",e);
            }
            finally
            {
                if(orgRef !=  null)
                {
                    try {
                        ds.goToByRef(orgRef);
                    }
                    catch (Exception e)
                    {
                        log.error("Failed to reset win event data reference " +
                                  orgRef.getKey(),e);
                    }
                }
            }
        }
        return ref;
    }



}
