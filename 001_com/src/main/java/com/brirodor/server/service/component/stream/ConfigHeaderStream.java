package com.brirodor.server.service.component.stream;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.AsciiLineReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;

/**
 * Extracts configuration key-value settings from a header at the
 * start of a character data stream and passes the remaining data
 * unchanged to the child.
 * <p>
 * The header starts with a {@code #ConfigStart} line and ends with
 * a {@code #ConfigEnd} line; settings are given as
 * {@code #<key>=<value>} lines and are passed to the child as
 * properties. Lines starting with {@code ##} are comments.
 */
public class ConfigHeaderStream
	 extends AbstractComponent<ComponentStream, ComponentStream> {

	/**
	 * Leading string of a configuration command line.
	 */
	public static final String
	CONFIG_PREFIX = "#";
	
	/**
	 * Length of a configuration prefix.
	 */
	public static final int
	CONFIG_PREFIX_LEN = CONFIG_PREFIX.length();
	
	/**
	 * Leading string of a comment inside a configuration command.
	 */
	private static final String
	CONFIG_COMMENT_PREFIX = CONFIG_PREFIX + CONFIG_PREFIX;
	
	/**
	 * Command for the start of the configuration.
	 */
	public static final String
	CONFIG_START = "ConfigStart";
	
	/**
	 * Command for the end of the configuration.
	 */
	public static final String
	CONFIG_END = "ConfigEnd";
	
	/**
	 * Configuration key for the name of the project to load.
	 */
	public static final String
	CONFIG_KEY_PROJECT = "Project";
	
	/**
	 * Configuration key for the revision of the project to load.
	 */
	public static final String
	CONFIG_KEY_REVISION = "Revision";
	
	/**
	 * Configuration key for the Data ID column.
	 */
	private static final String
	CONFIG_KEY_DATAIDCOL = "DataIdCol";

	
    /**
     * Constructor.
     * @param  config  configuration
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
	public ConfigHeaderStream(Configuration config, Component<ComponentStream,?,?> parent) throws ConfigurationException {
		super(config, parent);
	}

	
	/**
	 * @throws ComponentException if the configuration header is not terminated or reading fails
	 */
	@Override
	public void request(ComponentStream wireStream) throws ComponentException {
		boolean isInConfig        = false;
		String  remainderString  = null;
		// The line reader reads ahead; whatever it buffered beyond the last line is given back
		// through getReadBytes().
		AsciiLineReader lineReader = new AsciiLineReader(wireStream.getInputStream());

		try {
			String line;
			while ((line = lineReader.readLine()) != null) {
				if (line.startsWith(CONFIG_PREFIX)) {
					// Comment lines are dropped wherever they occur, including before
					// #ConfigStart.
					if (line.startsWith(CONFIG_COMMENT_PREFIX)) continue;
					String rawLine = line;
					// strip configuration prefix
					line = line.substring(CONFIG_PREFIX_LEN).trim();
					
					if (!isInConfig) {
						// break out of the configuration if no
						// configuration was found at the beginning
						if (!line.equals(CONFIG_START)) {
							// Without a leading #ConfigStart there is no header, and this line
							// starts the data.
							remainderString = rawLine;
							break;
						}
						isInConfig = true;
					} else {
						if (line.equals(CONFIG_END)) {
							// The line after #ConfigEnd is the first data line, or null if the
							// stream ends there.
							remainderString = lineReader.readLine();
							isInConfig = false;
							break;
						}
						// A value containing "=" splits into more than two items, so its line is
						// ignored. "#Project=" gives one item and is also ignored. "#Project =
						// Demo" gives key "Project" and value "Demo" after trimming.
						String[] items = line.split("=");
						if (items.length != 2 ||        // <key>=<value>
							items[0].length() <= 0 ||   // no empty key defined
							items[1].length() <= 0) {   // no empty value defined
							continue;
						}
						// Keys other than Project, Revision and DataIdCol are ignored.
						if (items[0].trim().equals(CONFIG_KEY_PROJECT)) {
							mChild.handleProperty(ComponentProperties.projectNameProperty, items[1].trim());
						} else if (items[0].trim().equals(CONFIG_KEY_REVISION)) {
							mChild.handleProperty(ComponentProperties.cucRevisionProperty, items[1].trim());
						}
						else if (items[0].trim().equals(CONFIG_KEY_DATAIDCOL)) {
							mChild.handleProperty(ComponentProperties.dataIdColProperty, items[1].trim());
						}
					}
				} else if (isInConfig) {
					// broken format
					throw new ComponentException("expected #ConfigEnd at the end of the configuration header");
				} else {
					// break out of the configuration if no
					// configuration was found at the beginning
					remainderString = line;
					break;
				}
			}
			if (isInConfig) {
				throw new ComponentException("expected #ConfigEnd at the end of the configuration header");
			}
		} catch (IOException ie) {
			throw new ComponentException(ie.getMessage());
		}

		// merge the standard input stream (source)
		// and the header remainder (if there is one)
		wireStream.setInputStream(
				new SequenceInputStream(new ByteArrayInputStream(getReadBytes(remainderString, lineReader)),
						                wireStream.getInputStream()));
		// The child sees the remainder line, then its line break, then the bytes the reader
		// buffered, then the rest of the wire stream, in that order.
		mChild.request(wireStream);
	}

	
	/**
	 * Returns the remainder line encoded as bytes, followed by the
	 * line break and the bytes still buffered in the reader.
	 */
	private byte [] getReadBytes(String remainderString, AsciiLineReader lineReader) {
		byte[] buffer     = lineReader.getLineBreak();
		byte[] otherBuffer = lineReader.getBuffer();

		// merge the remainder header string and the byte Reader buffer
		int remainderLen = remainderString == null ? 0 : remainderString.length();
		// With remainder "a;b", a two-byte line break and 10 buffered bytes, the array holds 3 + 2
		// + 10 = 15 bytes.
		byte[] mergedBuffer   = new byte[remainderLen + buffer.length + otherBuffer.length];
		if (remainderString != null) {
			char [] remainder = remainderString.toCharArray();
			for (int i = 0; i < remainderLen; ++i) {
				// Each char is narrowed to its low 8 bits, which leaves ASCII text unchanged.
				mergedBuffer[i] = (byte)remainder[i];
			}
		}
		System.arraycopy(buffer,      0, mergedBuffer,         remainderLen, buffer.length);
		System.arraycopy(otherBuffer, 0, mergedBuffer, remainderLen + buffer.length, otherBuffer.length);
		
		return mergedBuffer;
	}
}
