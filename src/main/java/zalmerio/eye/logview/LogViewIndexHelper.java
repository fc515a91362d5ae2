/*
 * Looks up index terms that begin with a typed prefix on a background thread and hands them to a
 * caller that polls for them in batches. readPrefixTokens stops any running search and starts a
 * SearchingThread. That thread either narrows the tokens cached by the previous search or scans
 * the Lucene index at path. It pushes matches into currentResult and cachedResult under lock and
 * moves status from RUNNING to FINISHED. getPrefixTokens drains currentResult on each call; once
 * the search is FINISHED it appends FINISHED_STR and resets to IDLE. setPrefixText should precede
 * readPrefixTokens so the cache check can compare the old and new prefixes.
 */
package zalmerio.eye.logview;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

public class LogViewIndexHelper
{
    protected String prefixText;
    protected String prevPrefixText;
    protected String path;
    /**
     * Tokens not yet handed out by getPrefixTokens, drained from the front by getNextToken.
     */
    protected LinkedList currentResult = new LinkedList();
    /**
     * Every token found by the last search, kept so that a longer prefix can be answered by
     * filtering it instead of rereading the index.
     */
    protected LinkedList cachedResult = new LinkedList();
    protected SearchingThread thread;
    protected int maxResults = 100;
    int resultsFound = 0;
    /**
     * Milliseconds allowed before the first match is found; -1 disables the limit.
     */
    long maxSearchTime = 5000;
    protected boolean cancel;
    /**
     * Set when the last search stopped before the end of its matching range (result cap, cancel or
     * interrupt), which marks cachedResult as incomplete and blocks its reuse.
     */
    protected boolean readInterrupted;
    //[status 0-idle, 1-running, 2-finished]
    protected int status;
    protected static int IDLE = 0;
    protected static int RUNNING = 1;
    protected static int FINISHED = 2;

    public static final String STARTED_STR = "[STARTED]";
    public static final String FINISHED_STR = "[FINISHED]";
    public static final String FETCHING_STR = "fetching...";

    /**
     * Guards both result lists, which the worker thread and the polling caller use at the same
     * time.
     */
    Object lock = new Object();

    protected static Logger log = Logger.getLogger(LogViewIndexHelper.class);

    /**
     * Interrupting and joining the old thread first keeps two workers from filling the lists at
     * once. The thread's interrupt override also sets readInterrupted, so the new thread rescans
     * the index instead of reusing a half-built cache.
     */
    public void readPrefixTokens()
    {
        if (thread!=null && thread.isAlive())
        {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            setRunning();
        }
        thread = new SearchingThread();
        thread.start();
    }

    /**
     * Returns null while IDLE, including the moment after readPrefixTokens before the worker has
     * called setRunning. Otherwise it returns the tokens that arrived since the last call,
     * possibly none. On the first call after the search finishes, it adds FINISHED_STR as the last
     * element and returns to IDLE, so later calls yield null.
     */
    public String[] getPrefixTokens(){
        if (isIdle()) {
            return null;
        }
        List list = new LinkedList();

        while ((isRunning() || isFinished()) && !currentResult.isEmpty()) {
            String token = getNextToken();
            if (token!=null && token.length()>0) {
                list.add(token);
            }
        }
        if (isFinished()) {
            setIdle();
            list.add(FINISHED_STR);
        }

        if (list.size()==0) {
        }

        return (String[])list.toArray(new String[list.size()]);
    }

    public void dispose()
    {
        if (thread!=null && thread.isAlive()) {
            thread.interrupt();
        }
        // The lists are dropped right after the interrupt, without waiting for the worker to stop.
        currentResult = null;
        cachedResult = null;
    }

    public void cancel()
    {
        setCancel(true);
    }

    public void clearCache()
    {
        if (cachedResult!=null)
        {
            synchronized (lock) {
                cachedResult.clear();
            }
        }
    }

    protected void finish()
    {
        setStatus(FINISHED);
    }

    public boolean isFinished()
    {
        if (getStatus()==FINISHED) {
            return true;
        }
        return false;
    }

    public boolean isRunning()
    {
        if (getStatus()==RUNNING) {
            return true;
        }
        return false;
    }

    public boolean isIdle()
    {
        if (getStatus()==IDLE) {
            return true;
        }
        return false;
    }

    public void setRunning()
    {
        setStatus(RUNNING);
    }

    public void setIdle()
    {
        setStatus(IDLE);
    }

    /**
     * Each match goes to both lists, so the cache keeps everything found even after the caller has
     * drained currentResult.
     */
    protected void addToken(String token)
    {
        synchronized (lock) {
            currentResult.add(token);
            cachedResult.add(token);
        }
    }

    protected String getNextToken()
    {
        synchronized (lock) {
            return (String)currentResult.removeFirst();
        }
    }

    /**
     * Also resets readInterrupted, so a fresh search counts its cache as complete unless it is
     * later flagged otherwise.
     */
    protected void clear()
    {
        synchronized (lock) {
            resultsFound = 0;
            currentResult.clear();
            cachedResult.clear();
            setReadInterrupted(false);
        }
    }

    class SearchingThread extends Thread
    {
        IndexReader reader = null;

        public void run()
        {
            // canUseCache runs before either branch calls clear(), which would empty the cache and
            // reset readInterrupted.
            if (canUseCache()) {
                readFromCache();
            } else {
                readIndex();
            }
        }

        /**
         * The cache is copied first because clear() empties it; matching tokens are then re-added,
         * so the cache narrows to the new prefix. Example: cache {"error","errno","event"} with
         * the prefix moved from "e" to "err" leaves {"error","errno"}.
         */
        protected void readFromCache() {
            LinkedList tmp= new LinkedList(cachedResult);
            clear();
            setRunning();
            for (int i=0;i<tmp.size();i++)
            {
                String token = (String)tmp.get(i);
                if (token.startsWith(prefixText)) {
                    addToken(token);
                    resultsFound++;
                }
            }
            finish();
        }

        protected void readIndex() {
            clear();
            setRunning();

            int n = 0;
            boolean isInterrupted = false;
            try
            {
                reader = IndexReader.open(path);

                TermEnum terms = reader.terms();
                boolean found = false;

                long start = System.currentTimeMillis();

                // Lucene enumerates terms sorted by field and then text, so the matches for one
                // field and prefix form a contiguous run. The loop ends at the first non-match
                // after a match, at maxResults, on cancel, or on a thread interrupt.
                while(terms.next() && resultsFound<maxResults && !isCancel()
                    && !Thread.currentThread().isInterrupted())
                {
                    // The time limit applies only until the first match; once inside the matching
                    // run, the scan continues until it leaves it. A return here still runs the
                    // finally block, so status reaches FINISHED.
                    if (!found && maxSearchTime != -1) {
                        long curr = System.currentTimeMillis();
                        if ((curr - start) > maxSearchTime) {
                            return;
                        }
                    }

                    Term t = terms.term();

                    n++;
                    if (t!=null && t.text().startsWith(prefixText)
                        && t.field().equals("contents"))
                    {
                        found = true;
                        addToken(t.text());
                        resultsFound++;

                        // Reaching the cap means more matches may exist, so the read is flagged as
                        // interrupted and the truncated cache won't be reused.
                        if (resultsFound==maxResults) {
                            isInterrupted = true;
                            return;
                        }
                    } else {
                        if (found) {
                            return;
                        }
                    }

                    if ((n % 1000)==0)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                log.error("Failed to read index terms from "+path, e);
            } finally
            {
                if (reader!=null) {
                    try
                    {
                        reader.close();
                    } catch(Exception e) {
                        log.error("failed to close reader", e);
                    }
                }

                // A cancelled read is also marked incomplete; the flag is set before finish()
                // moves the status to FINISHED.
                if (isInterrupted || isCancel()) {
                    setReadInterrupted(true);
                }
                finish();
            }
        }

        /**
         * Marks the read as interrupted before raising the thread flag, so the partial results are
         * not reused by the next search.
         */
        public void interrupt()
        {
            setReadInterrupted(true);
            super.interrupt();
        }
    }

    /**
     * The cache is reusable only when the last search completed, it found something, and the new
     * prefix extends the previous one. Prev "err" and new "erro" qualifies. Prev "erro" and new
     * "err" doesn't, since the cache lacks tokens such as "errand".
     */
    protected boolean canUseCache()
    {
        if (isReadInterrupted()) {
            return false;
        }

        if (cachedResult==null || cachedResult.isEmpty()) {
            return false;
        }

        if (getPrefixText() == null || getPrevPrefixText() == null) {
            return false;
        }

        if (getPrefixText().startsWith(getPrevPrefixText())) {
            return true;
        }

        return false;
    }

    public boolean isCancel()
    {
        return cancel;
    }

    public void setCancel(boolean cancel)
    {
        this.cancel = cancel;
    }

    public List getCurrentResult()
    {
        return currentResult;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getPrefixText()
    {
        return prefixText;
    }

    public void setPrefixText(String prefixText)
    {
        // Saves the old prefix first so canUseCache can compare it with the new one.
        setPrevPrefixText(getPrefixText());
        this.prefixText = prefixText;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getPrevPrefixText()
    {
        return prevPrefixText;
    }

    public void setPrevPrefixText(String prevPrefixText)
    {
        this.prevPrefixText = prevPrefixText;
    }

    public boolean isReadInterrupted()
    {
        return readInterrupted;
    }

    public void setReadInterrupted(boolean readInterrupted)
    {
        this.readInterrupted = readInterrupted;
    }

    public long getMaxSearchTime()
    {
        return maxSearchTime;
    }

    public void setMaxSearchTime(long maxSearchTime)
    {
        this.maxSearchTime = maxSearchTime;
    }
}
