/*
 * Holds a ratio as a title plus dividend and divisor texts, fixed once built, and converts it to
 * and from a CmdEntry keyed by the three tag constants. valueOf rejects a missing part with
 * SimulationException and trims what it reads, while the constructor stores its arguments as
 * given, so isValid is where blank or null parts are caught.
 */
package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.shared.util.Copyable;

public class RatioDef implements Copyable<RatioDef>
{
	
	
	// The xml tag to use for the ratio's title
	public static final String XML_TAG_TITLE	= "Title";
	public static final String XML_TAG_DIVIDEND	= "Dividend";
	public static final String XML_TAG_DIVISOR	= "Divisor";
	
	private final String mTitle;
	private final String mDividend;
	private final String mDivisor;
	
	public RatioDef(String title, String dividend, String divisor)
	{
		super();
		
		mTitle	= title;
		mDividend	= dividend;
		mDivisor	= divisor;
	}
	
	public String getTitle()
	{
		return(mTitle);
	}
	
	public String getDividend() 
	{
		return mDividend;
	}

	public String getDivisor() 
	{
		return mDivisor;
	}

	/**
	 * Writes the three values as children under the given tag, using the same tag names valueOf
	 * reads back with getProperty.
	 */
	public CmdEntry toCmdEntry(String tag)
	{		
		CmdEntry ratioCmdEntry	= new CmdEntry(tag); 
		ratioCmdEntry.addChild(new CmdEntry(XML_TAG_TITLE, mTitle));			
		ratioCmdEntry.addChild(new CmdEntry(XML_TAG_DIVIDEND, mDividend));		
		ratioCmdEntry.addChild(new CmdEntry(XML_TAG_DIVISOR, mDivisor));			
		return ratioCmdEntry;
	}
	
	/**
	 * Checks title, then dividend, then divisor, so the exception names the first missing one.
	 */
	public static RatioDef valueOf(CmdEntry entry) throws SimulationException
	{
		String title = entry.getProperty(XML_TAG_TITLE);
		String dividend = entry.getProperty(XML_TAG_DIVIDEND);
		String divisor = entry.getProperty(XML_TAG_DIVISOR);
		
		if (title == null) { throw new SimulationException("Invalid ratio definition: missing " + XML_TAG_TITLE); }				
		if (dividend == null) { throw new SimulationException("Invalid ratio definition: missing " + XML_TAG_DIVIDEND); }
		if (divisor == null) { throw new SimulationException("Invalid ratio definition: missing " + XML_TAG_DIVISOR); }
				
		return new RatioDef(title.trim(), dividend.trim(), divisor.trim());
	}

	/**
	 * Whitespace-only parts count as empty: a title of "  " makes this false.
	 */
	public boolean isValid()
	{				
		return ((mTitle != null) && (mTitle.trim().length() > 0) && (mDividend != null) && (mDividend.trim().length() > 0) && 
				  (mDivisor != null) && (mDivisor.trim().length() > 0));		
	}
	
	/**
	 * The fields are final immutable strings, so sharing them in the copy is enough.
	 */
	@Override
	public RatioDef copy() { return new RatioDef(mTitle, mDividend, mDivisor); }
	
	/**
	 * Renders as "title: dividend / divisor", with a null part printed as "null".
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(mTitle);
		builder.append(": ");
		builder.append(mDividend);
		builder.append(" / ");
		builder.append(mDivisor);
		return builder.toString();
	}

		
	
}
