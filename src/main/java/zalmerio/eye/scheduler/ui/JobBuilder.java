/*
 * Converts between a schedule edited as strings, flags and Integer arrays and an
 * XpoScheduledOperation that carries one simple or cron trigger. updateFromOp reads the first
 * trigger of the held operation: a simple trigger fills the dates, repeat count and an interval
 * reduced to its largest whole unit, while a cron trigger is split into fields by putFromCronExp.
 * buildXpoSchedOp goes the other way: it builds a new operation from those fields, or from a date
 * filter's cron string, and stores it back in schedOp. A constructor or update must set schedOp
 * before updateFromOp runs, and resetTriggers clears the schedule fields before the builder is
 * reused.
 */
package zalmerio.eye.scheduler.ui;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.scheduler.ActionJob;
import zalmerio.eye.scheduler.XpoCronTrigger;
import zalmerio.eye.scheduler.XpoJobDetails;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.XpoSimpleTrigger;

public class JobBuilder {
	
	static Logger log = Logger.getLogger(JobBuilder.class);
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * No operation is held yet, so updateFromOp called before buildXpoSchedOp dereferences a null
	 * schedOp and throws a NullPointerException.
	 */
	public JobBuilder(){
		isSimple = false;
		isCron = false;
		state = 1;
	}
	/**
	 * Only the state is copied here; the trigger and detail fields stay empty until updateFromOp
	 * is called.
	 */
	public JobBuilder(XpoScheduledOperation op){
		isSimple = false;
		isCron=false;
		state = op.getState();
		schedOp = op;
	}
	
	/**
	 * Name, description and id are always reloaded, but only the first trigger is read, and an
	 * empty trigger list returns before any schedule field changes. A trigger that is neither
	 * simple nor cron leaves the mode flags as they were.
	 */
	public void updateFromOp(){
		List list = schedOp.getTriggers();
		state = schedOp.getState();
		XpoJobDetails det = schedOp.getDetails();
		setName(det.getPresName());
		setDescription(det.getDescription());
		setId(det.getId());
		if(list.size()==0)
			return;
		Object obj = list.get(0);
		XpoSimpleTrigger simptrig = null;
		XpoCronTrigger crntrig = null;
		if(obj instanceof XpoSimpleTrigger){
			simptrig = (XpoSimpleTrigger)obj;
			endDate = transformDateToString(simptrig.getEndTime());
			startDate = transformDateToString(simptrig.getStartTime());
			iterationNumber = String.valueOf(simptrig.getRepeatCount());
			long time = simptrig.getRepeatInterval();
			setSimple(true);
			setCron(false);
			//find out whether reapeat number can be devided by hour,minute or second
			
			if(time >= 3600000 && time%3600000 ==0){
				intervalTimeUnit = HOURS;
				long mint = time/1000/60/60;
				intervalTime = String.valueOf(mint);
			}else if(time >= 60000 && time%60000 ==0){
				intervalTimeUnit = MINUTES;
				long mint = time/1000/60;
				intervalTime = String.valueOf(mint);
			}else{
				intervalTimeUnit = SECONDS;
				long mint = time/1000;
				intervalTime = String.valueOf(mint);
			}
		}
		else if(obj instanceof XpoCronTrigger){
			crntrig = (XpoCronTrigger)obj;
			String cronexp = crntrig.getCronExpression();
			setSimple(false);
			setCron(true);
			endDate = transformDateToString(crntrig.getEndTime());
			startDate = transformDateToString(crntrig.getStartTime());
			// A start at epoch zero is the value buildXpoSchedOp stores when no start date parses,
			// so it is shown as an empty string rather than as that date.
			if(crntrig.getStartTime() != null && 
					crntrig.getStartTime().getTime() == 0){
				startDate = "";
			}
			putFromCronExp(cronexp);
			
			// Misfire settings are copied only when keepMisfireBehavior was set before this call.
			if(isKeepMisfireBehavior()){
				setMisfireInstruction(crntrig.getMisfireInstruction());
				setIgnoreFirstMisfire(crntrig.isIgnoreFirstMisfire());
			}
			
		}
	}
	
	/**
	 * Reads six space-separated fields in the order seconds, minutes, hours, day of month, month,
	 * day of week; any seventh field is ignored, and fewer than six fields throw
	 * NoSuchElementException. Seconds and minutes are stored as separate tens and units digits.
	 * Parse errors in most branches are caught and leave the fields unchanged, but the minute and
	 * hour range branches parse outside any try, so a bad number there propagates.
	 */
	public void putFromCronExp(String cronExp){
		StringTokenizer token = new StringTokenizer(cronExp," ");
		
		int seconds = 0;
		String str = token.nextToken();
		// "*" means every second, which the builder writes back as "*" because everySecond is set.
		if(str.equals("*")){
			setSecondTen("0");
			setSecondUnit("0");
			setEverySecond(true);
			setSecondsInterval("1");
		}
		else {
			// A plain value such as "45" gives ten "4", unit "5" and interval "0", where "0" means
			// no repeat.
			if(str.indexOf("/") == -1){
				try {
					seconds = Integer.parseInt(str);
					int sech = seconds/10;
					setSecondTen(String.valueOf(sech));
					int sect = seconds%10;
					setSecondUnit(String.valueOf(sect));
					setSecondsInterval("0");
				}
				catch (Exception ex) {
					// ignore
				}
			}
			else{
				// A start/step value such as "15/20" gives ten "1", unit "5" and interval "20".
				try {
					String[] intervalExp = str.split("/");
					seconds = Integer.parseInt(intervalExp[0]);
					int sech = seconds/10;
					setSecondTen(String.valueOf(sech));
					int sect = seconds%10;
					setSecondUnit(String.valueOf(sect));
					setSecondsInterval(intervalExp[1]);
				}
				catch (Exception exp) {
						// ignore
				}
			}
		}
		
		int minutes = 0;
		str = token.nextToken();
		if(str.equals("*")){
			setMinutesTen("0");
			setMinuteUnit("0");
			setEveryMinute(true);
			setMinutesInterval("1");
		}
		else {
			// A range such as "10-25" gives start digits 1 and 0 and end digits 2 and 5.
			if(str.indexOf("-") != -1){
				String[] minsRange = str.split("-");
				minutes = Integer.parseInt(minsRange[0]);
				int minh = minutes/10;
				setMinutesTen(String.valueOf(minh));
				int mint = minutes%10;
				setMinuteUnit(String.valueOf(mint));
				
				minutes = Integer.parseInt(minsRange[1]);
				minh = minutes/10;
				setMinutesTenEnd(String.valueOf(minh));
				mint = minutes%10;
				setMinuteUnitEnd(String.valueOf(mint));
				setMinutesInterval("1");
				// The range is also kept as the list of its minutes, which buildXpoSchedOp writes
				// back; the end fields hold the daily stop of the schedule form there.
				List l = new LinkedList();
				// By this point minutes holds the range end, so "10-25" yields the 16 minutes 10
				// to 25. If the end is below the start the list stays empty and minutesInHour
				// keeps its earlier value.
				for (int m = Integer.parseInt(minsRange[0]); m <= minutes; m++) {
					l.add(new Integer(m));
				}
				if (l.size() > 0)
					setMinutesInHour((Integer[])l.toArray(new Integer[l.size()]));
			}
			else{
				// Entries that do not parse as integers are dropped. Because the setter runs on
				// every pass, the array holds every entry that has parsed once the loop ends, so
				// "0,15,x,45" gives [0, 15, 45].
				if(str.indexOf(",") != -1){
					// a sequence of minutes
					String[] minutesDescrete = str.split(",");
					List l = new LinkedList();
					for (int i = 0; i < minutesDescrete.length; i++) {
						try{
							l.add(new Integer(minutesDescrete[i]));						
						}
						catch(Exception ex){
							// ignore but might be log
						}
						setMinutesInHour((Integer[])l.toArray(new Integer[l.size()]));
					}
				}
				else{
					if(str.indexOf("/") == -1){
						// not an interval
						try {
							minutes = Integer.parseInt(str);
							int minh = minutes/10;
							setMinutesTen(String.valueOf(minh));
							int mint = minutes%10;
							setMinuteUnit(String.valueOf(mint));
							setMinutesInterval("0");
						}
						catch (Exception ex) {
							// ignore but might log
						}
					}
					else {
						try {
							String[] intervalExp = str.split("/");
							minutes = Integer.parseInt(intervalExp[0]);
							int minh = minutes/10;
							setMinutesTen(String.valueOf(minh));
							int mint = minutes%10;
							setMinuteUnit(String.valueOf(mint));
							setMinutesInterval(intervalExp[1]);
						}
						catch (Exception exp) {
							// ignore
						}
					}
				}
			}
		}
		
		int hours = 0;
		str = token.nextToken();
		// The interval is set twice and ends as "1", which makes isRepeat true for "*".
		if(str.equals("*")){
			setHours("0");
			setHoursInterval("0");
			setEveryHour(true);
			setHoursInterval("1");
		}
		else{
			// The end is stored one past the last hour, so "8-17" gives hours "8" and hoursEnd
			// "18". buildXpoSchedOp subtracts one again when it writes the range.
			if(str.indexOf("-") != -1){
				String[] hoursRange = str.split("-");
				setHours(hoursRange[0]);
				int he = Integer.parseInt(hoursRange[1]);
				setHoursEnd(String.valueOf(he+1));
				setHoursInterval("1"); 
			}
			else{
				// "6,12,18" gives hoursInDay [6, 12, 18]. Entries that do not parse are dropped,
				// and the setter runs even when none of them parse.
				if(str.indexOf(",") != -1){
					// a sequence of hours
					String[] hoursDescrete = str.split(",");
					List l = new LinkedList();
					for (int i = 0; i < hoursDescrete.length; i++) {
						try{
							l.add(new Integer(hoursDescrete[i]));						
						}
						catch(Exception ex){
							// ignore  but might log
						}
					}
					setHoursInDay((Integer[])l.toArray(new Integer[l.size()]));
				}
				else{
					if(str.indexOf("/") == -1){
						// not an interval
						try {
							hours = Integer.parseInt(str);
							setHours(String.valueOf(hours));
							setHoursInterval("0");
						}
						catch (Exception ex) {
							// ignore but might log
						}
					}
					else {
						// "0/3" gives hours "0" and interval "3". The pieces are stored as text
						// without being checked as numbers.
						try {
							String[] intervalExp = str.split("/");
							setHours(intervalExp[0]);
							setHoursInterval(intervalExp[1]);
						}
						catch (Exception exp) {
							// ignore
						}
					}
				}
			}
		}
		
		// "?" leaves every day-of-month field untouched. A list such as "1,15" gives [1, 15], but
		// one bad entry aborts the whole field through the catch, so the array and dayType keep
		// their old values.
		str = token.nextToken();
		if(!str.equals("?")){
			if(str.equals("*")){
				Integer[] days = new Integer[0];
				setDayInMonth(days);
				setDayType(DAY_OF_MONTH);
				setAllDayInMonth(true);
			}
			else{
				Integer[] days = new Integer[0];
				try {
					StringTokenizer stok = new StringTokenizer(str,",");
					int num = stok.countTokens();
					days = new Integer[num];
					int i = 0;
					while(stok.hasMoreTokens()){
						String day = stok.nextToken();
						days[i] = new Integer(day);
						i++;
					}
					setDayInMonth(days);
					setDayType(DAY_OF_MONTH);
				}
				catch (Exception ex) {
					// ignore
				}
			}
		}
		
		// "*" only sets allMonth and leaves the month array as it was; a failed list parse leaves
		// both unchanged.
		str = token.nextToken();
		if(str.equals("*")){
			setAllMonth(true);
		}
		else{
			Integer[] month = new Integer[0]; 
			try {
				StringTokenizer stok = new StringTokenizer(str,",");
				int num = stok.countTokens();
				month = new Integer[num];
				int i = 0;
				while(stok.hasMoreTokens()){
					String mont = stok.nextToken();
					month[i] = new Integer(mont);
					i++;
				}
				setMonth(month);
			}
			catch (Exception ex) {
				// ignore
			}
			
		}
		
		// Day of week is read after day of month, so when both fields hold values dayType ends as
		// DAY_OF_WEEK. "*" is expanded to the seven values 1 to 7 and does not set allDayInWeek.
		str = token.nextToken();
		if(!str.equals("?")){
			if(str.equals("*")){
				Integer[] daysofweek = new Integer[7];
				for (int i = 1; i<=7; i++) {
					daysofweek[i-1] = new Integer(i);
				}
				setDays(daysofweek);
				setDayType(DAY_OF_WEEK);
			}
			else{
				Integer[] daysofweek = new Integer[0];
				try {
					StringTokenizer stok = new StringTokenizer(str,",");
					int num = stok.countTokens();
					daysofweek = new Integer[num];
					int i = 0;
					while(stok.hasMoreTokens()){
						String dow = stok.nextToken();
						daysofweek[i] = new Integer(dow);
						i++;
					}
					setDays(daysofweek);
					setDayType(DAY_OF_WEEK);
				}
				catch (Exception ex) {
					//ignore
				}
			}
		}		
	}
	
	public final String DATE_FORMAT = "";
	
	/**
	 * Null returns the current time, while text that does not match MM/dd/yyyy HH:mm:ss, including
	 * the empty string, returns null. buildXpoSchedOp turns that null into epoch zero.
	 */
	public Date transformStringToDate(String str){
		if(str == null)
			return new Date();
		String format = "MM/dd/yyyy HH:mm:ss";
		Date d = null;
		try{
			d = new SimpleDateFormat(format).parse(str);		
		}
		catch(Exception ex){
			// ignore
		}
		return d;
	}
	
	/**
	 * Null becomes "", and other dates use the same pattern as transformStringToDate, so a
	 * formatted value parses back to the same second.
	 */
	public String transformDateToString(Date d){
		if(d==null)
			return "";
		String format = "MM/dd/yyyy HH:mm:ss";
		return new SimpleDateFormat(format).format(d);
	}
	
	public String getState() {
		return String.valueOf(state);
	}
	
	/**
	 * A value that is not a decimal integer throws NumberFormatException.
	 */
	public void setState(String s) {
		state = Integer.parseInt(s);
	}
	
	/**
	 * Builds the operation as the no-argument overload does, then marks it with the given external
	 * flag.
	 */
	public XpoScheduledOperation buildXpoSchedOp(boolean isExternal){
		XpoScheduledOperation op = buildXpoSchedOp();
		if(op != null)
			op.setExternal(isExternal);
		return op;
	}
	
	/**
	 * Each call replaces schedOp with a new operation. A blank id or the text "null" is replaced
	 * by the current time in milliseconds and written back, so later builds reuse that id. Simple
	 * mode is checked before cron mode, and with neither flag set the operation gets an empty
	 * trigger list.
	 */
	public XpoScheduledOperation buildXpoSchedOp(){
		schedOp = new XpoScheduledOperation();
		schedOp.setState(state);
		XpoJobDetails det = new XpoJobDetails();
		det.setPresName(getName());
		det.setDescription(getDescription());
		String did = getId();
		if(did == null || did.equals("") || did.equals("null")){
			did = String.valueOf(System.currentTimeMillis());
			setId(did);
		}
		det.setId(did);
		schedOp.setDetails(det);
		ArrayList trigl = new ArrayList();
		if(isSimple()){
			XpoSimpleTrigger trig = new XpoSimpleTrigger();
			// A null start string gives the current time, and an unparseable one gives epoch zero,
			// which updateFromOp shows again as empty for cron triggers.
			Date sDate = transformStringToDate(getStartDate());
			if(sDate == null){
				sDate = new Date(0);
			}
			trig.setStartTime(sDate);
			// A null end string means no end time, and an empty or unparseable string also ends as
			// null because the parse fails.
			trig.setEndTime(getEndDate() == null ? null : transformStringToDate(getEndDate()));
			long interTime = 0;
			String unit = getIntervalTimeUnit(); 
			// The unit must be non-null; anything other than SECONDS or MINUTES counts as hours.
			// For example "5" with MINUTES gives 5*1000*60 = 300000 ms.
			long time = Long.parseLong(getIntervalTime());
			if(unit.equals(SECONDS))
				interTime = time*1000;
			else if (unit.equals(MINUTES))
				interTime = time*1000*60;
			else
				interTime = time*1000*60*60;
			trig.setRepeatInterval(interTime);
			String iterNum = getIterationNumber();
			// "unlim" becomes a repeat count of -1; any other value must parse as an int.
			if(iterNum.equals("unlim"))
				trig.setRepeatCount(-1); 
			else
			trig.setRepeatCount(Integer.parseInt(iterNum));
			trig.setName(getId());
			trig.setJobName(getId());
			trig.setJobGroup("DEFAULT");
			trig.setGroup("DEFAULT");
			trigl.add(trig);
		} else if (isCron()){
			// A cron string from the date filter takes precedence, and the edited fields are used
			// only when it returns null.
			String expSummary = getCronExpressionFromDateFilter();
			StringBuffer cronExpBuf = new StringBuffer();
			if(expSummary == null){
				// Seconds are rebuilt from the digits: ten "4" and unit "5" give 45, and interval
				// "20" appends "/20". The seconds interval is read from the field directly, so it
				// must not be null.
				if(isEverySecond()){
					cronExpBuf.append("*");
				}else{
					int seconTen = Integer.parseInt(getSecondTen());
					seconTen *= 10;
					int seconUnit = Integer.parseInt(getSecondUnit());
					seconTen += seconUnit;
					cronExpBuf.append(seconTen);
					if(!secondsInterval.equals("0"))
					cronExpBuf.append("/"+secondsInterval);
				}

				cronExpBuf.append(" ");
				// A minute list wins over the tens and units digits, so a range read as "10-25" is
				// written back as the explicit list 10,11,...,25.
				if(isEveryMinute()){
					cronExpBuf.append("*");
				}else if(getMinutesInHour() != null){
					Integer[] mih = getMinutesInHour();
					for(int i=0;i < mih.length; i++){
						if(i>0)
							cronExpBuf.append(",");
						cronExpBuf.append(String.valueOf(mih[i]));
					}
				}else{
					int minuteTen =  Integer.parseInt(getMinutesTen());
					minuteTen *=10;
					int minuteUnit = Integer.parseInt(getMinuteUnit());
					minuteTen += minuteUnit;
					cronExpBuf.append(minuteTen);
					if(!minutesInterval.equals("0"))
					cronExpBuf.append("/"+minutesInterval);
				}

				cronExpBuf.append(" ");
				if(isEveryHour()){
					cronExpBuf.append("*");
				}else{
					StringBuffer sb = new StringBuffer();
					// Hours use the first source that is set: the hour list, then a range from
					// hoursEnd ("8" and "18" give "8-17"), then a single value with an optional
					// "/step".
					if(getHoursInDay() != null ){
						Integer[] hid = getHoursInDay();
						for(int i=0;i < hid.length; i++){
							if(sb.length()>0){
								sb.append(",");
							}
							sb.append(String.valueOf(hid[i])); 
						}
						cronExpBuf.append(sb.toString());

					}else if(getHoursEnd() != null){
						cronExpBuf.append(getHours());
						cronExpBuf.append("-");
						int he = Integer.parseInt(getHoursEnd());
						cronExpBuf.append(String.valueOf(he-1));
					}else{
						cronExpBuf.append(getHours());
						if(!hoursInterval.equals("0"))
						cronExpBuf.append("/"+hoursInterval);
					}
				}

				cronExpBuf.append(" ");
				// The day-of-month list is written only in DAY_OF_MONTH mode, and getDayInMonth
				// must then be non-null. Any other mode, including a null dayType, writes "?".
				if(isDayInMonth()){
					if(!isAllDayInMonth()){
						Integer[] daysi = getDayInMonth();
						for(int i=0;i < daysi.length; i++){
							cronExpBuf.append(daysi[i]);
							if(i!=daysi.length-1){
								cronExpBuf.append(",");
							}
						}
					}
					else
						cronExpBuf.append("*");
				}else{
					cronExpBuf.append("?");
				}

				cronExpBuf.append(" ");
				// A selected month list only takes effect in DAY_OF_MONTH mode; in day-of-week
				// mode the month field is always "*".
				Integer[] mont = getMonth();
				if(isDayInMonth()){
					if(!isAllMonth()){
						for(int i=0;i < mont.length; i++){
							cronExpBuf.append(mont[i]);
							if(i!=mont.length-1){
								cronExpBuf.append(",");
							}
						}
					}
					else
						cronExpBuf.append("*");
				}else{
					cronExpBuf.append("*");
				}

				cronExpBuf.append(" ");
				// Since putFromCronExp never sets allDayInWeek, a "*" read back is written as
				// "1,2,3,4,5,6,7".
				if(isDayInWeek()){
					if(!isAllDayInWeek()){
						Integer[] dofw = getDays();
						for(int i=0;i < dofw.length; i++){
							cronExpBuf.append(dofw[i]);
							if(i!=dofw.length-1){
								cronExpBuf.append(",");
							}
						}
					}
					else
						cronExpBuf.append("*");
				}else{
					cronExpBuf.append("?");
				}

				// A seventh year field "*" is appended. For example, second 0, minute 30, hour 8,
				// DAY_OF_WEEK with days [2, 3] and no intervals produce "0 30 8 ? * 2,3 *".
				cronExpBuf.append(" ");
				cronExpBuf.append("*");
				expSummary = cronExpBuf.toString();
			}			
			XpoCronTrigger ctrig = new XpoCronTrigger();
			// The start and end dates follow the same null and parse rules as the simple trigger.
			Date sDate = transformStringToDate(getStartDate());
			if(sDate == null){
				sDate = new Date(0);
			}
			ctrig.setStartTime(sDate);
			ctrig.setEndTime(getEndDate() == null ? null : transformStringToDate(getEndDate()));
			
			// If the expression is rejected, the error is logged and an empty expression is tried,
			// so the trigger is still added to the list.
			try {
				ctrig.setCronExpression(expSummary);
			} catch (Exception e) {
				log.error("Failed to set cron expression - " + expSummary, e);
				
				try {
					ctrig.setCronExpression("");
				} catch (Exception ex) {
					log.error("Failed to set empty cron expression", e);
				}
			}
			ctrig.setName(getId());
			ctrig.setJobName(getId());
			ctrig.setJobGroup("DEFAULT");
			ctrig.setGroup("DEFAULT");
			
			// When misfire instruction 1 is combined with ignoreFirstMisfire, the start time is
			// replaced by what getFireTimeAfter returns for the current moment. This runs after
			// the name and expression are set, so the trigger is complete when it computes that
			// time.
			if(isKeepMisfireBehavior()){
				ctrig.setMisfireInstruction(getMisfireInstruction());
				ctrig.setIgnoreFirstMisfire(isIgnoreFirstMisfire());
				// in case of ignoring first misfire, we must update start time
				if(ctrig.getMisfireInstruction() == 1 &&
						ctrig.isIgnoreFirstMisfire()){
					Date startTime = ctrig.getFireTimeAfter(new Date());
					ctrig.setStartTime(startTime);
				}
			}
			
			
			trigl.add(ctrig);
		}
		schedOp.setTriggers(trigl);
		// The subclass hook sees the same list that was just placed on schedOp.
		updateSchedulerTriggers(trigl);
		return schedOp;
	}
	
	/**
	 * Does nothing here; subclasses may override it to react to each newly built trigger list.
	 */
	protected void updateSchedulerTriggers(List triggers){
		// do nothing
	}
	
	/**
	 * Wraps a cron string in an operation with state 1, fixed placeholder id, name and type
	 * values, and a job whose action id is "dummy". Null or empty input returns null. A rejected
	 * expression only prints its stack trace, and the operation is still returned.
	 */
	public static XpoScheduledOperation createXpoScheduledOperation(String cron){
		if(cron == null || cron.equals(""))
			return null;
		XpoScheduledOperation xpo = new XpoScheduledOperation();
		XpoCronTrigger trigger = new XpoCronTrigger();
		XpoJobDetails details = new XpoJobDetails();
		ActionJob job = new ActionJob();
		job.setActionrId("dummy");
		details.setId("id");
		details.setDescription("");
		details.setName("name");
		details.setType("op");
		details.setXpoJob(job);
		trigger.setName("name");
		try {
			trigger.setCronExpression(cron);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LinkedList triggers = new LinkedList();
		triggers.add(trigger);
		xpo.setState(1);
		xpo.setTriggers(triggers);
		xpo.setDetails(details);
		return xpo;
	}
	
	/**
	 * A cron string is returned only when a filter is set, its operation type is 1, and its time
	 * type is hours (2) or minutes (1). A gap of 4 hours, for example, gives "0 0 0/4 * * ? *".
	 * Every other case returns null, so buildXpoSchedOp falls back to the edited fields.
	 */
	public String getCronExpressionFromDateFilter(){
		if(dateFilter == null){
			return null;
		}
		int opType = dateFilter.getTimeOpType();
		if(opType != 1){
			return null;
		}
		long timeGap = dateFilter.getTimeGap();
		int timeType = dateFilter.getTimeType();
		String cronExp = null;
		if(timeType == 2){//Hours
			cronExp = "0 0 0/" +timeGap + " * * ? *";
		} else if(timeType == 1){//Minutes
			cronExp = "0 0/" +timeGap + " * * * ? *";
		}
		
		return cronExp;
	}
	
	public XpoScheduledOperation getXpoScheduledOperation(){
		return schedOp;
	}
	
	
	/**
	 * buildXpoSchedOp compares the interval unit against SECONDS and MINUTES; any other value is
	 * treated as HOURS.
	 */
	public static final String SECONDS = "seconds";
	public static final String MINUTES = "minutes";
	public static final String HOURS = "hours";
	
	/**
	 * dayType holds one of these two values, and isDayInMonth and isDayInWeek test against them.
	 */
	public static final String DAY_OF_WEEK = "dayw";
	public static final String DAY_OF_MONTH = "dayt";
	
	public void setDayType(String _dayType){
		dayType = _dayType;
	}
	
	public Integer[] getDayInMonth(){
		return dayInMonth;
	}
	
	/**
	 * With a null dayType both tests are false, so the builder writes "?" for day of month and day
	 * of week and "*" for month.
	 */
	public boolean isDayInMonth(){
		if(dayType == null)
			return false;
		return dayType.equals(DAY_OF_MONTH);
	}
	
	public boolean isDayInWeek(){
		if(dayType == null)
			return false;
		return dayType.equals(DAY_OF_WEEK);
	}
	
	public void setDayInMonth(Integer[] dayInMonth) {
		this.dayInMonth = dayInMonth;
	}
	
	public Integer[] getDays() {
		return days;
	}
	
	public void setDays(Integer[] days) {
		this.days = days;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getEndDate() {
		return endDate;
	}
	
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	
	public String getHours() {
		return hours;
	}
	

	public void setHours(String hours) {
		this.hours = hours;
	}
	
	public String getIntervalTime() {
		return intervalTime;
	}
	
	public void setIntervalTime(String intervalTime) {
		this.intervalTime = intervalTime;
	}
	
	public String getIntervalTimeUnit() {
		return intervalTimeUnit;
	}
	
	public void setIntervalTimeUnit(String intervalTimeUnit) {
		this.intervalTimeUnit = intervalTimeUnit;
	}
	
	public String getIterationNumber() {
		return iterationNumber;
	}
	
	public void setIterationNumber(String iterationNumber) {
		this.iterationNumber = iterationNumber;
	}
	
	public String getMinutes() {
		return minutes;
	}
	
	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}
	
	public String getMinutesTen() {
		return minutesTen;
	}

	public void setMinutesTen(String minutesTen) {
		this.minutesTen = minutesTen;
	}

	public String getMinuteUnit() {
		return minuteUnit;
	}

	public void setMinuteUnit(String minuteUnit) {
		this.minuteUnit = minuteUnit;
	}

	public Integer[] getMonth() {
		return month;
	}
	
	public void setMonth(Integer[] month) {
		this.month = month;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getSecondTen() {
		return secondTen;
	}

	public void setSecondTen(String secondTen) {
		this.secondTen = secondTen;
	}

	public String getSecondUnit() {
		return secondUnit;
	}

	public void setSecondUnit(String secondUnit) {
		this.secondUnit = secondUnit;
	}

	public String getHoursInterval() {
		return hoursInterval;
	}
	public void setHoursInterval(String hoursInterval) {
		this.hoursInterval = hoursInterval;
	}
	public String getHoursIntervalStart() {
		return hoursIntervalStart;
	}
	public void setHoursIntervalStart(String hoursIntervalStart) {
		this.hoursIntervalStart = hoursIntervalStart;
	}
	public String getMinutesInterval() {
		return minutesInterval;
	}
	public void setMinutesInterval(String minutesInterval) {
		this.minutesInterval = minutesInterval;
	}
	public String getMinutesIntervalStart() {
		return minutesIntervalStart;
	}
	public void setMinutesIntervalStart(String minutesIntervalStart) {
		this.minutesIntervalStart = minutesIntervalStart;
	}
	public String getSecondsInterval() {
		return secondsInterval;
	}
	public void setSecondsInterval(String secondsInterval) {
		this.secondsInterval = secondsInterval;
	}
	public String getSecondsIntervalStart() {
		return secondsIntervalStart;
	}
	public void setSecondsIntervalStart(String secondsIntervalStart) {
		this.secondsIntervalStart = secondsIntervalStart;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public boolean isCron() {
		return isCron;
	}
	public void setCron(boolean isCron) {
		this.isCron = isCron;
	}
	public boolean isSimple() {
		return isSimple;
	}
	
	public void setSimple(boolean isSimple){
		this.isSimple = isSimple;
	}
	
	public void setAllDayInMonth(boolean isallday){
		allDayInMonth = isallday;
	}
	
	public void setAllMonth(boolean isallmonthe){
		allMonth = isallmonthe;
	}
	
	public boolean isAllDayInMonth(){
		return allDayInMonth;
	}
	
	public boolean isAllMonth(){
		return allMonth;
	}
	public boolean isAllDayInWeek() {
		return allDayInWeek;
	}

	public void setAllDayInWeek(boolean allDayInWeek) {
		this.allDayInWeek = allDayInWeek;
	}
	public boolean isEveryHour() {
		return everyHour;
	}
	public void setEveryHour(boolean everyHour) {
		this.everyHour = everyHour;
	}
	public boolean isEveryMinute() {
		return everyMinute;
	}
	public void setEveryMinute(boolean everyMinute) {
		this.everyMinute = everyMinute;
	}
	public boolean isEverySecond() {
		return everySecond;
	}
	public void setEverySecond(boolean everySecond) {
		this.everySecond = everySecond;
	}

	
	
		
	public DateFilter getDateFilter() {
		return dateFilter;
	}
	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}
	public Integer[] getHoursInDay() {
		return hoursInDay;
	}
	public void setHoursInDay(Integer[] hoursInDay) {
		this.hoursInDay = hoursInDay;
	}
	public Integer[] getMinutesInHour() {
		return minutesInHour;
	}
	public void setMinutesInHour(Integer[] minutesInHour) {
		this.minutesInHour = minutesInHour;
	}

	public String getHoursEnd() {
		return hoursEnd;
	}

	public void setHoursEnd(String hoursEnd) {
		this.hoursEnd = hoursEnd;
	}

	public String getMinutesTenEnd() {
		return minutesTenEnd;
	}

	public void setMinutesTenEnd(String minutesTenEnd) {
		this.minutesTenEnd = minutesTenEnd;
	}

	public String getMinuteUnitEnd() {
		return minuteUnitEnd;
	}

	public void setMinuteUnitEnd(String minuteUnitEnd) {
		this.minuteUnitEnd = minuteUnitEnd;
	}
	
	
	public boolean isKeepMisfireBehavior() {
		return keepMisfireBehavior;
	}
	public void setKeepMisfireBehavior(boolean keepMisfireBehavior) {
		this.keepMisfireBehavior = keepMisfireBehavior;
	}
	public int getMisfireInstruction() {
		return misfireInstruction;
	}
	public void setMisfireInstruction(int misfireInstruction) {
		this.misfireInstruction = misfireInstruction;
	}
	public boolean isIgnoreFirstMisfire() {
		return ignoreFirstMisfire;
	}
	public void setIgnoreFirstMisfire(boolean ignoreFirstMisfire) {
		this.ignoreFirstMisfire = ignoreFirstMisfire;
	}

	public static final String UNLIM_ITER_REPEAT = String.valueOf(-1);
	
	public static final String SCHEDULED_TIME = "scheduledTime";
	public static final String TIME_INTERVAL = "timeInterval";
	
	/**
	 * Clears the schedule and trigger fields but keeps the name, description, id, state, held
	 * operation and misfire settings. The interval strings go back to "0" instead of null because
	 * isRepeat and buildXpoSchedOp call methods on them.
	 */
	public void resetTriggers(){
		isSimple=false;
		isCron = false;
		startDate = null;
		endDate = null;
		intervalTimeUnit = null;
		iterationNumber = null;
		intervalTime = null;
		days = null;
		month = null;
		allMonth = false;
		dayInMonth = null;
		allDayInMonth = false;
		allDayInWeek = false;
		everySecond = false;
		everyMinute = false;
		everyHour = false;
		hours = null;
		minutesTen = null;
		minutes = null;
		minuteUnit = null;
		secondTen = null;
		secondUnit = null;
		dayType = null;
		
		secondsIntervalStart = "0";
		secondsInterval = "0";
		minutesIntervalStart = "0";
		minutesInterval = "0";
		hoursIntervalStart = "0";
		hoursInterval = "0";
		dateFilter = null;
		hoursInDay = null;
		minutesInHour = null;

		hoursEnd = null;
		minutesTenEnd = null;
		minuteUnitEnd = null;
		
	}

	/**
	 * Returns true when any of the seconds, minutes or hours intervals is non-empty and not "0".
	 * For example, reading hours "*" sets hoursInterval to "1", so this returns true. A null
	 * interval throws.
	 */
	public boolean isRepeat() {
		String si = getSecondsInterval();
		String mi = getMinutesInterval();
		String hi = getHoursInterval();
		
		String repeatDailyValue = si.length()>0 && !si.equals("0") ?
				si:
					mi.length()>0 && !mi.equals("0")?
							mi:
								hi.length()>0 && !hi.equals("0")?
										hi:"";
		
		return repeatDailyValue.length() > 0;
	}
	
	/**
	 * Does the same as the operation constructor on an existing builder, and the other fields keep
	 * their values until updateFromOp reloads them.
	 */
	public void update(XpoScheduledOperation op){
		isSimple = false;
		isCron = false;
		state = op.getState();
		schedOp = op;
	}

	/**
	 * Both flags are false after construction, update and resetTriggers; updateFromOp sets exactly
	 * one of them depending on the first trigger's type.
	 */
	boolean isSimple;
	boolean isCron;
	/**
	 * The no-argument constructor sets state to 1; the other paths copy it from the operation.
	 */
	public int state;
	public String name;
	public String description;
	public String startDate;
	public String id;
	public String endDate;
	public String intervalTimeUnit;
	public String iterationNumber;
	public String intervalTime;
	public Integer[] days;
	public Integer[] month;
	boolean allMonth = false;
	public Integer[] dayInMonth;
	boolean allDayInMonth = false;
	boolean allDayInWeek = false;
	boolean everySecond = false;
	boolean everyMinute = false;
	boolean everyHour = false;
	public String hours;
	public String minutes;
	public String minutesTen;
	public String minuteUnit;
	public String secondTen;
	public String secondUnit;
	public String dayType;
	
	/**
	 * An interval of "0" means no repeat for that unit. The builder reads the three interval
	 * fields directly, while the Start fields are only stored and reset.
	 */
	public String secondsIntervalStart = "0";
	public String secondsInterval = "0";
	public String minutesIntervalStart = "0";
	public String minutesInterval = "0";
	public String hoursIntervalStart = "0";
	public String hoursInterval = "0";
	public XpoScheduledOperation schedOp;

	DateFilter dateFilter;
	public Integer[] hoursInDay;
	public Integer[] minutesInHour;
	/**
	 * A null hoursEnd means no hour range; otherwise it holds one past the last hour.
	 */
	public String hoursEnd = null;
	public String minutesTenEnd;
	public String minuteUnitEnd;

	public boolean keepMisfireBehavior = false;
	/**
	 * Instruction 2 is the default; only instruction 1 combined with ignoreFirstMisfire makes
	 * buildXpoSchedOp move the cron start time.
	 */
	public int misfireInstruction = 2;
	public boolean ignoreFirstMisfire = false;
	
}
