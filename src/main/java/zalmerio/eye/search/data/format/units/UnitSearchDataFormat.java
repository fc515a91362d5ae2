/*
 * Turns a numeric value into a scaled amount with a unit name, using factor and name tables that a
 * subclass fills in initUnits. init reads the arguments: an optional input unit or numeric
 * multiplier, then an output unit whose naming row also picks the label spelling. formatUnit
 * converts the value to the base unit, then divides by either the fixed output unit or the largest
 * unit the value reaches. formatUnitNumber returns only the scaled number. init runs before
 * formatting because it fills the tables.
 */
package zalmerio.eye.search.data.format.units;

import java.text.DecimalFormat;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.format.SearchDataFormat;

public class UnitSearchDataFormat extends SearchDataFormat
   {
   private static final long serialVersionUID = -7333246213922203992L;
   
   public UnitSearchDataFormat()
      {
      }
   
   public UnitSearchDataFormat(String aAlias)
      {
      super(aAlias);
      }
   
   /**
    * Shows at most two decimal places and drops trailing zeros, so 1.50 prints as 1.5.
    */
   protected DecimalFormat decFormat = new DecimalFormat("#.##");
   /**
    * Multipliers from each unit to the base unit, in ascending order; column i of every unitsStr
    * row names units[i].
    */
   protected double[] units = null;
   protected String[][] unitsStr = null;
   /**
    * Column of the fixed output unit; -1 makes formatting pick the largest unit the value reaches.
    */
   protected int unitType = -1;
   
   /**
    * Column of the input unit; -1 means values are multiplied by inputProduct instead.
    */
   protected int inputType = -1;
   protected double inputProduct = 1;  
   protected int viewUnitIndex = 0;
   
   /**
    * Здесь указываются сами единицы с которыми работает формат
    */
   protected void initUnits()
      {
      
      }
   
   
   /**
    * Case-insensitive search of one naming row; returns the column of the first match, or -1 when
    * nothing matches or the row is null.
    */
   protected int checkForUnit(String[] unitsStr, String format)
      {
      if(unitsStr != null)
         {
         int len2 = unitsStr.length;
         for(int i=0; i < len2; i++)
            {
            if(unitsStr[i].equalsIgnoreCase(format))
               {
               return i;
               }
            }
         return -1;
         }
      return -1;      
      }
   
   protected String outputFormat = ""; 
   protected String inputFormat = "";

   /**
    * Переданные аргументы проверяются на корректность
    */   
   public void init() throws Exception
      {
      // Arguments are parsed first because the counts below come from them; clearing both formats
      // keeps values from an earlier init from carrying over.
      parseArgs();   
      outputFormat = "";
      inputFormat = "";
      
      // One argument is the output unit only, and two are input then output; any other count
      // leaves both empty.
      if(getArgsCount() == 1)
         {
         outputFormat = getArgAt(0);
         }
      else if(getArgsCount() == 2)
         {
         inputFormat = getArgAt(0);
         outputFormat = getArgAt(1);
         }
      
      initUnits();
      // Input type
      if(inputFormat != null && inputFormat.length() > 0)
         {
         inputFormat = inputFormat.trim();
         if(unitsStr != null)
            {
            int len = unitsStr.length;
            for(int i=0; i < len; i++)
               {
               // unitType is overwritten on every pass, so a matched input name also leaves its
               // column as the fixed output unit until the output lookup replaces it.
               unitType = checkForUnit(unitsStr[i], inputFormat);
               if(unitType >= 0)
                  {
                  inputType = unitType;
                  break;   
                  }
               } 
            } 
         if(inputType == -1)
            {
            try
               {
               // Input that is not a unit name is taken as a plain multiplier, e.g. "0.001" scales
               // each value by 0.001; text that is neither a unit name nor a number throws.
               inputProduct = Double.parseDouble(inputFormat);
               }
            catch(Exception e)
               {
               String message = "Unknown " + getUnitDisplayString() + " input format " + inputFormat;
               String allowedFormatsDisplayString = getAllowedFormatsDisplayString();
               if(allowedFormatsDisplayString != null && allowedFormatsDisplayString.length() > 0)
                  {
                  message += ", allowed formats are ";
                  message += allowedFormatsDisplayString;
                  }
               throw new Exception(message);
               }
            }
         }
      // Output type
      if(outputFormat != null && outputFormat.length() > 0)
         {
         outputFormat = outputFormat.trim();
         if(unitsStr != null)
            {
            int len = unitsStr.length;
            for(int i=0; i < len; i++)
               {
               unitType = checkForUnit(unitsStr[i], outputFormat);
               if(unitType >= 0)
                  {
                  // The row is kept for labels while the column stays in unitType, so "minutes"
                  // sets row 2 and column 2, giving plural labels in minutes.
                  viewUnitIndex = i;                  
                  break;   
                  }
               } 
            }  
         if(unitType == -1)
            {
            String message = "Unknown " + getUnitDisplayString() + " ouput format " + outputFormat;
            String allowedFormatsDisplayString = getAllowedFormatsDisplayString();
            if(allowedFormatsDisplayString != null && allowedFormatsDisplayString.length() > 0)
               {
               message += ", allowed formats are ";
               message += allowedFormatsDisplayString;
               }                        
            throw new Exception(message);
            }
         } 
      }
   
   /**
    * The sign is written separately and the absolute value is scaled, so -90000 ms with no fixed
    * unit shows as "-1.5 min".
    */
   protected String formatUnit(double data, DecimalFormat decFormat)
      {
  
      
      String result = "";
      if(data < 0)
         {
         result += "-";
         }
      data = Math.abs(data);      
      
      int inputType = getInputType();
      if(inputType == -1)
         {
         data *= inputProduct;
         }
      else
         {
         // Converts to the base unit, e.g. input "sec" with value 90 gives 90 * 1000 = 90000.
         data *= units[inputType];
         }
      
      int index = getUnitType();
      if(index == -1)
         {
         int len = units.length;
         // Scans from the largest unit down and stops at the first quotient of at least 1, with
         // index 0 as the fallback for smaller values and zero; 5400000 ms gives 0.0625 for day,
         // then stops at hour as "1.5 hour".
         for(int i=(len-1); i >= 0; i--)
            {
            double firstUnit = (data / units[i]);
            if(firstUnit >= 1 || i == 0)
               {
               result += decFormat.format(data / units[i]);
               result += " ";
               result += unitsStr[viewUnitIndex][i];
               break;
               }
            }
         return result;
         }
      else
         {
         result += decFormat.format(data / units[index]);
         result += " ";
         result += unitsStr[viewUnitIndex][index];
         }
      return result;
      }
   
   /**
    * Picks the unit the same way as formatUnit but returns the unrounded quotient with no label;
    * negatives come back unchanged, and no input factor is applied.
    */
   protected double formatUnitNumber(double data)
      {      
      if(data < 0)
         {
         return data;
         }
      
      int index = getUnitType();
      if(index == -1)
         {
         int len = units.length;
         for(int i=(len-1); i >= 0; i--)
            {
            double firstUnit = (data / units[i]);
            if(firstUnit >= 1 || i == 0)
               {
               return data / units[i];
               }
            }
         }
      else
         {
         return data / units[index];
         } 
      return data;
      }
   
   /**
    * Numbers and numeric strings become labelled text; other objects, and strings that fail to
    * parse, are returned unchanged.
    */
   public Object format(Object data, SearchDataModelEvent event)
      {
      if(data instanceof Number)
         {
         Number dnumb = (Number)data;
         return formatUnit(dnumb.doubleValue(), decFormat);
         }
      else if(data instanceof String)
         {
         String str = (String)data;
         try
            {
            double dnumb = Double.parseDouble(str);
            return formatUnit(dnumb, decFormat);
            }
         catch(Exception e)
            {
            
            }
         }
      return data;
      }

   public int getUnitType()
      {
      return unitType;
      }
   
   public void setUnitType(int unitType)
      {
      this.unitType = unitType;
      }
   
   public int getInputType()
      {
      return inputType;
      }
   
   public void setInputType(int inputType)
      {
      this.inputType = inputType;
      }
   
   protected String getUnitDisplayString()
      {
      return "";
      }
   
   protected String getAllowedFormatsDisplayString()
      {
      return "";
      }   
   }
