/*
 * Defines the byte-size units for the unit-based data format: the factors, the accepted spellings,
 * and the texts shown to users.
 */
package zalmerio.eye.search.data.format.units;

public class BytesSearchDataFormat extends UnitSearchDataFormat
   {
   private static final long serialVersionUID = 1L;

   public BytesSearchDataFormat()
      {
      }

   public BytesSearchDataFormat(String aAlias)
      {
      super(aAlias);
      }

   protected void initUnits()
      {
      // Factors are in bytes, 1024 per step; e.g. mb = 1024*1024.
      units = new double[]{1, 1024, 1024d * 1024, 1024d * 1024 * 1024, 1024d * 1024 * 1024 * 1024};
      // Each row spells the same five units another way, so column i names the factor units[i].
      // For example, "mbytes", "megabyte" and "m" all sit in column 2, which is 1048576.
      unitsStr = new String[][]
      {
         {"b", "kb", "mb", "gb", "tb"},
         {"byte", "kilobyte", "megabyte", "gigabyte", "terabyte"},
         {"bytes", "kilobytes", "megabytes", "gigabytes", "terabytes"},
         {"bytes", "kbytes", "mbytes", "gbytes", "tbytes"},
         {"b", "k", "m", "g", "t"},
      };
      }

   protected String getUnitDisplayString()
      {
      return "volume";
      }

   protected String getAllowedFormatsDisplayString()
      {
      // Lists only the first row's spellings, although every row's spellings appear in unitsStr.
      return "\"b\", \"kb\", \"mb\", \"gb\", \"tb\"";
      }
   }
