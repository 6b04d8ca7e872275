/*
 * Exposes a transaction-processing component chain over HTTP by registering a Jetty handler under
 * a context path on a pooled RssHttpServer. The outer class reads the configuration, builds a
 * template HttpServletObject2Transaction and gives it to HttpServiceHandler, which keeps a stack
 * of idle copies and lends one to each GET or POST request. Each copy decodes the request into a
 * Transaction, stores the request/response pair on it as a property and passes it down its child.
 * response() later reads that property back to write the HTTP reply. start() must run before
 * requests arrive; terminate() interrupts, drains, finishes and terminates all copies, in that
 * order.
 */
package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.http.DuplicateContextPathException;
import com.brirodor.server.http.RssHttpServer;
import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.http.HttpReader;
import com.brirodor.server.io.http.UrlEncodedTransactionReader;
import com.brirodor.server.io.http.UrlEncodedTransactionWriter;
import com.brirodor.server.io.xml.RssSoapOperation;
import com.brirodor.server.io.xml.RssSoapTransactionReader;
import com.brirodor.server.io.xml.RssSoapTransactionWriter;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionReader;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltXmlTransactionReader;
import com.brirodor.server.io.xml.XsltXmlTransactionWriter;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The handler and the server are fixed at construction; only mIsStarted changes, set by start()
 * after a successful registration and cleared at the end of terminate().
 */
public class HttpService implements Service
{
    private static final Logger LOG = Logger.getLogger(HttpService.class);
    
    /**
     * Accepted values for Format and ResponseFormat; the configured text is upper-cased before
     * Enum.valueOf, so xml and Xml both select XML.
     */
    private static enum Format { URL, XML, RSSSOAP };

    private static final String CFG_NO_RESPONSE = "NoResponse";
    private static final String CFG_SEND_ERROR = "SendError";
    private static final String CFG_THREAD_COUNT = "ThreadCount";
    private static final String CFG_FORMAT = "Format";
    private static final String CFG_XSLT_FILE = "XsltFile";
    private static final String CFG_HTTP_HEADERS = "HttpHeaders";
    private static final String CFG_RESPONSE_FORMAT = "ResponseFormat";
    private static final String CFG_RESPONSE_XSLT_FILE = "ResponseXsltFile";
    private static final String CFG_SORTED_VARIABLES = "SortedVariables";

    /**
     * Used when Format is absent, and through that fallback also when ResponseFormat is absent.
     */
    private static final String DEF_FORMAT = Format.URL.toString();

    private final String mName;
    private final String mContextPath;
    private final RssHttpServer mHttpServer;
    private final HttpServiceHandler mHttpHandler;
    private boolean mIsStarted = false;
    private final boolean mIsManual;
    
    /**
     * Builds the default child chain, a Transaction2Project for pPool wrapped in a
     * Transaction2Thread, both read from the same configuration.
     */
    public HttpService(Configuration pConfiguration, String pSectionName, String pPath, String pPool)
        throws ConfigurationException
    {
        this(pConfiguration, pSectionName, pPath,
            new Transaction2Thread(pConfiguration, new Transaction2Project(pConfiguration, pPool)));
    }
    
    /**
     * Resolves the HTTP server from the section pSectionName in the same profile, normalizes the
     * context path and builds the template component; nothing is registered with the server until
     * start().
     */
    public HttpService(Configuration pConfiguration, String pSectionName, String pPath, Component<Transaction,?,?> pChild)
        throws ConfigurationException
    {
        mName = pConfiguration.getName();
        mIsManual = pConfiguration.getValue("ManualStartup", false);
        Configuration conf = Configuration.valueOf(pConfiguration.getProfile(), pSectionName);
        if (!conf.existsSection()) {
            throw new ConfigurationException("invalid http server: cannot find section [" + pSectionName + "]");
        }
        // Several services can share one server under different context paths, which is why
        // start() and terminate() work per context path.
        mHttpServer = RssHttpServerPool.get(conf);
        String path = SysTool.trim2Null(pPath);
        // A value wrapped in double quotes has them removed, so a quoted "api" becomes api; a null
        // path also enters this branch but stays null.
        if (path == null || (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\""))) {
            path = path == null ? null : path.substring(1, path.length() - 1);
        }
        // The result always has a leading slash: null gives /, api gives /api, and /api is kept as
        // it is.
        mContextPath = (path == null ? "/" : (path.startsWith("/") ? path : "/" + path));
        boolean isDummy = pConfiguration.getValue(CFG_NO_RESPONSE, false);
        int threadCount = pConfiguration.getValue(CFG_THREAD_COUNT, 0);
        // A positive ThreadCount is accepted only together with NoResponse = true; with responses
        // enabled such a configuration is rejected here.
        if (!isDummy && threadCount > 0) {
            throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_THREAD_COUNT)
                + ": cannot be positive in HttpService if " + CFG_NO_RESPONSE + " = false");
        }
        // The template component; the handler never passes requests to it directly but serves them
        // with copies of it.
        final HttpServletObject2Transaction httpServObject2Transaction = new HttpServletObject2Transaction(pConfiguration, pChild);
        // Only when replies are expected is sendResponseProperty set on the chain;
        // HttpServletObject2Transaction branches on mSendResponse to decide whether request()
        // answers 202 itself or response() writes the reply.
        if (!isDummy) {
            try {
                httpServObject2Transaction.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
            } catch (ComponentException e) {
                throw new ConfigurationException("could not set property for components: " + e.getMessage());
            }
        }
        mHttpHandler = new HttpServiceHandler(mName, httpServObject2Transaction);
    }

    /**
     * Checks the component chain once through a throwaway copy before registering the handler, so
     * a broken configuration fails before the context path is taken. A path already registered on
     * the same port yields a ServiceException naming the service that holds it.
     */
    public void start()
        throws ServiceException, InterruptedException
    {
        mHttpHandler.initialize();
        try {
            mHttpServer.start(mContextPath, mName, mHttpHandler);
        } catch (DuplicateContextPathException e) {
            throw new ServiceException("invalid context path: '" + mContextPath + "' is already in use on port "
                + mHttpServer.getPort() + " by " + e.getDuplicateName());
        } catch (Exception e) {
            throw new ServiceException(SysTool.getStackTrace(e));
        }
        mIsStarted = true;
    }

    /**
     * Stops in a fixed order: refuse and interrupt children, wait up to 60 s for borrowed ones to
     * come back, unregister the context path, drop the server from the pool when isRunning()
     * reports false, give all children up to 60 s to finish, then terminate them. The nested
     * finally blocks let the unregister and the final terminate run even when an earlier step
     * throws; checked exceptions surface as RuntimeException.
     */
    public void terminate()
    {
        try {
            try {
                mHttpHandler.interrupt();
                mHttpHandler.waitUntilFinished(60000L);
            } finally {
                mHttpServer.stop(mContextPath);
                if (!mHttpServer.isRunning()) {
                    RssHttpServerPool.remove(mHttpServer.getName());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                mHttpHandler.finish(60000L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                mHttpHandler.terminate();
                mIsStarted = false;
            }
        }
    }
        
    public String getName() { return mName; }
    
    /**
     * For example, name svc on port 8080 with path /api gives svc [8080/api].
     */
    public String getInfo() { return String.format("%s [%s%s]", mName, mHttpServer.getPort(), mContextPath); }
    
    public boolean isStarted() { return mIsStarted; }
    
    public boolean isManual() { return mIsManual; }
    
    

    /**
     * Jetty handler that pools copies of the template: mChildStack holds idle copies and
     * mBorrowedChildren those currently serving a request. All pool access is synchronized on the
     * handler, and reuseChild wakes waitUntilFinished once nothing is borrowed.
     */
    private static class HttpServiceHandler extends AbstractHandler
    {
        private final String mServiceName;
        private final HttpServletObject2Transaction mChildModel;
        /**
         * Used as a LIFO stack, so the most recently returned copy is lent out first.
         */
        private final Deque<HttpServletObject2Transaction> mChildStack = new ArrayDeque<HttpServletObject2Transaction>();
        /**
         * Identity keys keep every lent copy a separate entry regardless of how the component
         * defines equals.
         */
        private final Map<HttpServletObject2Transaction,HttpServletObject2Transaction> mBorrowedChildren =
            new IdentityHashMap<HttpServletObject2Transaction,HttpServletObject2Transaction>();
        /**
         * Set by interrupt() and never cleared; from then on getReusableChild rejects every
         * request.
         */
        private boolean mIsInterrupted = false;
        
        private HttpServiceHandler(String pServiceName, HttpServletObject2Transaction pChild)
        {
            mServiceName = pServiceName;
            mChildModel = pChild;
        }
        
        /**
         * Only GET and POST reach a component, and other methods get 405. On success the method
         * returns before setHandled, leaving that to the component (request() for 202, response()
         * after writing); any failure is logged under SRV_1723 and answered with 500.
         */
        @Override
        public void handle(final String pTarget, final Request pReq, final HttpServletRequest pServReq,
            final HttpServletResponse pServRes)
            throws IOException, ServletException
        {
            if (LOG.isDebugEnabled()) {
                LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] received " + pReq.getMethod() + " request");
                if (LOG.isTraceEnabled()) LOG.log(LogCode.DBG_TRACE, "[" + mServiceName + "] request = " + pReq);
            }
            // A request that an earlier handler already marked as handled is ignored.
            if (pReq.isHandled()) return;           // already handled
            String mthd = pReq.getMethod();
            if (HttpMethod.GET.is(mthd) || HttpMethod.POST.is(mthd))
            {
                HttpServletObject2Transaction child = null;
                try {
                    child = getReusableChild();
                    child.request(new HttpServletObject(pReq, pServRes));
                    // Returning here skips setHandled(true) below; the finally block still returns
                    // the child to the pool, as soon as request() returns and whether or not
                    // response() has run yet.
                    return;
                }
                catch (InterruptedComponentException e) {
                    LOG.log(LogCode.SRV_1723, mServiceName, pReq.getRemoteAddr(), "interrupted");
                    pServRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "interrupted");
                } catch (ComponentException e) {
                    LOG.log(LogCode.SRV_1723, mServiceName, pReq.getRemoteAddr(), e.getMessage());
                    pServRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
                } catch (InterruptedException e) {
                    LOG.log(LogCode.SRV_1723, mServiceName, pReq.getRemoteAddr(), "interrupted");
                    pServRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "interrupted");
                } catch (Throwable e) {
                    LOG.log(LogCode.SRV_1723, mServiceName, pReq.getRemoteAddr(), SysTool.getStackTrace(e));
                    pServRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
                } finally {
                    // child stays null when getReusableChild threw, so nothing is returned to the
                    // pool in that case.
                    if (child != null) reuseChild(child);
                }
            } else {
                LOG.log(LogCode.SRV_1722, mServiceName, mthd);
                pServRes.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
            pReq.setHandled(true);
        }
        
        /**
         * Starts and immediately terminates one copy of the template as a configuration check;
         * that copy never enters the pool, and the template itself is not started.
         */
        private void initialize()
            throws ServiceException, InterruptedException
        {
            final HttpServletObject2Transaction copy = mChildModel.copy();
            try {
                copy.start();
            } catch (ComponentException e) {
                throw new ServiceException(e.getMessage());
            } finally {
                copy.terminate();
            }
        }
        
        /**
         * Pops an idle copy if there is one, otherwise creates and starts a new one, so the pool
         * grows to the highest number of concurrent requests and does not shrink while running. A
         * copy that fails to start is terminated before the exception propagates and is never
         * recorded as borrowed.
         */
        private synchronized HttpServletObject2Transaction getReusableChild()
            throws ComponentException, InterruptedException
        {
            if (mIsInterrupted) throw new ComponentException("service is interrupted");
            HttpServletObject2Transaction child;
            if (mChildStack.isEmpty()) {
                // need to create a new copy to get a reusable component
                child = mChildModel.copy();
                try {
                    child.start();
                } catch (ComponentException e) {
                    child.terminate();
                    throw e;
                }
            } else {
                child = mChildStack.pop(); 
            }
            mBorrowedChildren.put(child, child);
            return child;
        }
        
        /**
         * The assert holds when the child came from getReusableChild; the last return wakes any
         * thread blocked in waitUntilFinished.
         */
        private synchronized void reuseChild(final HttpServletObject2Transaction pChild)
        {
            HttpServletObject2Transaction rc = mBorrowedChildren.remove(pChild);
            assert rc != null;
            mChildStack.push(pChild);
            if (mBorrowedChildren.size() == 0) notifyAll();
        }

        private synchronized void interrupt()
        {
            /*
             * Once interrupted, getReusableChild() refuses to hand out
             * further children, so new requests fail with an error.
             */
            mIsInterrupted = true;
            // The template, the idle copies and the borrowed copies are all interrupted, so work
            // already in progress is told to stop too.
            mChildModel.interrupt();
            for (HttpServletObject2Transaction child : mChildStack) child.interrupt();
            for (HttpServletObject2Transaction child : mBorrowedChildren.keySet()) child.interrupt();
        }
        
        /**
         * Blocks while any child is borrowed, for at most pTimeoutMs in total: each wake-up
         * recomputes the remaining time from the fixed deadline, e.g. with 60000 ms and a wake-up
         * after 20000 ms the next wait is about 40000 ms. wait releases the handler lock, letting
         * reuseChild run and call notifyAll; on timeout it returns with children still borrowed.
         */
        private synchronized void waitUntilFinished(final long pTimeoutMs)
        {
            long waitTime = pTimeoutMs;
            long deadline = System.currentTimeMillis() + waitTime; 
            while (mBorrowedChildren.size() > 0 && waitTime > 0) {
                try {
                    wait(waitTime);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                waitTime = deadline - System.currentTimeMillis();
            }
        }
        
        /**
         * The pool has 1 + idle + borrowed threads, one per FinishTask, so all copies finish in
         * parallel; e.g. 3 idle and 2 borrowed copies give 6 threads. Tasks are submitted under
         * the lock for a consistent snapshot, while the waiting below happens outside it so
         * reuseChild is not blocked.
         */
        private void finish(final long pTimeoutMs)
            throws InterruptedException
        {
            /*
             * Create a thread pool and submit one finishing task for every child.
             */
            ExecutorService finishers;
            synchronized (this) {
                finishers = Executors.newFixedThreadPool(1 + mChildStack.size() + mBorrowedChildren.size());
                finishers.submit(new FinishTask(mServiceName, mChildModel));
                for (HttpServletObject2Transaction child : mChildStack) {
                    finishers.submit(new FinishTask(mServiceName, child));
                }
                for (HttpServletObject2Transaction child : mBorrowedChildren.keySet()) {
                    finishers.submit(new FinishTask(mServiceName, child));
                }
            }
            finishers.shutdown(); // Disable new tasks from being submitted
            // Wait a while for existing tasks to terminate
            finishers.awaitTermination(pTimeoutMs, TimeUnit.MILLISECONDS);
            // Cancel currently executing tasks
            finishers.shutdownNow();
            // Wait for tasks to respond to being cancelled
            finishers.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        }
        
        /**
         * Terminates the template and every pooled copy, borrowed or not, and empties both
         * collections, so afterwards the handler holds no children.
         */
        private synchronized void terminate()
        {
            mChildModel.terminate();
            for (HttpServletObject2Transaction child : mChildStack) child.terminate();
            for (HttpServletObject2Transaction child : mBorrowedChildren.keySet()) child.terminate();
            mChildStack.clear();
            mBorrowedChildren.clear();
        }
    }
    
    /**
     * Runs finish() on one child in a pool thread and logs any failure under SRV_1724 rather than
     * rethrowing, so the failure shows in the log instead of staying inside the executor's ignored
     * Future.
     */
    private static class FinishTask implements Runnable
    {
        private final String mName;
        private final HttpServletObject2Transaction mChild;
        
        private FinishTask(final String pName, final HttpServletObject2Transaction pChild)
        {
            mName = pName;
            mChild = pChild; 
        }
        
        @Override
        public void run()
        {
            try {
                mChild.finish();
            } catch (InterruptedComponentException e) {
                LOG.log(LogCode.SRV_1724, mName, "while finishing child: interrupted");
            } catch (ComponentException e) {
                LOG.log(LogCode.SRV_1724, mName, "while finishing child: " + e.getMessage());
            } catch (Throwable e) {
                LOG.log(LogCode.SRV_1724, mName, "while finishing child: " + SysTool.getStackTrace(e));
            }
        }
    }
    
    /**
     * Turns an HttpServletObject into a Transaction for its child and, on the way back, writes
     * that transaction as the HTTP response. The readers and writer carry per-instance charset
     * state, which is why copy() gives each copy its own.
     */
    private static class HttpServletObject2Transaction extends AbstractComponent<HttpServletObject, Transaction>
    {
        /**
         * Key under which the request/response pair travels with the transaction from request() to
         * response().
         */
        private static final String PROPERTY_HTTP_SERVLET_OBJECT = "PropertyHttpServletObject";
        
        private final boolean mSendError;
        private final String[] mHttpHeaders;
        /**
         * Content type without the charset; response() appends the encoding actually used, giving
         * e.g. text/xml;charset=UTF-8.
         */
        private final String mResponseContentType;
        /**
         * Null for the XML and RSSSOAP formats, where only the body is read.
         */
        private TransactionReader mQueryStringReader;
        private TransactionReader mContentReader;
        private TransactionWriter mResponseWriter;
        private HttpReader mHttpReader;
        
        private HttpServletObject2Transaction(Configuration pConfiguration, Component<Transaction,?,?> pChild)
            throws ConfigurationException
        {
            super(pConfiguration, pChild);
            mSendError = pConfiguration.getValue(CFG_SEND_ERROR, false);
            mHttpHeaders = pConfiguration.getTrimmedCsvValues(CFG_HTTP_HEADERS);
            try {
                // Unknown text makes Enum.valueOf throw IllegalArgumentException, which the catch
                // below turns into a ConfigurationException naming the parameter and the value.
                switch (Format.valueOf(pConfiguration.getTrimmedValue(CFG_FORMAT, DEF_FORMAT).toUpperCase())) {
                case URL:
                    mQueryStringReader = new UrlEncodedTransactionReader("UTF-8");
                    mContentReader = new UrlEncodedTransactionReader("UTF-8");
                    break;
                case XML:
                    mQueryStringReader = null;
                    // Without XsltFile a default XML reader is used; with it, a stylesheet
                    // ConfigurationException is rethrown with the parameter name prepended.
                    String resource = pConfiguration.getTrimmedValue(CFG_XSLT_FILE);
                    try {
                        mContentReader = resource == null ?
                            new XsltDefaultXmlTransactionReader()
                            : new XsltXmlTransactionReader(resource);
                    } catch (ConfigurationException e) {
                        throw new ConfigurationException("invalid "
                            + pConfiguration.getParameter(CFG_XSLT_FILE) + ": " + e.getMessage());
                    }
                    break;
                case RSSSOAP:
                    mQueryStringReader = null;
                    mContentReader = new RssSoapTransactionReader(RssSoapOperation.REQUEST, RssSoapOperation.REQUESTONLY);
                    break;
                default:
                    throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_FORMAT) + ": unknown value '"
                        + pConfiguration.getTrimmedValue(CFG_FORMAT) + "'");
                }
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_FORMAT) + ": unknown value '"
                    + pConfiguration.getTrimmedValue(CFG_FORMAT) + "'");
            }
            if (mQueryStringReader != null) mQueryStringReader.setLogPrefix(mLogPrefix);
            mContentReader.setLogPrefix(mLogPrefix);
            try {
                // ResponseFormat falls back to Format and then to URL, so a service configured
                // only with Format = XML also answers in XML.
                switch (Format.valueOf(pConfiguration.getTrimmedValue(CFG_RESPONSE_FORMAT,
                    pConfiguration.getTrimmedValue(CFG_FORMAT, DEF_FORMAT)).toUpperCase())) {
                case URL:
                    mResponseWriter = new UrlEncodedTransactionWriter("UTF-8");
                    mResponseContentType = "text/plain;charset=";
                    break;
                case XML:
                    String resource = pConfiguration.getTrimmedValue(CFG_RESPONSE_XSLT_FILE);
                    try {
                        mResponseWriter = (resource == null ?
                            new XsltDefaultXmlTransactionWriter("UTF-8")
                            : new XsltXmlTransactionWriter(mServiceName, resource, "UTF-8"));
                    } catch (ConfigurationException e) {
                        throw new ConfigurationException("invalid "
                            + pConfiguration.getParameter(CFG_RESPONSE_XSLT_FILE) + ": " + e.getMessage());
                    }
                    mResponseContentType = "text/xml;charset=";
                    break;
                case RSSSOAP:
                    mResponseWriter = new RssSoapTransactionWriter(RssSoapOperation.REQUESTRESPONSE, "UTF-8");
                    mResponseContentType = "text/xml;charset=";
                    break;
                default:
                    throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_RESPONSE_FORMAT) + ": unknown value '"
                        + pConfiguration.getTrimmedValue(CFG_RESPONSE_FORMAT) + "'");
                }
            } catch (IllegalArgumentException e) {
                throw new ConfigurationException("invalid " + pConfiguration.getParameter(CFG_RESPONSE_FORMAT) + ": unknown value '"
                    + pConfiguration.getTrimmedValue(CFG_RESPONSE_FORMAT) + "'");
            }
            mResponseWriter.setLogPrefix(mLogPrefix);
            mResponseWriter.setSortedVariables(pConfiguration.getValue(CFG_SORTED_VARIABLES, false));
            mHttpReader = new HttpReader();
        }
        
        /**
         * super.copy() produces the instance; the readers and writer are then replaced by copies
         * so that concurrently borrowed copies do not share charset state, while HttpReader is
         * simply recreated.
         */
        @Override
        public HttpServletObject2Transaction copy()
        {
            HttpServletObject2Transaction rc = (HttpServletObject2Transaction) super.copy();
            rc.mQueryStringReader = mQueryStringReader == null ? null : mQueryStringReader.copy();
            rc.mContentReader = mContentReader.copy();
            rc.mResponseWriter = mResponseWriter.copy();
            rc.mHttpReader = new HttpReader();              // reusable so we do not need to copy it
            return rc;
        }

        /**
         * Builds a fresh Transaction from the configured headers, then the query string (URL
         * format only), then the body, and hands it to the child. Ownership passes to the child
         * once mChild.request returns; until then the finally block terminates the transaction on
         * any failure.
         */
        @Override
        public void request(final HttpServletObject pHttpServObject)
            throws ComponentException
        {
            final Request pReq = pHttpServObject.mRequest;
            Transaction transaction = new Transaction();
            try {
                // The declared encoding is checked with Charset.forName; without one, UTF-8 is
                // assumed here and again in response().
                String characterEncoding = pReq.getCharacterEncoding();
                if (characterEncoding != null) {
                    try {
                        Charset.forName(characterEncoding);
                    } catch (IllegalArgumentException e) {
                        // Charset.forName signals both illegal and unsupported names with
                        // IllegalArgumentException subclasses, so both end here and handle()
                        // answers 500.
                        throw new ComponentException("unsupported character encoding '" + characterEncoding + "'");
                    }
                } else {
                    characterEncoding = "UTF-8";
                }
                for (final String headerVar : mHttpHeaders) {
                    // Each configured header name doubles as the variable name; an absent header
                    // yields null from getHeader.
                    transaction.maybeSet(headerVar, pReq.getHeader(headerVar));
                }
                // read request (query string and/or content)
                if ( mQueryStringReader != null) {
                    mQueryStringReader.setCharset(characterEncoding);
                    mQueryStringReader.read(pReq.getQueryString(), transaction);
                }
                // Only an explicit zero skips the body; an unknown length (-1) still reads the
                // stream to its end.
                if (pReq.getContentLength() != 0) {
                    String content = mHttpReader.readAll(pReq.getInputStream(), characterEncoding);
                    if (LOG.isTraceEnabled()) LOG.log(LogCode.DBG_TRACE, "[" + mServiceName + "] request content: " + content);
                    mContentReader.setCharset(characterEncoding);
                    mContentReader.read(content, transaction);
                }
                transaction.setProperty(PROPERTY_HTTP_SERVLET_OBJECT, pHttpServObject);
                mChild.request(transaction);
                // Cleared so the finally block does not terminate a transaction the child now
                // owns.
                transaction = null;
                // Without response sending the client gets 202 Accepted at once and the request is
                // marked handled here.
                if (!mSendResponse) {
                    /*
                     * default response (in case response() is not called)
                     */
                    pHttpServObject.mResponse.setStatus(HttpServletResponse.SC_ACCEPTED);
                    pReq.setHandled(true);
                }
            } catch (EOFException e) {
                throw new ComponentException("unexpected EOF while reading request"
                    + (pReq.getContentLength() > 0 ? ", maybe due to an invalid Content-Length (" + pReq.getContentLength() + ")" : ""));
            } catch (DataFormatException e) {
                throw new ComponentException("could not read request: " + e.getMessage());
            } catch (IOException e) {
                throw new ComponentException(SysTool.getMessageOrStackTrace(e));
            } finally {
                if (transaction != null) transaction.terminate();
            }
        }
        
        /**
         * Called with the transaction after the child has processed it. With mSendResponse set it
         * sends one of three replies: 500 with the error message when SendError is on and an error
         * exists, 204 when there are no values or the NoResponse property is TRUE, otherwise the
         * serialized transaction. The transaction is terminated at the end of a run that throws
         * nothing.
         */
        @Override
        public void response(final Transaction pTransaction)
            throws ComponentException
        {
            if (mSendResponse) {
                HttpServletObject httpServObject = (HttpServletObject) pTransaction.getProperty(PROPERTY_HTTP_SERVLET_OBJECT);
                final Request pReq = httpServObject.mRequest;
                final HttpServletResponse pServRes = httpServObject.mResponse;
                // With SendError off, an error message alone does not change the reply: values are
                // still written, or 204 is sent.
                if (mSendError && pTransaction.getErrorMsg() != null) {
                    try {
                        pServRes.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, pTransaction.getErrorMsg());
                    } catch (IOException e) {
                        throw new ComponentException(SysTool.getMessageOrStackTrace(e));
                    }
                } else if (pTransaction.getValues().isEmpty()
                    || Boolean.TRUE.equals(pTransaction.getProperty(CFG_NO_RESPONSE))) {
                    // responses can be skipped
                    pServRes.setStatus(HttpServletResponse.SC_NO_CONTENT);
                } else {
                    try {
                        String characterEncoding = pReq.getCharacterEncoding();
                        // The same fallback as in request() makes the reply use the encoding the
                        // request was read with.
                        if (characterEncoding == null) characterEncoding = "UTF-8";
                        mResponseWriter.setCharset(characterEncoding);
                        String responseContent = mResponseWriter.toString(pTransaction);
                        if (LOG.isTraceEnabled()) {
                            LOG.log(LogCode.DBG_TRACE, "[" + mServiceName + "] response content: " + responseContent);
                        }
                        byte[] responseBytes = responseContent.getBytes(characterEncoding);
                        pServRes.setContentType(mResponseContentType + characterEncoding);
                        // Content-Length counts encoded bytes, not characters: a=é in UTF-8 is 3
                        // characters but 4 bytes.
                        int contentLength = responseBytes.length;
                        pServRes.setContentLength(contentLength);
                        // The buffer matches the body size, so the whole reply fits in one buffer
                        // before it is written.
                        pServRes.setBufferSize(contentLength);
                        OutputStream out = pServRes.getOutputStream();
                        out.write(responseBytes);
                        out.flush();
                    } catch (DataFormatException e) {
                        throw new ComponentException("could not format HTTP response: " + e.getMessage());
                    } catch (EOFException e) {
                        throw new ComponentException("could not write response: unexpected EOF");
                    } catch (IOException e) {
                        throw new ComponentException("could not write response: " + SysTool.getMessageOrStackTrace(e));
                    }
                }
                // Marks the request handled after any of the three replies.
                pReq.setHandled(true);
            }
            pTransaction.terminate();
        }
    }

    /**
     * Immutable pair passed as the component input and stored on the transaction, so response()
     * can reach the Jetty request and servlet response of the same exchange.
     */
    private static class HttpServletObject
    {
        private final Request mRequest;
        private final HttpServletResponse mResponse;

        private HttpServletObject(final Request pRequest, final HttpServletResponse pResponse)
        {
            mRequest = pRequest;
            mResponse = pResponse;
        }
    }
}
