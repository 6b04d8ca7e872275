/*
 * Loads a generator profile and produces rows of test values. The profile's unnamed section
 * supplies the required Project and optional Revision; the section named by Project holds one
 * entry per variable, each turned into a generator by AutoDataTypeFactory. getValues advances
 * every generator once and returns their values in getNames order, with copy variables taking
 * their text from another variable by name.
 */
package com.brirodor.server.tools.testclient;

import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class AutoData {

	private static final String PRF_PROJECT	= "Project";
	private static final String PRF_REVISION = "Revision";

	private final String 	mProject;
	private final String 	mRevision;
	private final AutoDataType[] 	mTypes;
	private final String[]	mNames;

	private final int	mVariableCount;

	/**
	 * IOException and ParseException from loading are rethrown as ConfigurationException carrying
	 * the file name; an empty variable section is rejected the same way.
	 */
	public AutoData(String auto_cfg) throws ConfigurationException
	{
		// load configuration
		try
		{
			Profile profile = new Profile(auto_cfg);
			Configuration config = Configuration.valueOf(profile, "");
			mProject = config.getTrimmedRequiredValue(PRF_PROJECT);
			mRevision = config.getTrimmedValue(PRF_REVISION);
			config = Configuration.valueOf(profile, mProject);
			mVariableCount = config.getEntryCount();
			if (mVariableCount == 0)
			{
				throw new ConfigurationException("no variables found for auto data");
			}
			mTypes = new AutoDataType[mVariableCount];
			mNames = new String[mVariableCount];
			int n = 0;
			// Array positions follow the order getEntries yields, which fixes the column order of
			// getNames and getValues.
			for (Map.Entry e : config.getEntries())
			{
				mTypes[n] = AutoDataTypeFactory.newInstance((String) e.getKey(), (String) e.getValue());
				mNames[n] = mTypes[n].getName();
				n++;
			}
		}
		catch (IOException ioe)
		{
			throw new ConfigurationException("failed to load auto data configuration '"+auto_cfg+"': "+ioe.getMessage());
		}
		catch (ParseException pe)
		{
			throw new ConfigurationException("failed to load auto data configuration '"+auto_cfg+"': "+pe.getMessage());
		}
	}

	public String getProject()
	{
		return mProject;
	}

	public String getRevision()
	{
		return mRevision;
	}

	public int getVariableCount()
	{
		return mVariableCount;
	}

	public String[] getNames()
	{
		return mNames;
	}

	/**
	 * Synchronized because every call changes generator state. A copy at position n reads its
	 * source at position i: when i is not after n, the source has already advanced in this call;
	 * otherwise it gives its value from the previous call, or its initial value on the first. With
	 * duplicate names, the search stops at the first match whose copied value is non-null.
	 */
	public synchronized String[] getValues()
	{
		String[] values = new String[mVariableCount];
		for (int n = 0; n < mVariableCount; n++)
		{
			mTypes[n].nextValue();
			if (AutoDataTypeFactory.isCopyType(mTypes[n]))
			{
				String name = mTypes[n].getCopyRef();
				if (name != null)
				{
					for (int i = 0; i < mVariableCount; i++)
					{
						if (name.equals(mTypes[i].getName()))
						{
							values[n] = mTypes[n].getValue(mTypes[i].getValue(null));
							if (values[n] != null)
							{
								break;
							}
						}
					}
				}
			}
			else
			{
				values[n] = mTypes[n].getValue(null);
			}
		}
		return values;
	}
}
