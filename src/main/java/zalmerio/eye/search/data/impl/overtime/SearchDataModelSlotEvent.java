/*
 * Event holding one row of values as an array, read by column index or through the inherited meta,
 * plus an optional table model of rows. updateRowsDataTime copies the event's own time onto every
 * row of that model.
 */
package zalmerio.eye.search.data.impl.overtime;

import java.util.List;

import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchDataModelSlotEvent extends SearchDataModelEvent
   {
   private static final long serialVersionUID = 6801221699858748537L;
   protected Object[] data = null;
   protected SearchResultTableDataModel rowsModel = null;
   
   public Object getValueAt(int colIndex)
      {
      // A null array or an index out of range gives null instead of an exception.
      if(data != null && colIndex >= 0 && colIndex < data.length)
         {
         return data[colIndex];
         }
      return null;
      }
   
   public Object[] getRealData()
      {
      // Returns the stored array itself, so changes made through it are seen by getValueAt.
      return data;
      }
   
   public void setData(Object[] data)
      {
      this.data = data;
      }
   
   public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery)
      {
      // With no meta, or for a column meta does not know, the value comes from extended event data
      // under the column name.
      int index = meta == null ? -1 : meta.getColumnIndexByMeta(metaQuery);
      if(index == -1)
         {
         return getExtEventData(metaQuery.getColumnName());
         }
      return getValueAt(index);
      }
   
   public SearchResultTableDataModel getRowsModel()
      {
      return rowsModel;
      }
   
   public void setRowsModel(SearchResultTableDataModel rowsModel)
      {
      this.rowsModel = rowsModel;
      }

   public void updateRowsDataTime()
      {
      if(rowsModel != null)
         {
         List list = rowsModel.getRows();
         int len = list.size();
         for(int i=0; i < len; i++)
            {
            // Each list entry is cast, so an entry of any other type throws ClassCastException
            // here.
            SearchResultTableDataRow row = (SearchResultTableDataRow)list.get(i);
            row.setTime(getTime());
            }
         }
      }
   }
