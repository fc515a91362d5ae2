package zalmerio.eye.util.hosts.measurements.computation;

/**
 * Hosts computation info totals for disk space type of measurement
 */
public class HostDiskSpaceTotals extends HostMeasurementTotals{
    
	/**
	 * Default constructor
	 */
	public HostDiskSpaceTotals()
	{
		super();
	}
	
	/**
	 * Constructor
	 * @param measurementType measurement type
	 * @param measurementId measurement Id
	 * @param value measurement value
	 * @param minValue minimum measurement value
	 * @param maxValue maximum measurement value
	 * @param count measurement accum count
	 */
	public HostDiskSpaceTotals(String measurementType, String measurementId, double value, double minValue, double maxValue, int count)
	{
		super(measurementType, measurementId, value, minValue, maxValue, count);
	}
	
    /**
     * Update totals parameters from string
     * @param data - input raw data
     */
    public void updateFromString(String data)
    {
    	// The base class parses the shared leading fields; this override only adds the seventh
    	// field, total disk space, written last by getAsString.
    	super.updateFromString(data);
        if((data != null) &&
            (data.length() > 0))
        {
            String[] values = data.split(";");
            // Records with fewer than seven fields leave the total disk space unchanged.
            if(values.length >= 7)
            {
                String totalDiskSpaceStr = values[6]; 
                try
                {
                	// A malformed number is logged and the previous total disk space is kept.
                	setTotalDiskSpace(Double.parseDouble(totalDiskSpaceStr));
                }
                catch(Exception e)
                {
                	log.error("Failed to update host measurement totals from string " + data, e);
                }
            }
        }
    }
       
	/**
	 * Update value, min value and max value parameters of measurement totals from another measurement totals,
	 * weighting values by total disk space
	 * @param totals - host measurement totals
	 */
    public void udpate(HostMeasurementTotals totals)
    {
    	// Only disk-space totals are merged; any other totals type is ignored entirely.
    	if(totals instanceof HostDiskSpaceTotals)
    	{
	    	double 	v = Double.NaN,
						v1 = Double.NaN;
			int c = getCount(),
				c1 = totals.getCount();
			
			double	t = getTotalDiskSpace(),
					t1 = ((HostDiskSpaceTotals)totals).getTotalDiskSpace();
			
			// The value is an average weighted by disk space, e.g. t=100 at 50 and t1=300 at 10
			// give (5000+3000)/400 = 20.
			v  = t * getValue();
			v1 = t1 * totals.getValue();
			
	    	// With no positive total disk space (the default is -1 on each side) the current value
	    	// is kept.
	    	if((t + t1) > 0)
	    	{
	    		double value = (v + v1)/(t + t1);
	    		setValue(value);
	    	}
	
	    	String mid = getMeasurementId();
	    	String mid1 = totals.getMeasurementId();
	    	boolean forceMaxSet = false;
	    	// A null or different id means another disk is being merged: its space is added and
	    	// the result becomes the "total" entry. The same id keeps the disk space unsummed.
	    	if((mid == null) ||
	    		((mid != null) &&
	    		(!mid.equals(mid1))))
	    	{
	    		setTotalDiskSpace(t + t1);
	    		setMeasurementId("total");
	    		forceMaxSet = true;
	    	}
	    	
	    	setCount(c + c1);
			
			v = getMinValue();
			v1 = totals.getMinValue();
			// A NaN current minimum is always replaced, even by a NaN; otherwise the smaller of
			// the two is kept.
			if((Double.isNaN(v)) ||
			(!Double.isNaN(v1))&&
			(v1 < v))
				setMinValue(v1);
	
			v = getMaxValue();
			v1 = totals.getMaxValue();
			if(Double.isNaN(v))
				setMaxValue(v1);
			else
			if(!Double.isNaN(v1))
			{
				// The merged maximum is the weighted average of both maxima, not the larger one.
				// E.g. 80 at t=100 and 20 at t=300 give 35: a same-id merge keeps 80, while a
				// "total" merge takes 35.
				double m = v * t;
				double m1 = v1 * t1;
				double max = (m + m1)/(t + t1);
				if((max > v) || (forceMaxSet))
					setMaxValue(max);
			}
    	}
    }
    
    /**
	 * Update measurement totals parameters from base host measurement computation info
	 * @param info - base host measurement computation info
	 * @param measurementId - measurement id to update
	 * @param useValues - flag for min and max values update
     */
    public void updateFromComputationInfo(HostMeasurementInfo info, String measurementId, boolean useValues)
    {
    	super.updateFromComputationInfo(info, measurementId, useValues);
    	// Only DiskSpaceInfo carries total disk space; other infos leave it as it was.
    	if(info instanceof DiskSpaceInfo)
    		setTotalDiskSpace(((DiskSpaceInfo)info).getTotalDiskSpace());
    }
    
	/**
	 * Get measurement totals as string
     * @return - measurement totals formated as string
	 */
    public String getAsString()
    {
        String 	measurementType = getMeasurementType(),
                measurementId = getMeasurementId();
        
        // A null id is written as "-" so the record always keeps seven fields.
        if(measurementId == null)
        	measurementId = "-";
        
    	return (measurementType + ";" +
    			measurementId + ";" +
    			getValue() + ";" +
    			getMinValue() + ";" + 
    			getMaxValue() + ";" + 
    			getCount() + ';' +
    			getTotalDiskSpace());
    }

    /** Total disk space for disk type measurement */
    protected double totalDiskSpace = -1;
    
    /** Drive type */
    protected String driveType;
    
    /**
     * Get total disk space
	 * @return - Returns the totalDiskSpace.
	 */
	public double getTotalDiskSpace() {
		return totalDiskSpace;
	}

	/**
	 * Set total disk space
	 * @param totalDiskSpace The totalDiskSpace to set.
	 */
	public void setTotalDiskSpace(double totalDiskSpace) {
		this.totalDiskSpace = totalDiskSpace;
	}
	
	/**
	 * Get drive type
	 * @return - Returns the driveType.
	 */
	public String getDriveType() {
		return driveType;
	}

	/**
	 * Set drive type
	 * @param driveType The driveType to set.
	 */
	public void setDriveType(String driveType) {
		this.driveType = driveType;
	}

	private static final long serialVersionUID = -5923494886378107562L;	
}
