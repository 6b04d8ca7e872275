package com.brirodor.server.plugin.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Manages sending a request to an HTTP endpoint. Sends a fully formatted
 * request and saves the connection so we can close it nicely afterwards.
 */
class HttpConnection implements Callable<HttpURLConnection> {

    private final String	mMethod;
    private final String	mCharset;
    private final String	mContentType;
    private final int		mTimeout;
    private String		mUrl;
    private String		mContent;
    private String		mUserAgent;
    private HttpURLConnection	mCon		= null;
    /**
     * Set only once call() has received a response code. terminate() closes the connection only
     * while this is true.
     */
    private boolean		mIsConnected	= false;

    /**
     * Creates a new connection using the given request method. The charset is
     * used to encode the request content. The contentType is sent as the
     * Content-Type header. The timeout in milliseconds is applied to both
     * connecting and reading; 0 means no timeout.
     *
     * @param method HTTP request method
     * @param charset to use to encode the content
     * @param contentType value of the Content-Type header
     * @param timeoutMs for connecting and reading
     */
    HttpConnection(final String method, final String charset, final String contentType,
	    final int timeoutMs) {
	mMethod = method;
	mCharset = charset;
	mContentType = contentType;
	mTimeout = timeoutMs;
    }

    /**
     * Prepare the connection by setting URL, content and user agent.
     */
    void prepare(final String url, final String content, final String userAgent) {
	mUrl = url;
	mContent = content;
	mUserAgent = userAgent;
	// Reset so that terminate() does not act on the previous connection before call() has
	// completed the new one.
	mIsConnected = false;
    }

    /**
     * Sends the request and waits for the response code. This is a blocking
     * operation, meant to be run by an executor.
     */
    @Override
    public HttpURLConnection call() throws Exception {
	mCon = (HttpURLConnection) new URL(mUrl).openConnection();
	// The same value bounds connecting and each blocking read separately, so a whole request may
	// take longer than the timeout.
	mCon.setReadTimeout(mTimeout);
	mCon.setConnectTimeout(mTimeout);
	mCon.setRequestMethod(mMethod);

	mCon.setRequestProperty("Accept-Charset", mCharset);
	mCon.setRequestProperty("User-Agent", mUserAgent);
	mCon.setRequestProperty("Content-Type", mContentType);
	if (mContent != null) {
	    // Content-Length counts encoded bytes, not characters: in UTF-8 the string "aé" is 3
	    // bytes.
	    byte[] rawContent = mContent.getBytes(mCharset);
	    mCon.setRequestProperty("Content-Length", Integer.toString(rawContent.length));

	    // send the content as a body of the request
	    mCon.setDoOutput(true);
	    OutputStream output = mCon.getOutputStream();
	    try {
		output.write(rawContent);
		output.flush();
	    } finally {
		output.close();
	    }
	}

	// Forces the request to be sent and the status line read. If this throws, mIsConnected stays
	// false.
	mCon.getResponseCode(); // might potentially throw an exception
	mIsConnected = true;
	return mCon;
    }

    void terminate() throws IOException {
	if (mIsConnected) {
	    try {
		// The finally block disconnects even when getInputStream() throws, as it does for error
		// status codes.
		mCon.getInputStream().close();
	    } finally {
		mCon.disconnect();
		mCon = null;
	    }
	}
    }

    @Override public String toString() {
	StringBuilder str = new StringBuilder();
	str.append("Method         = ").append(mMethod).append("\n");
	str.append("Url            = ").append(mUrl).append("\n");
	str.append("Accept-Charset = ").append(mCharset).append("\n");
	str.append("User-Agent     = ").append(mUserAgent);
	if (mContent != null) {
	    try {
		str.append("\n").append("Content-Type   = ").append(mContentType).append("\n");
		str.append("Content-Length = ").append(mContent.getBytes(mCharset).length).append("\n");
		str.append("Content        = ").append(mContent);
	    } catch (UnsupportedEncodingException e) {
		// toString() cannot throw checked exceptions, so an unknown charset is rethrown unchecked.
		throw new RuntimeException(e);
	    }
	}
	return str.toString();
    }
}
