/*
 * Counts, for each configured filter collection, how many log records it accepts. init(conf)
 * resolves filter ids to collections through the log browsing manager, and createResult creates
 * the result that aggregateResult increments. init() registers an OR of all the filters with the
 * filter manager and seeds a zero entry for each id in that result. filtersIds and filters are
 * parallel arrays, where index t of one belongs with index t of the other. mergeResults sums the
 * counts for each id across partial results.
 */
package zalmerio.eye.data.aggregate;

import java.util.HashMap;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.MultiFilter;

public class FiltersAggregator extends AbstractLogAggregator
{
   public static final String FILTERS_AGGREGATOR_TYPE = "FILTERS_AGGREGATOR";
   
   public static final String TOTAL_MATCH_LONG = "TOTAL_MATCH_LONG";
   public static final String TOTAL_TIME_INSPECTED_LONG = "TOTAL_TIME_INSPECTED_LONG";
   public static final String STRAT_TIME_INSPECTED_LONG = "STRAT_TIME_INSPECTED_LONG";
   public static final String END_TIME_INSPECTED_LONG = "END_TIME_INSPECTED_LONG";
   
   public static final String DISTRIBUTION_PER_HOUR_DATA = "AVARAGE_PER_HOUR_DATA";
   
   String[] filtersIds;
   FilterCollection[] filters;
   FilterAggregationResult filterResult = null;
   
   @Override
   public void init(LogAggregationConf _conf)
   {
      super.init(_conf);
      try
      {
         // This lookup is kept in a local variable; init() below uses the inherited lbm field.
         LogBrowsingManager lbm = _conf.getExternalLbm() != null ? _conf.getExternalLbm() : SiteManagment.getInstance().getLogBrowserManager(getLogId(), false, false, true);
         filtersIds = _conf.getFilters();
         filters = new FilterCollection[filtersIds.length];

         for (int i = 0; i < filtersIds.length; i++)
         {
            filters[i] = lbm.getFilterManager().getFilterCollectionById(filtersIds[i]);
            // An id with no known collection gets a collection holding a DefaultAllFilter, so the
            // arrays stay parallel and that id still collects counts.
            if (filters[i] == null)
            {
               filters[i] = new FilterCollection();
               filters[i].addFilter(new DefaultAllFilter());
            }
         }

      } catch (Exception e)
      {
         log.error("Failed to init aggregation", e);
         // On any failure both arrays are emptied, so aggregateResult and mergeResults loop over
         // nothing.
         filtersIds = new String[0];
         filters = new FilterCollection[0];
      }
   }

   @Override
   public void init()
   {
      super.init();
      if (lbm != null)
         try
         {
            lbm.getLinearDataBuilder().getLinearDataSource().goStart();
            // buildMultiFilterForAll writes into getFilterResult(), so createResult must have run
            // before this call.
            FilterCollection fc = buildMultiFilterForAll();
            lbm.getFilterManager().addFilterCollection(fc);
         } catch (Exception e)
         {
            log.error("Failed to init log browsing manager in filter aggregator", e);
         }
   }

   public void aggregateResult(Record record, AggregationInfo info)
   {
      boolean recordAccepted = false;
      // Every accepting filter gets its count raised; e.g. a record accepted by "errors" and by a
      // collection with id "all" raises both counts, and only the "errors" match marks the info as
      // aggregated. A non-null result from createResult is required.
      for (int t = 0; t < filtersIds.length; t++)
      {
         AggregationResultData data = getFilterResult().getResultData(filtersIds[t]);
         if (filters[t].isRecordAccepted(record))
         {
            // a match of the default "all" filter does not mark the record as aggregated
            if(filters[t].getId() != null && !filters[t].getId().equals("all"))
               recordAccepted = true;
                
            if (data == null)
            {
               FilterAggregationResult result = getFilterResult();
               data = new AggregationResultData();
               result.put(filtersIds[t], data);
            }
            updateResultDataForMatch(data, record, filtersIds[t]);
         }
      }
      if (info != null && recordAccepted)
         info.setAggregatedToFilter(true);
   }

   protected void updateResultDataForMatch(AggregationResultData data, Record record, String filterId)
   {
      Long totalCount = (Long) data.getResultParameter(TOTAL_MATCH_LONG);
      if (totalCount == null)
         totalCount = new Long(0);
      totalCount = new Long(totalCount.longValue() + 1);
      data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
   }

   /**
    * Adds the source's TOTAL_MATCH_LONG into the target, treating missing values as zero: 2 and 6
    * give 8; other parameters on either side are left untouched.
    */
   protected void appendResultData(AggregationResultData data, AggregationResultData origData)
   {
      Long totalCount = (Long) data.getResultParameter(TOTAL_MATCH_LONG);
      if (totalCount == null)
         totalCount = new Long(0);

      Long total2Count = (Long) origData.getResultParameter(TOTAL_MATCH_LONG);
      if (total2Count == null)
         total2Count = new Long(0);
      totalCount = new Long(totalCount.longValue() + total2Count.longValue());

      data.addResultParameter(TOTAL_MATCH_LONG, totalCount);
   }

   protected FilterCollection buildMultiFilterForAll()
   {
      FilterCollection fc = new FilterCollection();
      MultiFilter mf = new MultiFilter(lbm.getFilterManager());
      for (int i = 0; i < filters.length; i++)
      {
         // Seeds each id with a zero count, a zero inspected-time total and an empty per-hour map,
         // replacing any data that id held.
         mf.addFilteCollection(filtersIds[i]);
         getFilterResult().put(filtersIds[i], initResultWithParams(new AggregationResultData()));
      }
      // OR makes the combined collection accept a record that any one of the configured
      // collections accepts.
      mf.setBooleanOpAsOR();
      fc.addFilter(mf);
      return fc;
   }

   protected AggregationResultData initResultWithParams(AggregationResultData data)
   {
      data.addResultParameter(TOTAL_MATCH_LONG, new Long(0));
      data.addResultParameter(TOTAL_TIME_INSPECTED_LONG, new Long(0));
      data.addResultParameter(DISTRIBUTION_PER_HOUR_DATA, new HashMap());
      return data;
   }

   public void createResult()
   {
      filterResult = createEmptyResult();
      result = filterResult;
   }

   public FilterAggregationResult createEmptyResult()
   {
      FilterAggregationResult result = new FilterAggregationResult(getKey());

      initResultWithParams(result);
      return result;
   }

   protected void initResultWithParams(FilterAggregationResult result)
   {
   }

   public AggregationResult mergeResults(AggregationResult[] results)
   {
      // Starting from an empty result means an id appears only if some input holds data for it,
      // and only match counts are carried over; seeded parameters such as the per-hour map are
      // not.
      FilterAggregationResult result = createEmptyResult();

      for (int t = 0; t < filtersIds.length; t++)
      {
         AggregationResultData resultData = result.getResultData(filtersIds[t]);
         for (int j = 0; j < results.length; j++)
         {
            AggregationResultData data = ((FilterAggregationResult) results[j]).getResultData(filtersIds[t]);
            if (data == null)
               continue;

            if (resultData == null)
            {
               resultData = new AggregationResultData();
               result.put(filtersIds[t], resultData);
            }
            appendResultData(resultData, data);
         }
      }
      return result;
   }

   /**
    * Replaces the current result with a fresh empty one; entries seeded earlier by init() are not
    * recreated.
    */
   public void resetResult()
   {
      createResult();
   }

   public FilterAggregationResult getFilterResult()
   {
      return filterResult;
   }

   public String getKey()
   {
      return FILTERS_AGGREGATOR_TYPE;
   }

}
