package zalmerio.eye.reports.health.result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.reports.ReportRuntimeQuery;
import zalmerio.eye.util.XMLUtil;

/**
 * Result of one health unit. It holds its computation results, a time span taken from them, a
 * status, and lists of HealthTimeUnitResult keyed by frame key.
 */
public class HealthUnitResult {

    public static final String UNIT_RESULT_TAG = "UnitResult";
    public static final String TOTAL_ATT = "total";
    public static final String START_TIME_ATT = "startTime";
    public static final String END_TIME_ATT = "endTime";
    public static final String STATUS_ATT = "status";
    public static final String ID_ATT = "id";
    public static final String DEFAULT_FRAME_KEY_ATT = "defaultFrameKey";
    public static final String FRAME_KEY_ATT = "frameKey";
    public static final String FRAMES_RESULT_TAG = "FramesResult";
    public static final String RESULTS_LOG_FILE_PATH = "file";

    public static final String MINUTE_FRAME_KEY = "minute"; 
    public static final String HOUR_FRAME_KEY = "hour";
    public static final String DAY_FRAME_KEY = "day";

    protected static final Logger log = Logger.getLogger( HealthUnitResult.class );


    protected long             startTime;
    protected long             endTime;

    protected ComputationResults compResults;

    protected int              status;

    protected String           id            = "";

    /**
     * Every ComputationResults reachable from compResults, keyed by unique id, including the
     * members of multi results. This class only adds entries.
     */
    protected HashMap          resultsUnits  = new HashMap();

    protected HashMap          framesMap   = new HashMap();

    protected String           defaultFrameKey = "";

    protected File             baseFile;


    /**
     * Get  the end time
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
     * Get the start-time
     *
     * @return long
     */
    public long getStartTime() {
        return startTime;
    }


    /**
     * Set the start-time
     *
     * @param startTime long
     */
    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }


    /**
     * Get the base-file
     *
     * @return File
     */
    public File getBaseFile() {
        return baseFile;
    }


    /**
     * Set the base-file
     *
     * @param baseFile File
     */
    public void setBaseFile( File baseFile ) {
        this.baseFile = baseFile;
    }


    /**
     * Init from the given element
     * @param elem Element
     */
    public void setConfiguration( Element elem ) {
        setConfiguration( elem , null );
    }


    /**
     * Init from the given element
     * @param elem Element
     * @param query ReportRuntimeQuery
     */
    public void setConfiguration( Element elem , ReportRuntimeQuery query ) {
        // A null element leaves the object unchanged. Missing attributes reset the times and
        // status to 0 and the id and default key to "".
        if( elem == null ) {
            return;
        }

        this.framesMap.clear();

        setStartTime( XMLUtil.getAttribute( elem , START_TIME_ATT , 0L ) );
        setEndTime( XMLUtil.getAttribute( elem , END_TIME_ATT , 0L ) );
        setStatus( XMLUtil.getAttribute( elem , STATUS_ATT , 0 ) );
        setId( XMLUtil.getAttribute( elem , ID_ATT , "" ) );
        setDefaultFrameKey( XMLUtil.getAttribute( elem , DEFAULT_FRAME_KEY_ATT , "" ) );

        List list = XMLUtil.getChildsElementsByTagName( elem , FRAMES_RESULT_TAG );

        for( int i = 0; i < list.size(); i++ ) {
            Element framesElem = (Element)list.get( i );

            String key = XMLUtil.getAttribute( framesElem , FRAME_KEY_ATT , null );

            // A frames block without a frame key is skipped. A later block with the same key
            // replaces the earlier list.
            if( key == null ) {
                continue;
            }


            List framesList = ( List )new ArrayList();

            List elemList = XMLUtil.getChildsElementsByTagName( framesElem ,
                "TimeUnitResult" );

            for( int j = 0; j < elemList.size(); j++ ) {
                Element e = (Element)elemList.get( j );

                HealthTimeUnitResult result = new HealthTimeUnitResult();
                result.setConfiguration( e );

                framesList.add( result );
            }

            setFramesList( key , framesList );
        }

        // read runs last. When it loads results, setCompResults overwrites the start and end times
        // taken from the attributes above.
        read( query );
    }


    /**
     * Get the configuration for this respective element
     *
     * @param doc Document
     * @return Element
     */
    public Element getConfiguration( Document doc ) {
        // Serializing has a side effect: it writes the computation results to the results file and
        // records only that file's name. With no base file set, java.io.File resolves the name
        // against the working directory.
        Element e = doc.createElement( UNIT_RESULT_TAG );

        e.setAttribute( START_TIME_ATT , String.valueOf( getStartTime() ) );
        e.setAttribute( END_TIME_ATT , String.valueOf( getEndTime() ) );
        e.setAttribute( STATUS_ATT , String.valueOf( getStatus() ) );
        e.setAttribute( ID_ATT , getId() );
        e.setAttribute( DEFAULT_FRAME_KEY_ATT , getDefaultFrameKey() );

        // Frame blocks are written in HashMap iteration order, not in insertion order.
        Iterator iter = framesMap.keySet().iterator();

        while( iter.hasNext() ) {
            String key = ( String )iter.next();
            List list = getFramesList( key );

            Element elem = doc.createElement( FRAMES_RESULT_TAG );
            elem.setAttribute( FRAME_KEY_ATT , key );

            for( int i = 0; i < list.size(); i++ ) {
                HealthTimeUnitResult result = ( HealthTimeUnitResult )list.get( i );
                elem.appendChild( result.getConfiguration( doc ) );
            }

            e.appendChild( elem );
        }

        File f = createResultFile();
        e.setAttribute( RESULTS_LOG_FILE_PATH , f.getName() );

        write( f , doc );

        return e;
    }


    /**
     * Create the results file from the base-dir
     * @return File
     */
    protected File createResultFile() {
        return new File( getBaseFile() , "computationResults.gz"
            );
    }

    /**
     * Write the results into a file
     * @param file File
     * @param doc Document
     */
    protected void write( File file , Document doc ) {
        // Opening the stream creates or empties the file even when there are no computation
        // results. Write failures are printed to standard error, and close failures are ignored.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream( file );

            if( getCompResults() != null ) {
                getCompResults().write( fos , doc );
            }
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
        finally {
            if( fos != null ) {
                try {
                    fos.close();
                }
                catch( IOException e ) {
                }

            }
        }
    }

    /**
     * Read from Computation results log-browsing-manager
     */
    protected void readFromGeneralFile() {
        // Needs the base file's parent dir. The "computationResults" manager's configuration is
        // copied, its first NameExpression is pointed at that dir, and a new manager is built from
        // it. Without a NameExpression nothing changes. Errors are logged.
        if( getBaseFile() == null || getBaseFile().getParentFile() == null ) {
            return;
        }

        SiteManagment mgmt = SiteManagment.getInstance();

        LogBrowsingManager lbm = null;

        try {
            lbm = mgmt.getLogBrowserManager( "computationResults" );

            Document doc = XMLUtil.buildXml();

            Element elem = lbm.getConfiguration( doc );

            NodeList list = elem.getElementsByTagName( "NameExpression" );

            if( list == null || list.getLength() == 0 ) {
                return;
            }

            File dir = getBaseFile().getParentFile();

            Node node = list.item( 0 );

            if( node instanceof Element ) {
                ( ( Element )node ).setAttribute( "dir" , dir.getAbsolutePath() );
            }

            lbm = ( LogBrowsingManager )mgmt.getDataBrowserFromElement( elem );

            ComputationResultsBuilder builder = new ComputationResultsBuilder( lbm );

            setCompResults( builder.getComputationResultsFromLbm() );
        }
        catch( Exception e ) {
            log.error( "Failed to load computation results log browsing manager from " +
                getBaseFile().getAbsolutePath() , e );
        }
    }


    /**
     * Read the results from the base-dir using a computation results helper
     * @param query ReportRuntimeQuery
     */
    protected void read( ReportRuntimeQuery query ) {
        // query may be null, because the one-argument setConfiguration passes null. On an
        // exception, or when no results are returned, the current computation results and times
        // stay as they are.
        File baseDir = getBaseFile();

        try {
            ComputationResults compResults = ComputationResultsHelper.createModuleResults( query ,
                "rootModule" , null , baseDir );

            setCompResults( compResults );
        }
        catch( Exception e ) {
            log.error( "Failed to load computation results log browsing manager from " +
                       getBaseFile().getAbsolutePath() , e );
        }
    }

    /**
     * Get the frames list by the default key
     * @return List
     */
    public List getFramesList() {
        return getFramesList( getDefaultFrameKey() );
    }

    /**
     * Get the frames mat for this key
     *
     * @param key String
     * @return List
     */
    public List getFramesList( String key ) {
        // A null key or an unknown key both give null.
        if( key == null ) {
            return null;
        }

        return ( List )framesMap.get( key );
    }


    /**
     * Set the frames mat for this key
     *
     * @param key String
     * @param framesList List
     */
    public void setFramesList( String key , List framesList ) {
        framesMap.put( key , framesList );
    }


    /**
     * Add a result to the specified frame key
     *
     * @param key String
     * @param result HealthTimeUnitResult
     */
    public void addFrameUnitResult( String key , HealthTimeUnitResult result ) {
        List list = getFramesList( key );

        // The list for a new key is created on first use.
        if( list == null ) {
            list = new ArrayList();
            framesMap.put( key , list );
        }

        list.add( result );
    }

    /**
     * Get the status of this result
     *
     * @return int
     */
    public int getStatus() {
        return status;
    }


    /**
     * Set the status
     *
     * @param status int
     */
    public void setStatus( int status ) {
        this.status = status;
    }


    /**
     * Get the Id
     *
     * @return String
     */
    public String getId() {
        return id;
    }


    /**
     * Set the id
     *
     * @param id String
     */
    public void setId( String id ) {
        this.id = id;
    }

    /**
     * Get the default frame key, that is used in case the result table is being displayed without specifying any frame key
     * @return String
     */
    public String getDefaultFrameKey() {
        return defaultFrameKey;
    }

    /**
     * Set the frame key, that is used in case the result table is being displayed without specifying any frame key
     * @param defaultFrameKey String
     */
    public void setDefaultFrameKey( String defaultFrameKey ) {
        this.defaultFrameKey = defaultFrameKey;
    }


    public ComputationResults getCompResults() {
        return compResults;
    }


    /**
     * Set the computation results
     * @param compResults ComputationResults
     */
    public void setCompResults( ComputationResults compResults ) {

        // null is ignored, so the existing results, times and units map are kept.
        if( compResults == null ) {
            return;
        }

        this.compResults = compResults;

        // The times always follow the results being set.
        setStartTime( compResults.getStartTime() );
        setEndTime( compResults.getEndTime() );

        addResultToUnits( compResults );
    }


    /**
     * Adds the results starting from the given result to the units-results map
     *
     * @param compResults ComputationResults
     */
    protected void addResultToUnits( ComputationResults compResults ) {
        if( compResults == null ) {
            return;
        }

        // An equal unique id overwrites the entry. Members of multi results are added recursively,
        // and getMembersResults must not return null.
        resultsUnits.put( compResults.getUniqueId() , compResults );

        if( compResults instanceof MultiComputationResults ) {
            MultiComputationResults multiResult = (MultiComputationResults)compResults;

            ComputationResults[] results = multiResult.getMembersResults();

            for( int i = 0; i < results.length; i++ ) {
                addResultToUnits( results[ i ] );
            }
        }
    }

    /**
     * Merge this result with the given result and return the merge-result
     *
     * @param r HealthUnitResult
     * @return HealthUnitResult
     */
    public HealthUnitResult mergeResult( HealthUnitResult r ) {
        // Only the id, the results and the times are merged. The frames, status and default frame
        // key of both inputs are dropped.
        HealthUnitResult result = new HealthUnitResult();

        result.setId( getId() );

        if( this.compResults != null && r.getCompResults() != null ) {
            ComputationResults newResult = compResults.mergeResults( new ComputationResults[] { r.getCompResults() } );

            result.setCompResults( newResult );
        }
        else {
            if( this.compResults != null ) {
                result.setCompResults( compResults );
            }
            else {
                result.setCompResults( r.getCompResults() );
            }
        }

        // These override the times set by setCompResults with the widest non-zero span of the two
        // inputs. For example, this 100–400 and r 50–0 give 50–400.
        if( r.getStartTime() > 0 && ( getStartTime() == 0 || r.getStartTime() < getStartTime() ) ) {
            result.setStartTime( r.getStartTime() );
        }
        else {
            result.setStartTime( getStartTime() );
        }

        if( r.getEndTime() > 0 && ( getEndTime() == 0 || r.getEndTime() > getEndTime() ) ) {
            result.setEndTime( r.getEndTime() );
        }
        else {
            result.setEndTime( getEndTime() );
        }

        return result;
    }

    /**
     * Get the part of this result that occurred in the the given time boundaries
     * @param startTime long
     * @param endTime long
     * @return HealthUnitResult
     */
    public HealthUnitResult getResultByTime( long startTime , long endTime ) {
        // The new result carries only the id and the trimmed results. Without computation results
        // it is empty with times of 0. It is never null.
        HealthUnitResult result = new HealthUnitResult();

        result.setId( getId() );

        if( compResults != null ) {
            compResults.updateData();

            ComputationResults timeResults = compResults.getResultsByTime( startTime , endTime , false );

            result.setCompResults( timeResults );
        }

        return result;
    }
}
