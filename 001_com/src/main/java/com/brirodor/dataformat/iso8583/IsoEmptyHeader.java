package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stateless header of zero bytes: read consumes nothing and write emits nothing, so one shared
 * instance serves every message.
 */
public class IsoEmptyHeader
implements Header {

	/** The one 'instance' of the class. */
	public static final Header INSTANCE = new IsoEmptyHeader();


	/**
	 * Creates a new instance.
	 */
	private IsoEmptyHeader() {
		// nothing to do here
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Header#read(InputStream)
	 */
	@Override
	public void read(InputStream in)
	throws IOException, DataFormatException {
		// no data to read
	}


	/*
	 * (non-Javadoc)
	 * @see com.brirodor.dataformat.core.Header#write(OutputStream)
	 */
	@Override
	public void write(OutputStream out)
	throws IOException, DataFormatException {
		// header is empty - nothing to do
	}
}
