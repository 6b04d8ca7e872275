package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.wsv.WsvReader;
import com.brirodor.shared.wsv.WsvWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <b>INPUT:</b> WSV-Stream of records <b>OUTPUT:</b> String-Arrays of
 * records-fields <b>OUTPUT RESPONSE:</b> WSV-Stream of records <b>PARAMETER:</b>
 * <ul>
 * <li><b>Charset</b> (<u>optional</u>): character set of the input and output
 * stream; the default is the default charset of the JVM.</li>
 * <li><b>SepChar</b> (<u>optional</u>): the default is <code>','</code> (comma).
 * </li>
 * <li><b>Trim</b> (<u>optional</u>): indicating whether to trim white-spaces;
 * the default is <code>false</code>.</li>
 * <li><b>SkipLines</b> (<u>optional</u>): skip a number of lines; the default is
 * <code>0</code>.</li>
 * <li><b>SkipRecords</b> (<u>optional</u>): skip a number of records; the
 * default is <code>0</code>.</li>
 * <li><b>ResponseWidths</b> (<u>optional</u>): mapping field-columns in response
 * to "maximum field-width"; default is no mapping.</li>
 * </ul>
 */
public class WsvStream2Record extends AbstractComponent<ComponentStream, String[]>
{
	private static final String KEY_CHARSET        = "Charset";
	private static final String KEY_SEP_CHAR       = "SepChar";
	private static final String KEY_TRIM           = "Trim";
	private static final String KEY_SKIP_RECORDS   = "SkipRecords";
	private static final String KEY_SKIP_LINES     = "SkipLines";
	private static final String KEY_RESPONSE_WIDTHS = "ResponseWidths";
	
	/** Default separation character */
	private static final char    DEF_SEPCHAR        = ',';
	/** Default trim setting */
	private static final boolean DEF_TRIM           = false;
	/** Default record skip */
	private static final long    DEF_SKIP_RECORDS   = 0;
	/** Default line skip */
	private static final long    DEF_SKIP_LINES     = 0;
	
	private final Charset  mCharset;
	private final char     mSepChar;
	private final boolean  mTrim;
	private final long     mSkipRecords;
	private final long     mSkipLines;
	private final Map<String, Integer> mCfgResponseWidths;
	
	private ComponentStream   mComponentStream  = null;
	private WsvWriter         mWsvWriter        = null;
	private long              mSkip             = 0;
	private AtomicBoolean     mFlush            = null;
	private AtomicLong        mBufferedRecords  = null;
	private boolean           mFirstResponse    = true;
	
	private PerformanceCounter mRequestPerformanceCounter;
	private PerformanceCounter mResponsePerformanceCounter;
	
	/**
	 * Constructor.
	 * 
	 * @param  parameter
	 * 				component parameter
	 * @param  child
	 * 				child component
	 * @throws ConfigurationException
	 *			 if the parameter is wrong
	 */
	public WsvStream2Record (Configuration parameter, Component<String[], ?, ?> child) throws ConfigurationException
	{
		super (parameter, child);
		
		final String chrset = parameter.getTrimmedValue(KEY_CHARSET);
		
		try 
		{
			// Charset.forName signals illegal or unsupported names with IllegalArgumentException
			// subtypes; both become a configuration error.
			mCharset = (chrset == null) 
					? Charset.defaultCharset() 
					: Charset.forName(chrset);
		} 
		catch (final IllegalArgumentException ex) 
		{
			throw new ConfigurationException("invalid " + parameter.getParameter(KEY_CHARSET) + ": " + chrset);
		}
		
		mSepChar = parameter.getValue(KEY_SEP_CHAR, DEF_SEPCHAR);
		
		mTrim    = parameter.getValue(KEY_TRIM, DEF_TRIM);
		
		mSkipRecords = parameter.getValue(KEY_SKIP_RECORDS, DEF_SKIP_RECORDS);
		// Negative counts are rejected so the skip loops in request always run zero or more times.
		if (mSkipRecords < 0)
			throw new ConfigurationException("invalid " + parameter.getParameter(KEY_SKIP_RECORDS) + ": " + mSkipRecords);
		
		mSkipLines = parameter.getValue(KEY_SKIP_LINES, DEF_SKIP_LINES);
		if (mSkipLines < 0)
			throw new ConfigurationException("invalid " + parameter.getParameter(KEY_SKIP_LINES) + ": " + mSkipLines);
		
		final String respWidths = parameter.getTrimmedValue(KEY_RESPONSE_WIDTHS);
		try 
		{
			// The setting is parsed like a WSV header line, mapping column name to width. Null
			// means the writer uses the input header's widths unchanged.
			mCfgResponseWidths = (respWidths == null) 
					? null 
					: new WsvReader(new StringReader(respWidths)).readHeader();
		} 
		catch (final WsvReader.WsvReaderException ex) 
		{
			throw new ConfigurationException("invalid " + parameter.getParameter(KEY_RESPONSE_WIDTHS) + ": " + ex.getMessage());
		}
		catch (final IOException ex) 
		{
			throw new ConfigurationException("invalid " + parameter.getParameter(KEY_RESPONSE_WIDTHS) + ": " + ex.getMessage());
		}
		
		// setup performance counters
		mRequestPerformanceCounter = createPerformanceCounter("request");
		mResponsePerformanceCounter = createPerformanceCounter("response");
	}

	/**
	 * Make a {@link Copyable#copy() copy} of this object. The new object
	 * might be shared by several threads thus it is necessary to copy all
	 * members.
	 * 
	 * @see Copyable#copy()
	 */
	@Override
	public WsvStream2Record copy ()
	{
		// The copy shares the configuration, but gets its own counters so each copy counts
		// separately.
		final WsvStream2Record ret = (WsvStream2Record)super.copy(); 
		
		// recreate PerformanceCounters to be threadsafe
		ret.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
		ret.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();
		return ret;
	}

	/**
	 * Handle model properties and overridden, e.g. the <i>skip records</i>
	 * property.
	 */
	@Override
	public void handleProperty (final Object key, final Object val) throws ComponentException {
		super.handleProperty (key, val);
		// Identity comparison against the property key. The value is a resume point, kept until
		// finish resets it.
		if (key == ComponentProperties.skipRecords)
			mSkip = (Long)val;
	}

	@Override
	public void request(final ComponentStream componentStream) 
			throws ComponentException 
	{
		// Holds the stream for one request until finish resets it; with assertions on, a second
		// request before finish fails here.
		assert mComponentStream == null;
		mComponentStream = componentStream;
		
		mFlush = new AtomicBoolean();
		mBufferedRecords = new AtomicLong();
		
		long recNo = 0L;
		
		final WsvReader reader = new WsvReader(new InputStreamReader(componentStream.getInputStream(), mCharset), mSepChar, mTrim);
		
		try 
		{
			// skip initial lines
			for (long i = 0; i < mSkipLines; ++i)
				if (!reader.skipLine())
					throw new ComponentException("reached end-of-file before skipping " + mSkipLines + " lines");
			
			// read WSV-header
			final Map<String, Integer> fieldWidths = reader.readHeader();
			// Input without a header line ends the request without calling the child or creating a
			// writer.
			if (fieldWidths == null)
				return;	// nothing to read

			// setup writer
			if (mSendResponse) 
			{
				// Configured widths override the input's width for the same column because they
				// are put last. The capacity is the sum of both sizes with load factor 1.0, so the
				// map never resizes.
				final Map<String, Integer> wsvHeader = (mCfgResponseWidths == null)
						? fieldWidths
						: new HashMap<String, Integer>(fieldWidths.size() + mCfgResponseWidths.size(), 1.0F);
				if (mCfgResponseWidths != null) 
				{
					wsvHeader.putAll(fieldWidths);
					wsvHeader.putAll(mCfgResponseWidths);
				}
				mWsvWriter = new WsvWriter(new OutputStreamWriter(componentStream.getOutputStream(), mCharset), mSepChar, mTrim, wsvHeader);
			}

			// skip records
			final long numberOfSkippedRecords = Math.max(mSkip, mSkipRecords);
			for (long i = 0; i < numberOfSkippedRecords; ++i)
				if (!reader.skipLine())
					throw new ComponentException("reached end-of-file before resuming/skipping to record " + numberOfSkippedRecords);
			recNo += numberOfSkippedRecords;

			// Column names go to the child as the first request. Its answer is the header row that
			// response writes or drops, and it is not counted in mBufferedRecords.
			mChild.request(fieldWidths.keySet().toArray(new String[] {}));
			// read first data record
			mRequestPerformanceCounter.start();
			String[] record = reader.readLine();
			mRequestPerformanceCounter.stop();
			while (record != null) 
			{
				// Checked before the count is raised, so an interruption reports the last record
				// handed to the child.
				if (mIsInterrupted)
					throw new InterruptedComponentException(recNo);
				++recNo;
				// Counted before the child sees the record, because the child may answer inside
				// request and response decrements this count.
				if (mSendResponse)
					mBufferedRecords.incrementAndGet();
				mChild.request(record);
				// When no more input is ready, output is flushed once every record read so far has
				// been answered: immediately if none is pending, otherwise by the response that
				// brings the count to zero.
				if (mSendResponse && !reader.ready()) 
				{
					mFlush.set(true);
					if (mBufferedRecords.get() == 0L) 
					{
						mWsvWriter.flush();
						mFlush.set(false);
					}
				}
				mRequestPerformanceCounter.start();
				record = reader.readLine();
				mRequestPerformanceCounter.stop();
			}
		} 

		catch (final WsvReader.WsvReaderException ex) 
		{
			throw new ComponentException("error reading request: " + ex.getMessage());
		}
		catch (final InterruptedComponentException ex) 
		{
			// Fills in the record number only when the thrower left it unset (negative).
			if (ex.getRecNo() < 0L)
				ex.setRecNo(recNo);
			throw ex;
		} 
		catch (final IOException ex) 
		{
			throw new ComponentException("error reading request: " + ex.getMessage());
		}
	}

	@Override
	public void response (final String[] response) 
			throws ComponentException 
	{
		try 
		{
			mResponsePerformanceCounter.start();
			// the first response is the header row; it is
			// written only when not resuming at a skipped record
			if (mFirstResponse) 
			{
				// Only the resume point suppresses the header; SkipRecords alone does not.
				if (mSkip == 0L)
					mWsvWriter.writeLine(response);
				mFirstResponse = false;
			} 
			else 
			{
				mWsvWriter.writeLine(response);
				// The record is written before the pending count drops, so a flush requested by
				// request happens only after the last pending record is out.
				if (mBufferedRecords.decrementAndGet() == 0L && mFlush.get()) 
				{
					mWsvWriter.flush();
					mFlush.set(false);
				}
			}
			mResponsePerformanceCounter.stop();
		} 
		catch (final IOException ex) 
		{
			throw new ComponentException("error writing response: " + ex.getMessage());
		}
	}

	@Override
	public void finish() throws ComponentException 
	{	
		try 
		{
			super.finish();
		} 
		finally 
		{
			try 
			{
				// The writer is null when responses are off or the request ended before the
				// header.
				if (mWsvWriter != null)
					mWsvWriter.flush();
				if (mComponentStream != null)
					mComponentStream.getOutputStream().flush();
			} 
			catch (final IOException ex) 
			{
				throw new ComponentException(SysTool.getStackTrace(ex));
			}
			finally 
			{
			    // log performance counters
			    mRequestPerformanceCounter.log();
			    mResponsePerformanceCounter.log();
			    
				// Per-request state returns to its initial values even if flushing fails, so a
				// resume point applies to one request only.
				mComponentStream = null;
				mWsvWriter       = null;
				mSkip            = 0;
				mFlush           = null;
				mBufferedRecords = null;
				mFirstResponse   = true;
			}
		}
	}
}
