/*
 * Reads a text stream line by line, matches each line against a pattern for GC log entries that
 * report young and old generation sizes, and passes every match on to the child component as an
 * array of strings. The skip count and the log file name arrive first through handleProperty.
 * request fails unless a file name has been set. finish clears both values so the component starts
 * fresh next time.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GcLogStream2Record extends AbstractComponent<ComponentStream, String[]>	{
	private static final String CFG_CHARSET = "Charset";
	
	/**
	 * Holds 16 groups in order: the full timestamp, its six date and time parts, GC time,
	 * collector type, young generation before, after and capacity, elapsed seconds, then old
	 * generation before, after and capacity. With the file name these fill the 17 entries of
	 * MINOR_COLLECT_FIELDS.
	 */
	private static Pattern MINOR_COLLECT_PATTERN = Pattern.compile(
		"((\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})\\.\\d{3}[+-]\\d{4}):.*\\s" + 
		"\\[GC\\s(\\d+\\.\\d+):\\s\\[(.+):\\s(\\d+)K->(\\d+)K\\((\\d+)K\\),\\s(\\d+\\.\\d+)\\ssecs\\]\\s" + 
		"(\\d+)K->(\\d+)K\\((\\d+)K\\)");

	private static String[] MINOR_COLLECT_FIELDS = new String[] { 
			"log_file_name",
			"log_date",
			"log_year",
			"log_month",
			"log_day",
			"log_hour",
			"log_minute",
			"log_second",
			"gc_time",
			"gc_type",
			"newgen_occupancy_before",
			"newgen_occupancy_after",
			"newgen_capacity",
			"newgen_elapsed_time",
			"oldgen_occupancy_before",
			"oldgen_occupancy_after",
			"oldgen_capacity"
	};

	private final Charset mCharset;
	private String mLogFileName;
	private long mSkip;


	public GcLogStream2Record(Configuration config, Component<String[], ?, ?> child) throws ConfigurationException {
		super(config, child);

		String cfg = config.getTrimmedValue(CFG_CHARSET);
		try {
			// Unknown or malformed names throw IllegalArgumentException subclasses, which are
			// reported here as a configuration error.
			mCharset = (cfg == null ? Charset.defaultCharset() : Charset.forName(cfg));
		} catch(IllegalArgumentException ex) {
			throw new ConfigurationException("invalid " + config.getParameter(CFG_CHARSET) + ": " + cfg);
		}
	}


	@Override
	public void handleProperty(Object key, Object value) throws ComponentException {
		super.handleProperty(key, value);

		if(key == ComponentProperties.skipRecords) {
			mSkip = (Long) value;
		}
		if(key == ComponentProperties.fileProperty) {
			File file = (File) value;
			mLogFileName = file.getName();
		}
	}
	
	@Override
	public void request(ComponentStream request) throws ComponentException {
		if(mLogFileName == null) {
			throw new ComponentException("no file: GcLogStream2Record can only be used within FileServices");
		}

		long index = 0;
		BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream(), mCharset));
		try {
			for(;;) {
				if(mIsInterrupted) {
					// Reports the larger of lines read and the skip count, so a resumed run never
					// restarts before the skip point; skip 10 with 4 lines read gives 10.
					throw new InterruptedComponentException(index > mSkip ? index : mSkip);
				}
				String line = input.readLine();
				if(line == null) {
					break;
				}
				if(index >= mSkip) {
					Matcher matcher = MINOR_COLLECT_PATTERN.matcher(line);
					if (matcher.find()) {
						// field 0 is the log file name, the rest are the pattern's groups in order
						String[] field = new String[MINOR_COLLECT_FIELDS.length];
						field[0] = mLogFileName;

						int len = matcher.groupCount();
						for(int i = 1; i <= len; i++) {
							field[i] = matcher.group(i);
						}
						
						mChild.request(field);
					}
				}
				index++;
			}
		} catch(InterruptedComponentException ex) {
			// A negative number means no position was set further down, so this component fills it
			// in the same way.
			if(ex.getRecNo() < 0) {
				ex.setRecNo(index > mSkip ? index : mSkip);
			}
			throw ex;
		} catch(IOException ex) {
			throw new ComponentIOException(SysTool.getStackTrace(ex));
		} finally {
			try {
				// Closing the reader also closes the request's input stream, and an error here
				// replaces any exception already being thrown.
				input.close();
			} catch(IOException ex) {
				throw new ComponentException("error closing input: " + ex.getMessage());
			}
		}
	}

	@Override
	public void finish() throws ComponentException {
		try {
			super.finish();
		} finally {
			// Runs in finally so the per-file state is cleared even when the parent's finish
			// fails.
			mLogFileName = null;
			mSkip = 0;
		}
	}
}
