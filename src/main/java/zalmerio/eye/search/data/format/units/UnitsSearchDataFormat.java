/*
 * Wraps a unit format named by the first argument and returns numbers rescaled by it as plain
 * Double values instead of labelled text.
 */
package zalmerio.eye.search.data.format.units;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.SearchDataFormat;

public class UnitsSearchDataFormat extends SearchDataFormat
   {
   private static final long serialVersionUID = 6190399793995779759L;
   
   public UnitsSearchDataFormat()
      {
      }
   
   public UnitsSearchDataFormat(String aAlias)
      {
      super(aAlias);
      }
   
   protected UnitSearchDataFormat unitFormat = null;
   
   public void init() throws Exception
      {
      parseArgs();
      
      if(getArgsCount() == 0)
         {
         // On a first init unitFormat is still null, so the message names no unit.
         throw new Exception("No arguments were supplied to " + (unitFormat == null ? "" : unitFormat.getUnitDisplayString()) + " format");
         }
      else
         {
         SearchDataFormat searchFormat = createSearchDataFormat(getArgAt(0));
         if(searchFormat != null)
            {
            // A format of any other kind is ignored, which on a first init leaves unitFormat null,
            // so format passes data through unchanged.
            if(searchFormat instanceof UnitSearchDataFormat)
               {
               unitFormat = (UnitSearchDataFormat)searchFormat;
               unitFormat.init();
               }
            }
         }
      }
   
   public Object format(Object data, SearchDataModelEvent event)
      {
      if(unitFormat != null)
         {
         if(data instanceof Number)
            {
            Number d = (Number)data;
            double res = unitFormat.formatUnitNumber(d.doubleValue());
            // A NaN result keeps the original Number; otherwise an auto-selecting time format
            // turns 5400000 into 1.5.
            if(!Double.isNaN(res))
               {
               d = new Double(res);
               }
            return d;
            }
         }
      return data;
      }
   }
