package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Handles the BoS protocol: the stream starts with the bytes "BoS"
 * followed by the separator byte of the client. If responses are
 * sent, "BoS" and the output separator are written back. The rest
 * of the stream is processed by a byte-framed stream using the
 * client's separator for input and the output separator for output.
 */
public class BosProtocolStream extends AbstractComponent<ComponentStream, ComponentStream> {

    /**
     * Configuration key for the output separator byte.
     * Same key as used by ByteFramedStream.
     */
    private static final String
    KEY_OUTPUT_SEPARATOR = "StdEofChar";
    
    /**
     * Default output separator byte, meaning that the input
     * separator byte is used for output as well.
     */
    private static final byte
    DEF_OUTPUT_SEPARATOR = (byte) 0xff;

    
    /**
     * The BoS protocol start bytes.
     */
    private final static byte[] PROTOCOL_BYTES = "BoS".getBytes(Charset.forName("US-ASCII"));

    /** 
     * Configuration */
    private final Configuration mConfig;
    
    /**
     * The configured byte value terminating each output data stream.
     */
    private final byte mOutputSeparator;
    
    
    /**
     * Constructor.
     *
     * @param  config  configuration
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public BosProtocolStream(Configuration config, Component<ComponentStream,?,?> parent) throws ConfigurationException {
        super(config, parent);
        mConfig = config;
        // The default 0xff means "same as input", so 0xff itself cannot be configured as a
        // distinct output separator.
        mOutputSeparator = config.getValue(KEY_OUTPUT_SEPARATOR, DEF_OUTPUT_SEPARATOR);
    }


    @Override
    public void request(ComponentStream wireStream) throws ComponentException {
        // read the BoS protocol start and the input separator
        try {
            // The start bytes are checked one at a time, and the first mismatch aborts the stream.
            readKnownBytes(wireStream, PROTOCOL_BYTES);
            // The client's separator byte can be any value, including 0.
            byte inputSeparator = readByte(wireStream);
            // respond with BoS and the output separator
            byte outputSeparator = mOutputSeparator != DEF_OUTPUT_SEPARATOR ? mOutputSeparator : inputSeparator;
            if (mSendResponse) {
                wireStream.write(PROTOCOL_BYTES);
                wireStream.write(outputSeparator);
                wireStream.getOutputStream().flush(); // flush now to send BoS before the next read operation
            }
            // pass the stream to the framed stream
            ByteFramedStream framed = new ByteFramedStream(mConfig, inputSeparator, outputSeparator, mChild);
            framed.request(wireStream);
        } catch(IOException ex) {
            // An end of stream inside the start bytes arrives here as an EOFException and becomes
            // a ComponentException.
            throw new ComponentException(ex.getMessage());
        }
    }
    
    
    /**
     * Reads a known byte sequence from the stream.
     * @param wireStream stream to read from
     * @param knownBytes expected bytes
     * @throws ComponentException if unexpected bytes occur
     * @throws IOException if reading fails
     */
    private void readKnownBytes(ComponentStream wireStream, byte[] knownBytes) throws ComponentException, IOException {
        int max = knownBytes.length;
        for (int i = 0; i < max; ++i) {
            byte b = readByte(wireStream);
            if (b != knownBytes[i]) {
                // Positions are reported from 1, so a wrong third byte reports position 3.
                throw new ComponentException("expected byte '" + SysTool.info(knownBytes[i]) + "' but received '" + SysTool.info(b) + "' at position " + (i + 1));
            }
        }
    }

    
    /**
     * Reads a single byte.
     * @throws EOFException if the end of the stream occurs
     * @throws IOException if reading fails
     */
    private byte readByte(ComponentStream wireStream) throws IOException {
        int i = wireStream.read();
        // -1 marks the end of the stream. Other values 0 to 255 are narrowed to a signed byte,
        // like the expected bytes, so the comparisons match.
        if (i == -1) throw new EOFException("EOF");
        return (byte) i;
    }

}
