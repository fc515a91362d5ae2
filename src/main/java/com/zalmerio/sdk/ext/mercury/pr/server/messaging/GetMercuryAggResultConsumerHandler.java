/*
 * Answers a pattern-report aggregation request by cutting the range from startTime to endTime into
 * periods and, for each period, counting the matching records of every site log the user may see.
 * Each period becomes a PRAggResult whose values map log names to counts, in log order, and whose
 * link opens the first log with a match. The list of results goes back as the response data. count
 * builds a date rule and a data filter collection for one log, runs the log aggregation with its
 * other parts turned off, and disposes the log manager afterwards.
 */
package com.zalmerio.sdk.ext.mercury.pr.server.messaging;

import com.zalmerio.sdk.ext.mercury.pr.client.PRAggResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AggregationHelper;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterField;
import zalmerio.eye.data.filters.StringFilter;
import zalmerio.eye.messaging.ZalmerioMessageConsumerHandler;
import zalmerio.eye.security.UserSecurity;

/**
 * The server side of the pattern-report client (GetMecuryAggResultProducerHandler): counts the
 * records of the site's logs that hold the ip and the filter text, between the start and end
 * times, with the log aggregation; one result a period (the whole range when the period is 0),
 * its values the count of each log with such records, its link the log view of the first of them.
 */
public class GetMercuryAggResultConsumerHandler extends ZalmerioMessageConsumerHandler {

	public void messageArrived(ZalmeRioMessage message) {
		if (!verify(message, null)) {
			return;
		}
		// Missing times or period default to "0"; a value that is not a number throws
		// NumberFormatException from here, before the try below.
		long startTime = Long.parseLong(message.getPropertyStr("startTime", "0"));
		long endTime = Long.parseLong(message.getPropertyStr("endTime", "0"));
		long period = Long.parseLong(message.getPropertyStr("period", "0"));
		String base = message.getPropertyStr("zalmerioURL", "");
		// Makes the base end with a slash so the link reads base + "loggers/..."; base "x" becomes
		// "x/", and an empty base stays empty, giving a relative link.
		if (base.length() > 0 && !base.endsWith("/")) {
			base += "/";
		}
		ArrayList results = new ArrayList();
		try {
			UserSecurity user = getUser(message);
			ModuleMember[] logs = SiteManagment.getInstance().getAllLogBrowsersIds();
			// With period 0 or less the step is the whole range, giving one result. Example: start
			// 0, end 3000, period 1000 give 0-1000, 1000-2000, 2000-3000; period 0 gives one
			// 0-3000. When end is not after start the loop does not run and the list is empty.
			long step = period > 0 ? period : endTime - startTime;
			for (long start = startTime; start < endTime; start += step) {
				PRAggResult result = new PRAggResult();
				result.setStartTime(start);
				// The last period is cut at endTime: start 0, end 2500, period 1000 give a last
				// period 2000-2500.
				result.setEndTime(Math.min(start + step, endTime));
				LinkedHashMap counts = new LinkedHashMap();
				// A null log array yields results with empty value maps.
				for (int i = 0; logs != null && i < logs.length; i++) {
					// When getUser gives null no log is skipped; otherwise logs not visible to the
					// user are left out entirely.
					if (user != null && !user.isModuleMemberVisible(logs[i].getId())) {
						continue;
					}
					// End minus one because count includes both bounds; a record exactly on a
					// boundary is counted only in the later period.
					long count = count(logs[i].getId(), message, result.getStartTime(), result.getEndTime() - 1);
					if (count > 0) {
						counts.put(logs[i].getName(), new Long(count));
						// The link keeps the first log, in site order, with a match in this
						// period; a period with no match gets no link and an empty map.
						if (result.getReturnLink() == null) {
							result.setReturnLink(base + "loggers/logview.jsp?logid=" + logs[i].getId());
						}
					}
				}
				result.setValues(counts);
				results.add(result);
			}
			// Any exception in any log drops all results; the reply then carries only the error.
			responseMessage.setData(results);
		} catch (Exception e) {
			log.error("Failed to compute the aggregation results", e);
			responseMessage.setError("Failed to compute the aggregation results", e);
		}
	}

	/**
	 * The records of the log from start to end (both included) that hold the ip (as a whole value,
	 * not within a longer address or number) and the filter.
	 */
	protected long count(String logId, ZalmeRioMessage message, long start, long end) throws Exception {
		// A log without a browsing manager counts as 0.
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId);
		if (lbm == null) {
			return 0;
		}
		// The finally disposes lbm on every path once it was obtained, including when compute
		// throws.
		try {
			FilterCollection range = new FilterCollection();
			DateFilter dates = new DateFilter();
			// Both filters use the log's record mask; the caller's end - 1 fits the inclusive date
			// bounds.
			dates.setIndexing(lbm.getRecordMask());
			dates.setMinDate(new Date(start));
			dates.setMaxDate(new Date(end));
			range.addFilter(dates);
			FilterCollection data = new FilterCollection();
			data.setName("prAggregation");
			String ip = message.getPropertyStr("ip", null);
			// The ip becomes a regular expression: Pattern.quote makes its dots literal, and the
			// lookarounds forbid a digit or dot right before or after it. So ip "1.2" matches in
			// "v 1.2 ok" but not in "11.2" or "1.23". A null or empty ip adds no ip filter.
			String[] texts = { ip == null || ip.length() == 0 ? null : "(?<![\\d.])" + Pattern.quote(ip) + "(?![\\d.])",
					message.getPropertyStr("filter", null) };
			for (int i = 0; i < texts.length; i++) {
				if (texts[i] != null && texts[i].length() > 0) {
					StringFilter text = new StringFilter(lbm.getRecordMask());
					text.setForAllColumns();
					// The flag i == 0 marks the ip entry, the regular expression built above,
					// apart from the plain filter text.
					text.addField(new FilterField(texts[i], false, i == 0));
					data.addFilter(text);
				}
			}
			LogAggregationConf conf = new LogAggregationConf();
			conf.setLogId(logId);
			conf.setExternalLbm(lbm);
			conf.setTimeRule(range);
			// With neither ip nor filter no data collection is registered, so every record in the
			// period counts. The collection is added to the filter manager before its id is read,
			// since conf refers to it only by id.
			if (data.getFilters().size() > 0) {
				lbm.getFilterManager().addFilterCollection(data);
				conf.setDataFilters(new String[] { data.getId() });
			}
			// Turns off the other kinds of aggregation; only the total of the whole-range result
			// is read below.
			conf.setNumeric(false);
			conf.setContent(false);
			conf.setFilters(false);
			conf.setKnowledge(false);
			conf.setExpression(false);
			conf.setSimilarity(false);
			TimeFramesAggregatorResults r = AggregationHelper.compute(conf);
			// A null result set or a null whole-range result counts as 0.
			TimeFrameAggregatorResult all = r == null ? null : r.getAllTimeFrameResult();
			return all == null ? 0 : all.getTotal();
		} finally {
			lbm.dispose();
		}
	}
}
