package com.brirodor.server.cluster;

/**
 * Up-to-two-character STATUS of the {@link ClusterServer}.
 * 
 * SU - startup
 * OP - operating
 * SD - shutdown
 */
public enum ClusterStatus {
	NOSTATUS("NS"), NOCLUSTER("NC"), STARTUP("SU"), OPERATING("OP"), SHUTDOWN("SD");
	
	private final String mName;
	
	private ClusterStatus(final String name)
	{
		mName = name;
	}
	
	public String getStatus()
	{
		return mName;
	}
	

	/**
	 * Finds the status for the given code, ignoring case.
	 * 
	 * @param status the status code
	 * @return the matching status or null
	 */
	public static ClusterStatus valueOfStatus(final String status)
	{
		for (ClusterStatus cstatus : ClusterStatus.values()) {
			if (cstatus.getStatus().equalsIgnoreCase(status))
				return cstatus;
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		return mName;
	}
}
