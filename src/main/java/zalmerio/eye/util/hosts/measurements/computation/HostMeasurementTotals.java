/*
 * Holds aggregated figures for one host measurement: a type, an optional id, a value, a minimum, a
 * maximum and a sample count. Figures come in from a HostMeasurementInfo through
 * updateFromComputationInfo, or from the semicolon-separated line that getAsString writes and
 * updateFromString reads back. udpate merges a second totals object of the same type, weighting
 * the two values by their counts. getHostMeasurementTotals picks the concrete class for a type
 * from a static table.
 */
package zalmerio.eye.util.hosts.measurements.computation;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.util.Configurator;

public class HostMeasurementTotals implements Serializable,Cloneable {
	private static final long serialVersionUID = 8374364975418240705L;
	public static final String SEP = ";";
	 protected String measurementType;
	 protected String measurementId;
	 protected double value = Double.NaN;
	 protected double minValue = Double.NaN;
	 protected double maxValue = Double.NaN;
	 protected int count;
	
	 /**
	  * Maps a measurement type to the class name that getHostMeasurementTotals creates; "cpu" and
	  * "memory" use this class, "diskSpace" uses HostDiskSpaceTotals.
	  */
	 protected static final HashMap classesMap = new HashMap();
	 
	 static{
		 classesMap.put("cpu","zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals");
	     classesMap.put("memory","zalmerio.eye.util.hosts.measurements.computation.HostMeasurementTotals");
	     classesMap.put("diskSpace","zalmerio.eye.util.hosts.measurements.computation.HostDiskSpaceTotals");
	 }
	 
	 protected  static final org.apache.log4j.Logger  log =
		      org.apache.log4j.Logger.getLogger(HostMeasurementTotals.class);
	 
	 public HostMeasurementTotals(){
		
	 }
	 
	 public HostMeasurementTotals(String measurementType,String measurementId,double value,double minValue,double maxValue,int count){
		 this.measurementType=measurementType;
		 this.measurementId=measurementId;
		 this.value=value;
		 this.minValue=minValue;
		 this.maxValue=maxValue;
		 this.count=count;
	 }
	 
	 /**
	  * A non-null measurementId argument overrides info's id; with useValues false, value, minimum
	  * and maximum become -1 while the count still comes from info.
	  */
	 public void updateFromComputationInfo(HostMeasurementInfo info,String measurementId,boolean useValues){
		 setMeasurementType(info.getMeasurementType());
		 setMeasurementId(measurementId!=null?measurementId:info.getId());
		 setValue(useValues?info.getValue():-1);
		 setMinValue(useValues?info.getMinValue():-1);
		 setMaxValue(useValues?info.getMaxValue():-1);
		 setCount(info.getCount());
	 }
	 
	 /**
	  * Field order matches what updateFromString expects, and a null id is written as "-", e.g.
	  * "cpu;-;12.5;3.0;40.0;4".
	  */
	 public String getAsString(){
		 String measurementId = (getMeasurementId()!=null?getMeasurementId():"-");
		 return 
		  getMeasurementType()+SEP+
		  measurementId+SEP +
		  getValue()+SEP+
		  getMinValue()+ SEP+
		  getMaxValue()+SEP+
		  getCount();
	 }
	 
	 public String getKey(){
		 String id = getMeasurementId();
		 String type = getMeasurementType();
		 if (id==null)
			 return type;
		 return type+":"+id;
	 }
	 
	 public void updateFromString(String data){
		 if (data!=null && data.length()>0){
			 // String.split drops trailing empty strings, so "cpu;-;1;2;3;" yields five fields and
			 // the line is ignored without change.
			 String[] values = data.split(SEP);
			 if (values.length<6)
				 return;
			 String measurementType=values[0];
			 String measurementId=values[1];
			 String valueStr = values[2];
			 String minValueStr = values[3];
			 String maxValueStr = values[4];
			 String countStr = values[5];
			 try{
				 setMeasurementType(measurementType);
				 // A "-" id keeps the current id rather than clearing it.
				 if (measurementId!=null && !measurementId.equals("-"))
					 setMeasurementId(measurementId);
				 setValue(Double.parseDouble(valueStr));
				 setMinValue(Double.parseDouble(minValueStr));
				 setMaxValue(Double.parseDouble(maxValueStr));
				 setCount(Integer.parseInt(countStr));
			 }
			 catch(Exception ex){
				 log.error("Failed to update host measurement totals from string "+data,ex);
			 }
		 }
	 }
	 
	 /**
	  * Merges totals of the same type into this one; null or another type is ignored. Example:
	  * count 2 with value 10 plus count 3 with value 20 gives (20+60)/5 = 16 and count 5.
	  */
	 public void udpate(HostMeasurementTotals totals){
		 if (totals==null)
			 return;
		 if (!totals.getMeasurementType().equals(getMeasurementType()))
			 return;
		 int c = getCount();
		 int c1 = totals.getCount();
		 
		 double v = c==0?0:c*getValue();
		 double v1 = c1==0?0:c1*totals.getValue();
		 // With both counts zero the value is left unchanged instead of dividing by zero.
		 if ((c+c1)>0){
			 double value = (v+v1)/(c+c1);
			 setValue(value);
		 }
		 setCount(c+c1);
		 
		 v=getMinValue();
		 v1 =totals.getMinValue();
		 // A NaN minimum here is replaced by the other one, but a NaN in the other never replaces
		 // a set minimum; the maximum below works the same way.
		 if (Double.isNaN(v) || (!Double.isNaN(v1) && v1<v))
			 setMinValue(v1);
		 
		 v=getMaxValue();
		 v1 =totals.getMaxValue();
		 if (Double.isNaN(v) ||(!Double.isNaN(v1) && v1>v))
		     setMaxValue(v1);
	 }

	 public Object clone(){
			HostMeasurementTotals totals=null;
			try{
				totals= (HostMeasurementTotals)super.clone();
				
			}
			catch(CloneNotSupportedException ex){
				log.error("Failed to clone HostMeasurementTotals",ex);
			}
			return totals;
	 }

	public String toString(){
		return getAsString();
	}

	/**
	 * Returns null for a type missing from classesMap; otherwise Configurator creates the mapped
	 * class by name.
	 */
	public static HostMeasurementTotals getHostMeasurementTotals(String measurementType){
		HostMeasurementTotals hostMeasurementTotals = null;
		String clsName = (String)classesMap.get(measurementType);
		if (clsName!=null){
			hostMeasurementTotals = (HostMeasurementTotals)Configurator.createInstance(clsName);
		}
		return hostMeasurementTotals;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getMeasurementId() {
		return measurementId;
	}

	public void setMeasurementId(String measurementId) {
		this.measurementId = measurementId;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
