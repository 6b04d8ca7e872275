package com.brirodor.server.plugin.http;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.ConstantTransactionWriter;
import com.brirodor.server.io.common.PlaceholderTransactionWriter;
import com.brirodor.server.io.http.HttpReader;
import com.brirodor.server.io.http.UrlEncodedPlaceholderTransactionWriter;
import com.brirodor.server.io.http.UrlEncodedTransactionReader;
import com.brirodor.server.io.http.UrlEncodedTransactionWriter;
import com.brirodor.server.io.xml.RssSoapOperation;
import com.brirodor.server.io.xml.RssSoapTransactionReader;
import com.brirodor.server.io.xml.RssSoapTransactionWriter;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionReader;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltXmlTransactionReader;
import com.brirodor.server.io.xml.XsltXmlTransactionWriter;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * A plugin that sends the processed transaction as an HTTP request and reads
 * the response back into the transaction. The request is executed on a single
 * worker thread, so an optional timeout can be applied to the whole request.
 * <p>
 * Requests can be encoded as URL parameters, XML or RSS SOAP. Both the request
 * and response format can be configured separately.
 * <table summary="" border="1">
 * <tr valign="top" bgcolor="#cccccc">
 * <td><b>Parameter</b></td>
 * <td><b>Description</b></td>
 * </tr>
 * <tr valign="top">
 * <td><var>Method</var></td>
 * <td><i>optional</i>; either <code>GET</code> or <code>POST</code>. Default is
 * <code>POST</code>.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Charset</var></td>
 * <td><i>optional</i>; the charset used to encode the request and decode the
 * response. It is sent in the <code>Accept-Charset</code> and
 * <code>Content-Type</code> headers. Default is <code>UTF-8</code>.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Timeout</var></td>
 * <td><i>optional</i>; a timeout in milliseconds for the request. The default
 * is 0 meaning no timeout. Cannot be negative.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Url</var></td>
 * <td><i>required</i>; the target URL. For a GET request with
 * <code>URL</code> encoding, the query is appended to it.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Format</var></td>
 * <td><i>optional</i>; either <code>URL</code> encoded, <code>XML</code> or
 * <code>RSSSOAP</code>. Default is <code>URL</code>.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Query</var></td>
 * <td><i>optional</i>; if using <code>URL</code> encoding, a query with
 * placeholders. GET appends it to the URL, POST sends it as body content. If
 * supplied, <var>Variables</var> is ignored.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>XsltFile</var></td>
 * <td><i>optional</i>; if using <code>XML</code> encoding, the XSLT file used
 * to build the request. Without it the default XML format is used.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>Variables</var></td>
 * <td><i>optional</i>; a CSV list of variables to send out of the processed
 * transaction.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>RssSoapOperation</var></td>
 * <td><i>optional</i>; if using <code>RSSSOAP</code> encoding, either
 * <code>REQUEST</code> or <code>REQUESTONLY</code>. Default is
 * <code>REQUEST</code>.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>ResponseFormat</var></td>
 * <td><i>optional</i>; the response format, same values as
 * <var>Format</var>. Default is the value of <var>Format</var>.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>ResponseXsltFile</var></td>
 * <td><i>optional</i>; if the response format is <code>XML</code>, the XSLT
 * file used to read the response.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>UserAgent</var></td>
 * <td><i>optional</i>; the <code>User-Agent</code> header, may contain
 * placeholders.</td>
 * </tr>
 * <tr valign="top">
 * <td><var>ResponseCodeVariable</var></td>
 * <td><i>optional</i>; a variable which receives the HTTP response code.</td>
 * </tr>
 * </table>
 * <p>
 * A response with code 200 is read into the transaction, 202 and 204 are
 * accepted without content, any other code is handled as an error. For
 * <code>RSSSOAP</code> responses the operation is always
 * {@code REQUESTRESPONSE}.
 *
 * @see HttpReader
 * @see HttpConnection
 * @see UrlEncodedTransactionReader
 * @see UrlEncodedPlaceholderTransactionWriter
 * @see RssSoapTransactionReader
 * @see RssSoapTransactionWriter
 * @see XsltXmlTransactionWriter
 * @see XsltDefaultXmlTransactionWriter
 * @see XsltXmlTransactionReader
 * @see XsltDefaultXmlTransactionReader
 * @see PlaceholderTransactionWriter
 */
public class HttpPlugin extends AbstractPlugin<Void> {

    private static final String	CFG_URL						= "Url";
    private static final String	CFG_METHOD				= "Method";
    private static final String	CFG_FORMAT				= "Format";
    private static final String	CFG_QUERY					= "Query";
    private static final String	CFG_XSLT_FILE			= "XsltFile";
    private static final String	CFG_VARIABLES			= "Variables";
    private static final String	CFG_RSS_SOAP_OPERATION	= "RssSoapOperation";
    private static final String	CFG_RESPONSE_FORMAT	= "ResponseFormat";
    private static final String	CFG_RESPONSE_XSLT_FILE	= "ResponseXsltFile";
    private static final String	CFG_CHARSET				= "Charset";
    private static final String	CFG_TIMEOUT			= "Timeout";
    private static final String	CFG_USER_AGENT = "UserAgent";

    private static final String	CFG_RESPONSE_CODE_VARIABLE = "ResponseCodeVariable";

    /**
     * Enum names must match the upper-cased configuration values exactly.
     */
    private enum HttpMethod {
	POST, GET;
    };

    private enum Format {
	URL, XML, RSSSOAP;
    };

    private static final String	DEF_METHOD					= HttpMethod.POST.toString();
    private static final String	DEF_FORMAT				= Format.URL.toString();
    private static final String	DEF_RSS_SOAP_OPERATION	= RssSoapOperation.REQUEST.toString();
    private static final String	DEF_CHARSET				= "UTF-8";
    private static final int		DEF_TIMEOUT			= 0;	// no timeout

    private final HttpMethod			mMethod;
    private final String					mCharset;
    private final String					mContentType;
    private final int						mTimeout;
    private final String					mResponseCodeVariable;

    private HttpConnection					mHttpConnection;
    private TransactionWriter				mUrlFormatter;
    private TransactionWriter				mContentFormatter;
    private TransactionWriter				mUserAgentFormatter;
    private TransactionReader				mResponseReader;
    private HttpReader						mHttpReader;
    private ThreadPoolExecutor				mExecutor;

    public HttpPlugin(PluginConfiguration configuration) throws ConfigurationException {
	super(configuration);

	try {
	    // Matching ignores case, so "get" selects GET. valueOf throws IllegalArgumentException for
	    // any other name.
	    mMethod = HttpMethod.valueOf(configuration.getTrimmedValue(CFG_METHOD, DEF_METHOD).toUpperCase());
	} catch (IllegalArgumentException e) {
	    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_METHOD) + ": unknown value '"
		    + configuration.getTrimmedValue(CFG_METHOD) + "'");
	}

	// initialize some generic HTTP parameters (that apply for everything)
	mCharset = configuration.getTrimmedValue(CFG_CHARSET, DEF_CHARSET);
	try {
	// Checked here so an unknown charset fails at configuration time instead of on each request.
	// Both exceptions forName throws for a bad name extend IllegalArgumentException.
	Charset.forName(mCharset);
	} catch (IllegalArgumentException e) {
	    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CHARSET)
		+ ": unknown charset '" + mCharset + "'");
	}
	mTimeout = configuration.getValue(CFG_TIMEOUT, DEF_TIMEOUT);
	// Negative values are rejected because HttpURLConnection's timeout setters throw on them.
	if (mTimeout < 0) {
	    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_TIMEOUT)
		    + ": cannot be negative");
	}
	final String rawUrl = configuration.getTrimmedRequiredValue(CFG_URL);

	// the default user agent is built from the server project and the
	// plugin name
	mUserAgentFormatter = new PlaceholderTransactionWriter(configuration.getTrimmedValue(CFG_USER_AGENT,
	    "BriroDor-Server/" + getServerProject() + "-" + getName()), mCharset);

	// initialize the request formatters and their matching content types
	try {
	    // Any IllegalArgumentException thrown in this block, not only by valueOf, is reported
	    // below as an unknown Format.
	    Format format = Format.valueOf(configuration.getTrimmedValue(CFG_FORMAT, DEF_FORMAT).toUpperCase());
	    switch (format) {
	    case URL: {
		String query = configuration.getTrimmedValue(CFG_QUERY);
		// With a Query, GET sends Url + "?" + Query with placeholders filled and no body. POST
		// keeps Url unchanged and sends the filled query as the body.
		if (query != null) {
		    // URL appends the query
		    mUrlFormatter = mMethod == HttpMethod.GET
			    ? new UrlEncodedPlaceholderTransactionWriter(rawUrl + "?" + query, mCharset)
			    : new ConstantTransactionWriter(rawUrl, mCharset);

		    // content carries the query for POST
		    mContentFormatter = mMethod == HttpMethod.GET
			    ? new ConstantTransactionWriter(null, mCharset)
			    : new UrlEncodedPlaceholderTransactionWriter(query, mCharset);
		} else {
		    // Without a Query, the listed variables are written as parameters, after "?" for GET
		    // or as the body for POST.
		    String[] publishVars = configuration.getTrimmedCsvValues(CFG_VARIABLES);
		    // URL just appends the rest
		    mUrlFormatter = mMethod == HttpMethod.GET
			    ? new UrlEncodedTransactionWriter(rawUrl + "?", mCharset, publishVars)
			    : new ConstantTransactionWriter(rawUrl, mCharset);

		    // content will just list the rest as parameters
		    mContentFormatter = mMethod == HttpMethod.GET
			    ? new ConstantTransactionWriter(null, mCharset)
			    : new UrlEncodedTransactionWriter(null, mCharset, publishVars);
		}
		// With the default charset this is "application/x-www-form-urlencoded;charset=UTF-8".
		mContentType = "application/x-www-form-urlencoded;charset=" + mCharset;
		break;
	    }
	    case XML: {
		// the URL is constant, the content is XML
		mUrlFormatter = new ConstantTransactionWriter(rawUrl, mCharset);
		String xsltFileName = configuration.getTrimmedValue(CFG_XSLT_FILE);
		String[] xsltVars = configuration.getTrimmedCsvValues(CFG_VARIABLES);

		try {
		    mContentFormatter = xsltFileName == null
			? new XsltDefaultXmlTransactionWriter(mCharset, null, null, xsltVars)
			: new XsltXmlTransactionWriter(getName(), xsltFileName, mCharset, null,	null, xsltVars);
		    // register the XSLT file as a resource
		    if (xsltFileName != null) {
			    // Errors from creating the writer or registering the file are both reported under
			    // the XsltFile parameter.
			    registerResource(new FileResource(xsltFileName));
		    }
		} catch (ConfigurationException e) {
		    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_XSLT_FILE) + ": "
			    + e.getMessage());
		}
		mContentType = "text/xml;charset=" + mCharset;
		break;
	    }
	    case RSSSOAP: {
		// the URL is constant, the content is a SOAP message
		mUrlFormatter = new ConstantTransactionWriter(rawUrl, mCharset);
		String[] xsltVars = configuration.getTrimmedCsvValues(CFG_VARIABLES);
		RssSoapOperation rssWSDLOp;
		// Only REQUEST and REQUESTONLY are accepted for sending. Any other operation, such as
		// REQUESTRESPONSE, is reported as an unknown value.
		try {
		    rssWSDLOp = RssSoapOperation.valueOf(configuration.getTrimmedValue(CFG_RSS_SOAP_OPERATION,
			    DEF_RSS_SOAP_OPERATION).toUpperCase());
		} catch (IllegalArgumentException e) {
		    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RSS_SOAP_OPERATION)
			    + ": unknown value '" + configuration.getTrimmedValue(CFG_RSS_SOAP_OPERATION) + "'");
		}
		// only request operations are allowed for sending
		if (rssWSDLOp == RssSoapOperation.REQUEST || rssWSDLOp == RssSoapOperation.REQUESTONLY) {
		    mContentFormatter = new RssSoapTransactionWriter(rssWSDLOp, mCharset, xsltVars);
		} else {
		    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RSS_SOAP_OPERATION)
			    + ": unknown value '" + configuration.getTrimmedValue(CFG_RSS_SOAP_OPERATION) + "'");
		}
		mContentType = "text/xml;charset=" + mCharset;
		break;
	    }
	    // Never reached for a valid Format, but without it the final field mContentType would not
	    // be definitely assigned after the switch.
	    default:
		throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FORMAT)
			+ ": unknown value '" + configuration.getTrimmedValue(CFG_FORMAT) + "'");
	    }
	} catch (IllegalArgumentException e) {
	    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FORMAT) + ": unknown value '"
		    + configuration.getTrimmedValue(CFG_FORMAT) + "'");
	}

	// do the same for the response reader
	mHttpReader = new HttpReader();
	try {
	    // ResponseFormat falls back to Format, and Format falls back to URL.
	    Format format = Format.valueOf(configuration.getTrimmedValue(CFG_RESPONSE_FORMAT,
		    configuration.getTrimmedValue(CFG_FORMAT, DEF_FORMAT)).toUpperCase());
	    switch (format) {
	    case URL:
		mResponseReader = new UrlEncodedTransactionReader(mCharset);
		break;
	    case XML: {
		String xsltFileName = configuration.getTrimmedValue(CFG_RESPONSE_XSLT_FILE);
		try {
		    mResponseReader = xsltFileName == null
			    ? new XsltDefaultXmlTransactionReader()
			    : new XsltXmlTransactionReader(xsltFileName);

			// register the XSLT file as a resource
			if (xsltFileName != null) {
			    registerResource(new FileResource(xsltFileName));
			}
		} catch (ConfigurationException e) {
		    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RESPONSE_XSLT_FILE)
			    + ": " + e.getMessage());
		}
		break;
	    }
	    case RSSSOAP:
		// RSSSOAP responses are always read with REQUESTRESPONSE, whatever RssSoapOperation is
		// configured.
		mResponseReader = new RssSoapTransactionReader(RssSoapOperation.REQUESTRESPONSE);
		break;
	    default:
		throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RESPONSE_FORMAT)
			+ ": unknown value '" + configuration.getTrimmedValue(CFG_RESPONSE_FORMAT) + "'");
	    }
	} catch (IllegalArgumentException e) {
	    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_RESPONSE_FORMAT)
		    + ": unknown value '" + configuration.getTrimmedValue(CFG_RESPONSE_FORMAT) + "'");
	}

	// apply the log message prefixes to all format readers and writers
	mUrlFormatter.setLogPrefix(mLogMsgPrefix);
	mContentFormatter.setLogPrefix(mLogMsgPrefix);
	mUserAgentFormatter.setLogPrefix(mLogMsgPrefix);
	mResponseReader.setLogPrefix(mLogMsgPrefix);

	// optional variable receiving the HTTP response code
	mResponseCodeVariable = configuration.getTrimmedValue(CFG_RESPONSE_CODE_VARIABLE);

	// a single connection instance, copies create their own
	mHttpConnection = new HttpConnection(mMethod.toString(), mCharset, mContentType, mTimeout);
	// an executor with at most one thread, which ends after one idle minute,
	// used for the actual request
	mExecutor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
	    @Override public Thread newThread(Runnable r) {
		return new Thread(r, getName() + "/HttpRequest");
	    }
	});
    }

    @Override public HttpPlugin copy() throws CheckedPluginException, InterruptedException {
	HttpPlugin copy = (HttpPlugin) super.copy();
	// Each copy gets a new connection, HTTP reader and executor, plus copies of the formatters and
	// response reader, rather than sharing this instance's.
	copy.mHttpConnection = new HttpConnection(mMethod.toString(), mCharset, mContentType, mTimeout);
	copy.mUrlFormatter = mUrlFormatter.copy();
	copy.mContentFormatter = mContentFormatter.copy();
	copy.mUserAgentFormatter = mUserAgentFormatter.copy();
	copy.mResponseReader = mResponseReader.copy();
	copy.mHttpReader = new HttpReader();
	copy.mExecutor = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
	    @Override
	    public Thread newThread(Runnable r) {
		return new Thread(r, getName() + "/HttpRequest");
	    }
	});
	return copy;
    }

    @Override public Void onProcess(Transaction context) throws CheckedPluginException, InterruptedException {
	try {
	    // format the URL, content and user agent from the transaction
	    String urlString = mUrlFormatter.toString(context);
	    String content = mContentFormatter.toString(context);
	    String userAgent = mUserAgentFormatter.toString(context);

	    // prepare() must come before submit, since call() reads the fields it sets.
	    mHttpConnection.prepare(urlString, content, userAgent);

	    // verbosely log the http request
	    if (isTraceEnabled()) {
		// HttpConnection.toString() prints the method, URL, headers and, when present, the full
		// content.
		logTrace(context, "sending HTTP request:\n" + mHttpConnection);
	    }

	    Future<HttpURLConnection> future = mExecutor.submit(mHttpConnection);

	    try {
		// Future.get with a timeout of 0 would time out at once, so 0 takes the unbounded get()
		// instead. The timeout covers connecting, sending and receiving the status line, but not
		// reading the body below.
		HttpURLConnection con = mTimeout == 0
			// just wait for the response
			? future.get()
			// wait at most the timeout
			: future.get(mTimeout, TimeUnit.MILLISECONDS);

		// Returns the code already fetched in call(), so no second request is sent.
		int code = con.getResponseCode();
		// The code is stored before it is checked, so error codes are recorded as well.
		if (mResponseCodeVariable != null) {
		    context.set(mResponseCodeVariable, code);
		}
		if (isTraceEnabled()) {
		    logTrace(context, "received HTTP response with code: " + code);
		}
		// Only 200 is read. 202 and 204 are accepted without content, and every other code is an
		// error, including other 2xx codes such as 201.
		switch (code) {
		case HttpURLConnection.HTTP_OK: {
		    // The body is read on this thread, outside the future, so only the connection's read
		    // timeout limits it.
		    String response = mHttpReader.readAll(con.getInputStream(), mCharset);
		    if (isTraceEnabled()) {
			logTrace(context, "HTTP response content: " + response);
		    }

		    // use the response to read from
		    mResponseReader.read(response, context);
		    break;
		}
		case HttpURLConnection.HTTP_ACCEPTED:
		case HttpURLConnection.HTTP_NO_CONTENT: {
		    // do nothing
		    break;
		}
		default:
		    String message = con.getResponseMessage();
		    // The outer IOException handler catches this, so code 404 with message "Not Found"
		    // becomes "java.io.IOException: 404 - Not Found". The message is URL-decoded, so a '+'
		    // turns into a space.
		    throw new java.io.IOException(code + " - "
			    + (message == null ? "" : URLDecoder.decode(message, mCharset)));
		}
	    } catch (TimeoutException e) {
		// The worker may still be blocked in the request. cancel(true) interrupts it and purge()
		// removes the cancelled task from the queue.
		try {
		    // at least try to close it nicely
		    mHttpConnection.terminate();
		} catch (IOException closeException) {
		    logError("while closing connection: " + SysTool.getMessageOrStackTrace(closeException));
		}
		// cancel and interrupt the request thread
		future.cancel(true);
		// make sure that the futures do not remain open
		mExecutor.purge();
		handleError(context, "timeout occured for request");
	    } catch (ExecutionException e) {
		// Exceptions thrown inside HttpConnection.call() arrive here wrapped, and the message is
		// the cause's toString(), e.g. "java.net.SocketTimeoutException: Read timed out".
		handleError(context, e.getMessage());
	    } catch (MalformedURLException e) {
		handleError(context, e.getMessage());
	    } catch (FileNotFoundException e) {
		handleError(context, "URL '" + e.getMessage() + "' not found on server");
	    } catch (SSLHandshakeException e) {
		handleError(context, "SSL handshake failed " + e.getMessage());
	    } catch (DataFormatException e) {
		// This DataFormatException can only come from reading the response into the transaction.
		handleError(context, "could not parse response: " + e.getMessage());
	    }
	} catch (DataFormatException e1) {
	    // Same exception type as the inner handler, but thrown while formatting the URL, content
	    // or user agent, before anything is sent.
	    handleError(context, "could not format request: " + e1.getMessage());
	} catch (IOException e1) {
	    // any other I/O error
	    handleError(context, e1.getClass().getName() + ": " + e1.getMessage());
	}
	return null;
    }

    @Override
    public void terminate() {
	super.terminate();

	try {
	    mExecutor.shutdown();
	    // shutdown() still lets a queued or running request run to its end. This waits for it
	    // without a bound, so with Timeout 0 a hanging request blocks terminate().
	    mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
	} catch (InterruptedException e) {
	    // An interrupt ends the wait. The finally block still closes the connection before the
	    // RuntimeException propagates.
	    throw new RuntimeException(e);
	} finally {
	    try {
		// close a connection that is still open
		mHttpConnection.terminate();
	    } catch (IOException e) {
		logError("while closing connection: " + SysTool.getMessageOrStackTrace(e));
	    }
	}
    }

}
