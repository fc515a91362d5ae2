package zalmerio.eye.reports.health.result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.reports.SubReportRuntime;
import zalmerio.eye.util.XMLUtil;

/**
 * Sub-report of a health report. It holds an ordered list of HealthUnitResult, the overall time
 * span of those units, and the frame key that result tables use by default.
 */
public class HealthSubReportRuntime extends SubReportRuntime {

    public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";

    /** list of HealthUnitResult */
    protected List unitsList = new ArrayList();

    protected long   startTime         = 0;
    protected long   endTime           = 0;

    protected String defaultFrameKey = "";

    /**
     * Get the unitsList
     * @return List
     */
    public List getUnitsList() {
        return unitsList;
    }

    /**
     * Set the unitsList
     * @param unitsList List
     */
    public void setUnitsList( List unitsList ) {
        this.unitsList = unitsList;
    }

    /**
     * Add unit-result to the inner list
     * @param result HealthUnitResult
     */
    public void addUnitResult( HealthUnitResult result ) {
        unitsList.add( result );
    }

    /**
     * Get the number of unit-results in the inner list
     * @return int
     */
    public int getUnitsCount() {
        return unitsList.size();
    }

    /**
     * Get the result in the given index
     *
     * @param index int
     * @return HealthUnitResult
     */
    public HealthUnitResult getUnitResultAt( int index ) {
        if( index < 0 || index >= unitsList.size() ) {
            return null;
        }

        return (HealthUnitResult)unitsList.get( index );
    }

    /**
     * Get the computation results that are registered in the units-results list
     * @return ComputationResults[]
     */
    public ComputationResults[] getComputationResults() {
        // Units without computation results are skipped, so the array can be shorter than
        // getUnitsCount(). The list must not contain null entries.
        ArrayList list = new ArrayList();
        for( int i = 0; i < getUnitsCount(); i++ ) {
            HealthUnitResult result = getUnitResultAt( i );

            if( result.getCompResults() != null ) {
                list.add( result.getCompResults() );
            }
        }

        return (ComputationResults[])list.toArray( new ComputationResults[ list.size() ] );
    }

    public Element getConfiguration( Document doc ) {
        File file = getBaseFile();

        Element elem = super.getConfiguration( doc );

        for( int i = 0; i < unitsList.size(); i++ ) {
            HealthUnitResult result = (HealthUnitResult)unitsList.get( i );

            // Each unit is pointed at this base dir before it is serialized, because
            // HealthUnitResult.getConfiguration writes its results file into that dir.
            result.setBaseFile( file );

            elem.appendChild( result.getConfiguration( doc ) );
        }

        // An empty key is left out. On reading it comes back null, and update() then refills it
        // from the units.
        if( defaultFrameKey != null && defaultFrameKey.length() > 0 ) {
            elem.setAttribute( DEFAULT_FRAME_KEY_ATT , defaultFrameKey );
        }

        return elem;
    }

    /**
     * Inits from the given node
     * @param elem Element
     */
    public void setConfiguration( Element elem , ReportRuntimeQuery query) {
        super.setConfiguration( elem , query);

        // Clearing first lets the same instance be reloaded without duplicating units.
        unitsList.clear();
        startTime = 0;
        endTime = 0;

        List list = XMLUtil.getChildsElementsByTagName( elem , HealthUnitResult.UNIT_RESULT_TAG );

        for( int i = 0; i < list.size(); i++ ) {
            Element e = (Element)list.get( i );

            HealthUnitResult result = new HealthUnitResult();
            // The base file must be set before setConfiguration, because the unit loads its
            // computation results from that dir while configuring.
            result.setBaseFile( getBaseFile() );
            result.setConfiguration( e , query);
            this.addUnitResult( result );
        }

        this.setDefaultFrameKey( XMLUtil.getAttribute( elem , DEFAULT_FRAME_KEY_ATT , null ) );

        // Times and the default key are derived only after all units have been loaded.
        update();
    }

    /**
     * Update attributes such as time boundaries
     */
    public void update() {
        updateTimes();

        updateDefaultFrameKey();
    }

    /**
     * Update the default frame key if it is not already initialized
     */
    public void updateDefaultFrameKey() {
        // The first unit with a non-empty key wins. If no unit has one, the field ends with the
        // last unit's value, which may be null or empty.
        if( defaultFrameKey == null || defaultFrameKey.length() == 0 ) {
            for( int i = 0; i < unitsList.size(); i++ ) {
                HealthUnitResult aggCase = (HealthUnitResult)unitsList.get( i );
                defaultFrameKey = aggCase.getDefaultFrameKey();
                if( defaultFrameKey != null && defaultFrameKey.length() > 0 ) {
                    break;
                }
            }
        }
    }


    /**
     * Init start/end times
     */
    public void updateTimes() {
        // This only widens the current boundaries and does not reset them to 0 first. On a fresh
        // instance it yields the units' span.
        for( int i = 0; i < unitsList.size(); i++ ) {
            HealthUnitResult healthUnit = (HealthUnitResult)unitsList.get( i );

            updateTimes( healthUnit );
        }
    }


    /**
     * Update times from the given unit
     * @param healthUnit HealthUnitResult
     */
    protected void updateTimes( HealthUnitResult healthUnit ) {
        // A value of 0 means unset. After the first unit, only a positive, earlier start replaces
        // the stored one.
        if( startTime == 0 || ( healthUnit.getStartTime() > 0 && healthUnit.getStartTime() < startTime ) ) {
            startTime = healthUnit.getStartTime();
        }

        if( endTime == 0 || healthUnit.getEndTime() > endTime ) {
            endTime = healthUnit.getEndTime();
        }
    }


    /**
     * Get the end time
     *
     * @return long
     */
    public long getEndTime() {
        return endTime;
    }


    /**
     * Set the end time
     *
     * @param endTime long
     */
    public void setEndTime( long endTime ) {
        this.endTime = endTime;
    }


    /**
     * Get the start time
     *
     * @return long
     */
    public long getStartTime() {
        return startTime;
    }


    /**
     * Set the start time
     *
     * @param startTime long
     */
    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }


    /**
     * Get the frame key, that is used as the default frame key for all displayed result tables
     * @return String
     */
    public String getDefaultFrameKey() {
        return defaultFrameKey;
    }


    /**
     * Set the frame key, that is used as the default frame key for all displayed result tables
     * @param defaultFrameKey String
     */
    public void setDefaultFrameKey( String defaultFrameKey ) {
        this.defaultFrameKey = defaultFrameKey;
    }



    /**
     * Merge the given runtimes into 1
     *
     * @param runtimes HealthSubReportRuntime[]
     * @return HealthSubReportRuntime
     */
    public static HealthSubReportRuntime mergeRuntimes( HealthSubReportRuntime[] runtimes ) {
        // Units are matched by id across the runtimes. Repeats are folded through mergeResult in
        // array order, and the output keeps the order in which each id first appeared. The id and
        // description come from the first runtime. No element may be null.
        HealthSubReportRuntime result = new HealthSubReportRuntime();

        long startTime = 0;
        long endTime = 0;

        HashMap map = new HashMap();

        HealthUnitResult unitResult = null;
        HealthUnitResult oldResult = null;

        ArrayList list = new ArrayList();

        for( int i = 0; i < runtimes.length; i++ ) {
            if( i == 0 ) {
                result.setId( runtimes[i].getId() );
                result.setDescription( runtimes[i].getDescription() );
            }

            for( int j = 0; j < runtimes[i].getUnitsCount(); j++ ) {
                unitResult = runtimes[i].getUnitResultAt( j );

                oldResult = (HealthUnitResult)map.get( unitResult.getId() );

                if( oldResult != null ) {
                    unitResult = oldResult.mergeResult( unitResult );
                }
                else {
                    // The list keeps first-seen order, which the HashMap does not.
                    list.add( unitResult.getId() );
                }

                // The merged unit replaces the earlier one, so the next runtime's unit with this
                // id merges into the accumulated result.
                map.put( unitResult.getId() , unitResult );
            }

            // The span comes from the runtimes' own times, not from the merged units.
            if( startTime == 0 || ( runtimes[i].getStartTime() > 0 && runtimes[i].getStartTime() < startTime ) ) {
                startTime = runtimes[i].getStartTime();
            }

            if( endTime == 0 || runtimes[i].getEndTime() > endTime ) {
                endTime = runtimes[i].getEndTime();
            }
        }

        for( int i = 0; i < list.size(); i++ ) {
            String id = (String)list.get( i );

            HealthUnitResult unit = (HealthUnitResult)map.get( id );

            if( unit != null ) {
                result.addUnitResult( unit );
            }
        }

        result.setStartTime( startTime );
        result.setEndTime( endTime );

        return result;
    }


    /**
     * Get the results that occurred in the given time
     * @param startTime long
     * @param endTime long
     * @return HealthSubReportRuntime
     */
    public HealthSubReportRuntime getHealthSubResultByTime( long startTime , long endTime ) {
        // Times start at 0 on the new instance, so updateTimes derives them from the trimmed units
        // alone. The default frame key is not copied.
        HealthSubReportRuntime result = new HealthSubReportRuntime();

        for( int j = 0; j < getUnitsCount(); j++ ) {
            HealthUnitResult r = getUnitResultAt( j );

            r = r.getResultByTime( startTime , endTime );

            if( r != null ) {
                result.addUnitResult( r );
            }
        }

        result.updateTimes();

        return result;
    }

    /**
     * Should use parent base file
     * @return boolean
     */
    public boolean useParentBaseFile() {
        return true;
    }

}
