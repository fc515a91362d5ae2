/*
 * Serves an events-list widget built on a search query. createWidgetDataHandlerRequest copies the
 * query, a view type (default "events"), column names, a record cap and the time filter into a
 * handler request. createWidgetUIData runs the stored query unchanged, with forward set false,
 * through the inherited generateWidgetUIData. populateResultLinks then gives each returned event a
 * JavaScript link that opens it in the log viewer with that log's query and the filter's date
 * range. The stored view type later picks the response type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

/*
 * search result for events widget
 */
public class SearchResultEventsWidgetDataHandler extends SearchWidgetDataHandler {
    /**
     * Key for the view type. It is read from the widget request, copied into the handler request,
     * and read back by getWidgetDataResponseType.
     */
    public static final String PARAM_XPLG_VIEW_TYPE = "xplg_viewType";

    public static final String DEFAULT_VIEW_TYPE = "events"; //$NON-NLS-1$

    public SearchResultEventsWidgetDataHandler() {
    }

    /**
     * The steps run in a fixed order. When updateSearchQuery returns false, the request goes back
     * with only the basic settings, without view type, columns, record cap or time filter.
     */
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // search query
        if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
            // The early return leaves PARAM_XPLG_VIEW_TYPE unset, so getWidgetDataResponseType
            // then receives null for such a request.
            return widgetDataHandlerRequest;
        }

        String xplgViewType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_TYPE);
        // Both null and empty fall back to "events", so a fully built request always carries a
        // non-empty view type.
        if ((xplgViewType == null) || (xplgViewType.length() == 0)) {
            xplgViewType = DEFAULT_VIEW_TYPE;
        }
        widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_TYPE, xplgViewType, false);

        updateColumnNames(widgetDataRequest, widgetDataHandlerRequest);

        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);

        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);

        return widgetDataHandlerRequest;
    }

    /**
     * Unlike the over-time and table handlers, no summary or grouping clauses are appended; events
     * come from the raw query text.
     */
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        GenerateSearchUIDataQuery query = new GenerateSearchUIDataQuery();
        query.searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
        query.forward = false;

        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }

    /**
     * Acts only on a non-error UISearchDataResult; any other result is returned untouched, without
     * even a general link. Events with a record result each get a one-icon link, and the general
     * link is set afterwards even when there are no events.
     */
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
        if (!(uiDataResult instanceof UISearchDataResult) || uiDataResult.isError()) {
            return;
        }

        UISearchDataResult uiSearchDataResult = (UISearchDataResult) uiDataResult;
        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");

        DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();

        // Both dates stay null without a time filter, so the link then passes empty strings for
        // the range.
        Date minDate = null;
        Date maxDate = null;

        if (dateFilter != null) {
            minDate = dateFilter.getMinDate();
            maxDate = dateFilter.getMaxDate();
        }

        List searchResultEvents = uiSearchDataResult.getSearchResultEvents();
        if ((searchResultEvents != null) && (searchResultEvents.size() > 0)) {

            // These strings, not the Date objects, are what the link carries; a missing bound
            // stays "".
            String minDateString = ""; //$NON-NLS-1$
            String maxDateString = ""; //$NON-NLS-1$

            if (dateFilter != null) {
                if (minDate != null) {
                    // The full formatted string from DateUtil is the value put into the link.
                    minDateString = DateUtil.transformDateToString(minDate);
                    int minIndex = minDateString.indexOf(" "); //$NON-NLS-1$
                    String minTimeString = minDateString.substring(minIndex + 1);
                    if (minTimeString.indexOf(":") != minTimeString.lastIndexOf(":")) { //$NON-NLS-1$ //$NON-NLS-2$
                        minTimeString = minTimeString.substring(0, minTimeString.lastIndexOf(":")); //$NON-NLS-1$
                    }
                }

                if (maxDate != null) {
                    maxDateString = DateUtil.transformDateToString(maxDate);
                    int maxIndex = maxDateString.indexOf(" "); //$NON-NLS-1$
                    String maxTimeString = maxDateString.substring(maxIndex + 1);
                    if (maxTimeString.indexOf(":") != maxTimeString.lastIndexOf(":")) { //$NON-NLS-1$ //$NON-NLS-2$
                        maxTimeString = maxTimeString.substring(0, maxTimeString.lastIndexOf(":")); //$NON-NLS-1$
                    }
                }
            }

            SearchDataModelRecordEvent event = null;
            DataReference dataReference = null;
            SearchResultRecord searchResultRecord = null;

            // The parse response is looked up once before the loop: first from the request's ext
            // data, otherwise through addRequestExtData.
            SearchQueryParseResponse searchQueryParseResponse = (SearchQueryParseResponse) widgetDataHandlerRequest.getExtData("SearchQueryParseResponse");
            if (searchQueryParseResponse == null) {
                searchQueryParseResponse = addRequestExtData(widgetDataHandlerRequest, searchQuery);
            }

            for (int i = 0; i < searchResultEvents.size(); i++) {
                // The cast assumes every element is a SearchDataModelRecordEvent; any other
                // element type throws ClassCastException.
                event = (SearchDataModelRecordEvent) searchResultEvents.get(i);

                searchResultRecord = event.getRecResult();

                // Events without a record result get no link and keep whatever wrapper they
                // already had.
                if (searchResultRecord == null) {
                    continue;
                }

                int numberOfLinks = 1;
                String links[] = new String[numberOfLinks];
                String tooltips[] = new String[numberOfLinks];
                String imagePaths[] = new String[numberOfLinks];

                String logId = event.getRecResult().getLogId();

                String searchStr = ""; //$NON-NLS-1$

                // When no parse response exists, searchStr stays "" rather than the raw query.
                // Only a null from getSearchQuery falls back to the full query.
                if (searchQueryParseResponse != null) {
                    searchStr = getSearchQuery(searchQueryParseResponse, logId);
                }

                if (searchStr == null) {
                    searchStr = searchQuery;
                }

                String searchStringForJavaScript = toJavaScriptString(searchStr);

                dataReference = event.getRecResult().getDataReference();

                // String.valueOf turns a null log id into the text "null" rather than failing.
                String logIdForJavaScript = toJavaScriptString(String.valueOf(logId));
                // A missing data reference passes an empty key.
                String dataReferenceKeyForJavaScript = toJavaScriptString(dataReference != null ? String.valueOf(dataReference.getKey()) : ""); //$NON-NLS-1$

                // Every value placed inside single quotes passes through toJavaScriptString, so a
                // quote or line break in it is escaped instead of ending the literal. Arguments:
                // base directory placeholder, log id, query, 'true', null, false, data reference
                // key, then the min and max date strings.
                links[0] = "javascript:openLogFromSearch('[BASE_DIRECTORY]','" + logIdForJavaScript + "', '" + searchStringForJavaScript //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + "', 'true', null, false, '" + dataReferenceKeyForJavaScript + "', '" + toJavaScriptString(minDateString) + "', '" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        + toJavaScriptString(maxDateString) + "')"; //$NON-NLS-1$
                tooltips[0] = "View in Log Viewer"; //$NON-NLS-1$
                imagePaths[0] = "[BASE_DIRECTORY]images/widgets/dashboard/gadget/tableRowZoom.gif";

                GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, tooltips, imagePaths);
                linkWrapper.setTarget("");

                event.setLinkWrapper(linkWrapper);
            }
        }

        // Runs for every non-error search result, including one with a null or empty event list.
        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
        uiDataResult.setGeneralLinkWrapper(linkWrapper);
    }

    /**
     * HTML-encodes first, then escapes backslashes before quotes. If the order were reversed, the
     * backslash added for a quote would itself be doubled and the quote would end the literal. If
     * the HTML step leaves them alone, a'b\c becomes a\'b\\c. CR and LF then become the
     * two-character sequences \r and \n.
     */
    private static String toJavaScriptString(String value) {
        String result = ZalmerioUtil.updateAsHtmlString(value);
        result = ZalmerioUtil.replaceAll(result, "\\", "\\\\"); //$NON-NLS-1$ //$NON-NLS-2$
        result = ZalmerioUtil.replaceAll(result, "'", "\\'"); //$NON-NLS-1$ //$NON-NLS-2$
        result = ZalmerioUtil.replaceAll(result, "\r", "\\r"); //$NON-NLS-1$ //$NON-NLS-2$
        result = ZalmerioUtil.replaceAll(result, "\n", "\\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return result;
    }

    /**
     * Maps the view type stored at request creation through the inherited
     * getWidgetDataResponseTypeByViewType.
     */
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String viewType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_TYPE);
        return getWidgetDataResponseTypeByViewType(viewType);
    }

    /**
     * A list is created only when the parent returned null and the query check has messages, so
     * the result is still null when neither reports anything.
     */
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        List instantMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);

        // search query
        List ls1 = validateSearchQuery(widgetDataHandlerRequest);
        if ((ls1 != null) && (ls1.size() > 0)) {
            if (instantMessages == null) {
                instantMessages = new ArrayList();
            }
            instantMessages.addAll(ls1);
        }

        return instantMessages;
    }
}
