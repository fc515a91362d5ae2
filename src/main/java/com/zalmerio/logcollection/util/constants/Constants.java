/*
 * Holds the application's integer codes in nested holder classes for information units, time
 * units, actions, states, statuses and errors. The two unit classes turn codes into display labels
 * and return arrays of the codes. The error class maps codes to descriptions through a static map
 * whose keys are the code written as a decimal string.
 */
package com.zalmerio.logcollection.util.constants;

import java.util.HashMap;

public class Constants {
	
	/**
	 * Size units coded 1 to 4 in increasing size; NA (0) means no unit and has no label.
	 */
	public static class InformationUnits {
		public static final int NA = 0;
		public static final int BYTE = 1;
		public static final int KBYTE = 2;
		public static final int MBYTE = 3;
		public static final int GBYTE = 4;
		
		/**
		 * Any code other than 1 to 4, NA included, gets null.
		 */
		public static String getUnitDescription(int unitType) {
			if(unitType == BYTE) return "Byte";
			if(unitType == KBYTE) return "KB";
			if(unitType == MBYTE) return "MB";
			if(unitType == GBYTE) return "GB";
			
			return null;
		}
		
		/**
		 * Reverses getUnitDescription with exact, case-sensitive matches, so "kb" gives NA; a null
		 * description throws NullPointerException because equals is called on it.
		 */
		public static int getUnit(String description) {
			if(description.equals("Byte")) return BYTE;
			if(description.equals("KB")) return KBYTE;
			if(description.equals("MB")) return MBYTE;
			if(description.equals("GB")) return GBYTE;
			
			return NA;
		}
		
		/**
		 * Builds a new array on each call, ordered BYTE to GBYTE and leaving out NA, so a caller
		 * can change its copy without touching the next caller's.
		 */
		public static int[] getInformationUnits() {
			int units[] = {
					BYTE,
					KBYTE,
					MBYTE,
					GBYTE
			};
			return units;
		}
	}

	public static class TimeUnits {
		public static final int NA = 0;
		public static final int MS = 1;
		public static final int SECONDS = 2;
		public static final int MINUTES = 3;
		public static final int HOURS = 4;
		public static final int DAYS = 5;
		public static final int WEEKS = 6;
		public static final int MONTHS = 7;
		public static final int YEARS = 8;
		
		/**
		 * NA and any code outside 1 to 8 give null.
		 */
		public static String getUnitDescription(int unitType) {
			if(unitType == MS) return "Milliseconds";
			if(unitType == SECONDS) return "Seconds";
			if(unitType == MINUTES) return "Minutes";
			if(unitType == HOURS) return "Hours";
			if(unitType == DAYS) return "Days";
			if(unitType == WEEKS) return "Weeks";
			if(unitType == MONTHS) return "Months";
			if(unitType == YEARS) return "Years";
			return null;
		}
		
		/**
		 * Leaves out MS, so it returns seven codes starting at SECONDS; getAllTimeUnits is the
		 * same list with MS in front.
		 */
		public static int[] getTimeUnits() {
			int units[] = {
					SECONDS,
					MINUTES,
					HOURS,
					DAYS,
					WEEKS,
					MONTHS,
					YEARS
			};
			return units;
		}
		
		public static int[] getAllTimeUnits() {
			int units[] = {
					MS,
					SECONDS,
					MINUTES,
					HOURS,
					DAYS,
					WEEKS,
					MONTHS,
					YEARS
			};
			return units;
		}

	}

	public static class Actions {
		public static final int NONE = 0;
		public static final int SAVE = 1;
		public static final int DELETE = 2;
	}
	
	
	public static class States {
		public static final int NONE = 0;
		public static final int ACTIVE = 1;
		public static final int UNACTIVE = 2;
	}
	
	public static class Statuses {
		public static final int NONE = 0;
		public static final int OK = 1;
		public static final int ERROR = 2;
	}
	
	public static class Errors {
		public final static String CONNECTION_ERROR_DESC = "Connection Error";
		public final static String FILE_INTERGRITY_ERROR_DESC = "File Integrity Error";
		
		public final static int CONNECTION_ERROR = 1;
		public final static int FILE_INTERGRITY_ERROR = 2;
		
		/**
		 * Keys are Strings, not Integers, so every lookup must turn the int code into a String
		 * first.
		 */
		public final static HashMap errors = new HashMap();
		
		static {
			// String.valueOf(1) gives the key "1", which maps to "Connection Error";
			// getErrorDescription converts the code the same way.
			errors.put(String.valueOf(CONNECTION_ERROR), CONNECTION_ERROR_DESC);
			errors.put(String.valueOf(FILE_INTERGRITY_ERROR), FILE_INTERGRITY_ERROR_DESC);
		}
		
		/**
		 * An unknown code such as 0 or 3 finds no key and gives null.
		 */
		public static String getErrorDescription(int error) {
			return (String)errors.get(String.valueOf(error));
		}
		
	}
	
	
	
}
