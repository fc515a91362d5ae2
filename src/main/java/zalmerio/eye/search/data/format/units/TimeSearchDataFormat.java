/*
 * Defines time units for the unit formatter, all measured in milliseconds, with several spellings
 * for them; the base class uses these tables to read the input and output unit arguments and to
 * label values such as "1.5 hour".
 */
package zalmerio.eye.search.data.format.units;

public class TimeSearchDataFormat extends UnitSearchDataFormat
   {
   private static final long serialVersionUID = 7813180594551502806L;

   public TimeSearchDataFormat()
      {
      }
   
   public TimeSearchDataFormat(String aAlias)
      {
      super(aAlias);
      }
   
   protected void initUnits()
      {
      // Factors are in ascending order, which the base class's search for the largest fitting unit
      // relies on; 90000 ms divided by the minute factor 60000 gives 1.5.
      units = new double[]{1, 1000, 1000 * 60, 1000 * 60 * 60, 1000 * 60 * 60 * 24};
      // Each row is one spelling of the same five units, and column i names units[i]; the row
      // where the output name is found picks the label spelling.
      unitsStr = new String[][]
      {
         {"ms", "sec", "min", "hour", "day"},
         {"millisecond", "second", "minute", "hour", "day"},
         {"milliseconds", "seconds", "minutes", "hours", "days"},
         {"milliseconds", "seconds", "minutes", "hours", "days"},
         {"milli", "sec", "min", "hour", "day"},
         {"millisec", "sec", "min", "hour", "day"},
         {"millisec", "sec", "min", "hour", "day"},
         {"millisecs", "secs", "mins", "hours", "days"},
      };
      }
   
   protected String getUnitDisplayString()
      {
      return "time";
      }
   
   protected String getAllowedFormatsDisplayString()
      {
      return "\"ms\", \"sec\", \"min\", \"hour\", \"day\"";
      }   
   }
