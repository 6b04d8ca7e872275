package com.brirodor.server.plugin.matrix;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * A simple factory implementation to provide a {@link MatrixParser} instance
 * for the intended {@link MatrixFormat}.
 * 
 */
public class MatrixParserFactory {

	/**
	 * Creates a {@link MatrixParser} for the specified format, version and
	 * Configuration.
	 * <p>
	 * Valid {@link MatrixFormat}, version, configuration combinations are:
	 * <ul>
	 * <li>{@link MatrixFormat#CSV}, any version, configuration holding
	 * {@link CsvMatrixParser} settings
	 * <li>{@link MatrixFormat#XML}, 0 or 1, configuration not used
	 * </ul>
	 * 
	 * @param format
	 *            the intended {@link MatrixParser} format
	 * @param version
	 *            the intended {@link MatrixParser} version, currently only used
	 *            for {@link MatrixFormat#XML}; see {@link XmlMatrixParserV0}
	 *            and {@link XmlMatrixParserV1}
	 * @param config
	 *            the configuration
	 * @return a {@link MatrixParser}
	 * @throws ConfigurationException
	 *             if the {@link MatrixParser} is configured invalidly
	 */
	public static MatrixParser getMatrixParser(MatrixFormat format, int version,
			Configuration config) throws ConfigurationException {
		// CSV ignores the version and builds its parser from the configuration. XML ignores the
		// configuration and accepts only versions 0 and 1; any other version raises an unchecked
		// RuntimeException, not a ConfigurationException. Each call returns a new parser instance.
		switch (format) {
			case CSV:
				return new CsvMatrixParser(config);
			case XML:
				switch (version) {
					case 0:
						return new XmlMatrixParserV0();
					case 1:
						return new XmlMatrixParserV1();
					default:
						throw new RuntimeException("invalid XML MatrixParser " +
								"version: " + version);
				}
			default:
				throw new RuntimeException("MatrixFromat " + format
						+ " not implemented!");
		}
	}
	
}
