/*
 * A data server that schedules two aggregation units on a Quartz scheduler, an hourly one and a
 * daily one, each with a cron trigger. The units must be loaded first, either through init() or
 * through the constructor that takes a scheduler. After that, startServer registers both units and
 * stopServer unschedules them. The cron expressions come from the server's data service, which
 * must be an AggregationConfiguration.
 */
package zalmerio.logic.data.aggregation;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

import zalmerio.logic.data.DataServer;

public class AggregationServer extends DataServer {
	Logger log = Logger.getLogger(AggregationServer.class);
	public final String AGGREGATION_GROUP="aggregation";
	
	AggregationUnit[] aggUnits;
	Scheduler scheduler;
	boolean  running = true;
	
	public AggregationServer () {
		super("AggregationServer");
		// The default constructor fetches the default Quartz scheduler and starts it; on failure
		// it logs the error, and scheduler may be left null.
		try {				
			this.scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
		} catch (Exception e) {
			log.error(e);
		}
	
		log.info ("XpoLogic Aggregation Server Started");
	}
	
	protected void init() {
		loadAggregationUnits();
	}

	/**
	 * This constructor does not start the given scheduler, and it loads the units right away
	 * instead of waiting for init().
	 */
	public AggregationServer (Scheduler scheduler) {
		super("AggregationServer");
		this.scheduler = scheduler;
		loadAggregationUnits();
		log.info ("XpoLogic Aggregation Server Started");
	}
	
	
	private void loadAggregationUnits () {
		// Index 0 must hold the hourly unit and index 1 the daily unit, because registerUnits
		// pairs them with the hourly and daily cron expressions in that order.
		aggUnits = new AggregationUnit[2];
		aggUnits[0] = new HourlyAggregationUnit();
		aggUnits[1] = new DailyAggregationUnit();
	}
	
	
	// start up all the aggregation units by scheduling a trigger per unit.
	private void registerUnits () {
		// Quartz gets only the unit's class and creates its own Job instance on each firing; the
		// unit's name is used both as the job name and as the trigger name.
		JobDetail details = new JobDetail(aggUnits[0].getName(),AGGREGATION_GROUP,aggUnits[0].getClass());
		CronTrigger trigger = new CronTrigger(aggUnits[0].getName(),AGGREGATION_GROUP);
		trigger.setStartTime(new Date());
		try {
			// If the cron expression fails to parse, the error is logged and scheduling is still
			// attempted.
			trigger.setCronExpression(((AggregationConfiguration)getDataService()).getHourlyAggregationCron());
		} catch (ParseException e1) {
			e1.printStackTrace();
			log.error(e1);
		}
		try {
			scheduler.scheduleJob(details,trigger);
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error(e);
		}
		details = new JobDetail(aggUnits[1].getName(),AGGREGATION_GROUP,aggUnits[1].getClass());
		CronTrigger trig= new CronTrigger(aggUnits[1].getName(),AGGREGATION_GROUP);
		trig.setStartTime(new Date());
		try {
			trig.setCronExpression(((AggregationConfiguration)getDataService()).getDailyAggregationCron());
		} catch (ParseException e1) {
			e1.printStackTrace();
			log.error(e1);
		}
		try {
			scheduler.scheduleJob(details,trig);
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error(e);
		}
	}
	
	
	private void unregisterUnits () {
		for (int i = 0; i < aggUnits.length; i++) {
			try {
				// Triggers are removed by unit name within AGGREGATION_GROUP, which matches how
				// registerUnits named them.
				scheduler.unscheduleJob(aggUnits[i].getName(),AGGREGATION_GROUP);
			} catch (SchedulerException e) {
				e.printStackTrace();
				log.error(e);
			}
		}
	}

	
	public void startServer () {
		registerUnits();
	}
	public void stopServer () {
		unregisterUnits();
	}

	
	
	
}
