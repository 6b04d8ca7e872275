package com.brirodor.server.plugin.matrix;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * A simple factory implementation to provide a {@link MatrixFormatter} instance
 * for the intended {@link MatrixFormat}.
 * 
 */
public class MatrixFormatterFactory {

	/**
	 * Creates a {@link MatrixFormatter} for the specified format and
	 * Configuration.
	 * 
	 * @param format
	 *            the intended {@link MatrixFormatter} format
	 * @param config
	 *            the configuration
	 * @return a {@link MatrixFormatter}
	 * @throws ConfigurationException
	 *             if the {@link MatrixFormatter} is configured invalidly
	 */
	public static MatrixFormatter getMatrixFormatter(MatrixFormat format,
			Configuration config) throws ConfigurationException {
		// Each call builds a new formatter, so every plugin instance owns its own. The default
		// branch is reached only for a MatrixFormat constant that has no case here.
		switch (format) {
			case CSV:
				return new CsvMatrixFormatter(config);
			case XML:
				return new XmlMatrixFormatter(config);
			default:
				throw new RuntimeException("MatrixFromat " + format
						+ " not implemented!");
		}
	}
	
}
