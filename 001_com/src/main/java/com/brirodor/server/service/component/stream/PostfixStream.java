/*
 * Appends the configured Postfix bytes after the end of the request input, so the child reads them
 * once the real input is used up. After the child has finished, it writes the ResponsePostfix
 * bytes to the response output. request stores the output stream, and finish writes to it and then
 * clears it. Both strings are encoded with Charset, which is read only when one of them is set and
 * defaults to the platform charset.
 */
package com.brirodor.server.service.component.stream;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class PostfixStream extends AbstractComponent<ComponentStream, ComponentStream> {

	private static final String CFG_POSTFIX = "Postfix";

	private static final String CFG_RESPONSE_POSTFIX = "ResponsePostfix";

	private static final String CFG_CHARSET = "Charset";

	/**
	 * Null when Postfix is not configured, in which case the input stream is left unchanged.
	 */
	private final byte[] mPostfixBytes;

	private final byte[] mResponsePostfixBytes;

	private OutputStream mOutputStream;

	public PostfixStream(Configuration config, Component<ComponentStream, ?, ?> child)
			throws ConfigurationException {
		super(config, child);
		final String postfix = config.getTrimmedUnescapeUnicodeValue(CFG_POSTFIX);
		final String endMsgPostfix = config.getTrimmedUnescapeUnicodeValue(CFG_RESPONSE_POSTFIX);
		final String charsetName = postfix == null && endMsgPostfix == null ? null : config.getTrimmedValue(CFG_CHARSET, Charset.defaultCharset().name());
		try {
			mPostfixBytes = postfix == null ? null : postfix.getBytes(charsetName);
			mResponsePostfixBytes = endMsgPostfix == null ? null : endMsgPostfix.getBytes(charsetName);
		}
		catch(UnsupportedEncodingException e) {
			throw new ConfigurationException("invalid "+config.getParameter(CFG_CHARSET)+": "+charsetName);
		}
	}

    @Override
    public void request(ComponentStream componentStream) throws ComponentException {
		assert mOutputStream == null;

		mOutputStream = componentStream.getOutputStream();
		if(mPostfixBytes != null) {
			componentStream.setInputStream(new SequenceInputStream(componentStream.getInputStream(), new ByteArrayInputStream(mPostfixBytes)));
		}
		mChild.request(componentStream);
	}

	@Override
	public void finish() throws ComponentException {
		try {
			// The child finishes first, so the postfix follows everything it wrote. The postfix is
			// written even if super.finish throws, and an exception from this write then replaces
			// that one.
			super.finish();
		}
		finally {
			try {
				// The null check on the stream covers a finish with no request before it.
				if(mResponsePostfixBytes != null && mOutputStream != null) {
					mOutputStream.write(mResponsePostfixBytes);
					mOutputStream.flush();
				}
			}
			catch(IOException e) {
				throw new ComponentIOException("could not write "+CFG_RESPONSE_POSTFIX+" because of: "+e.getMessage());
			}
			finally {
				mOutputStream = null;
			}
		}
	}
}
