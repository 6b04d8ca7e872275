package com.brirodor.server.service.component.stream;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ByteSplicedInputStream;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.core.EOFAtSafePointException;
import com.brirodor.server.service.component.core.SafePointInputStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;

/**
 * Splits a byte stream into streams separated by a separator byte.
 * <p>
 * Each stream is passed to the child, which is then finished, and the
 * output separator byte is written after the child's output. Processing
 * ends when the input ends at a stream boundary.
 */
public class ByteFramedStream
    extends AbstractComponent<ComponentStream, ComponentStream> {

    /**
     * Configuration key for the separator byte.
     * Same key as used by BosProtocolStream.
     */
    private static final String KEY_SEPARATOR = "StdEofChar";
    
    /**
     * Default separator byte.
     */
    private static final byte DEF_SEPARATOR = (byte) 0;

    /**
     * The special byte value for this instance indicating the end of a stream.
     */
    private final byte mInSeparator;
    
    /**
     * Byte written to separate multiple streams.
     */
    private final byte mOutSeparator;

    
    /**
     * Constructor.
     * @param  config  configuration
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public ByteFramedStream(Configuration config, Component<ComponentStream,?,?> parent)
            throws ConfigurationException {
        super(config, parent);
        // The default separator is byte 0. With this constructor, input and output use the same
        // byte.
        mInSeparator = config.getValue(KEY_SEPARATOR, DEF_SEPARATOR);
        mOutSeparator = mInSeparator;
    }


    /**
     * Constructor used by BoS protocol stream.
     * @param config configuration
     * @param inSeparator byte identifying the end of an input stream
     * @param outSeparator byte written after each output stream
     * @param parent parent component
     */
    ByteFramedStream(Configuration config, byte inSeparator, byte outSeparator, Component<ComponentStream,?,?> parent) {
        // No configuration key is read here; the separators come from the BoS start bytes.
        super(config, parent);
        mInSeparator = inSeparator;
        mOutSeparator = outSeparator;
    }


    /**
     * Passes each separated input stream to the child, finishes the
     * child and writes the output separator, until the input ends
     * at a stream boundary.
     */
    @Override
    public void request(ComponentStream wireStream) throws ComponentException {
        // The spliced stream ends each segment at the separator byte. The safe point stream tells
        // a clean end between segments from an end inside a segment.
        SafePointInputStream safeInputStream = 
                new SafePointInputStream(new ByteSplicedInputStream(mInSeparator, wireStream.getInputStream()));
        // The child reads one segment at a time but writes straight to the wire output.
        ComponentStream joinedStream      = new ComponentStream(safeInputStream, wireStream.getOutputStream());
        try {
            while (true) {
                // throws EOFAtSafePointException if end of SafePointInputStream
                // coincides with end of ByteSplicedInputStream now, i.e. if the
                // client ended the dialog now, or at the next read
                safeInputStream.setSafePoint();
                mChild.request(joinedStream);
                // The child is finished after every segment, so per-stream state in the child
                // starts fresh for the next segment.
                mChild.finish();
                // The separator is written after every segment, even if the child wrote no output.
                wireStream.write(mOutSeparator);
                wireStream.getOutputStream().flush(); // send the response of this stream now
            }
        }
        // normal exit
        catch(EOFAtSafePointException eofAtSafePointException) { }
        catch(IOException ex) {
            // Any other read or write error stops the loop as a ComponentException.
            throw new ComponentException(ex.getMessage());
        }
    }
}
