/*
 * Groups shared constants into nested classes: statistic names, time unit names, information
 * units, interval codes, execution states, comparison operation codes and two string keys. Only
 * InformationUnits and OperationTypes contain logic, mapping unit codes to and from labels and
 * testing whether an operation compares numbers.
 */
package zalmerio.eye.util;

public class Constants {
	
    public static class Statistics {
        
        public static final String AVG = "AVG";
        public static final String MIN = "MIN";
        public static final String MAX = "MAX";
        public static final String TOTAL = "TOTAL";
        public static final String COUNT = "COUNT";
    }
	    
    public static class TimeUnitString {
        
        public static final String MS = "MS";
        public static final String SECOND = "SECOND";
        public static final String MINUTE = "MINUTE";
        public static final String HOUR = "HOUR";
        public static final String DAY = "DAY";
        public static final String WEEK = "WEEK";
        public static final String MONTH = "MONTH";
        public static final String YEAR = "YEAR";
    }
    
    public static class InformationUnits {
        
        /**
         * getUnit returns NA for any unknown label, and getUnitDescription returns null for NA or
         * any other unlisted code.
         */
        public static final int NA = 0;
        
        public static final int BYTE = 1;
        public static final int KBYTE = 2;
        public static final int MBYTE = 3;
        public static final int GBYTE = 4;
        
        public static String getUnitDescription (int unitType){
            
            if (unitType == BYTE)            return "Byte";
            else if (unitType == KBYTE)            return "KB";
            else if (unitType == MBYTE)            return "MB";
            else if (unitType == GBYTE)            return "GB";
            
            return null;
        }
        
        public static int getUnit (String description){
            
            // Matching is exact and case-sensitive, so "kb" gives NA, and a null description
            // throws NullPointerException.
            if (description.equals("Byte"))            return BYTE;
            else if (description.equals("KB"))            return KBYTE;
            else if (description.equals("MB"))            return MBYTE;
            else if (description.equals("GB"))            return GBYTE;
            
            return NA;
        }
        
        public static int [] getInformationUnits (){
            
            // A new array is built on each call, ordered from smallest to largest unit, so callers
            // may change it freely.
            int [] units = {BYTE, KBYTE, MBYTE, GBYTE};
            
            return units;
        }
    }

    public static class TimeUnits {
        
        /**
         * Codes 5 to 8 cover day, week, month and year.
         */
        public static final int INTERVAL_UNIT_DAY        =   5;
        public static final int INTERVAL_UNIT_WEEK    =   6;
        public static final int INTERVAL_UNIT_MONTH    =   7;
        public static final int INTERVAL_UNIT_YEAR    =   8;
    }
    
    
    public static class ExecutionStatus {
        
        /**
         * NA (0) marks a status that is not known or not set.
         */
        public static final int NA      =  0;
        
        public static final int RUNNING = 1;
        public static final int CANCELED = 2;
        public static final int SUCCESS = 3;
        public static final int FAILURE = 4;
        public static final int IDLE = 5;
    }
    
    public static class OperationTypes {
    	
        public static final int NA      =  0;
        
        public static final int EQUALS = 1;
        public static final int NOT_EQUALS = 2;
        public static final int CONTAINS = 3;
        public static final int LESS_THAN = 4;
        public static final int LESS_THAN_OR_EQUALS = 5;
        public static final int GREATER_THAN = 6;
        public static final int GREATER_THAN_OR_EQUALS = 7;
        public static final int BETWEEN = 8;
        
        public static boolean isNumericalOperationType(int opType){
        
        	// Relies on the codes from LESS_THAN to BETWEEN being contiguous. LESS_THAN_OR_EQUALS
        	// (5) gives true and CONTAINS (3) gives false, so any new code placed in the range 4
        	// to 8 would count as numerical.
        	if (opType >= LESS_THAN && opType <= BETWEEN)
        		return true;
            return false;
        }
    }

    public static class Strings {

    	public static final String ANALYTICS_HEADER_DISPLAY_NAME = "analyticsHeaderDisplayName";

    	public static final String ANALYTICS_DISPLAY_NAME = "analyticsDisplayName";
    }
}
