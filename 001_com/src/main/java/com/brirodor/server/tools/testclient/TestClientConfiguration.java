/*
 * Loads the test client's settings from an ini-style profile. A non-null host argument overrides
 * the Host key, and a port argument other than -1 overrides the Port key. The constructor reads
 * and validates each key in turn and throws ConfigurationException at the first bad value;
 * file-not-found, read and parse errors are wrapped in the same exception type. All fields are
 * final and have plain getters, so an instance cannot change once it is built.
 */
package com.brirodor.server.tools.testclient;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public class TestClientConfiguration
{
	private static final String PROP_HOST = "Host";
	private static final String PROP_PORT = "Port";
	private static final String PROP_TCP_NODELAY = "TcpNoDelay";
	private static final String PROP_TCP_REUSEADDR = "ReuseAddress";
	private static final String PROP_USE_SSL = "UseSSL";
	private static final String PROP_EOT_BYTE = "EotByte";
	private static final String PROP_CONNECTIONS = "Connections";
	private static final String PROP_ASYNC = "Async";
	private static final String PROP_SENDING_ONLY = "SendingOnly";
	private static final String PROP_LOOPS = "Loops";
	private static final String PROP_SHOW_LOOP = "ShowLoop";
	private static final String PROP_SHOW_RESPONSE = "ShowResponse";
	private static final String PROP_SHOW_REQUEST = "ShowRequest";
	private static final String PROP_CHECK_TIME = "CheckTime";
	private static final String PROP_DISTRIBUTION = "Distribution";

	private final String mHost;
	private final int mPort;
	private final boolean mTcpNoDelay;
	private final boolean mReuseAddress;
	private final boolean mUseSSL;
	/**
	 * Null when the profile gives no EotByte value; it is a boxed Byte so that a missing value can
	 * be told apart from a byte of 0.
	 */
	private final Byte mEotByte;
	private final int mConnectionCount;
	private final boolean mAsync;
	private final boolean mSendingOnly;
	private final int mLoops;
	private final int mShowLoop;
	private final boolean mShowResponse;
	private final boolean mShowRequest;
	private final boolean mCheckTime;
	/**
	 * Ascending bucket bounds in 1..TestClientStatistics.LIMIT, either parsed from Distribution or
	 * taken from the built-in default list.
	 */
	private final int[] mDistribution;
	private final AutoData mAutoData;

	public TestClientConfiguration(final String iniFilePath, final String host, final int port) throws ConfigurationException
	{
		try 
		{
			final Profile profile = new Profile(iniFilePath);
			final Configuration iniFile = Configuration.valueOf(profile, "");

			// A null host means the required Host key is read, and a port of -1 means the required
			// Port key is read, so a caller can override either one alone.
			mHost = host == null ? iniFile.getTrimmedRequiredValue(PROP_HOST) : host;
			mPort = port == -1 ? iniFile.getRequiredIntValue(PROP_PORT) : port;
			
			// This check also covers a port passed in by the caller, so an argument of 0 is
			// rejected here too.
			if (mPort <= 0)
				throw new ConfigurationException("invalid " + iniFile.getParameter(PROP_PORT) + ": " + mPort);

			mTcpNoDelay = iniFile.getValue(PROP_TCP_NODELAY, false);
			mReuseAddress = iniFile.getValue(PROP_TCP_REUSEADDR, false);
			mUseSSL = iniFile.getValue(PROP_USE_SSL, false);

			if (mUseSSL)
			{
				// SSL mode is accepted only when the javax.net.ssl.trustStore system property is
				// set.
				if (System.getProperty("javax.net.ssl.trustStore") == null)
					throw new ConfigurationException("invalid " + iniFile.getParameter(PROP_USE_SSL) + ": " + PROP_USE_SSL + " is set to true but the system parameter javax.net.ssl.trustStore is not specified");
			}

			// The byte is parsed only when the trimmed raw value is non-null, so the 0 default
			// passed to getValue is never used for a missing key, because that case already yields
			// null.
			mEotByte = iniFile.getTrimmedValue(PROP_EOT_BYTE) == null ? null : Byte.valueOf(iniFile.getValue(PROP_EOT_BYTE, (byte)0));
			
			// With SSL enabled, a missing EotByte is fatal, so this check must come after both
			// assignments above.
			if (mUseSSL && mEotByte == null)
				throw new ConfigurationException("missing " + iniFile.getParameter(PROP_EOT_BYTE) + ": mandatory if " + PROP_USE_SSL + " is set to true");

			mConnectionCount = iniFile.getValue(PROP_CONNECTIONS, 1);
			
			if (mConnectionCount <= 0)
				throw new ConfigurationException("invalid " + iniFile.getParameter(PROP_CONNECTIONS) + ": " + mConnectionCount);

			mAsync = iniFile.getValue(PROP_ASYNC, false);
			mSendingOnly = iniFile.getValue(PROP_SENDING_ONLY, false);
			mLoops = iniFile.getValue(PROP_LOOPS, 1);
			
			if (mLoops <= 0)
				throw new ConfigurationException("invalid " + iniFile.getParameter(PROP_LOOPS) + ": " + mLoops);

			mShowLoop = iniFile.getValue(PROP_SHOW_LOOP, 0);
			
			if (mShowLoop < 0)
				throw new ConfigurationException("invalid " + iniFile.getParameter(PROP_SHOW_LOOP) + ": " + mShowLoop);

			mShowResponse = iniFile.getValue(PROP_SHOW_RESPONSE, false);
			mShowRequest = iniFile.getValue(PROP_SHOW_REQUEST, false);
			mCheckTime = iniFile.getValue(PROP_CHECK_TIME, false);
			final String[] distribution = iniFile.getTrimmedCsvValues(PROP_DISTRIBUTION);
			
			if (distribution.length == 0)
				mDistribution = new int[]{1, 2, 5, 10, 20, 50, 100, 150, 200};
			else
			{
				// Because prev starts at 0, a first value of 0 fails the ascending check, which
				// keeps every value strictly increasing within 1..LIMIT. For example, "1,5,5"
				// fails at the second 5 and "10,300" fails on 300.
				int prev = 0;
				mDistribution = new int[distribution.length];
				for (int i = 0; i < distribution.length; i++)
				{
					try 
					{ 
						// Any text that does not parse, such as "abc", becomes a
						// ConfigurationException that names the offending value.
						mDistribution[i] = Integer.parseInt(distribution[i]);
					}
					catch (Exception e) 
					{
						throw new ConfigurationException("value '" + distribution[i] + "' for parameter " + PROP_DISTRIBUTION + " is not a number");
					}

					if (mDistribution[i] < 0)
						throw new ConfigurationException("values for parameter " + PROP_DISTRIBUTION + " must be positive");
					
					if (mDistribution[i] <= prev)
						throw new ConfigurationException("values for parameter " + PROP_DISTRIBUTION + " must be ascending");
					
					if (mDistribution[i] > TestClientStatistics.LIMIT)
						throw new ConfigurationException("values for parameter " + PROP_DISTRIBUTION + " can not be greater than 200");
					
					prev = mDistribution[i];
				}
			}
		}
		catch (FileNotFoundException e) 
		{
			// FileNotFoundException must be caught before IOException because it is a subclass;
			// reversing the order would not compile.
			throw new ConfigurationException("initialisation file '" + iniFilePath + "' not found");
		}
		catch (IOException e) 
		{
			throw new ConfigurationException("error reading initialisation file '" + iniFilePath + "': " + SysTool.getStackTrace(e));
		}
		catch (ParseException e)
		{
			throw new ConfigurationException("error reading initialisation file '" + iniFilePath + "': " + e.getMessage());
		}
		
		// AutoData is built outside the try block, so the catch clauses above do not rewrap
		// anything it throws.
		mAutoData = new AutoData(iniFilePath);
	}

	public String getHost() 
	{
		return mHost;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public boolean isTcpNoDelay()
	{
		return mTcpNoDelay;
	}
	
	public boolean isReuseAddress()
	{
		return mReuseAddress;
	}
	
	public boolean useSSL()
	{
		return mUseSSL;
	}

	public Byte getEotByte()
	{
		return mEotByte;
	}

	public int getConnectionCount()
	{
		return mConnectionCount;
	}

	public boolean isAsync()
	{
		return mAsync;
	}

	public boolean isSendingOnly()
	{
		return mSendingOnly;
	}

	public int getLoops() 
	{
		return mLoops;
	}

	public int getShowLoop()
	{
		return mShowLoop;
	}

	public boolean showResponse() 
	{
		return mShowResponse;
	}
	
	public boolean showRequest() 
	{
		return mShowRequest;
	}
	
	public boolean checkTime() 
	{
		return mCheckTime;
	}
	
	public int[] getDistribution()
	{
		return mDistribution;
	}
	
	public AutoData getAutoData()
	{
		return mAutoData;
	}
}
