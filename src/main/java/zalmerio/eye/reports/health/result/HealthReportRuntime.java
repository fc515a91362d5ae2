/*
 * Holds the top-level state of a health report run: whether statistics and anomaly processing ran,
 * plus one HealthSubReportRuntime stored as the first sub-report. mergeRuntimes combines several
 * runs. It takes the earliest nonzero start and the latest end, merges their sub-reports and
 * execution info, and cuts the merged sub-report down to that window if it reaches past it.
 * getConfiguration and setBasicConfiguration write and read the two flags as XML attributes on the
 * superclass element. The directory helpers list subdirectories of the base file so
 * copyCompResultsDirs can copy them into another report's base directory.
 */
package zalmerio.eye.reports.health.result;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ReportRuntime;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.XMLUtil;

public class HealthReportRuntime extends ReportRuntime {

    public static final String STATISTICS_RAN_ATT = "statisticsRan";
    public static final String ANOMALY_RAN_ATT = "anomalyRan";

    protected boolean  statisticsRan  = false;
    protected boolean  anomalyRan     = false;

    protected static Logger log = Logger.getLogger( HealthReportRuntime.class );

    /**
     * Get the first sub-report runtime, or null if there is none
     *
     * @return HealthSubReportRuntime
     */
    public HealthSubReportRuntime getHealthSubReportRuntime() {
        // Only index 0 is looked at, and it is cast, so the first sub-report must be a
        // HealthSubReportRuntime; a null or empty array gives null.
        return subReports != null && subReports.length != 0 ? (HealthSubReportRuntime)subReports[ 0 ] : null;
    }


    /**
     * Merge the given runtimes into 1
     *
     * @param runtimes HealthReportRuntime[]
     * @return HealthReportRuntime
     */
    public static HealthReportRuntime mergeRuntimes( HealthReportRuntime[] runtimes ) {
        HealthReportRuntime result = new HealthReportRuntime();

        long startTime = 0;
        long endTime = 0;

        ExecutionInfo currentExecutionInfo = null;
        ExecutionInfo executionInfo = null;

        // Slot i holds the first sub-report of runtimes[i], in input order, for the sub-report
        // merge below.
        HealthSubReportRuntime[] subRuntimes = new HealthSubReportRuntime[ runtimes.length ];

        for( int i = 0; i < subRuntimes.length; i++ ) {
            subRuntimes[i] = runtimes[i].getHealthSubReportRuntime();

            // A start of 0 means unset and is always replaced. For example, starts 0, 500, 300
            // give 0, then 500 (because the current value is still 0), then 300 (because 300 > 0
            // and 300 < 500).
            if( startTime == 0 || ( runtimes[i].getStartTime() > 0 && runtimes[i].getStartTime() < startTime ) ) {
                startTime = runtimes[i].getStartTime();
            }
            // Keeps the largest end. For example, ends 400, 0, 900 give 400, 400, 900.
            if( endTime == 0 || runtimes[i].getEndTime() > endTime ) {
                endTime = runtimes[i].getEndTime();
            }
         }

        result.setStartTime( startTime );
        result.setEndTime( endTime );

        HealthSubReportRuntime subResult = HealthSubReportRuntime.mergeRuntimes( subRuntimes );

        if( subResult != null ) {
            result.setSubReports( new HealthSubReportRuntime[] { subResult } );

            // Filtering runs only when the merged units start earlier or end later than the
            // window. getHealthResultByTime builds a new runtime, so result is replaced, not
            // changed in place.
            if( startTime > subResult.getStartTime() || endTime < subResult.getEndTime() ) {
                result = result.getHealthResultByTime( startTime , endTime );
            }
        }

        // Folds the execution infos from left to right. Null entries are skipped until the first
        // non-null one, which becomes the seed, and later ones are merged into it. An empty array
        // leaves null.
        for( int i = 0; i < runtimes.length; i++ ) {
            currentExecutionInfo = runtimes[i].getExecutionInfo();

            if( executionInfo == null ) {
                executionInfo = currentExecutionInfo;
            }
            else {
                executionInfo = executionInfo.mergeExecutionInfo( currentExecutionInfo );
            }
        }

        result.setExecutionInfo( executionInfo );

        return result;
    }


    /**
     * Copy the directories of computations to the base-dir of the given report
     * @param baseFile File
     * @param runtime HealthReportRuntime
     */
    public static void copyCompResultsDirs( File baseFile , HealthReportRuntime runtime ) {
        // Missing inputs or a missing target directory end the copy quietly, with nothing logged.
        if( baseFile == null || !baseFile.exists() || runtime == null ) {
            return;
        }

        File runtimeBaseFile = runtime.getBaseFile();

        if( runtimeBaseFile == null || !runtimeBaseFile.exists() ) {
            return;
        }

        File[] compResultsDirs = runtime.getComputationDirs();

        if( compResultsDirs == null ) {
            return;
        }
        // Each computation directory is copied to a child of baseFile with the same name. A failed
        // copy is logged and the loop goes on with the next directory.
        for( int i = 0; i < compResultsDirs.length; i++ ) {
            String dirName = compResultsDirs[i].getName();

            File targetDir = new File( baseFile , dirName );

            try {
                FileUtil.copyDir( compResultsDirs[i] , targetDir , true);
            }
            catch( IOException e ) {
                log.error( "Failed to copy dir " + compResultsDirs[i].getName() + " to " +
                           baseFile.getAbsolutePath() , e );
            }
        }
    }

    /**
     * Get the results that occurred in the given time
     *
     * @param startTime long
     * @param endTime long
     * @return HealthReportRuntime
     */
    public HealthReportRuntime getHealthResultByTime( long startTime , long endTime ) {
        HealthReportRuntime result = new HealthReportRuntime();

        // Each unit of the first sub-report is cut down to the window. The sub-result then works
        // out its own times from the units that remain.
        HealthSubReportRuntime subResult =
            getHealthSubReportRuntime().getHealthSubResultByTime( startTime , endTime );

        result.setStartTime( startTime );
        result.setEndTime( endTime );

        if( subResult != null ) {
            result.setSubReports( new HealthSubReportRuntime[] { subResult } );

            // A bound of 0 means unbounded here, so it is replaced by the bound the filtered units
            // actually cover.
            if( startTime == 0 ) {
                result.setStartTime( subResult.getStartTime() );
            }

            if( endTime == 0 ) {
                result.setEndTime( subResult.getEndTime() );
            }
        }

        // Only the id is carried over from this runtime, besides the sub-report and the times set
        // above.
        result.setId( getId() );

        return result;
    }

    /**
     * Add specific attributes to the given element
     * @param doc Document
     * @return Element
     */
    public Element getConfiguration( Document doc ) {
        Element elem = super.getConfiguration( doc );

        // String.valueOf writes "true" or "false", which setBasicConfiguration reads back.
        elem.setAttribute( STATISTICS_RAN_ATT , String.valueOf( isStatisticsRan() ) );
        elem.setAttribute( ANOMALY_RAN_ATT , String.valueOf( isAnomalyRan() ) );

        return elem;
    }

    /**
     * Set basic configuration from the given element
     * @param elem Element
     */
    public void setBasicConfiguration( Element elem ) {
        super.setBasicConfiguration( elem );

        // A missing attribute reads as false, the same as the field defaults.
        setStatisticsRan( XMLUtil.getAttribute( elem , STATISTICS_RAN_ATT, false ) );
        setAnomalyRan( XMLUtil.getAttribute( elem , ANOMALY_RAN_ATT , false ) );
    }

    /**
     * Get the dirs that represent the statistcs
     * @return File[]
     */
    public File[] getStatisticsDirs() {
        if( getBaseFile() == null || !getBaseFile().exists() ) {
            return null;
        }

        // Lists every immediate subdirectory of the base file; plain files are left out. The list
        // has the same contents as getComputationDirs.
        File[] dirs = getBaseFile().listFiles( new FileFilter() {
            public boolean accept( File pathname ) {
                return pathname.isDirectory();
            }
        } );

        return dirs;
    }

    /**
     * Get the dirs of the computations results
     * @return File[]
     */
    public File[] getComputationDirs() {
        if( getBaseFile() == null || !getBaseFile().exists() ) {
            return null;
        }

        // File.listFiles itself can return null if the directory cannot be read, so callers must
        // handle null even when the base file exists.
        File[] dirs = getBaseFile().listFiles( new FileFilter() {
            public boolean accept( File pathname ) {
                return pathname.isDirectory();
            }
        } );

        return dirs;
    }

    /**
     * Is anomaly ran
     *
     * @return boolean
     */
    public boolean isAnomalyRan() {
        return anomalyRan;
    }

    /**
     * Set anomaly ran
     *
     * @param anomalyRan boolean
     */
    public void setAnomalyRan( boolean anomalyRan ) {
        this.anomalyRan = anomalyRan;
    }

    /**
     * Is statistics ran
     *
     * @return boolean
     */
    public boolean isStatisticsRan() {
        return statisticsRan;
    }

    /**
     * Set statistics ran
     *
     * @param statisticsRan boolean
     */
    public void setStatisticsRan( boolean statisticsRan ) {
        this.statisticsRan = statisticsRan;
    }



}
