/*
 * Holds one user's log search: the query text, its options and, after a run, the merged results
 * and the elapsed time. A caller sets the query and options, may call updateSourcesToQueries to
 * split the query per log source and record parse errors, then calls doSearch. doSearch picks the
 * log ids to search, runs doLocalSearch for this machine and doRemoteSearch for each other host,
 * and adds every result set into one collection. updateSearchTerm, with splitSearchString,
 * addOutsideTerm and addTerm, rewrites the query text into the searcher's syntax by splitting it
 * on or/and connectors around parenthesized groups.
 */
package zalmerio.eye.site;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.cloud.CloudMgr;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.SearchResults;
import zalmerio.eye.data.index.adapters.SearchAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.menu.MenuData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

public class UserSearch {

private static final Logger log = Logger.getLogger(UserSearch.class);

private static final String DEF_ENCODING = "UTF-8";

/**
 * Set by the constructor to the creation time in milliseconds, as a string, so two instances
 * created in the same millisecond get the same id.
 */
private String id;

private String name;

/**
 * The query that is run; updateSearchTerm overwrites it with the searcher's formatted form, while
 * orgSearchString keeps the text as the user typed it.
 */
private String searchString;

private SearchTerm dateSearch;

private boolean isRegExp = false;

/**
 * Starts as an empty result set so getResults is non-null before any search; doSearch replaces it
 * on every call.
 */
private SearchResults results = new SearchResults();

private SearchAdapter searcher;

/**
 * Elapsed time of the last doSearch, in seconds.
 */
private float searchTime;

private boolean onlyIndexed = false;

private String[] logs;

private String[] modules;

private boolean findAllWords = false;

protected MenuData menudata = null;

protected UserContext userContext;

/**
 * Null or empty means search only this machine; otherwise each entry is either "localhost" or the
 * id of a cloud node to query remotely.
 */
protected String[] hosts;

protected boolean matchWholeWordsOnly = true;

protected String enc = DEF_ENCODING;

protected String orgSearchString;

/**
 * With no setter here it stays true, so doLocalSearch uses LogsSearcher unless a subclass changes
 * it.
 */
protected boolean useMultipleThreads = true;

protected boolean quickGroupByLogs = true;

protected int searchMode = 0;

protected boolean useQueryFilterParser = false;

/**
 * Maps a log id to the query for that log; filled only by updateSourcesToQueries when the query
 * filter parser is enabled.
 */
protected HashMap sourcesToQueries = null;

/**
 * Query for log sources that have no entry of their own in sourcesToQueries; when set,
 * doLocalSearch runs it instead of searchString.
 */
protected String allQuery = null;

protected boolean ignoreSearch = false;

protected String errorTitle = null;

/**
 * Any non-null value makes doSearch return empty results without searching.
 */
protected String errorMessage = null;

protected String errorQuery = null;


public UserSearch() {
    id = String.valueOf(System.currentTimeMillis());
}

/**
 * @return Returns the id.
 */
public String getId() {
    return id;
}

/**
 * @param id
 *                The id to set.
 */
public void setId(String id) {
    this.id = id;
}

/**
 * @return Returns the name.
 */
public String getName() {
    return name;
}

/**
 * @param name
 *                The name to set.
 */
public void setName(String name) {
    this.name = name;
}

/**
 * @return Returns the searcher.
 */
public SearchAdapter getSearcher() {
    return searcher;
}

/**
 * @param searcher
 *                The searcher to set.
 */
public void setSearcher(SearchAdapter searcher) {
    this.searcher = searcher;
}

/**
 * @return Returns the searchString.
 */
public String getSearchString() {
    return searchString;
}

/**
 * @param searchTerm
 *                The searchString to set.
 */
public void setSearchString(String searchTerm) {
    this.searchString = searchTerm;
    // Keeps the original text too, because updateSearchTerm later rewrites only searchString.
    orgSearchString = searchTerm;
}

public SearchTerm getDateSearch() {
    return dateSearch;
}

public void setDateSearch(SearchTerm dateSearch) {
    this.dateSearch = dateSearch;
}

/**
 * @return Returns the isRegExp.
 */
public boolean isRegExp() {
    return isRegExp;
}

/**
 * @param isRegExp
 *                The isRegExp to set.
 */
public void setRegExp(boolean isRegExp) {
    this.isRegExp = isRegExp;
}

/**
 * @return Returns the searchTime.
 */
public float getSearchTime() {
    return searchTime;
}

/**
 * @param searchTime
 *                The searchTime to set.
 */
public void setSearchTime(float searchTime) {
    this.searchTime = searchTime;
}

/**
 * @return Returns the menu data.
 */

public MenuData getMenuData() {
    return menudata;
}

/**
 * @param men
 *                Menu data object.
 */
public void setMenuData(MenuData men) {
    menudata = men;
}

/**
 * @return Returns the logs.
 */
public String[] getLogs() {
    return logs;
}

/**
 * @param logs
 *                The logs to set.
 */
public void setLogs(String[] logs) {
    this.logs = logs;
}

/**
 * @return Returns the modules.
 */
public String[] getModules() {
    return modules;
}

/**
 * @param modules
 *                The modules to set.
 */
public void setModules(String[] modules) {
    this.modules = modules;
}

public boolean isOnlyIndexed() {
    return onlyIndexed;
}

public void setOnlyIndexed(boolean onlyIndexed) {
    this.onlyIndexed = onlyIndexed;
}

public SearchResults getResults() {
    return results;
}

public void setResults(SearchResults results) {
    this.results = results;
}

public boolean isFindAllWords() {
    return findAllWords;
}

public void setFindAllWords(boolean findAllWords) {
    this.findAllWords = findAllWords;
}

/**
 * @return Returns the userContext.
 */
public UserContext getUserContext() {
    return userContext;
}

/**
 * @param userContext
 *                The userContext to set.
 */
public void setUserContext(UserContext userContext) {
    this.userContext = userContext;
}

/**
 * @return Returns the hosts.
 */
public String[] getHosts() {
    return hosts;
}

/**
 * @param hosts
 *                The hosts to set.
 */
public void setHosts(String[] hosts) {
    this.hosts = hosts;
}

/**
 * @return Returns the matchWholeWordsOnly.
 */
public boolean isMatchWholeWordsOnly() {
    return matchWholeWordsOnly;
}

/**
 * @param matchWholeWordsOnly
 *                The matchWholeWordsOnly to set.
 */
public void setMatchWholeWordsOnly(boolean matchWholeWordsOnly) {
    this.matchWholeWordsOnly = matchWholeWordsOnly;
}

/**
 * @return Returns the orgSearchString.
 */
public String getOrgSearchString() {
    return orgSearchString;
}

/**
 * @param orgSearchString
 *                The orgSearchString to set.
 */
public void setOrgSearchString(String orgSearchString) {
    this.orgSearchString = orgSearchString;
}

public boolean isQuickGroupByLogs() {
    return quickGroupByLogs;
}

public void setQuickGroupByLogs(boolean quickGroupByLogs) {
    this.quickGroupByLogs = quickGroupByLogs;
}

public int getSearchMode() {
    return searchMode;
}

public void setSearchMode(int searchMode) {
    this.searchMode = searchMode;
}


public boolean isUseQueryFilterParser() {
    return useQueryFilterParser;
}

public void setUseQueryFilterParser(boolean useQueryFilterParser) {
    this.useQueryFilterParser = useQueryFilterParser;
}

public HashMap getSourcesToQueries() {
    return sourcesToQueries;
}

public void setSourcesToQueries(HashMap sourcesToQueries) {
    this.sourcesToQueries = sourcesToQueries;
}

public void updateSourcesToQueries() {
    // Clears earlier errors first so a failed parse from a previous query does not keep blocking
    // doSearch; the sources map and allQuery are left as they were when the parser is not used.
    this.errorTitle = null;
    this.errorMessage = null;
    this.errorQuery = null;
    if(this.searchString!=null && !this.searchString.equals("") && this.isUseQueryFilterParser()) {
        SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(this.userContext, this.searchString);
        setSourcesToQueries(response.getSourcesToQueries());
        setAllQuery(response.getAllQuery());
        this.ignoreSearch = response.isIgnoreSearch();
        this.setErrorTitle(response.getErrorTitle());
        this.setErrorMessage(response.getErrorMessage());
        this.setErrorQuery(response.getErrorQuery());
    }
}

/**
 * Returns the query for one log: the whole searchString when there is no per-source map, the log's
 * own query when it has one, and otherwise allQuery, which may be null.
 */
public String getSearchString(String logId) {
    if(this.sourcesToQueries==null) return getSearchString();

    String queryString = (String)this.sourcesToQueries.get(logId);
    if(queryString!=null) return queryString;

    return getAllQuery();
}

public String getAllQuery() {
    return allQuery;
}

public void setAllQuery(String allQuery) {
    this.allQuery = allQuery;
}

public String getErrorTitle() {
    return errorTitle;
}

public void setErrorTitle(String errorTitle) {
    this.errorTitle = errorTitle;
}

public String getErrorMessage() {
    return errorMessage;
}

public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
}

public String getErrorQuery() {
    return errorQuery;
}

public void setErrorQuery(String errorQuery) {
    this.errorQuery = errorQuery;
}

public void doSearch() {

    // Call updateSourcesToQueries before this method, because a parse error it records here stops
    // the search and yields an empty LogSearchResults.
    if(searchString == null ||
	   searchString.equals("") ||
	   ignoreSearch ||
	   errorMessage!=null) {
        results = new LogSearchResults();
        return;
    }

    String[] lbms = null;
	if (!searchString.equals("")) {
        // With a per-source map and no shared query, only the logs that have their own query are
        // searched; otherwise the selected logs are used when only indexed logs are wanted and
        // some are chosen, else all indexed log managers for the user.
        if(this.getSourcesToQueries()!=null && (this.getAllQuery()==null || this.getAllQuery().length()<=0)) {
            Set lbmIds = this.sourcesToQueries.keySet();
            lbms = (String[])lbmIds.toArray(new String[lbmIds.size()]);
        } else {
            if (onlyIndexed && logs != null && logs.length > 0)
        			lbms = logs;
            else
                lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(userContext);
        }
	}

    long start = System.currentTimeMillis();
    LogSearchResults result = null;

	if (hosts == null || hosts.length == 0) {
        // local search
        results = doLocalSearch(lbms);
    } else {
        // search each selected host
        results = new LogSearchResults();
        for (int i = 0; i < hosts.length; i++) {
            // The literal host "localhost" is searched in-process with the same log ids; any other
            // entry is treated as a cloud node id.
            if (hosts[i].equals("localhost")){
                result = doLocalSearch(lbms);
            } else {
                result = doRemoteSearch(hosts[i]);
            }

            // A host whose remote search failed returns null and is skipped, so the other hosts'
            // results are still merged.
            if (result != null)
                results.addResults(result);
        }
    }

    long end = System.currentTimeMillis();
    // Milliseconds converted to seconds, e.g. start 1000 and end 2500 give 1.5.
    searchTime = (end - start) / 1000f;

    // The display name is the query without *, ? and double quotes, e.g. err*"x" becomes errx.
    name = searchString.replaceAll("[\\*\\?\"]", "");
}

protected LogSearchResults doLocalSearch(String[] lbms) {
    String currentSearchString = searchString;

    // A shared query from the query filter parser takes the place of searchString for the local
    // search.
    if (this.getAllQuery() != null) {
        currentSearchString = this.getAllQuery();
    }

    SearchTerm st = null;
    if(currentSearchString!=null && currentSearchString.length()>0) {
        QueryFilterParser parser = new QueryFilterParser();
        try {
            AbstractQueryFilter queryFilter = parser.parseQuery(currentSearchString, null);
            // A query the parser turns into no filter gives an empty result instead of a search; a
            // parse exception is only logged, leaving st null for the search below.
            if(queryFilter==null) return new LogSearchResults();
            queryFilter.update();
            st = queryFilter.getFilterEntriesAsSearchTerm();
        } catch(Exception e) {
            log.error("Failed to parse user search query "+currentSearchString, e);
        }
    } else {
        st = SearchTermConverter.createSearchTerm(currentSearchString,
                3, 3,
                findAllWords, 1,
                matchWholeWordsOnly);
    }
    SearchTerm dateSearchTerm = getDateSearch();
    // Both the query term and the date term are wrapped as children of one new parent term; when
    // st is null the date term is still passed on through setDateSearch.
    if(dateSearchTerm!=null && st!=null) {
        SearchTerm tmp = new SearchTerm();
        tmp.addSearchTerm(st, 1);
        tmp.addSearchTerm(dateSearchTerm, 1);
        tmp.setTermType(3);
        st = tmp;
    }
    // The whole per-source map goes along with the query so the searcher can apply each log's own
    // query.
    LogSearchQuery searchQuery = new LogSearchQuery(
            lbms, "", st, true, true, findAllWords);
    searchQuery.setSearchStringEnc(enc);
    searchQuery.setQuickGroupByLogs(isQuickGroupByLogs());
    searchQuery.setSearchMode(getSearchMode());
    searchQuery.setSourcesToQueries(this.sourcesToQueries);
    if(dateSearchTerm!=null) searchQuery.setDateSearch(dateSearchTerm);
    searchQuery.setFindAllWords(findAllWords);
    searchQuery.setMatchWholeWordsOnly(matchWholeWordsOnly);

    LogSearchResults results = null;
    if (useMultipleThreads) {
        LogsSearcher logsSearcher = new LogsSearcher();
        logsSearcher.setSearchQuery(searchQuery);
        logsSearcher.setUserContext(userContext);
        results = (LogSearchResults)logsSearcher.search();
    } else {
        // Falls back to the engine's default adapter when none was assigned to this search.
        SearchAdapter searcher = this.searcher;
        if(searcher==null)
            searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();
        results = (LogSearchResults)searcher.search(searchQuery);
    }

    return results;
}

/**
 * Posts the query to a cloud node's search API and parses the XML reply, returning null when the
 * node cannot be reached or any step fails.
 */
protected LogSearchResults doRemoteSearch(String enterpriseId) {
    LogSearchResults result = null;

    CloudMgr dmg = SiteManagment.getInstance()
            .getCloudMgr();
    XplgNode node = dmg.getNodeById(enterpriseId);

    String user = node.getUserName();
    String password = node.getPassword();
    String conType = node.getContype();
    if (conType == null || conType.length() == 0)
        conType = "http";
    String host = node.getHost();
    String port = node.getPort();
    String context = node.getContext();
    if (context == null)
        context = "";
    else
        context += "/";

    String url = conType + "://" + host + ":" + port + "/" + context
            + "api/searchEngineApi.jsp";

    // Only searchString and the two word options are sent; allQuery, the per-source map and the
    // date term are not passed to the remote node.
    String params = "searchTerm=" + encodeParam(searchString) + "&allWords="
            + (findAllWords ? "true" : "false") + "&matchWholeWordsOnly="
            + (matchWholeWordsOnly ? "true" : "false");

    // Credentials are added only when the node has a non-empty user name.
    if (user != null && user.length() > 0) {
        params += "&user=" + encodeParam(user) + "&password=" + encodeParam(password);
    }

    InputStream is = null;
    try {
        URL u = new URL(url);
        URLConnection con = u.openConnection();
        con.setDoOutput(true);

        PrintWriter out = new PrintWriter(con.getOutputStream());
        out.print(params);
        // The request body is written and its stream closed before reading the reply, since the
        // connection sends the request when the input stream is requested.
        out.close();

        DocumentBuilder builder = XMLUtil.createDocumentBuilder();
        is = con.getInputStream();
        Document doc = builder.parse(is);

        if (doc != null) {
            result = new LogSearchResults();
            result.fromXml(doc.getDocumentElement());

            // set host id and host name to results
            List list = result.getAllResults();
            // Each result is tagged with the node's name and id so merged results show which host
            // they came from.
            for (int i = 0; i < list.size(); i++) {
                SearchResult r = (SearchResult) list.get(i);
                r.setHostName(node.getName());
                r.setHostId(node.getId());
            }

            return result;
        }
    } catch (UnknownHostException e) {
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        try {
            // The input stream is closed on every path, success or failure; a failure while
            // closing is ignored.
            if (is != null)
                is.close();
        } catch (Exception e) {
        }
    }

    return result;
}

// URL-encodes a form parameter value; null stays null
private static String encodeParam(String value) {
    if (value == null) {
        return null;
    }
    try {
        return URLEncoder.encode(value, DEF_ENCODING);
    } catch (UnsupportedEncodingException e) {
        // UTF-8 is a charset every Java platform must support, so this fallback is not expected to
        // run.
        return value;
    }
}

/**
 * Rewrites searchString into the searcher's own syntax; call it before doSearch if the query
 * should be sent in that form.
 */
public void updateSearchTerm() {
    if(searchString==null) return;
    SearchAdapter searcher = this.searcher;
    if(searcher==null)
        searcher = SearchEngineManager.getInstance().getDefaultSearchAdapter();

    // The lower-cased check catches or in any case, but the splits below use only " or " or " OR
    // ", so a mixed-case connector such as " Or " leaves the piece whole.
    if (searchString.toLowerCase().indexOf(" or ") != -1) {
        String[] values = null;
        StringBuffer sb = new StringBuffer();
        values = splitSearchString(searchString);
        // With no parenthesized groups splitSearchString returns nothing, and the whole string
        // becomes the single group, e.g. "a or b" is split into a and b.
        if (values.length == 0) {
            values = new String[] { searchString };
        }
        String[] tmpValues = null;
        for(int i=0; i<values.length; i++) {
            boolean hasOpenningParenthesis = values[i].startsWith("(");
            boolean hasClosingParenthesis = values[i].endsWith(")");
            String tmp = values[i];
            // A group wrapped in one pair of parentheses is unwrapped before splitting on its own
            // or.
            if(hasOpenningParenthesis && hasClosingParenthesis) {
                tmp = values[i].substring(1, values[i].length()-1);
            }
            if (tmp.indexOf(" or ") != -1) {
                tmpValues = tmp.split(" or ");
            } else {
                tmpValues = tmp.split(" OR ");
            }
            StringBuffer tmpSb = new StringBuffer();
            for (int j = 0; j < tmpValues.length; j++) {
                SearchTerm st = SearchTermConverter.createSearchTerm(tmpValues[j].trim(),
                        3, 3,
                                    false, 1,
                                    matchWholeWordsOnly);
                st = searcher.convertSearchTermToSearcher(st);
                st = SearchTermConverter.convertSearchTerm(st,
                        3);
                tmpValues[j] = SearchTermConverter.getFormattedTerm(st);
                // Alternatives inside a group are joined with OR and groups are joined with AND,
                // e.g. "(a or b) and (c or d)" becomes A OR B AND C OR D in the searcher's
                // formatted terms.
                if(tmpSb.length()>0) tmpSb.append(" OR ");
                tmpSb.append(tmpValues[j]);
            }
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(tmpSb);
        }
        searchString = sb.toString();
        return;
    }

    SearchTerm st = SearchTermConverter.createSearchTerm(searchString,
            3, 3,
			false, 1,
			matchWholeWordsOnly);
    st = searcher.convertSearchTermToSearcher(st);
    st = SearchTermConverter.convertSearchTerm(st, 3);
    searchString = SearchTermConverter.getFormattedTerm(st);
}

protected String[] splitSearchString(String searchString) {
    // The pattern runs from an opening parenthesis to the last closing one before the next opening
    // one, so groups cannot nest.
    Pattern p = Pattern.compile("\\([^\\(]+\\)");
    Matcher m = p.matcher(searchString);
    List list = new LinkedList();
    int last = 0;
    boolean orNext = false;
    while(m.find()) {
        // Text between groups is stored as its own term, and an or at its end makes the next group
        // join the previous entry, e.g. "(a or b) or (c)" ends as the single entry a or b or c.
        orNext = addOutsideTerm(list, searchString.substring(last, m.start()));
        addTerm(list, m.group(), orNext);
        last = m.end();
    }
    // When no group was found the trailing text is not added, so a query without parentheses
    // yields an empty array.
    if (list.size() > 0) {
        addOutsideTerm(list, searchString.substring(last));
    }
    return (String[])list.toArray(new String[list.size()]);
}

// text outside parentheses, with an optional connector at either end
private static final Pattern OUTSIDE_TERM = Pattern.compile("(?is)(?:(and|or)(?:\\s+|$))?(.*?)(?:(?:^|\\s+)(and|or))?");

// keeps text found outside parentheses; an "or" at its start joins it to the group before it,
// and the returned flag tells whether an "or" at its end joins the group after it
private static boolean addOutsideTerm(List list, String text) {
    Matcher m = OUTSIDE_TERM.matcher(text.trim());
    // Every part of the pattern is optional and (?s) lets it cross line breaks, so matches()
    // always succeeds; it must still run before group() is read.
    m.matches();
    String term = m.group(2).trim();
    if (term.length() > 0) {
        addTerm(list, term, "or".equalsIgnoreCase(m.group(1)));
    }
    // When the text is only a connector, it lands in group 1, so a lone or between groups still
    // returns true.
    return "or".equalsIgnoreCase(m.group(term.length() > 0 ? 3 : 1));
}

// adds a term, or joins it with "or" to the last one, both without their parentheses
private static void addTerm(List list, String term, boolean or) {
    if (or && list.size() > 0) {
        String prev = unwrap((String)list.remove(list.size() - 1));
        term = unwrap(term);
        // A lower-case separator is kept when either side already uses one, so the split in
        // updateSearchTerm, which tries " or " first, breaks the joined text apart.
        String sep = prev.indexOf(" or ") != -1 || term.indexOf(" or ") != -1 ? " or " : " OR ";
        term = prev + sep + term;
    }
    list.add(term);
}

/**
 * Strips exactly one pair of outer parentheses and leaves other text unchanged.
 */
private static String unwrap(String term) {
    return term.startsWith("(") && term.endsWith(")") ? term.substring(1, term.length() - 1) : term;
}

@Override
public String toString() {
    // Shows the current, possibly rewritten, query and the last elapsed time.
    return "searchTerm: " + searchString + "; searchTime:" + searchTime;
}

public static void main(String[] args) {
    // Calls splitSearchString on a sample with two parenthesized groups and no connector between
    // them, which gives two separate entries.
    UserSearch userSearch = new UserSearch();
    userSearch.splitSearchString("(1386201|1386204) (1386201|info)");
}
}
