/*
 * Puts the configured Prefix bytes in front of the request input, so the child reads them before
 * the real data. It also writes the ResponsePrefix bytes to the response output before the child
 * runs. Both strings are encoded with Charset, which is read only when one of them is set and
 * defaults to the platform charset. No state is kept between calls, so there is no finish step.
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
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class PrefixStream extends AbstractComponent<ComponentStream, ComponentStream> {

	private static final String CFG_PREFIX = "Prefix";

	private static final String CFG_RESPONSE_PREFIX = "ResponsePrefix";

	private static final String CFG_CHARSET = "Charset";

	private final byte[] mPrefixBytes;

	private final byte[] mResponsePrefixBytes;

    public PrefixStream(Configuration config, Component<ComponentStream, ?, ?> child)
			throws ConfigurationException {
		super(config, child);
		final String prefix = config.getTrimmedUnescapeUnicodeValue(CFG_PREFIX);
		final String responsePrefix = config.getTrimmedUnescapeUnicodeValue(CFG_RESPONSE_PREFIX);
		final String charsetName = prefix == null && responsePrefix == null ? null : config.getTrimmedValue(CFG_CHARSET, Charset.defaultCharset().name());
		try {
			mPrefixBytes = prefix == null ? null : prefix.getBytes(charsetName);
			mResponsePrefixBytes = responsePrefix == null ? null : responsePrefix.getBytes(charsetName);
		}
		catch(UnsupportedEncodingException e) {
			// An unknown charset name fails at construction as a ConfigurationException, not
			// during requests.
			throw new ConfigurationException("invalid "+config.getParameter(CFG_CHARSET)+": "+charsetName);
		}
	}

	@Override
    public void request(ComponentStream componentStream) throws ComponentException {
		if(mPrefixBytes != null) {
			componentStream.setInputStream(new SequenceInputStream(new ByteArrayInputStream(mPrefixBytes), componentStream.getInputStream()));
		}
		// Written and flushed before the child gets the stream, so the prefix comes before every
		// byte the child writes; a write failure ends the request before the child is called.
		if(mResponsePrefixBytes != null) {
			try {
				componentStream.getOutputStream().write(mResponsePrefixBytes);
				componentStream.getOutputStream().flush();
			}
			catch(IOException e) {
				throw new ComponentIOException("could not write "+CFG_RESPONSE_PREFIX+" because of: "+e.getMessage());
			}
		}
		mChild.request(componentStream);
	}
}
