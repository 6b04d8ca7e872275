/*
 * Optionally copies the raw bytes flowing through a stream pair into dump files, then passes the
 * stream on to the child. For each direction, request wraps the input or output in a dumping
 * stream writing to a new file derived from the configured name. It does so only when a file name
 * is configured and trace logging is enabled for that direction's logger. finish closes whatever
 * dump files request opened, and copy starts each copy with no open dump streams.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.core.DumpingInputStream;
import com.brirodor.server.service.component.core.DumpingOutputStream;
import com.brirodor.shared.configuration.Configuration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Dumps both streams of an input stream to seperate files.
 */
public class Stream2DumpFile extends AbstractComponent<ComponentStream, ComponentStream> {

	private static final String KEY_REQUEST_DUMP_FILE = "RequestDumpFile";
	private static final String KEY_RESPONSE_DUMP_FILE = "ResponseDumpFile";
	
	private final File mRequestDumpFile;
	private final File mResponseDumpFile;
	private final Logger mRequestLog;
	private final Logger mResponseLog;

	private OutputStream mRequestDumpStream = null;
	private OutputStream mResponseDumpStream = null;

    /**
     * Creates a new component from the given configuration.
     * @param config the configuration for the component.
     * @param child the child for the component.
     */
    public Stream2DumpFile(final Configuration config, final Component<ComponentStream, ?, ?> child) {
        super(config, child);
        // Each section and direction gets its own logger, so tracing can be switched on for
        // requests and responses independently.
        mRequestLog = Logger.getLogger(Stream2DumpFile.class.getName() + "." + config.getSectionName() + ".request");
        mResponseLog = Logger.getLogger(Stream2DumpFile.class.getName() + "." + config.getSectionName() + ".response");
        String fileName = config.getTrimmedValue(KEY_REQUEST_DUMP_FILE);
        // Leaving the setting out turns dumping off for that direction.
        mRequestDumpFile = (fileName == null) ? null : new File(fileName);
        fileName = config.getTrimmedValue(KEY_RESPONSE_DUMP_FILE);
        mResponseDumpFile = (fileName == null) ? null : new File(fileName);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#request(java.lang.Object)
     */
    @Override
    public void request(final ComponentStream stream) throws ComponentException {
    	// Both conditions are checked on every request, so a change of trace level takes effect
    	// with the next stream.
    	if ((mRequestDumpFile != null) && mRequestLog.isTraceEnabled()) {
    		try {
    			// Locking on the File makes callers of this component choose the next free file
    			// and open it one at a time.
    			synchronized(mRequestDumpFile) {
	    			mRequestDumpStream = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(mRequestDumpFile)));
    			}
				stream.setInputStream(new DumpingInputStream(mServiceName, stream.getInputStream(), mRequestDumpStream));
			} catch (IOException e) {
				// The failure is only logged; the stream goes on to the child with this direction
				// not dumped.
				log(LogLevel.ERROR, "could not create dump file for request: " + e.getMessage());
			}
    	}
    	if ((mResponseDumpFile != null) && mResponseLog.isTraceEnabled()) {
    		try {
    			synchronized(mResponseDumpFile) {
	    			mResponseDumpStream = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(mResponseDumpFile)));
    			}
    			// The response side is wrapped the same way, so the child's writes are copied into
    			// the response dump file.
    			stream.setOutputStream(new DumpingOutputStream(mServiceName, stream.getOutputStream(), mResponseDumpStream));
			} catch (IOException e) {
				log(LogLevel.ERROR, "could not create dump file for response: " + e.getMessage());
			}
    	}
        mChild.request(stream);
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#copy()
     */
    @Override
    public Stream2DumpFile copy() {
    	Stream2DumpFile copy = (Stream2DumpFile) super.copy();
    	// The copy opens its own dump files in request instead of holding streams that this
    	// instance closes.
    	copy.mRequestDumpStream = null;
    	copy.mResponseDumpStream = null;
    	return copy;
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#finish()
     */
    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
	        // Each dump file is closed in its own try, so a failure on the request file still lets
	        // the response file close. Both fields are reset either way for the next request.
	        if (mRequestDumpStream != null) {
	    		try {
					mRequestDumpStream.close();
				} catch (IOException e) {
					log(LogLevel.ERROR, "could not close dump file for request: " + e.getMessage());
				} finally {
					mRequestDumpStream = null;
				}
	    	}
	        if (mResponseDumpStream != null) {
	    		try {
					mResponseDumpStream.close();
				} catch (IOException e) {
					log(LogLevel.ERROR, "could not close dump file for response: " + e.getMessage());
				} finally {
					mResponseDumpStream = null;
				}
	    	}
        }
    }
}
