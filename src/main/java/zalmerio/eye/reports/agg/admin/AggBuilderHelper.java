/*
 * Fills placeholder tokens in aggregation case names and descriptions, builds default aggregation
 * reports for a log, and copies report settings from HTTP requests into report builders. The
 * builder-level name updaters first check whether a token is present, and look up the log's
 * browsing manager only if one is. They then pass the case definition to a definition-level
 * updater, which replaces the tokens with the log, column, filter or transaction names.
 * createAggReportForLog clones a report template and adds one case builder per requested
 * aggregation, using the protected addFilter*ToAggBuilder helpers, then gives the report a name
 * not yet in use. The three update*BuilderFromRequest methods each read one group of form
 * parameters into an AbstractReportBuilder and report input problems through the ErrorModel rather
 * than by throwing.
 */
package zalmerio.eye.reports.agg.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberPermissions;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.automation.tasks.mail.MailTask;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.aggregate.admin.SimilarityAggConf;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.reports.AbstractReportBuilder;
import zalmerio.eye.reports.ReportsManager;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.scheduler.ui.SchedulerHelper;
import zalmerio.eye.security.ZalmerioSecurityManager;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.filters.SessionFilterManager;
import zalmerio.logic.reports.agg.admin.TranAggCaseBuilder;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Stateless static helpers, apart from the shared id counter below; every method is static and the
 * class holds no per-call state.
 */
public class AggBuilderHelper {
    protected static final Logger log = Logger.getLogger(AggBuilderHelper.class);

    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(LogDimsAggCaseBuilder caseBuilder)
    {
        // Passing a null manager makes the two-argument overload look the manager up by the case
        // builder's log id.
        updateAggCaseBuilderNames(caseBuilder , null);
    }
    /**
     * A caller that already holds the log's manager can pass it to skip the lookup; with null,
     * SiteManagment resolves it from caseBuilder.getLogId().
     */
    public static void updateAggCaseBuilderNames(LogDimsAggCaseBuilder caseBuilder ,LogBrowsingManager lbm)
    {
        if (caseBuilder == null)
            return ;

        String desc = caseBuilder.getCaseDef().getDesc();
        String name = caseBuilder.getCaseDef().getName();

        // The lookup only happens when a token is present. The description triggers on LOG_NAME or
        // FILTERS_NAME, while the name also triggers on COLUMNS_NAME.
        if ( (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0 )) || (name!= null  && ( name.indexOf("LOG_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0 || name.indexOf("COLUMNS_NAME") >= 0)) )
        {
            try
            {
                // An exception from the lookup or the update is not propagated. It ends the update
                // at the point where it was thrown, so the name or description may stay partly
                // unreplaced.
                lbm = (lbm != null ? lbm : SiteManagment.getInstance().getLogBrowserManager( caseBuilder.getLogId() ));

                if (lbm != null)
                {
                    // The case builder's content columns drive the COLUMNS_NAME expansion in
                    // updateAggDimsCaseBuilderNames.
                    updateAggDimsCaseBuilderNames(caseBuilder.getCaseDef(),lbm, caseBuilder.getContentCols());
                }
            }
            catch(Exception e) {}

        }
    }
    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(LogKnowledgeAggCaseBuilder caseBuilder)
    {
        // Delegates with a null manager so the manager is resolved from the case builder's log id.
        updateAggCaseBuilderNames(caseBuilder , null);
    }
    public static void updateAggCaseBuilderNames(LogKnowledgeAggCaseBuilder caseBuilder ,LogBrowsingManager lbm)
    {
        if (caseBuilder == null)
            return ;

        String desc = caseBuilder.getCaseDef().getDesc();
        String name = caseBuilder.getCaseDef().getName();

        // Only LOG_NAME is checked here, because the knowledge update replaces no other token.
        if ( (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 )) || (name!= null  && ( name.indexOf("LOG_NAME") >= 0 )) )
        {
            try
            {
                // This lookup passes true as an extra argument, unlike the dims and filter
                // variants, which call the single-argument form.
                lbm = (lbm != null ? lbm : SiteManagment.getInstance().getLogBrowserManager( caseBuilder.getLogId(), true ));

                if (lbm != null)
                {
                    updateAggKnowledgeCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
                }
            }
            catch(Exception e) {}

        }
    }
    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(LogSimilarityAggCaseBuilder caseBuilder)
    {
        // Delegates with a null manager so the manager is resolved from the case builder's log id.
        updateAggCaseBuilderNames(caseBuilder , null);
    }
    public static void updateAggCaseBuilderNames(LogSimilarityAggCaseBuilder caseBuilder ,LogBrowsingManager lbm)
    {
        if (caseBuilder == null)
            return ;

        String desc = caseBuilder.getCaseDef().getDesc();
        String name = caseBuilder.getCaseDef().getName();

        // Only LOG_NAME is checked, matching what updateAggSimilarityCaseBuilderNames replaces.
        if ( (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 )) || (name!= null  && ( name.indexOf("LOG_NAME") >= 0 )) )
        {
            try
            {
                lbm = (lbm != null ? lbm : SiteManagment.getInstance().getLogBrowserManager( caseBuilder.getLogId(), true ));

                if (lbm != null)
                {
                    updateAggSimilarityCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
                }
            }
            catch(Exception e) {}

        }
    }

    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(LogAggCaseBuilder caseBuilder)
    {
        // Delegates with a null manager so the manager is resolved from the case builder's log id.
        updateAggCaseBuilderNames(caseBuilder,null);
    }
    public static void updateAggCaseBuilderNames(LogAggCaseBuilder caseBuilder,LogBrowsingManager lbm )
    {
        if (caseBuilder == null)
            return ;

        String desc = caseBuilder.getCaseDef().getDesc();
        String name = caseBuilder.getCaseDef().getName();

        // Checks LOG_NAME and FILTERS_NAME in both the name and the description, the two tokens
        // the filter-aware updater handles.
        if ( (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0 )) || (name!= null  && ( name.indexOf("LOG_NAME") >= 0 || name.indexOf("FILTERS_NAME") >= 0 )) )
        {
            try
            {
                lbm = (lbm != null ? lbm : SiteManagment.getInstance().getLogBrowserManager( caseBuilder.getLogId() ));

                if (lbm != null)
                {
                    // The case builder's data filter ids supply the names that replace
                    // FILTERS_NAME.
                    updateAggCaseBuilderNames(caseBuilder.getCaseDef(),lbm,caseBuilder.getDataFilters());
                }
            }
            catch(Exception e) {}

        }
    }
    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggDimsCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm,int[] contextsIndexes)
    {
        // caseDef and lbm must be non-null. The name and the description are processed
        // independently with the same steps, and each is written back only if it held a token.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("COLUMNS_NAME") >= 0 ) )
        {
            // LOG_NAME is replaced first. A log name that itself contains COLUMNS_NAME would
            // therefore also be expanded by the next step.
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());

            // With a null index array the COLUMNS_NAME token is left in the text. With an empty
            // array it becomes "NONE".
            if (contextsIndexes != null && desc.indexOf("COLUMNS_NAME") >= 0 )
            {
                if ( contextsIndexes.length>0)
                {
                    // Indexes are resolved through the log's record mask. For indexes {2,5} naming
                    // columns host and status, the result is "host,status". An index with no
                    // column still adds its comma, so {2,9} with no column 9 gives "host,".
                    RecordMask mask = lbm.getRecordMask();
                    StringBuffer buffer = new StringBuffer();
                    for (int i=0;i<contextsIndexes.length ;i++ )
                    {
                        if (i>0)
                        {
                            buffer.append(",");
                        }
                        MaskColumn col = mask.getMaskColumn(contextsIndexes[i]);
                        if (col != null)
                        {
                            buffer.append(col.getName());
                        }
                    }

                    desc = ZalmerioUtil.replaceAll(desc,"COLUMNS_NAME",buffer.toString());
                }
                else
                {
                    desc = ZalmerioUtil.replaceAll(desc,"COLUMNS_NAME","NONE");
                }
            }


            caseDef.setDesc(desc);
        }

        // Same expansion as above, applied to the name so that it matches the description.
        if (name!= null && ( name.indexOf("LOG_NAME") >= 0  || name.indexOf("COLUMNS_NAME") >= 0) )
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());

            // As with the description, a null index array leaves COLUMNS_NAME untouched and an
            // empty one gives "NONE".
            if (contextsIndexes != null && name.indexOf("COLUMNS_NAME") >= 0 )
            {
                if ( contextsIndexes.length>0)
                {
                    RecordMask mask = lbm.getRecordMask();
                    StringBuffer buffer = new StringBuffer();
                    for (int i=0;i<contextsIndexes.length ;i++ )
                    {
                        if (i>0)
                        {
                            buffer.append(",");
                        }
                        MaskColumn col = mask.getMaskColumn(contextsIndexes[i]);
                        if (col != null)
                        {
                            buffer.append(col.getName());
                        }
                    }

                    name = ZalmerioUtil.replaceAll(name,"COLUMNS_NAME",buffer.toString());
                }
                else
                {
                    name = ZalmerioUtil.replaceAll(name,"COLUMNS_NAME","NONE");
                }
            }

            caseDef.setName(name);
        }
    }

    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggMultiCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm)
    {
        // Replaces only LOG_NAME in the name and the description. Each field is written back only
        // when it contained the token.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && desc.indexOf("LOG_NAME") >= 0)
        {
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
            caseDef.setDesc(desc);
        }

        if (name!= null && name.indexOf("LOG_NAME") >= 0)
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
            caseDef.setName(name);
        }

    }

    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggKnowledgeCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm)
    {
        // Same LOG_NAME-only replacement used for knowledge cases. lbm must be non-null whenever a
        // token is present.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && desc.indexOf("LOG_NAME") >= 0)
        {
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
            caseDef.setDesc(desc);
        }

        if (name!= null && name.indexOf("LOG_NAME") >= 0)
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
            caseDef.setName(name);
        }

    }

    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(LogFunctionAggCaseBuilder caseBuilder)
    {
        // Unlike the other builder variants, there is no overload taking a manager. The manager is
        // always looked up by log id.
        if (caseBuilder == null)
            return ;

        String desc = caseBuilder.getCaseDef().getDesc();
        String name = caseBuilder.getCaseDef().getName();

        if ( (desc!= null && desc.indexOf("LOG_NAME") >= 0 ) || (name!= null  && name.indexOf("LOG_NAME") >= 0) )
        {
            try
            {
                // Exceptions from the lookup or the update are not propagated, so a failure leaves
                // the tokens as they were.
                LinearBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager( caseBuilder.getLogId() );

                if (lbm != null)
                {
                    updateAggFunctionCaseBuilderNames(caseBuilder.getCaseDef(),lbm);
                }
            }
            catch(Exception e) {}
        }

    }


    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggSimilarityCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm)
    {
        // Same LOG_NAME-only replacement used for similarity cases.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && desc.indexOf("LOG_NAME") >= 0)
        {
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
            caseDef.setDesc(desc);
        }

        if (name!= null && name.indexOf("LOG_NAME") >= 0)
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
            caseDef.setName(name);
        }

    }
    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggFunctionCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm)
    {
        // Same LOG_NAME-only replacement used for function cases.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && desc.indexOf("LOG_NAME") >= 0)
        {
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());
            caseDef.setDesc(desc);
        }

        if (name!= null && name.indexOf("LOG_NAME") >= 0)
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());
            caseDef.setName(name);
        }

    }



    /**
     * Updates 'desc' and 'name' with the proper values
     */
    public static void updateAggCaseBuilderNames(AggCaseDefinition caseDef, LinearBrowsingManager lbm,String[] datafilterIds)
    {
        // Expands LOG_NAME and FILTERS_NAME for filter-summary cases. The name and the description
        // are handled the same way, each only if it contains a token.
        String desc = caseDef.getDesc();
        String name = caseDef.getName();

        if (desc!= null && ( desc.indexOf("LOG_NAME") >= 0 || desc.indexOf("FILTERS_NAME") >= 0 ) )
        {
            desc = ZalmerioUtil.replaceAll(desc,"LOG_NAME",lbm.getName());

            // With no filter manager the FILTERS_NAME token stays in the text, while LOG_NAME has
            // already been replaced.
            FilterManager fman = lbm.getFilterManager();
            if (fman != null && desc.indexOf("FILTERS_NAME") >= 0 )
            {
                // A null or empty id array replaces FILTERS_NAME with "NONE".
                if (datafilterIds != null && datafilterIds.length > 0)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i=0;i<datafilterIds.length ;i++ )
                    {
                        if (i>0)
                        {
                            buffer.append(",");
                        }
                        // Each id becomes its collection's name, joined with commas. An unknown id
                        // is written as the raw id. An empty id becomes "All log records", so {"",
                        // "f7"} with f7 named Errors gives "All log records,Errors".
                        FilterCollection fc = fman.getFilterCollectionById(datafilterIds[i]);
                        if (fc != null)
                        {
                            buffer.append(fc.getName());
                        }
                        else
                        {
                            if ( datafilterIds[i].length() == 0 )
                                buffer.append("All log records");
                            else
                                buffer.append(datafilterIds[i]);
                        }
                    }

                    desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME",buffer.toString());
                }
                else
                {
                    desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME","NONE");
                }

            }

            caseDef.setDesc(desc);
        }


        // Same filter-name expansion for the name, so that it matches the description.
        if (name!= null && ( name.indexOf("LOG_NAME") >= 0  || name.indexOf("FILTERS_NAME") >= 0) )
        {
            name = ZalmerioUtil.replaceAll(name,"LOG_NAME",lbm.getName());

            FilterManager fman = lbm.getFilterManager();
            if (fman != null && name.indexOf("FILTERS_NAME") >= 0 )
            {
                if (datafilterIds != null && datafilterIds.length > 0)
                {
                    StringBuffer buffer = new StringBuffer();
                    for (int i=0;i<datafilterIds.length ;i++ )
                    {
                        if (i>0)
                        {
                            buffer.append(",");
                        }
                        FilterCollection fc = fman.getFilterCollectionById(datafilterIds[i]);
                        if (fc != null)
                        {
                            buffer.append(fc.getName());
                        }
                        else
                        {
                            // An empty id is the same marker the Total case produces, so it reads
                            // as "All log records" here as well.
                            if ( datafilterIds[i].length() == 0 )
                                buffer.append("All log records");
                            else
                                buffer.append(datafilterIds[i]);
                        }

                    }

                    name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME",buffer.toString());
                }
                else
                {
                    name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME","NONE");
                }

            }

            caseDef.setName(name);
        }
    }


    public static AggReportBuilder createAggReportForLog(String reportTemplateId,LinearBrowsingManager lbm,boolean addTotal,boolean addFilters,int colIndex,boolean addKnowledge)
    {
        // Defaults addSimilarity to false.
        return createAggReportForLog(reportTemplateId,lbm,addTotal,addFilters,colIndex,addKnowledge,false);
    }
    public static AggReportBuilder createAggReportForLog(String reportTemplateId,LinearBrowsingManager lbm,boolean addTotal,boolean addFilters,int colIndex,boolean addKnowledge,boolean addSimilarity)
    {
        // Defaults addGroup to true, so group-by cases are added according to colIndex.
        return createAggReportForLog(reportTemplateId,lbm,addTotal,addFilters,true,colIndex,addKnowledge,addSimilarity);
    }
    /**
     * Returns null when the template id or manager is null, or when no template has that id. The
     * template must be an AggReport, since it is cast without a check.
     */
    public static AggReportBuilder createAggReportForLog(String reportTemplateId,LinearBrowsingManager lbm,boolean addTotal,boolean addFilters,boolean addGroup,int colIndex,boolean addKnowledge,boolean addSimilarity)
    {
        if ( reportTemplateId == null || lbm == null)
            return null;

        ReportsManager reportMgr = ReportsManager.getInstance();
        AggReport report = (AggReport)reportMgr.getReportTemplateById(reportTemplateId);
        if (report == null) return null;

        // The default name is the log name plus " Aggregation". A single-column group later
        // changes it to include the column name.
        String name = lbm.getName() + " Aggregation";

        AggReportBuilder builder = new AggReportBuilder(report);

        // The Total case uses a null filter, which addFilterToAggBuilder turns into a case over
        // every record.
        if (addTotal)
        {
            addFilterToAggBuilder(builder,lbm,null);
        }

        if (addFilters)
        {
            // Adds one filter-summary case per filter collection of the log, in list order.
            List list = lbm.getFilterManager().getFilterCollections();

            for (int i=0;i<list.size();i++)
            {
                FilterCollection filter = (FilterCollection)list.get(i);
                addFilterToAggBuilder(builder,lbm,filter);
            }
        }

        // Only columns of these three mask types get a group-by case when every column is
        // considered.
        HashSet aggTypes= new HashSet();
        aggTypes.add("choice");
        aggTypes.add("priority");
        aggTypes.add("ip");

        RecordMask mask = lbm.getRecordMask();

        HashSet includeColumns = null;
        HashSet excludeColumns = null;

        // includeColumns stays null unless a single column is chosen. The similarity configuration
        // then receives null for it.
        if (addGroup)
        {
            // colIndex -1 means every column whose type is in aggTypes. Any other value groups
            // only that one column, whatever its type.
            if (colIndex == -1)
            {
                for (int i=0;i<mask.getCulomnsNumber();i++)
                {
                    MaskColumn colMask = mask.getMaskColumn(i);
                    if (aggTypes.contains(colMask.getType()))
                    {
                        addFilterDimToAggBuilder(builder,lbm,colMask,i);
                    }
                }
            }
            else
            {
                includeColumns = new HashSet();

                // A missing column adds no group-by case and keeps the default report name.
                MaskColumn colMask = mask.getMaskColumn(colIndex);
                if (colMask != null)
                {
                    // The column joins the similarity set only when it is marked for similarity
                    // use.
                    if (colMask.isUseInSimilarity()){
                        includeColumns.add( new Integer(colIndex));
                    }

                    addFilterDimToAggBuilder(builder,lbm,colMask,colIndex);
                    name = lbm.getName() + " " + colMask.getName() + " Aggregation";
                }

                // With a single column and an empty include set, similarity is turned off, so a
                // "Unique Messages" case is never built without a column.
                if (addSimilarity && includeColumns.isEmpty())
                    addSimilarity = false;
            }
        }

        // Knowledge is added only when requested and when the site's knowledge is valid, so a
        // caller's true can still produce no knowledge case.
        if (addKnowledge && SiteManagment.getInstance().getZalmerioManagment().isKnowledgeValid() )
        {
            addFilterKnowledgeToAggBuilder(builder,lbm);
        }


        if (addSimilarity)
        {
            addFilterSimilarityToAggBuilder(builder,lbm,includeColumns,excludeColumns);
        }


        {
            int count=1;
            String tmpName = name;
            // Appends " [n]" until the name is unused. For "Web Aggregation", when that name and
            // "[1]" already exist, the loop yields "Web Aggregation [2]".
            while (reportMgr.getReportByName(tmpName,true)!= null)
            {
                tmpName = name +" [" + count +"]";
                count++;
            }

            builder.setName(tmpName);
        }

        return builder;
    }

    /**
     * A null filter builds the "Total" case, and a non-null one builds a case named after that
     * filter. Both are added to builder as logAgg cases.
     */
    protected static void addFilterToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm, FilterCollection filter)
    {
        LogAggCaseBuilder caseBuilder = new LogAggCaseBuilder();
        AggCaseDefinition caseDef = new AggCaseDefinition();

        if (filter != null)
        {
            caseDef.setName(filter.getName());
            caseDef.setDesc(lbm.getName() + " [" +filter.getName()+"]");
        }
        else
        {
            caseDef.setName("Total");
            caseDef.setDesc(lbm.getName() + " Total");
        }

        // The type string is what getCaseTypeName maps to "Filters Summary".
        caseDef.setType("logAgg");
        caseBuilder.setCaseDef(caseDef);

        caseBuilder.setLogId(lbm.getId());

        //build config
        LogAggregationConf conf =  new LogAggregationConf();
        conf.setLogId(caseBuilder.getLogId());

        //set rule
        conf.setTotal(true);
        // Only the total is enabled; the day, hour and minute flags are off.
        conf.setDayDis(false);
        conf.setHourDis(false);
        conf.setMinDis(false);

        // The Total case gets an empty id array. The guard below then skips setDataFilters on the
        // configuration, while the case builder still receives the empty array.
        String[] datafilterIds = (filter== null?new String[0]:new String[]{filter.getId()});

        if (datafilterIds != null && datafilterIds.length>0){
            conf.setDataFilters(datafilterIds);
        }
        // Both setFilters overloads are called, first with a one-element array and then with true,
        // and the other builders repeat this pair.
        conf.setFilters(new String[]{""});
        conf.setFilters(true);

        caseBuilder.setAggConf(conf);
        // The same id array later drives the FILTERS_NAME expansion in the filter-aware name
        // updater.
        caseBuilder.setDataFilters(datafilterIds);

        // No status rule is attached. The other default builders do the same.
        caseBuilder.setStatusRule(null);


        //add it
        builder.addReportTypeBuilder(caseBuilder);
    }

    /**
     * Builds a "Group by [column]" case that aggregates the single content column at index. The
     * description is left empty, so no description token is expanded.
     */
    protected static void addFilterDimToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm, MaskColumn colMask,int index)
    {
        LogDimsAggCaseBuilder caseBuilder = new LogDimsAggCaseBuilder();
        AggCaseDefinition caseDef = new AggCaseDefinition();

        caseDef.setName("Group by ["+colMask.getName() +"]");
        caseDef.setDesc("");

        caseDef.setType("logDimsAgg");
        caseBuilder.setCaseDef(caseDef);

        caseBuilder.setLogId(lbm.getId());
        // The display limit comes from the reports.agg.resultsToDisplay property, 100 when unset.
        // A negative value such as -1 adds no display rule, while 0 or more sets that limit.
        int aggResultsToDisplay = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("reports.agg.resultsToDisplay",100);
        if (aggResultsToDisplay>=0)
        {
            AggCaseDisplayRule rule = new AggCaseDisplayRule();
            rule.setResultsToDisplay(aggResultsToDisplay);

            caseBuilder.setDisplayRule(rule);
        }
        //build config
        LogAggregationConf conf =  new LogAggregationConf();
        conf.setLogId(caseBuilder.getLogId());

        //set rule
        conf.setTotal(true);
        conf.setDayDis(false);
        conf.setHourDis(false);
        conf.setMinDis(false);
        // No data filters apply, so the group covers all records.
        conf.setDataFilters(new String[0]);
        // The same single index is set on both the configuration and the case builder. The
        // builder's copy feeds the COLUMNS_NAME expansion.
        conf.setContentIndexToAgg(new int[]{index});

        conf.setFilters(new String[]{""});
        conf.setFilters(true);

        caseBuilder.setAggConf(conf);
        caseBuilder.setDataFilters(new String[0]);
        caseBuilder.setContentCols(new int[]{index});

        caseBuilder.setStatusRule(null);


        //add it
        builder.addReportTypeBuilder(caseBuilder);
    }
    /**
     * Adds a "Content Analysis" case with a default knowledge configuration, covering all records.
     */
    protected static void addFilterKnowledgeToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm)
    {
        LogKnowledgeAggCaseBuilder caseBuilder = new LogKnowledgeAggCaseBuilder();
        AggCaseDefinition caseDef = new AggCaseDefinition();

        caseDef.setName("Content Analysis");
        caseDef.setDesc("");

        caseDef.setType("logKnowledgeAgg");
        caseBuilder.setCaseDef(caseDef);

        caseBuilder.setLogId(lbm.getId());

        KnowledgeAggConf knowAggConf = new KnowledgeAggConf();

        //build config
        LogAggregationConf conf =  new LogAggregationConf();
        conf.setLogId(caseBuilder.getLogId());

        //set rule
        conf.setTotal(true);
        conf.setDayDis(false);
        conf.setHourDis(false);
        conf.setMinDis(false);
        conf.setDataFilters(new String[0]);

        conf.setFilters(new String[]{""});
        conf.setFilters(true);
        // The knowledge configuration is attached and its flag is set, both on the same
        // aggregation configuration.
        conf.setKnowledgeConf(knowAggConf);
        conf.setKnowledge(true);

        caseBuilder.setAggConf(conf);
        caseBuilder.setDataFilters(new String[0]);


        caseBuilder.setStatusRule(null);


        //add it
        builder.addReportTypeBuilder(caseBuilder);
    }
    /**
     * Adds a "Unique Messages" case. includeColumns may be null or a set of Integer column
     * indexes, and createAggReportForLog passes null for excludeColumns.
     */
    protected static void addFilterSimilarityToAggBuilder(AggReportBuilder builder,LinearBrowsingManager lbm,HashSet includeColumns,HashSet excludeColumns)
    {
        LogSimilarityAggCaseBuilder caseBuilder = new LogSimilarityAggCaseBuilder();
        AggCaseDefinition caseDef = new AggCaseDefinition();

        caseDef.setName("Unique Messages");
        caseDef.setDesc("");

        caseDef.setType("logSimilarityAgg");
        caseBuilder.setCaseDef(caseDef);

        caseBuilder.setLogId(lbm.getId());


        SimilarityAggConf simAggConf = new SimilarityAggConf();
        simAggConf.setIncludeColumns(includeColumns);
        simAggConf.setExcludeColumns(excludeColumns);
        // Records are compared with a fixed threshold of 0.8 for this default case.
        simAggConf.setThreshold(0.8);

        //build config
        LogAggregationConf conf =  new LogAggregationConf();
        conf.setLogId(caseBuilder.getLogId());

        //set rule
        conf.setTotal(true);
        conf.setDayDis(false);
        conf.setHourDis(false);
        conf.setMinDis(false);
        conf.setDataFilters(new String[0]);

        conf.setFilters(new String[]{""});
        conf.setFilters(true);
        // As with knowledge, the similarity configuration and its flag are both set on the
        // aggregation configuration.
        conf.setSimilarityConf(simAggConf);
        conf.setSimilarity(true);

        caseBuilder.setAggConf(conf);
        caseBuilder.setDataFilters(new String[0]);


        caseBuilder.setStatusRule(null);


        //add it
        builder.addReportTypeBuilder(caseBuilder);
    }




    /**
     * Maps a case type to its display label, ignoring case, so "LOGAGG" also gives "Filters
     * Summary". type must not be null.
     */
    public static String getCaseTypeName(String type)
    {
        if ( type.equalsIgnoreCase("logAgg"))
            return "Filters Summary";

        if ( type.equalsIgnoreCase("logDimsAgg"))
            return "Group by Columns";

        if ( type.equalsIgnoreCase("logKnowledgeAgg"))
            return "Content Analysis";

        if ( type.equalsIgnoreCase("logFunctionAgg"))
            return "Custom";

        if ( type.equalsIgnoreCase("logSimilarityAgg"))
            return "Unique Messages";

        if ( type.equalsIgnoreCase("tranAgg"))
            return "Transaction Filter";

        if ( type.equalsIgnoreCase("tranFunctionAgg"))
            return "Transaction Computation";


        // An unknown type is returned unchanged as its own label.
        return type;
    }

    /**
     * Shared by every caller in the process. It only grows, and createCaseBuilderId reads and
     * increments it.
     */
    static public long counter=0;
    /**
     * The id is the current time in milliseconds, "_", and the counter, for example "<millis>_0"
     * and then "<millis>_1". The lock makes concurrent calls get distinct counter values even
     * within the same millisecond.
     */
    static public synchronized String createCaseBuilderId(AggCaseDefinition def)
    {
        return String.valueOf(System.currentTimeMillis()) + "_" + (counter++);
    }

    /**
     * Reads the name, description, display, retention and user-input fields. Problems are added to
     * errmodel and processing continues, so the builder is updated even when errors were recorded.
     */
    public static void updateBasicBuilderFromRequest (AbstractReportBuilder builder,HttpServletRequest request,ErrorModel errmodel,boolean doGenerate)
    {
        String reportName = request.getParameter("reportName");
        // The special-character check runs in both modes, even though the name is stored only when
        // doGenerate is false.
        if (WebUtil.isContainSpecialCharecter(reportName))
        {
            errmodel.addError("The following charecters are prohibited in the name field: " + WebUtil.doHTMLEncoding( WebUtil.getSpecialCharectersList()));
            errmodel.addErrorParam("reportName");
        }


        String reportDesc = request.getParameter("reportDesc");

        String dataDisStr = request.getParameter("dataDis");
        // Defaults to 1. A missing or non-numeric dataDis keeps that value without adding an
        // error.
        int dataDis = 1;

        if (dataDisStr != null && dataDisStr.length()>0)
        {
            try
            {
                dataDis = Integer.parseInt(dataDisStr);
            }
            catch (Exception e)
            {
            }
        }

        // The interval string is stored as received, null when the parameter is absent, even if it
        // failed the check below.
        String resultsDeletionIntervalStr = "";
        int resultsDeletionIntervalUnit = -1;

        resultsDeletionIntervalStr = request.getParameter("resultsDeletionInterval");

        if (resultsDeletionIntervalStr != null && resultsDeletionIntervalStr.length()>0)
        {
            String resultsDeletionIntervalUnitStr = request.getParameter("resultsDeletionIntervalUnit");
            if (resultsDeletionIntervalStr.length()>0)
            {
                try
                {
                    // The parsed value is only validated and not kept. Zero, a negative number or
                    // non-numeric text each add the same error.
                    int resultsDeletionInterval = Integer.parseInt(resultsDeletionIntervalStr);
                    if(resultsDeletionInterval<=0)
                        errmodel.addError("Results deletion value should be a number greater than 0");
                }
                catch(Exception e)
                {
                    errmodel.addError("Results deletion value should be a number greater than 0");
                }
                try
                {
                    // The unit is -1 when its parameter is missing or not a number. It stays -1
                    // when no interval was given at all.
                    resultsDeletionIntervalUnit = Integer.parseInt(resultsDeletionIntervalUnitStr);
                }
                catch(Exception e)
                {
                    resultsDeletionIntervalUnit = -1;
                }
            }
        }

        String needsUserInputStr = request.getParameter("needsUserInput");
        // Only the exact string "true" enables user input; "TRUE" or "on" do not.
        boolean needsUserInput = needsUserInputStr != null && needsUserInputStr.equals("true");

        // Stays 0 in generate mode, or when ruleType is absent or unparsable. An unparsable value
        // also adds an error.
        int ruleType = 0;
        if (! doGenerate)
        {
            // A name is required only when saving. A blank or all-space name adds an error.
            if (reportName==null || reportName.trim().equals(""))
            {
                errmodel.addError("No Report name was supplied.");
            }


            String ruleTypeStr = request.getParameter("ruleType");

            if (ruleTypeStr != null && ruleTypeStr.length()>0 )
            {
                try
                {
                    ruleType = Integer.parseInt(ruleTypeStr);
                }
                catch (Exception e)
                {
                    errmodel.addError("Invalid status rule type. Please try again");
                }
            }

        }

        // In generate mode the name, description and rule type of the builder are left as they
        // were.
        if (! doGenerate)
        {
            builder.setName(reportName);
            builder.setDescription(reportDesc);
            builder.setStatusRuleType(ruleType);
        }

        builder.setDataDis(dataDis);
        builder.setResultsDeletionInterval( resultsDeletionIntervalStr);
        builder.setResultsDeletionIntervalUnit( resultsDeletionIntervalUnit);

        builder.setNeedsUserInput(needsUserInput);
    }

    /**
     * The whole method runs inside one try. Any exception is logged and reported through errmodel,
     * but a schedule set before the failure stays on the builder.
     */
    public static void updateSchedBuilderFromRequest (AbstractReportBuilder builder,HttpServletRequest request,ErrorModel errmodel,boolean doGenerate)
    {
        try
        {
            String trigType = request.getParameter("trigTypeReportSched");
            // No trigger type means no schedule, and the builder's schedule is cleared to null.
            XpoScheduledOperation opSched = ((trigType == null || trigType.length() == 0) ? null: SchedulerHelper.getReportScheduledOperation(request,"ReportSched",errmodel));
            builder.setSchedOp(opSched);


            {
                String mailFrom = request.getParameter("mailFrom");
                String mailTo = request.getParameter("mailTo");
                String mailSubject = request.getParameter("mailSubject");

                ArrayList tasks = new ArrayList();
                // At most one mail task is built, and only when a recipient is given. Otherwise an
                // empty list replaces the builder's tasks.
                if (mailTo != null && mailTo.length()>0)
                {
                    MailTask task = new MailTask();
                    // The value "CUSTOM" switches to the free-text fromCustom field. If that is
                    // empty, "systemAddress" is used.
                    if (mailFrom != null && mailFrom.equals("CUSTOM"))
                    {
                        mailFrom = request.getParameter("fromCustom");
                    }
                    if (mailFrom == null || mailFrom.length()==0 )
                    {
                        mailFrom="systemAddress";
                    }
                    task.setFromId(mailFrom);


                    task.setToId(mailTo);

                    // Same "CUSTOM" rule for the subject, which falls back to "[REPORT_NAME]" when
                    // empty.
                    if (mailSubject != null && mailSubject.equals("CUSTOM"))
                    {
                        mailSubject = request.getParameter("subjectCustom");
                    }
                    if (mailSubject == null || mailSubject.length()==0 )
                    {
                        mailSubject="[REPORT_NAME]";
                    }
                    task.setSubject(mailSubject);

                    tasks.add(task);
                }

                // Always sets the list, so an earlier task list on the builder is replaced rather
                // than extended.
                builder.setTasks(tasks);
            }

        }
        catch(Exception e)
        {
            log.error("Invalid scheduler rule",e);
            errmodel.addError("Invalid scheduler rule. Please make sure the scheduler rule is valid and try again");
        }
    }

    /**
     * Does nothing when security is disabled, which leaves the builder's permissions untouched.
     * doGenerate does not affect this method.
     */
    public static void updateSecurityBuilderFromRequest (AbstractReportBuilder builder,HttpServletRequest request,ErrorModel errmodel,boolean doGenerate)
    {
        if (ZalmerioSecurityManager.getInstance().isEnabled())
        {
            //permissions
            {
                String permissionsPolicy = request.getParameter("memberPolicy");
                // Only the "current" policy builds explicit permissions. Any other or missing
                // policy clears them to null.
                if (permissionsPolicy != null && permissionsPolicy.equals("current"))
                {
                    ModuleMemberPermissions permissions = null;
                    permissions = new ModuleMemberPermissions();
                    {
                        // A list with no selected members is not set, so the permissions object
                        // keeps whatever default it was created with for that list.
                        String[] editNames = request.getParameterValues("selectedEditMembersList");
                        if (editNames != null && editNames.length>0)
                        {
                            permissions.setEditMembers((Collection)Arrays.asList(editNames));
                        }
                    }
                    {
                        String[] viewNames = request.getParameterValues("selectedViewMembersList");
                        if (viewNames != null && viewNames.length>0)
                        {
                            permissions.setViewMembers((Collection)Arrays.asList(viewNames));
                        }
                    }
                    builder.setPermissions(permissions);
                }
                else
                {
                    builder.setPermissions(null);
                }
            }
        }
    }


    /**
     * caseBuilder must be non-null. The description and the name are expanded in separate passes,
     * each fetching the transaction paradigm again and each stopped by its own exception handler.
     */
    public static void updateAggCaseBuilderNames(TranAggCaseBuilder caseBuilder , String[] datafilterIds)
    {
        String desc = caseBuilder.getCaseDef().getDesc();

        // The description pass runs only if the description contains TRANSACTION_NAME or
        // FILTERS_NAME. If the paradigm is not found, the description is left unchanged.
        if (desc != null && (desc.indexOf("TRANSACTION_NAME") >=0 || desc.indexOf("FILTERS_NAME")>=0) )
        {
            try
            {
                TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(caseBuilder.getTransactionParaigmId());
                if (tran != null)
                {
                    desc = ZalmerioUtil.replaceAll(desc,"TRANSACTION_NAME",tran.getName());

                    // This pass builds its filter manager with an extra true argument, while the
                    // name pass below uses the single-argument constructor.
                    SessionFilterManager sdfmgr = new SessionFilterManager(tran.getId(),true);
                    if (sdfmgr != null && desc.indexOf("FILTERS_NAME") >= 0 )
                    {
                        if (datafilterIds != null && datafilterIds.length > 0)
                        {
                            StringBuffer buffer = new StringBuffer();
                            for (int i=0;i<datafilterIds.length ;i++ )
                            {
                                if (i>0)
                                {
                                    buffer.append(",");
                                }
                                FilterCollection fc = sdfmgr.getFilterCollectionById(datafilterIds[i]);
                                if (fc != null)
                                {
                                    buffer.append(fc.getName());
                                }
                                else
                                {
                                    // In the description an unknown id is written raw. The name
                                    // pass instead maps empty ids and "allRecords" to "All
                                    // transactions".
                                    buffer.append(datafilterIds[i]);
                                }
                            }

                            desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME",buffer.toString());
                        }
                        else
                        {
                            // A null or empty id array gives "NONE", as in the log-based updater.
                            desc = ZalmerioUtil.replaceAll(desc,"FILTERS_NAME","NONE");
                        }

                    }

                    caseBuilder.getCaseDef().setDesc(desc);
                }
            }
            catch(Exception e) {}

        }

        // The name is read only after the description pass, so both passes work from the same case
        // definition.
        String name = caseBuilder.getCaseDef().getName();
        if (name != null && ( name.indexOf("TRANSACTION_NAME") >=0 || name.indexOf("FILTERS_NAME")>=0 ) )
        {
            try
            {
                TransactionParadigm tran = BrainConfigurationRepository.getRepository().getTransactionParadigmById(caseBuilder.getTransactionParaigmId());
                if (tran != null)
                {
                    name = ZalmerioUtil.replaceAll(name,"TRANSACTION_NAME",tran.getName());

                    SessionFilterManager sdfmgr = new SessionFilterManager(tran.getId());
                    if (sdfmgr != null && name.indexOf("FILTERS_NAME") >= 0 )
                    {
                        if (datafilterIds != null && datafilterIds.length > 0)
                        {
                            StringBuffer buffer = new StringBuffer();
                            for (int i=0;i<datafilterIds.length ;i++ )
                            {
                                if (i>0)
                                {
                                    buffer.append(",");
                                }
                                FilterCollection fc = sdfmgr.getFilterCollectionById(datafilterIds[i]);
                                if (fc != null)
                                {
                                    buffer.append(fc.getName());
                                }
                                else
                                {
                                    // For ids {"allRecords", "t3"} with t3 named Slow, the name
                                    // gets "All transactions,Slow".
                                    if ( datafilterIds[i].length() == 0 || datafilterIds[i].equals("allRecords"))
                                        buffer.append("All transactions");
                                    else
                                        buffer.append(datafilterIds[i]);
                                }
                            }

                            name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME",buffer.toString());
                        }
                        else
                        {
                            name = ZalmerioUtil.replaceAll(name,"FILTERS_NAME","NONE");
                        }

                    }

                    caseBuilder.getCaseDef().setName(name);
                }
            }
            catch(Exception e) {}
        }
    }
}
